/*
 * Handles notification broadcasts. A click is ignored, while a dismissal asks the VideoEncoder
 * service to cancel the encode tied to the notification's id.
 */
package jp.co.tellelio.android.videokit.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.co.tellelio.android.videokit.VideoEncoder;

public class NotificationReceiver extends BroadcastReceiver {

    public static final String CLICK_NOTIFICATION = "CLICK_NOTIFICATION";
    public static final String DELETE_NOTIFICATION = "DELETE_NOTIFICATION";

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // A missing "id" extra yields -1, which is passed on unchanged in the cancel request.
        final int id = intent.getIntExtra("id", -1);
        switch (action) {
            case CLICK_NOTIFICATION:
                break;
            case DELETE_NOTIFICATION:
                Intent cancelIntent = new Intent(context.getApplicationContext(),
                        VideoEncoder.class);
                cancelIntent.setAction("ACTION_ENCODE_CANCELED");
                cancelIntent.putExtra("id", id);
                // The service is started with the cancel action and the same id taken from the
                // notification.
                context.startService(cancelIntent);
                break;
        }
    }
}
