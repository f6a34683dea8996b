/*
 * Runs an SMS send and receive test inside a fragment, steered by colon-separated command strings
 * that arrive as broadcasts and answered with result broadcasts. analysisMessageProcess parses
 * each command: configuration commands store the target number, message size, state and optional
 * custom text in the shared Global.SmsKey fields, and a start command builds or reuses a text and
 * hands it to MessageService.SMS. Send and receive events come back through mHandler, which
 * updates the counters on screen and broadcasts result strings to the FTP client action. A start
 * therefore uses whatever the last configuration command left in Global.SmsKey.
 */
package com.belronia.rma;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.belronia.module.Global;
import com.belronia.module.MessageService;

public class SmsPageFragment extends Fragment {
    protected float xAtDown;
    protected float xAtUp;
    protected float yAtDown;
    protected float yAtUp;
    protected float draw_value = 200.0F;

    private EditText mEditNumber = null;
    private EditText mEditMessage = null;

    private Button mBtnMyself = null;


    private TextView mTxtSendToOK = null;
    private TextView mTxtSendToRecv = null;
    private TextView mTxtByteSize = null;

    private Context mContext;


    /**
     * Created with mHandler as its callback target and set back to null in onDestroyView once its
     * receiver is unregistered.
     */
    private MessageService.SMS mSms = null;

    /**
     * Receives command broadcasts; it is registered in broadcastInit and unregistered in
     * onDestroyView.
     */
    private SMSTest_BR mReceiver = null;

    /**
     * Sequence number for the self-send button, starting at 1 and incremented after each press.
     */
    private int mSeq = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_sms, container, false);

        // Uses getActivity directly, because mContext is only assigned after this call.
        broadcastInit();


        mContext = getActivity();

        // Passing mHandler routes the send and receive results to handleMessage.
        mSms = (new MessageService()).getSMSInstance(mContext, mHandler);

        setEvent(rootView);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Dropping the stored texts here means a custom message set by SPCM does not outlive the
        // view.
        if (mSms != null) {
            mSms.unregisterReceiver();
            mSms = null;
            Global.SmsKey.SendMessages.clear();
        }

        // Wrapped because unregistering a receiver that is not registered throws.
        try {
            getActivity().unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    private void setEvent(View rootView) {
        mEditNumber = rootView.findViewById(R.id.sms_edit_number);
        mEditMessage = rootView.findViewById(R.id.sms_edit_message);

        mBtnMyself = rootView.findViewById(R.id.sms_btn_sendMyself);

        mTxtSendToOK = rootView.findViewById(R.id.sms_txt_1);
        mTxtSendToRecv = rootView.findViewById(R.id.sms_txt_2);
        mTxtByteSize = rootView.findViewById(R.id.sms_txtByteSize);

        TelephonyManager tMgr = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        // Device line number, used as the target when none was configured; the platform may return
        // null here.
        String phoneNumber = tMgr.getLine1Number();


        // Feeds a synthetic SPPN command through the same parser; with no stored number it targets
        // the device's own number with size 80 and state 2, so a later start builds and sends the
        // message.
        if (!Global.SmsKey.SendNumber.equals("")) {
            mEditNumber.setText(Global.SmsKey.SendNumber);
            analysisMessageProcess(Global.SmsStr.SPPN + Global.SmsKey.SendNumber + ":" + Global.SmsKey.SendMessageSize);
        } else
            analysisMessageProcess(Global.SmsStr.SPPN + phoneNumber + ":" + 80 + ":" + 2);

        mBtnMyself.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The sequence number appended here is read back as message[2] and becomes the
                // four-digit number in the generated text.
                analysisMessageProcess(Global.SmsStr.SMSS + String.format("%d", mSeq++));
            }
        });


    }

    private void analysisMessageProcess(String strGetMsg) {

        // MS is ignored and ME is matched exactly, while the other keys are matched with contains,
        // so the order of the checks below decides which command wins.
        if (strGetMsg == null || strGetMsg.equals(Global.FTPStr.MS))
            return;

        String[] message = strGetMsg.split(":");

        if (message == null)
            return;

        if (strGetMsg.equals(Global.FTPStr.ME)) {
            //FTP 서버에서 받은 메시지가 SOC로 요청시 결과 메시지를 알려줘야 함.
            Global.SmsKey.IsEndMessage = true;
            return;
        }
        if (strGetMsg.contains(Global.SmsStr.SMSS)) {

            Global.SmsKey.IsEndMessage = false;
            Global.SmsInfo.curTime = System.currentTimeMillis();

            // Empties the shared buffer of split received messages before a new run.
            for (int i = 0; i < Global.SmsKey.m_strSplitRecvMsg.length; i++) {
                Global.SmsKey.m_strSplitRecvMsg[i] = "";
            }

            Global.SmsInfo.IsStarted = true;

            // Only states 0 and 2 send; any other state just stamps DsendOK with the elapsed
            // realtime.
            if (Global.SmsKey.State == 0 || Global.SmsKey.State == 2) {

                mTxtSendToOK.setText("0");
                mTxtSendToRecv.setText("0");

                if (!Global.SmsKey.IsCustomMsg) {

                    StringBuffer sb;

                    // message[2] must be numeric or parseInt throws; %04d turns 7 into 0007, while
                    // values above 9999 keep all their digits and lengthen the text.
                    String strSeq = String.format("%04d", Integer.parseInt(message[2]));

                    // Clearing the field first makes the empty check below always hold, so a new
                    // text is generated on every start.
                    mEditMessage.setText("");

                    sb = new StringBuffer(mEditMessage.getText().toString());

                    if (sb.toString().equals("")) {
                        sb.append("STI");
                        sb.append(strSeq);
                        sb.append("#");
                        // The text is STI, the four-digit seq, #, then size minus 9 digits cycling
                        // 0 to 9, then *, so its length equals SendMessageSize: for 80 it is
                        // 3+4+1+71+1 = 80. Sizes below 9 add no digits.
                        for (int i = 0; i < (Global.SmsKey.SendMessageSize - 9); i++)
                        sb.append(i % 10);
                        sb.append("*");
                    }

                    // 1 for messages longer than 80 bytes, 0 otherwise
                    int limit = Global.SmsKey.SendMessageSize > 80 ? 1 : 0;

                    mEditMessage.setText(sb);
                    // Byte length in the platform default charset, which for this ASCII text
                    // equals the character count.
                    mTxtByteSize.setText(String.valueOf(sb.toString().getBytes().length) + " Bytes");

                    Global.SmsKey.SendMessages.add(sb.toString());

                    // An empty number field falls back to the device line number.
                    if (mEditNumber.getText().toString().equals("")) {
                        TelephonyManager tMgr = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                        String phoneNumber = tMgr.getLine1Number();
                        mSms.send(phoneNumber, sb.toString(), limit);
                    } else {
                        mSms.send(mEditNumber.getText().toString(), sb.toString(), limit);
                    }
                } else {
                    // Custom mode resends the first stored text and appends it again, so the list
                    // grows by one per start while entry 0 stays the template.
                    mEditMessage.setText(Global.SmsKey.SendMessages.get(0));

                    StringBuffer sb = new StringBuffer(mEditMessage.getText().toString());


                    // limit follows SendMessageSize, not the length of the custom text.
                    int limit = Global.SmsKey.SendMessageSize > 80 ? 1 : 0;
                    mEditMessage.setText(sb);
                    mTxtByteSize.setText(String.valueOf(sb.toString().getBytes().length) + " Bytes");

                    Global.SmsKey.SendMessages.add(sb.toString());

                    if (mEditNumber.getText().toString().equals("")) {
                        TelephonyManager tMgr = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                        String phoneNumber = tMgr.getLine1Number();
                        mSms.send(phoneNumber, sb.toString(), limit);
                    } else {
                        mSms.send(mEditNumber.getText().toString(), sb.toString(), limit);
                    }
                }
            } else Global.SmsInfo.DsendOK = SystemClock.elapsedRealtime();
        } else
        {
            // SMSE stops the run and sets IsEndMessage, so the next result that mHandler handles
            // is reported as the end notice.
            if (strGetMsg.contains(Global.SmsStr.SMSE)){
                Global.SmsInfo.IsStarted = false;
                Global.SmsKey.IsEndMessage = true;
            } else if (strGetMsg.contains(Global.SmsStr.SPPN)) {
                // message[2] is read outside the try, so a command with fewer than three fields
                // throws here; fields 3 and 4 are size then state, and a bad number leaves the
                // earlier values while IsCustomMsg is still reset.
                Global.SmsKey.SendNumber = message[2];
                try {
                    if (message.length > 3) {
                        Global.SmsKey.SendMessageSize = Integer.parseInt(message[3]);
                    }
                    if (message.length > 4) {
                        Global.SmsKey.State = Integer.parseInt(message[4]);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Global.SmsKey.IsCustomMsg = false;

                mEditNumber.setText(Global.SmsKey.SendNumber);

            } else if (strGetMsg.contains(Global.SmsStr.SPCM)) {
                // SPCM orders its fields state, size, then text; since the whole command was split
                // on colons, a text containing a colon keeps only the part before it. If state or
                // size fails to parse, the list is not cleared and IsCustomMsg follows the old
                // texts.
                Global.SmsKey.SendNumber = message[2];
                try {
                    if (message.length > 3) {

                        Global.SmsKey.State = Integer.parseInt(message[3]);
                    }
                    if (message.length > 4) {
                        Global.SmsKey.SendMessageSize = Integer.parseInt(message[4]);
                    }
                    Global.SmsKey.SendMessages.clear();
                    if (message.length > 5) {
                        Global.SmsKey.SendMessages.add(message[5]);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // without a text, the numbered message of the given size is sent
                Global.SmsKey.IsCustomMsg = !Global.SmsKey.SendMessages.isEmpty();

                mEditNumber.setText(Global.SmsKey.SendNumber);

            }


        }
    }


    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            // Bundle.getLong gives 0 when the key is absent.
            long value = data.getLong("message_read_data");

            switch (msg.what) {
                case Global.MESSAGE_SMS_OK_TO_RECV: // SMS received
                    // A pending end flag is consumed by the first result after it; in the receive
                    // case the end notice is sent and the result is still reported.
                    if (Global.SmsKey.IsEndMessage) {
                        Global.SmsKey.IsEndMessage = false;
                        sendBroadcastMessage("com.belronia.FTPClient.FTPClientActivity", "com.belronia.FTPClient.FTPClientActivity_Key", Global.SmsStr.SMSTR + "1");
                    }
                    sendBroadcastMessage("com.belronia.FTPClient.FTPClientActivity", "com.belronia.FTPClient.FTPClientActivity_Key", Global.SmsStr.SMSTR + "0:" + data.getString("message_sms_result"));
                    mTxtSendToRecv.setText(String.valueOf(value));

                    break;
                case Global.MESSAGE_SMS_SEND_TO_OK: // SMS sent
                    // In the send case the end notice replaces the count report, and the counter
                    // on screen is not updated.
                    if (Global.SmsKey.IsEndMessage) {
                        Global.SmsKey.IsEndMessage = false;
                        sendBroadcastMessage("com.belronia.FTPClient.FTPClientActivity", "com.belronia.FTPClient.FTPClientActivity_Key", Global.SmsStr.SMSOR + "1");
                        break;
                    }
                    sendBroadcastMessage("com.belronia.FTPClient.FTPClientActivity", "com.belronia.FTPClient.FTPClientActivity_Key", Global.SmsStr.SMSOR + "0:" + value);
                    mTxtSendToOK.setText(String.valueOf(value));
                    break;
                case Global.MESSAGE_SMS_SEND_ERROR: // send error
                    // Errors are reported with the same string as the end notice.
                    sendBroadcastMessage("com.belronia.FTPClient.FTPClientActivity", "com.belronia.FTPClient.FTPClientActivity_Key", Global.SmsStr.SMSOR + "1");
                    break;
            }

        }
    };

    /**
     * Registered as not exported, so broadcasts from other apps do not reach
     * analysisMessageProcess.
     */
    private void broadcastInit() {
        mReceiver = new SMSTest_BR();
        IntentFilter filter_server = new IntentFilter();
        filter_server.addAction("com.belronia.FTPClient.SMSTestActivity");
        ContextCompat.registerReceiver(getActivity(), mReceiver, filter_server, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    public class SMSTest_BR extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.belronia.FTPClient.SMSTestActivity")) {
                // A missing extra yields null, which analysisMessageProcess ignores.
                analysisMessageProcess(intent.getStringExtra("com.belronia.FTPClient.SMSTestActivity_Key"));
            }
        }
    }

    /**
     * Sent without a package or permission, so any receiver registered for strAction can read
     * message from the strPutExtra extra.
     */
    private void sendBroadcastMessage(String strAction, String strPutExtra, String message) {
        Intent broadcastIntent_server = new Intent();
        broadcastIntent_server.setAction(strAction);
        broadcastIntent_server.putExtra(strPutExtra, message);
        getActivity().sendBroadcast(broadcastIntent_server);
    }
}
