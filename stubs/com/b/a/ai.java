/*
 * Stand-in for the GoodAd SDK's ad-shown listener type (obfuscated name com.b.a.ai) that the app's
 * AdShownListener implements. The in-tree ad library com.ad.interstitial has no call for it.
 */
package com.b.a;

public interface ai {
    void a();
}
