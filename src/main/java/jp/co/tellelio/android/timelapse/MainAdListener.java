package jp.co.tellelio.android.timelapse;

final class MainAdListener extends com.google.android.gms.ads.AdListener {
	
	final MainActivity activity;
	
	MainAdListener(MainActivity activity) {
		this.activity = activity;
	}
	
    /**
     * A failed load and a closed ad finish the activity only when backPressed is set.
     */
    @Override
    public void onAdFailedToLoad(int errorCode) {
        super.onAdFailedToLoad(errorCode);
        if (activity.backPressed) {
        	activity.finish();
        }
    }

    @Override
    public void onAdLoaded() {
        super.onAdLoaded();
    }

    @Override
    public void onAdClosed() {
        super.onAdClosed();
        if (activity.backPressed) {
        	activity.finish();
        }
    }

    @Override
    public void onAdOpened() {
        super.onAdOpened();
    }

}
