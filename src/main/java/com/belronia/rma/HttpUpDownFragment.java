/*
 * Runs multi-session HTTP download and upload throughput tests, started either from the fragment's
 * buttons or by string commands that arrive as broadcasts. Process_Message decodes each command.
 * start_dlul resets the per-direction Tinfo and launches one daemon thread per session, running
 * DL_runSession or UL_runSession; each thread has its own OkHttpClient and event listener and adds
 * its bytes into shared atomic totals. A report thread (TP_Thread) polls those totals, broadcasts
 * an instantaneous figure each interval, and posts to a Handler that redraws the views. When it is
 * stopped, or every session has ended, it broadcasts a final result; the Global isTest flags are
 * the stop signal the worker loops check.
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
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.belronia.SetTestInfo.SetHttpDlUlInfoActivity;
import com.belronia.module.Global;
import com.belronia.module.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketException;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.ConnectionPool;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;

/**
 * State is split between instance fields, which are private to this fragment, and the Global
 * settings objects, which the UI, the worker threads, the report thread and other broadcast
 * senders all read and write.
 */
public class HttpUpDownFragment extends Fragment {

    private final String TAG_HTTP = "TAG_HTTP";

    /**
     * Tag used by every worker, listener and report trace sent through LogTrace.
     */
    private final String TAG_HTTP_Debug = "TAG_HTTP_Transfer_Debug";

    /**
     * The view references are all bound in setEvent; they stay null until onCreateView has run,
     * and the Handler dereferences them.
     */
    private EditText vcl_url_dl = null;
    private TextView  vcl_bytesTotal_dl = null, vcl_bytesTotal_Plan_dl = null, vcl_sessionCnt_dl = null,
            vcl_txtTime_dl = null, vcl_mbps_dl = null;
    private EditText vcl_url_ul = null;
    private TextView  vcl_bytesTotal_ul = null, vcl_bytesTotal_Plan_ul = null, vcl_sessionCnt_ul = null,
            vcl_txtTime_ul = null, vcl_mbps_ul = null;
    private Button btn_start_dl = null, btn_start_ul = null, btn_start_dlul = null, btn_setting = null, btn_stop = null;


    private final int IPTOS_LOWCOST    = 0x02;
    private final int IPTOS_RELIABILTY = 0x04;
    private final int IPTOS_THROUGHPUT = 0x08;
    private final int IPTOS_LOWDELAY   = 0x10;

    /**
     * Registered in onCreateView and unregistered in onDestroyView; both calls are skipped when no
     * activity is attached.
     */
    private HTTP_DLUL_BR m_BR_Receiver = null;
    /**
     * The report thread posts bare message codes here, so view updates run on the handler's thread
     * rather than the report thread.
     */
    private HTTP_DLUL_Handler mHandler = new HTTP_DLUL_Handler();
    /**
     * One run-state record per direction, shared by that direction's session threads, its event
     * listeners and the report thread; start_dlul clears both on every start.
     */
    private Tinfo dl = new Tinfo(), ul = new Tinfo();
    /**
     * Both fields are volatile because the UI thread sets them in startReport and stopReport while
     * the report thread reads them on each pass.
     */
    private volatile boolean tp_thread_flag = false;
    private volatile Thread tp_thread = null;
    /**
     * Formats with grouping and three decimals; in a locale that groups with commas, 1234567.5
     * prints as 1,234,567.500, and df_0f prints the same value as 1,234,568.
     */
    private DecimalFormat df_3f = new DecimalFormat("###,###,###,###,###,##0.000");
    private DecimalFormat df_0f = new DecimalFormat("###,###,###,###,###,##0");
    /**
     * Message codes sent with sendEmptyMessage; the Handler picks which direction, and whether it
     * shows an instantaneous or a final view, from these alone.
     */
    private final int MESSAGE_UI_DL_Inst_TP     = 201;
    private final int MESSAGE_UI_UL_Inst_TP     = 202;
    private final int MESSAGE_UI_DL_Result_TP   = 203;
    private final int MESSAGE_UI_UL_Result_TP   = 204;
    public int SESSION_STATE_1TRYING   = 1;
    public int SESSION_STATE_2FAIL     = 2;
    public int SESSION_STATE_3CONNECTED= 3;
    public int SESSION_STATE_4RELEASED = 4;
    /**
     * Step between instantaneous reports, and also the divisor in the instantaneous rate, so the
     * byte difference is assumed to cover exactly this many milliseconds.
     */
    private long REPORT_INTERVAL_MS = 1000;

    /**
     * Inflates the layout, listens for the two command actions, then binds views and click
     * handlers; RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of the receiver.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_httpupdown, container, false);
        m_BR_Receiver = new HTTP_DLUL_BR();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.belronia.FTPClient.HttpDownActivity");
        filter.addAction("com.belronia.FTPClient.HttpUpActivity");
        if(getActivity() != null)
            ContextCompat.registerReceiver(getActivity(), m_BR_Receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        setEvent(v);
        return v;
    }

    /**
     * Stops both directions before removing the receiver, so workers and the report thread see the
     * cleared flags even if the view is gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        stop_dlul(2);
        // Unregistering a receiver that was never registered throws, so the call is wrapped and
        // any error is only printed.
        try {
            if (getActivity() != null && m_BR_Receiver != null)
                getActivity().unregisterReceiver(m_BR_Receiver);
        } catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only the settings screen's request code is handled; on RESULT_OK the buffer sizes and
     * session counts currently in Global are written to preferences.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case Global.REQUEST_SET_HTTP_DLUL_INFO:
                if (resultCode == Activity.RESULT_OK) {
                    saveHttpDlUlInfo();
                }
                break;
        }
    }

    /**
     * Persists only buffer size and session count for both directions; the URLs are saved solely
     * by the MS command branch. apply() commits in the background and returns at once.
     */
    private void saveHttpDlUlInfo() {
        SharedPreferences.Editor smedit = Utils.mRmaSetting.edit();
        smedit.putInt(Global.HTTPDownKey.BUFFERSIZE, Global.HTTPDownInfo.nBufferSize);
        smedit.putInt(Global.HTTPDownKey.SESSIONCOUNT, Global.HTTPDownInfo.nSessionCount);
        smedit.putInt(Global.HTTPUpKey.BUFFERSIZE, Global.HTTPUpInfo.nBufferSize);
        smedit.putInt(Global.HTTPUpKey.SESSIONCOUNT, Global.HTTPUpInfo.nSessionCount);
        smedit.apply();
    }

    /**
     * Sends one string extra under the given action; nothing is sent while detached, and any
     * failure is printed and swallowed so a worker or report thread is never killed by it.
     */
    private void sendBroadcastMessage(String strBroadCast, String name, String value)
    {
        Log.d("sendBroadcastMessage", "value : " + value);
        try {
            Intent intent = new Intent();
            intent.setAction(strBroadCast);
            intent.putExtra(name, value);
            if(getActivity() != null)
                getActivity().sendBroadcast(intent);
        } catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Binds views, prefills them from Global, and routes every button through Process_Message so
     * clicks and broadcast commands share one path.
     */
    private void setEvent(View view){
        vcl_url_dl             = view.findViewById(R.id.httpdlul_url_dl);
        vcl_bytesTotal_dl      = view.findViewById(R.id.httpdlul_bytes_dl);
        vcl_bytesTotal_Plan_dl = view.findViewById(R.id.httpdlul_total_file_size_dl);
        vcl_sessionCnt_dl      = view.findViewById(R.id.httpdlul_sessionCnt_dl);
        vcl_txtTime_dl         = view.findViewById(R.id.httpdlul_txtTime_dl);
        vcl_mbps_dl            = view.findViewById(R.id.httpdlul_mbps_dl);

        vcl_url_ul             = view.findViewById(R.id.httpdlul_url_ul);
        vcl_bytesTotal_ul      = view.findViewById(R.id.httpdlul_bytes_ul);
        vcl_bytesTotal_Plan_ul = view.findViewById(R.id.httpdlul_total_file_size_ul);
        vcl_sessionCnt_ul      = view.findViewById(R.id.httpdlul_sessionCnt_ul);
        vcl_txtTime_ul         = view.findViewById(R.id.httpdlul_txtTime_ul);
        vcl_mbps_ul            = view.findViewById(R.id.httpdlul_mbps_ul);

        btn_start_dl    = view.findViewById(R.id.btn_httpdlul_start_dl);
        btn_start_ul    = view.findViewById(R.id.btn_httpdlul_start_ul);
        btn_start_dlul  = view.findViewById(R.id.btn_httpdlul_start_dlul);
        btn_setting      = view.findViewById(R.id.btn_httpdlul_setting);
        btn_stop        = view.findViewById(R.id.btn_httpdlul_stop);

        // A failure while prefilling is ignored, so the buttons below are still wired.
        try {
            vcl_url_dl.setText(Global.HTTPDownInfo.Url);
            vcl_url_ul.setText(Global.HTTPUpInfo.Url);
            vcl_sessionCnt_dl.setText(String.valueOf(Global.HTTPDownInfo.nSessionCount));
            vcl_sessionCnt_ul.setText(String.valueOf(Global.HTTPUpInfo.nSessionCount));
        } catch (Exception ex){}

        // The edited URL is copied into Global first because the session threads read the URL from
        // Global, not from the view.
        btn_start_dl.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Global.HTTPDownInfo.Url = vcl_url_dl.getText().toString();
                Process_Message(Global.HTTPDownStr.HTPDS);
            }
        });

        btn_start_ul.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Global.HTTPUpInfo.Url = vcl_url_ul.getText().toString();
                Process_Message(Global.HTTPUpStr.HTPUS);
            }
        });

        // Both URLs are copied before the bidirectional start so each direction's threads see the
        // edited address.
        btn_start_dlul.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Global.HTTPDownInfo.Url = vcl_url_dl.getText().toString();
                Global.HTTPUpInfo.Url = vcl_url_ul.getText().toString();
                Process_Message(Global.HTTPBiDirStr.HTPBS);
            }
        });

        // Opens the settings screen; its result is handled in onActivityResult.
        btn_setting.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivityForResult(new Intent(getActivity(), SetHttpDlUlInfoActivity.class), Global.REQUEST_SET_HTTP_DLUL_INFO);
            }
        });

        // Stop sends the bidirectional end command, so both directions halt even if only one was
        // started.
        btn_stop.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Process_Message(Global.HTTPBiDirStr.HTPBE);
            }
        });
    }


    /**
     * Sleeps without throwing; on interruption it returns early and restores the interrupt flag so
     * the caller can still see it.
     */
    private void safeSleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The first matching branch wins, so the order of the checks decides how a message is treated:
     * prefix and contains matches for settings come before the exact-match start and stop
     * commands. Numeric settings are read from the third colon-separated field, so "A:B:5" yields
     * 5; fewer fields or a non-number throw out of this method to the click or receiver that
     * called it.
     */
    private void Process_Message(String strMessage){
        String[] strMessageArr;
        if(strMessage.startsWith(Global.HTTPDownStr.HTPD_INFINITY)){
            strMessageArr = strMessage.split(":");
            // Infinity is on only when the value is exactly 1; any other number turns it off.
            Global.HTTPDownInfo.infinity = Integer.parseInt(strMessageArr[2]) == 1;
        } else if(strMessage.startsWith(Global.HTTPUpStr.HTPU_INFINITY)){
            strMessageArr = strMessage.split(":");
            Global.HTTPUpInfo.infinity = Integer.parseInt(strMessageArr[2]) == 1;
        } else if(strMessage.contains(Global.HTTPDownStr.HTPDURL)){
            // The URL is everything after the first HTPDURL.length() characters, and the view is
            // updated to match.
            Global.HTTPDownInfo.Url = strMessage.substring(Global.HTTPDownStr.HTPDURL.length());
            vcl_url_dl.setText(Global.HTTPDownInfo.Url);
        } else if(strMessage.contains(Global.HTTPUpStr.HTPUURL)){
            Global.HTTPUpInfo.Url = strMessage.substring(Global.HTTPUpStr.HTPUURL.length());
            vcl_url_ul.setText(Global.HTTPUpInfo.Url);
        } else if(strMessage.contains(Global.HTTPDownStr.HTPDBUFSIZE)){
            strMessageArr = strMessage.split(":");
            // Non-positive buffer sizes are ignored, keeping the previous value.
            int nTemp = Integer.parseInt(strMessageArr[2]);
            if(nTemp > 0)
                Global.HTTPDownInfo.nBufferSize = nTemp;
        } else if(strMessage.contains(Global.HTTPUpStr.HTPUBUFSIZE)){
            strMessageArr = strMessage.split(":");
            int nTemp = Integer.parseInt(strMessageArr[2]);
            if(nTemp > 0)
                Global.HTTPUpInfo.nBufferSize = nTemp;
        } else if(strMessage.contains(Global.HTTPDownStr.HTPDSESSION)){
            // The session count is taken as given; with 0, start_dlul creates an empty session
            // array and starts no threads for that direction.
            strMessageArr = strMessage.split(":");
            Global.HTTPDownInfo.nSessionCount = Integer.parseInt(strMessageArr[2]);
        } else if(strMessage.contains(Global.HTTPUpStr.HTPUSESSION)){
            strMessageArr = strMessage.split(":");
            Global.HTTPUpInfo.nSessionCount = Integer.parseInt(strMessageArr[2]);
        } else if(strMessage.contains(Global.HTTPUpStr.HTPUTS)){
            strMessageArr = strMessage.split(":");
            // The upload plan size is parsed as an int, so it is limited to the int range, and it
            // is shown raw without grouping.
            Global.HTTPUpInfo.bytesTotal_Plan = Integer.parseInt(strMessageArr[2]);
            vcl_bytesTotal_Plan_ul.setText(String.format(Locale.ROOT, "%d", Global.HTTPUpInfo.bytesTotal_Plan));
        } else if (strMessage.equals(Global.HTTPDownStr.HTPDS)) {
            saveHttpDlUlInfo();
            stop_dlul(2);
            start_dlul(0);
        } else if (strMessage.equals(Global.HTTPUpStr.HTPUS)) {
            saveHttpDlUlInfo();
            stop_dlul(2);
            start_dlul(1);
        } else if (strMessage.equals(Global.HTTPDownStr.HTPDE)) {
            // Ending one direction clears only its own isTest, but stopReport still ends the
            // report thread, which then sends final reports for every direction that has a start
            // tick.
            stop_dlul(0);
            clearApplicationCache(null);
        }else if (strMessage.equals(Global.HTTPUpStr.HTPUE)) {
            stop_dlul(1);
            clearApplicationCache(null);
        }else if (strMessage.equals(Global.HTTPBiDirStr.HTPBS)) {
            saveHttpDlUlInfo();
            stop_dlul(2);
            start_dlul(2);
        } else if (strMessage.equals(Global.HTTPBiDirStr.HTPBE)) {
            stop_dlul(2);
            clearApplicationCache(null);
        } else if (strMessage.contains(Global.FTPStr.MS)) {
            SharedPreferences.Editor smedit = Utils.mRmaSetting.edit();
            smedit.putString(Global.HTTPDownKey.URL, Global.HTTPDownInfo.Url);
            smedit.putInt(Global.HTTPDownKey.BUFFERSIZE, Global.HTTPDownInfo.nBufferSize);
            smedit.putInt(Global.HTTPDownKey.SESSIONCOUNT, Global.HTTPDownInfo.nSessionCount);
            smedit.putString(Global.HTTPUpKey.URL, Global.HTTPUpInfo.Url);
            smedit.putInt(Global.HTTPUpKey.BUFFERSIZE, Global.HTTPUpInfo.nBufferSize);
            smedit.putInt(Global.HTTPUpKey.SESSIONCOUNT, Global.HTTPUpInfo.nSessionCount);
            smedit.apply();
        } else if (strMessage.equals(Global.FTPStr.ME)) {
            stop_dlul(2);
            clearApplicationCache(null);
        }
    }

    /**
     * Mode 0 is download, 1 is upload, 2 is both. One timestamp is shared so both directions
     * measure from the same instant. Both Tinfo records are cleared even for a one-way run, so the
     * idle direction keeps tick_start 0 and the reporter and the end check skip it.
     */
    private void start_dlul(int idl0ul1_both2)
    {
        long tick_start = SystemClock.elapsedRealtime();
        clearApplicationCache(null);

        dl.clear();
        ul.clear();

        if(idl0ul1_both2==0 || idl0ul1_both2==2)
        {
            Global.HTTPDownInfo.isTest = true;
            dl.tick_start = tick_start;
            dl.tick_begin = tick_start;
            dl.totalBytes.set(0);
            dl.totalBytes_prev.set(0);
            Global.HTTPDownInfo.bytesTotal_Plan = 0;
            Global.HTTPDownInfo.bytesTotal = 0;
            Global.HTTPDownInfo.PrevThroughput = 0;
            Global.HTTPDownInfo.Time = 0;
            Global.HTTPDownInfo.readFileSize = false;
            Global.HTTPDownInfo.nSessionCount_Active = 0;
            // The array is sized from the count at start time; later changes to nSessionCount do
            // not resize it.
            dl.session = new TSession[Global.HTTPDownInfo.nSessionCount];
            for(int i=0; i<Global.HTTPDownInfo.nSessionCount; i++)
            {
               int iSessionIndex = i;
                // The slot is filled before its thread starts, because DL_runSession and the
                // listener constructor look the session up by index.
                dl.session[i] = new TSession();
                dl.session[i].cnt_try = 1;	// busy from its start until it has ended
                // The lambda reads Global.HTTPDownInfo.Url when the thread runs, not when it is
                // created.
                dl.session[i].thread = new Thread(() -> DL_runSession(iSessionIndex, Global.HTTPDownInfo.Url));
                // Daemon threads do not keep the process alive after the fragment's work is
                // abandoned.
                dl.session[i].thread.setDaemon(true);
                dl.session[i].thread.start();
            }
        }

        if(idl0ul1_both2==1 || idl0ul1_both2==2) {
            Global.HTTPUpInfo.isTest = true;
            ul.tick_start = tick_start;
            ul.tick_begin = tick_start;
            ul.totalBytes.set(0);
            ul.totalBytes_prev.set(0);
            Global.HTTPUpInfo.bytesTotal = 0;
            Global.HTTPUpInfo.PrevThroughput = 0;
            Global.HTTPUpInfo.Time = 0;
            Global.HTTPUpInfo.nSessionCount_Active = 0;
            ul.session = new TSession[Global.HTTPUpInfo.nSessionCount];
            for(int i=0;i<Global.HTTPUpInfo.nSessionCount; i++) {
                int iSessionIndex = i;
                ul.session[i] = new TSession();
                ul.session[i].cnt_try = 1;	// busy from its start until it has ended
                ul.session[i].thread = new Thread(() -> UL_runSession(iSessionIndex, Global.HTTPUpInfo.Url));
                ul.session[i].thread.setDaemon(true);
                ul.session[i].thread.start();
            }
        }

        // The report thread starts after all session threads have been launched.
        startReport();
    }

    /**
     * Only clears flags and the report flag, then empties the cache; it neither cancels calls nor
     * joins threads, so each worker exits the next time its loop checks isTest.
     */
    private void stop_dlul(int idl0ul1_both2)
    {
        if(idl0ul1_both2 ==0 || idl0ul1_both2 ==2){
            Global.HTTPDownInfo.isTest = false;
        }
        if(idl0ul1_both2==1 || idl0ul1_both2==2){
            Global.HTTPUpInfo.isTest = false;
        }

        stopReport();
        clearApplicationCache(null);
    }

    /**
     * Recursively deletes files under dir, leaving the directories themselves; null means the
     * activity's cache directory, so the fragment must be attached. A null listing or any other
     * failure ends the sweep silently.
     */
    private void clearApplicationCache(File dir){
        if(dir== null) dir = getActivity().getCacheDir();
        if(dir== null) return;
        File[] children = dir.listFiles();
        try{
            for(int i=0;i<children.length;i++){
                if(children[i].isDirectory()) clearApplicationCache(children[i]);
                else children[i].delete();
            }
        }
        catch(Exception e){}
    }

    /**
     * Connect times out after 30 s; read and write timeouts of 0 disable those limits so long
     * transfers are not cut off. A pool holding 0 idle connections with a 1 ns keep-alive,
     * together with the Connection: close header, means each pass opens a new connection.
     */
    private OkHttpClient buildClient(int idl0ul1, int iSessionIndex, DLUL_EventListener event_listener){
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.SECONDS)
                .writeTimeout(0, TimeUnit.SECONDS)
                .connectionPool(new ConnectionPool(0, 1, TimeUnit.NANOSECONDS))
                .retryOnConnectionFailure(true)
                .eventListener(event_listener);

        return builder.build();
    }

    /**
     * Each pass issues one GET and reads the body to its end or until stopped. Without infinity
     * the loop makes a single attempt, because cnt_try becomes 2 after the first pass whatever its
     * outcome; with infinity it repeats until isTest is cleared. When the last session of the run
     * finishes, it records the total time and bytes.
     */
    private void DL_runSession(int iSessionIndex, String strURL){
        String sessionTag = "DL_Session[" + iSessionIndex + "]";
        LogTrace(4, TAG_HTTP_Debug, sessionTag + " Started");

        TSession session = dl.session[iSessionIndex];

        session.event_listener = new DLUL_EventListener(0, iSessionIndex);
        session.client = buildClient(0, iSessionIndex, session.event_listener);
        session.cnt_try = 1;

        while (Global.HTTPDownInfo.isTest
                && (session.cnt_try <= 1 || Global.HTTPDownInfo.infinity)) {
            // A new request and call are built on each pass, since an OkHttp call can be executed
            // only once.
            session.request = new Request.Builder()
                    .url(strURL)
                    .header("Connection", "close")
                    .addHeader("User-Agent", "Mozilla/5.0 (Android 14; Mobile)...")
                    .get().build();

            session.call = session.client.newCall(session.request);

            try {
                try (Response response = session.call.execute()) {
                    if (!response.isSuccessful()) {
                        response.close();

                        // Only the first failure time is kept; later failures leave it unchanged.
                        if (session.tick_connect_fail == 0)
                            session.tick_connect_fail = SystemClock.elapsedRealtime();

                        session.cnt_fail++;
                        LogTrace(4, TAG_HTTP_Debug,
                                sessionTag + " Response = " + response);
                        // The 1 s pause stops a refusing server from being re-requested in a tight
                        // loop in infinity mode; this path increments cnt_try itself and skips the
                        // increment at the bottom of the loop.
                        safeSleep(1000);
                        session.cnt_try++;
                        continue;
                    }

                    ResponseBody body = response.body();
                    if (body == null) {
                        response.close();
                        session.cnt_try++;
                        continue;
                    }
                    LogTrace(4, TAG_HTTP_Debug,
                            sessionTag + " Response = " + response + " - contentLength="+ body.contentLength());
                    // contentLength is -1 when the server gives no length; only a known length
                    // sets the plan size, and every session overwrites it with its own value,
                    // which the result report later multiplies by the session count.
                    if (body.contentLength() != -1){
                        session.nServerFileSize = body.contentLength();
                        Global.HTTPDownInfo.bytesTotal_Plan = body.contentLength();
                        Global.HTTPDownInfo.readFileSize = true;
                        sendBroadcastMessage("com.belronia.FTPClient.FTPClientActivity", "com.belronia.FTPClient.FTPClientActivity_Key", Global.HTTPDownStr.HTPDTS + Global.HTTPDownInfo.bytesTotal_Plan);
                    }

                    // The class lock serializes updates from all sessions; b_active records that
                    // this session added one, so the finally block removes exactly one.
                    synchronized (Global.HTTPDownInfo.class) { Global.HTTPDownInfo.nSessionCount_Active++; }
                    session.b_active = true;
                    if (session.tick_connect_success == 0)
                        session.tick_connect_success = SystemClock.elapsedRealtime();
                    sendBroadcastMessage("com.belronia.FTPClient.FTPClientActivity", "com.belronia.FTPClient.FTPClientActivity_Key", Global.HTTPDownStr.EHTPDSSC + Global.HTTPDownInfo.nSessionCount_Active);

                    // Only the first connected session of a run should send the start notice; the
                    // stored tick marks it as sent.
                    if (dl.tick_send_EHTPDS == 0)
                    {
                        sendBroadcastMessage("com.belronia.FTPClient.FTPClientActivity", "com.belronia.FTPClient.FTPClientActivity_Key", Global.HTTPDownStr.EHTPDS);
                        dl.tick_send_EHTPDS = SystemClock.elapsedRealtime();
                    }

                    LogTrace(4, TAG_HTTP_Debug, sessionTag + " read begin");
                    InputStream in = body.byteStream();
                    byte[] buf = new byte[8 * 1024];
                    int r;
                    // isTest is checked before each read, so a stop ends the loop once the current
                    // read returns.
                    while (Global.HTTPDownInfo.isTest && (r = in.read(buf)) != -1) {
                        dl.totalBytes.addAndGet(r);
                        session.bytesTransferred += r;
                        long now = SystemClock.elapsedRealtime();
                        // The first-data time is set once per run, by whichever session reads
                        // first; tick_last is updated on every read.
                        if (dl.tick_1st.get() == 0) {
                            dl.tick_1st.set(now);
                            LogTrace(4, TAG_HTTP_Debug, "dl.tick_1st=" + dl.tick_1st);
                        }
                        dl.tick_last.set(now);
                    }
                    // Counts passes that finished reading, whether by end of stream or by stop.
                    session.cnt_ended++;
                }
            } catch (IOException ex) {
                LogTrace(4, TAG_HTTP_Debug,
                        sessionTag + " IOException = " + ex.getMessage());
                session.cnt_fail++;

                // When the test was stopped or the call cancelled, the session leaves the loop
                // without retrying.
                if (!Global.HTTPDownInfo.isTest || session.call.isCanceled()) {
                    LogTrace(4, TAG_HTTP_Debug,
                            sessionTag + " cancelled");
                    break;
                }

                String msg = (ex.getMessage() != null) ? ex.getMessage() : "";

                // A server closing mid-body is treated as a normal end and retried at once; any
                // other I/O error waits 500 ms first. Both fall through to the isTest check and
                // the cnt_try increment below.
                if (msg.contains("unexpected end of stream")) {
                    LogTrace(4, TAG_HTTP_Debug,
                            sessionTag + " server closed stream (normal) --> continue immediately");
                } else {
                    LogTrace(4, TAG_HTTP_Debug,
                            sessionTag + " IOException = " + msg + " --> continue afer sleep 500ms");
                    safeSleep(500);
                }
            } finally {
                // Runs on every path, so the active count never keeps a session that has left its
                // read loop.
                if (session.b_active) synchronized (Global.HTTPDownInfo.class) { Global.HTTPDownInfo.nSessionCount_Active--; }
                session.b_active = false;
            }

            LogTrace(4, TAG_HTTP_Debug,
                    sessionTag + " DL Bytes = " + session.bytesTransferred + ", Total DL Bytes = " + dl.totalBytes.get());
            if (!Global.HTTPDownInfo.isTest)
                break;

            session.cnt_try++;
        }

        // After marking itself ended, the session scans every slot; only when none is still
        // running does it freeze the totals, so the last one to finish sets them. With tick_start
        // 10000 and an end at 25500, Time becomes 15500 ms.
        session.b_ended = true;
        LogTrace(4, TAG_HTTP_Debug, sessionTag + " Stopped");

        long tick_all_ended = SystemClock.elapsedRealtime();
        boolean b = false;
        for(int i=0; i<Global.HTTPDownInfo.nSessionCount; i++){
            if(!dl.session[i].b_ended){
                b = true;
                break;
            }
        }
        if(!b){
            dl.tick_all_session_ended = tick_all_ended;
            Global.HTTPDownInfo.Time = (tick_all_ended - dl.tick_start);
            Global.HTTPDownInfo.bytesTotal = dl.totalBytes.get();
        }
    }

    /**
     * Mirrors DL_runSession with a POST whose body streams zero bytes. Each pass creates a new
     * body with its own remaining count, so a retry sends the full size again. A non-success reply
     * is counted as a failure and the next pass follows without a pause.
     */
    private void UL_runSession(int iSessionIndex, String strURL) {
        String sessionTag = "UL_Session[" + iSessionIndex + "]";
        LogTrace(4, TAG_HTTP_Debug, sessionTag + " Started");

        TSession session = ul.session[iSessionIndex];

        session.event_listener = new DLUL_EventListener(1, iSessionIndex);
        session.client = buildClient(1, iSessionIndex, session.event_listener);
        session.cnt_try = 1;

        while(Global.HTTPUpInfo.isTest &&
                (session.cnt_try <= 1 || Global.HTTPUpInfo.infinity)){
            session.ul_req_body = new RequestBody() {
                int buf_size = 1024;
                // In infinity mode each pass sends 100,000,000 bytes; otherwise it sends the plan
                // size. The buffer is min(size, 1024) bytes, so a plan of 500 gives a 500-byte
                // buffer and a plan of 0 gives an empty body.
                long bytes_remain = (Global.HTTPUpInfo.infinity) ? 100000000L : Global.HTTPUpInfo.bytesTotal_Plan;
                byte[] buf = new byte[(int)Math.min(bytes_remain, buf_size)];

                @Override
                public MediaType contentType() {
                    return MediaType.parse("application/octet-stream");
                }

                @Override
                public long contentLength() {
                    return (long)bytes_remain;
                }

                @Override
                public void writeTo(BufferedSink sink) throws IOException {
                    LogTrace(4, TAG_HTTP_Debug, sessionTag + " write begin");
                    // writeTo runs only once the request is being sent over a connection, so a
                    // session counts as active only from then.
                    synchronized (Global.HTTPUpInfo.class) { Global.HTTPUpInfo.nSessionCount_Active++; }
                    session.b_active = true;
                    if (session.tick_connect_success == 0)
                        session.tick_connect_success = SystemClock.elapsedRealtime();
                    sendBroadcastMessage("com.belronia.FTPClient.FTPClientActivity", "com.belronia.FTPClient.FTPClientActivity_Key", Global.HTTPUpStr.EHTPUSSC + Global.HTTPUpInfo.nSessionCount_Active);

                    if (ul.tick_send_EHTPUS == 0) {
                        sendBroadcastMessage("com.belronia.FTPClient.FTPClientActivity", "com.belronia.FTPClient.FTPClientActivity_Key", Global.HTTPUpStr.EHTPUS);
                        ul.tick_send_EHTPUS = SystemClock.elapsedRealtime();
                    }

                    while (Global.HTTPUpInfo.isTest && bytes_remain > 0) {
                        int write_current_size = buf_size;
                        // Each chunk is at most buf_size and never more than what remains; 2500
                        // bytes go out as 1024, 1024 and 452.
                        if(!Global.HTTPUpInfo.infinity || bytes_remain < buf_size){
                            write_current_size = (int)Math.min(buf_size, bytes_remain);
                        }
                        sink.write(buf, 0, write_current_size);

                        bytes_remain -= write_current_size;
                        // Bytes are counted when handed to the sink, which buffers them, so the
                        // total can run ahead of what has reached the network.
                        ul.totalBytes.addAndGet((long) write_current_size);
                        session.bytesTransferred += write_current_size;

                        long now = SystemClock.elapsedRealtime();
                        if (ul.tick_1st.get() == 0) {
                            ul.tick_1st.set(now);
                            LogTrace(4, TAG_HTTP_Debug,"ul.tick_1st=" + ul.tick_1st);
                        }
                        ul.tick_last.set(now);
                    }
                    session.cnt_ended++;
                }
            };

            Request request = new Request.Builder()
                    .url(strURL)
                    .header("Connection", "close")
                    .addHeader("User-Agent", "Mozilla/5.0 (Android 14; Mobile)...")
                    .post(session.ul_req_body)
                    .build();
            session.call = session.client.newCall(request);

            try(Response response = session.call.execute()){
                // A non-2xx reply records the first failure time and bumps cnt_fail.
                if(!response.isSuccessful()){
                    response.close();

                    if(session.tick_connect_fail==0)
                        session.tick_connect_fail = SystemClock.elapsedRealtime();

                    session.cnt_fail++;
                    LogTrace(4, TAG_HTTP_Debug,sessionTag + " Response = " + response);
                }

            }
            catch (IOException ex)
            {
                LogTrace(4, TAG_HTTP_Debug,sessionTag + " IOException = " + ex.getMessage());
                session.cnt_fail++;
                // A stop or cancel ends the loop; other I/O errors fall through to the next pass.
                if(!Global.HTTPUpInfo.isTest || session.call.isCanceled())
                {
                    LogTrace(4, TAG_HTTP_Debug,sessionTag + " cancelled"); break;
                }
            }
            finally
            {
                // Releases this session's share of the active count whatever the outcome.
                if (session.b_active) synchronized (Global.HTTPUpInfo.class) { Global.HTTPUpInfo.nSessionCount_Active--; }
                session.b_active = false;
            }
            if(!Global.HTTPUpInfo.isTest)
                break;
            session.cnt_try++;
        }
        // As for download, the last upload session to end freezes Time and bytesTotal for the run.
        session.b_ended = true;
        LogTrace(4, TAG_HTTP_Debug, sessionTag + " Stopped");

        long tick_all_ended = SystemClock.elapsedRealtime();
        boolean b = false;
        for(int i=0; i<Global.HTTPUpInfo.nSessionCount; i++)
        {
            if(!ul.session[i].b_ended)
            {
                b = true; break;
            }
        }
        if(!b)
        {
            ul.tick_all_session_ended = tick_all_ended;
            Global.HTTPUpInfo.Time = (tick_all_ended - ul.tick_start);
            Global.HTTPUpInfo.bytesTotal = ul.totalBytes.get();
        }
    }

    /**
     * Recomputes the fail, busy and ended counts from each session's state on every call; a
     * session counts only if cnt_try is positive, and counts as failed only if it has ended with
     * cnt_try equal to cnt_fail. Returns false while a started direction has no ended session, has
     * any busy session or has an active connection; otherwise it stops both directions and returns
     * true.
     */
    private boolean Check_If_All_Ended(){
        dl.cnt_fail = 0;
        dl.cnt_busy = 0;
        dl.cnt_ended = 0;

        ul.cnt_fail = 0;
        ul.cnt_busy = 0;
        ul.cnt_ended = 0;

        // A direction that never started keeps tick_start 0 and a null session array, so this
        // guard keeps the loop from touching it.
        if(dl.tick_start > 0)
        {
            for(int i=0; i<dl.session.length; i++)
            {
                TSession session = dl.session[i];
                if(session.cnt_try > 0)
                {
                    if(session.b_ended)
                    {
                        dl.cnt_ended++;
                        if(session.cnt_try == session.cnt_fail)
                            dl.cnt_fail++;
                    }
                    else {
                        dl.cnt_busy++;
                    }
                }
            }
        }
        if(ul.tick_start > 0)
        {
            for(int i=0; i<ul.session.length; i++)
            {
                TSession session = ul.session[i];
                if(session.cnt_try > 0)
                {
                    if(session.b_ended)
                    {
                        ul.cnt_ended++;
                        if(session.cnt_try == session.cnt_fail)
                            ul.cnt_fail++;
                    }
                    else
                        ul.cnt_busy++;
                }
            }
        }
        // An unstarted direction passes the ended test because its tick_start is 0, so a one-way
        // run can finish.
        if(((dl.tick_start != 0) && dl.cnt_ended <= 0)
                || dl.cnt_busy != 0
                || Global.HTTPDownInfo.nSessionCount_Active >= 1
                || ((ul.tick_start !=0) && ul.cnt_ended <= 0)
                || ul.cnt_busy != 0
                || Global.HTTPUpInfo.nSessionCount_Active >= 1
        ) {
            return false;
        }
        // Reaching here clears both isTest flags and the report flag, which the report thread then
        // takes as its signal to send final results.
        stop_dlul(2);

        LogTrace(4, TAG_HTTP_Debug,"DL fail/busy/end=" + dl.cnt_fail  + "/" + dl.cnt_busy + "/" + dl.cnt_ended
                + ", UL fail/busy/end="  + ul.cnt_fail  + "/" + ul.cnt_busy  + "/" + ul.cnt_ended);
        return true;
    }

    /**
     * Clears the flag, interrupts any previous report thread, then raises the flag for a new one;
     * the old thread leaves its loop because it is no longer the thread held in tp_thread.
     */
    private void startReport() {
        LogTrace(4, TAG_HTTP_Debug, "startReport");
        stopReport();

        if(tp_thread != null) {
            tp_thread.interrupt();
            tp_thread = null;
        }
        tp_thread_flag = true;
        tp_thread = new Thread(TP_Thread);
        tp_thread.start();
    }

    /**
     * Only lowers the flag; the report thread sends its final reports and exits on its next pass.
     */
    private void stopReport() {
        LogTrace(4, TAG_HTTP_Debug, "stopReport");
        tp_thread_flag = false;
    }

    /**
     * Polls every millisecond. Instantaneous reports follow a fixed schedule from the thread's
     * start, so with a start of 5000 they are due at 6000, 7000 and so on, even if one pass lands
     * at 6003. It exits after sending one last instantaneous report and the result report.
     */
    private Runnable TP_Thread = () -> {
        long tick_start = SystemClock.elapsedRealtime();
        long tick_inst_report = tick_start + REPORT_INTERVAL_MS;
        long tick_now = 0;

        while(true) {
            try {

                tick_now = SystemClock.elapsedRealtime();
                if (tick_now >= tick_inst_report) {
                    tick_inst_report += REPORT_INTERVAL_MS;
                    Report(1, tick_now, tick_now - tick_start);
                }

                // Also fills dl.cnt_fail and ul.cnt_fail, which the checks below read.
                boolean b_all_ended = Check_If_All_Ended();

                if((dl.tick_start > 0)) {
                    // When every download session has failed, a failure result is broadcast once;
                    // tick_send_HTPDR keeps it from repeating. With a session count of 0 this
                    // fires at once, since 0 failures equals 0 sessions.
                    if(dl.cnt_fail == Global.HTTPDownInfo.nSessionCount && dl.tick_send_HTPDR ==0)
                    {
                        dl.tick_send_HTPDR = SystemClock.elapsedRealtime();
                        sendBroadcastMessage("com.belronia.FTPClient.FTPClientActivity", "com.belronia.FTPClient.FTPClientActivity_Key", Global.HTTPDownStr.HTPDR + "2:0:0");
                    }
                }

                if(ul.tick_start > 0)
                {
                    if(ul.cnt_fail == Global.HTTPUpInfo.nSessionCount && ul.tick_send_HTPUR ==0)
                    {
                        ul.tick_send_HTPUR = SystemClock.elapsedRealtime();
                        sendBroadcastMessage("com.belronia.FTPClient.FTPClientActivity", "com.belronia.FTPClient.FTPClientActivity_Key", Global.HTTPUpStr.HTPUR + "2:0:0");
                    }
                }

                // Exits when the flag is cleared, when a newer report thread has replaced this
                // one, or when all sessions have ended with both tests off.
                if(tp_thread_flag == false || tp_thread != Thread.currentThread() || (b_all_ended && !(Global.HTTPDownInfo.isTest || Global.HTTPUpInfo.isTest))){
                    LogTrace(4, TAG_HTTP_Debug, "TP_Thread report result" + " - tp_thread_flag=" + tp_thread_flag + ", b_all_ended="+ b_all_ended);
                    Report(1, tick_now, tick_now - tick_start);
                    Report(2, tick_now, tick_now - tick_start);
                    break;
                }
            } catch(Exception ex) {
                ex.printStackTrace();
            }

            try {
                Thread.sleep(1);
            } catch (InterruptedException e){}
        }

        tick_now = SystemClock.elapsedRealtime();
        LogTrace(4, TAG_HTTP_Debug,"TP_Thread while end" + " - tp_thread_flag=" + tp_thread_flag);
        // The field is cleared only if it still refers to this thread, so a newer report thread is
        // not lost.
        if (tp_thread == Thread.currentThread()) tp_thread = null;
    };

    /**
     * Mode 1 sends instantaneous figures and mode 2 sends the final result, each only for
     * directions whose tick_start is set; interval is the time since the report thread began.
     */
    private void Report(int idx1_inst2_result, long tick_inst_last_report, long interval)
    {
        String logtag = "Report(" + idx1_inst2_result + ", " + tick_inst_last_report + ", " + interval + ") : ";
        try {

            if (idx1_inst2_result == 1)
            {
                // Instantaneous reports continue while sessions run and once more after all have
                // ended: that report stores a time at or past tick_all_session_ended, which blocks
                // every later one.
                if ((dl.tick_start > 0)
                        && (dl.tick_all_session_ended==0
                        || dl.tick_inst_last_report < dl.tick_all_session_ended ))
                {
                    dl.tick_inst_last_report = tick_inst_last_report;
                    double dl_inst_throughput;
                    long totalBytes_current = dl.totalBytes.get();
                    // getAndSet swaps in the current total, so the next report measures from here.
                    // A difference of 1,250,000 bytes gives 1,250,000 × 8 / 1.0 / 1,000,000 = 10.0
                    // Mbps.
                    long totalBytes_diff = totalBytes_current - dl.totalBytes_prev.getAndSet(totalBytes_current);
                    dl_inst_throughput = ((totalBytes_diff * 8) / (REPORT_INTERVAL_MS / 1000.0) / 1000000);

                    // While sessions run, Time is the report thread's elapsed time; after they end
                    // it is frozen at the end tick minus the start tick.
                    if (dl.tick_all_session_ended == 0)
                        Global.HTTPDownInfo.Time = interval;
                    else
                        Global.HTTPDownInfo.Time = dl.tick_all_session_ended - dl.tick_start;
                    Global.HTTPDownInfo.bytesTotal = dl.totalBytes.get();

                    sendBroadcastMessage("com.belronia.FTPClient.FTPClientActivity", "com.belronia.FTPClient.FTPClientActivity_Key", Global.HTTPDownStr.DLHT + Global.HTTPDownInfo.bytesTotal + ":" + Global.HTTPDownInfo.Time + ":" + Global.HTTPDownInfo.nSessionCount_Active);

                    double dl_avg_throughput;
                    // Bits divided by milliseconds × 1000 gives Mbps: 25,000,000 bytes over 10,000
                    // ms is 200,000,000 / 10,000,000 = 20.0 Mbps; -1 marks a zero time.
                    if(Global.HTTPDownInfo.Time>0)
                        dl_avg_throughput = Global.HTTPDownInfo.bytesTotal * 8.0 / (Global.HTTPDownInfo.Time * 1000.0);
                    else
                        dl_avg_throughput = -1;

                    // Lists each session's current receive buffer size or Closed; a session with
                    // no socket yet shows only its index.
                    String s = "DL_ReceiveBufferSize =";
                    for (int i = 0; i < dl.session.length; i++) {
                        s += (" [" + i + "]");
                        try {
                            //DL session[i]에 socket이 없는 경우는 제외한다.
                            if (dl.session[i] == null || dl.session[i].socket == null)
                            {
                                continue;
                            }

                            if (dl.session[i].socket.isClosed())
                                s += ("Closed");
                            else
                                s += (dl.session[i].socket.getReceiveBufferSize());
                        } catch (Exception ex) {
                            s += ("closed");
                            ex.printStackTrace();
                        }

                    }
                    LogTrace(4, TAG_HTTP_Debug, logtag + String.format(Locale.ROOT,"DL_Mbps(inst/avg) = %8.3f / %8.3f - %dB / %dmsec", dl_inst_throughput, dl_avg_throughput, Global.HTTPDownInfo.bytesTotal, Global.HTTPDownInfo.Time) + " - " + s);
                    dl.tick_report = tick_inst_last_report;
                    // The Handler reads Global directly, so it shows whatever values are current
                    // when it runs.
                    mHandler.sendEmptyMessage(MESSAGE_UI_DL_Inst_TP);
                }

                // Upload follows the same rules as download above, using send buffer sizes in its
                // diagnostic listing.
                if (ul.tick_start > 0
                        && (ul.tick_all_session_ended == 0
                        || ul.tick_inst_last_report < ul.tick_all_session_ended))
                {
                    ul.tick_inst_last_report = tick_inst_last_report;
                    double ul_inst_throughput;
                    long totalBytes_current = ul.totalBytes.get();
                    long totalBytes_diff = totalBytes_current - ul.totalBytes_prev.getAndSet(totalBytes_current);
                    // Same per-interval formula as for download.
                    ul_inst_throughput = ((totalBytes_diff * 8) / (REPORT_INTERVAL_MS / 1000.0) / 1000000);

                    if(ul.tick_all_session_ended==0)
                        Global.HTTPUpInfo.Time = interval;
                    else
                        Global.HTTPUpInfo.Time = ul.tick_all_session_ended-ul.tick_start;

                    Global.HTTPUpInfo.bytesTotal = ul.totalBytes.get();

                    sendBroadcastMessage("com.belronia.FTPClient.FTPClientActivity", "com.belronia.FTPClient.FTPClientActivity_Key", Global.HTTPUpStr.ULHT + Global.HTTPUpInfo.bytesTotal + ":" + Global.HTTPUpInfo.Time + ":" + Global.HTTPUpInfo.nSessionCount_Active);

                    double ul_avg_throughput;
                    // The byte total times 8 is computed as a long before the division by
                    // milliseconds × 1000, giving Mbps.
                    if(Global.HTTPUpInfo.Time > 0)
                        ul_avg_throughput = ((Global.HTTPUpInfo.bytesTotal* 8) / (Global.HTTPUpInfo.Time * 1000.0));
                    else
                        ul_avg_throughput = -1;

                    String s = "UL_SendBufferSize =";
                    for(int i=0; i<ul.session.length; i++)
                    {
                        s += (" ["+i+"]");
                        try {
                            if(ul.session[i] == null || ul.session[i].socket == null)
                            {
                                continue;
                            }

                            if(ul.session[i].socket.isClosed())
                            {
                                s += ("Closed");
                            }
                            else
                            {
                                s += (ul.session[i].socket.getSendBufferSize());
                            }
                        } catch(Exception ex) {
                            s += ("closed");
                            ex.printStackTrace();
                        }
                    }
                    LogTrace(4, TAG_HTTP_Debug, logtag + String.format(Locale.ROOT,"UL_Mbps(inst/avg) = %8.3f / %8.3f - %dB / %dmsec", ul_inst_throughput, ul_avg_throughput, Global.HTTPUpInfo.bytesTotal, Global.HTTPUpInfo.Time) + " - " + s);
                    ul.tick_report = tick_inst_last_report;
                    mHandler.sendEmptyMessage(MESSAGE_UI_UL_Inst_TP);
                }
            }
            else if (idx1_inst2_result == 2)
            {
                if (dl.tick_start > 0)
                {
                    dl.tick_result_report = tick_inst_last_report;
                    String dl_json_result = "";
                    dl_json_result = Global.HTTPDownStr.HTPDR;

                    // Status 0 means the total reached plan × sessions, 1 means partial and 2
                    // means nothing; with a 10,000,000-byte plan and 4 sessions the threshold is
                    // 40,000,000, so 30,000,000 received gives 1. With an unknown plan, any bytes
                    // give 0.
                    if(Global.HTTPDownInfo.bytesTotal_Plan>0)
                    {

                        long bytesTotal_Plan_total = Global.HTTPDownInfo.bytesTotal_Plan * Global.HTTPDownInfo.nSessionCount;
                        if(Global.HTTPDownInfo.bytesTotal >= bytesTotal_Plan_total)
                            dl_json_result += "0";
                        else if (Global.HTTPDownInfo.bytesTotal > 0)
                            dl_json_result += "1";
                        else
                            dl_json_result += "2";
                    }
                    else
                    {
                        if(Global.HTTPDownInfo.bytesTotal > 0)
                            dl_json_result += "0";
                        else
                            dl_json_result += "2";

                    }
                    // The message is the status followed by ":" Time ":" bytesTotal.
                    dl_json_result += ":";
                    dl_json_result += Global.HTTPDownInfo.Time;
                    dl_json_result += ":";
                    dl_json_result += Global.HTTPDownInfo.bytesTotal;

                    sendBroadcastMessage("com.belronia.FTPClient.FTPClientActivity", "com.belronia.FTPClient.FTPClientActivity_Key", dl_json_result);
                    mHandler.sendEmptyMessage(MESSAGE_UI_DL_Result_TP);
                    LogTrace(4, TAG_HTTP_Debug, logtag + " Call Result DL = " + dl_json_result);
                }

                if (ul.tick_start > 0)
                {
                    ul.tick_result_report = tick_inst_last_report;
                    String ul_json_result = "";
                    ul_json_result = Global.HTTPUpStr.HTPUR;

                    // Upload has no guard for an unset plan: a plan of 0 makes the threshold 0, so
                    // even a total of 0 yields status 0.
                    long bytesTotal_Plan_total = Global.HTTPUpInfo.bytesTotal_Plan * Global.HTTPUpInfo.nSessionCount;
                    if(Global.HTTPUpInfo.bytesTotal >= bytesTotal_Plan_total)
                        ul_json_result += "0";
                    else if (Global.HTTPUpInfo.bytesTotal > 0)
                        ul_json_result += "1";
                    else
                        ul_json_result += "2";

                    ul_json_result += ":";
                    ul_json_result += Global.HTTPUpInfo.Time;
                    ul_json_result += ":";
                    ul_json_result += Global.HTTPUpInfo.bytesTotal;

                    // The broadcast is sent before the UI message, and both use the same Global
                    // values.
                    sendBroadcastMessage("com.belronia.FTPClient.FTPClientActivity", "com.belronia.FTPClient.FTPClientActivity_Key", ul_json_result);
                    mHandler.sendEmptyMessage(MESSAGE_UI_UL_Result_TP);
                    LogTrace(4, TAG_HTTP_Debug, logtag + " Call Result UL = " + ul_json_result);
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Finds the caller from a fresh stack trace: index 0 is LogTrace itself, so index 1 is the
     * caller, with the last element used if there is only one. It broadcasts the tag, tick, text
     * and caller position under the DB prefix, then writes to logcat, mapping levels 0 to 4 to
     * error, warn, info, debug and verbose; other levels are only broadcast.
     */
    public void LogTrace(int logLevel, String tag, String text)
    {
        String trace = "";
        long tick_now = SystemClock.elapsedRealtime();
        try
        {
            Throwable tr = new Throwable().fillInStackTrace();
            StackTraceElement[] stes = tr.getStackTrace();
            StackTraceElement ste = stes[stes.length - 1];
            if(stes.length > 1)
                ste = stes[1];
            String className = ste.getClassName();
            className = className.substring(className.lastIndexOf('.') + 1);

            trace = className + "." + ste.getMethodName() + "() Line " + ste.getLineNumber();
            sendBluetoothMessage(Global.FTPStr.DB + tag + " -- tick "+ tick_now + " -- " + text + " -- " + trace);
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }


        if(logLevel == 0)
            Log.e(tag, trace + " : " + text);
        else if(logLevel == 1)
            Log.w(tag, trace + " : " + text);
        else if(logLevel == 2)
            Log.i(tag, trace + " : " + text);
        else if(logLevel == 3)
            Log.d(tag, trace + " : " + text);
        else if(logLevel == 4)
            Log.v(tag, trace + " : " + text);
    }

    /**
     * Sends the value under a fixed action and key; nothing is sent while detached, and failures
     * are printed and swallowed.
     */
    private void sendBluetoothMessage(String value)
    {
        try {
            Intent intent = new Intent();
            intent.setAction("com.belronia.FTPClient.FTPClientActivity");
            intent.putExtra("com.belronia.FTPClient.FTPClientActivity_Key", value);
            if(getActivity() != null)
                getActivity().sendBroadcast(intent);
        } catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Per-direction run state. Byte totals and the first and last data ticks are atomic because
     * every session thread updates them; the other fields are written by the UI thread, the report
     * thread or the last session to end.
     */
    private class Tinfo
    {
        private long tick_start = 0, tick_end = 0;
        private TSession[] session = null;
        private AtomicLong totalBytes = new AtomicLong(0);
        /**
         * The total seen at the previous instantaneous report; the difference from it gives the
         * per-interval rate.
         */
        private AtomicLong totalBytes_prev = new AtomicLong(0);
        /**
         * Send-once markers: zero means not yet sent. The dl record uses the DS and DR pair and
         * the ul record uses the US and UR pair.
         */
        private long tick_send_EHTPDS = 0, tick_send_EHTPUS = 0, tick_send_HTPDR = 0, tick_send_HTPUR = 0;
        private long tick_begin = 0;
        private AtomicLong tick_1st = new AtomicLong(0);
        private AtomicLong tick_last = new AtomicLong(0);
        private long tick_report = 0;
        /**
         * Rewritten from scratch by Check_If_All_Ended on each report pass.
         */
        private int cnt_fail = 0, cnt_busy = 0, cnt_ended = 0;
        /**
         * Set by the last session to end; once nonzero it freezes the reported time and limits
         * further instantaneous reports.
         */
        private long tick_all_session_ended = 0;
        private long tick_inst_last_report = 0;
        private long tick_result_report = 0;

        /**
         * Resets every field, including the session array, so values from a previous run cannot
         * leak into the next one.
         */
        public void clear() {
            tick_start = 0; tick_end = 0;
            session = null;
            totalBytes.set(0);
            totalBytes_prev.set(0);
            tick_send_EHTPDS = 0; tick_send_EHTPUS = 0; tick_send_HTPDR = 0; tick_send_HTPUR = 0;
            tick_begin = 0;
            tick_1st.set(0);
            tick_last.set(0);
            tick_report = 0;
            cnt_fail = 0; cnt_busy = 0; cnt_ended = 0;
            tick_all_session_ended = 0;
            tick_inst_last_report = 0;
            tick_result_report = 0;
        }
    }

    /**
     * Records connection timing and the socket for one session, and sets socket options when a
     * connection is acquired.
     */
    public class DLUL_EventListener extends EventListener {
        private TSession session = null;
        private String sessionTag = "";
        private int idl0ul1, iSessionIndex;
        /**
         * Takes the TSession out of the direction's array at construction, so the slot must
         * already hold the session; any direction value other than 0 or 1 leaves session null.
         */
        public DLUL_EventListener(int idl0ul1, int iSessionIndex){
            this.idl0ul1 = idl0ul1;
            this.iSessionIndex = iSessionIndex;
            if(idl0ul1 == 0){
                session = HttpUpDownFragment.this.dl.session[this.iSessionIndex];
                sessionTag = "DL_Session[" + this.iSessionIndex + "]";
            } else if(idl0ul1 == 1){
                session = HttpUpDownFragment.this.ul.session[this.iSessionIndex];
                sessionTag = "UL_Session[" + this.iSessionIndex + "]";
            }
        }

        @Override
        public void callFailed(Call call, IOException ioe){
            LogTrace(4, TAG_HTTP_Debug, sessionTag + " - Event = callFailed" + " - Error:" + ioe.getMessage());
        }

        /**
         * Whichever of connectStart and secureConnectStart fires first sets the try time; later
         * calls leave it unchanged.
         */
        @Override
        public void secureConnectStart(Call call){
            if(session.tick_connect_try == 0)
                session.tick_connect_try = SystemClock.elapsedRealtime();
        }

        @Override
        public void connectStart(Call call, InetSocketAddress isa, Proxy proxy){
            LogTrace(4, TAG_HTTP_Debug, sessionTag + " - Event = connectStart");
            if(session.tick_connect_try==0)
                session.tick_connect_try = SystemClock.elapsedRealtime();
        }

        /**
         * Only the first connect failure time is kept.
         */
        @Override
        public void connectFailed(Call call, InetSocketAddress isa, Proxy proxy, Protocol protocol, IOException ioe){
            LogTrace(4, TAG_HTTP_Debug, sessionTag + " - Event = connectFailed" + " - Error:" + ioe.getMessage());
            if(session.tick_connect_fail==0)
                session.tick_connect_fail = SystemClock.elapsedRealtime();
        }

        @Override
        public void connectionReleased(Call call, Connection connection){
            LogTrace(4, TAG_HTTP_Debug, sessionTag + " - Event = connectionReleased");
            if(session.tick_connect_released==0)
                session.tick_connect_released = SystemClock.elapsedRealtime();
        }

        @Override
        public void callEnd(Call call){}

        @Override
        public void callStart(Call call){ }

        @Override
        public void connectEnd(Call call, InetSocketAddress isa, Proxy proxy, Protocol protocol){}

        @Override
        public void secureConnectEnd(Call call, Handshake handshake){ }

        /**
         * Stores the socket so Report can read its buffer sizes, then sets SO_LINGER on with a
         * zero timeout, so closing the socket resets the connection instead of draining unsent
         * data. Upload asks for an 8192-byte send buffer and logs the size before and after, since
         * the system may adjust it; download only logs its receive buffer. A SocketException is
         * rethrown unchecked.
         */
        @Override
        public void connectionAcquired(Call call, Connection connection){
            LogTrace(4, TAG_HTTP_Debug, sessionTag + " - Event = connectionAcquired" + " - socket=" + connection.socket());
            try{
                session.socket = connection.socket();
                if(session.tick_connect_success==0)
                    session.tick_connect_success = SystemClock.elapsedRealtime();

                if(idl0ul1==0){

                    connection.socket().setSoLinger(true, 0);
                    int rb1 = connection.socket().getReceiveBufferSize();
                    LogTrace(4, TAG_HTTP_Debug, sessionTag + " - ReceiveBufferSize changed - " + rb1 + " -> " + connection.socket().getReceiveBufferSize());
                } else if(idl0ul1==1){
                    connection.socket().setSoLinger(true, 0);
                    int sb1 = connection.socket().getSendBufferSize();
                    connection.socket().setSendBufferSize(8192);
                    LogTrace(4, TAG_HTTP_Debug, sessionTag + " - SendBufferSize changed - " + sb1 + " -> " + connection.socket().getSendBufferSize());
                }
            }catch(SocketException e){
                LogTrace(4, TAG_HTTP_Debug,sessionTag + " - connectionAcquired() - Exception = " + e.getMessage());
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Per-session state, written by its worker thread and event listener and read by the report
     * thread and Check_If_All_Ended.
     */
    public class TSession
    {
        public OkHttpClient client = null;
        public DLUL_EventListener event_listener = null;
        public RequestBody ul_req_body = null;
        public Request request = null;
        public Response response = null;
        public Call call = null;
        public Socket socket = null;
        /**
         * Each tick is set only the first time its event happens and is never reset within a run.
         */
        public long tick_connect_try = 0, tick_connect_success = 0, tick_connect_fail = 0, tick_connect_released = 0;
        public long tick_dl_try = 0, tick_dl_1st = 0, tick_dl_last = 0;
        public long tick_ul_try = 0, tick_ul_1st = 0, tick_ul_last = 0;
        public long nServerFileSize = 0;
        /**
         * Cumulative across all passes of the session.
         */
        public long bytesTransferred = 0;
        /**
         * cnt_try counts passes begun, cnt_fail counts failed responses or I/O errors, cnt_ended
         * counts passes that finished their transfer loop.
         */
        public int cnt_try = 0, cnt_fail = 0, cnt_ended = 0;
        private Thread thread = null;
        /**
         * Set once, when the worker leaves its loop; Check_If_All_Ended and the end-of-run scan
         * read it.
         */
        private boolean b_ended = false;
        /**
         * Volatile because the report thread reads it while the worker thread sets it.
         */
        private volatile boolean b_active = false;	// counted in nSessionCount_Active
    }

    /**
     * Redraws one direction's views from Global for each message code, and skips a direction that
     * was not started.
     */
    class HTTP_DLUL_Handler extends Handler
    {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == MESSAGE_UI_DL_Inst_TP) {
                if(dl.tick_start > 0) {
                    vcl_bytesTotal_dl.setText(df_0f.format(Global.HTTPDownInfo.bytesTotal) + " B");
                    vcl_bytesTotal_Plan_dl.setText(df_0f.format(Global.HTTPDownInfo.bytesTotal_Plan) + " B");
                    if(Global.HTTPDownInfo.infinity)
                        vcl_bytesTotal_Plan_dl.setText(vcl_bytesTotal_Plan_dl.getText().toString() + " (infinity)");
                    vcl_sessionCnt_dl.setText(String.format(Locale.ROOT, "%d of %d", Global.HTTPDownInfo.nSessionCount_Active, Global.HTTPDownInfo.nSessionCount));
                    vcl_txtTime_dl.setText(df_3f.format(Global.HTTPDownInfo.Time / 1000.0) + " sec");

                    // The Inst figure shown here is total bits over Time, not Report's
                    // per-interval rate: 5,000,000 bytes over 4,000 ms shows 10.000 Mbps.
                    double dl_inst = 0;
                    if(Global.HTTPDownInfo.Time>0)
                        dl_inst = (Global.HTTPDownInfo.bytesTotal) * 8.0 / (Global.HTTPDownInfo.Time * 1000.0);

                    vcl_mbps_dl.setText("Inst " + df_3f.format(dl_inst) + " Mbps");
                }
            } else if(msg.what == MESSAGE_UI_UL_Inst_TP) {
                if(ul.tick_start > 0) {
                    vcl_bytesTotal_ul.setText(df_0f.format(Global.HTTPUpInfo.bytesTotal) + " B");
                    // In infinity mode the plan field shows only the word, not a size.
                    if(Global.HTTPUpInfo.infinity)
                        vcl_bytesTotal_Plan_ul.setText("Infinity");
                    else
                        vcl_bytesTotal_Plan_ul.setText(df_0f.format(Global.HTTPUpInfo.bytesTotal_Plan) + " B");
                    vcl_sessionCnt_ul.setText(String.format(Locale.ROOT, "%d of %d", Global.HTTPUpInfo.nSessionCount_Active, Global.HTTPUpInfo.nSessionCount));
                    vcl_txtTime_ul.setText(df_3f.format(Global.HTTPUpInfo.Time / 1000.0) + " sec");

                    double ul_inst = 0;
                    if(Global.HTTPUpInfo.Time>0)
                        ul_inst = (Global.HTTPUpInfo.bytesTotal) * 8.0 / (Global.HTTPUpInfo.Time * 1000.0);
                    vcl_mbps_ul.setText("Inst " + df_3f.format(ul_inst) + " Mbps");
                }
            } else if(msg.what == MESSAGE_UI_DL_Result_TP) {
                if(dl.tick_start > 0) {
                    vcl_bytesTotal_dl.setText(df_0f.format(Global.HTTPDownInfo.bytesTotal) + " B");
                    vcl_bytesTotal_Plan_dl.setText(df_0f.format(Global.HTTPDownInfo.bytesTotal_Plan) + " B");
                    if(Global.HTTPDownInfo.infinity)
                        vcl_bytesTotal_Plan_dl.setText(vcl_bytesTotal_Plan_dl.getText().toString()+ " (infinity)");
                    // The final view shows the configured session count, not the active count.
                    vcl_sessionCnt_dl.setText(df_0f.format(Global.HTTPDownInfo.nSessionCount));
                    // The final time is formatted without grouping, unlike df_3f in the
                    // instantaneous view.
                    vcl_txtTime_dl.setText(String.format(Locale.ROOT,"%.3f",Global.HTTPDownInfo.Time/1000.0) + " sec");
                    double dl_avg = 0;
                    if(Global.HTTPDownInfo.Time>0)
                        dl_avg = (Global.HTTPDownInfo.bytesTotal) * 8.0 / (Global.HTTPDownInfo.Time * 1000.0);
                    vcl_mbps_dl.setText("Avg " + df_3f.format(dl_avg) + " Mbps");
                }
            } else if(msg.what == MESSAGE_UI_UL_Result_TP) {
                if(ul.tick_start > 0) {
                    vcl_bytesTotal_ul.setText(df_0f.format(Global.HTTPUpInfo.bytesTotal) + " B");
                    if(Global.HTTPUpInfo.infinity)
                        vcl_bytesTotal_Plan_ul.setText("Infinity");
                    else
                        vcl_bytesTotal_Plan_ul.setText(df_0f.format(Global.HTTPUpInfo.bytesTotal_Plan) + " B");
                    vcl_sessionCnt_ul.setText(df_0f.format(Global.HTTPUpInfo.nSessionCount));
                    vcl_txtTime_ul.setText(String.format(Locale.ROOT,"%.3f",Global.HTTPUpInfo.Time/1000.0) + " sec");
                    double ul_avg = 0;
                    if(Global.HTTPUpInfo.Time>0)
                        ul_avg = (Global.HTTPUpInfo.bytesTotal) * 8.0 / (Global.HTTPUpInfo.Time * 1000.0);
                    vcl_mbps_ul.setText("Avg " + df_3f.format(ul_avg) + " Mbps");
                }
            }
        }
    }

    /**
     * Each action has its own extra key; the string is handed to Process_Message, and a missing
     * extra throws from requireNonNull.
     */
    public class HTTP_DLUL_BR extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Objects.equals(intent.getAction(), "com.belronia.FTPClient.HttpDownActivity")) {
                String strMessage = intent.getStringExtra("com.belronia.FTPClient.HttpDownActivity_Key");
                Process_Message(Objects.requireNonNull(strMessage));
            } else if (Objects.equals(intent.getAction(), "com.belronia.FTPClient.HttpUpActivity")) {
                String strMessage = intent.getStringExtra("com.belronia.FTPClient.HttpUpActivity_Key");
                Process_Message(Objects.requireNonNull(strMessage));
            }

        }
    }
}
