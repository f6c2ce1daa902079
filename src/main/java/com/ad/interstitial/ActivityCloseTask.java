/*
 * When run with a non-null activity, calls onClose() on InterstitialManager's static
 * activeCallback if one is set, and otherwise uses the activity for nothing.
 */
package com.ad.interstitial;

import android.app.Activity;

/**
 * 登録済みコールバックを呼び出すタスク
 */
final class ActivityCloseTask implements Runnable
{
	//アクティビティ
	private final Activity activity_;

	ActivityCloseTask(final Activity activity) {
		this.activity_ = activity;
	}

	@Override
	public final void run() 
	{
		if( activity_ != null ) 
		{
			if( InterstitialManager.activeCallback != null) 
			{
				InterstitialManager.activeCallback.onClose();
            }
		}
	}

}
