// Stand-in for Google Mobile Ads' InterstitialAd: fetches nothing; after loadAd it is loaded (field `a`, whose
// a() tells it, as the code reads it) and reports a(); show() reports opened, d(), then closed, c().
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

    public static final class State {

        boolean loaded;

        public boolean a() {
            return loaded;
        }
    }

    public final State a = new State();
    private a_2 listener;
    private String adUnitId;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(a_2 listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        a.loaded = true;
        if (listener != null) {
            listener.a();
        }
    }

    public void show() {
        if (!a.loaded) {
            return;
        }
        a.loaded = false;
        if (listener != null) {
            listener.d();
            listener.c();
        }
    }
}
