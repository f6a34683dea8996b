/*
 * Drives a WebView through an automatic login to a social site, and reports page events and this
 * app's per-second network traffic during the login through broadcasts sent only to this app's
 * package. Commands arrive as broadcasts on the SnsActivity action. They set the id, password and
 * site choice in Global.SnsInfo, or start or stop a login. A login clears WebView state, loads a
 * login page that carries the credentials, and starts a sampler thread that measures TrafficStats
 * deltas. Flags set by the WebView callbacks decide when the sampler stops, and it then sends a
 * final sample and an end message.
 */
package com.belronia.rma;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.belronia.module.ExLog;
import com.belronia.module.Global;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;

public class SnsPageFragment extends Fragment {
	
	protected float draw_value = 200;
	
	protected float xAtDown;
	protected float xAtUp;
	protected float yAtDown;
	protected float yAtUp;

	private WebView mWebView = null;
	/**
	 * Set by onPageStarted for a matching URL; together with m_bProgressFinish it stops the
	 * sampler in onProgressChanged.
	 */
	private boolean m_bPageLoadStarted = false;
	/**
	 * Set by onPageFinished for a matching URL; together with m_bProgressFinish it stops the
	 * sampler there.
	 */
	private boolean m_bPageLoadFinish = false;
	/**
	 * True only while the latest progress report was 89 or 100.
	 */
	private boolean m_bProgressFinish = false;
	/**
	 * The sampler reads this field on every loop pass while other threads replace or clear it,
	 * hence volatile; a sampler whose own thread no longer equals this field leaves its loop.
	 */
	private volatile Thread mThroughputThread = null;
	private volatile boolean mThroughputThreadFlag = false;
	/**
	 * Registered in onCreateView and unregistered in onDestroyView.
	 */
	private SnsActivity_BR m_BR = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.activity_sns, container, false);

		// Broadcasts reach the receiver on the main thread, so no command can run before setEvent
		// assigns mWebView later in this same call.
		broadcastInit();
		setEvent(view);

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		try {
			// unregisterReceiver throws if the receiver is not registered, and getActivity() can
			// be null after detach; either failure is only printed.
			getActivity().unregisterReceiver(m_BR);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Ends the sampler loop so it stops measuring once the view is gone.
		stopThread();
	}

	private void setEvent(View view) {
		mWebView = view.findViewById(R.id.webview_sns);
		Button Start = view.findViewById(R.id.btn_sns_start);
		Button Stop = view.findViewById(R.id.btn_sns_stop);

		Start.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startLogin();
			}
		});

		Stop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The sampler sends its last sample and the end message on its own thread after
				// this.
				stopLoading();
				stopThread();
			}
		});
	}

	private void broadcastInit() {
		m_BR = new SnsActivity_BR();
		IntentFilter itFilter = new IntentFilter();
		itFilter.addAction("com.belronia.FTPClient.SnsActivity");
		// RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from inside this app.
		ContextCompat.registerReceiver(getActivity(), m_BR, itFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	private void startLogin() {
		// Any earlier sampler is stopped first; once snsLogin starts a new one, the old loop exits
		// because mThroughputThread no longer refers to its thread.
		stopThread();
		snsLogin(Global.SnsInfo.id, Global.SnsInfo.pw);
	}

	private void stopLoading() {
		if (mWebView != null) {
			boolean check = Global.SnsInfo.isFacebook;
			ExLog.d("", "stopLoading - begin");
			mWebView.stopLoading();
			mWebView.clearAnimation();
			mWebView.destroyDrawingCache();
			mWebView.removeAllViews();
			mWebView.clearHistory();
			mWebView.clearCache(true);
			// WebStorage is one shared instance, so this clears web storage for every WebView in
			// the app, not only mWebView.
			WebStorage.getInstance().deleteAllData();
			ExLog.d("", "stopLoading - end");
		}
	}
	
	/**
	 * The sampler ends by polling mThroughputThreadFlag and mThroughputThread, not by the
	 * interrupt. SystemClock.sleep ignores interrupts, so clearing them is what stops the loop.
	 */
	private void stopThread() {
		mThroughputThreadFlag = false;
		if (mThroughputThread != null) {
			mThroughputThread.interrupt();
			mThroughputThread = null;
		}
	}

	// Escapes a value for use inside an HTML attribute; null becomes "null" as in plain concatenation
	private static String escapeHtml(String value) {
		return TextUtils.htmlEncode(String.valueOf(value));
	}
	
	private void snsLogin(String id, String pw) {
		if (mWebView != null) {
			// createInstance must run before CookieSyncManager.getInstance(), which throws if no
			// instance exists.
			CookieSyncManager.createInstance(getActivity());
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);
			cookieManager.removeSessionCookie();
			CookieSyncManager.getInstance().sync();

			mWebView.clearCache(true);
			mWebView.clearFormData();
			mWebView.freeMemory();
			mWebView.clearHistory();
			mWebView.clearView();

			getActivity().deleteDatabase("webview.db");
			getActivity().deleteDatabase("webviewCache.db");

			CookieManager.getInstance().removeSessionCookie();
			CookieSyncManager.getInstance().sync();
		}

		// Settings and clients are applied again on each login, so a new WebChromeClient and
		// WebViewClass replace the earlier ones.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		mWebView.getSettings().setLoadsImagesAutomatically(true);
		mWebView.getSettings().setSupportZoom(false);
		mWebView.getSettings().setSupportMultipleWindows(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setWebViewClient(new WebViewClass());
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				super.onProgressChanged(view, progress);
				try {
					// Any value other than 89 or 100 clears the flag. For example, progress 100
					// after a matching onPageStarted stops the sampler, but a later report of 40
					// resets the flag.
					if ((progress == 89) || (progress == 100)) {
						m_bProgressFinish = true;
					} else {
						m_bProgressFinish = false;
					}

					if (m_bProgressFinish && m_bPageLoadStarted) {
						stopThread();
					}
					ExLog.d("Activity", "onProgressChanged : " + progress);
				} catch (Exception e) {
				}
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
				// The page's confirm() is answered as OK at once, so a login script that asks is
				// not left waiting for the user.
				result.confirm();
				ExLog.d("Activity", "onJsConfirm : " + message);
				return super.onJsConfirm(view, url, message, result);
			}
		});

		// Reset before the new page loads so flags from an earlier page cannot stop the new
		// sampler early.
		m_bProgressFinish = false;
		m_bPageLoadFinish = false;
		m_bPageLoadStarted = false;

		if (Global.SnsInfo.isFacebook) {
			mThroughputThreadFlag = true;
			mThroughputThread = new Thread(ThroughputThread, "ThroughputThread");
			mThroughputThread.start();

			// escapeHtml keeps quotes in the credentials from ending the value attribute. For
			// example, a'b is written as a&#39;b. The script below submits the hidden form as soon
			// as the page is parsed.
			String strHtml = "<html><form style='visibility:hidden' novalidate='1' name=login_form method=post action='https://www.facebook.com/login.php?login_attempt=1&amp;lwv=110'><input name='email' value='"
					+ escapeHtml(id) + "'>";
			strHtml += "<input name='pass' value='" + escapeHtml(pw) + "'>";
			strHtml += "<input id='persist_box' type='checkbox' name='persistent' value='0'>";
			strHtml += "</form>";
			strHtml += "<script>";
			strHtml += "login_form.submit();";
			strHtml += "</script>";
			strHtml += "</html>";

			// The base URL gives the local page that site's origin for the form post; about:blank
			// is used as the history URL.
			mWebView.loadDataWithBaseURL("https://www.facebook.com", strHtml, "text/html", "UTF-8", "about:blank");
		} else {
			// The page is fetched on a worker thread (a phone refuses network access on the main
			// thread) and loaded on the main thread.
			new Thread(() -> {
			try {
				HttpClient httpclient = new DefaultHttpClient();
				httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
				// Both the connect timeout and the per-read timeout are 10000 ms.
				httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
				httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);

				HttpPost httpRequest = new HttpPost(Global.SnsInfo.url);
				HttpResponse response = httpclient.execute(httpRequest);
				HttpEntity entity = response.getEntity();
				InputStream instream = entity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(instream, "UTF-8"));
				StringBuilder sb = new StringBuilder();
				String line = null;
				// readLine drops line terminators, so the page is joined into one line before the
				// replacements run.
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
				instream.close();
				String result = sb.toString();

				// Each replace is literal and does nothing when the markup differs. For example, a
				// page that writes id="loginName" without the spaces keeps an empty name field.
				// The script added before </body> checks readyState every 100 ms and calls doLogin
				// once it is complete.
				String strHtml = result
						.replace("id = \"loginName\"", "id = \"loginName\" value=\"" + escapeHtml(id) + "\"")
						.replace("id = \"loginPassword\"", "id = \"loginPassword\" value=\"" + escapeHtml(pw) + "\"")
						.replace("<a href=\"javascript:;\" class=\"btn btnRed\" id = \"loginAction\">",
								"<a href=\"javascript:;\" class=\"btn btnRed\" id = \"loginAction\" onclick='doLogin();' >")
						.replace("</body>",
								"<script charset='gb2312' type='text/javascript' >function timerOnTimer() { if(document.readyState=='complete') {doLogin();} else { alert(document.readyState);window.setTimeout(timerOnTimer, 100);} } window.onload=window.setTimeout(timerOnTimer, 100);</script></body>");
				
				// The sampler starts only after the fetch succeeds; if any step above throws, the
				// catch below ends the thread and nothing is reported.
				mThroughputThreadFlag = true;
				mThroughputThread = new Thread(ThroughputThread, "ThroughputThread");
				mThroughputThread.start();

				// WebView methods must run on the main thread, so the load is posted to it; gb2312
				// matches the charset of the injected script.
				mWebView.post(() -> mWebView.loadDataWithBaseURL(Global.SnsInfo.url, strHtml, "text/html", "gb2312", "about:blank"));
			} catch (Exception e) {

			}
			}).start();
		}
	}
	
	private class WebViewClass extends WebViewClient {

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// The WebView error code is appended to the ESNSER tag, then both the page and the
			// sampler are stopped.
			sendBroadcastMessage(Global.SnsStr.ESNSER + String.valueOf(errorCode));
			ExLog.d("Activity", "onReceivedError : " + errorCode);
			
			stopLoading();
			stopThread();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			ExLog.d("Activity", "shouldOverrideUrlLoading : " + url);
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			ExLog.d("Activity", "onPageFinished : " + url);
			sendBroadcastMessage(Global.FTPStr.DB + "onPageFinished : " + url);
			
			// Cache, form data and history are cleared after every page, including redirects on
			// the way to the login page.
			view.clearCache(true);
			view.clearFormData();
			view.freeMemory();
			view.clearHistory();
			view.clearView();

			// Only these two URL patterns mark the load as finished; other pages leave the flag as
			// it was.
			if (url.contains("https://www.facebook.com/login.php")
					|| url.contains("https://passport.sina.cn/signin/login?entry=mweibo&")) {
				m_bPageLoadFinish = true;
			}

			// onProgressChanged stops the sampler on progress plus a started page, and this stops
			// it on progress plus a finished page, whichever is true first.
			if (m_bProgressFinish && m_bPageLoadFinish) {
				stopThread();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			ExLog.d("Activity", "onPageStarted : " + url);
			sendBroadcastMessage(Global.FTPStr.DB + "onPageStarted : " + url);

			// The start patterns differ from the finish patterns above; ESNSS is sent again on
			// each matching start.
			if (url.contains("https://www.facebook.com/login.php") || url.contains("http://m.weibo.cn/")) {
				m_bPageLoadStarted = true;
				sendBroadcastMessage(Global.SnsStr.ESNSS);
			}
		}
	}

	private void sendBroadcastMessage(String strMessage) {
		try {
			Intent intent = new Intent();
			intent.setAction("com.belronia.FTPClient.FTPClientActivity");
			// setPackage limits delivery to receivers in this app; when getActivity() is null
			// after detach, the exception is caught and printed.
			intent.setPackage(getActivity().getPackageName());
			intent.putExtra("com.belronia.FTPClient.FTPClientActivity_Key", strMessage);
			getActivity().sendBroadcast(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public class SnsActivity_BR extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Reads the command text stored under the SnsActivity key.
			if (intent.getAction().equals("com.belronia.FTPClient.SnsActivity")) {
				String strValue = intent.getStringExtra("com.belronia.FTPClient.SnsActivity_Key");
				analysisMessageProcess(strValue);
			}
		}
	}

	private void analysisMessageProcess(String strMessage) {
		// The value must be the third ':'-separated field. For example, "A:B:pa:ss" yields "pa",
		// so a value containing ':' keeps only its first part.
		String[] strMessageForGetList = strMessage.split(":");

		// Tags are tested with contains in this order and the first match wins; only the last
		// branch needs an exact match.
		if (strMessage.contains(Global.SnsStr.SNSID)) {
			Global.SnsInfo.id = strMessageForGetList[2];

		} else if (strMessage.contains(Global.SnsStr.SNSPW)) {
			Global.SnsInfo.pw = strMessageForGetList[2];

		} else if (strMessage.contains(Global.SnsStr.SNSFB)) {
			// "0" clears the flag; any other value sets it and stops the current page.
			if (strMessageForGetList[2].equals("0")) {
				Global.SnsInfo.isFacebook = false;
			} else {
				Global.SnsInfo.isFacebook = true;
				stopLoading();
			}

		} else if (strMessage.contains(Global.SnsStr.SNSS)) {
			startLogin();
		} else if (strMessage.contains(Global.SnsStr.SNSE)) {
			stopLoading();
			stopThread();

		} else if (strMessage.equals(Global.FTPStr.ME)) {
			stopLoading();
			stopThread();
		}
	}

	// Reports the bytes received and sent by this app once a second until stopped
	private Runnable ThroughputThread = new Runnable() {

		@Override
		public void run() {
			// The first sample is measured against this baseline, and the zero report below marks
			// the start.
			long rxBytes_preSample = TrafficStats.getUidRxBytes(android.os.Process.myUid());
			long txBytes_preSample = TrafficStats.getUidTxBytes(android.os.Process.myUid());
			long usedTimeSample = 0;
			long startTime = System.currentTimeMillis();
			long usedTimePreSample = startTime;
			
			sendBroadcastMessage(Global.SnsStr.ESNST + "0" + ":" + "0" + ":" + "0");
			
			// The loop ends when the flag is cleared or when a newer sampler has replaced this
			// thread in mThroughputThread.
			while (mThroughputThreadFlag && mThroughputThread == Thread.currentThread()) {
				try {
					usedTimeSample = System.currentTimeMillis();
					// Polling every millisecond, a report is sent once at least 1000 ms have
					// passed. For example, with the last sample at 5000 and now at 6001, it
					// reports the bytes since 5000 and an elapsed time of 6001 minus startTime.
					if ((usedTimeSample - usedTimePreSample) >= 1000) {
						try {
							long rxBytes_CurrentSample = TrafficStats.getUidRxBytes(android.os.Process.myUid());
							long txBytes_CurrentSample = TrafficStats.getUidTxBytes(android.os.Process.myUid());
							long rxBytes_perSample = rxBytes_CurrentSample - rxBytes_preSample;
							long txBytes_perSample = txBytes_CurrentSample - txBytes_preSample;
							rxBytes_preSample = rxBytes_CurrentSample;
							txBytes_preSample = txBytes_CurrentSample;
							
							long usedTime = usedTimeSample - startTime;
							try {
								sendBroadcastMessage(Global.SnsStr.ESNST + String.valueOf(rxBytes_perSample) + ":"
										+ String.valueOf(txBytes_perSample) + ":" + String.valueOf(usedTime));
							} catch (Exception e) {
							}
						} catch (Exception e) {
						}
						usedTimePreSample = usedTimeSample;
					}
				} catch (Exception e) {
				}
				// SystemClock.sleep ignores interrupts, so only the loop condition can end the
				// sampler.
				SystemClock.sleep(1);
			}
			// The final report covers the bytes since the last periodic sample; its elapsed time
			// comes from the last loop pass, not from the moment of exit.
			long rxBytes_CurrentSample = TrafficStats.getUidRxBytes(android.os.Process.myUid());
			long txBytes_CurrentSample = TrafficStats.getUidTxBytes(android.os.Process.myUid());
			long rxBytes_perSample = rxBytes_CurrentSample - rxBytes_preSample;
			long txBytes_perSample = txBytes_CurrentSample - txBytes_preSample;
			long usedTime = usedTimeSample - startTime;
			try {
				sendBroadcastMessage(Global.SnsStr.ESNST + String.valueOf(rxBytes_perSample) + ":"
						+ String.valueOf(txBytes_perSample) + ":" + String.valueOf(usedTime));
			} catch (Exception e) {
			}
			
			// ESNSE always follows the final sample from this thread, so listeners receive the
			// last counts before the end message.
			sendBroadcastMessage(Global.SnsStr.ESNSE);
		}
	};
	
}
