package com.ad.interstitial;

/**
 * AdWebViewClient compares InterstitialAd.showState against these constants directly, and
 * ErrorThread is never overwritten once set.
 */
enum ThreadStatus
{
	/** 未定義 */
	UnKnown(0, "unKnown"),
	/** スレッドスタート */
	StartThread(1, "startThread"),
	/** スレッド終了 */
	EndThread(2, "endThread"),
	/** スレッドエラー */
	ErrorThread(3, "errorThread");

	/**
	 * コンストラクタ
	 * 
	 * @param code
	 *            status code
	 * @param label
	 *            status label
	 */
	ThreadStatus(int code, String label)
	{
		this.code_ = code;
		this.label_ = label;
	}

	// STATUS code ID
	private int code_;

	// status label
	private String label_;
}
