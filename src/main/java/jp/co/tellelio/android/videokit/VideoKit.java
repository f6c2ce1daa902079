/*
 * Queues ffmpeg command arrays and hands them to VideoEncoder, and bridges to the native library.
 * Apps call add for each array, optionally the setLaunch* methods, then execute(Context), which
 * drains the queue into one start Intent. The service worker then calls addJNI per array and
 * execute(int, Callback), which checks the native queue size before executeJNI. Native code
 * reports back through progressJNI and finishJNI, which forward to the stored callback.
 */
package jp.co.tellelio.android.videokit;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayDeque;
import java.util.Queue;

import jp.co.tellelio.android.videokit.util.FileUtil;

/**
 * Androidのコマンド実行のための単純なラッパーです。
 */
public class VideoKit {

    /**
     * Created lazily by getInstance, which also loads the native library.
     */
    private static VideoKit instance = null;

    /**
     * Limit on the native queue size, checked before each executeJNI.
     */
    private final int MAX_QUEUE_SIZE = 100;

    /**
     * コールバック関数です。
     *
     */
    protected interface Callback {
        void onProgress(int execId, int returnCode, int remainingQueues, String filePath);
        void onFinished(int execId, String filePath);
    }

    /**
     * Last non-null callback passed to execute, shared by all later jobs; the JNI callbacks do
     * nothing while it is null.
     */
    private Callback callback = null;

    private Queue<String[]> commandQueue;

    /**
     * Defaults are empty, so showNotification attaches no content intent unless setLaunchClassName
     * is called.
     */
    private String launchPackageName = "";
    private String launchClassName = "";
    private int launchFlags = 0;

    protected native int executeJNI(int execId);
    protected native int addJNI(String args[]);
    protected native int runJNI(String args[]);
    protected native int getQueueSizeJNI();

    private VideoKit() {
        commandQueue = new ArrayDeque<String[]>();
    }

    /**
     * VideoKitのインスタンスを呼び出します。
     *
     * @return VideoKitのインスタンス
     */
    public static synchronized VideoKit getInstance() {

        if(instance == null) {
            instance = new VideoKit();
            // Loaded inside the synchronized block, so only once per process.
            System.loadLibrary("videokit-19");
        }

        return instance;
    }

    /**
     * 処理が終了した際に起動するActivityのPackage名を指定します。
     *
     * @param name package名
     */
    public synchronized void setLaunchPackageName(String name) {

        this.launchPackageName = name;
    }

    /**
     * 処理が終了した際に起動するActivityのClass名を指定します。
     *
     * @param name class名
     */
    public synchronized void setLaunchClassName(String name) {

        this.launchClassName = name;
    }

    /**
     * 処理が終了した際に起動するActivityのFlag値を指定します。
     *
     * @param flags Flag値
     */
    public synchronized void setLaunchFlags(int flags) {

        this.launchFlags = flags;
    }

    /**
     * コマンド配列を登録します。
     *
     * @param args ffmpegに指定するコマンド文字列配列
     */
    public synchronized void add(String[] args) {

        // コマンド文字列配列をキューに入れる
        commandQueue.add(args);
    }

    /**
     * コマンドの実行をVideoEncoderに依頼します。
     *
     * @param context コンテキスト
     */
    public synchronized void execute(Context context) {

        final Context c = context.getApplicationContext();
        // サービスの起動
        Intent intent = new Intent(c,VideoEncoder.class);
        intent.setAction(VideoEncoder.ACTION_ENCODE_EXECUTE);

        // Queueからコマンド配列を取り出してIntentに格納する
        String[] cmd;
        int cmdIndex = 0;
        // poll empties the queue, so each execute sends only the arrays added since the last call;
        // file_name is overwritten each time, so the last argument of the last array names the
        // job.
        while ((cmd = commandQueue.poll()) != null) {
            intent.putExtra("cmd" + cmdIndex, cmd);
            // Every array needs at least one element, since an empty one throws
            // ArrayIndexOutOfBoundsException here.
            intent.putExtra("file_name", FileUtil.getFileName(cmd[cmd.length - 1]));
            ++cmdIndex;
        }

        // コマンド配列を数を付与する
        intent.putExtra("cmd_num", cmdIndex);

        // 処理終了時の起動Activity情報を設定する
        intent.putExtra("package_name", this.launchPackageName);
        intent.putExtra("class_name", this.launchClassName);
        intent.putExtra("flags", this.launchFlags);

        // Each call becomes a separate start request, and so a separate job id in the service.
        c.startService(intent);
    }

    /**
     * コマンドの実行を行います。
     *
     * @param execId ID
     * @param callback コールバック
     * @return ffmpegの戻り値
     */
    protected int execute(int execId, Callback callback) {

        // A null callback keeps the previous one.
        if(callback != null) {
            this.callback = callback;
        }

        if(getQueueSizeJNI() >= MAX_QUEUE_SIZE){
            throw new IllegalStateException("Full queue of Native "+ "addJNI.");
        }

        return executeJNI(execId);
    }

    /**
     * ffmpegを直接実行します。
     *
     * @param args ffmpegに指定するコマンド文字列配列
     * @return ffmpegの戻り値
     */
    public int run(String[] args) {

        // Calls the native code directly, without the service, notifications or callback.
        return runJNI(args);
    }

    /**
     * 処理進捗のコールバックです。
     *
     * @param execId ID
     * @param returnCode ffmpegの戻り値
     * @param remainingQueues 残りキュー
     * @param filePath ファイルパス
     */
    protected synchronized void progressJNI(int execId, int returnCode, int remainingQueues,String filePath){

        // Called from native code; synchronized on this instance, like finishJNI.
        if(callback != null){
            callback.onProgress(execId, returnCode, remainingQueues, filePath);
        }
    }

    /**
     * 処理終了のコールバックです。
     *
     * @param execId ID
     * @param filePath ファイルパス
     */
    protected synchronized void finishJNI(int execId,String filePath){

        if(callback != null){
            callback.onFinished(execId, filePath);
        }
    }

}
