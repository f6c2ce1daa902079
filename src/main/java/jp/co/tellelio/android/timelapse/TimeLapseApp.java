/*
 * Keeps one analytics Tracker for the whole process and creates it lazily on first request. The
 * method is synchronized so two threads cannot create two trackers.
 */
package jp.co.tellelio.android.timelapse;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

/**
 * アプリケーションクラス。解析用のTrackerを1つ持つ。
 */
public class TimeLapseApp extends Application {

    private Tracker tracker;

    public synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = new Tracker();
        }
        return tracker;
    }
}
