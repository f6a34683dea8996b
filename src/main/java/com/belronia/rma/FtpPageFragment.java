/*
 * Runs an FTP or SFTP throughput test page. It shows the connection settings and live transfer
 * figures. Commands come from the buttons, the options menu and text messages received through the
 * handler, and all of them go through analysisMessageProcess. That method either updates a
 * Global.FTPInfo parameter or starts or stops a test. A start runs initCallStart, which waits on a
 * worker thread for a network and then posts MESSAGE_FTP_CONNECT_START so that connect() launches
 * the connect runnable; the module's login, progress and error reports come back to FtpHandler,
 * which starts the transfer, updates the views and rebroadcasts results. Views, the handler, the
 * context and thread references are static so static helpers and worker threads can reach them;
 * they exist only after onCreateView has run.
 */
package com.belronia.rma;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.belronia.Scheduler.FTPScheduler;
import com.belronia.SetTestInfo.SetFTPInfoActivity;
import com.belronia.SetTestInfo.SetFTPPlanActivity;
import com.belronia.SetTestInfo.SetInBuildingInfoActivity;
import com.belronia.module.ExLog;
import com.belronia.module.Global;
import com.belronia.module.STIAudioRecorder;
import com.belronia.module.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.text.DecimalFormat;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Fragment for the test page; almost all of its state is static and is shared with the FTP
 * module's callbacks and with the worker threads started below.
 */
public class FtpPageFragment extends Fragment{
	private static final String TAG = "FtpPageFragment";

	private static TextView mCallRecordStateTV;
	private static TextView mCsfbStateTV;
	private static TextView mFtpStateTV;
	private static TextView mCpuShare;
	private static TextView mNetworkState;
	private static TextView mBTAddressTV;
	private static TextView mIPAddressTV;
	private static TextView mIdTV;
	private static TextView mPassWordTV;
	private static TextView mTestTypeTV;
	private static TextView mSessionTV;
	private static TextView mUploadPathTV;
	private static TextView mDownloadPathTV;
	private static TextView mPendingTimeTV;
	private static TextView mPendingSizeTV;
	private static TextView mTotalFileSizeTV;
	private static TextView mThroughputInstTV;
	private static TextView mThroughputAvgTV;
	private static TextView mTotalThroughputSizeTV;
	private static TextView mLoginTimeTV;
	private static TextView mTransferTimeTV;
	private static ProgressBar mProgressBar;
	private static ProgressBar mPlanProgressBar;
	private static Button mFtpDownloadBtn;
	private static Button mFtpUploadBtn;
	private static Button mFtpStopBtn;
	private static Button mFtpRestartBtn;
	
	// Index of the total file size in a progress report
	private static final int	SESS_SIZE			= 4;

	/**
	 * Total size of the current transfer in bytes, taken from the first progress report with a
	 * non-zero size field. A value of 0 means it is not yet known; connect() resets it to 0 for
	 * each new attempt. It is the divisor for the progress percentage and the target that marks a
	 * transfer complete.
	 */
	private static long			mTotalSize;

	/**
	 * Created on the UI thread in onCreateView and registered with both Utils and the FTP module,
	 * so every module report and worker-thread request is handled on that thread.
	 */
	private static FtpHandler	mFtpHandler;
	private static Context		mContext;
	private static FragmentActivity mActivity;
	/**
	 * Plan scheduler, created per view in onCreateView with the same handler; the plan button and
	 * checkInbuildingInfo drive it.
	 */
	private FTPScheduler		mFTPScheduler		= null;

	/**
	 * The thread currently running FTPConnectThread, or null; connect(), disconnectFTP and the
	 * login handler interrupt it and drop the reference.
	 */
	private static Thread		mFTPConnectThread;
	/**
	 * Builds every connection parameter from Global.FTPInfo, passes them to the FTP module and
	 * then calls Connect. The result does not come back here; it arrives later as
	 * MESSAGE_FTP_CONNECTED or as one of the failure messages on FtpHandler.
	 */
	private static Runnable	FTPConnectThread	= new Runnable() {
														@Override
														public void run() {
															int ip_version;
															// Selects SFTP (1) or plain mode (0) before any
															// setting below is passed to the module.
															Utils.getFtpModule().initFtpModule(Global.FTPInfo.isSftp ? 1 : 0);
															SystemClock.sleep(10);
															ExLog.d(TAG, "Robin - FTP Begin -------------------------------------------------- FTP server = " + Global.FTPInfo.ip);
															ExLog.d(TAG, "FTP Connect Start");

															String ip = Global.FTPInfo.ip;
															String dns_ip;
															// A numeric host is used as is; a name is resolved
															// by DNS, and a failed lookup leaves dns_ip empty
															// rather than aborting.
															if (Utils.isNumeric(ip) == true) {
																dns_ip = ip;
															} else {
																dns_ip = "";
																try {
																	dns_ip = InetAddress.getByName(ip).getHostAddress();
																	ExLog.d(TAG, "DNS = "+ ip + " --> IP = " + dns_ip);
																} catch (Exception e) {
																	e.printStackTrace();
																}
															}

															if (Utils.StringContains(dns_ip, ".") == true
																	|| !Utils.StringContains(dns_ip, ":")) {
																ip_version = 4;
															} else {
																ip_version = 6;
															}

															ExLog.d(TAG, "ip_version = " + ip_version);
															//如果前面包含FTP的頭
															if(!ip.toLowerCase().startsWith("ftp")){
																ip+=":" + String.valueOf(Global.FTPInfo.port);
															}else if(ip.endsWith("/")) ip = ip.substring(0,ip.length() -1);
													
															byte[] ipArray = ip.getBytes();
															byte[] idArray = Global.FTPInfo.id.getBytes();
															byte[] pwArray = Global.FTPInfo.pw.getBytes();

															//FTP 路徑
															TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
															// Only the last two decimal digits of the sequence
															// number are kept and then padded to three. For
															// example, mSeqNum 123 becomes 23, which is written
															// as "023".
															int my_seq_num = (int)(mSeqNum % 100);
															// This placeholder stays in use when
															// READ_PHONE_STATE is not granted.
															String phone_number = "01000000000";
															if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
																phone_number = telephonyManager.getLine1Number();
															}
															if(phone_number == null){
																phone_number = "NULL";
															}
															// Remove "+" signs
															phone_number = phone_number.replaceAll("[+]", "");
															// A number longer than five characters is cut to its
															// last four. For example, "+821012345678" becomes
															// "821012345678" and then "5678"; five characters or
															// fewer are kept whole.
															if(phone_number.length() > 5) phone_number = phone_number.substring(phone_number.length() - 4);
															
															// The upload name joins upfn, the channel text, VER,
															// the phone suffix and the padded sequence, each
															// followed by "_"; the trailing underscore is part
															// of what the module receives.
															String fielnameupload = Global.FTPInfo.upfn+"_"+Global.sCH+"_"+Global.VER+"_"+phone_number+"_"+String.format("%03d", my_seq_num)+"_";
															String ziDnfn = Global.FTPInfo.dnfn;
															String ziLogfn = Global.FTPInfo.logfn;
															byte[] ziUpfn = fielnameupload.getBytes();
															byte[] ziDnfnbyte = ziDnfn.getBytes();
															byte[] ziLogfnbyte = ziLogfn.getBytes();

															// File names are re-encoded as GB2312 when
															// Global.CHINA is set and as KSC5601 otherwise. If a
															// charset is unsupported, the default-charset bytes
															// computed just above stay in use.
															try{
																if(Global.CHINA){
																	ziUpfn = fielnameupload.getBytes("GB2312");
																	ziDnfnbyte = ziDnfn.getBytes("GB2312");
																	ziLogfnbyte = ziLogfn.getBytes("GB2312");

																}else if(Global.CHINA == false){
																	ziUpfn = fielnameupload.getBytes("KSC5601");
																	ziDnfnbyte = ziDnfn.getBytes("KSC5601");
																	ziLogfnbyte = ziLogfn.getBytes("KSC5601");
																}
															}catch(UnsupportedEncodingException e){
																e.printStackTrace();
															}

															// Any type other than UPLOAD is treated as a
															// download.
															boolean isDownload = (Global.FTPInfo.type == Global.FTPInfo.UPLOAD) ? false : true;

															int wait_sec = 0;
															// With the 10-second test option, the module gets a
															// 10,500 ms wait; otherwise it gets 0.
															if (Global.FTPInfo.test10Sec) {
																wait_sec = (10 * 1000) + 500;
															}

															Utils.getFtpModule().setFTPInfo(
																	isDownload, wait_sec,
																	ipArray,
																	ip_version,
																	idArray,
																	pwArray,
																	Global.FTPInfo.session,
																	ziDnfnbyte,
																	ziUpfn,
																	(long) Global.FTPInfo.up,
																	Global.FTPInfo.isUpDel,
																	Global.FTPInfo.sndbufsize,
																	Global.FTPInfo.rcvbufsize,
																	Global.FTPInfo.pendingTime,
																	Global.FTPInfo.pendingSize,
																	Global.FTPInfo.timeout,
																	Global.FTPInfo.trafficTime,
																	Global.FTPInfo.passiveMode,
																	Global.FTPInfo.interval,
																	Global.FTPInfo.exceptTime,
																	ziLogfnbyte
															);
															Utils.getFtpModule().isFtps(Global.FTPInfo.isFtps);
															Utils.getFtpModule().setUseCwdCmd(Global.FTPInfo.useCwdCmd);
															Utils.getFtpModule().setUseSizeCmd(Global.FTPInfo.useSizeCmd);
															Utils.getFtpModule().setUseRepeatTest(Global.FTPInfo.useRepeatTest, Global.FTPInfo.repeatDelay);
															Utils.getFtpModule().initBufSet(0);
															// The file size is reset only for a fresh start; the
															// FRE retry path sets isRetry and skips the reset.
															if (isRetry == false){
																Utils.getFtpModule().setInitFileSize();
															}
															Global.FTPInfo.isTest = true;
															Utils.getFtpModule().setRetry(isRetry);
															// m_should_run_test is checked last so that a stop
															// command that arrives while the parameters are
															// being built prevents Connect.
															if (m_should_run_test) {
																Utils.getFtpModule().Connect();
															}
															// logfn was already copied into ziLogfnbyte, so
															// clearing it means a log name is used for one
															// connect attempt only.
															Global.FTPInfo.logfn = "";
														}
													};

	/**
	 * The thread currently running FTPDisconnectThread; initFTP replaces it on every stop or
	 * start.
	 */
	private static Thread		mFTPDisconnectThread;
	/**
	 * Calls the module's Stop off the calling thread, so a slow shutdown does not hold up the UI.
	 */
	private static Runnable	FTPDisconnectThread	= new Runnable() {
														@Override
														public void run() {
															Utils.getFtpModule().Stop();
														}
													};

	/**
	 * Kept in static fields so that the dialogs' own button listeners can dismiss them.
	 */
	private static AlertDialog	mCsfbDialog;
	private static AlertDialog	mVoiceRecordDialog;

	/**
	 * Set true only by the FRE command and cleared by every other start or stop command; the
	 * connect runnable reads it to pick a fresh or a retried connection.
	 */
	private static boolean		isRetry			= false;
	/**
	 * Sequence number for upload file names. It goes up by one per upload start and is reset to 0
	 * by the MS command.
	 */
	private static long			mSeqNum = 0;
	/**
	 * Volatile because it is written during command handling and read by the network-wait thread
	 * and the connect runnable; clearing it makes both of them give up.
	 */
	private static volatile boolean m_should_run_test = false;

	/**
	 * Record and playback buttons only post an empty message to the main handler; ids not listed
	 * are ignored.
	 */
	private Button.OnClickListener 	onClickListener = new Button.OnClickListener(){
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btn_record_start:
					Utils.getMainHandler().sendEmptyMessage(Global.MESSAGE_LAGENT_TEST_RECORD_START);
					break;
				case R.id.btn_record_stop:
					Utils.getMainHandler().sendEmptyMessage(Global.MESSAGE_LAGENT_TEST_RECORD_STOP);
					break;
				case R.id.btn_play_start:
					Utils.getMainHandler().sendEmptyMessage(Global.MESSAGE_LAGENT_TEST_PLAY_START);
					break;
				case R.id.btn_play_stop:
					Utils.getMainHandler().sendEmptyMessage(Global.MESSAGE_LAGENT_TEST_PLAY_STOP);
					break;
				case R.id.btn_play_pause:
					Utils.getMainHandler().sendEmptyMessage(Global.MESSAGE_LAGENT_TEST_PLAY_PAUSE);
					break;
				case R.id.btn_play_resume:
					Utils.getMainHandler().sendEmptyMessage(Global.MESSAGE_LAGENT_TEST_PLAY_RESUME);
					break;
				case R.id.btn_play_reset:
					Utils.getMainHandler().sendEmptyMessage(Global.MESSAGE_LAGENT_TEST_PLAY_RESET);
					break;
			}
		}
	};

	/**
	 * Binds every view to its static field, fills the initial values from Global.FTPInfo and wires
	 * the buttons. This must run before any static helper touches a view.
	 */
	private void setEvent(View rootView) {
		mCallRecordStateTV		= rootView.findViewById(R.id.callrecord_state);
		mCsfbStateTV			= rootView.findViewById(R.id.csfb_state);
		mFtpStateTV				= rootView.findViewById(R.id.ftp_state);
		mCpuShare				= rootView.findViewById(R.id.app_share);
		mNetworkState			= rootView.findViewById(R.id.network_state);
		mBTAddressTV			= rootView.findViewById(R.id.bt_address);
		mIPAddressTV			= rootView.findViewById(R.id.ip_address);
		mIdTV					= rootView.findViewById(R.id.id);
		mPassWordTV				= rootView.findViewById(R.id.password);
		mTestTypeTV				= rootView.findViewById(R.id.test_type);
		mSessionTV				= rootView.findViewById(R.id.session);
		mUploadPathTV			= rootView.findViewById(R.id.upload_path);
		mDownloadPathTV			= rootView.findViewById(R.id.download_path);
		mPendingTimeTV			= rootView.findViewById(R.id.pending_time);
		mPendingSizeTV			= rootView.findViewById(R.id.pending_size);
		mTotalFileSizeTV		= rootView.findViewById(R.id.total_file_size);
		mThroughputInstTV		= rootView.findViewById(R.id.throughput_inst);
		mThroughputAvgTV		= rootView.findViewById(R.id.throughput_avg);
		mTotalThroughputSizeTV	= rootView.findViewById(R.id.total_throughput_size);
		mLoginTimeTV			= rootView.findViewById(R.id.login_time);
		mTransferTimeTV			= rootView.findViewById(R.id.transfer_time);
		mProgressBar			= rootView.findViewById(R.id.progress);
		mPlanProgressBar		= rootView.findViewById(R.id.plan_progress);

/* RECORD/PLAYER MODULE */
		LinearLayout contentLayout	= rootView.findViewById(R.id.ll_lagent_test);
		Button mRecordingControlStart = rootView.findViewById(R.id.btn_record_start);
		Button mRecordingControlStop = rootView.findViewById(R.id.btn_record_stop);
		Button  mRecordingControlPlayerStart = rootView.findViewById(R.id.btn_play_start);
		Button  mRecordingControlPlayerPause = rootView.findViewById(R.id.btn_play_pause);
		Button mRecordingControlPlayerResume = rootView.findViewById(R.id.btn_play_resume);
		Button mRecordingControlPlayerStop = rootView.findViewById(R.id.btn_play_stop);
		Button  mRecordingControlPlayerReset = rootView.findViewById(R.id.btn_play_reset);

		mRecordingControlStart.setOnClickListener(onClickListener);
		mRecordingControlStop.setOnClickListener(onClickListener);
		mRecordingControlPlayerStart.setOnClickListener(onClickListener);
		mRecordingControlPlayerPause.setOnClickListener(onClickListener);
		mRecordingControlPlayerResume.setOnClickListener(onClickListener);
		mRecordingControlPlayerStop.setOnClickListener(onClickListener);
		mRecordingControlPlayerReset.setOnClickListener(onClickListener);

		// The record and playback button row is hidden, although its listeners are attached above.
		LinearLayout ll_buttons	= rootView.findViewById(R.id.ll_lagent_control_buttons);
		ll_buttons.setVisibility(View.GONE);
		
		String stateStr = "IDLE";
		mFtpStateTV.setText(stateStr);
		mBTAddressTV.setText("N/A");
		mIPAddressTV.setText(Global.FTPInfo.ip);
		mIdTV.setText(Global.FTPInfo.id);
		mPassWordTV.setText(Global.FTPInfo.pw);
		mSessionTV.setText(String.valueOf(Global.FTPInfo.session));
		mUploadPathTV.setText(Global.FTPInfo.upfn);
		mDownloadPathTV.setText(Global.FTPInfo.dnfn);

		mPendingTimeTV.setText(String.valueOf(Global.FTPInfo.pendingTime) + " Sec");
		// The pattern groups digits in threes; for example, 1048576 is shown as "1,048,576".
		DecimalFormat df = new DecimalFormat("###,###,###,###,###,###");
		mPendingSizeTV.setText(df.format(Global.FTPInfo.pendingSize) + " B");
		mTotalFileSizeTV.setText("0 B");
		mThroughputInstTV.setText("0.000 Mbps");
		mThroughputAvgTV.setText("0.000 Mbps");
		mTotalThroughputSizeTV.setText("0 B");
		mLoginTimeTV.setText("0.000 Sec");
		mTransferTimeTV.setText("0.000 Sec");

		if (Global.CallRecordState != 0) {
			mCallRecordStateTV.setText("Call Record Enabled");
		} else {
			mCallRecordStateTV.setText("Call Record Disabled");
		}
		setCSFBState();

		mFtpStopBtn		= rootView.findViewById(R.id.btn_stop);
		mFtpStopBtn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stop sends the end command that matches the current type, with type 0 choosing
				// UE.
				if (Global.FTPInfo.type == 0){
					analysisMessageProcess(Global.FTPStr.UE);
				} else {
					analysisMessageProcess(Global.FTPStr.DE);
				}
			}
		});

		mFtpDownloadBtn = rootView.findViewById(R.id.btn_download);
		mFtpDownloadBtn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The appended "0" reaches analysisMessageProcess as the third ":"-separated
				// field, which it parses as trafficTime.
				analysisMessageProcess(Global.FTPStr.DS + "0");
			}
		});

		mFtpUploadBtn	= rootView.findViewById(R.id.btn_upload);
		mFtpUploadBtn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				analysisMessageProcess(Global.FTPStr.US + "0");
			}
		});

		Button mNetworkInfo	= rootView.findViewById(R.id.btn_network_info);
		mNetworkInfo.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				String toastStr = "";
				// A mobile network is reported as "3G/" plus its subtype name and Wi-Fi as "WIFI";
				// any other network, or no active network, gives an empty toast.
				ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

				if (cm.getActiveNetworkInfo() != null) {
					NetworkInfo ni = cm.getActiveNetworkInfo();
					int network_type = ni.getType();

					if (network_type == ConnectivityManager.TYPE_MOBILE) {
						toastStr = "3G/" + ni.getSubtypeName();
					} else if (network_type == ConnectivityManager.TYPE_WIFI) {
						toastStr = "WIFI";
					}
				}
				ToastShort(toastStr);
			}
		});

		Button mDataEnable	= rootView.findViewById(R.id.btn_data_enable);
		mDataEnable.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				dataEnable();
			}
		});

		Button mDataDisable	= rootView.findViewById(R.id.btn_data_disable);
		mDataDisable.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				dataDisable();
			}
		});

		mFtpRestartBtn	= rootView.findViewById(R.id.btn_ftp_restart);
		mFtpRestartBtn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				analysisMessageProcess(Global.FTPStr.FRE);
			}
		});

		Button mPlanState	= rootView.findViewById(R.id.btn_plan_state);
		mPlanState.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button's label decides the action: the start label starts the plan, and any
				// other label stops it.
				Button btn	= v.findViewById(R.id.btn_plan_state);
				String state = btn.getText().toString();

				if (state.equals(getResources().getString(R.string.btn_plan_start)) == true) {
					// For an in-building plan, the start is refused until the stored building
					// record is complete; checkInbuildingInfo also passes that record to the
					// scheduler.
					if (Global.PlanInfo.isInbuilding) {
						if (checkInbuildingInfo() == false) {
							ToastShort(getResources().getString(R.string.inbuilding_info_input));
							return;
						}
					}

					mFTPScheduler.start();
					btn.setText(getResources().getString(R.string.btn_plan_stop));
					mPlanProgressBar.setProgress(0);
				} else {
					mFTPScheduler.stop();
					btn.setText(getResources().getString(R.string.btn_plan_start));
				}
			}
		});

		Button mBluetoothInitBtn = rootView.findViewById(R.id.btn_bluetooth_init);
		mBluetoothInitBtn.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				Utils.getMainHandler().obtainMessage(Global.MESSAGE_STATE_CHANGE, 0, -1).sendToTarget();
			}
		});

		Button mVoiceRecoding = rootView.findViewById(R.id.btn_recoding_status);
		mVoiceRecoding.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				Button btn	= v.findViewById(R.id.btn_recoding_status);
				String state = btn.getText().toString();
				// Recording is toggled by the label: any label other than "RecodingStart" means a
				// recording is running, and this click stops and resets it.
				if (state.equals("RecodingStart") == false){
					try {
						Global.VoiceRecorder.recorder.stop();
						Global.VoiceRecorder.recorder.reset();
						btn.setText("RecodingStart");
					} catch (IllegalStateException e) {
						e.printStackTrace();
					}
				}else if(state.equals("RecodingStart")){
					// CallRecordState 2 records from the default source; any other value records
					// the voice-call source.
					int audio_source = (Global.CallRecordState == 2) ? MediaRecorder.AudioSource.DEFAULT:MediaRecorder.AudioSource.VOICE_CALL;
					Global.VoiceRecorder.recorder = STIAudioRecorder.getInstanse(false, audio_source);
					Global.VoiceRecorder.recorder.setOutputFile(Global.VoiceRecorder._Path+"test.awb");
					try {
						Global.VoiceRecorder.recorder.prepare ();
						Global.VoiceRecorder.recorder.start ();
						btn.setText("RecodingStop");
					} catch (IllegalStateException e) {
						e.printStackTrace();
					}
				}
			}
		});

		Button mMenu	= rootView.findViewById(R.id.btn_menu);
		mMenu.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().openOptionsMenu();
			}
		});

	}

	/**
	 * Inflates the page, binds the views and creates the handler, then registers the handler with
	 * Utils, the FTP module and a new scheduler. mContext and mActivity are set here too, so
	 * broadcasts, dialogs and network checks work only once this method has run.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.activity_ftp, container, false);
		rootView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		setEvent(rootView);
		mFtpHandler = new FtpHandler();
		Utils.setFtpHandler(mFtpHandler);
		Utils.getFtpModule().setHandler(mFtpHandler);
		mFTPScheduler	= new FTPScheduler(getActivity(), mFtpHandler);
		mContext		= getActivity();
		mActivity		= getActivity();
		// Needed for the hidden options menu to be filled, both when it is opened by btn_menu and
		// when it is opened by the system.
		setHasOptionsMenu(true);
		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.hidden_option_menu, menu);
	}

	/**
	 * Each menu item opens a settings screen or dialog. The method returns false whether or not it
	 * handled the item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_set_ftp_info:
				Intent iftpset = new Intent(getActivity(), SetFTPInfoActivity.class);
				startActivityForResult(iftpset, Global.REQUEST_SET_FTP_INFO);
				break;

			case R.id.menu_set_ftp_plan_info:
				Intent iftpplanset = new Intent(getActivity(), SetFTPPlanActivity.class);
				startActivityForResult(iftpplanset, Global.REQUEST_SET_FTP_PLAN_INFO);
				break;

			case R.id.menu_set_inbuilding_info:
				Intent iinbuildingset = new Intent(getActivity(), SetInBuildingInfoActivity.class);
				startActivityForResult(iinbuildingset, Global.REQUEST_SET_INBUILDING_INFO);
				break;

			case R.id.menu_set_csfb:
				showCSFBSetting();
				break;

			case R.id.menu_set_callrecord:
				showVoiceRecordSetting();
				break;

			default:
				return false;
		}
		return false;
	}

	/**
	 * A saved FTP setting is routed through the handler, which stores it and refreshes the labels.
	 * A saved plan is stored directly. Cancelled results and other request codes change nothing.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == Global.REQUEST_SET_FTP_INFO && resultCode == Activity.RESULT_OK) {
			mFtpHandler.obtainMessage(Global.MESSAGE_FTP_UI_SET_FTP).sendToTarget();
		} else if (requestCode == Global.REQUEST_SET_FTP_PLAN_INFO && resultCode == Activity.RESULT_OK) {
			savePlanInfo();
		}
	}

	/**
	 * State 0 shows disabled; any other value shows enabled.
	 */
	private static void setCSFBState(){
		if (Global.CSFBState == 0) {
			mCsfbStateTV.setText("Forced CSFB Disabled");
		} else {
			mCsfbStateTV.setText("Forced CSFB Enabled");
		}
	}
	
	/**
	 * Opens a non-cancelable dialog that maps CSFBState 0 to disabled, 1 to web and any other
	 * value to ping, with the delay shown in an editable field. The dialog is closed only by its
	 * save or cancel button, which reach it through mCsfbDialog.
	 */
	private static void showCSFBSetting() {
		View	layout		=
				mActivity.getLayoutInflater().
				inflate(R.layout.set_csfb, new LinearLayout(mContext), false);
		RadioButton radio_disable			= layout.findViewById(R.id.set_csfb_disable);
		RadioButton radio_enable_web	= layout.findViewById(R.id.set_csfb_enable);
		RadioButton radio_web			= layout.findViewById(R.id.set_csfb_web);
		RadioButton radio_ping			= layout.findViewById(R.id.set_csfb_ping);
		EditText	  edit_delay		= layout.findViewById(R.id.set_csfb_delay);

		if (Global.CSFBState == 0) {
			radio_disable.setChecked(true);
			radio_enable_web.setChecked(false);
			radio_web.setChecked(false);
			radio_ping.setChecked(false);
			radio_web.setEnabled(false);
			radio_ping.setEnabled(false);
		} else if (Global.CSFBState == 1) {
			radio_disable.setChecked(false);
			radio_enable_web.setChecked(true);
			radio_web.setChecked(true);
			radio_ping.setChecked(false);
			radio_web.setEnabled(true);
			radio_ping.setEnabled(true);
		} else {
			radio_disable.setChecked(false);
			radio_enable_web.setChecked(true);
			radio_web.setChecked(false);
			radio_ping.setChecked(true);
			radio_web.setEnabled(true);
			radio_ping.setEnabled(true);
		}

		edit_delay.setText(String.valueOf(Global.CSFBDelayTime));

		// Choosing disabled clears and greys out the web and ping options, and choosing enabled
		// preselects web. This keeps the save mapping below unambiguous.
		radio_disable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					RadioButton radio_web	= layout.findViewById(R.id.set_csfb_web);
					RadioButton radio_ping	= layout.findViewById(R.id.set_csfb_ping);
					radio_web.setChecked(false);
					radio_ping.setChecked(false);
					radio_web.setEnabled(false);
					radio_ping.setEnabled(false);
				}
			}
		});

		radio_enable_web.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					RadioButton radio_web	= layout.findViewById(R.id.set_csfb_web);
					RadioButton radio_ping	= layout.findViewById(R.id.set_csfb_ping);
					radio_web.setChecked(true);
					radio_ping.setChecked(false);
					radio_web.setEnabled(true);
					radio_ping.setEnabled(true);
				}
			}
		});

		Button save_btn		= layout.findViewById(R.id.save_csfb_btn);
		Button cancels_btn	= layout.findViewById(R.id.cancel_csfb_btn);

		save_btn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				RadioButton radio_disable		= layout.findViewById(R.id.set_csfb_disable);
				RadioButton radio_web			= layout.findViewById(R.id.set_csfb_web);
				EditText edit_delay				= layout.findViewById(R.id.set_csfb_delay);
				
				// The choices map back to 0 for disabled, 1 for web, and 2 for anything else,
				// which is ping.
				if (radio_disable.isChecked()) {
					Global.CSFBState = 0;
				} else if (radio_web.isChecked()) {
					Global.CSFBState = 1;
				} else {
					Global.CSFBState = 2;
				}

				try {
					Global.CSFBDelayTime	= Integer.parseInt(edit_delay.getText().toString());
				} catch (NumberFormatException e) {
					// not a number: the delay stays as it was
				}
			
				// The value is stored before the label is refreshed, so the label matches what was
				// saved.
				saveCSFBState();
				setCSFBState();

				mCsfbDialog.dismiss();
			}
		});

		cancels_btn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCsfbDialog.dismiss();
			}
		});

		mCsfbDialog = new AlertDialog.Builder(mContext)
				.setTitle("Forced CSFB Setting")
				.setView(layout)
				.setCancelable(false)
				.show();
	}

	/**
	 * Works like the CSFB dialog for call recording: 0 is disabled, 1 is the high-quality option
	 * and 2 is the low-quality option. Note that state 2 also makes the recording button use the
	 * default audio source.
	 */
	private static void showVoiceRecordSetting() {
		View	layout			=
				mActivity.getLayoutInflater().
				inflate(R.layout.set_voice_record, new LinearLayout(mContext), false);
		RadioButton radio_disable		= layout.findViewById(R.id.set_voice_record_disable);
		RadioButton radio_enable		= layout.findViewById(R.id.set_voice_record_enable);
		RadioButton radio_high_qual = layout.findViewById(R.id.set_high_qual);
		RadioButton radio_low_qual	= layout.findViewById(R.id.set_low_qual);

		if (Global.CallRecordState == 0) {
			radio_disable.setChecked(true);
			radio_enable.setChecked(false);
			radio_high_qual.setChecked(false);
			radio_low_qual.setChecked(false);
			radio_high_qual.setEnabled(false);
			radio_low_qual.setEnabled(false);
		} else if (Global.CallRecordState == 1) {
			radio_disable.setChecked(false);
			radio_enable.setChecked(true);
			radio_high_qual.setChecked(true);
			radio_low_qual.setChecked(false);
			radio_high_qual.setEnabled(true);
			radio_low_qual.setEnabled(true);
		} else {
			radio_disable.setChecked(false);
			radio_enable.setChecked(true);
			radio_high_qual.setChecked(false);
			radio_low_qual.setChecked(true);
			radio_high_qual.setEnabled(true);
			radio_low_qual.setEnabled(true);
		}

		radio_disable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					RadioButton radio_high_qual	= layout.findViewById(R.id.set_high_qual);
					RadioButton radio_low_qual	= layout.findViewById(R.id.set_low_qual);
					radio_high_qual.setChecked(false);
					radio_low_qual.setChecked(false);
					radio_high_qual.setEnabled(false);
					radio_low_qual.setEnabled(false);
				}
			}
		});

		radio_enable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					RadioButton radio_high_qual	= layout.findViewById(R.id.set_high_qual);
					RadioButton radio_low_qual	= layout.findViewById(R.id.set_low_qual);
					radio_high_qual.setChecked(true);
					radio_low_qual.setChecked(false);
					radio_high_qual.setEnabled(true);
					radio_low_qual.setEnabled(true);
				}
			}
		});

		Button save_btn		= layout.findViewById(R.id.save_voice_record_btn);
		Button cancels_btn	= layout.findViewById(R.id.cancel_voice_record_btn);

		save_btn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				RadioButton radio_disable	= layout.findViewById(R.id.set_voice_record_disable);
				RadioButton radio_high_qual	= layout.findViewById(R.id.set_high_qual);

				if (radio_disable.isChecked()) {
					Global.CallRecordState = 0;
				} else if (radio_high_qual.isChecked()) {
					Global.CallRecordState = 1;
				} else {
					Global.CallRecordState = 2;
				}

				// Any value other than 0 is shown as enabled, for both the high- and low-quality
				// options.
				if (Global.CallRecordState == 0) {
					mCallRecordStateTV.setText("Call Record Disabled");
				} else {
					mCallRecordStateTV.setText("Call Record Enabled");
				}

				changeCallRecordState();

				mVoiceRecordDialog.dismiss();
			}
		});

		cancels_btn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				mVoiceRecordDialog.dismiss();
			}
		});

		mVoiceRecordDialog = new AlertDialog.Builder(mContext)
				.setTitle("Voice Record Setting")
				.setView(layout)
				.setCancelable(false)
				.show();
	}

	/**
	 * Resets the figures shown for the previous run and marks a test as active before the module
	 * starts transferring.
	 */
	private static void startDownload() {
		mFtpStateTV.setText("DOWNLOADING");
		mTotalFileSizeTV.setText("0 B");
		mThroughputInstTV.setText("0.000 Mbps");
		mThroughputAvgTV.setText("0.000 Mbps");
		mTotalThroughputSizeTV.setText("0 B");
		mTransferTimeTV.setText("0.000 Sec");
		mProgressBar.setProgress(0);
		mTestTypeTV.setText("DOWNLOAD");
		Global.FTPInfo.isTest = true;
	}

	private static void startUpload() {
		mFtpStateTV.setText("UPLOADING");
		mTotalFileSizeTV.setText("0 B");
		mThroughputInstTV.setText("0.000 Mbps");
		mThroughputAvgTV.setText("0.000 Mbps");
		mTotalThroughputSizeTV.setText("0 B");
		mTransferTimeTV.setText("0.000 Sec");
		mProgressBar.setProgress(0);
		mTestTypeTV.setText("UPLOAD");
		Global.FTPInfo.isTest = true;
	}

	/**
	 * Starts a fresh thread that calls the module's Stop, first interrupting one that is still
	 * running. Because both the stop path and initCallStart use this, every new test begins by
	 * stopping the module.
	 */
	private static void initFTP() {
		if (mFTPDisconnectThread != null) {
			if (mFTPDisconnectThread.isAlive()) {
				mFTPDisconnectThread.interrupt();
				mFTPDisconnectThread = null;
			}
		}

		mFTPDisconnectThread = new Thread(null, FTPDisconnectThread, "FTPDisconnectThread");
		mFTPDisconnectThread.start();
	}

	/**
	 * Interrupts a pending connect thread, then stops the module through initFTP.
	 */
	private static void disconnectFTP() {
		mFtpStateTV.setText("STOP");

		if (mFTPConnectThread != null) {
			if (mFTPConnectThread.isAlive()) {
				mFTPConnectThread.interrupt();
				mFTPConnectThread = null;
			}
		}

		initFTP();
	}

	/**
	 * The toast is shown by the main handler, so this can be called from any thread.
	 */
	private static void ToastShort(String str) {
		// The main handler shows the text stored under the "toast" key of MESSAGE_TOAST.
		Message toast = Utils.getMainHandler().obtainMessage(Global.MESSAGE_TOAST);
		Bundle b = new Bundle();
		b.putString("toast", str);
		toast.setData(b);
		Utils.getMainHandler().sendMessage(toast);
	}

	/**
	 * Reverse-geocodes the current GPS position on a background thread with up to five results.
	 * Each result is formatted as country, admin area, locality, sub-locality, street and number,
	 * with "?" for any missing part. Only a result with all six parts is kept, and a later result
	 * overwrites an earlier one. The address, which may be empty, is then broadcast; an
	 * IOException from the geocoder skips the broadcast.
	 */
	private static void setLocationAddress() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Geocoder geocoder = new Geocoder(mContext);

				try {
					Global.GPS.Address = "";
					List<Address> addresses = geocoder.getFromLocation(Global.GPS.Latitude, Global.GPS.Longitude, 5);
					if (addresses != null && addresses.isEmpty() == false) {
						for (Address A : addresses) {
							String address_str = "";
							address_str += (A.getCountryName() != null ? A.getCountryName() : "?") + " ";
							address_str += (A.getAdminArea() != null ? A.getAdminArea() : "?") + " ";
							address_str += (A.getLocality() != null ? A.getLocality() : "?") + " ";
							address_str += (A.getSubLocality() != null ? A.getSubLocality() : "?") + " ";
							address_str += (A.getThoroughfare() != null ? A.getThoroughfare() : "?") + " ";
							address_str += (A.getSubThoroughfare() != null ? Utils.toHalfChar(A.getSubThoroughfare()) : "?");

							if (address_str.contains("?") == false) {
								Global.GPS.Address = address_str;
							}
						}

						if (Global.GPS.Address.contains("?")) {
							Global.GPS.Address = Pattern.compile("\\?").matcher(Global.GPS.Address).replaceAll("-");
						}

						messageToBluetooth(Global.FTPStr.DB + "Addr:" + Global.GPS.Address);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Inner rather than static because progress handling uses the instance byte-counter baselines
	 * and getInstRateInfo. It runs on the UI thread it was created on, so it may touch the views
	 * directly.
	 */
	private class FtpHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
				case Global.MESSAGE_READ_BINARY:		// a plan command, framed as the DML frames it
					// The payload is handled as a command string, just like a line received from a
					// remote peer.
					analysisMessageProcess(DmServer.payloadOf(msg.getData().getByteArray("message_read_data")));
					break;

				case Global.MESSAGE_PLAN_INFO:	// plan progress in percent
					mPlanProgressBar.setProgress(msg.getData().getInt("message_read_data"));
					break;

				// A progress report has the form "avg/inst/transferred/elapsedMs/totalSize". For
				// example, "12.3/15.0/5242880/3500/10485760" shows 3.500 Sec and 50 %. Reports
				// with any other number of fields are ignored.
				case Global.MESSAGE_FTP_THROUGHPUT:	// transfer progress
					{
						String result = msg.getData().getString("message_read_data");
						// These two codes from the module end the test. The isTest check below
						// then stops the module.
						if ((result.equals(Global.FTPStr.EFE003)) ||
								(result.equals(Global.FTPStr.EFE004)))
						{
							Global.FTPInfo.isTest = false;
							messageToBluetooth(result);
							mFtpStateTV.setText("SERVER DROP");
						}
						if (Global.FTPInfo.isTest == false){
							Utils.getFtpModule().Stop();
						}

						try {
							String[] msg_info = result.split("/");
							if (msg_info.length == 5) {
								// The total is captured once per test. If the first report says
								// the size is "0", the module is stopped and the rest of the
								// report is skipped.
								if ((mTotalSize == 0) ||
										(mTotalFileSizeTV.getText().equals("0 B")))
								{
									if (msg_info[SESS_SIZE].equals("0")) {
										Utils.getFtpModule().Stop();
										Global.FTPInfo.isTest = false;
										return;
									}

									mTotalSize = Long.parseLong(msg_info[SESS_SIZE]);
									DecimalFormat df = new DecimalFormat("###,###,###,###,###,###");
									mTotalFileSizeTV.setText(df.format(mTotalSize) + " B");
									// The per-session share is broadcast; for example, 10485760
									// over 4 sessions is 2621440. A session count of 0 throws
									// here, and the outer catch skips the rest of this report.
									messageToBluetooth(Global.FTPStr.EFS + String.valueOf(mTotalSize / Global.FTPInfo.session));
								}

								mThroughputAvgTV.setText(msg_info[0] + " Mbps");
								mThroughputInstTV.setText(msg_info[1] + " Mbps");

								DecimalFormat df = new DecimalFormat("###,###,###,###,###,###");
								mTotalThroughputSizeTV.setText(df.format(Long.parseLong(msg_info[2])) + " B");
								double _SessionTimeSec = Double.parseDouble(msg_info[3]) / 1000;
								mTransferTimeTV.setText(String.format("%.3f", _SessionTimeSec) + " Sec");
								double total_size = (double) mTotalSize;
								double total_tx = Double.parseDouble(msg_info[2]);
								// Percent of the total transferred, truncated; for example,
								// 5242880 of 10485760 gives 50.
								double progress_val = total_tx / total_size * 100;
								mProgressBar.setProgress((int) progress_val);
								long inst_rate_info[] = null;

								if (Global.FTPInfo.isTest == true) {
									// The first report (0 ms elapsed) sets the byte-counter
									// baselines. Later reports therefore measure the bytes moved
									// since the transfer began.
									if (_SessionTimeSec == 0) {
										m_nPrevTotalRxBytes		= Utils.getTotalRxBytesStats();
										m_nPrevTotalTxBytes		= Utils.getTotalTxBytesStats();
										m_nPrevWifiRxBytes		= Utils.getWifiRxBytesStats();
										m_nPrevWifiTxBytes		= Utils.getWifiTxBytesStats();
										m_nPrevMobileAllRxBytes = Utils.getMobileRxBytesStats();
										m_nPrevMobileAllTxBytes = Utils.getMobileTxBytesStats();
										m_nPrevMobileMyRxBytes	= Utils.getUidRxBytesStats(m_nProcessUid);
										m_nPrevMobileMyTxBytes	= Utils.getUidTxBytesStats(m_nProcessUid);
									}

									inst_rate_info = getInstRateInfo();
									// An upload reports the transmit slots (1, 3, 5, 7) and a
									// download reports the receive slots (0, 2, 4, 6). If the
									// array is short, each count stays 0.
									if (Global.FTPInfo.type == Global.FTPInfo.UPLOAD)
									{
										long inst_rate_all = 0;
										long inst_rate_wifi = 0;
										long inst_rate_mobile_all = 0;
										long inst_rate_mobile_mine = 0;
										
										try {
											inst_rate_all = inst_rate_info[1];
											inst_rate_wifi = inst_rate_info[3];
											inst_rate_mobile_all = inst_rate_info[5];
											inst_rate_mobile_mine = inst_rate_info[7];
										} catch (Exception e) {
											e.printStackTrace();
										}
										
										// Broadcast fields, in order: transferred bytes, elapsed
										// ms, then all, Wi-Fi, mobile and own-app byte counts.
										messageToBluetooth(Global.FTPStr.LU +
												msg_info[2] + "/" +
												msg_info[3] + "/" +
												inst_rate_all + "/" +
												inst_rate_wifi + "/" + 
												inst_rate_mobile_all + "/" +
												inst_rate_mobile_mine
												);

									} else {
										long inst_rate_all = 0;
										long inst_rate_wifi = 0;
										long inst_rate_mobile_all = 0;
										long inst_rate_mobile_mine = 0;
										
										try {
											inst_rate_all = inst_rate_info[0];
											inst_rate_wifi = inst_rate_info[2];
											inst_rate_mobile_all = inst_rate_info[4];
											inst_rate_mobile_mine = inst_rate_info[6];
										} catch (Exception e) {
											e.printStackTrace();
										}
										
										messageToBluetooth(Global.FTPStr.LD +
												msg_info[2] + "/" +
												msg_info[3] + "/" +
												inst_rate_all + "/" +
												inst_rate_wifi + "/" + 
												inst_rate_mobile_all + "/" +
												inst_rate_mobile_mine
												);
									}
								}

								// The transfer counts as complete only when the transferred bytes
								// exactly equal the captured total. The end code carries the
								// module's tick count. With repeat testing on, isTest stays set so
								// that the next round continues.
								if (mTotalSize == Long.parseLong(msg_info[2])) {
									if (Global.FTPInfo.type == Global.FTPInfo.UPLOAD) {
										messageToBluetooth(Global.FTPStr.EUE + ":" + Utils.getFtpModule().GetFtpTickCount());
									} else {
										messageToBluetooth(Global.FTPStr.EDE + ":" + Utils.getFtpModule().GetFtpTickCount());
									}
									if (Global.FTPInfo.useRepeatTest == false){
										Global.FTPInfo.isTest = false;
									}
									mFtpStateTV.setText("IDLE");
								}
							}
						} catch (Exception e) {
							ExLog.d(TAG, "handleMessage : Exception = " + e.toString());
						}
					}
					break;
				case Global.MESSAGE_FTP_CONNECTED:	// login finished, data holds the login time in ms
					{
						// The data holds the login time in ms as text; a value of 0 stops the
						// module but is still shown and broadcast.
						long login_time = Long.parseLong(msg.getData().getString("message_read_data"));
						if (login_time == 0) {
							Utils.getFtpModule().Stop();
						}
						mLoginTimeTV.setText(String.format("%.3f", login_time / 1000.0) + " Sec");
						messageToBluetooth(Global.FTPStr.LL + login_time);
						
						// Once login has been reported, the connect thread's work is done, so its
						// reference is dropped.
						if (mFTPConnectThread != null) {
							if (mFTPConnectThread.isAlive()) {
								mFTPConnectThread.interrupt();
								mFTPConnectThread = null;
							}
						}
						
						// If the test is still wanted, the transfer starts at once unless a
						// synchronized start is configured; in that case it waits for the
						// SYNC_DATA_TRANSFER_START command. If a stop arrived during login, the
						// size is reset and the module is disconnected.
						if(m_should_run_test){
							if (Global.FTPInfo.sync_data_transfer_start_tick == false) {
								FtpDataTransferStart();
							}
						}else{
							Utils.getFtpModule().setInitFileSize();
							disconnectFTP();
						}
					}
					break;

				case Global.MESSAGE_NETSTATE_INFO:	// network state
					mNetworkState.setText(msg.getData().getString("message_read_data"));
					break;

				case Global.MESSAGE_DEBUG_MSG:	// forward to bluetooth
					messageToBluetooth(msg.getData().getString("message_read_data"));
					break;

				case Global.MESSAGE_CPUSHARE:	// CPU usage
					{
						String cpu_usage = msg.getData().getString("message_read_data");
						mCpuShare.setText("CPU : " + cpu_usage);
						// Percent signs and spaces are removed before broadcasting; for example,
						// "12.5 %" becomes "12.5".
						cpu_usage = cpu_usage.replaceAll("%", "").replaceAll(" ", "");
						messageToBluetooth(Global.FTPStr.ECI + cpu_usage);
					}
					break;

				case Global.MESSAGE_SHOW_SET_CSFB:
					showCSFBSetting();
					break;

				case Global.MESSAGE_SHOW_SET_VOICE_REC:
					showVoiceRecordSetting();
					break;

				// The new settings are stored first, then the labels are refreshed from
				// Global.FTPInfo.
				case Global.MESSAGE_FTP_UI_SET_FTP:	// FTP info changed
					{
						saveFTPInfo();
						mIPAddressTV.setText(Global.FTPInfo.ip);
						mIdTV.setText(Global.FTPInfo.id);
						mPassWordTV.setText(Global.FTPInfo.pw);
						mSessionTV.setText(String.valueOf(Global.FTPInfo.session));
						mUploadPathTV.setText(Global.FTPInfo.upfn);
						mDownloadPathTV.setText(Global.FTPInfo.dnfn);
						mPendingTimeTV.setText(String.valueOf(Global.FTPInfo.pendingTime) + " Sec");
						DecimalFormat df = new DecimalFormat("###,###,###,###,###,###");
						mPendingSizeTV.setText(df.format(Global.FTPInfo.pendingSize) + " B");
						break;
					}

				case Global.MESSAGE_FTP_UI_BT_ADDR:	// bluetooth address
					mBTAddressTV.setText(msg.getData().getString("message_read_data"));
					break;

				case Global.MESSAGE_READ_BLUETOOTH:	// remote commands, separated by "\r"
					{
						String message = msg.getData().getString("message_read_data");
						try {
							// Several commands can arrive in one message and are run in order; for
							// example, "#P:SC:4\r#P:UF:2" sets the session count and then the
							// upload size.
							String[] query = message.split("\r");
							if (!message.equals(""))
							{
								for (int index = 0; index < query.length; index++)
								{
									analysisMessageProcess(query[index]);
								}
							}
						} catch (java.lang.NullPointerException e) {
							ExLog.d(TAG, "handleMessage : NullPointerException");
						}
					}
					break;
					
				case Global.MESSAGE_FTP_LOGIN_FAIL:	// login fail
					mFtpStateTV.setText("LOGIN FAIL");
					messageToBluetooth(Global.FTPStr.EFE002);
					Global.FTPInfo.isTest = false;
					break;

				case Global.MESSAGE_FTP_CONNECT_FAIL:	// connect fail
					mFtpStateTV.setText("CONNECT FAIL");
					messageToBluetooth(Global.FTPStr.EFE001);
					Global.FTPInfo.isTest = false;
					break;

				case Global.MESSAGE_FTP_ERROR:
					Global.FTPInfo.isTest = false;
					mFtpStateTV.setText("IDLE");
					break;
					
				case Global.MESSAGE_FTP_CONNECT_START:	// network ready, start connecting
					connect();
					break;
					
				// Takes an event code, reclassifies it where needed, and broadcasts the possibly
				// rewritten code.
				case Global.MESSAGE_TO_BLUETOOTH:	//EID command
					{
						String call_evt = msg.getData().getString("message_read_data");
						if(call_evt.equals(Global.FTPStr.EFE003) || call_evt.equals(Global.FTPStr.EFE004)){
							mFtpStateTV.setText("SERVER DROP");
							Global.FTPInfo.isTest = false;
						}else if(call_evt.equals(Global.FTPStr.EFE005) || call_evt.equals(Global.FTPStr.EFE006)){
							SystemClock.sleep(100);
							if(Utils.getLocalIpAddress() == null || isConnectedNetwork() == false){
								mFtpStateTV.setText("MOBILE DROP");
								if(call_evt.equals(Global.FTPStr.EFE005)){
									call_evt = Global.FTPStr.EFE007;
								}else if(call_evt.equals(Global.FTPStr.EFE006)){
									call_evt = Global.FTPStr.EFE008;
								}
								Global.FTPInfo.isTest = false;
							}else{
								mFtpStateTV.setText("FAIL");
								if(call_evt.equals(Global.FTPStr.EFE005)){
									call_evt = Global.FTPStr.EFE003;
								}else if(call_evt.equals(Global.FTPStr.EFE006)){
									call_evt = Global.FTPStr.EFE004;
								}
								
								Global.FTPInfo.isTest = false;
							}
						}else if(call_evt.equals(Global.FTPStr.EUI) || call_evt.equals(Global.FTPStr.EDI)){
							mFtpStateTV.setText("INCOMPLETE");
							Global.FTPInfo.isTest = false;
						}else if(call_evt.equals(Global.FTPStr.ETESTE)){
						}else if(call_evt.contains(Global.FTPStr.EEVTQUIT) == true){
							mFtpStateTV.setText("IDLE");
						}else if(call_evt.contains("#E:EVT:CS:D:") == true){
							Utils.getFtpModule().initFtpModule(Global.FTPInfo.isSftp ? 1 : 0);
						}
						messageToBluetooth(call_evt);
					}
					break;
					
				default:
					break;
			}
		}
	}

	/**
	 * Resets the page for the configured direction, then calls the module's Start on a new thread.
	 * It is called after login or by the SYNC_DATA_TRANSFER_START command, and because it touches
	 * views the caller must be on the UI thread.
	 */
	public static void FtpDataTransferStart() {
		if (Global.FTPInfo.type == Global.FTPInfo.UPLOAD) {
			startUpload();
		} else {
			startDownload();
		}

		//連線之後,就開始執行測速
		new Thread(new Runnable(){
			@Override
			public void run() {
				Utils.getFtpModule().Start();
			}
		}).start();
	}

	/**
	 * Baselines for the byte counters. They are set when a progress report shows 0 ms elapsed, and
	 * moved forward whenever a counter goes backwards.
	 */
	private	int 	m_nProcessUid = android.os.Process.myUid();
	private	long	m_nPrevTotalRxBytes		= 0;
	private	long	m_nPrevTotalTxBytes		= 0;
	private	long	m_nPrevWifiRxBytes		= 0;
	private	long	m_nPrevWifiTxBytes		= 0;
	private	long	m_nPrevMobileAllRxBytes = 0;
	private	long	m_nPrevMobileAllTxBytes = 0;
	private	long	m_nPrevMobileMyRxBytes	= 0;
	private	long	m_nPrevMobileMyTxBytes	= 0;

	/**
	 * Returns eight counts, with receive at even slots and transmit at odd slots, in the pairs
	 * total, Wi-Fi, mobile-all and this app's UID. Each count is the current counter minus its
	 * baseline. A negative difference, such as after a counter reset, moves the baseline to the
	 * current value and yields 0 for that call.
	 */
	private long[] getInstRateInfo() {
		long tmp[] = new long[8];
		long cur_RxBytes		= 0;
		long cur_TxBytes		= 0;
		long wifi_cur_RxBytes	= 0;
		long wifi_cur_TxBytes	= 0;
		long mobile_cur_RxBytes			= 0;
		long mobile_cur_TxBytes			= 0;
		long mobile_my_cur_RxBytes		= 0;
		long mobile_my_cur_TxBytes		= 0;

		cur_RxBytes = Utils.getTotalRxBytesStats();
		tmp[0] = cur_RxBytes - m_nPrevTotalRxBytes;
		if (tmp[0] < 0){
			m_nPrevTotalRxBytes = cur_RxBytes;
			tmp[0] = 0;
		}

		cur_TxBytes = Utils.getTotalTxBytesStats();
		tmp[1] = cur_TxBytes - m_nPrevTotalTxBytes;
		if (tmp[1] < 0){
			m_nPrevTotalTxBytes = cur_TxBytes;
			tmp[1] = 0;
		}

		wifi_cur_RxBytes = Utils.getWifiRxBytesStats();
		tmp[2] = wifi_cur_RxBytes - m_nPrevWifiRxBytes;
		if (tmp[2] < 0){
			m_nPrevWifiRxBytes = wifi_cur_RxBytes;
			tmp[2] = 0;
		}

		wifi_cur_TxBytes = Utils.getWifiTxBytesStats();
		tmp[3] = wifi_cur_TxBytes - m_nPrevWifiTxBytes;
		if (tmp[3] < 0) {
			m_nPrevWifiTxBytes = wifi_cur_TxBytes;
			tmp[3] = 0;
		}

		mobile_cur_RxBytes = Utils.getMobileRxBytesStats();
		tmp[4] = mobile_cur_RxBytes - m_nPrevMobileAllRxBytes ;
		if (tmp[4] < 0) {
			m_nPrevMobileAllRxBytes = mobile_cur_RxBytes;
			tmp[4] = 0;
		}

		mobile_cur_TxBytes = Utils.getMobileTxBytesStats();
		tmp[5] = mobile_cur_TxBytes - m_nPrevMobileAllTxBytes;
		if (tmp[5] < 0) {
			m_nPrevMobileAllTxBytes = mobile_cur_TxBytes;
			tmp[5] = 0;
		}

		mobile_my_cur_RxBytes = Utils.getUidRxBytesStats(m_nProcessUid);
		tmp[6] = mobile_my_cur_RxBytes - m_nPrevMobileMyRxBytes;
		if (tmp[6] < 0) {
			m_nPrevMobileMyRxBytes = mobile_my_cur_RxBytes;
			tmp[6] = 0;
		}

		mobile_my_cur_TxBytes = Utils.getUidTxBytesStats(m_nProcessUid);
		tmp[7] = mobile_my_cur_TxBytes - m_nPrevMobileMyTxBytes;
		if (tmp[7] < 0) {
			m_nPrevMobileMyTxBytes = mobile_my_cur_TxBytes;
			tmp[7] = 0;
		}

		// The total slots are replaced by Wi-Fi plus mobile-all; for example, Wi-Fi receive 1000
		// and mobile receive 500 give 1500. The total counters above only serve to rebase their
		// own baselines.
		tmp[0] = tmp[2] + tmp[4];
		tmp[1] = tmp[3] + tmp[5];
		return tmp;
	}

	/**
	 * Loads the selected building record from its preferences file. The record is valid only when
	 * an index is selected and its "½"-separated text has exactly eight fields, the first seven
	 * non-empty. For an in-building plan, a valid record is also handed to the scheduler.
	 */
	private boolean checkInbuildingInfo() {
		SharedPreferences sp			= getActivity().getSharedPreferences("SharedPreferencesInbuildingInfo", Context.MODE_PRIVATE);

		int inbuildingIndex = sp.getInt("InbuildingInfo_BuildingSelectedIndex", -1);

		if (inbuildingIndex == -1) {
			return false;
		} else {
			String savedData	= sp.getString("InbuildingInfo_BuildingList" + String.valueOf(inbuildingIndex), "");

			String[] splitInfo	= savedData.split("½");

			if ((splitInfo.length != 8) ||
					(splitInfo[0].equals(""))				||
					(splitInfo[1].equals(""))				||
					(splitInfo[2].equals(""))				||
					(splitInfo[3].equals(""))				||
					(splitInfo[4].equals(""))				||
					(splitInfo[5].equals(""))				||
					(splitInfo[6].equals(""))				||
					(splitInfo[6].equals(""))) {
				return false;
			} else {
				if (Global.PlanInfo.isInbuilding) {
					Global.InBuildingInfo inbuildingInfo	= new Global.InBuildingInfo();

					inbuildingInfo.Address				= splitInfo[0];
					inbuildingInfo.Name					= splitInfo[1];
					inbuildingInfo.TotalFloorTop		= splitInfo[2];
					inbuildingInfo.TotalFloorBottom		= splitInfo[3];
					inbuildingInfo.Floor				= splitInfo[4];
					inbuildingInfo.Point				= splitInfo[5];
					inbuildingInfo.Latitude				= splitInfo[6];
					inbuildingInfo.Longitude			= splitInfo[7];

					mFTPScheduler.setInBuildingInfo(inbuildingInfo);
				}

				return true;
			}
		}
	}

	/**
	 * Stores the plan fields synchronously with commit, on the calling thread.
	 */
	private static void savePlanInfo() {
		SharedPreferences.Editor	editor	= Utils.mRmaSetting.edit();

		editor.putInt(Global.PlanInfoKey.FTP_CallCount, Global.PlanInfo.FTP_CallCount);
		editor.putInt(Global.PlanInfoKey.FTP_IdleTime, Global.PlanInfo.FTP_IdleTime);
		editor.putInt(Global.PlanInfoKey.FTP_SetupTime, Global.PlanInfo.FTP_SetupTime);
		editor.putInt(Global.PlanInfoKey.FTP_TrafficTime, Global.PlanInfo.FTP_TrafficTime);
		editor.putBoolean(Global.PlanInfoKey.FTP_Inbuilding, Global.PlanInfo.isInbuilding);
		editor.putInt(Global.PlanInfoKey.FTP_TestType, Global.PlanInfo.FTP_TestType);
		editor.putBoolean(Global.PlanInfoKey.FTP_useFTPPlan, Global.PlanInfo.useFTPPlan);
		editor.commit();
	}

	/**
	 * Stores every FTP setting, plus the data-toggle flag and the encoding flag, synchronously
	 * with commit. It is called after the settings screen returns and by the MS command.
	 */
	private static void saveFTPInfo() {
		SharedPreferences.Editor	editor	= Utils.mRmaSetting.edit();

		editor.putString(Global.FTPKey.ip, Global.FTPInfo.ip);
		editor.putInt(Global.FTPKey.port, Global.FTPInfo.port);
		editor.putString(Global.FTPKey.id, Global.FTPInfo.id);
		editor.putString(Global.FTPKey.pw, Global.FTPInfo.pw);
		editor.putString(Global.FTPKey.dnfn, Global.FTPInfo.dnfn);
		editor.putString(Global.FTPKey.upfn, Global.FTPInfo.upfn);
		editor.putFloat(Global.FTPKey.up, Global.FTPInfo.up);
		editor.putInt(Global.FTPKey.session, Global.FTPInfo.session);
		editor.putInt(Global.FTPKey.sndbufsize, Global.FTPInfo.sndbufsize);
		editor.putInt(Global.FTPKey.rcvbufsize, Global.FTPInfo.rcvbufsize);
		editor.putBoolean(Global.FTPKey.test10Sec, Global.FTPInfo.test10Sec);
		editor.putInt(Global.FTPKey.pendingTime, Global.FTPInfo.pendingTime);
		editor.putLong(Global.FTPKey.pendingSize, Global.FTPInfo.pendingSize);
		editor.putInt(Global.FTPKey.timeOut, Global.FTPInfo.timeout);
		editor.putBoolean("DATATOGGLE", Global.IsDataToggle);
		editor.putBoolean(Global.FTPKey.passiveMode, Global.FTPInfo.passiveMode);
		editor.putBoolean(Global.FTPKey.isFtps, Global.FTPInfo.isFtps);
		editor.putBoolean(Global.FTPKey.isSftp, Global.FTPInfo.isSftp);
		editor.putBoolean(Global.FTPKey.isUpDel, Global.FTPInfo.isUpDel);
		editor.putBoolean(Global.FTPKey.receiveGps, Global.FTPInfo.receiveGps);
		editor.putBoolean(Global.FTPKey.useCwdCmd, Global.FTPInfo.useCwdCmd);
		editor.putBoolean(Global.FTPKey.useSizeCmd, Global.FTPInfo.useSizeCmd);
		editor.putBoolean(Global.FTPKey.screenOn, Global.FTPInfo.screenOn);
		editor.putBoolean(Global.FTPKey.encoding, Global.CHINA);

		ExLog.d("", "saveFTPInfo(ftp_port) : " + String.valueOf(Global.FTPInfo.port));
		editor.commit();
	}

	private static void saveCSFBState() {
		SharedPreferences.Editor editor = Utils.mRmaSetting.edit();

		editor.putInt("CSFBSTATE", Global.CSFBState);
		editor.putInt("CSFBDELAY", Global.CSFBDelayTime);

		editor.commit();
	}

	private static void changeCallRecordState() {
		SharedPreferences.Editor editor = Utils.mRmaSetting.edit();

		editor.putInt("CALLRECORD", Global.CallRecordState);

		editor.commit();
	}

	/**
	 * Mobile data is switched only when toggling was enabled, either by the #NET command or by the
	 * stored setting.
	 */
	private static void dataEnable() {
		if (Global.IsDataToggle) {
			Utils.enableDataConnectivity();
		}
	}

	private static void dataDisable() {
		if (Global.IsDataToggle) {
			Utils.disableDataConnectivity();
		}
	}

	/**
	 * Sends the text as a broadcast with a fixed action and extra key; whatever registers for that
	 * action receives every status and result code.
	 */
	private static void messageToBluetooth(String message) {
		sendBroadcastMessage("com.belronia.FTPClient.FTPClientActivity", "com.belronia.FTPClient.FTPClientActivity_Key", message);
	}

	/**
	 * Any failure, including a missing context before onCreateView, is printed and swallowed, so
	 * reporting never aborts the caller.
	 */
	private static void sendBroadcastMessage(String action, String key, String msg) {
		try {
			Intent intent = new Intent();
			intent.setAction(action);
			intent.putExtra(key, msg);
			mContext.sendBroadcast(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops the module, switches data on and, when toggling, blocks the caller for 500 ms. A
	 * worker thread then polls every 100 ms until a network is connected, broadcasting EFE009
	 * after each failed poll. Once a network is up, it reports the local IP and posts
	 * MESSAGE_FTP_CONNECT_START. If a stop clears m_should_run_test first, it sends EFE001
	 * instead.
	 */
	private static void initCallStart() {
		initFTP();
		dataEnable();
		if (Global.IsDataToggle) {
			SystemClock.sleep(500);
		}

		// 確認Mobile網路是否建立 OK
		new Thread(new Runnable() {
			@Override
			public void run() {
				String ip_address = "";

				// Leaving the loop without a network can only happen through a stop command, which
				// the check below tells apart from a success.
				while (m_should_run_test) {
					if(!isConnectedNetwork()){
						messageToBluetooth(Global.FTPStr.EFE009);
						SystemClock.sleep(100);
					} else {
						ip_address = Utils.getLocalIpAddress();
						if(ip_address != null){
							ExLog.d(TAG, ip_address);
						}else{
							messageToBluetooth(Global.FTPStr.DB + "IP is null");
						}
						break;
					}
				}

				if(m_should_run_test){
					if (Global.IsDataToggle) {
						SystemClock.sleep(100);
					}

					// A null local IP still proceeds and is sent as the text "null". The connect
					// itself must run on the handler's thread, so it is posted as MESSAGE_FTP_CONNECT_START.
					messageToBluetooth(Global.FTPStr.EIP + ip_address);
					//收到message, 開始連線
					mFtpHandler.obtainMessage(Global.MESSAGE_FTP_CONNECT_START).sendToTarget();
				}else{
					messageToBluetooth(Global.FTPStr.EFE001);
				}
			}
		}).start();
	}

	/**
	 * True only when there is an active network that is both available and connected.
	 */
	private static boolean isConnectedNetwork(){
		// 確認網路狀態 OK(true)
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm.getActiveNetworkInfo() != null) {
			NetworkInfo ni = cm.getActiveNetworkInfo();
			ni.isConnected();
			if (ni != null && ni.isAvailable() && ni.isConnected()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs on the handler's thread. A running test is stopped first and the thread blocks for 3 s
	 * before reconnecting. The total size is cleared so that the next progress report captures a
	 * new one, then the connect thread is started if a network is up. Without a network, it
	 * broadcasts the direction's mobile-drop code, then EFE009, and shows LOGIN FAIL.
	 */
	private static void connect() {
		if (Global.FTPInfo.isTest) {
			Utils.getFtpModule().Stop();
			SystemClock.sleep(3000);
		}

		mTotalSize = 0;

		if (mFTPConnectThread != null) {
			if (mFTPConnectThread.isAlive()) {
				mFTPConnectThread.interrupt();
				mFTPConnectThread = null;
			}
		}

		mFtpStateTV.setText("LOGGING IN");
			
		if (isConnectedNetwork()) {
			// Asks the main handler to refresh its network information before the login starts.
			Utils.getMainHandler().sendEmptyMessage(Global.MESSAGE_MAIN_UI_NET_INFO);
			mFTPConnectThread = new Thread(FTPConnectThread, "FTPConnectThread");
			mFTPConnectThread.start();
		} else {
			if (Global.FTPInfo.type == Global.FTPInfo.UPLOAD) {
				messageToBluetooth(Global.FTPStr.EFE007);
			} else {
				messageToBluetooth(Global.FTPStr.EFE008);
			}

			messageToBluetooth(Global.FTPStr.EFE009);
			mFtpStateTV.setText("LOGIN FAIL");
		}
	}

	/**
	 * Splits a command on ":". A message starting with "#P" that has at least three fields sets
	 * one Global.FTPInfo parameter; for example, "#P:SC:4" sets four sessions. The start, stop and
	 * control checks after that block run on every message. Any exception, such as a bad number or
	 * a missing field, is printed and ends processing of that message.
	 */
	private static void analysisMessageProcess(String message)
	{
		String[] tempStr;
		String[] splitStr = new String[] { ":" };
		tempStr = (String[]) message.split(splitStr[0]);

		try {
			//将各项参数设定成ftp info
			if ((tempStr != null) &&
			    (tempStr[0].equals("#P")) &&
			    (tempStr.length > 2))
			{
				if (tempStr[1].equals("IP"))
				{
					Global.FTPInfo.ip = message.substring("#P:IP:".length());

					mIPAddressTV.setText(Global.FTPInfo.ip);
				}
				else if (tempStr[1].equals("PORT"))
				{
					try {
						Global.FTPInfo.port = Integer.parseInt(tempStr[2]);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				else if (tempStr[1].equals("ID"))
				{
					Global.FTPInfo.id = tempStr[2];
					mIdTV.setText(Global.FTPInfo.id);
				}
				else if (tempStr[1].equals("PW"))
				{
					Global.FTPInfo.pw = tempStr[2];
					mPassWordTV.setText(Global.FTPInfo.pw);
				}
				else if (tempStr[1].equals("SC"))
				{
					try {
						Global.FTPInfo.session = Integer.parseInt(tempStr[2]);
						mSessionTV.setText(tempStr[2]);
					} catch (NumberFormatException e) {
						ExLog.d(TAG, e.toString());
					}
				}
				else if (tempStr[1].equals("UF"))
				{
					try {
						// The size is given in decimal megabytes; for example, "2.5" becomes
						// 2,500,000 bytes. Invalid text shows a toast and keeps the old size.
						Global.FTPInfo.up
						= (int) (Float
								.parseFloat(tempStr[2]) * 1000 * 1000);
					} catch (NumberFormatException e) {
						ToastShort(mContext.getResources()
								.getString(
										R.string.ftp_upload_size_error));
						ExLog.d(TAG, e.toString());
					}
				}
				else if (tempStr[1].equals("UN"))
				{
					Global.FTPInfo.upfn = tempStr[2];
					mUploadPathTV.setText(Global.FTPInfo.upfn);
				}
				else if (tempStr[1].equals("UFD"))
				{
					if (tempStr[2].equals("0")) {
						Global.FTPInfo.isUpDel = false;
					} else {
						Global.FTPInfo.isUpDel = true;
					}
				}
				else if (tempStr[1].equals("CH"))
				{
					// The channel text is stored as given, for use in upload names. The index is
					// one less than its number, so "3" gives 2, unless My_parseInt returns -99999,
					// in which case the index is unchanged.
					Global.sCH = tempStr[2];
					int ch = Utils.My_parseInt(Global.sCH);
					if(ch != -99999) {
						Global.iCH = ch - 1;
					}
				}
				else if (tempStr[1].equals("DF"))
				{
					Global.FTPInfo.dnfn = tempStr[2];
					mDownloadPathTV.setText(Global.FTPInfo.dnfn);
				}
				else if (tempStr[1].equals("CWS"))
				{
					// CWS, CWR, ITV, ST and ET parse with no catch of their own, so a bad value
					// falls to the outer catch and the old value stays.
					Global.FTPInfo.sndbufsize = Integer.parseInt(tempStr[2]);

				}
				else if (tempStr[1].equals("CWR"))
				{
					Global.FTPInfo.rcvbufsize	= Integer.parseInt(tempStr[2]);
				}
				else if (tempStr[1].equals("PM"))
				{
					if (tempStr[2].equals("1")) {
						Global.FTPInfo.passiveMode	= true;
					} else {
						Global.FTPInfo.passiveMode	= false;
					}
				}
				else if (tempStr[1].equals("ITV"))
				{
					Global.FTPInfo.interval	= Integer.parseInt(tempStr[2]);
				}
				else if (tempStr[1].equals("ST"))
				{
					Global.FTPInfo.timeout = Integer.parseInt(tempStr[2]);

				}
				else if (tempStr[1].equals("ET"))
				{
					Global.FTPInfo.exceptTime = Integer.parseInt(tempStr[2]);

				}
				else if (tempStr[1].equals("CWD"))
				{
					if (tempStr[2].equals("1")) {
						Global.FTPInfo.useCwdCmd	= true;
					} else {
						Global.FTPInfo.useCwdCmd	= false;
					}
				}
				else if (tempStr[1].equals("SIZE"))
				{
					if (tempStr[2].equals("1")) {
						Global.FTPInfo.useSizeCmd	= true;
					} else {
						Global.FTPInfo.useSizeCmd	= false;
					}
				}
				else if (tempStr[1].equals("REPEAT"))
				{
					if (tempStr[2].equals("1")) {
						Global.FTPInfo.useRepeatTest	= true;
					} else {
						Global.FTPInfo.useRepeatTest	= false;
					}
					// REPEAT needs a fourth field for the delay. Without one, the flag is already
					// set but the delay stays unchanged.
					Global.FTPInfo.repeatDelay	= Integer.parseInt(tempStr[3]);
				}				
				else if (tempStr[1].equals("FTPS"))
				{
					if (tempStr[2].equals("1")) {
						Global.FTPInfo.isFtps = true;
					} else {
						Global.FTPInfo.isFtps = false;
					}
				}
				else if (tempStr[1].equals("SFTP"))
				{
					if (tempStr[2].equals("1")) {
						Global.FTPInfo.isSftp = true;
					} else {
						Global.FTPInfo.isSftp = false;
					}
				}
				else if (tempStr[1].equals("SYNC_DATA_TRANSFER_START"))
				{
					if (tempStr[2].equals("1")) {
						FtpDataTransferStart();
					}
				}
			}

			// DS and US match anywhere in the message, and the third field is read as the traffic
			// time; for example, the download button sends DS followed by "0".
			if (message.contains(Global.FTPStr.DS)){
				Global.FTPInfo.type = Global.FTPInfo.DOWNLOAD;

				Global.FTPInfo.trafficTime = Integer.parseInt(tempStr[2]);
				m_should_run_test = true;
				initCallStart();
				// isRetry is cleared only after initCallStart has started its thread. That thread
				// hands over to connect() through MESSAGE_FTP_CONNECT_START before the connect thread
				// reads the flag.
				isRetry = false;
			}
			else if (message.contains(Global.FTPStr.US)){
				Global.FTPInfo.type = Global.FTPInfo.UPLOAD;

				Global.FTPInfo.trafficTime = Integer.parseInt(tempStr[2]);
				m_should_run_test = true;
				initCallStart();
				isRetry = false;
				// Only uploads advance the sequence used in upload file names.
				mSeqNum++;
			}
			else if (message.equals(Global.FTPStr.UPAUSE) || //UPAUSE
					message.equals(Global.FTPStr.DPAUSE) || //DPAUSE
					message.equals(Global.FTPStr.UE) || //UE
					message.equals(Global.FTPStr.DE)){ //DE
				// Every stop clears the address and starts a new lookup. The run flag is cleared
				// before disconnecting so that a waiting network thread or connect runnable gives
				// up. After a 100 ms pause, mobile data is switched off.
				Global.GPS.Address = "";
				setLocationAddress();
				m_should_run_test = false;
				disconnectFTP();
				Global.FTPInfo.isTest = false;

				SystemClock.sleep(100);
				dataDisable();
				isRetry = false;
			}
			else if (message.equals(Global.FTPStr.MS)) {
				// MS starts measurement mode: it stores the settings, clears the sequence, turns
				// data off and disables the manual test buttons until ME re-enables them.
				mSeqNum = 0;
				saveFTPInfo();
				dataDisable();
				Global.HTTPPlan.IsHTTPTest	= 0;
				isRetry = false;

				mFtpDownloadBtn.setEnabled(false);
				mFtpUploadBtn.setEnabled(false);
				mFtpStopBtn.setEnabled(false);
				mFtpRestartBtn.setEnabled(false);
			}
			else if (message.equals(Global.FTPStr.ME)) {
				Global.HTTPPlan.IsHTTPTest = 0;
				Utils.getFtpModule().MeasureStop();
				isRetry = false;

				mFtpDownloadBtn.setEnabled(true);
				mFtpUploadBtn.setEnabled(true);
				mFtpStopBtn.setEnabled(true);
				mFtpRestartBtn.setEnabled(true);
			}
			else if (message.equals(Global.FTPStr.FRE)) {
				// FRE reconnects with the current settings as a retry, which skips the file-size
				// reset in the connect runnable.
				m_should_run_test = true;
				isRetry = true;
				connect();
			}
			else if (message.contains("#NET:")) {
				// "#NET:0" disables data toggling and any other value enables it.
				if (tempStr[1].equals("0")){
					Global.IsDataToggle = false;
				} else{
					Global.IsDataToggle = true;
				}
			}

		}catch (Exception e) {
            e.printStackTrace();
		}
	}
}
