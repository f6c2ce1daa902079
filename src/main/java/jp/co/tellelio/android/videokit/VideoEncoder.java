/*
 * Runs queued video encode jobs as an Android service. onStartCommand posts a waiting notification
 * for each request and appends the request Intent to queuedIntents; if no encode is in progress,
 * it hands a drain loop to the single-thread executor. That loop takes requests in order and swaps
 * each waiting notification for the foreground one. It feeds the request's command arrays to
 * VideoKit and runs them with a VideoKitCallback, whose onFinished posts the completion
 * notification, clears encoding and broadcasts ACTION_ENCODE_FINISHED. Once the queue is empty,
 * the loop schedules RelaxTimerTask to leave the foreground and stop the service 500 ms later.
 */
package jp.co.tellelio.android.videokit;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.tellelio.android.videokit.params.NotificationParams;
import jp.co.tellelio.android.videokit.receiver.NotificationReceiver;
import jp.co.tellelio.android.videokit.util.FileUtil;

/**
 * ビデオエンコードサービスです。
 *
 */
public class VideoEncoder extends Service {

    /**
     * Start action that queues a job; onStartCommand compares the Intent action against this and
     * ACTION_ENCODE_CANCELED.
     */
    public static final String ACTION_ENCODE_EXECUTE = "ACTION_ENCODE_EXECUTE";

    public static final String ACTION_ENCODE_CANCELED = "ACTION_ENCODE_CANCELED";

    /**
     * Broadcast once per finished job, with no extras.
     */
    public static final String ACTION_ENCODE_FINISHED = "jp.co.tellelio.android.videokit.service.VIDEOKIT_ENCODE_FINISHED";

    private final String TAG = VideoEncoder.class.getSimpleName();
    /**
     * logMessage writes to Log only while this is true; it starts false.
     */
    private boolean loggingEnabled = false;

    /**
     * Pending request Intents in arrival order; every access synchronizes on the list itself,
     * because onStartCommand adds and cancels on the main thread while the worker thread removes.
     */
    volatile ArrayList<Intent> queuedIntents;
    /**
     * Notification id used only for the foreground notification of the running job;
     * showNotification also picks the animated icon when it sees this id.
     */
    private final int NOTIFICATION_ID = 9001;
    /**
     * Maps a job id (its startId) to the params built when the job starts, so onFinished, which
     * only receives the id, can rebuild the notification.
     */
    volatile HashMap<Integer,NotificationParams> notificationParams;

    /**
     * Set true by the worker when a job starts and false in onFinished; while true, onStartCommand
     * submits no new worker.
     */
    boolean encoding = false;

    /**
     * Pending delayed stop; cancelled whenever a job starts so the service is not stopped
     * mid-encode.
     */
    Timer relaxTimer = null;

    /**
     * Runs the worker. Its one thread takes the jobs one after another.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Binder with no methods; binding only keeps the service alive.
     */
    private final IBinder binder = new VideoEncodeBinder();

    @Override
    public void onCreate() {
        super.onCreate();

        queuedIntents = new ArrayList<Intent>();
        notificationParams = new HashMap<Integer,NotificationParams>();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels the pending stop and shuts down the executor, which still runs tasks already
        // submitted.
        stopForeground(true);
        if(relaxTimer!=null){
            relaxTimer.cancel();
        }
        executor.shutdown();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A switch on a String throws NullPointerException for a null action, so every start
        // Intent must carry one.
        final String action = intent.getAction();

        switch (action){
            case ACTION_ENCODE_EXECUTE:
                // The startId is the job id: notification id, PendingIntent request code and map
                // key; it is stored as the "id" extra so the worker and cancel requests can find
                // the job.
                final int id = startId;
                intent.putExtra("id",id);

                NotificationParams notificationParams = new NotificationParams();
                notificationParams.setId(id);
                notificationParams.setSound(false);
                notificationParams.setWaiting(true);
                notificationParams.setForeground(false);
                notificationParams.setMessage(getString(R.string.videokit_notification_waiting,id));
                notificationParams.setPackageName(intent.getStringExtra("package_name"));
                notificationParams.setClassName(intent.getStringExtra("class_name"));
                notificationParams.setFileName(intent.getStringExtra("file_name"));
                notificationParams.setFlags(intent.getIntExtra("flags", 0));
                notificationParams.setAutoCancel(false);

                // Posted as a plain, dismissable notification under the job id, with a delete
                // intent to NotificationReceiver.
                showNotification(notificationParams);

                synchronized (queuedIntents){
                    queuedIntents.add(intent);
                }

                // A running worker re-checks the queue after each job, so it will take this Intent
                // too.
                if(encoding){
                    logMessage("inProgress return START_NOT_STICKY");
                    break;
                }
                executor.execute(new Runnable() {
                    private final VideoEncoder encoder=VideoEncoder.this;

                    @Override
                    public void run() {
                        synchronized (this){
                            while (true){
                                final Intent intent;
                                synchronized (encoder.queuedIntents){
                                    // An empty queue ends the loop and falls through to scheduling
                                    // the stop.
                                    if(encoder.queuedIntents.isEmpty()){
                                        break;
                                    }
                                    intent = encoder.queuedIntents.remove(0);
                                }

                                final int id = intent.getIntExtra("id",0);

                                NotificationManager notificationManager=(NotificationManager)encoder.getSystemService(NOTIFICATION_SERVICE);
                                // Removes this job's waiting notification before the job goes
                                // foreground under NOTIFICATION_ID.
                                notificationManager.cancel(id);

                                encoder.encoding = true;
                                NotificationParams notificationParams = new NotificationParams();
                                notificationParams.setId(NOTIFICATION_ID);
                                notificationParams.setSound(false);
                                notificationParams.setForeground(true);
                                notificationParams.setMessage(encoder.getString(R.string.videokit_notification_processing));
                                notificationParams.setPackageName(intent.getStringExtra("package_name"));
                                notificationParams.setClassName(intent.getStringExtra("class_name"));
                                notificationParams.setFlags(intent.getIntExtra("flags", 0));
                                notificationParams.setFileName(intent.getStringExtra("file_name"));
                                encoder.notificationParams.put(id,notificationParams);

                                encoder.showNotification(notificationParams);

                                // Cancels a stop scheduled by an earlier worker that drained the
                                // queue less than 500 ms ago.
                                if(encoder.relaxTimer!=null){
                                    encoder.relaxTimer.cancel();
                                    encoder.relaxTimer.purge();
                                    encoder.relaxTimer = null;
                                }

                                final VideoKit videoKit = VideoKit.getInstance();
                                // Rebuilds the arrays packed by VideoKit.execute(Context): cmd_num
                                // 2 means extras "cmd0" and "cmd1", each passed to the native
                                // queue in that order.
                                final int cmdNum = intent.getIntExtra("cmd_num",0);
                                for (int i = 0; i < cmdNum; i++) {
                                    final String[] cmd = intent.getStringArrayExtra("cmd"+i);
                                    videoKit.addJNI(cmd);
                                }

                                final long t = System.currentTimeMillis();
                                encoder.logMessage(">>>>>>>> execute <<<<<<<<");
                                // VideoKit.execute throws IllegalStateException when the native
                                // queue already holds MAX_QUEUE_SIZE entries; the logged time
                                // covers this call.
                                videoKit.execute(id,encoder.new VideoKitCallback());

                                encoder.logMessage("time " + (System.currentTimeMillis() - t));
                            }
                            if(encoder.relaxTimer!=null){
                                encoder.relaxTimer.cancel();
                                encoder.relaxTimer.purge();
                                encoder.relaxTimer = null;
                            }
                            // After draining, stops the service 500 ms later unless a new job
                            // cancels the timer first.
                            encoder.relaxTimer = new Timer();
                            encoder.relaxTimer.schedule(encoder.new RelaxTimerTask(), 500);
                        }
                    }
                });
                break;
            case ACTION_ENCODE_CANCELED:
                // Matches only queued Intents tagged with the same startId; a job the worker has
                // already taken keeps running.
                final int canceledId = intent.getIntExtra("id", -1);

                synchronized (queuedIntents){
                    for (int i = 0; i < queuedIntents.size(); i++) {
                        int queuedId = queuedIntents.get(i).getIntExtra("id", -1);
                        if (queuedId == canceledId) {
                            queuedIntents.remove(i);
                        }
                    }
                }
                break;
        }

        // START_NOT_STICKY: if the process is killed, the system does not restart the service, and
        // the queue in memory is lost.
        return START_NOT_STICKY;
    }

    /**
     * 通知バーに通知を表示します。
     *
     * @param notificationParams 通知パラメータ
     */
    private synchronized void showNotification(NotificationParams notificationParams) {

        final String message = notificationParams.getMessage();

        PendingIntent actionIntent = null;
        // A content intent is attached only when a class name is set; package "com.example.app"
        // with class "MainActivity" targets "com.example.app.MainActivity", and file_name carries
        // the output path once known.
        if(!TextUtils.isEmpty(notificationParams.getClassName())){
            Intent intent = new Intent();

            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.putExtra("id", notificationParams.getId());
            intent.putExtra("file_name", notificationParams.getFilePath());

            intent.setClassName(notificationParams.getPackageName(),notificationParams.getPackageName()+"."+notificationParams.getClassName());
            intent.setFlags(notificationParams.getFlags());

            // FLAG_CANCEL_CURRENT with the id as request code replaces any earlier PendingIntent
            // for the same job, so the new extras take effect.
            actionIntent = PendingIntent.getActivity(this, notificationParams.getId(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }

        NotificationCompat.Builder ncb = new NotificationCompat.Builder(this);
        if(notificationParams.getId()==NOTIFICATION_ID) {
            ncb.setSmallIcon(R.drawable.videokit_ico_notification_anim);
        }else {
            ncb.setSmallIcon(R.drawable.videokit_ico_notification_anim_01);
        }
        ncb.setWhen(System.currentTimeMillis());
        ncb.setShowWhen(true);
        ncb.setTicker(message);

        String fileName = notificationParams.getFileName();
        // Falls back to the app name when no file name is known.
        if(TextUtils.isEmpty(fileName)){
            ncb.setContentTitle(getString(R.string.app_name));
        }else{
            ncb.setContentTitle(fileName);
        }

        ncb.setContentText(message);
        ncb.setAutoCancel(notificationParams.isAutoCancel());
        if(actionIntent!=null) {
            ncb.setContentIntent(actionIntent);
        }

        if(notificationParams.isSound()) {
            ncb.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        }

        // Foreground mode is ongoing with an indeterminate bar and goes through startForeground;
        // other modes are posted with notify under their own id.
        if(notificationParams.isForeground()){
            ncb.setOngoing(true);
            ncb.setProgress(0,0,true);
            startForeground(notificationParams.getId(), ncb.build());
        }else{
            if(notificationParams.isWaiting()){
                ncb.setOngoing(false);
                ncb.setProgress(0,0,true);
                int id = notificationParams.getId();
                Intent intent = new Intent(getApplicationContext(), NotificationReceiver.class);
                intent.setAction("DELETE_NOTIFICATION");
                intent.putExtra("id", id);
                // The id as request code gives each job its own delete PendingIntent.
                PendingIntent deletePendingIntent = PendingIntent.getBroadcast(getApplicationContext(), id, intent, 0);
                ncb.setDeleteIntent(deletePendingIntent);
            }
            NotificationManager notificationManager=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            notificationManager.notify(notificationParams.getId(), ncb.build());
        }
    }

    /**
     * ビデオエンコーダのコールバック実装です。
     *
     */
    class VideoKitCallback implements VideoKit.Callback {

        @Override
        public void onProgress(int ret, int cmd_index, int cmd_length, String output) {
            logMessage("executed!! result=" + ret + " cmd=" + cmd_index + "/" + cmd_length + " filepath=" + output);
        }

        @Override
        public void onFinished(int id, String output) {
            logMessage("Congratulations!! execId=" + id + " filepath=" + output);

            // Reuses the params the worker stored, turning them into a sound-enabled, auto-cancel
            // notification under the job id, separate from the foreground one.
            NotificationParams notificationParams = VideoEncoder.this.notificationParams.get(id);
            notificationParams.setId(id);
            notificationParams.setSound(true);
            notificationParams.setForeground(false);
            notificationParams.setMessage(getString(R.string.videokit_notification_completion,id));
            notificationParams.setFilePath(output);
            notificationParams.setFileName(FileUtil.getFileName(output));
            notificationParams.setAutoCancel(true);

            showNotification(notificationParams);

            // Drops the entry so the map holds only running jobs.
            VideoEncoder.this.notificationParams.remove(id);

            // Lets the next onStartCommand run the worker again if the current one has already
            // exited.
            encoding = false;

            // Only outputs whose extension compares equal to ".mp4" are registered with the
            // content provider, as video/mp4.
            if(FileUtil.getExtension(output).equals(".mp4")) {
                FileUtil.registFileToContentProvider(getApplicationContext(), output, "video/mp4", null);
            }

            // The broadcast carries no job id or path.
            final Intent intent = new Intent();
            intent.setAction(ACTION_ENCODE_FINISHED);
            sendBroadcast(intent);
        }
    }

    /**
     * VideoEncoderをバインドするためのクラスです。
     *
     */
    public class VideoEncodeBinder extends Binder {

    }

    /**
     * フォアグラウンドを解除してサービスを停止するためのTimerTaskです。
     *
     */
    private class RelaxTimerTask extends TimerTask {

        @Override
        public void run() {
            // Runs on the Timer thread; removes the foreground notification and stops the service,
            // which leads to onDestroy once no client is bound.
            stopForeground(true);
            stopSelf();
        }
    }

    /**
     * ログを出力します。
     *
     * @param message ログ文字列
     */
    private void logMessage(String message){

        if(loggingEnabled){
            Log.d(TAG, message);
        }
    }
}
