/*
 * Stand-in for the GoodAd SDK's ad-shown listener type that the app's AdShownListener implements. The in-tree
 * ad library com.ad.interstitial has no call for it.
 */
package com.ad.interstitial;

public interface ShowListener {
    void onShown();
}
