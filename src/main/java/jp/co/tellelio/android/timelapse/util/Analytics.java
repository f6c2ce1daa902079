/*
 * Sends Google Analytics hits through the Tracker held by the TimeLapseApp application object. The
 * caller's Activity is only used to reach that application, so it must belong to TimeLapseApp.
 */
package jp.co.tellelio.android.timelapse.util;

import android.app.Activity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import jp.co.tellelio.android.timelapse.TimeLapseApp;

public final class Analytics {

    public static void sendScreenView(final Activity anActivity, final String anName) {

        Tracker t = ((TimeLapseApp)anActivity.getApplication()).getTracker();
        t.a = true;
        // "&cd" is set on the shared tracker, not on a single hit, so the screen name stays on the
        // tracker for hits sent after this one.
        t.set("&cd", anName);

        t.send(new HitBuilders.ScreenViewBuilder().build());

    }

    /**
     * @param anActivity Activityインスタンス
     * @param aCategory Cetegory情報(例：setting)
     * @param anAction Action(例：Click)
     * @param aLabel Lable(例：Click 詳細)
     */
    public static void sendEvent(final Activity anActivity, final String aCategory, final String anAction, final String aLabel) {

        Tracker t = ((TimeLapseApp)anActivity.getApplication()).getTracker();
        t.a = true;

        // Category, action and label are set on this event's builder, so unlike the screen name
        // they do not remain on the tracker.
        HitBuilders.EventBuilder p = new HitBuilders.EventBuilder();
        p.set("&ec", aCategory); // "setting"
        p.set("&ea", anAction);// Click
        p.set("&el", aLabel);

        t.send(p.build());

    }

}
