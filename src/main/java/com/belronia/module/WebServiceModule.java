/*
 * Runs one timed web page load test in a WebView and reports how long it took and how many bytes
 * arrived, as broadcast intents. start resets the per-test state and posts a load message to
 * timerHandler, which calls loadUrl. loadUrl configures the WebView, installs the two callback
 * classes, starts a ThroughputThread that samples this app's received bytes through TrafficStats
 * about once a second, and then loads the URL. The WebView callbacks and the sampling thread share
 * the progress, finish, error and byte fields. Completion, timeout or error leads to stop, which
 * tears the WebView down and makes sure one final result goes out through sendResult.
 */
package com.belronia.module;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.TrafficStats;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WebServiceModule {
	private final String TAG = "TAG_WEB";

	// Handler 사용
	private final int MSG_LOAD_URL = 0x00;
	/**
	 * Posted by onPageFinished. timerHandler treats it as a finish only if the completion
	 * conditions hold when it is handled.
	 */
	private final int MSG_PAGE_LOAD_FINISH = 0x01;
	/**
	 * Posted at most once per test, guarded by m_i_cnt_MSG_PAGE_COMPLETE, by whichever callback
	 * sees the last completion condition become true.
	 */
	private final int MSG_PAGE_COMPLETE = 0x02;
    /**
     * Posted by ThroughputThread after it has already broadcast a timeout or error result.
     */
    private final int MSG_PAGE_TIMOUT_OR_ERROR = 0x03;

    /**
     * loadUrl sets this to 0 on entry and to the current tick on exit. onPageFinished discards
     * every finish while it is 0, so finishes from a page loaded before this one are not counted.
     */
    private long m_tick_loadurl;
    /**
     * Set by onPageStarted and zeroed by start and loadUrl. A nonzero value is one of the
     * completion conditions.
     */
    private long m_tick_page_started;
    private WebView mWebView;
    private Context mContext;
    /**
     * Last value from onProgressChanged, 0 to 100. stopLoading resets it to 0.
     */
    private short mProgress = 0;
    /**
     * Bytes received under this app's uid since the thread's baseline, not only WebView traffic.
     * Completion requires it to be above 0.
     */
    private long mTotalBytes = 0;

    /**
     * Set when ThroughputThread begins running, not in start, so every reported duration is
     * measured from the thread's start.
     */
    private long m_nStartTick;
    private long m_nFinishedTick;
    private long m_nStartRxBytes;
    private long m_nOldTick;
    private long m_nOldRxBytes;
    private long m_nCurTick;
    private long m_nCurRxBytes;
    /**
     * Filled in by the thread before its first TrafficStats query. Each byte figure is a
     * difference of two readings for this uid.
     */
    private int m_nProcessUid;
    private String m_strUrl;
    /**
     * Makes sure the page-start broadcast goes out only once per test. start resets it.
     */
    private boolean m_bIsStart = false;
    /**
     * Loop flag for ThroughputThread. The thread clears it when it starts, and stop, timerHandler
     * and the thread itself set it.
     */
    private boolean m_b_threadStop = false;
    /**
     * Timeout in milliseconds. A value of 0 disables the thread's timeout check.
     */
    private int m_nTimeout = 0;
    /**
     * Load delay selector: 0 loads at once, any other value loads after 1 s.
     */
    private int mSeqNo = 0;

    private Thread mThroughputThread = null;
    private long m_tick_page_finished;

    /**
     * Last URL seen by shouldOverrideUrlLoading or onPageStarted. onPageFinished compares it with
     * the finished URL to tell the current navigation from an earlier hop.
     */
    private String m_strUrl_ShouldOverride = "";
    private String m_strFinishedUrl = "";
    /**
     * Set by either error callback. The thread's next pass then ends the test with an error
     * result.
     */
    private boolean m_bIsPageError = false;
    /**
     * Set only when a finish is accepted at once in onPageFinished. onPageStarted clears it for
     * each new navigation.
     */
    private boolean m_bIsPageFinished = false;

	/**
	 * Claims the final result. sendResult sets it, and the thread sets it on timeout or error, so
	 * only the first of them sends the result.
	 */
	private boolean m_bIsSendResult = false;

	private WebViewClass m_webviewclass = null;
	private WebChromeClass mWebChromeClass = null;

	/**
	 * Limits the MSG_PAGE_COMPLETE post to one per test.
	 */
	private int m_i_cnt_MSG_PAGE_COMPLETE = 0;
	/**
	 * Counts progress broadcasts. sendResult sends one if the count is still 0, so the receiver
	 * always gets at least one before the result.
	 */
	private int m_i_cnt_LHT = 0;


	/**
	 * Takes stack element 1, the direct caller of LogTrace, or the single element when only one
	 * exists. It broadcasts the message with the tick and the caller location, then logs it at a
	 * level chosen by logLevel: 0 error, 1 warn, 2 info, 3 debug, 4 verbose. Any other level is
	 * only broadcast.
	 */
	public void LogTrace(int logLevel, String classname, String message) {
		String lineNumber = "";
		long nowtick = SystemClock.elapsedRealtime();

		try {
			Throwable className = new Throwable().fillInStackTrace();
			StackTraceElement[] methodName = className.getStackTrace();
			StackTraceElement stackTraceElement = methodName[methodName.length - 1];

			if (methodName.length > 1)
				stackTraceElement = methodName[1];

			String fullclassname = stackTraceElement.getClassName();

			// lastIndexOf returns -1 when there is no dot, so the full name is kept; "a.b.C"
			// becomes "C".
			String simpleclassname = fullclassname.substring(fullclassname.lastIndexOf('.') + 1);

			lineNumber = simpleclassname + "." + stackTraceElement.getMethodName() + "() " + "Line " + stackTraceElement.getLineNumber();

			// 여기에 log tracking
			addAnnotationLogMsg(classname + " -- tick " + nowtick + " -- " + message + " -- " + lineNumber);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 여기에 화면에 뿌릴 내용
		if ( logLevel == 0 ) {
			Log.e(classname, lineNumber + " : " + message);
		} else if ( logLevel == 1 ) {
            Log.w(classname, lineNumber + " : " + message);
		} else if ( logLevel == 2 ) {
			Log.i(classname, lineNumber + " : " + message);
		} else if ( logLevel == 3) {
			Log.d(classname, lineNumber + " : " + message);
		} else if ( logLevel == 4) {
			Log.v(classname, lineNumber + " : " + message);
		}

	}

	/**
	 * Empty messages are dropped and never broadcast.
	 */
	public void addAnnotationLogMsg(String message) {
		if (Utils.StringIsEmpty(message) == true)
			return;

		sendBroadcastMessage("com.belronia.FTPClient.LogTrace",
				"com.belronia.FTPClient.LogTrace_key", message);
	}

	/**
	 * Page lifecycle callbacks. They record errors and start and finish times, and post
	 * timerHandler messages.
	 */
	private class WebViewClass extends WebViewClient {
		public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			m_bIsPageError = true;
			LogTrace(3,TAG, "[TRACE] onReceivedError : " + failingUrl + "(error code=" + errorCode + ")" + " - description=" + description);
			sendBroadcastMessage("com.belronia.FTPClient.FTPClientActivity", "com.belronia.FTPClient.FTPClientActivity_Key", Global.HTTPStr.EHTPER + errorCode);
		}

		public void onReceivedSslError (WebView view, SslErrorHandler handler, SslError error) {
			super.onReceivedSslError(view, handler, error);
			m_bIsPageError = true;
			LogTrace(3,TAG, "[TRACE] onReceivedSslError - error=" + error.toString());
			sendBroadcastMessage("com.belronia.FTPClient.FTPClientActivity", "com.belronia.FTPClient.FTPClientActivity_Key", Global.HTTPStr.EHTPER + error);
		}

		/**
		 * URLs with either of the two app schemes are parsed as intent URIs and opened outside the
		 * WebView. Component and selector are cleared, so only BROWSABLE activities match. If the
		 * package has no launch intent, its store details page opens instead. These URLs return
		 * true even when launching throws, and false only when Utils has no context. Every other
		 * URL keeps the default handling.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			m_strUrl_ShouldOverride = url;
			LogTrace(3,TAG, "[TRACE] shouldOverrideUrlLoading : " + url);

			if ( url.startsWith("intent:") || url.startsWith("coupang:")) {
				try {
					if (Utils.GetContext() != null) {
						Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						intent.setComponent(null);
						intent.setSelector(null);

						if (Utils.GetContext().getPackageManager().getLaunchIntentForPackage(intent.getPackage()) != null) {
							Utils.GetContext().startActivity(intent);
						} else {
							Intent marketIntent = new Intent(Intent.ACTION_VIEW);
							marketIntent.setData(Uri.parse("market://details?id=" + intent.getPackage()));
							Utils.GetContext().startActivity(marketIntent);
						}
					} else {
						return false;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			}

			return super.shouldOverrideUrlLoading(view, url);
		}

		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

            // The cache is cleared on every finish, including finishes discarded just below.
            view.clearCache(true);

            if (m_tick_loadurl <= 0){
                LogTrace(3,TAG, "onPageFinished - " + url + ", discarding because m_tick_loadurl=" + m_tick_loadurl);
                return;
            }

            m_nCurRxBytes = TrafficStats.getUidRxBytes(m_nProcessUid);
            mTotalBytes = m_nCurRxBytes - m_nStartRxBytes;
            m_strFinishedUrl = url;

            int i_check_case = 0;

            // A finish URL equal to the last started URL, or the global flag being set, counts as
            // finished at once. Otherwise, for example A redirecting to B (onPageStarted B, then a
            // finish for A), only a 1 s delayed check is queued, replacing any pending one.
            // m_bIsPageFinished stays false in that case.
            if (m_strUrl_ShouldOverride.equals(url))
            {
            	i_check_case = 1;
                m_bIsPageFinished = true;
                timerHandler.sendEmptyMessage(MSG_PAGE_LOAD_FINISH);
            }
            else if ( Global.HTTPInfo.m_bIsKorWeb == true )
            {
            	i_check_case = 2;
                m_bIsPageFinished = true;
            	timerHandler.sendEmptyMessage(MSG_PAGE_LOAD_FINISH);
            }
            else
            {
            	i_check_case = 3;
                timerHandler.removeMessages(MSG_PAGE_LOAD_FINISH);
           		timerHandler.sendEmptyMessageDelayed(MSG_PAGE_LOAD_FINISH, 1000L);
            }

            m_tick_page_finished = SystemClock.elapsedRealtime();

            // Time from thread start to this finish. It is broadcast on every counted finish,
            // including redirect hops.
            m_nFinishedTick = SystemClock.elapsedRealtime();
            long msec= m_nFinishedTick - m_nStartTick;
            sendBroadcastMessage("com.belronia.FTPClient.FTPClientActivity", "com.belronia.FTPClient.FTPClientActivity_Key", Global.HTTPStr.EHTP_END + msec);

            LogTrace(3,TAG, "onPageFinished - " + url + ", i_check_case=" + i_check_case + ", m_bIsPageFinished=" + m_bIsPageFinished + ", mProgress="+mProgress+", mTotalBytes="+mTotalBytes+" ("+m_nStartRxBytes+" -> "+m_nCurRxBytes+")");

        	// onProgressChanged runs the same check because either callback may arrive last.
        	if (m_tick_loadurl > 0 && m_tick_page_started > 0 && m_bIsPageFinished && mProgress == 100 && mTotalBytes > 0 )
			{
        		if ( m_i_cnt_MSG_PAGE_COMPLETE == 0 )
        		{
        			LogTrace(3,TAG, "MSG_PAGE_COMPLETE - from onPageFinished");
        			m_i_cnt_MSG_PAGE_COMPLETE++;

        			timerHandler.sendEmptyMessage(MSG_PAGE_COMPLETE);
        		}
			}
        }
    	
        /**
         * Clearing the finished flag makes a finish that arrived before this new navigation no
         * longer count.
         */
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            m_tick_page_started = SystemClock.elapsedRealtime();
            
            LogTrace(3,TAG, "onPageStarted : " + url);
            m_strUrl_ShouldOverride = url;
            m_bIsPageFinished = false;
            
            // The time from thread start to the first page start is broadcast once per test.
            if (m_bIsStart == false) {
            	long msec = SystemClock.elapsedRealtime() - m_nStartTick;
        		sendBroadcastMessage("com.belronia.FTPClient.FTPClientActivity", "com.belronia.FTPClient.FTPClientActivity_Key", Global.HTTPStr.EHTPS + msec);
        		m_bIsStart = true;
            }
        }
    }
    
	private class WebChromeClass extends WebChromeClient {
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			// Progress can drop when a new navigation begins. The drop is only logged.
			if (newProgress < mProgress)
			{
				LogTrace(3,TAG, "mProgress=" + mProgress + " --> " + newProgress);
			}
			mProgress = (short) newProgress;
			if (mProgress == 100) {
				LogTrace(3,TAG, "mProgress=" + mProgress);
			}
			
			// Same completion check as in onPageFinished, for the case where 100% progress arrives
			// after the finish.
			if (m_tick_loadurl > 0 && m_tick_page_started > 0 && m_bIsPageFinished && mProgress == 100 && mTotalBytes > 0 )
			{
        		if ( m_i_cnt_MSG_PAGE_COMPLETE == 0 )
        		{
        			LogTrace(3,TAG, "MSG_PAGE_COMPLETE - from onProgressChanged");
        			m_i_cnt_MSG_PAGE_COMPLETE++;
        			
        			timerHandler.sendEmptyMessage(MSG_PAGE_COMPLETE);
        		}
			}
		}
		/**
		 * Accepts every confirm() prompt without input, so a page cannot hold the test waiting on
		 * a dialog.
		 */
		public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
			result.confirm();
			return true;	// handled: the WebView shows no dialog of its own
		}
	}
	
	/**
	 * Must be called before start, because start reads it to choose the load delay.
	 */
	public void setSeqNo(int seqNo) {
		mSeqNo = seqNo;
	}
	
	/**
	 * Optional. If none is set, timerHandler creates a WebView from mContext. stopLoading nulls
	 * the reference, so a later test without a new call gets a fresh view.
	 */
	public void setWebView(WebView WebView) {
		mWebView = WebView;
	}
	
	public WebServiceModule(Context context) {
		mContext = context;
	}
	
	/**
	 * Clears cookies, resets all per-test flags and counters, and posts the load. The sampling
	 * thread and the WebView setup start later, in loadUrl.
	 */
	public void start(String url) {
		CookieManager manager = CookieManager.getInstance();
		manager.setAcceptCookie(true);
		manager.removeAllCookie();
		
		m_bIsStart = false;
		Global.WebViewState.IsActivityClose = false;
		// Duration is in seconds, so 10 gives 10000 ms.
		m_nTimeout = Global.HTTPInfo.Duration * 1000;
		
		LogTrace(3,TAG, "HTTPTest => " + url + ", timeout=" + m_nTimeout + ", mSeqNo=" + mSeqNo);
		m_strUrl = url;
        m_strUrl_ShouldOverride = "";
        
        // A URL containing this host is replaced by a fixed page on that host.
        if (url.contains("gsshop.com")) {
        	m_strUrl = "http://m.gsshop.com/index.gs";
        }
        
        m_bIsPageError = false;
		m_bIsPageFinished = false;
        m_bIsSendResult = false;
        m_i_cnt_MSG_PAGE_COMPLETE = 0;
        m_i_cnt_LHT = 0;
        
        // Zeroed so that callbacks arriving before loadUrl runs are ignored.
        m_tick_loadurl = 0L;
        m_tick_page_started = 0L;
        
        // 첫 번째 테스트는 바로, 이후 테스트는 1초 뒤에 URL 로딩
        if (mSeqNo == 0) {
        	timerHandler.sendEmptyMessage(MSG_LOAD_URL);
        } else {
        	timerHandler.sendEmptyMessageDelayed(MSG_LOAD_URL, 1000L);
        }
	}

	/**
	 * Sets the stop flag, tears the WebView down, and waits up to 200 ms for the thread. It forces
	 * the result if none has been sent, then interrupts the thread if it is still alive.
	 */
	public void stop(String reason) {
		LogTrace(3,TAG, "WebService stop(" + reason + ")");
		m_b_threadStop = true;
		stopLoading();
		if (mThroughputThread != null) {
			long nTick = SystemClock.elapsedRealtime();
			try {
				mThroughputThread.join(200);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			long latency = SystemClock.elapsedRealtime() - nTick;
			if (latency > 200) {	// activate if join time takes too long...
				LogTrace(3,TAG, "join() msec = " + latency);
			}
			
			// sendResult is synchronized and checks this flag again, so this call cannot duplicate
			// the thread's own sendResult at exit.
			if (m_bIsSendResult == false)
			{
				LogTrace(3,TAG, "SendResult() 강제 호출");
				sendResult();
			}
			
			if (mThroughputThread.isAlive() == true) {
				mThroughputThread.interrupt();
      		}

		}
		// The thread breaks out of its loop once it sees this reference is null.
		mThroughputThread = null;
	}
    
	/**
	 * Sends an implicit broadcast carrying a single string extra under the given key.
	 */
	private void sendBroadcastMessage(String action, String key, String message) {
	    Intent broadcastintent = new Intent();
        broadcastintent.setAction(action);
        broadcastintent.putExtra(key, message);
        mContext.sendBroadcast(broadcastintent);
    }

	private void loadUrl(String url) {
  		LogTrace(3,TAG, "loadUrl() --> " + url);

  		// Zeroed for the whole setup, so completion checks fail until the load has been issued.
  		m_tick_loadurl = 0;
  		m_tick_page_started = 0;
  		m_tick_page_finished = 0;

		// Asks servers and caches not to serve stored copies. Accept-Language takes the default
		// locale's toString form, for example en_US.
		Map<String, String> additionalHttpHeaders = new HashMap<String, String>(2);
		additionalHttpHeaders.put("Pragma", "no-cache");
		additionalHttpHeaders.put("Cache-Control", "no-cache");
		additionalHttpHeaders.put("Accept-Language", Locale.getDefault().toString());

		// Both callback objects are created once and reused by every later load.
		if (m_webviewclass == null)
			m_webviewclass = new WebViewClass();

		if ( mWebChromeClass == null )
			mWebChromeClass = new WebChromeClass();

        try {
        	mWebView.stopLoading();
        	mWebView.clearCache(true);
        	mWebView.clearFormData();
        	mWebView.freeMemory();
			try {
				// Deletes app databases with these names. Failures are printed and ignored.
				mContext.deleteDatabase("webviewCache.db");
				mContext.deleteDatabase("webview.db");
			} catch (Exception ex) {
				ex.printStackTrace();
			}

        	// The view takes no touch, click or focus input during the test.
        	mWebView.setClickable(false);
        	mWebView.setFocusable(false);
			mWebView.setLongClickable(false);
			mWebView.setFocusableInTouchMode(false);
			mWebView.getSettings().setJavaScriptEnabled(true);

            mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        	mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.NORMAL);
        	mWebView.getSettings().setLoadsImagesAutomatically(true);
        	mWebView.getSettings().setSupportZoom(false);
        	mWebView.getSettings().setSupportMultipleWindows(false);
        	mWebView.setHorizontalScrollBarEnabled(false);
        	mWebView.setVerticalScrollBarEnabled(false);
        	mWebView.setWebViewClient(m_webviewclass);
        	mWebView.setWebChromeClient(mWebChromeClass);
        	
          	// The old reference is dropped without stopping that thread, and a new sampling thread
          	// is started for each load.
          	if (mThroughputThread != null)
        	{
        		LogTrace(3,TAG, "mThroughputThread != null --> 강제로 삭제함");
        		mThroughputThread = null;
        	}
        	
            if (mThroughputThread == null)
            {
            	mThroughputThread = new Thread(null, new ThroughputThread());
            	mThroughputThread.start();
            }

            mWebView.loadUrl(url, additionalHttpHeaders);
            ExLog.d(TAG, "url : " + url);
        } catch (Exception e) {
        	e.printStackTrace();
        }
        
        // Set only after the load call returns.
        m_tick_loadurl = SystemClock.elapsedRealtime();
  	}
  	
  	/**
  	 * Serializes loading and stopping on the looper of the thread that constructs this module.
  	 * Each stop path empties the cache directory, sets the stop flag and calls stop with a
  	 * one-letter reason that appears in the log.
  	 */
  	private Handler timerHandler = new Handler() {
  		public void handleMessage(Message msg) {
  			super.handleMessage(msg);
  			switch(msg.what) {
  			case MSG_LOAD_URL:
  				LogTrace(3,TAG, "MSG_LOAD_URL is received");
            	if ( mWebView == null )
                	mWebView = new WebView(mContext);
  				
            	loadUrl(m_strUrl);
            	break;
  			case MSG_PAGE_LOAD_FINISH:
  				// With the global flag set, any finish message stops the test. Otherwise the
  				// conditions are rechecked, which matters for the 1 s delayed finish. If they
  				// fail, the thread's completion or timeout path ends the test.
  				if ( Global.HTTPInfo.m_bIsKorWeb == true )
  				{
  					clearApplicationCache(null);
  					m_b_threadStop = true;
  					stop("A");
  				}
  				else
  				{
  					if (m_tick_loadurl > 0 && m_tick_page_started > 0 && mProgress == 100 && mTotalBytes > 0)
					{
  				  		clearApplicationCache(null);
  						m_b_threadStop = true;
  						stop("B");
					}
  				}
  				break;
  			case MSG_PAGE_COMPLETE:
  				clearApplicationCache(null);
  				m_b_threadStop = true;
  				stop("C");
  				break;
            case MSG_PAGE_TIMOUT_OR_ERROR:
                clearApplicationCache(null);
                m_b_threadStop = true;
                stop("D");
                break;
  			default:
  				break;
  			}
  		}
  	};
  	
  	/**
  	 * Clears cookies, the WebView databases, history, cache and web storage, then drops the
  	 * WebView reference and resets progress.
  	 */
  	private void stopLoading() {
  		if (mWebView != null) {
			try {
				mWebView.stopLoading();
			} catch (Exception e) {
				e.printStackTrace();
			}
  		}
  		
  		// Older platform versions require the sync manager to exist before CookieManager is used.
  		CookieSyncManager.createInstance(mContext);
  		CookieManager cookieManager = CookieManager.getInstance();
    	cookieManager.setAcceptCookie(true);
    	cookieManager.removeAllCookie();
    	
    	if (mWebView != null) {
    		try {
                try {
                    mContext.deleteDatabase("webviewCache.db");
                    mContext.deleteDatabase("webview.db");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                mWebView.stopLoading();
	    		mWebView.clearAnimation();
                mWebView.destroyDrawingCache();
	    		mWebView.removeAllViews();
	    		mWebView.clearFormData();
	    		mWebView.clearMatches();
	    		mWebView.clearSslPreferences();
	    		mWebView.clearHistory();
	    		mWebView.clearCache(true);
	    		WebStorage.getInstance().deleteAllData();
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}
    		mWebView = null;
    	}
    	mProgress = 0;
  	}

    /**
     * Recursively deletes the files under the app cache directory. Subdirectories are emptied but
     * kept, and exceptions are swallowed.
     */
    private void clearApplicationCache(java.io.File dir){
        if(dir==null)
            dir = mContext.getCacheDir();
        if(dir==null)
            return;

        java.io.File[] children = dir.listFiles();
        try{
            for(int i=0;i<children.length;i++)
                if(children[i].isDirectory())
                    clearApplicationCache(children[i]);
                else children[i].delete();
        }catch(Exception e){}
    }

	/**
	 * Runs only once per test. The flag is claimed first, inside a synchronized method, so stop
	 * and the thread cannot both send.
	 */
	private synchronized void sendResult() {
		if (m_bIsSendResult == false)
		{
			m_bIsSendResult = true;
			
			if (m_i_cnt_LHT <= 0)
			{
				// No LHT sent at all, should send at least once
				LogTrace(3,TAG, "LHT를 보낸적 없어서, 강제로 LHT를 보낸다");
				sendBroadcastMessage("com.belronia.FTPClient.FTPClientActivity", "com.belronia.FTPClient.FTPClientActivity_Key", Global.HTTPStr.LHT + Global.HTTPInfo.RxBytes + ":" + Global.HTTPInfo.msec);
				m_i_cnt_LHT++;
			}
			
			// 마지막 측정 이후 수신된 byte 가 없으면, page finished 시점을 마지막 tick 으로 사용한다.
			long nLastTick = SystemClock.elapsedRealtime();
			long nRxBytes = TrafficStats.getUidRxBytes(m_nProcessUid);
			// If no bytes arrived since the last sample, the finish tick ends the measurement, so
			// idle time after the load is not counted. For example, a finish at 3200 ms and a stop
			// at 5000 ms give 3200 ms.
			if (nRxBytes == m_nCurRxBytes) {
				nLastTick = m_nFinishedTick;
			}
			
	    	int m_msec = Math.abs((int) (nLastTick - m_nStartTick));
			long nTick = m_msec;
			// The new duration is kept only if it is below the last sampled msec plus 1000. With a
			// last sample of 4000, 4800 is kept, but 5200 is replaced by 4000.
			if (nTick < Global.HTTPInfo.msec + 1000)
			{
				Global.HTTPInfo.msec = m_msec;
			}
			else
			{
				m_msec = (int) Global.HTTPInfo.msec;
			}
	    	long lRxdByte = nRxBytes - m_nStartRxBytes;
	    	Global.HTTPInfo.RxBytes = lRxdByte;
			mTotalBytes = lRxdByte;

			// Status 2 is sent when an error callback fired and 0 otherwise, followed by duration
			// and bytes.
			if ( m_bIsPageError == true )
			{
				sendBroadcastMessage("com.belronia.FTPClient.FTPClientActivity", "com.belronia.FTPClient.FTPClientActivity_Key", "#HTP:R:2:" + m_msec + ":" + lRxdByte);
            }
            else
			{
				sendBroadcastMessage("com.belronia.FTPClient.FTPClientActivity", "com.belronia.FTPClient.FTPClientActivity_Key", "#HTP:R:0:" + m_msec + ":" + lRxdByte);
            }
    		
    		// Also notifies the test screen that a result was produced.
    		sendBroadcastMessage("com.belronia.FTPClient.WebTestActivity", "com.belronia.FTPClient.WebTestActivity_Key", Global.HTTPStr.ROK);

			LogTrace(3,TAG, "MSG_PAGE_LOAD_FINISH => " + m_strUrl + ", totalTime=" + m_msec + " / totalBytes=" + lRxdByte);
		}
	}

  	/**
  	 * Sets the byte and tick baseline, then polls in a loop with 1 ms sleeps. Roughly every second
  	 * it broadcasts the cumulative bytes and msec. It exits on timeout or error, on completion
  	 * with bytes above 0, on the stop flag, or when stop clears the thread reference.
  	 */
  	class ThroughputThread implements Runnable {
		/**
		 * Set only by the timeout or error branch. In every other case sendResult runs after the
		 * loop.
		 */
		public boolean b_result_sent = false;
  		public void run() {
  			{

  	  			mTotalBytes = 0;
  				m_b_threadStop = false;
  				m_nProcessUid = android.os.Process.myUid();
  				m_nCurTick = SystemClock.elapsedRealtime();
  				m_nOldTick = SystemClock.elapsedRealtime();
  				m_nStartTick = SystemClock.elapsedRealtime();
  				m_nStartRxBytes = TrafficStats.getUidRxBytes(m_nProcessUid);
  				m_nOldRxBytes = TrafficStats.getUidRxBytes(m_nProcessUid);
  				m_nCurRxBytes = TrafficStats.getUidRxBytes(m_nProcessUid);

  				LogTrace(3, TAG, "ThroughputThread while() started - m_nStartRxBytes=" + m_nStartRxBytes + ", m_nCurRxBytes=" + m_nCurRxBytes);

  				// Initial zero sample, sent before any real measurement.
  				sendBroadcastMessage("com.belronia.FTPClient.FTPClientActivity", "com.belronia.FTPClient.FTPClientActivity_Key", Global.HTTPStr.LHT + "0:0");

  				while ( m_b_threadStop == false ) {
  					try {
  						m_nCurTick = SystemClock.elapsedRealtime();

  						// 1초마다 시작 이후 누적 수신 byte 수 계산
  						if (m_nCurTick - m_nOldTick >= 1000) {
  							m_nCurRxBytes = TrafficStats.getUidRxBytes(m_nProcessUid);

  							int m_msec = Math.abs((int) (m_nCurTick - m_nStartTick));
  							long lRxdByte = m_nCurRxBytes - m_nStartRxBytes;
  							Global.HTTPInfo.msec = m_msec;
  							Global.HTTPInfo.RxBytes = lRxdByte;
  							mTotalBytes = lRxdByte;
  							sendBroadcastMessage("com.belronia.FTPClient.FTPClientActivity", "com.belronia.FTPClient.FTPClientActivity_Key", Global.HTTPStr.LHT + lRxdByte + ":" + m_msec);
  							m_i_cnt_LHT++;

  							m_nOldTick = m_nCurTick;
  							m_nOldRxBytes = m_nCurRxBytes;
  						}

  						// The timeout counts from thread start, and the error flag can come from
  						// either error callback, so errors end the test on the next poll.
  						if ( (m_nTimeout > 0 && m_nStartTick > 0
								&& m_nCurTick - m_nStartTick >= m_nTimeout) || m_bIsPageError == true )
  						{
							// The old value is read before claiming, so only the first claimant
							// sends a result. The globals and the progress broadcast are updated
							// either way.
							boolean b_send_result_already_sent = m_bIsSendResult;

							// timeout 이 되었거나 error 가 발생한 경우에 결과를 보냄
							m_bIsSendResult = true;

							m_nCurRxBytes = TrafficStats.getUidRxBytes(m_nProcessUid);
							int m_msec = Math.abs((int) (m_nCurTick - m_nStartTick));
							long lRxdByte = m_nCurRxBytes - m_nStartRxBytes;
							Global.HTTPInfo.msec = m_msec;
							Global.HTTPInfo.RxBytes = lRxdByte;
							mTotalBytes = lRxdByte;
							sendBroadcastMessage("com.belronia.FTPClient.FTPClientActivity", "com.belronia.FTPClient.FTPClientActivity_Key", Global.HTTPStr.LHT + lRxdByte + ":" + m_msec);
							m_i_cnt_LHT++;

							if ( b_send_result_already_sent == false ) {
                                // Status 2 is sent for zero bytes or an error, and 1 for a timeout
                                // that did receive bytes. Both cases report failure to the test
                                // screen.
                                if (mTotalBytes == 0 || m_bIsPageError) {
									// zero byte 들어왔거나, page error 가 발생한 경우
                                    sendBroadcastMessage("com.belronia.FTPClient.FTPClientActivity", "com.belronia.FTPClient.FTPClientActivity_Key", "#HTP:R:2:" + m_msec + ":" + lRxdByte);
                                    sendBroadcastMessage("com.belronia.FTPClient.WebTestActivity", "com.belronia.FTPClient.WebTestActivity_Key", Global.HTTPStr.RFAIL);
                                } else {
                                    sendBroadcastMessage("com.belronia.FTPClient.FTPClientActivity", "com.belronia.FTPClient.FTPClientActivity_Key", "#HTP:R:1:" + m_msec + ":" + lRxdByte);
                                    sendBroadcastMessage("com.belronia.FTPClient.WebTestActivity", "com.belronia.FTPClient.WebTestActivity_Key", Global.HTTPStr.RFAIL);
                                }
							}

                            b_result_sent = true;

							m_b_threadStop = true;
  							LogTrace(3,TAG, "Page Loading Timeout or Error");
							// The handler then stops the WebView and cleans up.
							timerHandler.sendEmptyMessage(MSG_PAGE_TIMOUT_OR_ERROR);
  						}
  						else if (m_bIsPageFinished && mProgress == 100)
  						{
  							LogTrace(3,TAG, "m_bIsPageFinished="+m_bIsPageFinished+", mProgress="+mProgress+", mTotalBytes="+mTotalBytes+" ("+m_nStartRxBytes+" -> "+m_nCurRxBytes+"), TestTime="+String.valueOf(m_nCurTick-m_nStartTick)+", m_nTimeout : " + m_nTimeout);
  							// With zero bytes the loop keeps polling until the timeout ends it.
  							if ( mTotalBytes > 0 )
  							{
  								m_b_threadStop = true;

  								m_nCurRxBytes = TrafficStats.getUidRxBytes(m_nProcessUid);
  								int m_msec = Math.abs((int) (m_nCurTick - m_nStartTick));
  								long lRxdByte = m_nCurRxBytes - m_nStartRxBytes;
  								Global.HTTPInfo.msec = m_msec;
  								Global.HTTPInfo.RxBytes = lRxdByte;
  								mTotalBytes = lRxdByte;
  								sendBroadcastMessage("com.belronia.FTPClient.FTPClientActivity", "com.belronia.FTPClient.FTPClientActivity_Key", Global.HTTPStr.LHT + lRxdByte + ":" + m_msec);
  								m_i_cnt_LHT++;
  								
  								m_nOldTick = m_nCurTick;
  								m_nOldRxBytes = m_nCurRxBytes;
  							}
  							else
  								LogTrace(3,TAG, "mTotalBytes is ZERO --> 완료처리 안함");
  						}

  						// stop nulls this reference, which ends the loop even if the flag was
  						// missed.
  						if (mThroughputThread == null)
  							break;
  					} catch (Exception e) {
  						e.printStackTrace();
  					}

  					try {
  						// The 1 ms sleep stops the loop from spinning. Interrupts are ignored, so
  						// only the flag or the null reference ends it.
  						Thread.sleep(1);
  					} catch (InterruptedException e) {

  					}
  				}
  				LogTrace(3, TAG, "ThroughputThread while() terminated");
  			}

  			if (b_result_sent == false) {	//결과를 보내지 않고 Thread가 종료된 경우가 발생하면, 결과를 보내준다.
  				sendResult();
  			}

  			// These globals tell other components that the test has ended and its screen may
  			// close.
  			Global.WebViewState.IsFinished = true;

  			Global.WebViewState.IsActivityClose = true;
  		}
  	}
}
