/*
 * Turns each incoming Firebase Cloud Messaging message into a status-bar notification that opens
 * MainActivity when tapped. The message's routing fields, data map and notification payload are
 * written to the log first. Then a title and body are chosen from the data map or, if that map is
 * empty, from the notification payload. The notification always uses id 0.
 */
package jp.co.tellelio.android.timelapse.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import jp.co.tellelio.android.timelapse.MainActivity;
import jp.co.tellelio.android.timelapse.R;
import jp.co.tellelio.android.timelapse.util.Logger;

public class AppFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public final void onMessageReceived(RemoteMessage aMessage) {

        // Log Data Messageのデータを出力

        Logger.info("-------------------------------------");
        // These routing values are read as raw keys from the message's bundle, not through
        // RemoteMessage getters.
        Logger.info("From        : " + aMessage.bundle.getString("from"));
        Logger.info("To          : " + aMessage.bundle.getString("google.to"));
        Logger.info("MessageType : " + aMessage.bundle.getString("message_type"));

        // The id is looked up under "google.message_id" first and then under "message_id", so
        // either key form gets logged.
        String messageId = aMessage.bundle.getString("google.message_id");
        if (messageId == null) {
            messageId = aMessage.bundle.getString("message_id");
        }
        Logger.info("MessageId   : " + messageId);
        // Bundle.getLong returns 0 when the key is absent, so a missing send time is logged as 0.
        Logger.info("SentTime    : " + aMessage.bundle.getLong("google.sent_time"));

        Logger.info("--------- Data          -------------");
        // Every data entry is logged as "key : value", in the map's iteration order.
        for (Map.Entry<String, String> entry : aMessage.getData().entrySet()) {
            Logger.info(entry.getKey() + " : " + entry.getValue());
        }

        // Notification Messageのデータを出力
        final RemoteMessage.Notification notification = aMessage.getNotification();
        if (notification != null) {
            Logger.info("--------- Notification -------------");
            Logger.info("Title : " + notification.getTitle());
            Logger.info("Body  : " + notification.getBody());
            Logger.info("Icon  : " + notification.getIcon());
            Logger.info("Color : " + notification.getColor());
            Logger.info("Sound : " + notification.getSound());
            Logger.info("Tag   : " + notification.getTag());
            Logger.info("-------------------------------------");
        }

        final String messageTitle;
        final String messageBody;

        // Notification メッセージ　または　Data メッセージの受信の場合を考慮

        if (aMessage.getData().size() > 0) {
            messageTitle = aMessage.getData().get("title");
            messageBody = aMessage.getData().get("body");
        } else {
            messageTitle = aMessage.getNotification().getTitle();
            messageBody = aMessage.getNotification().getBody();
        }

        Logger.debug("title : " + messageTitle);
        Logger.debug("body  : " + messageBody);

        // ステータスバーに表示させる
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP brings an existing MainActivity to the top and closes the activities above it,
        // instead of stacking a new copy on them.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this PendingIntent be sent only once. Request code 0 is the same for
        // every message.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        String title = messageTitle;
        // An empty or null title falls back to the app name. The body gets no fallback and can be
        // null.
        if (TextUtils.isEmpty(title)) {
            title = getString(R.string.app_name);
        }
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 0 makes each new message replace the notification shown for the previous
        // one, instead of adding another.
        notificationManager.notify(0, notificationBuilder.build());

    }
}
