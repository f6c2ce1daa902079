/*
 * A mutable holder for the settings of one notification: an int id and int flags; booleans for
 * sound, waiting, foreground and auto-cancel; and strings for the message, a package and class
 * name, and a file name and path. Nothing is checked or derived: each getter returns exactly what
 * its setter last stored. An unset field keeps the Java default of 0, false or null, so callers
 * must set every value they rely on.
 */
package jp.co.tellelio.android.videokit.params;

/**
 * 通知パラメータです。
 */
public class NotificationParams {

    private int id;
    private boolean sound;
    private boolean waiting;
    private boolean foreground;
    private String message;
    private String packageName;
    private String className;
    private String fileName;
    private String filePath;
    /**
     * Kept as given, with no check of which bits are set, and 0 until set.
     */
    private int flags;
    private boolean autoCancel;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isSound() {
        return sound;
    }

    public void setSound(boolean sound) {
        this.sound = sound;
    }

    public boolean isWaiting() {
        return waiting;
    }

    public void setWaiting(boolean waiting) {
        this.waiting = waiting;
    }

    public boolean isForeground() {
        return foreground;
    }

    public void setForeground(boolean foreground) {
        this.foreground = foreground;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public boolean isAutoCancel() {
        return autoCancel;
    }

    public void setAutoCancel(boolean autoCancel) {
        this.autoCancel = autoCancel;
    }
}
