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
	 * @param intCode
	 *            status code
	 * @param strLabel
	 *            status label
	 */
	ThreadStatus(int intCode, String strLabel)
	{
		this.code_ = intCode;
		this.label_ = strLabel;
	}

	// STATUS code ID
	private int code_;

	// status label
	private String label_;
}
