/*
 * Runs a network ping test from a screen fragment and reports progress both on screen and as
 * broadcast strings. Start, stop and pause buttons, and command strings received by the registered
 * receiver, all go through analysisMessageProcess, which either edits the shared Global.PingInfo
 * settings or starts and stops a run. A start builds PingOptions and launches a worker thread that
 * either drives a Ping object for types 0 to 2 or the TWAMP module for type 3. Worker callbacks
 * write Global.PingStatistics and post messages to mPingHandler, which updates the views and sends
 * result strings through sendBluetoothMessage. The receiver is registered in onCreateView and must
 * be unregistered in onDestroyView, after any running test is stopped.
 */
package com.belronia.rma;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.belronia.module.ExLog;
import com.belronia.module.Global;
import com.belronia.module.Utils;
import com.belronia.module.ping.Ping;
import com.belronia.module.ping.PingOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DecimalFormat;

public class PingPageFragment extends Fragment {
	/**
	 * Message codes the worker posts to mPingHandler: per-reply update, end-of-run traffic
	 * summary, and the delayed return to the IDLE state.
	 */
	private static final int MESSAGE_PING_INTERVAL_RESULT = 0;
	private static final int MESSAGE_PING_TRAFFIC_RESULT = 1;
	private static final int MESSAGE_PING_TEST_FINISH = 9;

	private String TAG = "PingPageFragment";
	private TextView mTvState = null;
	private TextView mTvHostIP = null;
	private TextView mTvPingCount = null;
	private TextView mTvDataSize = null;
	private TextView mTvTimeout = null;
	private TextView mTvTTL = null;
	private TextView mTvInterval = null;

	private TextView mTvTxRxPackets = null;
	private TextView mTvInstTime = null;
	private TextView mTvAvgTime = null;
	private TextView mTvTotalTrafficTime = null;

	protected float draw_value = 200;
	protected float xAtDown;
	protected float xAtUp;
	protected float yAtDown;
	protected float yAtUp;

	private String mPingQuery = "";
	private Thread mPingResponseThread = null;
	private Process mPingProcess = null;
	private PingTest_BR mReceiver = null;
	private Context mContext = null;

	/**
	 * Pause state shared by the pause button and the PINGPAUSE and PINGRES commands; a new start
	 * clears it.
	 */
	private boolean m_bIsPause = false;
	/**
	 * Written by mPingHandler when the TWAMP final report arrives and polled by the worker's wait
	 * loop, which ends early once it is true.
	 */
	private boolean m_twamp_callresult_decided = false;

	private PingOptions mPingOptions;
	/**
	 * Created on the worker thread for each ping run, but read on the main thread by the pause
	 * button and PingTestStop.
	 */
	private Ping mPing = null;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_ping, container, false);
		// mContext and the receiver registration both use the hosting activity, so this fragment
		// must be attached when the view is created.
		mContext = getActivity();
		broadcastInit();
		setEvent(view);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The run is stopped before the receiver goes away, so no callback keeps sending for a
		// destroyed view; a failed unregister is only printed.
		PingTestStop();
		try {
			getActivity().unregisterReceiver(mReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// REQUEST_SET_PING_INFO saves the edited settings and refreshes the fields.
		if (requestCode == Global.REQUEST_SET_PING_INFO && resultCode == Activity.RESULT_OK) {
			savePingInfo();
			setText();
		}
	}

	private void broadcastInit() {
		mReceiver = new PingTest_BR();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.belronia.FTPClient.PingTestActivity");
		// RECEIVER_NOT_EXPORTED keeps the receiver from taking broadcasts sent by other apps.
		ContextCompat.registerReceiver(getActivity(), mReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	private void setEvent(View view) {
		mTvState = view.findViewById(R.id.ping_test_state);
		mTvHostIP = view.findViewById(R.id.ping_host);
		mTvPingCount = view.findViewById(R.id.ping_count);
		mTvDataSize = view.findViewById(R.id.ping_data_size);
		mTvTimeout = view.findViewById(R.id.ping_timeout);
		mTvTTL = view.findViewById(R.id.ping_ttl);
		mTvInterval = view.findViewById(R.id.ping_interval);
		mTvTxRxPackets = view.findViewById(R.id.ping_tx_rx_packets);
		mTvInstTime = view.findViewById(R.id.ping_inst_time);
		mTvAvgTime = view.findViewById(R.id.ping_avg_time);
		mTvTotalTrafficTime = view.findViewById(R.id.ping_total_traffic_time);

		mTvState.setText("IDLE");
		initResultText();

		setText();

        Button button = view.findViewById(R.id.btn_ping_start);
        button.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				analysisMessageProcess(Global.PingStr.PINGS);
			}
		});
        button = view.findViewById(R.id.btn_ping_stop);
        button.setOnClickListener( new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					analysisMessageProcess(Global.PingStr.PINGE);
				}
			});

        button = view.findViewById(R.id.btn_ping_pause);
        button.setOnClickListener( new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					// findViewById on the clicked view finds the view itself, because its id
					// matches, so this is the pause button.
					Button button = v.findViewById(R.id.btn_ping_pause);
					// Pause flips the flag and the button label, and holds or resumes the running ping.
					if (m_bIsPause) {
						m_bIsPause = false;
						button.setText("Pause");
					}
					else {
						m_bIsPause = true;
						button.setText("Resume");
					}
					// With no ping created yet only the flag and label change.
					if (mPing != null) mPing.setPause(m_bIsPause);
				}
			});
	}

	private void initResultText() {
		mTvTxRxPackets.setText("0 % (0 of 0)");
		mTvInstTime.setText("0 ms");
		mTvAvgTime.setText("0 ms");
		mTvTotalTrafficTime.setText("0 ms");
	}

	private void setText() {
		mTvHostIP.setText(Global.PingInfo.Url);
		mTvPingCount.setText(String.valueOf(Global.PingInfo.Count));
		mTvDataSize.setText(String.valueOf(Global.PingInfo.DataSize));
		mTvTimeout.setText(String.valueOf(Global.PingInfo.Timeout));
		mTvTTL.setText(String.valueOf(Global.PingInfo.TTL));
		mTvInterval.setText(String.valueOf(Global.PingInfo.Interval));
	}

	private void savePingInfo() {
		// Persists the current Global.PingInfo values; commit writes synchronously on the calling
		// thread, which is the main thread here. The ping type is stored under the tcptest key.
		SharedPreferences.Editor editor = Utils.mRmaSetting.edit();
		editor.putString(Global.PingKey.url, Global.PingInfo.Url);
		editor.putInt(Global.PingKey.count, Global.PingInfo.Count);
		editor.putInt(Global.PingKey.dataSize, Global.PingInfo.DataSize);
		editor.putInt(Global.PingKey.timeout, Global.PingInfo.Timeout);
		editor.putInt(Global.PingKey.ttl, Global.PingInfo.TTL);
		editor.putInt(Global.PingKey.interval, Global.PingInfo.Interval);
		editor.putInt(Global.PingKey.tcptest, Global.PingInfo.type);
		editor.commit();
	}

	/**
	 * Handles both button constants and broadcast command strings. The first four checks use
	 * contains, so a string holding PINGS anywhere starts a test; FTPStr.ME must match exactly.
	 * Any other string is split on ':' as prefix:KEY:value, and result[0] is never read.
	 */
	private void analysisMessageProcess(String message) {
		String[] result = null;

		if (message.contains(Global.PingStr.PINGS)) {
			mTvState.setText("TESTING");
			// A start clears the pause flag, shows the current settings, zeroes the result fields,
			// then launches the worker.
			m_bIsPause = false;
			setText();
			initResultText();
			pingTestStart();
		} else if (message.contains(Global.PingStr.PINGE)) {
			PingTestStop();
			mTvState.setText("STOP");
		} else if (message.equals(Global.FTPStr.ME)) {
			PingTestStop();
			mTvState.setText("STOP");
		} else if (message.contains(Global.PingStr.PINGPAUSE)) {
			m_bIsPause = true;
			if (mPing != null) mPing.setPause(true);
		} else if (message.contains(Global.PingStr.PINGRES)) {
			m_bIsPause = false;
			if (mPing != null) mPing.setPause(false);
		} else {
			result = message.split(":");

            // a URL may itself contain ':' (e.g. IPv6), so it can span more than 3 parts
            if (result.length == 3 || (result.length > 3 && result[1].equals("URL"))) {
                // A URL may contain ':' and so span several parts; they are rejoined. For example
                // "X:URL:fe80::1" splits into X, URL, fe80, an empty part and 1, and the loop
                // rebuilds "fe80::1". String.split drops trailing empty parts, so a URL ending in
                // ':' loses it.
                if (result[1].equals("URL")) {
                    Global.PingInfo.Url = result[2];
                    if (result.length > 3) {
                        for (int i = 3; i < result.length; i++) {
                            Global.PingInfo.Url += ":" + result[i];
                        }
                    }
                } else if (result[1].equals("CNT")) {
                    // parseInt throws NumberFormatException on a bad value; the receiver catches
                    // it, so the field keeps its old value.
                    Global.PingInfo.Count = Integer.parseInt(result[2]);
                } else if (result[1].equals("DS")) {
                    Global.PingInfo.DataSize = Integer.parseInt(result[2]);
                } else if (result[1].equals("TO")) {
                    Global.PingInfo.Timeout = Integer.parseInt(result[2]);
                } else if (result[1].equals("TTL")) {
                    Global.PingInfo.TTL = Integer.parseInt(result[2]);
                } else if (result[1].equals("ITV")) {
                    Global.PingInfo.Interval = Integer.parseInt(result[2]);
                } else if (result[1].equals("PORT_SERVER")) {
					Global.PingInfo.server_port = Integer.parseInt(result[2]);
				} else if (result[1].equals("TCP")) {
                    // Only "0" to "3" map to a type; any other text selects type 0.
                    if (result[2].equals("0")) {
						Global.PingInfo.type = 0;
                    } else if (result[2].equals("1")) {
						Global.PingInfo.type = 1;
                    } else if (result[2].equals("2")) {
						Global.PingInfo.type = 2;
                    } else if (result[2].equals("3")) {
						Global.PingInfo.type = 3;     // TWAMP
                    } else {
						Global.PingInfo.type = 0;
                    }
                }
            } else if (result.length == 4) {
            	// For example "X:_NIAUDP:1:5000" sets niaudpecho to 1 and traffictime_msec to
            	// 5000. A parse result of -99999 leaves that field unchanged.
            	if (result[1].equals("_NIAUDP")) {
                    int i = Utils.My_parseInt(result[2]);
					if (i != -99999)
						Global.PingInfo.niaudpecho = i;
                    i = Utils.My_parseInt(result[3]);
					if (i != -99999)
						Global.PingInfo.traffictime_msec = i;
                }
			} else if (result.length == 5) {
				// Only result[2] is read, and that one value is copied into all three TWAMP ports.
				if (result[1].equals("PORTS")) {
					int i = Utils.My_parseInt(result[2]);
					if (i != -99999) {
						Global.PingInfo.twamp_server_ctrlport = i;
						Global.PingInfo.twamp_server_recvport = i;
						Global.PingInfo.twamp_client_recvport = i;
					}
				}
			}
		}
	}

	/**
	 * Sends a string to listeners of the FTPClientActivity action under the _Key extra. If the
	 * fragment is detached, getActivity() returns null and the resulting exception is caught and
	 * printed.
	 */
	private void sendBluetoothMessage(String msg) {
		try {
			Intent intent = new Intent();
			intent.setAction("com.belronia.FTPClient.FTPClientActivity");
			intent.putExtra("com.belronia.FTPClient.FTPClientActivity_Key", msg);
			getActivity().sendBroadcast(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies Global.PingInfo into a fresh PingOptions, which the worker reads, then replaces any
	 * earlier run.
	 */
	private void pingTestStart() {
		LogTrace(Log.DEBUG, TAG, "pingTestStart() - 1");

		mPingOptions = new PingOptions();
		mPingOptions.setPingType(Global.PingInfo.type);
		// The NIA UDP echo flag is set only for type 2 with niaudpecho equal to 1.
		mPingOptions.b_niaudpecho = (Global.PingInfo.type == 2) && (Global.PingInfo.niaudpecho == 1);
		mPingOptions.traffictime_msec = Global.PingInfo.traffictime_msec;
		mPingOptions.setServer_port(Global.PingInfo.server_port);
		mPingOptions.setCount(Global.PingInfo.Count);
		// The option receives DataSize minus 8; for example a DataSize of 64 passes 56.
		mPingOptions.setSendByte(Global.PingInfo.DataSize - 8);
		mPingOptions.setTimeToLive(Global.PingInfo.TTL);
		mPingOptions.setTimeoutMillis(Global.PingInfo.Timeout);
		mPingOptions.setTimeInterval(Global.PingInfo.Interval);
		mPingOptions.setHost(Global.PingInfo.Url);

		LogTrace(Log.DEBUG, TAG, "pingTestStart() - 2");

		// The previous run is stopped first, so its Ping gets setStop before the new worker
		// creates another one.
		PingTestStop();
		mPingResponseThread = new Thread(PingResponseThread, "PingResponseThread");
		mPingResponseThread.start();
	}

	/**
	 * Three stop signals: it destroys the process if one is set, interrupts a live worker (which
	 * ends the TWAMP wait loop), and calls setStop on the current Ping. The thread field is
	 * cleared only when the thread was still alive.
	 */
	private void PingTestStop() {
		if (mPingProcess != null) {
			mPingProcess.destroy();
		}
		if (mPingResponseThread != null && mPingResponseThread.isAlive()) {
			mPingResponseThread.interrupt();
			mPingResponseThread = null;
		}
		if (mPing != null) {
			mPing.setStop(true);
		}
	}	
	
	/**
	 * Created without an explicit Looper, so it is bound to the thread that builds the fragment.
	 * Worker callbacks post here, and the view updates run on that thread rather than on the
	 * worker.
	 */
	private Handler mPingHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String string, sTmp;
			int i;
			Bundle data;
			sTmp = "";

			switch (msg.what) {
			case MESSAGE_PING_INTERVAL_RESULT:
				// Loss is shown as tx minus rx and so includes timeouts; Tx 10 and Rx 7 show loss
				// 3.
				mTvTxRxPackets.setText("Tx " + Global.PingStatistics.cnt_tx + " / Rx " + Global.PingStatistics.cnt_rx + " / timeout " +
						Global.PingStatistics.cnt_timeout + " / loss " + (Global.PingStatistics.cnt_tx - Global.PingStatistics.cnt_rx));
				// The times stay blank until at least one RTT sample exists, for example when
				// every reply so far timed out.
				mTvInstTime.setText(Global.PingStatistics.rtt.cnt > 0 ? String.format("%.0f msec", Global.PingStatistics.rtt_last) : sTmp);
				mTvAvgTime.setText(Global.PingStatistics.rtt.cnt > 0 ? String.format("%.0f msec", Global.PingStatistics.rtt.favg) : sTmp);
				break;

			case MESSAGE_PING_TRAFFIC_RESULT:
				i = msg.getData().getInt("message_read_data");
				// Sends PINGR followed by tx/rx/timeout/loss/elapsed-ms, for example
				// 10/9/1/1/10023 after a 10 s run.
				sTmp = Global.PingStr.PINGR + Global.PingStatistics.cnt_tx + "/" + Global.PingStatistics.cnt_rx + "/" + 
							Global.PingStatistics.cnt_timeout + "/" + (Global.PingStatistics.cnt_tx - Global.PingStatistics.cnt_rx) + "/" + i;
				sendBluetoothMessage(sTmp);
				// The grouping pattern prints 10023 as "10,023".
				DecimalFormat df2 = new DecimalFormat("###,###,###,###,###,###");
				mTvTotalTrafficTime.setText(df2.format(i) + " msec");
				break;

			case MESSAGE_PING_TEST_FINISH:
				mTvState.setText("IDLE");
				break;

			case 10:
				// Message code 10 persists the settings and refreshes the fields, like a RESULT_OK
				// return from the settings screen.
				savePingInfo();
				setText();
				break;

			case Global.MESSAGE_PING_DEBUGMSG:	// TWAMP progress report
				data = msg.getData();
				long tick =  data.getLong("TickCount");
				string = data.getString("Message");
				// Forwards the module's text with the PING_TRACE prefix; the tick value is read
				// but not sent.
				sTmp = Global.PingStr.PING_TRACE + string;
				sendBluetoothMessage(sTmp);
				break;

			case Global.MESSAGE_PING_EVENT:		// TWAMP RTT report
				data = msg.getData();
				i = data.getInt("i_ping_no");
				int i_send_cnt = data.getInt("i_send_cnt");
				int i_recv_cnt = data.getInt("i_recv_cnt");
				int i_timeout_cnt = data.getInt("i_timeout_cnt");
				int i_inst_delay = data.getInt("i_inst_delay");
				int i_avg_delay = data.getInt("i_avg_delay");
				sTmp = Global.PingStr.EPING + i + "/" + i_send_cnt + "/" + i_recv_cnt + "/" + i_timeout_cnt + "/" + i_inst_delay + "/" + i_avg_delay;
				sendBluetoothMessage(sTmp);
				// The same EPING string is sent a second time with the FTPStr.DB prefix and a
				// label suffix.
				sendBluetoothMessage(Global.FTPStr.DB + sTmp + "(Global.MESSAGE_PING_EVENT)");

				mTvTxRxPackets.setText("Tx " + i_send_cnt + " Rx " + i_recv_cnt + " Timeout " + i_timeout_cnt);
				mTvInstTime.setText(i_inst_delay + " msec");
				mTvAvgTime.setText(i_avg_delay + " msec");
				// TWAMP reports carry no total traffic time, so that field is blanked.
				mTvTotalTrafficTime.setText("");
				break;
				
			case Global.MESSAGE_PING_RESULT:		// TWAMP final report
				data = msg.getData();
				int i_final_send_cnt = data.getInt("i_send_cnt");
				int i_final_recv_cnt = data.getInt("i_recv_cnt");
				int i_final_timeout_cnt = data.getInt("i_timeout_cnt");
				int i_final_loss_cnt = data.getInt("i_loss_cnt");
				int i_final_total_delay = data.getInt("i_total_delay");
				int i_final_avg_delay = data.getInt("i_avg_delay");
				// Unlike the traffic result, this string carries total and average delay in place
				// of loss and elapsed time.
				sTmp = Global.PingStr.PINGR + i_final_send_cnt + "/" + i_final_recv_cnt + "/" + i_final_timeout_cnt + "/" + i_final_total_delay + "/" + i_final_avg_delay;
				sendBluetoothMessage(sTmp);

				// Lets the worker's TWAMP wait loop finish without waiting for its deadline.
				m_twamp_callresult_decided = true;

				mTvTxRxPackets.setText("Tx " + i_final_send_cnt + " Rx " + i_final_recv_cnt + " Timeout " + i_final_timeout_cnt + " Loss " + i_final_loss_cnt);
				// Both time fields show the final average delay.
				mTvInstTime.setText(i_final_avg_delay + " msec");
				mTvAvgTime.setText(i_final_avg_delay + " msec");
				mTvTotalTrafficTime.setText("");
				break;

			default:
				break;
			}
		}
	};

	
	private Runnable PingResponseThread = new Runnable() {
		@Override
		public void run() {
			LogTrace(Log.DEBUG, TAG, "PingResponseThread().run()");

			// 실제 Ping Response는 Thread에서 수행한다.
			final long start_tick = SystemClock.elapsedRealtime();
			final InetAddress addr;
			// Statistics are reset at the start of every run; start_tick, taken just above, sets
			// the TWAMP deadline.
			Global.PingStatistics.Clear();

			// Types 0 to 2 use the Ping class and type 3 uses the TWAMP module; any other type
			// runs neither branch and only posts the finish message.
			if (Global.PingInfo.type == 0 || Global.PingInfo.type == 1 || Global.PingInfo.type == 2 ) {
				try {
					// The host lookup runs on the worker. On UnknownHostException no ping runs,
					// and the thread still posts the finish message.
					addr = InetAddress.getByName(mPingOptions.getHost());
					mPing = new Ping(addr, mPingOptions, new Ping.PingListener() {
						long startTime = System.currentTimeMillis();
						long endTime = 0;

						@Override
						public void OnPing_TxDone(int i_tx_idx, long tick_tx) {
							// Stores the send time only when the result array exists and the index
							// is inside it; the tx count is updated either way.
							if (Global.PingInfo.Result != null && i_tx_idx >= 0 && i_tx_idx < Global.PingInfo.Result.length) {
								Global.PingInfo.Result[i_tx_idx].tick_tx = tick_tx;
							}
							// A zero-based index becomes a count; index 4 gives 5 packets sent.
							Global.PingStatistics.cnt_tx = i_tx_idx + 1;
						}

						@Override
						public void OnPing_ResponseTimeout(int i_tx_idx, long tick_tx, long tick_rx, int cnt_tx, int cnt_rx, int cnt_timeout) {
							// max keeps the tx count from going backward if this callback reports
							// fewer sends than OnPing_TxDone already recorded.
							Global.PingStatistics.cnt_tx = Math.max(Global.PingStatistics.cnt_tx, cnt_tx);
									Global.PingStatistics.cnt_rx = cnt_rx;
									Global.PingStatistics.cnt_timeout = cnt_timeout;
									// -1 marks a timed-out reply; it appears in the EPING string,
									// for example EPING 4/4/3/1/-1/12.500. If earlier replies
									// exist it also shows on screen as -1 msec.
									Global.PingStatistics.rtt_last = -1.0;
									String sTmp = Global.PingStr.EPING + (i_tx_idx + 1) + "/" + Global.PingStatistics.cnt_tx + "/" + Global.PingStatistics.cnt_rx
											+ "/" + Global.PingStatistics.cnt_timeout + "/" + (long) Global.PingStatistics.rtt_last + "/"
											+ String.format("%.3f", Global.PingStatistics.rtt.favg);
									sendBluetoothMessage(sTmp);

									// Activity UI에 결과 반영하기!!!!!!
									Message msg = mPingHandler.obtainMessage(MESSAGE_PING_INTERVAL_RESULT);
									Bundle data = new Bundle();
									data.putInt("message_read_data", i_tx_idx);
									msg.setData(data);
									mPingHandler.sendMessage(msg);
						}

						@Override
						public void onPing_Response(int i_rx_idx, int i_packet_length, long time, boolean b_timeout, boolean b_checksuccess, int cnt_tx, int cnt_rx, int cnt_timeout, long interval_ms, double rtt_last, double rtt_min, double rtt_max, double rtt_avg, double stddev) {
							// Only a reply that did not time out and has a positive length updates
							// statistics and the screen; a non-timeout reply of length 0 changes
							// nothing.
							if (b_timeout == false && i_packet_length > 0) {
								Global.PingStatistics.cnt_tx = Math.max(Global.PingStatistics.cnt_tx, cnt_tx);
								Global.PingStatistics.cnt_rx = cnt_rx;
								Global.PingStatistics.cnt_timeout = cnt_timeout;
								Global.PingStatistics.rtt.Add(rtt_last);
								Global.PingStatistics.rtt_last = rtt_last;
								String sTmp = Global.PingStr.EPING + (i_rx_idx + 1) + "/" + Global.PingStatistics.cnt_tx + "/" + Global.PingStatistics.cnt_rx
										+ "/" + Global.PingStatistics.cnt_timeout + "/" + (long) Global.PingStatistics.rtt_last + "/"
										+ String.format("%.3f", Global.PingStatistics.rtt.favg);
								sendBluetoothMessage(sTmp);

								// Activity UI에 결과 반영하기!!!!!!
								Message msg = mPingHandler.obtainMessage(MESSAGE_PING_INTERVAL_RESULT);
								Bundle data = new Bundle();
								data.putInt("message_read_data", i_rx_idx);
								msg.setData(data);
								mPingHandler.sendMessage(msg);

								if (Global.PingInfo.Result != null) {
									if (i_rx_idx < 0 || i_rx_idx >= Global.PingInfo.Result.length) {
										LogTrace(Log.DEBUG, TAG, "invalid sequence : i_rx_idx = " + i_rx_idx);
										// An out-of-range index still updated the counters and
										// screen above; only the per-packet record is skipped.
										return;
									}
									Global.PingInfo.Result[i_rx_idx].Timeout = false;
									Global.PingInfo.Result[i_rx_idx].Time = time;
									Global.PingInfo.Result[i_rx_idx].DataSize = i_packet_length;
									Global.PingInfo.Result[i_rx_idx].TTL = Global.PingInfo.TTL;
								}
							} else if (b_timeout == true) {
								if (Global.PingInfo.Result == null)
									return;
								if (i_rx_idx >= 0 && i_rx_idx < Global.PingInfo.Result.length) {
									Global.PingInfo.Result[i_rx_idx].Timeout = true;
									Global.PingInfo.Result[i_rx_idx].Time = -1;
									Global.PingInfo.Result[i_rx_idx].DataSize = 0;
									Global.PingInfo.Result[i_rx_idx].TTL = Global.PingInfo.TTL;
								} else {
									LogTrace(Log.DEBUG, TAG, "invalid sequence : i_rx_idx = " + i_rx_idx);
									return;
								}
							}
						}

						@Override
						public void onPingException(Exception e, int i_sequence) {
							// Exceptions are only logged; the counters and screen are left as they
							// are.
							LogTrace(Log.DEBUG, TAG, "onPingException (Tx#" + i_sequence + ") : " + e.getMessage() + " : "+ e.toString());
						}

						@Override
						public void On_LogTrace(String s) {
							LogTrace(Log.DEBUG, TAG, s);
						}

						@Override
						public void onPingFinish(int cnt_tx, int cnt_rx, int cnt_timeout, int cnt_loss, double rtt_min, double rtt_max, double rtt_avg, double rtt_stddev, long tick_start, long tick_end) {
							Global.PingStatistics.cnt_tx = cnt_tx;
							Global.PingStatistics.cnt_rx = cnt_rx;
							Global.PingStatistics.cnt_timeout = cnt_timeout;
							Global.PingStatistics.cnt_loss = cnt_loss;
							Global.PingStatistics.tick_start = tick_start;
							Global.PingStatistics.tick_end = tick_end;

							// Activity UI에 결과 반영하기!!!!!!
							Message msg = mPingHandler.obtainMessage(MESSAGE_PING_TRAFFIC_RESULT);
							Bundle data = new Bundle();
							// The elapsed milliseconds are narrowed to int for the bundle.
							data.putInt("message_read_data", (int) (tick_end - tick_start));
							msg.setData(data);
							mPingHandler.sendMessage(msg);
						}
					});
					// run() executes on this worker thread; the finish message is posted after it
					// returns.
					mPing.run();
				} catch (UnknownHostException e) {
					e.printStackTrace();
				}
			} else if (Global.PingInfo.type == 3) {
				
				// The handler is set before twsetinfo and twstart, so the module's reports reach
				// mPingHandler from the first one.
				Utils.getTwampModule().setHandler(mPingHandler);

				Utils.getTwampModule().twsetinfo(Global.PingInfo.Url.getBytes(), Utils.StringContains(Global.PingInfo.Url, ":")?6:4,
						Global.PingInfo.twamp_server_ctrlport, Global.PingInfo.twamp_client_recvport,
						Global.PingInfo.twamp_server_recvport, Global.PingInfo.twamp_mode,
						Global.PingInfo.TTL, Global.PingInfo.DataSize, Global.PingInfo.Count,
						Global.PingInfo.Interval, Global.PingInfo.Timeout);

				Utils.getTwampModule().twstart();
				m_twamp_callresult_decided = false;
				while (true) {
					// The TWAMP wait ends at Count * Interval + 3000 ms after the thread started,
					// or earlier once the final report (3003) sets m_twamp_callresult_decided. For
					// example, Count 10 and Interval 1000 give a 13000 ms limit. The time-out and a
					// stop (interrupt) call twstop().
					if ((SystemClock.elapsedRealtime() - start_tick) > Global.PingInfo.Count * Global.PingInfo.Interval + 3000) {
						Utils.getTwampModule().twstop();
						break;
					}
					else if (m_twamp_callresult_decided)
						break;

					try {
						// A 10 ms poll sets how quickly a final report or the deadline is noticed.
						Thread.sleep(10);
					}
					catch (InterruptedException e) {
						Utils.getTwampModule().twstop();
						break;
					}
				}
			}

			// 끝났다고 나중에 notify
			mPingHandler.sendEmptyMessageDelayed(MESSAGE_PING_TEST_FINISH, 500);
			// This line runs after either branch, once the delayed finish message above (500 ms,
			// back to IDLE) has been queued.
			ExLog.d("@@@", "PingResponseThread finished");
		}
	};

	public class PingTest_BR extends BroadcastReceiver {
		@Override
		public void onReceive(Context aContext, Intent aIntent) {
			// Only the action registered in broadcastInit is handled, and a missing extra is
			// ignored.
			if (aIntent.getAction().equals("com.belronia.FTPClient.PingTestActivity")) {
				String sTmp = aIntent.getStringExtra("com.belronia.FTPClient.PingTestActivity_Key");
				if (sTmp == null)
					return;
				try {
					analysisMessageProcess(sTmp);
				} catch (NumberFormatException e) {
					// Bad numbers in CNT, DS, TO, TTL, ITV or PORT_SERVER commands end here;
					// settings changed before the failure stay changed.
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Sends a debug broadcast tagged with a tick and the caller's class, method and line, then
	 * writes to logcat by priority.
	 */
	public void LogTrace(int priority, String TAG, String msg) {
		String sTmp = "";
		long tick;

		tick = SystemClock.elapsedRealtime();

		try {
			StackTraceElement[] stackTraceElements = (new Throwable()).fillInStackTrace().getStackTrace();
			// Index 0 is LogTrace itself, so index 1 is its caller; the last element is used only
			// when the trace has at most one frame.
			StackTraceElement ste = stackTraceElements[stackTraceElements.length - 1];
			if (stackTraceElements.length > 1)
				ste = stackTraceElements[1];
			String fullClassName = ste.getClassName();
			String className = fullClassName.substring(fullClassName.lastIndexOf('.') + 1);
			String methodName = ste.getMethodName();
			int lineNumber = ste.getLineNumber();
			sTmp = className + "." + methodName + "() Line " + lineNumber;
			sendBluetoothMessage(Global.FTPStr.DB + TAG + " -- tick " + tick + " -- " + msg + " -- " + sTmp);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Log.DEBUG is 3, so the calls in this class log through Log.d; a priority outside 0 to 4
		// writes nothing to logcat, but the broadcast is still sent.
		if (priority == 0) {
			Log.e(TAG, sTmp + " : " + msg);
		} else if (priority == 1) {
			Log.w(TAG, sTmp + " : " + msg);
		} else if (priority == 2) {
			Log.i(TAG, sTmp + " : " + msg);
		} else if (priority == 3) {
			Log.d(TAG, sTmp + " : " + msg);
		} else if (priority == 4) {
			Log.v(TAG, sTmp + " : " + msg);
		}
	}

	/**
	 * A thread that drains an input stream into a buffer until end of stream; read errors are
	 * printed and end the loop.
	 */
	class StreamGobbler extends Thread {
		InputStream inputStream;
		StringBuffer output = new StringBuffer();

		public StreamGobbler(InputStream inputStream) {
			this.inputStream = inputStream;
		}
		
		@Override
		public void run() {
			try {
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				String line;
				while ((line = bufferedReader.readLine()) != null) {
					// readLine strips line terminators, so the buffer holds the lines joined with
					// no separator.
					output.append(line);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}	
}
