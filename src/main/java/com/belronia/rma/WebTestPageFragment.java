/*
 * Runs a sequence of web page loads driven by text messages that arrive by broadcast, and shows
 * the time, throughput and byte count of each load. analysisMessageProcess keeps settings and the
 * URL list in the shared static Global.HTTPInfo. An HTPS message posts the URL at mCallIndex to
 * mHandler, which hands it with the WebView to WebServiceModule. Each ROK or RFAIL result calls
 * checkAutoCall, which posts the next URL after one second until the list ends or an HTPE or ME
 * message clears isTest. Settings are read from Utils.mRmaSetting when the view is built and
 * written back by saveHTTPInfo.
 */
package com.belronia.rma;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.belronia.module.ExLog;
import com.belronia.module.Global;
import com.belronia.module.Utils;
import com.belronia.module.WebServiceModule;

import java.text.DecimalFormat;

public class WebTestPageFragment extends Fragment {
	private String TAG = "TAG_WEB";
	protected float xAtDown;
	protected float xAtUp;
	protected float yAtDown;
	protected float yAtUp;
	protected float draw_value = 200.0f;

	private final int MESSAGE_START_WEBTEST = 0;
	private TextView txtTime = null, txtThroughput = null, txtBytes = null;
	private EditText edtURL = null;
	private CheckBox cbKweb = null;
	private Button btnRun = null;
	private WebServiceModule mWebServiceModule;
	private WebView mWebView;
	/**
	 * Read by both the main thread and the worker thread in checkAutoCall; it indexes
	 * Global.HTTPInfo.Url and is passed on as each load's sequence number.
	 */
	private volatile int mCallIndex = 0;
	/**
	 * True while a run is active; the worker thread and mHandler both check it, so a stop ends
	 * polling and drops loads that were already posted.
	 */
	private volatile boolean isTest = false;
	private WebTest_BR mReceiver = null;

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.activity_webtest, container, false);
		rootView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		broadcastInit();
		mWebServiceModule = new WebServiceModule(getActivity());
		setEvent(rootView);
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Ends a run as an HTPE message would, saves the settings and then unregisters; a failing
		// unregister, as when the receiver is not registered, is only printed.
		Global.HTTPPlan.IsHTTPTest = 0x00;
		analysisMessageProcess(Global.HTTPStr.HTPE);
		saveHTTPInfo();
		try {
			getActivity().unregisterReceiver(mReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void broadcastInit() {
		mReceiver = new WebTest_BR();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.belronia.FTPClient.WebTestActivity");
		// Registered as not exported, so broadcasts from other apps are not delivered; the string
		// extra of a matching intent is the message given to analysisMessageProcess.
		ContextCompat.registerReceiver(this.getActivity(), mReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	public class WebTest_BR extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.belronia.FTPClient.WebTestActivity")) {
				analysisMessageProcess(intent.getStringExtra("com.belronia.FTPClient.WebTestActivity_Key"));
			}
		}
	}

	/* Receive message from applications. */
	@SuppressLint("DefaultLocale")
	private void analysisMessageProcess(String data) {
		try {
			String tempValue[];
			int index = 0;
			int length = 0;
			// Most branches match with contains and the first match wins, so the order matters:
			// HPURLC is tested before HPURL, and a message containing both is taken as a URL
			// count.
			if (data.contains(Global.FTPStr.MS)) {
				saveHTTPInfo();
			} else if (data.equals(Global.HTTPStr.HTPS)) {
				mCallIndex = 0;
				isTest = true;
				txtTime.setText("");
				txtThroughput.setText("");
				txtBytes.setText("");
				Global.HTTPInfo.msec = 0;
				Global.HTTPInfo.RxBytes = 0;
				// The edit field supplies the single URL when no list was received or its first
				// entry is empty, so a run can start without URL messages.
				if (Global.HTTPInfo.Url == null) {
					Global.HTTPInfo.Url = new String[1];
					Global.HTTPInfo.Url[0] = edtURL.getText().toString();
				} else if (Global.HTTPInfo.Url[0].equals("")) {
					Global.HTTPInfo.Url[0] = edtURL.getText().toString();
				}
				String sURL = Global.HTTPInfo.Url[mCallIndex];
				int sDuration = Global.HTTPInfo.Url.length;
				if (sURL != null && sURL.length() > 5) {
					if (!sURL.substring(0, 4).contains("http"))
						sURL = "http://" + sURL;
					Message msg = mHandler.obtainMessage(MESSAGE_START_WEBTEST);
					Bundle data_msg = new Bundle();
					data_msg.putString("message_read_data", sURL);
					msg.setData(data_msg);
					mHandler.sendMessage(msg);
				}
			} else if (data.equals(Global.HTTPStr.HTPE)) {
				isTest = false;
				mCallIndex = 0;
				if (mWebServiceModule != null)
					mWebServiceModule.stop("Ex." + "1");
			} else if (data.contains(Global.HTTPStr.HPDU)) {
				tempValue = data.split(":");
				// Duration and the URL count come from the third colon-separated field; the count
				// branch allocates a new all-null list that replaces any earlier one.
				Global.HTTPInfo.Duration = Integer.parseInt(tempValue[2]);
			} else if (data.contains(Global.HTTPStr.HPURLC)) {
				tempValue = data.split(":");
				length = Integer.parseInt(tempValue[2]);
				Global.HTTPInfo.Url = new String[length];
			} else if (data.contains(Global.HTTPStr.HPURL)) {
				tempValue = data.split(":");
				if (Utils.isNumeric(tempValue[2])) {
					index = Utils.My_parseInt(tempValue[2]);
					if (index != -99999) {
						Global.HTTPInfo.Url[index] = data.substring(Global.HTTPStr.HPURL.length() + tempValue[2].length() + 1, data.length());
						edtURL.setText(Global.HTTPInfo.Url[index]);
					} else
						ExLog.d(TAG, "index = ERROR : " + index);
					// Reset after every URL message with a numeric index, including an index that
					// is rejected.
					Global.HTTPInfo.RxBytes_prev = 0;
				}
			} else if (data.contains(Global.HTTPStr.HPKWEB)) {
				tempValue = data.split(":");
				if (tempValue[2].equals("0"))
					Global.HTTPInfo.m_bIsKorWeb = false;
				else
					Global.HTTPInfo.m_bIsKorWeb = true;
				cbKweb.setChecked(Global.HTTPInfo.m_bIsKorWeb);
			} else if (data.contains(Global.HTTPStr.ROK)) {
				// Time is shown in seconds with three decimals, so 1500 ms gives "1.500 Sec";
				// throughput is bytes times 8 over milliseconds, which is kilobits per second, so
				// 125000 bytes in 1000 ms shows "1,000 Kbps".
				if (Global.HTTPInfo.msec >= 0 && Global.HTTPInfo.RxBytes >= 0) {
					if (txtTime != null && txtThroughput != null && txtBytes != null) {
						txtTime.setText(String.format("%.3f", (double) Global.HTTPInfo.msec / 1000.0) + " Sec");
						DecimalFormat df = new DecimalFormat("###,###,###,###,###,###.###");
						txtThroughput.setText(df.format((double) (Global.HTTPInfo.RxBytes * 8.0) / Global.HTTPInfo.msec) + " Kbps");

						DecimalFormat df2 = new DecimalFormat("###,###,###,###,###,###");
						txtBytes.setText(df2.format(Global.HTTPInfo.RxBytes) + " B");
					} else {
						ExLog.d(TAG, "UI ID NULL");
					}
				}
				// Cleared so the next load counts bytes from zero; the run then moves on whether
				// or not the figures were shown.
				Global.HTTPInfo.RxBytes = 0;
				checkAutoCall("1");
			} else if (data.contains(Global.HTTPStr.RFAIL)) {
				checkAutoCall("2");
			} else if (data.equals(Global.FTPStr.ME)) {
				isTest = false;
				mCallIndex = 0;
				if (mWebServiceModule != null)
					mWebServiceModule.stop("Ex." + "2");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each finished load moves mCallIndex on; when it reaches the list length no further load is
	 * posted, so with three URLs the run ends after the result for index 2. A new thread polls the
	 * next URL every 100 ms until it is longer than five characters or isTest turns false, and
	 * then posts it with a one-second delay.
	 */
	private void checkAutoCall(String arg) {
		if (!isTest)
			return;
		mCallIndex++;
		if (mCallIndex < Global.HTTPInfo.Url.length) {
			int sDuration = Global.HTTPInfo.Url.length;
			edtURL.setText(Global.HTTPInfo.Url[mCallIndex]);
			(new Thread() {
				public void run() {
					while (isTest) {
						String sURL = Global.HTTPInfo.Url[mCallIndex];
						if (sURL != null && sURL.length() > 5) {
							if (!sURL.substring(0, 4).contains("http"))
								sURL = "http://" + sURL;
							Message msg = mHandler.obtainMessage(MESSAGE_START_WEBTEST);
							Bundle data = new Bundle();
							data.putString("message_read_data", sURL);
							msg.setData(data);
							mHandler.sendMessageDelayed(msg, 1000);
							break;
						}
						SystemClock.sleep(100);
					}
					ExLog.d(TAG, "isTest : " + isTest);
				}
			}).start();
		}
	}

	/**
	 * Only the first URL is stored, together with the duration and the flag, and nothing is
	 * written while no URL list exists; commit writes synchronously.
	 */
	private void saveHTTPInfo() {
		if (Global.HTTPInfo.Url != null) {
			SharedPreferences.Editor mEdit = Utils.mRmaSetting.edit();
			mEdit.putInt(Global.HTTPKey.Duration, Global.HTTPInfo.Duration);
			mEdit.putString(Global.HTTPKey.URL, Global.HTTPInfo.Url[0]);
			mEdit.putBoolean(Global.HTTPKey.KorWeb, Global.HTTPInfo.m_bIsKorWeb);
			mEdit.commit();
		}
	}

	/**
	 * Bound to the looper of the thread that constructs the fragment, so a load posted by the
	 * worker thread is started on that thread and not on the worker.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case MESSAGE_START_WEBTEST : {
					ExLog.d(TAG, "MESSAGE_START_WEBTEST : " + isTest);
					// Checked again because a stop can arrive during the one-second delay.
					if (!isTest)
						break;
					String sURL = msg.getData().getString("message_read_data");
					mWebServiceModule.setSeqNo(mCallIndex);
					mWebServiceModule.setWebView(mWebView);
					mWebServiceModule.start(sURL);
					break;
				}
				default :
					break;
			}
		}
	};

	private void setEvent(View rootView) {
		// Stored values replace the current Global.HTTPInfo ones, and the current ones act as
		// defaults when a key is missing.
		Global.HTTPInfo.Duration = Utils.mRmaSetting.getInt(Global.HTTPKey.Duration, Global.HTTPInfo.Duration);
		Global.HTTPInfo.m_bIsKorWeb = Utils.mRmaSetting.getBoolean(Global.HTTPKey.KorWeb, Global.HTTPInfo.m_bIsKorWeb);
		txtTime = rootView.findViewById(R.id.web_txtTime);
		txtThroughput = rootView.findViewById(R.id.web_txtThroughput);
		txtBytes = rootView.findViewById(R.id.web_bytes);
		edtURL = rootView.findViewById(R.id.web_edtUrl);
		cbKweb = rootView.findViewById(R.id.web_check_kweb);
		btnRun = rootView.findViewById(R.id.web_btnRun);
		mWebView = rootView.findViewById(R.id.web_view_main);

		// Both controls are hidden, though their listeners below stay attached.
		cbKweb.setVisibility(View.GONE);
		btnRun.setVisibility(View.GONE);

		// Url is null until a list arrives or a run starts; the exception is swallowed and the
		// field keeps its layout text.
		try {
			edtURL.setText(Global.HTTPInfo.Url[0]);
		} catch (Exception e) {
		}
		cbKweb.setChecked(Global.HTTPInfo.m_bIsKorWeb);

		cbKweb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Global.HTTPInfo.m_bIsKorWeb = isChecked;
				cbKweb.setChecked(Global.HTTPInfo.m_bIsKorWeb);
			}
		});

		btnRun.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				analysisMessageProcess(Global.HTTPStr.HTPS);
			}
		});

	}
}
