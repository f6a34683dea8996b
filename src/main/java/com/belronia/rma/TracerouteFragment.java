/*
 * Runs traceroute against a list of hosts kept in the shared Global.TracerouteInfo settings, and
 * shows those settings in a form. Text commands change the settings or start and stop a run. They
 * arrive either through a broadcast receiver or from the buttons, and all pass through
 * analysisMessageProcess. A start command resets the sequence index and calls checkStartPlan,
 * which builds a traceroute command line for the host at that index and hands it to TraceRoute.
 * TraceRoute reports back through mTracerouteHandler, and each finished host moves the index on
 * and starts the next one. Progress and output are sent out as broadcasts by sendBluetooth.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.belronia.SetTestInfo.SetTracerouteInfoActivity;
import com.belronia.module.ExLog;
import com.belronia.module.Global;
import com.belronia.module.TraceRoute;
import com.belronia.module.Utils;

public class TracerouteFragment extends Fragment {
    public final String TAG = "TracerouteFragment";

    protected float xAtDown;
    protected float xAtUp;
    protected float yAtDown;
    protected float yAtUp;
    protected float draw_value = 200;
    private TextView mStateTv;
    private TextView mIpTv;
    private TextView mPlanTypeTv;
    private TextView mPortTv;
    private TextView mIPv6Tv;
    private TextView mDFBTv;
    private TextView mMaxTtlTv;
    private TextView mNqueriesTv;
    private TextView mSqueriesTv;
    private TextView mWaitTimeTv;
    private TextView mGatewayTv;
    private TextView mBypassRoutingTv;
    private TextView mResultTv;
    private Button mStartBtn = null;
    private Button mStopBtn = null;
    private Button btn_setting = null;

    private TraceRoute_BR mReceiver = null;

    /**
     * Compared against Global.TracerouteInfo.TYPE. The display shows any value other than UDP or
     * TCP as "ICMP", while checkStartPlan adds no protocol flag for any value other than TCP or
     * ICMP.
     */
    public static final int PLAN_TYPE_UDP            = 0x0000;
    public static final int PLAN_TYPE_TCP            = 0x0001;
    public static final int PLAN_TYPE_ICMP           = 0x0002;

    private TraceRoute mTraceroute;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The receiver is registered and the handler is set up before the views are bound, so a
        // command broadcast can arrive as soon as this method returns.
        View v = inflater.inflate(R.layout.activity_traceroute, container, false);
        broadcastInit();
        // Utils and the TraceRoute instance share the same handler, so every plan event is
        // delivered to handleMessage below on the thread that created the handler.
        Utils.setTracerouteHandler(mTracerouteHandler);

        mTraceroute = new TraceRoute(mTracerouteHandler);

        setEvent(v);
        setInfoTextView();

        return v;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // The stop flag is set before stopPlan so that a result message arriving afterwards does
        // not make checkStartPlan launch the next host.
        m_bIsStop = true;
        mTraceroute.stopPlan();
        // Failures here, such as the activity being gone or the receiver no longer being
        // registered, are only printed so that teardown can finish.
        try
        {
            getActivity().unregisterReceiver(mReceiver);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void broadcastInit()
    {
        mReceiver = new TraceRoute_BR();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.belronia.FTPClient.TraceRouteActivity");
        // Registered as not exported, so the receiver only gets broadcasts sent from within this
        // app; it is unregistered in onDestroyView.
        ContextCompat.registerReceiver(getActivity(), mReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    public class TraceRoute_BR extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Only this action is handled, and its string extra is passed unchanged as a command
            // to analysisMessageProcess.
            if(intent.getAction().equals("com.belronia.FTPClient.TraceRouteActivity"))
            {
                String strCmd = intent.getStringExtra("com.belronia.FTPClient.TraceRouteActivity_Key");
                analysisMessageProcess(strCmd);
            }
        }
    }

    private void setEvent(View view)
    {
        mStateTv = view.findViewById(R.id.traceroute_state);
        mIpTv = view.findViewById(R.id.traceroute_ip);
        mPlanTypeTv = view.findViewById(R.id.traceroute_plan_type);
        mPortTv = view.findViewById(R.id.traceroute_port);
        mIPv6Tv = view.findViewById(R.id.traceroute_ip_v6);
        mDFBTv = view.findViewById(R.id.traceroute_set_dfb);
        mMaxTtlTv = view.findViewById(R.id.traceroute_max_ttl);
        mNqueriesTv = view.findViewById(R.id.traceroute_nqueries);
        mSqueriesTv = view.findViewById(R.id.traceroute_squeries);
        mWaitTimeTv = view.findViewById(R.id.traceroute_waittime);
        mGatewayTv = view.findViewById(R.id.traceroute_gateway);
        mBypassRoutingTv = view.findViewById(R.id.traceroute_bypass_routing);
        mResultTv = view.findViewById(R.id.traceroute_result);
        mStartBtn = view.findViewById(R.id.btn_traceroute_start);
        mStopBtn = view.findViewById(R.id.btn_traceroute_stop);
        btn_setting = view.findViewById(R.id.btn_traceroute_setting);

        // Every new view starts in the IDLE state with an empty result area, even if a run was
        // going on before.
        mStateTv.setText("IDLE");
        resetReportTextView();

        mStartBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Load a default list of five hosts, then start tracing them in order
                analysisMessageProcess(Global.TracerouteStr.IPC + "5");
                // Each IP command carries "index:host". The IPC command just before it has cleared
                // every slot to "", so slots 5 and up stay empty and the chain stops after index
                // 4.
                analysisMessageProcess(Global.TracerouteStr.IP + "0:www.google.com");
                analysisMessageProcess(Global.TracerouteStr.IP + "1:www.naver.com");
                analysisMessageProcess(Global.TracerouteStr.IP + "2:www.daum.net");
                analysisMessageProcess(Global.TracerouteStr.IP + "3:www.nate.com");
                analysisMessageProcess(Global.TracerouteStr.IP + "4:www.11st.co.kr");
                // START is sent last, so the host list is complete before checkStartPlan reads
                // slot 0.
                analysisMessageProcess(Global.TracerouteStr.START);
            }
        });
        mStopBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // END sets the stop flag and stops the current plan; the next host is not started.
                analysisMessageProcess(Global.TracerouteStr.END);
            }
        });

        btn_setting.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(getActivity(), SetTracerouteInfoActivity.class);
                // The result comes back in onActivityResult, which only saves and redisplays when
                // the activity returns RESULT_OK.
                startActivityForResult(intent, Global.REQUEST_SET_TRACEROUTE_INFO);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==Global.REQUEST_SET_TRACEROUTE_INFO && resultCode==Activity.RESULT_OK)
        {
            saveTracerouteInfo();
            setInfoTextView();
        }
    }

    private void saveTracerouteInfo()
    {
        // Non-empty hosts are stored as one "!"-separated string
        String strTemp = "";
        // Only the first ip_cnt slots are read, and empty slots are dropped. For example, ip =
        // {"a", "", "b"} with ip_cnt 3 is stored as "a!b", so the slot positions are not kept.
        for(int idx = 0; idx < Global.TracerouteInfo.ip_cnt; idx++)
        {
            if(!Global.TracerouteInfo.ip[idx].equals(""))
            {
                if(!strTemp.equals(""))
                    strTemp += "!";
                strTemp += Global.TracerouteInfo.ip[idx];
            }
        }

        SharedPreferences.Editor editor = Utils.mRmaSetting.edit();
        editor.putInt(Global.TracerouteKey.IPC, Global.TracerouteInfo.ip_cnt);
        editor.putString(Global.TracerouteKey.IP, strTemp);
        editor.putInt(Global.TracerouteKey.TYPE, Global.TracerouteInfo.TYPE);
        editor.putInt(Global.TracerouteKey.PORT, Global.TracerouteInfo.port);
        editor.putInt(Global.TracerouteKey.IPV6, Global.TracerouteInfo.ipv6);
        editor.putInt(Global.TracerouteKey.DFB, Global.TracerouteInfo.setDFB);
        editor.putInt(Global.TracerouteKey.MAXTTL, Global.TracerouteInfo.max_ttl);
        editor.putInt(Global.TracerouteKey.NQUERIES, Global.TracerouteInfo.nqueries);
        editor.putInt(Global.TracerouteKey.SQUERIES, Global.TracerouteInfo.squeries);
        editor.putInt(Global.TracerouteKey.WAITTIME, Global.TracerouteInfo.waittime);
        editor.putInt(Global.TracerouteKey.GATEWAY, Global.TracerouteInfo.gateway);
        editor.putInt(Global.TracerouteKey.BYPASSROUTING, Global.TracerouteInfo.bypass_routing);
        // commit writes synchronously, so the settings are on disk before the display is
        // refreshed.
        editor.commit();
    }


    private void setInfoTextView()
    {
        // Only the first host is shown here. While a run is in progress, checkStartPlan replaces
        // it with the host currently being traced.
        mIpTv.setText(Global.TracerouteInfo.ip[0]);
        if(Global.TracerouteInfo.TYPE == PLAN_TYPE_UDP)
        {
            mPlanTypeTv.setText("UDP");
        }
        else if(Global.TracerouteInfo.TYPE == PLAN_TYPE_TCP)
        {
            mPlanTypeTv.setText("TCP");
        }
        else
        {
            mPlanTypeTv.setText("ICMP");
        }
        mPortTv.setText(String.valueOf(Global.TracerouteInfo.port));
        if(Global.TracerouteInfo.ipv6 == 0)
        {
            mIPv6Tv.setText("IPv4");
        }
        else
        {
            mIPv6Tv.setText("IPv6");
        }
        mDFBTv.setText(String.valueOf(Global.TracerouteInfo.setDFB));
        mMaxTtlTv.setText(String.valueOf(Global.TracerouteInfo.max_ttl));
        mNqueriesTv.setText(String.valueOf(Global.TracerouteInfo.nqueries));
        mSqueriesTv.setText(String.valueOf(Global.TracerouteInfo.squeries));
        mWaitTimeTv.setText(String.valueOf(Global.TracerouteInfo.waittime));
        mGatewayTv.setText(String.valueOf(Global.TracerouteInfo.gateway));
        if(Global.TracerouteInfo.bypass_routing == 0)
        {
            mBypassRoutingTv.setText("not using");
        }
        else
        {
            mBypassRoutingTv.setText("using");
        }
    }

    private void resetReportTextView()
    {
        mResultTv.setText("");
    }

    /**
     * Each setting command is a prefix followed by a value. An exception from a missing field, a
     * non-numeric value or an out-of-range index is swallowed silently, so the matching setting
     * keeps its old value.
     */
    private void analysisMessageProcess(String msg)
    {
        ExLog.d(msg);
        try
        {
            // For the numeric settings, the value is read as the third ':'-separated field of the
            // whole message.
            String[] strSplit = msg.split(":");
            if(msg.startsWith(Global.TracerouteStr.IPC))
            {
                Global.TracerouteInfo.ip_cnt = Integer.parseInt(strSplit[2]);
                // All slots are cleared, not only the first ip_cnt, so hosts from an earlier list
                // cannot be traced after a new count arrives.
                for(int idx = 0; idx < Global.TracerouteInfo.ip.length; idx++)
                    Global.TracerouteInfo.ip[idx] = "";
            }
            else if(msg.startsWith(Global.TracerouteStr.IP))
            {
                msg = msg.substring(Global.TracerouteStr.IP.length());
                int com_idx = msg.indexOf(":");
                int idx = Integer.parseInt(msg.substring(0, com_idx));
                String ip = msg.substring(com_idx+1);
                // Strip a URL scheme so only the host is passed to traceroute
                if(ip.startsWith("http://") || ip.startsWith("https://"))
                {
                    int double_slash_idx = ip.indexOf("//");
                    ip = ip.substring(double_slash_idx+2);
                }
                // The index is not checked against ip_cnt; an index beyond the array throws, and
                // that exception is swallowed above.
                Global.TracerouteInfo.ip[idx] = ip;
                ExLog.d("idx : " + idx + " / ip : " + Global.TracerouteInfo.ip[idx]);
                mIpTv.setText(Global.TracerouteInfo.ip[0]);
            }
            else if(msg.startsWith(Global.TracerouteStr.TYPE))
            {
                Global.TracerouteInfo.TYPE = Integer.parseInt(strSplit[2]);
                if(Global.TracerouteInfo.TYPE == PLAN_TYPE_UDP)
                {
                    mPlanTypeTv.setText("UDP");
                }
                else if(Global.TracerouteInfo.TYPE == PLAN_TYPE_TCP)
                {
                    mPlanTypeTv.setText("TCP");
                }
                else
                {
                    mPlanTypeTv.setText("ICMP");
                }
            }
            else if(msg.startsWith(Global.TracerouteStr.PORT))
            {
                Global.TracerouteInfo.port = Integer.parseInt(strSplit[2]);
                mPortTv.setText(String.valueOf(Global.TracerouteInfo.port));
            }
            else if(msg.startsWith(Global.TracerouteStr.IPV6))
            {
                Global.TracerouteInfo.ipv6 = Integer.parseInt(strSplit[2]);
                if(Global.TracerouteInfo.ipv6 == 0)
                {
                    mIPv6Tv.setText("IPv4");
                }
                else
                {
                    mIPv6Tv.setText("IPv6");
                }
            }
            else if(msg.startsWith(Global.TracerouteStr.DFB))
            {
                Global.TracerouteInfo.setDFB = Integer.parseInt(strSplit[2]);
                mDFBTv.setText(String.valueOf(Global.TracerouteInfo.setDFB));
            }
            else if(msg.startsWith(Global.TracerouteStr.MAXTTL))
            {
                Global.TracerouteInfo.max_ttl = Integer.parseInt(strSplit[2]);
                mMaxTtlTv.setText(String.valueOf(Global.TracerouteInfo.max_ttl));
            }
            else if(msg.startsWith(Global.TracerouteStr.NQ))
            {
                Global.TracerouteInfo.nqueries = Integer.parseInt(strSplit[2]);
                mNqueriesTv.setText(String.valueOf(Global.TracerouteInfo.nqueries));
            }
            else if(msg.startsWith(Global.TracerouteStr.SQ))
            {
                Global.TracerouteInfo.squeries = Integer.parseInt(strSplit[2]);
                mSqueriesTv.setText(String.valueOf(Global.TracerouteInfo.squeries));
            }
            else if(msg.startsWith(Global.TracerouteStr.WT)){
                Global.TracerouteInfo.waittime = Integer.parseInt(strSplit[2]);
                mWaitTimeTv.setText(String.valueOf(Global.TracerouteInfo.waittime));
            }
            else if(msg.startsWith(Global.TracerouteStr.GW))
            {
                Global.TracerouteInfo.gateway = Integer.parseInt(strSplit[2]);
                mGatewayTv.setText(String.valueOf(Global.TracerouteInfo.gateway));
            }
            else if(msg.startsWith(Global.TracerouteStr.BR))
            {
                Global.TracerouteInfo.bypass_routing = Integer.parseInt(strSplit[2]);
                if(Global.TracerouteInfo.bypass_routing == 0)
                {
                    mBypassRoutingTv.setText("not useing");
                }
                else
                {
                    mBypassRoutingTv.setText("useing");
                }
            }
            else if(msg.equals(Global.TracerouteStr.START))
            {
                m_bIsStop = false;
                // Each start begins again from slot 0, whatever host a previous run stopped at.
                m_nSeqNum = 0;
                checkStartPlan();
            }
            else if(msg.equals(Global.TracerouteStr.END))
            {
                m_bIsStop = true;
                mTraceroute.stopPlan();
            }
        }
        catch(Exception ex)
        {}
    }


    /**
     * Index into Global.TracerouteInfo.ip of the host being traced; it is also the sequence number
     * in every report sent for that host.
     */
    private int m_nSeqNum = 0;
    /**
     * Set by END and by onDestroyView, cleared by START; checkStartPlan will not start a host
     * while it is true.
     */
    private boolean m_bIsStop = false;

    private Handler mTracerouteHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            String str;
            switch (msg.what)
            {
                case Global.MESSAGE_TRACEROUTE_TEST_EVENT: {
                    // test in progress
                    str = msg.getData().getString("message_read_data");
                    // Progress lines are forwarded with the ETRACEROUTETE prefix, and the state
                    // shows TESTING.
                    sendBluetooth(Global.TracerouteStr.ETRACEROUTETE + str);
                    mStateTv.setText("TESTING...");
                    break;
                }
                case Global.MESSAGE_TRACEROUTE_START: {
                    // test started
                    mStateTv.setText("START");
                    // The output area is cleared for each host, so the text accumulated below only
                    // ever holds one host's output.
                    mResultTv.setText("");
                    sendBluetooth(Global.TracerouteStr.ETRACEROUTETSTART + String.valueOf(m_nSeqNum));
                    break;
                }
                case Global.MESSAGE_TRACEROUTE_RESULT: {
                    // test for the current host finished; go on with the next one
                    mStateTv.setText("TEST END");
                    str = msg.getData().getString("message_read_data");
                    // The report looks like prefix + "0:" + data for slot 0. Only after it is sent
                    // is the index moved on and the next host started, which chains the hosts one
                    // after another.
                    sendBluetooth(Global.TracerouteStr.ETRACEROUTERST + String.valueOf(m_nSeqNum) + ":" + str);
                    m_nSeqNum++;
                    checkStartPlan();
                    break;
                }
                case Global.MESSAGE_TRACEROUTE_PRINT_MSG: {
                    // result output
                    str = msg.getData().getString("message_read_data");
                    // A line starting with "#E:END:" is replaced by the banner. When the banner
                    // arrives, all the text gathered for this host is broadcast in one message
                    // with the FTPStr.DB prefix.
                    if(str.startsWith("#E:END:"))
                        str = "========== END ==========";
                    String result = mResultTv.getText().toString() + str;
                    mResultTv.setText(result);
                    if(str.equals("========== END =========="))
                    {
                        sendBluetooth(Global.FTPStr.DB + result);
                    }
                    break;
                }
                case Global.MESSAGE_TRACEROUTE_UI_SET_INFO:
                    // settings changed
                    saveTracerouteInfo();
                    setInfoTextView();
                    break;
            }
        }
    };

    private void checkStartPlan()
    {
        // The chain ends at the end of the array, or at the first empty slot or invalid host; such
        // a host is not skipped. When the stop flag is set, nothing is started either.
        if(m_nSeqNum < Global.TracerouteInfo.ip.length && !Global.TracerouteInfo.ip[m_nSeqNum].equals("") && isValidHost(Global.TracerouteInfo.ip[m_nSeqNum]))
        {
            if(!m_bIsStop)
            {

                String command;
                if(Global.TracerouteInfo.TYPE == PLAN_TYPE_TCP)
                {
                    command = "traceroute -T ";
                }
                else if(Global.TracerouteInfo.TYPE == PLAN_TYPE_ICMP)
                {
                    command = "traceroute -I ";
                }
                else
                {
                    command = "traceroute ";
                }
                if(Global.TracerouteInfo.port > 0 && Global.TracerouteInfo.port != 33434) {
                    command += "-p " + String.valueOf(Global.TracerouteInfo.port) + " ";
                }
                if(Global.TracerouteInfo.ipv6 == 0)
                    command += "-4 ";
                else
                    command += "-6 ";
                if(Global.TracerouteInfo.setDFB == 1)
                {
                    command += "-F ";
                }
                if(Global.TracerouteInfo.waittime != 0 && Global.TracerouteInfo.waittime != 5) {
                    command += "-w " + String.valueOf(Global.TracerouteInfo.waittime) + " ";
                }
                if(Global.TracerouteInfo.gateway != 0) {
                    command += "-g " + String.valueOf(Global.TracerouteInfo.gateway) + " ";
                }
                // When bypass_routing is 1, only -r is added, and the -N, -q and -m values are
                // left out of the command.
                if(Global.TracerouteInfo.bypass_routing == 1) {
                    command += "-r ";
                }
                else
                {
                    if(Global.TracerouteInfo.squeries != 0)
                    {
                        command += "-N " + String.valueOf(Global.TracerouteInfo.squeries) + " ";
                    }
                    if(Global.TracerouteInfo.nqueries != 0) {
                        command += "-q " + String.valueOf(Global.TracerouteInfo.nqueries) + " ";
                    }
                    if(Global.TracerouteInfo.max_ttl != 0)
                    {
                        command += "-m " + String.valueOf(Global.TracerouteInfo.max_ttl) + " ";
                    }
                }
                // The host always goes last, after every option.
                command += Global.TracerouteInfo.ip[m_nSeqNum];
                mTraceroute.startPlan(command, m_nSeqNum);
                // The host shown is the one now being traced.
                mIpTv.setText(Global.TracerouteInfo.ip[m_nSeqNum]);
            }
        }
    }

    /**
     * Hosts may contain only letters, digits and the characters . _ : % -. A leading '-' is
     * refused, so the host cannot be read by traceroute as an option.
     */
    private static boolean isValidHost(String host)
    {
        // Host names, IPv4 and IPv6 literals (with optional zone index) only
        return host.matches("[A-Za-z0-9._:%\\-]+") && !host.startsWith("-");
    }

    /**
     * Sends the text as a broadcast with the FTPClientActivity action and key. If the fragment has
     * no activity, the exception is printed and the message is lost.
     */
    private void sendBluetooth(String msg)
    {
        try
        {
            Intent intent = new Intent();
            intent.setAction("com.belronia.FTPClient.FTPClientActivity");
            intent.putExtra("com.belronia.FTPClient.FTPClientActivity_Key", msg);
            getActivity().sendBroadcast(intent);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
