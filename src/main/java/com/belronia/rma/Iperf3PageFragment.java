/*
 * Runs throughput tests either through Iperf3CallManager or through an in-process socket test (the
 * NIA path), driven by buttons or by string commands that arrive as broadcasts.
 * parseMessage_from_DML is the single entry point: setter commands update the static
 * Global.Iperf3Info, and start commands clear the screen, copy that configuration into the call
 * manager's SetupInfo or into nia_plan, and launch the chosen engine. Both engines report as
 * Messages to m_Handler, which updates views on the main thread and forwards results through
 * SendToDML broadcasts. NIA_start first calls NIA_stop to end the previous NIA_Thread, and
 * NIA_CloseSocket tears down the nia_session entries.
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
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.system.OsConstants;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.belronia.SetTestInfo.SetIperf3InfoActivity;
import com.belronia.module.Global;
import com.belronia.module.Iperf3CallManager;
import com.belronia.module.Utils;
import com.belronia.module.ping.PingEchoPacketBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Locale;

/**
 * One instance owns the receiver, the call manager, the view references and all NIA state.
 * Configuration lives in the static Global.Iperf3Info, so settings made by a broadcast, by the
 * settings activity or by saved preferences are all read from the same place when a test starts.
 */
public class Iperf3PageFragment extends Fragment {
    private final String TAG = "IPERF";
    /**
     * Created in onCreateView with m_Handler, so its connection, traffic, server-report and trace
     * events arrive as Messages on the main thread and are handled there. It must exist before any
     * start or stop command reaches parseMessage_from_DML.
     */
    private Iperf3CallManager m_iperfCallManager = null;

    /**
     * Registered in broadcastInit when the view is created and unregistered in onDestroyView, so
     * commands are accepted only while the view exists.
     */
    private IPERF3Test_BR m_BroadcastReceiver = null;

    /**
     * Wall-clock milliseconds taken at the last start command. CONNECTED and ERROR events report
     * the time elapsed since then; a start at 1,000 followed by a connect at 1,350 sends "/350".
     */
    private long m_TestStartTime = 0;

    TextView m_tvState, m_tvServerInfo, m_tvPlan, m_tvPlanOption;
    TextView m_tvRxInstTransfer, m_tvRxInstBitrate, m_tvRxInstJitter, m_tvRxInstError, m_tvRxInstTime;
    TextView m_tvRxTotalTransfer, m_tvRxTotalBitrate, m_tvRxTotalJitter, m_tvRxTotalError, m_tvRxTotalTime;
    TextView m_tvRxServerTransfer, m_tvRxServerBitrate, m_tvRxServerJitter, m_tvRxServerError, m_tvRxServerTime;
    TextView m_tvTxInstTransfer, m_tvTxInstBitrate, m_tvTxInstJitter, m_tvTxInstError, m_tvTxInstTime;
    TextView m_tvTxTotalTransfer, m_tvTxTotalBitrate, m_tvTxTotalJitter, m_tvTxTotalError, m_tvTxTotalTime;
    TextView m_tvTxServerTransfer, m_tvTxServerBitrate, m_tvTxServerJitter, m_tvTxServerError, m_tvTxServerTime;

    Button m_btnTestStartDL, m_btnTestStartUL, m_btnTestStartBidir, m_btnTestStop, m_btnSetting;
    ProgressBar m_pbProgress;
    /**
     * Set when a CONNECTED event arrives and cleared by initTest. It decides how an ERROR event is
     * reported: before connection as a connection failure (EIPERFEV_CF), after connection as a
     * failed result (EIPERFCR_V3 "/1").
     */
    boolean m_TestStatus_ConnectionOK = false;
    EditText m_edtOutput;

    /**
     * Request code for the settings activity; onActivityResult reacts to this code only.
     */
    private static final int REQUEST_SET_IPERF3_INFO = 1;

    /**
     * Type-of-service byte values. IPERF_TOS_THROUGHPUT-style usage: NIA_CreateSocket passes
     * IPTOS_THROUGHPUT to setTrafficClass on both TCP and UDP sockets.
     */
    private final int IPTOS_LOWCOST = 0x02;
    private final int IPTOS_RELIABILTY = 0x04;
    private final int IPTOS_THROUGHPUT = 0x08;
    private final int IPTOS_LOWDELAY = 0x10;

    public Iperf3PageFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_iperf3, container, false);
        // Broadcasts registered this way are delivered on the main thread, the same thread running
        // this method, so no command reaches parseMessage_from_DML before the views below are
        // bound. onDestroyView unregisters the receiver.
        broadcastInit();
        setEvent(view);

        // The handler passed here is bound to the main looper, so the manager's callbacks can
        // update views directly.
        m_iperfCallManager = new Iperf3CallManager(getContext(), m_Handler);

        // initTest clears every result field and the connection flag; setUiFromSetupInfo then
        // shows the server and plan taken from the current Global.Iperf3Info.
        initTest();
        setUiFromSetupInfo();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        try {
            // Unregistering throws if the receiver was never registered; the exception is only
            // printed, so view teardown carries on.
            getActivity().unregisterReceiver(m_BroadcastReceiver);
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

        // Only on RESULT_OK are the current Global.Iperf3Info values persisted to
        // Utils.mRmaSetting and shown in the plan views. Any other result leaves both preferences
        // and the displayed plan as they were.
        if (requestCode == REQUEST_SET_IPERF3_INFO) {
            if (resultCode == Activity.RESULT_OK) {
                saveIperfInfo();
                setUiFromSetupInfo();
            }
        }
    }

    /**
     * Binds every view and wires the buttons. Each start button forces iperf_type to
     * IPERF_TYPE_DML and then calls parseMessage_from_DML with the matching command string, so
     * button starts and broadcast starts run through the same code.
     */
    private void setEvent(View view) {
        m_tvState = view.findViewById(R.id.tvIperf3_state);
        m_tvServerInfo = view.findViewById(R.id.tvIperf3_server);
        m_tvPlan = view.findViewById(R.id.tvIperf3_plan);
        m_tvPlanOption = view.findViewById(R.id.tvIperf3_planOption);
        m_tvRxInstTransfer = view.findViewById(R.id.tvIperf3_RxInstTransfer);
        m_tvRxInstBitrate = view.findViewById(R.id.tvIperf3_RxInstBitrate);
        m_tvRxInstJitter = view.findViewById(R.id.tvIperf3_RxInstJitter);
        m_tvRxInstError = view.findViewById(R.id.tvIperf3_RxInstError);
        m_tvRxInstTime = view.findViewById(R.id.tvIperf3_RxInstTime);
        m_tvRxTotalTransfer = view.findViewById(R.id.tvIperf3_RxTotalTransfer);
        m_tvRxTotalBitrate = view.findViewById(R.id.tvIperf3_RxTotalBitrate);
        m_tvRxTotalJitter = view.findViewById(R.id.tvIperf3_RxTotalJitter);
        m_tvRxTotalError = view.findViewById(R.id.tvIperf3_RxTotalError);
        m_tvRxTotalTime = view.findViewById(R.id.tvIperf3_RxTotalTime);
        m_tvRxServerTransfer = view.findViewById(R.id.tvIperf3_RxServerTransfer);
        m_tvRxServerBitrate = view.findViewById(R.id.tvIperf3_RxServerBitrate);
        m_tvRxServerJitter = view.findViewById(R.id.tvIperf3_RxServerJitter);
        m_tvRxServerError = view.findViewById(R.id.tvIperf3_RxServerError);
        m_tvRxServerTime = view.findViewById(R.id.tvIperf3_RxServerTime);
        m_tvTxInstTransfer = view.findViewById(R.id.tvIperf3_TxInstTransfer);
        m_tvTxInstBitrate = view.findViewById(R.id.tvIperf3_TxInstBitrate);
        m_tvTxInstJitter = view.findViewById(R.id.tvIperf3_TxInstJitter);
        m_tvTxInstError = view.findViewById(R.id.tvIperf3_TxInstError);
        m_tvTxInstTime = view.findViewById(R.id.tvIperf3_TxInstTime);
        m_tvTxTotalTransfer = view.findViewById(R.id.tvIperf3_TxTotalTransfer);
        m_tvTxTotalBitrate = view.findViewById(R.id.tvIperf3_TxTotalBitrate);
        m_tvTxTotalJitter = view.findViewById(R.id.tvIperf3_TxTotalJitter);
        m_tvTxTotalError = view.findViewById(R.id.tvIperf3_TxTotalError);
        m_tvTxTotalTime = view.findViewById(R.id.tvIperf3_TxTotalTime);
        m_tvTxServerTransfer = view.findViewById(R.id.tvIperf3_TxServerTransfer);
        m_tvTxServerBitrate = view.findViewById(R.id.tvIperf3_TxServerBitrate);
        m_tvTxServerJitter = view.findViewById(R.id.tvIperf3_TxServerJitter);
        m_tvTxServerError = view.findViewById(R.id.tvIperf3_TxServerError);
        m_tvTxServerTime = view.findViewById(R.id.tvIperf3_TxServerTime);

        m_btnTestStartDL = view.findViewById(R.id.btnIperf3_TestStartDL);
        m_btnTestStartUL = view.findViewById(R.id.btnIperf3_TestStartUL);
        m_btnTestStartBidir = view.findViewById(R.id.btnIperf3_TestStartBidir);
        m_btnTestStop = view.findViewById(R.id.btnIperf3_TestStop);
        m_btnSetting = view.findViewById(R.id.btnIperf3_Setting);

        m_pbProgress = view.findViewById(R.id.pbIperf3_time_progress);

        m_edtOutput = view.findViewById(R.id.edtiperf3_output);
        // The output box is display-only; initTest clears it at every start.
        m_edtOutput.setFocusable(false);
        m_edtOutput.setClickable(false);

        m_btnTestStartUL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The type has just been set to IPERF_TYPE_DML, so is_nia_tp_test becomes false.
                // That lets m_Handler send EIPERFCR_V3 results for this run.
                Global.Iperf3Info.iperf_type = IPERF_TYPE_DML;
                Global.Iperf3Info.isIperf3Test = true;
                Global.Iperf3Info.is_nia_tp_test = Global.Iperf3Info.iperf_type == IPERF_TYPE_NIA;
                // IPERFUS reaches the branch that sets IPERF_DIR_UL. The branches use contains and
                // the first match wins, so their order decides which command a string selects.
                parseMessage_from_DML(Global.IperfStr.IPERFUS);
            }
        });
        m_btnTestStartDL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Global.Iperf3Info.iperf_type = IPERF_TYPE_DML;
                Global.Iperf3Info.isIperf3Test = true;
                Global.Iperf3Info.is_nia_tp_test = Global.Iperf3Info.iperf_type == IPERF_TYPE_NIA;
                // IPERFDS reaches the branch that sets IPERF_DIR_DL before starting.
                parseMessage_from_DML(Global.IperfStr.IPERFDS);
            }
        });
        m_btnTestStartBidir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Global.Iperf3Info.iperf_type = IPERF_TYPE_DML;
                Global.Iperf3Info.isIperf3Test = true;
                Global.Iperf3Info.is_nia_tp_test = Global.Iperf3Info.iperf_type == IPERF_TYPE_NIA;
                // IPERFDUS reaches the branch that sets IPERF_DIR_BIDIR before starting.
                parseMessage_from_DML(Global.IperfStr.IPERFDUS);
            }
        });
        m_btnTestStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The stop button takes the same path as a broadcast stop. For the call manager
                // the stop is delayed by 3000 ms unless the command carries a larger timeout
                // field.
                parseMessage_from_DML(Global.IperfStr.IPERFE);
            }
        });
        m_btnSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The settings activity returns through onActivityResult with
                // REQUEST_SET_IPERF3_INFO, where the values are saved and shown.
                Intent intent = new Intent(getActivity(), SetIperf3InfoActivity.class);
                startActivityForResult(intent, REQUEST_SET_IPERF3_INFO);
            }
        });
    }

    /**
     * Runs at view creation and before each start command, so figures from a previous run are gone
     * before new events arrive. It also resets the progress bar and the connection flag.
     */
    private void initTest() {
        m_tvState.setText("IDLE");
        m_tvServerInfo.setText("");
        m_tvPlan.setText("");
        m_tvPlanOption.setText("");
        m_tvRxInstTransfer.setText("");
        m_tvRxInstBitrate.setText("");
        m_tvRxInstJitter.setText("");
        m_tvRxInstError.setText("");
        m_tvRxInstTime.setText("");
        m_tvRxTotalTransfer.setText("");
        m_tvRxTotalBitrate.setText("");
        m_tvRxTotalJitter.setText("");
        m_tvRxTotalError.setText("");
        m_tvRxTotalTime.setText("");
        m_tvRxServerTransfer.setText("");
        m_tvRxServerBitrate.setText("");
        m_tvRxServerJitter.setText("");
        m_tvRxServerError.setText("");
        m_tvRxServerTime.setText("");
        m_tvTxInstTransfer.setText("");
        m_tvTxInstBitrate.setText("");
        m_tvTxInstJitter.setText("");
        m_tvTxInstError.setText("");
        m_tvTxInstTime.setText("");
        m_tvTxTotalTransfer.setText("");
        m_tvTxTotalBitrate.setText("");
        m_tvTxTotalJitter.setText("");
        m_tvTxTotalError.setText("");
        m_tvTxTotalTime.setText("");
        m_tvTxServerTransfer.setText("");
        m_tvTxServerBitrate.setText("");
        m_tvTxServerJitter.setText("");
        m_tvTxServerError.setText("");
        m_tvTxServerTime.setText("");

        m_edtOutput.getText().clear();
        m_pbProgress.setProgress(0);
        // Cleared here so that an ERROR arriving before this run's CONNECTED event is reported as
        // a connection failure.
        m_TestStatus_ConnectionOK = false;
    }

    private void saveIperfInfo() {
        // Writes every Global.Iperf3Info setting, including the enable flags, under its
        // Global.Iperf3Key name, so disabled options keep their stored values for next time.
        SharedPreferences.Editor editor = Utils.mRmaSetting.edit();

        editor.putString(Global.Iperf3Key.serverIP, Global.Iperf3Info.serverIP);
        editor.putInt(Global.Iperf3Key.port, Global.Iperf3Info.port);
        editor.putInt(Global.Iperf3Key.dir, Global.Iperf3Info.dir);

        editor.putBoolean(Global.Iperf3Key.isUseUdp, Global.Iperf3Info.isUseUdp);
        editor.putBoolean(Global.Iperf3Key.isUseWindowSize, Global.Iperf3Info.isUseWindowSize);
        editor.putBoolean(Global.Iperf3Key.isUseMultiSession, Global.Iperf3Info.isUseMultiSession);
        editor.putBoolean(Global.Iperf3Key.isUseBufLen, Global.Iperf3Info.isUseBufLen);
        editor.putBoolean(Global.Iperf3Key.isUseMSS, Global.Iperf3Info.isUseMSS);
        editor.putBoolean(Global.Iperf3Key.isUseBandwidth, Global.Iperf3Info.isUseBandwidth);
        editor.putBoolean(Global.Iperf3Key.isUseSlowStart, Global.Iperf3Info.isUseSlowStart);
        editor.putBoolean(Global.Iperf3Key.isUseTcpNoDelay, Global.Iperf3Info.isUseTcpNoDelay);

        editor.putInt(Global.Iperf3Key.windowSize, Global.Iperf3Info.windowSize);
        editor.putInt(Global.Iperf3Key.testTime, Global.Iperf3Info.testTime);
        editor.putInt(Global.Iperf3Key.multiSession, Global.Iperf3Info.multiSession);
        editor.putInt(Global.Iperf3Key.mss, Global.Iperf3Info.mss);
        editor.putInt(Global.Iperf3Key.bufLen, Global.Iperf3Info.bufLen);
        editor.putInt(Global.Iperf3Key.bandwidth_dl, Global.Iperf3Info.bandwidth_dl);
        editor.putInt(Global.Iperf3Key.bandwidth_ul, Global.Iperf3Info.bandwidth_ul);
        editor.putInt(Global.Iperf3Key.slowStartSec, Global.Iperf3Info.slowStartSec);
        editor.putInt(Global.Iperf3Key.conn_timeout, Global.Iperf3Info.conn_timeout);

        // commit writes synchronously on the calling main thread and returns a success flag, which
        // is not checked here.
        editor.commit();
    }

    /**
     * Fills the call manager's SetupInfo in place from Global.Iperf3Info. A disabled option
     * becomes 0, except Parallel, which becomes 1. The method has a single return of true.
     */
    private boolean makeTestSetupInfo(Iperf3CallManager.SetupInfo _info) {
        _info.ServerIP = Global.Iperf3Info.serverIP;
        _info.ServerPort = Global.Iperf3Info.port;
        _info.ProtocolType = Global.Iperf3Info.isUseUdp ? Iperf3CallManager.IperfProtType.UDP : Iperf3CallManager.IperfProtType.TCP;
        // Only IPERF_DIR_BIDIR and IPERF_DIR_UL map to their own types; any other dir value
        // becomes DL.
        _info.Direction = (Global.Iperf3Info.dir == IPERF_DIR_BIDIR) ? Iperf3CallManager.IperfDirType.BIDIR : ((Global.Iperf3Info.dir == IPERF_DIR_UL) ? Iperf3CallManager.IperfDirType.UL : Iperf3CallManager.IperfDirType.DL);
        _info.PrintInterval = 1;
        _info.Time = Global.Iperf3Info.testTime;
        _info.NoDelay = Global.Iperf3Info.isUseTcpNoDelay;
        _info.ConnectTimeout = Global.Iperf3Info.conn_timeout;

        _info.Bandwidth_dl = Global.Iperf3Info.isUseBandwidth ? Global.Iperf3Info.bandwidth_dl : 0;
        _info.Bandwidth_ul = Global.Iperf3Info.isUseBandwidth ? Global.Iperf3Info.bandwidth_ul : 0;
        _info.SlowStartSec = Global.Iperf3Info.isUseSlowStart ? Global.Iperf3Info.slowStartSec : 0;
        // Slow-start seconds are taken out of the run time, so 10 s with 3 s of slow start gives
        // Time 7. The handler's progress calculation adds setup_slowstart_time back into its
        // denominator.
        if (Global.Iperf3Info.isUseSlowStart) {
            _info.Time -= _info.SlowStartSec;
        }

        _info.WindowSize = Global.Iperf3Info.isUseWindowSize ? Global.Iperf3Info.windowSize : 0;
        _info.MSS = Global.Iperf3Info.isUseMSS ? Global.Iperf3Info.mss : 0;
        _info.BufLen = Global.Iperf3Info.isUseBufLen ? Global.Iperf3Info.bufLen : 0;
        // With multi-session off, one stream is requested whatever multiSession holds.
        _info.Parallel = Global.Iperf3Info.isUseMultiSession ? Global.Iperf3Info.multiSession : 1;

        return true;
    }

    /**
     * Builds the server line and two plan lines from Global.Iperf3Info. For example, UDP upload
     * for 10 s shows "UDP(UL), 10sec".
     */
    private void setUiFromSetupInfo() {
        m_tvServerInfo.setText(Global.Iperf3Info.serverIP + " : " + String.valueOf(Global.Iperf3Info.port));

        String plan = Global.Iperf3Info.isUseUdp ? "UDP" : "TCP";
        plan += String.format("(%s)", (Global.Iperf3Info.dir == IPERF_DIR_BIDIR) ? "Bidir" : ((Global.Iperf3Info.dir == IPERF_DIR_UL) ? "UL" : "DL"));
        plan += String.format(", %dsec", Global.Iperf3Info.testTime);
        m_tvPlan.setText(plan);

        // Each enabled option is appended with a leading ", ", and the first two characters are
        // removed at the end. Four sessions plus NoDelay build ", 4Session, NoDelay" and show
        // "4Session, NoDelay"; with no options the text stays empty.
        String plan_options = "";
        if (Global.Iperf3Info.isUseMultiSession) {
            plan_options += String.format(", %dSession", Global.Iperf3Info.multiSession);
        }
        if (Global.Iperf3Info.isUseSlowStart) {
            plan_options += String.format(", SlowStart %dsec", Global.Iperf3Info.slowStartSec);
        }
        if (Global.Iperf3Info.isUseWindowSize) {
            plan_options += String.format(", W%dKB", Global.Iperf3Info.windowSize);
        }
        if (Global.Iperf3Info.isUseMSS) {
            plan_options += String.format(", M%dB", Global.Iperf3Info.mss);
        }
        if (Global.Iperf3Info.isUseBufLen) {
            plan_options += String.format(", l%dB", Global.Iperf3Info.bufLen);
        }
        if (Global.Iperf3Info.isUseBandwidth) {
            // Only an upload plan shows bandwidth_ul; download and bidirectional plans show
            // bandwidth_dl.
            plan_options += String.format(", Bandwidth%dM", (Global.Iperf3Info.dir == IPERF_DIR_UL) ? Global.Iperf3Info.bandwidth_ul : Global.Iperf3Info.bandwidth_dl);
        }
        if (Global.Iperf3Info.isUseTcpNoDelay) {
            plan_options += ", NoDelay";
        }
        if (plan_options.length() > 2) {
            plan_options = plan_options.substring(2);
        }
        m_tvPlanOption.setText(plan_options);
    }

    private void broadcastInit() {
        m_BroadcastReceiver = new IPERF3Test_BR();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.belronia.FTPClient.Iperf3TestActivity");
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from inside this app. The
        // receiver is tied to the activity context and must be unregistered from it in
        // onDestroyView.
        ContextCompat.registerReceiver(getActivity(), m_BroadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Inner class, so it calls the fragment's parseMessage_from_DML directly on the main thread.
     */
    public class IPERF3Test_BR extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The command text is the string extra under the _Key name. If it is missing,
            // getStringExtra returns null and the split in parseMessage_from_DML throws inside its
            // try, where it is only printed.
            if (intent.getAction().equals("com.belronia.FTPClient.Iperf3TestActivity")) {
                parseMessage_from_DML(intent.getStringExtra("com.belronia.FTPClient.Iperf3TestActivity_Key"));
            }
        }

    }

    /**
     * Interprets one command. Setters take their value from the third colon-separated field, index
     * 2, so a setter with fewer than three fields throws ArrayIndexOutOfBoundsException. That
     * exception is printed and leaves the setting unchanged. Start and stop commands reset the
     * view and drive either engine according to Global.Iperf3Info.iperf_type.
     */
    private void parseMessage_from_DML(String _msg) {
        try {
            String[] msg_list = _msg.split(":");

            if (_msg.contains(Global.IperfStr.IPERFIP)) {
                // The split value is overwritten by the next statement with the text after the
                // first IPERFIP.length() characters, which keeps any colons, so an IPv6 literal
                // arrives whole. Reading msg_list[2] first still needs three fields, otherwise
                // neither assignment happens.
                Global.Iperf3Info.serverIP = msg_list[2];
                Global.Iperf3Info.serverIP = _msg.substring(Global.IperfStr.IPERFIP.length());
            } else if (_msg.contains(Global.IperfStr.IPERFPORT)) {
                Global.Iperf3Info.port = Integer.parseInt(msg_list[2]);
            } else if (_msg.contains(Global.IperfStr.IPERFUDP)) {
                // Any value other than exactly "0" turns UDP on.
                Global.Iperf3Info.isUseUdp = !msg_list[2].equals("0");
            } else if (_msg.contains(Global.IperfStr.IPERFBS)) {
                Global.Iperf3Info.bufLen = Integer.parseInt(msg_list[2]);
                // A value of zero or less keeps the number but turns the option off. The same
                // pattern applies to window size, slow start and MSS.
                Global.Iperf3Info.isUseBufLen = (Global.Iperf3Info.bufLen <= 0) ? false : true;
            } else if (_msg.contains(Global.IperfStr.IPERFWS)) { // KB
                Global.Iperf3Info.windowSize = Integer.parseInt(msg_list[2]);
                Global.Iperf3Info.isUseWindowSize = (Global.Iperf3Info.windowSize <= 0) ? false : true;
            } else if (_msg.contains(Global.IperfStr.IPERFBW_DL)) {
                Global.Iperf3Info.bandwidth_dl = Integer.parseInt(msg_list[2]);
                // Bandwidth limiting stays on while either direction is positive: DL 0 with UL 50
                // keeps it on, and both at 0 turns it off. The UL setter uses the same test.
                Global.Iperf3Info.isUseBandwidth = (Global.Iperf3Info.bandwidth_dl <= 0 && Global.Iperf3Info.bandwidth_ul <= 0) ? false : true;
            } else if (_msg.contains(Global.IperfStr.IPERFBW_UL)) {
                Global.Iperf3Info.bandwidth_ul = Integer.parseInt(msg_list[2]);
                Global.Iperf3Info.isUseBandwidth = (Global.Iperf3Info.bandwidth_dl <= 0 && Global.Iperf3Info.bandwidth_ul <= 0) ? false : true;
            } else if (_msg.contains(Global.IperfStr.IPERFTND)) {
                // Only the exact text "1" enables NoDelay; anything else disables it.
                Global.Iperf3Info.isUseTcpNoDelay = msg_list[2].equals("1") ? true : false;
            } else if (_msg.contains(Global.IperfStr.IPERFTT)) {
                Global.Iperf3Info.testTime = Integer.parseInt(msg_list[2]);
            } else if (_msg.contains(Global.IperfStr.IPERFSS)) {
                Global.Iperf3Info.slowStartSec = Integer.parseInt(msg_list[2]);
                Global.Iperf3Info.isUseSlowStart = (Global.Iperf3Info.slowStartSec <= 0) ? false : true;
            } else if (_msg.contains(Global.IperfStr.IPERFMS)) {
                // Clamped to at least 1: "0" or "-3" become 1 and turn multi-session off, while
                // "4" keeps 4 and turns it on. NIA_start uses this value as the session count.
                Global.Iperf3Info.multiSession = Math.max(1, Integer.parseInt(msg_list[2]));
                Global.Iperf3Info.isUseMultiSession = (Global.Iperf3Info.multiSession <= 1) ? false : true;
            } else if (_msg.contains(Global.IperfStr.IPERFMSS)) {
                Global.Iperf3Info.mss = Integer.parseInt(msg_list[2]);
                Global.Iperf3Info.isUseMSS = (Global.Iperf3Info.mss <= 0) ? false : true;
            } else if (_msg.contains(Global.IperfStr.IPERFCTO)) {
                Global.Iperf3Info.conn_timeout = Integer.parseInt(msg_list[2]);
            } else if (_msg.contains(Global.IperfStr.IPERFTYPE)) {
                // Selects the engine for later start and stop commands. Only IPERF_TYPE_NIA and
                // IPERF_TYPE_DML start anything; with another value a start command still clears
                // and refreshes the view but launches nothing.
                Global.Iperf3Info.iperf_type = Integer.parseInt(msg_list[2]);
                Global.Iperf3Info.is_nia_tp_test = Global.Iperf3Info.iperf_type == IPERF_TYPE_NIA;
            } else if (_msg.contains(Global.IperfStr.IPERFDS)) {
                // Order matters: the view is cleared and the start time taken before dir is set.
                // makeTestSetupInfo and NIA_start both read Global.Iperf3Info.dir, so the
                // direction must be written before either runs.
                initTest();
                m_TestStartTime = System.currentTimeMillis();

                Global.Iperf3Info.dir = IPERF_DIR_DL;
                setUiFromSetupInfo();
                makeTestSetupInfo(m_iperfCallManager.getSetupInfo());
                // The NIA path ignores the SetupInfo just filled and reads Global.Iperf3Info
                // itself in NIA_start.
                if (Global.Iperf3Info.iperf_type == IPERF_TYPE_NIA) {
                    NIA_start();
                } else if (Global.Iperf3Info.iperf_type == IPERF_TYPE_DML) {
                    m_iperfCallManager.startTest();
                }

            } else if (_msg.contains(Global.IperfStr.IPERFUS)) {
                initTest();
                m_TestStartTime = System.currentTimeMillis();

                Global.Iperf3Info.dir = IPERF_DIR_UL;
                setUiFromSetupInfo();
                makeTestSetupInfo(m_iperfCallManager.getSetupInfo());
                if (Global.Iperf3Info.iperf_type == IPERF_TYPE_NIA) {
                    NIA_start();
                } else if (Global.Iperf3Info.iperf_type == IPERF_TYPE_DML) {
                    m_iperfCallManager.startTest();
                }

            } else if (_msg.contains(Global.IperfStr.IPERFDUS)) {
                initTest();
                m_TestStartTime = System.currentTimeMillis();

                Global.Iperf3Info.dir = IPERF_DIR_BIDIR;
                setUiFromSetupInfo();
                makeTestSetupInfo(m_iperfCallManager.getSetupInfo());
                if (Global.Iperf3Info.iperf_type == IPERF_TYPE_NIA) {
                    NIA_start();
                } else if (Global.Iperf3Info.iperf_type == IPERF_TYPE_DML) {
                    m_iperfCallManager.startTest();
                }

            } else if (_msg.contains(Global.IperfStr.IPERFE)) {
                if (Global.Iperf3Info.iperf_type == IPERF_TYPE_NIA) {
                    NIA_stop();
                } else if (Global.Iperf3Info.iperf_type == IPERF_TYPE_DML) {
                    // The call manager is stopped after a delay. The default is 3000 ms; a numeric
                    // third field minus 5000 replaces it when larger. "…:12000" gives 7000 ms,
                    // "…:6000" gives 1000 and keeps 3000, and an unparsable field keeps 3000 after
                    // printing the error.
                    int test_time = 3000;

                    if (msg_list.length >= 3) {
                        try {
                            int timeout = Integer.parseInt(msg_list[2]) - 5000;
                            if (timeout > test_time) {
                                test_time = timeout;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    LogTrace(LOG_D, TAG, "wait stopTest().. " + test_time + "msec.");
                    // Created on the main thread, where all commands arrive, so stopTest runs
                    // there once the delay has passed.
                    Handler handler = new Handler();
                    final int delay = test_time;
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            m_iperfCallManager.stopTest();
                        }
                    }, delay);
                }

            } else if (_msg.equals(Global.FTPStr.ME)) {
                if (Global.Iperf3Info.iperf_type == IPERF_TYPE_NIA) {
                    NIA_stop();
                } else if (Global.Iperf3Info.iperf_type == IPERF_TYPE_DML) {
                    m_iperfCallManager.stopTest();
                }
            }
        } catch (Exception e) {
            // Any malformed command ends up here; it is printed and the rest of the state is left
            // as already changed.
            e.printStackTrace();
        }
    }

    /**
     * Every outgoing report and trace line goes out through this broadcast, with the text under
     * the FTPClientActivity_Key extra. It is also called from worker threads through LogTrace; if
     * the fragment has no activity, the resulting exception is only printed.
     */
    private void SendToDML(String _strMessage) {
        try {
            Intent sendIntent = new Intent();
            sendIntent.setAction("com.belronia.FTPClient.FTPClientActivity");
            sendIntent.putExtra("com.belronia.FTPClient.FTPClientActivity_Key", _strMessage);
            getActivity().sendBroadcast(sendIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds its caller from a fresh stack trace: index 0 is LogTrace itself, index 1 the method
     * that called it. A call from NIA_Thread.run yields "Iperf3PageFragment$NIA_Thread.run() Line
     * n". The line is broadcast with the Global.FTPStr.DB prefix and a tick from elapsedRealtime,
     * then sent to logcat at the level picked by mode; an unknown mode is broadcast only.
     */
    public void LogTrace(int mode, String tag, String message) {
        String from = "";
        long curTick = SystemClock.elapsedRealtime();
        try {
            StackTraceElement[] Stack = (new Throwable()).fillInStackTrace().getStackTrace();
            // The fallback to the last element covers a stack with a single entry.
            StackTraceElement top = Stack[Stack.length - 1];
            if (Stack.length > 1) {
                top = Stack[1];
            }
            String className = top.getClassName();
            className = className.substring(className.lastIndexOf('.') + 1);
            from = className + "." + top.getMethodName() + "() Line " + top.getLineNumber();

            SendToDML(Global.FTPStr.DB + tag + " -- tick " + curTick + " -- " + message + " -- " + from);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mode == LOG_E) {
            Log.e(tag, from + " : " + message);
        } else if (mode == LOG_W) {
            Log.w(tag, from + " : " + message);
        } else if (mode == LOG_I) {
            Log.i(tag, from + " : " + message);
        } else if (mode == LOG_D) {
            Log.d(tag, from + " : " + message);
        } else if (mode == LOG_V) {
            Log.v(tag, from + " : " + message);
        }
    }

    /**
     * Lets the NIA threads report connection states to the main thread. obtainMessage leaves arg2
     * at 0, which the TEST_FINISHED case treats as a finished result.
     */
    private void SendMessage(int what, int arg1) {
        Message msg = m_Handler.obtainMessage();
        msg.what = what;
        msg.arg1 = arg1;
        m_Handler.sendMessage(msg);
    }

    /**
     * Bound to the main looper and set up when the field is initialised, before onCreateView hands
     * it to the call manager. It dispatches on what: event, traffic sample, server report or
     * trace.
     */
    private Handler m_Handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // For events, arg1 is the call state and arg2 an extra code; the NIA thread sends
            // states through SendMessage with arg2 left at 0.
            if (msg.what == Iperf3CallManager.MESSAGE_TYPE__EVENT) {
                switch (msg.arg1) {
                    case Iperf3CallManager.CALL_STATE__CONNECTING:
                        m_tvState.setText("Connecting..");
                        break;

                    case Iperf3CallManager.CALL_STATE__CONNECTED:
                        m_tvState.setText("Connected..");
                        // Reports connection time relative to the start command, e.g. EIPERFEV_CS
                        // + "/350" for a connection 350 ms after starting.
                        SendToDML(Global.IperfStr.EIPERFEV_CS + "/" + String.valueOf((System.currentTimeMillis() - m_TestStartTime)));
                        m_TestStatus_ConnectionOK = true;
                        break;

                    case Iperf3CallManager.CALL_STATE__TRAFFIC_START:
                        m_tvState.setText("Traffic..");
                        SendToDML(Global.IperfStr.EIPERFEV_DST);
                        break;

                    case Iperf3CallManager.CALL_STATE__TEST_SUCCESS:
                        m_tvState.setText("Success..");
                        // When is_nia_tp_test is set, this result is not sent here, because the
                        // NIA thread has already reported through NIA_CallResult.
                        if (!Global.Iperf3Info.is_nia_tp_test) {
                            SendToDML(Global.IperfStr.EIPERFCR_V3 + "/0");
                        }
                        break;

                    case Iperf3CallManager.CALL_STATE__TEST_FINISHED:
                        m_tvState.setText("Finished..");
                        if (!Global.Iperf3Info.is_nia_tp_test) {
                            // An arg2 of 0 sends a "/1" result; a non-zero arg2 sends nothing from
                            // this case.
                            if (msg.arg2 == 0) {
                                SendToDML(Global.IperfStr.EIPERFCR_V3 + "/1");
                            }
                        }
                        break;

                    case Iperf3CallManager.CALL_STATE__ERROR:
                        // The codes 16 and 17 are the server-busy and server-hung values named in
                        // the comments; any other code shows as unknown.
                        if( msg.arg2 == 16 ){ //AIDL_SERVER_BUSY
                            m_tvState.setText("Error.. (the server is busy running a test. try again later)");
                        }else if( msg.arg2 == 17 ){ //AIDL_SERVER_HUNG
                            m_tvState.setText("Error.. (the server is stopped running)");
                        }else {
                            m_tvState.setText("Error.. (Unknown)");
                        }

                        // Before connection the error goes out as EIPERFEV_CF with elapsed ms and
                        // an optional reason: a busy server 420 ms after start sends
                        // "/420/ServerBusy". After connection it becomes a failed result,
                        // EIPERFCR_V3 "/1".
                        if (!m_TestStatus_ConnectionOK) {
                            if( msg.arg2 == 16 ){ //AIDL_SERVER_BUSY
                                SendToDML(Global.IperfStr.EIPERFEV_CF + "/" + String.valueOf((System.currentTimeMillis() - m_TestStartTime))+"/ServerBusy");
                            }else if( msg.arg2 == 17 ){ //AIDL_SERVER_HUNG
                                SendToDML(Global.IperfStr.EIPERFEV_CF + "/" + String.valueOf((System.currentTimeMillis() - m_TestStartTime))+"/ServerHang");
                            }else {
                                SendToDML(Global.IperfStr.EIPERFEV_CF + "/" + String.valueOf((System.currentTimeMillis() - m_TestStartTime)));
                            }
                        } else {
                            SendToDML(Global.IperfStr.EIPERFCR_V3 + "/1");
                        }
                        break;
                }

            } else if (msg.what == Iperf3CallManager.MESSAGE_TYPE__TRAFFIC) {
                String testType = "TCP";
                String testDir = "DL";
                String msg_str = "";

                // items[0] holds the download (receive) side and items[1] the upload side; the
                // direction decides which of them is shown and sent.
                Iperf3CallManager.TestResultInfo result = (Iperf3CallManager.TestResultInfo)msg.obj;

                if (result.direction == Iperf3CallManager.IperfDirType.DL || result.direction == Iperf3CallManager.IperfDirType.BIDIR) {
                    // Bytes are shown in MiB and bitrates in Mbit/s: 5,242,880 bytes shows "5.0",
                    // and 25,000,000 bit/s shows "25.0".
                    m_tvRxTotalTransfer.setText(String.format("%.1f", (double)result.items[0].total_recv_bytes / 1024 / 1024));
                    m_tvRxInstTransfer.setText(String.format("%.1f", (double)result.items[0].inst_recv_bytes / 1024 / 1024));
                    m_tvRxTotalBitrate.setText(String.format("%.1f", (double)result.items[0].total_bitrate / 1000000));
                    m_tvRxInstBitrate.setText(String.format("%.1f", (double)result.items[0].inst_bitrate / 1000000));
                    m_tvRxTotalTime.setText(String.format("%.1f", result.items[0].total_traffic_time));
                    m_tvRxInstTime.setText(String.format("%.1f", result.items[0].inst_traffic_time));

                    if (result.protocol_type == Iperf3CallManager.IperfProtType.UDP) {
                        // Total jitter is the summed jitter divided by its sample count. Loss is
                        // lost over total datagrams times 100, so 3 lost of 600 shows "0.50"; with
                        // both counts at 0 the double division gives NaN and the view shows "NaN".
                        m_tvRxTotalJitter.setText(String.format("%.2f", result.items[0].total_sum_jitter / result.items[0].total_count_jitter));
                        m_tvRxInstJitter.setText(String.format("%.2f", result.items[0].inst_jitter));

                        m_tvRxTotalError.setText(String.format("%.2f", (double)result.items[0].total_lost_datagrams / (double)result.items[0].total_tcnt_datagrams * 100));
                        m_tvRxInstError.setText(String.format("%.2f", (double)result.items[0].inst_lost_datagrams / (double)result.items[0].inst_tcnt_datagrams * 100));
                    }
                }

                if (result.direction == Iperf3CallManager.IperfDirType.UL || result.direction == Iperf3CallManager.IperfDirType.BIDIR) {
                    m_tvTxTotalTransfer.setText(String.format("%.1f", (double)result.items[1].total_recv_bytes / 1024 / 1024));
                    m_tvTxInstTransfer.setText(String.format("%.1f", (double)result.items[1].inst_recv_bytes / 1024 / 1024));
                    m_tvTxTotalBitrate.setText(String.format("%.1f", (double)result.items[1].total_bitrate / 1000000));
                    m_tvTxInstBitrate.setText(String.format("%.1f", (double)result.items[1].inst_bitrate / 1000000));
                    m_tvTxTotalTime.setText(String.format("%.1f", result.items[1].total_traffic_time));
                    m_tvTxInstTime.setText(String.format("%.1f", result.items[1].inst_traffic_time));
                }

                // Progress counts slow-start time in both numerator and denominator. With 7 s of
                // traffic and 3 s of slow start, 4 s done after slow start gives (4+3)/10 = 70 %.
                // Upload reads items[1]; download and bidirectional read items[0].
                if (result.setup_traffic_time > 0) {
                    int pv = 0;
                    if (result.direction == Iperf3CallManager.IperfDirType.UL) {
                        double total = result.setup_traffic_time + result.setup_slowstart_time;
                        pv = (int) ((result.items[1].total_traffic_time + result.items[1].slowstart_traffic_time) / total * 100);
                    } else {
                        double total = result.setup_traffic_time + result.setup_slowstart_time;
                        pv = (int) ((result.items[0].total_traffic_time + result.items[0].slowstart_traffic_time) / total * 100);
                    }
                    m_pbProgress.setProgress(pv);
                }

                if (result.direction == Iperf3CallManager.IperfDirType.BIDIR) {
                    testDir = "BIDIR";
                } else if (result.direction == Iperf3CallManager.IperfDirType.DL) {
                    testDir = "DL";
                } else {
                    testDir = "UL";
                }

                if (result.protocol_type == Iperf3CallManager.IperfProtType.UDP) {
                    testType = "UDP";
                } else {
                    testType = "TCP";
                }

                // Format: EIPERFTR_V3/type/dir, then five fields per included item, then a state
                // flag. DL skips items[1] and UL skips items[0], so a TCP download sends
                // EIPERFTR_V3/TCP/DL/bytes/time/jitter/count/lost/flag.
                msg_str = Global.IperfStr.EIPERFTR_V3 + "/" + testType + "/" + testDir;
                for (int i = 0; i < result.items.length; i++) {
                    if ((result.direction == Iperf3CallManager.IperfDirType.DL && i == 1)
                            || (result.direction ==  Iperf3CallManager.IperfDirType.UL && i == 0)) {
                        continue;
                    }

                    Iperf3CallManager.TestResultItemInfo item = result.items[i];
                    // During the omit period the slow-start byte count is sent instead of the
                    // total; the time field is total plus slow-start time in both cases.
                    if (!result.is_ommit) {
                        msg_str += "/" + String.valueOf(item.total_recv_bytes);
                        msg_str += "/" + String.format("%.3f", item.total_traffic_time + item.slowstart_traffic_time);
                    } else {
                        msg_str += "/" + String.valueOf(item.slowstart_recv_bytes);
                        msg_str += "/" + String.format("%.3f", item.total_traffic_time + item.slowstart_traffic_time);
                    }

                    msg_str += "/" + String.format("%.3f", item.inst_jitter);
                    msg_str += "/" + String.format("%d", item.total_tcnt_datagrams);
                    msg_str += "/" + String.format("%d", item.total_lost_datagrams);
                }
                // The flag is 1 while omitting, 2 once slow start has finished, otherwise 0; omit
                // wins when both apply.
                msg_str += result.is_ommit ? "/1" : (result.is_slowstartfin ? "/2" : "/0");
                SendToDML(msg_str);

            } else if (msg.what == Iperf3CallManager.MESSAGE_TYPE__SERVER_REPORT) {
                String testType = "TCP";
                String testDir = "DL";
                String msg_str = "";

                Iperf3CallManager.TestResultInfo result = (Iperf3CallManager.TestResultInfo)msg.obj;

                // Server-side figures fill the server row; on the download side no jitter or loss
                // is shown from this report.
                if (result.direction == Iperf3CallManager.IperfDirType.DL || result.direction == Iperf3CallManager.IperfDirType.BIDIR) {
                    m_tvRxServerTransfer.setText(String.format("%.1f", (double)result.items[0].server_bytes / 1024 / 1024));
                    m_tvRxServerBitrate.setText(String.format("%.1f", (double)result.items[0].server_bitrate / 1000000));
                    m_tvRxServerTime.setText(String.format("%.1f", result.items[0].server_traffic_time));
                }

                if (result.direction == Iperf3CallManager.IperfDirType.UL || result.direction == Iperf3CallManager.IperfDirType.BIDIR) {
                    m_tvTxServerTransfer.setText(String.format("%.1f", (double)result.items[1].server_bytes / 1024 / 1024));
                    m_tvTxServerBitrate.setText(String.format("%.1f", (double)result.items[1].server_bitrate / 1000000));
                    m_tvTxServerTime.setText(String.format("%.1f", result.items[1].server_traffic_time));

                    if (result.protocol_type == Iperf3CallManager.IperfProtType.UDP) {
                        m_tvTxServerJitter.setText(String.format("%.2f", result.items[1].server_jitter));

                        // A server count of zero shows "-" instead of dividing by zero; otherwise
                        // loss is lost over total times 100.
                        if (result.items[1].server_tcnt_datagrams > 0) {
                            m_tvTxServerError.setText(String.format("%.2f", (double)result.items[1].server_lost_datagrams / (double)result.items[1].server_tcnt_datagrams * 100));
                        } else {
                            m_tvTxServerError.setText("-");
                        }
                    }
                }

                if (result.direction == Iperf3CallManager.IperfDirType.BIDIR) {
                    testDir = "BIDIR";
                } else if (result.direction == Iperf3CallManager.IperfDirType.DL) {
                    testDir = "DL";
                } else {
                    testDir = "UL";
                }

                if (result.protocol_type == Iperf3CallManager.IperfProtType.UDP) {
                    testType = "UDP";
                } else {
                    testType = "TCP";
                }

                // Same field layout as the traffic message but with server values and no trailing
                // state flag.
                msg_str = Global.IperfStr.EIPERFTR_V3S + "/" + testType + "/" + testDir;
                for (int i = 0; i < result.items.length; i++) {
                    if ((result.direction == Iperf3CallManager.IperfDirType.DL && i == 1)
                            || (result.direction ==  Iperf3CallManager.IperfDirType.UL && i == 0)) {
                        continue;
                    }

                    Iperf3CallManager.TestResultItemInfo item = result.items[i];

                    msg_str += "/" + String.valueOf(item.server_bytes);
                    msg_str += "/" + String.format("%.3f", item.server_traffic_time + item.slowstart_traffic_time);
                    msg_str += "/" + String.format("%.3f", item.server_jitter);
                    msg_str += "/" + String.format("%d", item.server_tcnt_datagrams);
                    msg_str += "/" + String.format("%d", item.server_lost_datagrams);
                }
                SendToDML(msg_str);

            } else if (msg.what == Iperf3CallManager.MESSAGE_TYPE__TRACE) {
                String msg_str = "";

                // Trace text from the call manager is forwarded unchanged after the EIPERFTRACE
                // prefix.
                msg_str =  Global.IperfStr.EIPERFTRACE + "/" + msg.obj;
                SendToDML(msg_str);
            }
        }
    };

    /// <NIA area>
    private final int IPERF_TYPE_NIA = 1;
    /**
     * Values of Global.Iperf3Info.iperf_type: IPERF_TYPE_NIA runs the socket test through
     * NIA_start, and this one runs Iperf3CallManager. The buttons force this one; the IPERFTYPE
     * command can pick either.
     */
    private final int IPERF_TYPE_DML = 2;

    /**
     * Values of Global.Iperf3Info.dir. NIA_start maps them to ul1_dl2_sim3 as DL→2, UL→1 and
     * BIDIR→3.
     */
    private final int IPERF_DIR_DL = 0;
    private final int IPERF_DIR_UL = 1;
    private final int IPERF_DIR_BIDIR = 2;

    /**
     * Mode values for LogTrace, mapped to Log.e, w, i, d and v.
     */
    private final int LOG_E = 0;
    private final int LOG_W = 1;
    private final int LOG_I = 2;
    private final int LOG_D = 3;
    private final int LOG_V = 4;

    /**
     * Shared by the main thread, NIA_Thread and every TxRx thread. Its boolean flags carry stop,
     * traffic-timeout and socket-timeout signals between them, and NIA_setplan rewrites it at each
     * start.
     */
    public NIA_plan nia_plan = new NIA_plan();
    /**
     * Rebuilt by each NIA_Thread run with session_cnt entries. NIA_CloseSocket walks it from
     * several callers.
     */
    private NIA_Session[] nia_session = null;
    /**
     * The running test thread. NIA_stop interrupts and joins it, then clears the reference before
     * NIA_start creates the next one.
     */
    private NIA_Thread nia_thread = null;
    /**
     * Cleared by NIA_start before each run, written by NIA_Thread each second, and read by
     * NIA_CallResult for the final report.
     */
    public NIA_stat nia_stat = new NIA_stat();
    ///


    class NIA_Thread extends Thread { // main test thread
        /**
         * One NIA test run. It picks buffer sizes from the network type, builds nia_session,
         * connects every session, starts one TxRx thread per session, then samples their byte
         * counters every second until traffic_time_msec passes or a stop is requested. It finally
         * closes all sockets and calls NIA_stop and NIA_CloseSocket.
         */
        public void run(){
            //Test start
            int PF_INET = OsConstants.AF_INET;
            if (nia_plan.dest instanceof Inet6Address)
                PF_INET = OsConstants.AF_INET6;

            int SOCK_STREAM = OsConstants.IPPROTO_TCP;
            if (nia_plan.udp1_tcp2 == 2) { // 1:udp  2:tcp
                SOCK_STREAM = OsConstants.IPPROTO_TCP;
            } else if (nia_plan.udp1_tcp2 == 1) {
                SOCK_STREAM = OsConstants.IPPROTO_UDP;
            }

            int IPPROTO_TCP = OsConstants.SOCK_STREAM;
            if (SOCK_STREAM == OsConstants.IPPROTO_TCP) {
                IPPROTO_TCP = OsConstants.SOCK_STREAM;
            } else if (SOCK_STREAM == OsConstants.IPPROTO_UDP) {
                IPPROTO_TCP = OsConstants.SOCK_DGRAM;
            }

            try {
                // Network type 0 is the cellular case. LTE and NR get 1,000,000-byte download and
                // 512,000-byte upload blocks, other cellular subtypes 4,000 and 2,000. Other
                // networks keep whatever nia_plan already holds, initially 10,000,000 and 4,000.
                int networkType = Utils.getNetworkType();
                int networkSubtype = Utils.getNetworkSubType();

                if( networkType == 0 ){ /// in case of cellular data network
                    if(networkSubtype == TelephonyManager.NETWORK_TYPE_LTE || networkSubtype == TelephonyManager.NETWORK_TYPE_NR ){
                        nia_plan.bufsize_dl = 1000000; nia_plan.bufsize_ul = 512000;
                    }else{
                        nia_plan.bufsize_dl = 4000; nia_plan.bufsize_ul = 2000;
                    }
                }

                LogTrace(LOG_D, TAG, "networkType=" + networkType + ", networkSubType=" + networkSubtype + " --> dl_block_size=" + nia_plan.bufsize_dl + ", ul_block_size=" + nia_plan.bufsize_ul);



                boolean isSocketCreated = false;


                try {
                    /// create nia_session
                    nia_session = new NIA_Session[nia_plan.session_cnt];
                    // Buffers are allocated only for the direction in use, except that a UDP
                    // session gets both: the upload buffer backs its send packet and the download
                    // buffer its receive packet.
                    for (int i = 0; i < nia_plan.session_cnt; i++) {
                        nia_session[i] = new NIA_Session();
                        nia_session[i].mClientHdr = new NIA_ClientHdr();
                        // a UDP session uses both: its send and receive packets are made over them
                        nia_session[i].buf_ul = (nia_plan.ul1_dl2_sim3 == 1 || nia_plan.udp1_tcp2 == 1) ? new byte[nia_plan.bufsize_ul] : null;
                        nia_session[i].buf_dl = (nia_plan.ul1_dl2_sim3 == 2 || nia_plan.udp1_tcp2 == 1) ? new byte[nia_plan.bufsize_dl] : null;
                        nia_session[i].bytes_tx = 0;
                        nia_session[i].bytes_rx = 0;
                    }
                    isSocketCreated = true;
                } catch (Exception ex) {
                    LogTrace(LOG_D, TAG, "NIA Session[] creation exception=" + ex.toString());
                    // A failure here sends a "fail" result and skips connection, traffic and the
                    // TxRx threads.
                    NIA_CallResult("fail");
                    isSocketCreated = false;
                }

                ////
                nia_plan.b_traffic_timeout = false;
                // Both flags are reset before connecting so TxRx threads of this run start with a
                // clean state; NIA_stop sets b_test_stopped again when it runs.
                nia_plan.b_test_stopped = false;
                // Sampling period of the monitoring loop, in milliseconds.
                final int TestMonitoringPeriodMSec = 1000;

                //Connection  - using nia_session[]
                if (isSocketCreated) {
                    try {
                        // The setup start and success ticks give the connection time reported in
                        // every NIA result; it stays -1 while setup has not succeeded.
                        nia_stat.tick_setup_start = SystemClock.elapsedRealtime();
                        SendMessage(Iperf3CallManager.MESSAGE_TYPE__EVENT, Iperf3CallManager.CALL_STATE__CONNECTING);

                        // Throws when no session could be made ready. The catch then records the
                        // connection error code and the setup failure tick, sends "fail", and
                        // skips traffic.
                        NIA_CreateSocket(nia_plan.udp1_tcp2, nia_plan.ul1_dl2_sim3, nia_plan.server_ip, nia_plan.server_port); // using nia_session[]

                        // success
                        SendMessage(Iperf3CallManager.MESSAGE_TYPE__EVENT, Iperf3CallManager.CALL_STATE__CONNECTED);
                        nia_stat.tick_setup_success = SystemClock.elapsedRealtime();
                    } catch (Exception ex) {
                        nia_plan.mErrorCode = NIA_plan.ERROR_CODE_SOCK_CONNECTION;
                        nia_stat.tick_setup_fail = SystemClock.elapsedRealtime();
                        LogTrace(LOG_D, TAG, "NIA_CreateSocket exception=" + ex.toString());
                        NIA_CallResult("fail");
                        isSocketCreated = false;
                    }
                }

                ////

                //Start TxRx treads
                if (isSocketCreated) {
                    // TxRx threads start only after all sessions are connected, so the first I/O
                    // finds the streams or packets in place.
                    for (int i = 0; i < nia_plan.session_cnt; i++) {
                        NIA_TxRx_Thread(i); // using nia_session[]
                    }
                }
                ////

                // 정해진 시간동안 전송
                if (isSocketCreated) {
                    try {
                        long last_check_tick, check_tick;
                        long total_bytes_rx, total_bytes_tx, first_os_bytes_rx, first_os_bytes_tx,
                                last_os_bytes_rx, last_os_bytes_tx, curr_os_bytes_rx, curr_os_bytes_tx;

                        // The loop below transmits for the configured time, ending on timeout or
                        // on a stop request.
                        LogTrace(LOG_D, TAG, "정해진 시간동안 전송 시작");
                        SendMessage(Iperf3CallManager.MESSAGE_TYPE__EVENT, Iperf3CallManager.CALL_STATE__TRAFFIC_START);

                        // Per-uid byte counters from Utils give an operating-system view of
                        // traffic alongside the socket-counted bytes. The first readings are the
                        // baselines for the totals.
                        int mAppUid = android.os.Process.myUid();
                        first_os_bytes_rx = last_os_bytes_rx = Utils.getUidRxBytesStats(mAppUid);
                        first_os_bytes_tx = last_os_bytes_tx = Utils.getUidTxBytesStats(mAppUid);

                        // Per-second instantaneous byte counts of the monitored direction: upload
                        // when ul1_dl2_sim3 is 1, download otherwise.
                        ArrayList<Long> mNetStat = new ArrayList<Long>();
                        // index up to which the per-second history has already raised a socket timeout
                        int last_timeout_idx = 0;

                        // last_check_tick stays at the traffic start, so traffic_time_msec below
                        // is elapsed time since start, not since the previous sample.
                        check_tick = last_check_tick = SystemClock.elapsedRealtime();
                        // next_check_tick advances by exactly one period per sample, keeping
                        // samples on a fixed grid. If the loop falls behind, it takes consecutive
                        // samples until it catches up.
                        long next_check_tick = last_check_tick + TestMonitoringPeriodMSec;
                        nia_stat.tick_traffic_start = SystemClock.elapsedRealtime();
                        nia_stat.tick_report_last = last_check_tick;

                        while (true) {
                            check_tick = SystemClock.elapsedRealtime();
                            long traffic_time_msec = (check_tick - last_check_tick);

                            // 1초 단위 통계
                            if (check_tick >= next_check_tick) {
                                next_check_tick += TestMonitoringPeriodMSec;

                                // bytes_rx and bytes_tx are written by the TxRx threads; summing
                                // them here gives the running total across sessions.
                                total_bytes_rx = 0;
                                total_bytes_tx = 0;
                                for (int i = 0; i < nia_plan.session_cnt; i++) {
                                    total_bytes_rx += nia_session[i].bytes_rx;
                                    total_bytes_tx += nia_session[i].bytes_tx;
                                }

                                nia_stat.session_cnt = nia_plan.session_cnt;
                                // The instantaneous amount is the new running total minus the
                                // total already recorded. Totals of 3,000,000 then 5,500,000 give
                                // 2,500,000 for this second, and the recorded total becomes
                                // 5,500,000.
                                nia_stat.inst_bytes_dl = total_bytes_rx - nia_stat.total_bytes_dl;
                                nia_stat.inst_bytes_ul = total_bytes_tx - nia_stat.total_bytes_ul;
                                nia_stat.total_bytes_dl += nia_stat.inst_bytes_dl;
                                nia_stat.total_bytes_ul += nia_stat.inst_bytes_ul;
                                // Bytes count as real only when no slow start is set or slow start
                                // has finished. Finishing negates nia_plan.slow_start_msec, which
                                // makes the first part of the test false.
                                if (!(nia_plan.slow_start_msec > 0 && nia_plan.slow_start_msec > nia_stat.slow_start_msec)) {
                                    nia_stat.real_bytes_dl += nia_stat.inst_bytes_dl;
                                    nia_stat.real_bytes_ul += nia_stat.inst_bytes_ul;
                                }

                                mNetStat.add((nia_plan.ul1_dl2_sim3 == 1) ? nia_stat.inst_bytes_ul : nia_stat.inst_bytes_dl);
                                // recv_timeout_limit is TcpSoTimeout in seconds: 2 by default.
                                // History after last_timeout_idx is scanned for consecutive zero
                                // seconds; [5000, 0, 0] counts 1 then 2 and triggers at index 2.
                                // The trigger sets b_socket_timeout, closes every session, sets
                                // the direction's error code, and moves last_timeout_idx so those
                                // seconds do not trigger again.
                                int recv_timeout_limit = nia_plan.TcpSoTimeout / 1000;
                                int sock_timeout_cnt = 0;
                                try {
                                    int nlen = mNetStat.size();
                                    for (int i = 0; i < nlen; i++) {
                                        if (i > last_timeout_idx) {
                                            if (mNetStat.get(i) == 0) {
                                                sock_timeout_cnt++;
                                            } else {
                                                sock_timeout_cnt = 0;
                                                nia_plan.mHasTcpLen = true;
                                            }

                                            if (sock_timeout_cnt == recv_timeout_limit) {
                                                nia_plan.b_socket_timeout = true;
                                                last_timeout_idx = i;
                                                NIA_CloseSocket(8); // using nia_session[]
                                                nia_plan.mErrorCode = (nia_plan.ul1_dl2_sim3 == 1) ? nia_plan.ERROR_CODE_SOCK_TIMEOUT_TX_TREAD : nia_plan.ERROR_CODE_SOCK_TIMEOUT_RX_TREAD;
                                                break;
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // OS counters give a per-second delta and a delta since traffic
                                // start; the last readings become the base for the next sample.
                                curr_os_bytes_tx = Utils.getUidTxBytesStats(mAppUid);
                                nia_stat.os_inst_bytes_ul = (curr_os_bytes_tx - last_os_bytes_tx);
                                nia_stat.os_total_bytes_ul = curr_os_bytes_tx - first_os_bytes_tx;

                                curr_os_bytes_rx = Utils.getUidRxBytesStats(mAppUid);
                                nia_stat.os_inst_bytes_dl = (curr_os_bytes_rx - last_os_bytes_rx);
                                nia_stat.os_total_bytes_dl = (curr_os_bytes_rx - first_os_bytes_rx);

                                last_os_bytes_tx = curr_os_bytes_tx;
                                last_os_bytes_rx = curr_os_bytes_rx;

                                // inst_msec is the real length of this sample, such as 1003. Rates
                                // are bytes × 8 × 1000 / msec, so 2,500,000 bytes in 1000 ms gives
                                // 20,000,000 bit/s; a zero-length interval gives -1.
                                nia_stat.inst_msec = check_tick - nia_stat.tick_report_last;
                                nia_stat.tick_report_last = check_tick;
                                nia_stat.inst_bps_dl = (nia_stat.inst_msec > 0) ? (long) (nia_stat.inst_bytes_dl * 8 * 1000.0 / nia_stat.inst_msec) : -1;
                                nia_stat.inst_bps_ul = (nia_stat.inst_msec > 0) ? (long) (nia_stat.inst_bytes_ul * 8 * 1000.0 / nia_stat.inst_msec) : -1;
                                nia_stat.total_msec = check_tick - nia_stat.tick_traffic_start;
                                nia_stat.total_avg_bps_dl = (nia_stat.total_msec > 0) ? (long) (nia_stat.total_bytes_dl * 8 * 1000.0 / nia_stat.total_msec) : -1;
                                nia_stat.total_avg_bps_ul = (nia_stat.total_msec > 0) ? (long) (nia_stat.total_bytes_ul * 8 * 1000.0 / nia_stat.total_msec) : -1;

                                // While slow start is pending, real_msec is -1 and real bytes are
                                // reset to 0. Afterwards real time excludes the slow-start span:
                                // slow start ending at 3000 ms with 8000 ms elapsed gives 5000.
                                if (nia_plan.slow_start_msec > 0 && nia_plan.slow_start_msec > nia_stat.slow_start_msec) {
                                    nia_stat.real_msec = -1;
                                    nia_stat.real_bytes_dl = nia_stat.real_bytes_ul = 0;
                                } else {
                                    nia_stat.real_msec = check_tick - nia_stat.tick_traffic_start - nia_stat.slow_start_msec;
                                    nia_stat.real_avg_bps_dl = (nia_stat.real_msec > 0) ? (long) (nia_stat.real_bytes_dl * 8 * 1000.0 / nia_stat.real_msec) : -1;
                                    nia_stat.real_avg_bps_ul = (nia_stat.real_msec > 0) ? (long) (nia_stat.real_bytes_ul * 8 * 1000.0 / nia_stat.real_msec) : -1;
                                }

                                // Locale.ROOT keeps the digits ASCII whatever the device locale.
                                // Any mode other than 1 is labelled "DL", including the
                                // simultaneous mode 3, and the slow-start field is 1 only while
                                // slow start is still pending.
                                String nia_result = Global.IperfStr.EIPERFTR_NIA + String.format(Locale.ROOT, "/27/%s/%s/%s/%d/%d/%d/%d/%d/%d/%d/%d/%d/%d/%d/%d/%d/%d/%d/%d/%d/%d/%d/%d/%d/%d",
                                        "NIA_TPTEST",
                                        nia_plan.udp1_tcp2 == 1 ? "UDP" : "TCP",
                                        nia_plan.ul1_dl2_sim3 == 1 ? "UL" : "DL",
                                        nia_stat.session_cnt,
                                        nia_stat.tick_setup_success > 0 ? (nia_stat.tick_setup_success - nia_stat.tick_setup_start) : -1 /*connect_sock_time*/,
                                        nia_plan.slow_start_msec > 0 ? 1 : 0,
                                        nia_stat.inst_msec,
                                        nia_stat.inst_bytes_dl,
                                        nia_stat.inst_bytes_ul,
                                        nia_stat.total_msec,
                                        nia_stat.total_bytes_dl,
                                        nia_stat.total_bytes_ul,
                                        nia_stat.real_msec,
                                        nia_stat.real_bytes_dl,
                                        nia_stat.real_bytes_ul,
                                        nia_stat.inst_bps_dl,
                                        nia_stat.inst_bps_ul,
                                        nia_stat.total_avg_bps_dl,
                                        nia_stat.total_avg_bps_ul,
                                        nia_stat.real_avg_bps_dl,
                                        nia_stat.real_avg_bps_ul,
                                        nia_stat.os_inst_bytes_dl,
                                        nia_stat.os_inst_bytes_ul,
                                        nia_stat.os_total_bytes_dl,
                                        nia_stat.os_total_bytes_ul);
                                SendToDML(nia_result);
                                LogTrace(LOG_D, TAG, "" + nia_result);

                                // Slow start ends at the first sample where elapsed time reaches
                                // the configured span. With 3000 ms configured, a sample at 3001
                                // ms records 3001 as stat.slow_start_msec and negates the plan
                                // value, which the real-byte and real-time checks read.
                                if (nia_plan.slow_start_msec > 0) {
                                    if (traffic_time_msec >= nia_plan.slow_start_msec) {
                                        nia_stat.slow_start_msec = nia_stat.total_msec;
                                        nia_plan.slow_start_msec = -nia_plan.slow_start_msec; // negative-mean slowstart complete
                                    }
                                }

                                // Buffer sizes are logged only for sessions that still have a TCP
                                // socket; UDP sessions add nothing.
                                String str_tcpsockbuf_rxwin = "", str_tcpsockbuf_txwin = "";
                                for( int i = 0 ; i < nia_plan.session_cnt; i++ ){
                                    if (nia_session[i].mTcpSock != null) {
                                        str_tcpsockbuf_rxwin += "/" + nia_session[i].mTcpSock.getReceiveBufferSize();
                                        str_tcpsockbuf_txwin += "/" + nia_session[i].mTcpSock.getSendBufferSize();
                                    }
                                }
                                LogTrace(LOG_V, TAG, "TCP socket buffer size : Rx=" + str_tcpsockbuf_rxwin + ", Tx=" + str_tcpsockbuf_txwin);
                            }

                            // The run succeeds once elapsed time exceeds traffic_time_msec, so a
                            // 10 s plan ends after more than 10,000 ms. It sends the "success"
                            // result and the SUCCESS event before falling through to the finish
                            // steps below.
                            if (traffic_time_msec > (nia_plan.traffic_time_msec)) {
                                LogTrace(LOG_D, TAG, "Trafic Time 만료 : " + traffic_time_msec + " (" + last_check_tick + " to " + check_tick + ")");
                                NIA_CallResult("success");
                                nia_plan.b_traffic_timeout = true;
                                SendMessage(Iperf3CallManager.MESSAGE_TYPE__EVENT, Iperf3CallManager.CALL_STATE__TEST_SUCCESS);
                            } else if (nia_plan.b_test_stopped == false) {
                                try {
                                    sleep(1);
                                    continue;
                                } catch (InterruptedException ex) {
                                    // a stop or a new test interrupts: the run ends here
                                }
                            }

                            // This event carries arg2 0, which m_Handler treats as a result to
                            // send unless is_nia_tp_test is set.
                            SendMessage(Iperf3CallManager.MESSAGE_TYPE__EVENT, Iperf3CallManager.CALL_STATE__TEST_FINISHED);
                            // Setting the stop flag with b_traffic_timeout lets TxRx exception
                            // handlers treat their failing I/O as a normal end rather than a
                            // socket timeout.
                            nia_plan.b_test_stopped = true;
                            LogTrace(LOG_D, TAG, "정해진 시간동안 전송 종료");
                            break;
                        } // end of while-loop

                    } finally {
                        // Close -- Not using Socket
                        NIA_CloseSocket(2); // using nia_session[]
                    }
                }
            } catch (Exception ex) {
                // Any exception outside the inner handlers is logged, and the thread still goes on
                // to stop and close the sessions.
                LogTrace(LOG_D, TAG, "Exception=" + ex.toString());
            }

            // Stop
            NIA_stop();

            // end
            NIA_CloseSocket(3); // using nia_session[]
        }
    }



    /**
     * Seven big-endian ints, 28 bytes, written once on each TCP session right after it connects.
     * Only mode is changed before sending: 1 for upload, 2 otherwise.
     */
    public static class NIA_ClientHdr {
        public int flags = 0;
        public int numThreads = 1;      // session number
        public int port = 5001;
        public int bufferLen = 0;
        public int winband = 0;
        public int amount = 1024;
        public int mode = 0; // 1:UL, 2:DL

        public byte[] toByte() {
            // ByteBuffer defaults to big-endian order, so mode 2 is sent as bytes 00 00 00 02.
            ByteBuffer buf = ByteBuffer.wrap(new byte[28]); //7 * 4 byte
            buf.putInt(flags);
            buf.putInt(numThreads);
            buf.putInt(port);
            buf.putInt(bufferLen);
            buf.putInt(winband);
            buf.putInt(amount);
            buf.putInt(mode);
            return buf.array();
        }
    }

    public static class NIA_plan {
        public InetAddress dest = null;
        public String server_ip = "";
        public int server_port = -1;

        /**
         * NIA_start passes 0 for the setup time; only the traffic time ends a run.
         */
        public int setup_time_msec = 0;
        public int traffic_time_msec = 0;
        public int udp1_tcp2 = 2;        // 1:udp  2:tcp
        public int ul1_dl2_sim3 = 2;     // 1:ul  2:dl  3:simul
        public int session_cnt = 1;   // session number
        /**
         * Positive means slow start is pending, negative that it has finished, and 0 that none is
         * set; NIA_setplan sets it again from seconds at each start.
         */
        public int slow_start_msec = 0;  // 0:no (negative mean slowstart_complete success)
        ////
        public int TcpSoTimeout = 2000;

        /**
         * Defaults used off cellular networks; a cellular run overwrites them, and the new values
         * stay for later runs.
         */
        public int bufsize_dl = 10000000;
        public int bufsize_ul = 4000;
        ////
        private boolean b_test_stopped = false;
        private boolean b_traffic_timeout = false;
        private boolean b_socket_timeout = false;
        ////
        public static final int ERROR_CODE_SOCK_CONNECTION      = 16; // SOCK_CONNECT_ERR
        public static final int ERROR_CODE_SOCK_TIMEOUT_RX_TREAD= 32;   // CASE-2 : Rx-Thread timeout
        public static final int ERROR_CODE_SOCK_TIMEOUT_TX_TREAD= 64;   // CASE-2 : Tx-Thread timeout
        /**
         * Zero means no error. NIA_CloseSocket reads one more byte from a download stream only
         * while it is zero.
         */
        public int mErrorCode = 0;
        /**
         * Set once any sampled second shows non-zero bytes in the monitored direction.
         */
        public boolean mHasTcpLen = false;
    }


    private class NIA_stat
    {
        /**
         * tick_start is set by NIA_start; the setup and traffic ticks are set by NIA_Thread from
         * elapsedRealtime.
         */
        long tick_start;
        long tick_setup_start, tick_setup_success, tick_setup_fail;
        long tick_traffic_start, tick_report_last;

        public long slow_start_msec;    // slow-start is complete -> real_msec is positive value
        public int is_slow_start_period;// 0:no, 1:yes
        public int session_cnt;      // session number
        public long inst_msec;          // 1초 단위 진행 (예: 1001)
        public long inst_bytes_dl;      // 1초 단위 (예: 65535)
        public long inst_bytes_ul;      // 1초 단위 (예: 4096)
        public long total_msec;         // 측정 시작 후 항상 증가 (real_msec + slow_start_msec 임)
        public long total_bytes_dl;     // 측정 시작 후 항상 증가
        public long total_bytes_ul;     // 측정 시작 후 항상 증가
        /**
         * -1 while slow start is pending, otherwise milliseconds of traffic after slow start.
         */
        public long real_msec;
        public long real_bytes_dl;
        public long real_bytes_ul;
        /**
         * Taken from Utils.getUidRxBytesStats and getUidTxBytesStats for the app's uid, as
         * per-sample and since-start deltas.
         */
        public long os_inst_bytes_dl;
        public long os_inst_bytes_ul;
        public long os_total_bytes_dl;
        public long os_total_bytes_ul;
        /**
         * Rates stay -1 until an interval of non-zero length has been measured.
         */
        public long inst_bps_dl;
        public long inst_bps_ul;
        public long total_avg_bps_dl;
        public long total_avg_bps_ul;
        public long real_avg_bps_dl;
        public long real_avg_bps_ul;

        public NIA_stat() {
            Clear();
        }
        /**
         * Resets counters to 0 and rates to -1, so a result sent before the first sample reports
         * -1 rates and zero bytes.
         */
        public void Clear() {
            tick_start = 0;
            tick_setup_start = tick_setup_success = tick_setup_fail = 0;
            tick_traffic_start = tick_report_last = 0;

            slow_start_msec = 0;
            is_slow_start_period = 0;
            session_cnt = 0;
            inst_msec = 0;
            inst_bytes_dl = 0;
            inst_bytes_ul = 0;

            total_msec = 0;
            total_bytes_dl = 0;
            total_bytes_ul = 0;

            real_msec = 0;
            real_bytes_dl = 0;
            real_bytes_ul = 0;

            os_inst_bytes_dl = 0;
            os_inst_bytes_ul = 0;
            os_total_bytes_dl = 0;
            os_total_bytes_ul = 0;

            inst_bps_dl = -1;
            inst_bps_ul = -1;
            total_avg_bps_dl = -1;
            total_avg_bps_ul = -1;

            real_avg_bps_dl = -1;
            real_avg_bps_ul = -1;
        }
    };

    /**
     * State of one session: its socket, streams or UDP packets, buffers, and counters. The TxRx
     * thread writes the counters and the monitor reads them.
     */
    private class NIA_Session { // nia session
        private Thread txrx_thread = null;

        private Socket mTcpSock = null;
        private DatagramSocket mUdpSock = null;
        private DatagramPacket mUdpSndPkt = null;
        private DatagramPacket mUdpRcvPkt = null;
        /**
         * Holds the UDP payload fields id, sec, usec and echo; toByte serialises them for each
         * send.
         */
        private PingEchoPacketBuilder.NdmUdpDatagram mUdpData = null;
        private OutputStream mOsWriter = null;
        private InputStream mInReader = null;
        private NIA_ClientHdr mClientHdr = null;

        private byte[] buf_ul = null;
        private byte[] buf_dl = null;
        /**
         * Running byte counts written by this session's TxRx thread and summed by NIA_Thread each
         * second.
         */
        private long bytes_tx = 0;
        private long bytes_rx = 0;

        public NIA_Session() {
            mUdpData = new PingEchoPacketBuilder.NdmUdpDatagram();
        }
    };

    // with using nia_session[]
    private void NIA_CloseSocket(final int case_num)
    {
        // case_num appears only in the log and names the caller: 2 after monitoring, 3 at thread
        // end, 4 before creating sockets, 6 when no session is ready, 8 on zero-traffic timeout.
        // Every session's thread is interrupted and dropped, then TCP and UDP sockets are shut
        // down and closed.
        LogTrace(LOG_D, TAG, "NIA_CloseSocket(" + case_num + ") begin - nia_session=" + ((nia_session == null) ? "null" : "exist") + ", nia_session.length=" + ((nia_session == null) ? -1 : nia_session.length) + ", tick=" + SystemClock.elapsedRealtime());


        boolean bSocketCloseSuccess = false;
        if (nia_session != null) {
            for (int i = 0; i < nia_session.length; i++) {
                // Clearing the reference also ends the TxRx loop, whose condition checks for a
                // non-null thread, even when the interrupt is swallowed.
                if (nia_session[i].txrx_thread != null) {
                    try {
                        nia_session[i].txrx_thread.interrupt();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    nia_session[i].txrx_thread = null;
                }

                ////
                if (nia_session[i].mTcpSock != null) {
                    if (nia_session[i].mInReader != null) {
                        try {
                            // A download with no error reads one more byte before closing. The
                            // read blocks until a byte, end of stream or the 2000 ms read timeout,
                            // and any exception is ignored.
                            if ((nia_plan.ul1_dl2_sim3 == 2) && (nia_plan.mErrorCode == 0)) {
                                nia_session[i].mInReader.read(); // Case-1
                            }
                            nia_session[i].mInReader.close();    // Case-2
                        } catch (Exception ex) {
                        }
                        nia_session[i].mInReader = null;
                    }

                    if (nia_session[i].mOsWriter != null) {
                        try {
                            nia_session[i].mOsWriter.close();
                        } catch (Exception ex) {
                        }
                        nia_session[i].mOsWriter = null;
                    }

                    ////
                    int nTryLimit = 100;
                    int nTryCount = 0;

                    ////
                    try {
                        while ((nia_session[i].mTcpSock != null) && (nia_session[i].mTcpSock.isConnected()) && (!nia_session[i].mTcpSock.isOutputShutdown())) {
                            if (nTryCount >= nTryLimit) {
                                break;
                            }
                            nTryCount++;
                            try {
                                nia_session[i].mTcpSock.shutdownOutput();
                            } catch(SocketException se) {
                                break;
                            }
                        }
                    } catch (Exception ex) {
                    }
                    // Each step overwrites the success flag; it appears only in the error log
                    // written when a step needed more than one attempt.
                    bSocketCloseSuccess = (nia_session[i].mTcpSock != null) && nia_session[i].mTcpSock.isOutputShutdown();
                    if (nTryCount > 1) {
                        LogTrace(LOG_E, TAG, "TcpSock[" + i + "](output) close - tried " + nTryCount + " times - CloseSuccess=" + bSocketCloseSuccess);
                    }

                    ////
                    nTryCount = 0;
                    try {
                        while ((nia_session[i].mTcpSock != null) && (nia_session[i].mTcpSock.isConnected()) && (!nia_session[i].mTcpSock.isInputShutdown())) {
                            if (nTryCount >= nTryLimit) {
                                break;
                            }
                            nTryCount++;
                            try {
                                nia_session[i].mTcpSock.shutdownInput();
                            } catch(SocketException se) {
                                break;
                            }
                        }
                    } catch (Exception ex) {
                    }
                    bSocketCloseSuccess = (nia_session[i].mTcpSock != null) && nia_session[i].mTcpSock.isInputShutdown();
                    if (nTryCount > 1) {
                        LogTrace(LOG_E, TAG, "TcpSock[" + i + "](input) close - tried " + nTryCount + " times - CloseSuccess=" + bSocketCloseSuccess);
                    }

                    ////
                    nTryCount = 0;
                    while ((nia_session[i].mTcpSock != null) && (!nia_session[i].mTcpSock.isClosed())) {
                        if (nTryCount >= nTryLimit) {
                            break;
                        }
                        nTryCount++;
                        try {
                            nia_session[i].mTcpSock.close();
                        } catch (Exception ignored) {
                        }
                    }
                    bSocketCloseSuccess = (nia_session[i].mTcpSock != null) && nia_session[i].mTcpSock.isClosed();
                    if (nTryCount > 1) {
                        LogTrace(LOG_E, TAG, "TcpSock[" + i + "] close - tried " + nTryCount + " times - CloseSuccess=" + bSocketCloseSuccess);
                    }
                    ////

                    nia_session[i].mTcpSock = null;
                } else {
                    // Without a TCP socket, any streams left over are still closed the same way.
                    if (nia_session[i].mInReader != null) {
                        try {
                            if ((nia_plan.ul1_dl2_sim3 == 2) && (nia_plan.mErrorCode == 0)) {
                                nia_session[i].mInReader.read(); // Case-1
                            }
                            nia_session[i].mInReader.close();    // Case-2
                        } catch (Exception ex) {
                        }
                        nia_session[i].mInReader = null;
                    }

                    if (nia_session[i].mOsWriter != null) {
                        try {
                            nia_session[i].mOsWriter.close();
                        } catch (Exception ex) {
                        }
                        nia_session[i].mOsWriter = null;
                    }
                }
                ////

                if (nia_session[i].mUdpSock != null) {
                    try {
                        // UDP sockets are disconnected and closed, and their packets dropped, so
                        // NIA_CreateSocket builds new ones. An exception leaves those fields as
                        // they were.
                        nia_session[i].mUdpSock.disconnect();
                        nia_session[i].mUdpSock.close();

                        nia_session[i].mUdpSock = null;
                        nia_session[i].mUdpSndPkt = null;
                        nia_session[i].mUdpRcvPkt = null;
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        LogTrace(LOG_D, TAG, "NIA_CloseSocket(" + case_num + ") end - tick=" + SystemClock.elapsedRealtime());
    }

    private void NIA_start() {
        // Ends the previous run first, joining its thread, so two runs never share nia_session.
        NIA_stop();

        int test_timeout_sec = Global.Iperf3Info.testTime;
        String server_ip = Global.Iperf3Info.serverIP;
        int server_port = Global.Iperf3Info.port;
        int udp1_tcp2 = Global.Iperf3Info.isUseUdp ? 1 : 2;
        // Maps the view's direction to the NIA mode: BIDIR→3, UL→1, anything else→2.
        int ul1_dl2_sim3 = (Global.Iperf3Info.dir == IPERF_DIR_BIDIR) ? 3 : ((Global.Iperf3Info.dir == IPERF_DIR_UL) ? 1 : 2);
        // Taken from multiSession directly, which the IPERFMS command clamps to at least 1.
        int session_cnt = Global.Iperf3Info.multiSession;
        int slow_start_sec = Global.Iperf3Info.isUseSlowStart ? Global.Iperf3Info.slowStartSec : 0;

        NIA_setplan(0, test_timeout_sec, server_ip, server_port, udp1_tcp2, ul1_dl2_sim3, session_cnt, slow_start_sec);

        // Stats are cleared before the new thread starts, so no sample of an earlier run leaks
        // into the first report.
        nia_stat.Clear();
        nia_stat.tick_start = SystemClock.elapsedRealtime();
        nia_thread = new NIA_Thread();
        nia_thread.start();
    }

    private void NIA_stop() {
        // Setting the flag lets the monitoring loop finish even if the interrupt is missed. Called
        // from the main thread, join blocks it until the old run has closed its sockets.
        nia_plan.b_test_stopped = true;
        Thread old = nia_thread;
        if (old != null) {
            try {
                old.interrupt();
                if (old != Thread.currentThread()) old.join();	// a new test starts once the old one has ended
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            nia_thread = null;
        }
    }

    private void NIA_setplan(int setup_time_sec, int traffic_time_sec, String targetIp, int targetPort, int udp1_tcp2, int mode, int session_cnt, int slow_start_sec) {
        // Seconds become milliseconds, so a 10 s test becomes 10,000 ms.
        LogTrace(LOG_D, TAG, "NIA_setplan(setuptime=" + setup_time_sec + ", traffic_time=" + traffic_time_sec + ", server_ip=" + targetIp + ", server_port=" + targetPort + ", udp1_tcp2=" + udp1_tcp2 + ", ul1_dl2_sim3=" + mode + ", session_cnt=" + session_cnt + ", slow_start_sec=" + slow_start_sec);

        nia_plan.setup_time_msec = setup_time_sec * 1000;
        nia_plan.traffic_time_msec = traffic_time_sec * 1000;
        nia_plan.server_ip = targetIp;
        nia_plan.server_port = targetPort;
        nia_plan.udp1_tcp2 = udp1_tcp2;
        nia_plan.ul1_dl2_sim3 = mode;
        nia_plan.session_cnt = session_cnt;
        nia_plan.slow_start_msec = slow_start_sec * 1000;

        try {
            // A hostname may need a DNS lookup on the calling thread; a literal address is parsed
            // without one. On failure dest keeps its previous value and only the trace is printed.
            nia_plan.dest = InetAddress.getByName(nia_plan.server_ip);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }

    /**
     * Final result line with the same field layout as the per-second report, but with
     * instantaneous fields fixed at -1 and the slow-start field holding the measured span instead
     * of a flag. The result word becomes a trailing code: success 1, incomplete 2, fail 3, drop 4,
     * etc 5, anything else -1.
     */
    private void NIA_CallResult(final String result)
    {
        // result string 만들기
        String nia_result = Global.IperfStr.EIPERFCR_NIA + //log tag
                String.format(Locale.ROOT, "/28/%s/%s/%s/%d/%d/%d/%d/%d/%d/%d/%d/%d/%d/%d/%d/%d/%d/%d/%d/%d/%d/%d/%d/%d/%d",
                        "NIA_TPTEST",   // test-plan
                        nia_plan.udp1_tcp2 == 1 ? "UDP" : "TCP",
                        nia_plan.ul1_dl2_sim3 == 1 ? "UL" : "DL",
                        nia_stat.session_cnt,   // session-count
                        nia_stat.tick_setup_success > 0 ? (nia_stat.tick_setup_success - nia_stat.tick_setup_start) : -1,    // time for socket-connection
                        nia_stat.slow_start_msec,
                        -1,
                        -1,
                        -1,
                        nia_stat.total_msec,  // Last indicated total-msec
                        nia_stat.total_bytes_dl, // Last indicated total-bytes-dl
                        nia_stat.total_bytes_ul, // Last indicated total-bytes-ul
                        nia_stat.real_msec,      // Last indicated real-msec
                        nia_stat.real_bytes_dl,  // Last indicated real-bytes-dl
                        nia_stat.real_bytes_ul,  // Last indicated real-bytes-ul
                        -1,
                        -1,
                        nia_stat.total_avg_bps_dl, // Last indicated total-avg-bps-dl
                        nia_stat.total_avg_bps_ul, // Last indicated total-avg-bps-ul
                        nia_stat.real_avg_bps_dl,  // Last indicated real-avg-bps-dl
                        nia_stat.real_avg_bps_ul,  // Last indicated real-avg-bps-ul
                        nia_stat.os_inst_bytes_dl,
                        nia_stat.os_inst_bytes_ul,
                        nia_stat.os_total_bytes_dl,
                        nia_stat.os_total_bytes_ul
                );


        if (Utils.StringEqualsIgnoreCase(result, "success")) {
            nia_result += "/1";  //result : 1 at success
            SendToDML(nia_result);
        } else if (Utils.StringEqualsIgnoreCase(result, "incomplete")) {
            nia_result += "/2";  //result : 2 at incomplete
            SendToDML(nia_result);
        } else if (Utils.StringEqualsIgnoreCase(result, "fail")) {
            nia_result += "/3";  //result : 3 at fail
            SendToDML(nia_result);
        } else if (Utils.StringEqualsIgnoreCase(result, "drop")) {
            nia_result += "/4";  //result : 4 at drop
            SendToDML(nia_result);
        } else if (Utils.StringEqualsIgnoreCase(result, "etc")) {
            nia_result += "/5";  //result : 5 at etc
            SendToDML(nia_result);
        } else {
            nia_result += "/-1";  //result : -1 at noresult
            SendToDML(nia_result);
        }
        LogTrace(LOG_D, TAG, nia_result);
    }

    /**
     * Opens sockets for every session, connects TCP sessions one after another, then writes the
     * header or the first datagram. Per-session connect failures are logged and swallowed; those
     * sessions simply do not count as ready. It returns the connection phase length in nanoseconds
     * and throws SocketException when no session is ready.
     */
    private float NIA_CreateSocket(int udp1_tcp2, int ul1_dl2_sim3, String targetIp, int targetPort) throws Exception {
        LogTrace(LOG_D, TAG, "NIA_CreateSocket(" + ul1_dl2_sim3 + ", " + targetIp + ", " + targetPort + ")");

        try {
            // sock clear
            NIA_CloseSocket(4); // using nia_session[]

            // Constructing the address with a hostname resolves it at this point, on the calling
            // thread.
            InetSocketAddress addr = new InetSocketAddress(nia_plan.server_ip, nia_plan.server_port);


            ////
            // create-socket
            for (int idx = 0; idx < nia_plan.session_cnt; idx++) {
                if (udp1_tcp2 == 2) { // tcp
                    nia_session[idx].mTcpSock = new Socket();
                    if (nia_session[idx].mTcpSock != null) {
                        // Reads time out after TcpSoTimeout, small writes go out at once, and
                        // bandwidth is preferred. Linger 0 makes close drop the connection without
                        // waiting for unsent data.
                        nia_session[idx].mTcpSock.setSoTimeout(nia_plan.TcpSoTimeout);
                        nia_session[idx].mTcpSock.setTcpNoDelay(true);
                        nia_session[idx].mTcpSock.setPerformancePreferences(0, 0, 2); //Performance preference setup
                        nia_session[idx].mTcpSock.setSoLinger(true, 0);
                        nia_session[idx].mTcpSock.setTrafficClass(IPTOS_THROUGHPUT);
                    } else {
                        LogTrace(LOG_D, TAG, "Socket creation failed !!!");
                    }
                } else {
                    // udp
                    nia_session[idx].mUdpSock = new DatagramSocket();
                    nia_session[idx].mUdpSock.setTrafficClass(IPTOS_THROUGHPUT);
                }
            } //for


            ////
            // tcp-connection, socket-establish
            final long tick_begin = System.nanoTime();

            for (int idx = 0; idx < nia_plan.session_cnt; idx++) {
                if (udp1_tcp2 == 2) { // tcp
                    if (nia_session[idx].mTcpSock != null) {
                        try {
                            LogTrace(LOG_D, TAG, "connect - trying... to port " + nia_plan.server_port);
                            // Each connect waits up to 20 s, one session at a time, so four
                            // unreachable sessions can take up to 80 s.
                            nia_session[idx].mTcpSock.connect(addr, 20000);
                            LogTrace(LOG_D, TAG, "connect - done");
                        } catch (IOException ex) {
                            LogTrace(LOG_I, TAG, "connect - IOException : " + ex.toString());
                        } catch (Exception ex) {
                            LogTrace(LOG_I, TAG, "connect - Exception : " + ex.toString());
                        }
                    } else {
                        LogTrace(LOG_D, TAG, "TCP socket connection - skipped because TCP socket is NULL !!!");
                        continue;
                    }
                } else {
                    // udp
                    nia_session[idx].mUdpSndPkt = new DatagramPacket(nia_session[idx].buf_ul, nia_session[idx].buf_ul.length, addr);
                    nia_session[idx].mUdpRcvPkt = new DatagramPacket(nia_session[idx].buf_dl, nia_session[idx].buf_dl.length, addr);

                    long tick_send = SystemClock.elapsedRealtime();
                    nia_session[idx].mUdpData.id = 0;
                    // The first datagram has id 0 and a timestamp split from elapsedRealtime: a
                    // tick of 12,345,678 ms gives sec 12345 and usec 678000.
                    nia_session[idx].mUdpData.sec = (int) (tick_send / 1000);
                    nia_session[idx].mUdpData.usec = (int) (tick_send % 1000) * 1000;
                    nia_session[idx].mUdpData.echo = 0;
                }
            }

            // elapsed time of the connection phase in nanoseconds
            float sock_dt = (float) (System.nanoTime() - tick_begin);

            ////
            // data-exchange, counting the sessions that are ready
            int ok_cnt = 0;
            // A TCP session counts as ready only if connected; it then gets its streams and sends
            // the header. A UDP session counts once its first datagram is sent.
            for (int idx = 0; idx < nia_plan.session_cnt; idx++) {
                if (udp1_tcp2 == 2) { // tcp
                    if ((nia_session[idx].mTcpSock != null) && nia_session[idx].mTcpSock.isConnected()) {
                        ok_cnt++;
                        nia_session[idx].mOsWriter = nia_session[idx].mTcpSock.getOutputStream();
                        nia_session[idx].mInReader = nia_session[idx].mTcpSock.getInputStream();

                        nia_session[idx].mClientHdr.mode = (nia_plan.ul1_dl2_sim3 == 1) ? 1 : 2; // 1:ul  2:dl
                        nia_session[idx].mOsWriter.write(nia_session[idx].mClientHdr.toByte());
                        nia_session[idx].mOsWriter.flush();
                    }
                } else {
                    // udp
                    ok_cnt++;
                    // setData swaps the packet's buffer for the datagram bytes; later upload sends
                    // do the same, so UDP sends carry the datagram, not buf_ul.
                    nia_session[idx].mUdpSndPkt.setData(nia_session[idx].mUdpData.toByte());
                    nia_session[idx].mUdpSock.send(nia_session[idx].mUdpSndPkt);

                }
            }

            // With no ready session the error code is set and everything is closed before
            // throwing; NIA_Thread then reports "fail".
            if (ok_cnt < 1) {
                nia_plan.mErrorCode = NIA_plan.ERROR_CODE_SOCK_CONNECTION;
                NIA_CloseSocket(6);
                throw new SocketException("no session connected");
            }

            LogTrace(LOG_D, TAG, "NIA_CreateSocket() end");
            return sock_dt;
        } catch (SocketException ex) {
            LogTrace(LOG_D, TAG, "NIA_CreateSocket SocketException=" + ex.toString());
            ex.printStackTrace();
            throw ex;
        } catch (IOException ex) {
            LogTrace(LOG_D, TAG, "NIA_CreateSocket IOException=" + ex.toString());
            ex.printStackTrace();
            throw ex;
        }

    }

    /**
     * One thread per session that moves data until its reference in nia_session is cleared or it
     * is interrupted. Each pass sends one datagram or buffer, or receives once, and adds the byte
     * count to the session's counters.
     */
    private void NIA_TxRx_Thread(final int sessionIdx) //nia session index
    {
        // The reference is stored before start, so the new thread's first loop check sees it
        // non-null.
        nia_session[sessionIdx].txrx_thread = new Thread(new Runnable() {
            public void run() {
                LogTrace(LOG_D, TAG, "NIA_TxRx_Thread[" + sessionIdx + "] Begin");
                while ((nia_session[sessionIdx].txrx_thread != null) && (!nia_session[sessionIdx].txrx_thread.isInterrupted())) {
                    try {
                        if (nia_plan.udp1_tcp2 == 1) { // udp
                            if (nia_plan.ul1_dl2_sim3 == 1) { // UL
                                // modify PingEchoPacketBuilder.NdmUdpDatagram and tx
                                long tick_send = SystemClock.elapsedRealtime();
                                // Each datagram gets the next id and a fresh timestamp before it
                                // is serialised.
                                nia_session[sessionIdx].mUdpData.id = nia_session[sessionIdx].mUdpData.id + 1;
                                nia_session[sessionIdx].mUdpData.sec = (int) (tick_send / 1000);
                                nia_session[sessionIdx].mUdpData.usec = (int) (tick_send % 1000) * 1000;
                                nia_session[sessionIdx].mUdpData.echo = 0;

                                nia_session[sessionIdx].mUdpSndPkt.setData(nia_session[sessionIdx].mUdpData.toByte(), 0, nia_session[sessionIdx].mUdpData.toByte().length);
                                nia_session[sessionIdx].mUdpSock.send(nia_session[sessionIdx].mUdpSndPkt);

                                // Counts the datagram's serialised length, not the size of buf_ul.
                                nia_session[sessionIdx].bytes_tx += nia_session[sessionIdx].mUdpData.toByte().length;
                            } else { // DL
                                // No read timeout is set on the UDP socket, so receive waits until
                                // a datagram arrives or the socket is closed; closing makes it
                                // throw.
                                nia_session[sessionIdx].mUdpSock.receive(nia_session[sessionIdx].mUdpRcvPkt);
                                long read_len = nia_session[sessionIdx].mUdpRcvPkt.getLength();

                                if (read_len > 0) {
                                    nia_session[sessionIdx].bytes_rx += read_len;
                                }
                            }
                        } else { // tcp
                            // While the TCP socket is missing or unconnected, the loop repeats
                            // without I/O until the loop condition ends it.
                            if ((nia_session[sessionIdx].mTcpSock == null) || (!nia_session[sessionIdx].mTcpSock.isConnected())) {
                                continue;
                            }

                            if (nia_plan.ul1_dl2_sim3 == 1) { // UL
                                try {
                                    // The whole upload buffer is written and flushed, then counted
                                    // in full.
                                    nia_session[sessionIdx].mOsWriter.write(nia_session[sessionIdx].buf_ul, 0, nia_session[sessionIdx].buf_ul.length);
                                    nia_session[sessionIdx].mOsWriter.flush();
                                    nia_session[sessionIdx].bytes_tx += nia_session[sessionIdx].buf_ul.length;
                                } catch (SocketException ex) {
                                    LogTrace(LOG_I, TAG, "NIA_TxRx_Thread[" + sessionIdx + "].mOsWriter.write() exception = " + ex.toString());
                                    continue;
                                }
                            } else { // DL
                                try {
                                    // A read timeout raises SocketTimeoutException, which is not a
                                    // SocketException, so it reaches the outer handler. End of
                                    // stream returns -1 and is not counted.
                                    long read_len = nia_session[sessionIdx].mInReader.read(nia_session[sessionIdx].buf_dl, 0, nia_session[sessionIdx].buf_dl.length);

                                    if (read_len > 0) {
                                        nia_session[sessionIdx].bytes_rx += read_len;
                                    }
                                } catch (SocketException ex) {
                                    LogTrace(LOG_I, TAG, "NIA_TxRx_Thread[" + sessionIdx + "].mInReader.read exception = " + ex.toString());
                                    continue;
                                }

                            }

                        }
                    } catch (Exception ex) {
                        try {
                            LogTrace(LOG_I, TAG, "NIA_TxRx_Thread[" + sessionIdx + "] exception = " + ex.toString());

                            ///////////////
                            // case-2
                            LogTrace(LOG_D, TAG, "b_test_stopped=" + nia_plan.b_test_stopped + " / b_traffic_timeout=" + nia_plan.b_traffic_timeout + " / b_socket_timeout=" + nia_plan.b_socket_timeout);
                            // At a normal end, with the test stopped and the traffic time reached
                            // without a socket timeout, the error is ignored and the loop
                            // continues until its reference is cleared or it is interrupted.
                            if (nia_plan.b_test_stopped && nia_plan.b_traffic_timeout && !nia_plan.b_socket_timeout) {
                                // Normal termination: keep looping until the thread is interrupted
                                continue;
                            }

                            // After a zero-traffic timeout the error code is set for the
                            // direction. Then, after 100 ms, every session is rebuilt through
                            // NIA_CreateSocket and the error code is cleared on success; a failure
                            // to reconnect ends this thread through the catch below.
                            if (nia_plan.b_socket_timeout) {
                                if (nia_plan.ul1_dl2_sim3 == 1) {
                                    nia_plan.mErrorCode = NIA_plan.ERROR_CODE_SOCK_TIMEOUT_TX_TREAD;
                                } else {
                                    nia_plan.mErrorCode = NIA_plan.ERROR_CODE_SOCK_TIMEOUT_RX_TREAD;
                                }
                            }

                            if (nia_plan.b_socket_timeout) {
                                LogTrace(LOG_D, TAG, "Reconnecting TCP Socket begin - case2");

                                // The flag is cleared before reconnecting so the rebuild runs from
                                // this handler only once per timeout signal.
                                nia_plan.b_socket_timeout = false;
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException ignored) {
                                }

                                LogTrace(LOG_D, TAG, "targetIp=" + nia_plan.server_ip + ", targetPort=" + nia_plan.server_port + ", mode=" + nia_plan.ul1_dl2_sim3);
                                float connTime = NIA_CreateSocket(nia_plan.udp1_tcp2, nia_plan.ul1_dl2_sim3, nia_plan.server_ip, nia_plan.server_port); // using nia_session[]
                                LogTrace(LOG_D, TAG, "connectTime : " + connTime);
                                nia_plan.mErrorCode = 0;

                                LogTrace(LOG_D, TAG, "Reconnecting TCP Socket end - case2");
                            }
                        } catch (Exception e) {
                            LogTrace(LOG_D, TAG, "NIA_TxRx_Thread[" + sessionIdx + "] exception = " + e.toString());
                            break;
                        }
                    }
                } // end of while()
                LogTrace(LOG_D, TAG, "NIA_TxRx_Thread[" + sessionIdx + "] End");
            } // end of run()
        });
        // Started as soon as it is created; NIA_Thread calls this once per session after all
        // connections are made.
        nia_session[sessionIdx].txrx_thread.start();
    }
}
