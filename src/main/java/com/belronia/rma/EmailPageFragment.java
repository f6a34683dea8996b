/*
 * Runs an e-mail round-trip test and shows its SMTP and POP3 settings and progress. Commands come
 * from the Start and Stop buttons or from broadcasts and go through analysisMessageProcess. That
 * method either edits the static EmailInfo fields or, on start, asks EmailService to delete mail
 * over POP3. EmailService reports each stage to mEmailHandler: a FLUSH_OK message triggers
 * sendEmail, and SMTP_SENT triggers getEmail unless m_bTestFinish was set by a stop or an error.
 * Each stage is shown in the state text and forwarded as a status string through sendBluetooth.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.belronia.module.EmailService;
import com.belronia.module.Global;
import com.belronia.module.Global.EmailInfo;
import com.belronia.module.Global.EmailKey;
import com.belronia.module.Global.EmailStr;
import com.belronia.module.Global.FTPStr;
import com.belronia.module.Utils;

public class EmailPageFragment extends Fragment {
    public final String TAG = EmailPageFragment.class.getSimpleName();

    private TextView mEmailStateTv;
    private TextView mEmailSmtpHostTv;
    private TextView mEmailSmtpPortTv;
    private TextView mEmailSmtpUserIDTv;

    private TextView mEmailPop3HostTv;
    private TextView mEmailPop3PortTv;
    private TextView mEmailPop3UserIDTv;

    private TextView mEmailReportTotalTimeTv;
    private TextView mEmailReportTxBytesTv;
    private TextView mEmailReportRxBytesTv;

    private Button mStartBtn;
    private Button mStopBtn;
    private EmailService mEmailService;

    private EmailTest_BR mReceiver = null;
    protected float xAtDown, xAtUp;
    protected float yAtDown, yAtUp;
    protected float draw_value = 200;

    /**
     * Set to true by the stop button, the exact FTPStr.ME command or any error message, and reset
     * to false only by a start. It is read only when SMTP_SENT arrives, to decide whether the POP3
     * fetch still runs.
     */
    private boolean m_bTestFinish = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_email, container, false);
        broadcastInit();
        // The same handler goes to Utils and to the EmailService built next, so messages from
        // either source land in the same switch.
        Utils.setEmailHandler(mEmailHandler);
        mEmailService = new EmailService(mEmailHandler);

        // setEvent binds the TextViews, so it must run before setInfoTextView, which writes into
        // them.
        setEvent(view);
        setInfoTextView();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // Pairs with the registration in broadcastInit, so each created view registers once
            // and unregisters once. If no receiver is registered or the activity is gone, the
            // exception is printed and ignored.
            getActivity().unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void broadcastInit() {
        mReceiver = new EmailTest_BR();
        IntentFilter itFilter = new IntentFilter();
        itFilter.addAction("com.belronia.FTPClient.EmailTestActivity");
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent by this app. The action added
        // to the filter is the same one onReceive checks.
        ContextCompat.registerReceiver(getActivity(), mReceiver, itFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    public class EmailTest_BR extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.belronia.FTPClient.EmailTestActivity")) {
                // If the string extra is missing, null is passed on, and the split in
                // analysisMessageProcess throws inside that method's swallowed catch, so nothing
                // changes.
                analysisMessageProcess(intent.getStringExtra("com.belronia.FTPClient.EmailTestActivity_Key"));
            }
        }
    }

    private void setEvent(View view) {
        mEmailStateTv = view.findViewById(R.id.email_state);
        mEmailSmtpHostTv = view.findViewById(R.id.email_smtp_host);
        mEmailSmtpPortTv = view.findViewById(R.id.email_smtp_port);
        mEmailSmtpUserIDTv = view.findViewById(R.id.email_smtp_userid);
        mEmailPop3HostTv = view.findViewById(R.id.email_pop3_host);
        mEmailPop3PortTv = view.findViewById(R.id.email_pop3_port);
        mEmailPop3UserIDTv = view.findViewById(R.id.email_pop3_userid);
        mEmailReportTotalTimeTv = view.findViewById(R.id.email_report_total_time);
        mEmailReportTxBytesTv = view.findViewById(R.id.email_report_tx_bytes);
        mEmailReportRxBytesTv = view.findViewById(R.id.email_report_rx_bytes);

        mStartBtn = view.findViewById(R.id.btn_email_start);
        mStopBtn = view.findViewById(R.id.btn_email_stop);

        // Starts in IDLE; later texts come only from mEmailHandler and name the last stage
        // reached.
        mEmailStateTv.setText("IDLE");
        resetReportTextView();

        mStartBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The buttons reuse the broadcast command path, so a click acts exactly like
                // receiving the EMAILS or EMAILE string.
                analysisMessageProcess(EmailStr.EMAILS);
            }
        });

        mStopBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                analysisMessageProcess(EmailStr.EMAILE);
            }
        });


    }

    /**
     * REQUEST_SET_EMAIL_INFO brings back edited settings. They are persisted and shown only when the
     * result is OK.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case Global.REQUEST_SET_EMAIL_INFO: {
                if (resultCode == Activity.RESULT_OK) {
                    saveEmailInfo();
                    setInfoTextView();
                }
            }
            break;
        }
    }

    /**
     * Copies all fifteen EmailInfo fields into Utils.mRmaSetting, including both passwords and SSL
     * flags. commit writes synchronously on the calling thread. Edits made by
     * analysisMessageProcess only touch memory; they are persisted only here, on an OK activity
     * result or on MESSAGE_IPERF_UI_SET_EMAIL.
     */
    private void saveEmailInfo() {
        SharedPreferences.Editor e = Utils.mRmaSetting.edit();

        e.putString(EmailKey.smtpHost, EmailInfo.smtpHost);
        e.putString(EmailKey.smtpPort, EmailInfo.smtpPort);
        e.putString(EmailKey.smtpId, EmailInfo.smtpId);
        e.putString(EmailKey.smtpPw, EmailInfo.smtpPw);
        e.putBoolean(EmailKey.smtpSSL, EmailInfo.smtpSSL);
        e.putString(EmailKey.pop3Host, EmailInfo.pop3Host);
        e.putString(EmailKey.pop3Port, EmailInfo.pop3Port);
        e.putString(EmailKey.pop3Id, EmailInfo.pop3Id);
        e.putString(EmailKey.pop3Pw, EmailInfo.pop3Pw);
        e.putBoolean(EmailKey.pop3SSL, EmailInfo.pop3SSL);
        e.putString(EmailKey.mailFrom, EmailInfo.mailFrom);
        e.putString(EmailKey.mailTo, EmailInfo.mailTo);
        e.putInt(EmailKey.attachSize, EmailInfo.attachSize);
        e.putString(EmailKey.subject, EmailInfo.subject);
        e.putString(EmailKey.message, EmailInfo.message);
        e.commit();
    }

    /**
     * Called only from setEvent, so totals from a previous run stay on screen until new TX or RX
     * messages replace them. The total-time view is never updated after this.
     */
    private void resetReportTextView() {
        mEmailReportTotalTimeTv.setText("0 ms");
        mEmailReportTxBytesTv.setText("0 B");
        mEmailReportRxBytesTv.setText("0 B");
    }

    /**
     * Shows only hosts, ports and user IDs; passwords, SSL flags, addresses, attachment size,
     * subject and message are never displayed.
     */
    private void setInfoTextView() {
        mEmailSmtpHostTv.setText(EmailInfo.smtpHost);
        mEmailSmtpPortTv.setText(EmailInfo.smtpPort);
        mEmailSmtpUserIDTv.setText(EmailInfo.smtpId);
        mEmailPop3HostTv.setText(EmailInfo.pop3Host);
        mEmailPop3PortTv.setText(EmailInfo.pop3Port);
        mEmailPop3UserIDTv.setText(EmailInfo.pop3Id);
    }

    /**
     * A Handler built without a Looper binds to the thread that constructs the fragment, and the
     * UI updates below depend on that being the main thread. Each stage's payload is under
     * "message_read_data": a long for the CONNECTED and FLUSH_OK stages, a "first/second" String
     * for byte counts, and an int for errors.
     */
    private Handler mEmailHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case Global.MESSAGE_IPERF_UI_SET_EMAIL: // e-mail settings changed
                    saveEmailInfo();
                    setInfoTextView();
                    break;
                case Global.MESSAGE_EMAIL_FLUSH_START: // flush start
                    mEmailStateTv.setText("FLUSH_START");
                    sendBluetooth(EmailStr.EEMAILPFS);
                    break;
                case Global.MESSAGE_EMAIL_FLUSH_OK: // flush ok, then send the test mail
                    mEmailStateTv.setText("FLUSH_OK");
                    Bundle tbPopFlushstart = msg.getData();
                    // Bundle.getLong returns 0 when the key is missing, so the status still goes
                    // out, just ending in 0.
                    long startTimePopFlush = tbPopFlushstart.getLong("message_read_data");
                    sendBluetooth(EmailStr.EEMAILPFO + String.valueOf(startTimePopFlush));
                    // The send uses EmailInfo as it is when the flush finishes, so settings
                    // changed during the flush apply to this mail.
                    mEmailService.setSmtpInfo(EmailInfo.smtpHost, EmailInfo.smtpPort);
                    mEmailService.setSmtpMessage(EmailInfo.smtpId, EmailInfo.smtpPw,
                            EmailInfo.mailTo, EmailInfo.subject,
                            EmailInfo.message, EmailInfo.smtpSSL);
                    // A size of 0 or below sends the mail with no attachment.
                    if (EmailInfo.attachSize > 0) {
                        mEmailService.addAttachment(EmailInfo.attachSize);
                    }
                    mEmailService.sendEmail();
                    break;
                case Global.MESSAGE_EMAIL_FLUSH_FAIL: // flush fail
                    mEmailStateTv.setText("FLUSH_FAIL");
                    sendBluetooth(EmailStr.EEMAILPFF);
                    break;
                case Global.MESSAGE_EMAIL_SMTP_START: // SMTP start
                    mEmailStateTv.setText("SMTP_START");
                    sendBluetooth(EmailStr.EEMAILSS);
                    break;
                case Global.MESSAGE_EMAIL_SMTP_CONNECTED: // SMTP connected
                    mEmailStateTv.setText("SMTP_CONNECTED");
                    Bundle tbConnected = msg.getData();
                    long startTimeConnected = tbConnected.getLong("message_read_data");
                    sendBluetooth(EmailStr.EEMAILSC + String.valueOf(startTimeConnected));
                    break;
                case Global.MESSAGE_EMAIL_SMTP_SENT: // SMTP sent, then fetch it via POP3
                    mEmailStateTv.setText("SMTP_SENT");
                    sendBluetooth(EmailStr.EEMAILST);
                    // Stops the chain after SMTP when a stop or an error came in while the mail
                    // was being sent.
                    if(!m_bTestFinish) {
                        // pop3Port is kept as text and parsed here and in the start command, so it
                        // must hold a decimal integer.
                        mEmailService.getEmail(EmailInfo.pop3Host, Integer.parseInt(EmailInfo.pop3Port), EmailInfo.pop3Id,
                                EmailInfo.pop3Pw, EmailInfo.pop3SSL);
                    }
                    break;
                case Global.MESSAGE_EMAIL_POP3_START: // POP3 start
                    mEmailStateTv.setText("POP3_START");
                    sendBluetooth(EmailStr.EEMAILPS);
                    break;
                case Global.MESSAGE_EMAIL_POP3_CONNECTED: // POP3 connected
                    mEmailStateTv.setText("POP3_CONNECTED");
                    Bundle tbPop3Connected = msg.getData();
                    long startTimePop3Connected = tbPop3Connected.getLong("message_read_data");
                    sendBluetooth(EmailStr.EEMAILPC + String.valueOf(startTimePop3Connected));
                    break;
                case Global.MESSAGE_EMAIL_POP3_RECV: // POP3 received
                    mEmailStateTv.setText("POP3_RECV");
                    sendBluetooth(EmailStr.EEMAILPR);
                    break;
                case Global.MESSAGE_EMAIL_TX_BYTES: // SMTP tx bytes
                    Bundle tbSmtpTX = msg.getData();
                    String smtpTxStr = tbSmtpTX.getString("message_read_data");
                    // Only the part before the first "/" is shown, but the whole string is
                    // forwarded. For "1024/4096", the view shows "1024 B" and the status ends in
                    // "1024/4096".
                    int smtpTxValue = Integer.parseInt(smtpTxStr.split("/")[0]);
                    mEmailReportTxBytesTv.setText(String.valueOf(smtpTxValue) + " B");
                    sendBluetooth(EmailStr.EEMAILTX + smtpTxStr);
                    break;
                case Global.MESSAGE_EMAIL_RX_BYTES: // POP3 rx bytes
                    Bundle tbPop3Rx = msg.getData();
                    String pop3RxStr = tbPop3Rx.getString("message_read_data");
                    int pop3RxValue = Integer.parseInt(pop3RxStr.split("/")[0]);
                    mEmailReportRxBytesTv.setText(String.valueOf(pop3RxValue) + " B");
                    sendBluetooth(EmailStr.EEMAILRX + pop3RxStr);
                    break;
                // The EmailService codes 0–6 each have their own state text. Any other code leaves the state text
                // unchanged but is still reported and still ends the test.
                case Global.MESSAGE_EMAIL_ERROR: // error, stops the test
                    Bundle tbErr = msg.getData();
                    int error = tbErr.getInt("message_read_data");
                    switch (error) {
                        case EmailService.SMTP_INIT_FAIL:
                            mEmailStateTv.setText("SMTP_INIT_FAIL");
                            break;
                        case EmailService.SMTP_MESSAGE_CREATE_FAIL:
                            mEmailStateTv.setText("SMTP_MESSAGE_CREATE_FAIL");
                            break;
                        case EmailService.SMTP_ADDRESS_FORMAT_ERROR:
                            mEmailStateTv.setText("SMTP_ADDRESS_FORMAT_ERROR");
                            break;
                        case EmailService.SMTP_CONNECTION_FAIL:
                            mEmailStateTv.setText("SMTP_CONNECTION_FAIL");
                            break;
                        case EmailService.POP3_CONNECTION_FAIL:
                            mEmailStateTv.setText("POP3_CONNECTION_FAIL");
                            break;
                        case EmailService.POP3_CONTENT_READ_FAIL:
                            mEmailStateTv.setText("POP3_CONTENT_READ_FAIL");
                            break;
                        case EmailService.POP3_SESSION_ERROR:
                            mEmailStateTv.setText("POP3_SESSION_ERROR");
                            break;
                    }
                    // The numeric code is appended as it is, so an unlisted code still reaches the
                    // receiver even though the state text is unchanged.
                    sendBluetooth(EmailStr.EEMAILER + String.valueOf(error));
                    m_bTestFinish = true;
                    // Setting the flag before stop keeps a late SMTP_SENT from starting a POP3
                    // fetch.
                    mEmailService.stop();
                    break;
            }
        }
    };

    /**
     * Splits on ":" and takes the third field as the value; for "a:b:c" the value is "c". A value
     * that itself contains ":" is cut at that colon. Because each branch uses contains, the first
     * matching constant wins, so a constant that is a substring of another must be tested after
     * it; keep the order when adding commands. Any exception, such as a missing third field or a
     * non-numeric number, is swallowed, so that setting stays as it was.
     */
    private void analysisMessageProcess(String strMsg) {
        try {
            String[] msg = strMsg.split(":");
            if (strMsg.contains(EmailStr.EMAILSH)) {
                EmailInfo.smtpHost = msg[2];
                // Host, port and user-ID changes update their TextViews right away; the other
                // fields change only in memory.
                mEmailSmtpHostTv.setText(msg[2]);
            } else if (strMsg.contains(EmailStr.EMAILSP)) {
                EmailInfo.smtpPort = msg[2];
                mEmailSmtpPortTv.setText(msg[2]);
            } else if (strMsg.contains(EmailStr.EMAILSI)) {
                EmailInfo.smtpId = msg[2];
                mEmailSmtpUserIDTv.setText(msg[2]);
            } else if (strMsg.contains(EmailStr.EMAILSPW)) {
                EmailInfo.smtpPw = msg[2];
            } else if (strMsg.contains(EmailStr.EMAILSSSL)) {
                // Only the exact text "0" turns SSL off; any other value, such as "1" or "yes",
                // turns it on.
                if (msg[2].equals("0"))
                    EmailInfo.smtpSSL = false;
                else
                    EmailInfo.smtpSSL = true;
            } else if (strMsg.contains(EmailStr.EMAILPH)) {
                EmailInfo.pop3Host = msg[2];
                mEmailPop3HostTv.setText(msg[2]);
            } else if (strMsg.contains(EmailStr.EMAILPP)) {
                EmailInfo.pop3Port = msg[2];
                mEmailPop3PortTv.setText(msg[2]);
            } else if (strMsg.contains(EmailStr.EMAILPI)) {
                EmailInfo.pop3Id = msg[2];
                mEmailPop3UserIDTv.setText(msg[2]);
            } else if (strMsg.contains(EmailStr.EMAILPPW)) {
                EmailInfo.pop3Pw = msg[2];
            } else if (strMsg.contains(EmailStr.EMAILPSSL)) {
                if (msg[2].equals("0"))
                    EmailInfo.pop3SSL = false;
                else
                    EmailInfo.pop3SSL = true;
            } else if(strMsg.contains(EmailStr.EMAILMF)){
                EmailInfo.mailFrom = msg[2];
            }else if(strMsg.contains(EmailStr.EMAILMT)){
                EmailInfo.mailTo = msg[2];
            } else if(strMsg.contains(EmailStr.EMAILAFS)){
                // A non-numeric value throws here, and the catch leaves attachSize unchanged.
                EmailInfo.attachSize = Integer.parseInt(msg[2]);
            } else if(strMsg.contains(EmailStr.EMAILSBJ)){
                EmailInfo.subject = msg[2];
            } else if(strMsg.contains(EmailStr.EMAILMSG)){
                EmailInfo.message = msg[2];
            } else if (strMsg.contains(EmailStr.EMAILS)) {
                // Clearing the flag re-enables the POP3 fetch after SMTP_SENT. deleteEmail starts
                // the flush, whose FLUSH messages drive the rest of the chain through
                // mEmailHandler.
                m_bTestFinish = false;
                mEmailService.deleteEmail(EmailInfo.pop3Host, Integer.parseInt(EmailInfo.pop3Port), EmailInfo.pop3Id,
                        EmailInfo.pop3Pw, EmailInfo.pop3SSL);
            } else if (strMsg.contains(EmailStr.EMAILE)) {
                m_bTestFinish = true;
                mEmailService.stop();

            } else if (strMsg.equals(FTPStr.ME)) {
                m_bTestFinish = true;
                mEmailService.stop();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sends a broadcast with the FTPClientActivity action and the message under its key; nothing
     * here talks to Bluetooth directly. When the fragment is detached, getActivity returns null,
     * and the resulting exception is printed and the status is dropped.
     */
    private void sendBluetooth(String strMsg) {
        try {
            Intent itFTPClient = new Intent();
            itFTPClient.setAction("com.belronia.FTPClient.FTPClientActivity");
            itFTPClient.putExtra("com.belronia.FTPClient.FTPClientActivity_Key", strMsg);
            getActivity().sendBroadcast(itFTPClient);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
