package com.ad.interstitial;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;

final class AdWebViewClient extends WebViewClient 
{
	/** ActivityCallBackの保持 */
	static ActivityCallback callback = null;
	
	/**
	 * ActivityCallBackの登録
	 * @param callBack ActivityCallBack
	 * @return True:登録成功、False:登録失敗
	 */
	static boolean setCallback(ActivityCallback callBack)
	{
		// Only the first registration is kept, so a second call fails and leaves the earlier
		// callback in place until onPageFinished clears it.
		boolean result = true;
		
		//CallBackが未登録の場合のみ保持
		if(callback == null)
		{
			CacheHelper.log("CallBackの登録:Success.",LogLevel.DEBUG);
			callback = callBack;
		}else{
			CacheHelper.log("CallBackの登録:Failed.",LogLevel.DEBUG);
			result = false;
		}
		
		return result; 
	}
	
	/**
	 * @param view webview
	 * @param url URL
	 */
	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url) 
	{
    	super.shouldOverrideUrlLoading(view, url);
    	CacheHelper.logDebug("shouldOverrideUrlLoading interstitial : url = " + url);
    	
		if(url.startsWith("safety://click") || url.startsWith("safety://clickVideo"))
    	{
    		String param = null;
    		
    		try
    		{
    			param = url.substring(url.startsWith("safety://clickVideo") ? 20 : 15, url.length() - 1);
    		}catch(Exception e)
    		{
    			CacheHelper.log("Exception:"+e,LogLevel.ERROR);
    		}
    		

    		param = Uri.decode(param);
    		
    		HashMap<String,String> map = CacheHelper.parseQueryString(param,"\t");
    		
    		//JavaScriptのclickメソッドを実行
    		AdWebViewClient.executeJavascript(CacheHelper.getActivity(view),"click();");
    		
    		CacheHelper.log("lul = " + map.get("lul"),LogLevel.DEBUG);
    		CacheHelper.logDebug("tab = " + Uri.encode("\t"));
    		if(map.get("lul") != null)
    		{
    			// The ad is closed before the link opens only when InterstitialManager reports no
    			// result activity for this activity.
    			if(!InterstitialManager.hasResultActivity(CacheHelper.getActivity(view)))
    			{
    				//JavaScriptのcloseメソッドを実行
            		AdWebViewClient.executeJavascript(CacheHelper.getActivity(view),"close();");
            		//インタースティシャル広告を閉じる
                	InterstitialAd.close(CacheHelper.getActivity(view));
                	if(url.startsWith("safety://clickVideo") && AdManager.listener != null)
                	{
                		AdManager.listener.onVideoClosed();
                	}
    			}
    			
    			String lul = Uri.decode(map.get("lul"));
    			
	        	// The whole decoded parameter and the decoded lul value are both passed on to open
	        	// the link.
	        	ClickRedirect.openLink(CacheHelper.getActivity(view),param,lul);
    		}
    	}
    	
    	//safety://closeの場合
		if(url.startsWith("safety://close") && !url.startsWith("safety://closeVideo"))
    	{
    		//JavaScriptのcloseメソッドを実行
    		AdWebViewClient.executeJavascript(CacheHelper.getActivity(view),"close();");
    		//インタースティシャル広告を閉じる
        	InterstitialAd.close(CacheHelper.getActivity(view));
        	CacheHelper.log("広告を閉じる",LogLevel.DEBUG);
    	}
		
		// Takes the same close steps as the plain close branch, plus the video-closed notice to
		// AdManager's listener when one is set.
		if(url.startsWith("safety://closeVideo"))
    	{
    		//JavaScriptのcloseメソッドを実行
    		AdWebViewClient.executeJavascript(CacheHelper.getActivity(view),"close();");
    		//インタースティシャル広告を閉じる
        	InterstitialAd.close(CacheHelper.getActivity(view));
        	if(AdManager.listener != null)
        	{
        		AdManager.listener.onVideoClosed();
        	}
        	CacheHelper.log("広告を閉じる",LogLevel.DEBUG);
    	}
		
		//動画広告開始の通知
		if(url.startsWith("safety://goodAdMovieStart"))
    	{
    		if(AdManager.listener != null)
    		{
    			AdManager.listener.movieListener.onPlayGoodAdMovie();
    		}
        	CacheHelper.log("動画広告が返却されました",LogLevel.DEBUG);
    	}
        // Returning true for every url keeps the WebView from loading any of them itself,
        // non-safety links included.
        return true;
    }
	
	
	/**
	 * @param view webview
	 * @param url url
	 */
	@Override
	public final void onPageFinished(WebView view,String url)
	{
		super.onPageFinished(view,url);
		CacheHelper.log("onPageFinished:" + url,LogLevel.DEBUG);
		
		//一応JavaScriptの場合は除外する
		if(url.startsWith("javascript") || url.startsWith("JavaScript"))
		{
			// onPageFinishedを回避
			CacheHelper.logDebug("JavaScriptのため、onPageFinishedを回避");
		}else if("about:blank".equals(url))
		{
			// onPageFinishedを回避
		}else
		{
			if(url != null)
			{
				//Threadステータスをセット
				if(InterstitialAd.showState != ThreadStatus.ErrorThread)
				{
					// An error state is kept, and any other state becomes EndThread once a real
					// page has loaded.
					InterstitialAd.showState = ThreadStatus.EndThread;
				}
				
				//デバイスのIDを取得
				AdWebViewClient.executeJavascript(CacheHelper.getActivity(view),"alert(getDfpUuid());");
				
				//Callbackメソッドがあれば実行
				if(callback != null)
				{
					// The callback runs once per registration because it is cleared right after,
					// which lets setCallback succeed again.
					callback.onComplete(CacheHelper.getActivity(view), true);
				}
				
				//CallBackをnullに
				if(callback != null)
				{
					CacheHelper.log("CallBackの削除:Success.",LogLevel.DEBUG);
					callback = null;
				}
			}
			
			//グレー背景表示設定がONの場合
	    	if("TRUE".equals(AdConfig.grayBackSetting))
	    	{
	    		//プログレスオーバーレイを非表示
	            ProgressOverlay.hide(CacheHelper.getActivity(view));
	    	}
		}
	}
	
	/**
	 * JavaScriptの実行
	 * @param activity Activity
	 * @param script 実行するスクリプト
	 */
	static void executeJavascript(Activity activity,String script) 
	{
		//Activityのnullチェック
		if(activity == null)
		{
			CacheHelper.log("引数が異常です。",LogLevel.ERROR);
			return;
		}else{
			// The activity is only checked for null, and the script goes to the WebView held by
			// CacheFragment.
			CacheFragment cf = CacheFragment.getInstance(false);
			//FragmentをnullしたではJavaScriptは実行しない
			if(cf == null)
			{
				CacheHelper.log("Fragmentがnullです。",LogLevel.ERROR);
				return;
			}else if(cf.webView == null)
			{
				CacheHelper.log("webViewがnullです。",LogLevel.ERROR);
				return;
			}else {

				//AndroidVersionによる処理分け
				if(android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT)
				{
					// API level 19 exactly uses evaluateJavascript with no result callback, while
					// every other level loads the script as a javascript: url.
					cf.webView.evaluateJavascript("javascript:" + script, null);
		    	}else{
		    		cf.webView.loadUrl("javascript:" + script);
		    	}
			}
		}	
	}
}
