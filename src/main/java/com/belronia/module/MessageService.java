/*
 * Measures SMS, LMS and MMS round trips on Android. It sends a message, times its sent
 * confirmation and the matching reply, and reports the results to a caller's Handler. SMS sends
 * through SmsManager and uses broadcast receivers for the sent result and for incoming texts,
 * while LMS and MMS replies are found by polling the MMS content provider on a worker thread.
 * Timestamps from SystemClock.elapsedRealtime() are shared through Global.SmsInfo and
 * Global.MmsInfo, reset on each send and compared across receivers and threads. Callers create an
 * instance, send, and later call unregisterReceiver on that same object.
 */
package com.belronia.module;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MessageService {



    /**
     * Each call builds a new SMS object that registers its receivers at once, so every instance
     * needs its own unregisterReceiver call.
     */
    public SMS getSMSInstance(Context c, Handler h) {
        return new SMS(c, h);
    }

    /**
     * Like getSMSInstance, the MMS constructor registers a receiver immediately; pair each
     * instance with MMS.unregisterReceiver.
     */
    public MMS getMMSInstance(Context c, Handler h) {
        return new MMS(c, h);
    }

    public enum State {
        UNKNOWN, CONNECTED, NOT_CONNECTED
    };

    /**
     * Sends SMS or multipart LMS texts and turns the system's sent broadcasts and incoming
     * messages into Handler messages carrying send and reply latencies in milliseconds.
     */
    public class SMS {
        private Context mContext = null;
        private Handler mHandler = null;

        /**
         * Values accepted by send's iContentsType; any other value makes send reset the timestamps
         * but send nothing.
         */
        public final int CONTENTS_SMS = 0;
        public final int CONTENTS_LMS = 1;

        private BroadcastReceiver mSendReceiver = null;
        private BroadcastReceiver mDeliverReceiver = null;
        private BroadcastReceiver mBroadcastReceiver_SMS = null;
        private BroadcastReceiver mBroadcastReceiver_LMS = null;

        /**
         * Actions of the PendingIntents built in send; the constructor registers receivers for
         * exactly these strings.
         */
        private String SENT = "SMS_SENT";
        private String DELIVERED = "SMS_DELIVERED";

        /**
         * Reply text assembled by the SMS receiver; mSendReceiver reads it when the reply came in
         * before the sent confirmation.
         */
        private String m_strReceiveMsg = "";

        /**
         * Counts sent broadcasts already skipped for long messages; send resets it so each send
         * skips at most one.
         */
        private int m_nSendedEvtCnt = 0;

        public SMS(Context c, Handler h) {
            mContext = c;
            mHandler = h;

            mSendReceiver =  new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    // For long messages the first sent broadcast is dropped: with SendMessageSize
                    // 120 and the counter at 0, the first call only raises the counter to 1 and
                    // the second call does the timing.
                    if ( Global.SmsKey.SendMessageSize > 80 && m_nSendedEvtCnt == 0 )
                    {
                        m_nSendedEvtCnt++;
                        return;
                    }

                    // The sent time is stamped before the result check, so the error path also
                    // reports DsendOK minus Dsend.
                    Global.SmsInfo.DsendOK = SystemClock.elapsedRealtime();

                    //Sender 입장에서 char size 80byte이상은 BroadcastReceiver가 2번 수신됨(1.ProgressiveMode, 2.OK)
                    //하나는 OK로 되나 하나는 SendError처리됨( 그러므로 getResultCode로 정상처리 유무 판단해선 안됨 )

                    if ( getResultCode() <= 0 )
                    {
                        // Activity.RESULT_OK is -1 and RESULT_CANCELED is 0, so both count as
                        // success here; SmsManager error codes are positive and take the else
                        // branch.
                        Message msg = new Message();
                        msg.what = Global.MESSAGE_SMS_SEND_TO_OK;
                        Bundle bundle = new Bundle();
                        // The long under "message_read_data" is the send latency: for Dsend 1000
                        // and DsendOK 1450 it is 450.
                        bundle.putLong("message_read_data", Global.SmsInfo.DsendOK - Global.SmsInfo.Dsend);
                        msg.setData(bundle);
                        mHandler.sendMessage(msg);

                        // A positive Drecv means the SMS receiver saw a reply before this
                        // confirmation arrived; Drecv is then restamped to now, so the reported
                        // receive time is measured from the confirmation just taken.
                        if( Global.SmsInfo.Drecv > 0 )
                        {
                            Global.SmsInfo.Drecv = SystemClock.elapsedRealtime();
                            // Result text has the form "<ms>:<reply body>", for example
                            // "35:hello".
                            String strRecv = String.valueOf(Global.SmsInfo.Drecv - Global.SmsInfo.DsendOK) + ":" + m_strReceiveMsg;

                            msg = new Message();
                            msg.what = Global.MESSAGE_SMS_OK_TO_RECV;
                            bundle = new Bundle();
                            bundle.putLong("message_read_data", Global.SmsInfo.Drecv - Global.SmsInfo.DsendOK);
                            bundle.putString("message_sms_result", strRecv);
                            msg.setData(bundle);
                            mHandler.sendMessage(msg);
                        }
                    }
                    else
                    {
                        //send_error nRecv에 수신된 바이트를 업데이트하지 않는다.
                        Message msg = new Message();
                        msg.what = Global.MESSAGE_SMS_SEND_ERROR;
                        Bundle bundle = new Bundle();
                        bundle.putLong("message_read_data", Global.SmsInfo.DsendOK - Global.SmsInfo.Dsend);
                        msg.setData(bundle);
                        mHandler.sendMessage(msg);

                        ExLog.d("mSendReceiver onReceive ERROR");
                    }

                    ExLog.d("mSendReceiver");
                }
            };

            // Only logs the delivery report; delivery results feed no timing.
            mDeliverReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    switch (getResultCode()) {
                        case Activity.RESULT_OK:
                            ExLog.d("RESULT OK");
                            break;
                        case Activity.RESULT_CANCELED:
                            ExLog.d("CANCELED");
                            break;
                    }
                }
            };

            // Joins all PDU bodies into m_strReceiveMsg. It then reports the reply at once, or,
            // for bodies starting "1/", "2/" or "3/", stores one numbered piece and reports only
            // when every expected piece is present.
            mBroadcastReceiver_SMS = new BroadcastReceiver() {
                @SuppressWarnings("deprecation")
                public void onReceive(Context context, Intent intent) {
                    // Stamped before parsing so the reply time excludes parsing work.
                    Global.SmsInfo.Drecv = SystemClock.elapsedRealtime();

                    Bundle bundle = intent.getExtras();
                    // Any exception below, such as a malformed numbered prefix, is caught and only
                    // printed, so that broadcast produces no Handler message.
                    try {
                        if (bundle != null) {
                            Object[] objs = (Object[]) bundle.get("pdus");
                            int size = objs.length;
                            SmsMessage[] message = new SmsMessage[size];
                            if (size > 0) {
                                // Both send stamps at 0 means no send since the last reset;
                                // clearing Drecv also keeps mSendReceiver from reporting this text
                                // later.
                                if( Global.SmsInfo.Dsend == 0  && Global.SmsInfo.DsendOK == 0 ) //오래된 문자 무시하기위해
                                    Global.SmsInfo.Drecv = 0;

                                m_strReceiveMsg = "";

                                // PDUs of one multipart SMS are concatenated in order; a PDU that
                                // yields null is skipped.
                                for (int i = 0; i < size; i++) {
                                    message[i] = SmsMessage.createFromPdu((byte[]) objs[i]);
                                    if (message[i] != null) {
                                        m_strReceiveMsg += message[i].getMessageBody().toString();
                                    }
                                }

                                // Numbered pieces are also broadcast in full to an FTP client
                                // action, prefixed with Global.FTPStr.DB.
                                if (m_strReceiveMsg.startsWith("1/") == true || m_strReceiveMsg.startsWith("2/") == true || m_strReceiveMsg.startsWith("3/") == true) {
                                    final String strKey = Global.FTPStr.DB;
                                    sendBroadcastMessage("com.belronia.FTPClient.FTPClientActivity", "com.belronia.FTPClient.FTPClientActivity_Key", strKey + m_strReceiveMsg);
                                    ExLog.d("m_strReceiveMsg : " + m_strReceiveMsg);

                                    // Example: "2/3 abc" splits to ["2/3", "abc"]; only out[1] is
                                    // kept, so text after a second space is dropped.
                                    String[] out = m_strReceiveMsg.split(" ");
                                    boolean is_recv_all = true;

                                    if( out.length > 1 ) {
                                        if (m_strReceiveMsg.startsWith("1/") == true) {
                                            Global.SmsKey.m_strSplitRecvMsg[0] = out[1];
                                            ExLog.d("m_strSplitRecvMsg[0] : " + Global.SmsKey.m_strSplitRecvMsg[0]);
                                        }
                                        else if (m_strReceiveMsg.startsWith("2/") == true) {
                                            Global.SmsKey.m_strSplitRecvMsg[1] = out[1];
                                            ExLog.d("m_strSplitRecvMsg[1] : " + Global.SmsKey.m_strSplitRecvMsg[1]);
                                        }
                                        else if (m_strReceiveMsg.startsWith("3/") == true) {
                                            Global.SmsKey.m_strSplitRecvMsg[2] = out[1];
                                            ExLog.d("m_strSplitRecvMsg[2] : " + Global.SmsKey.m_strSplitRecvMsg[2]);
                                        }

                                        // For "2/3 abc", temp is ["2", "3"] and nMax is 3, so
                                        // slots 0 through 2 must all be non-empty.
                                        String temp[] = out[0].split("/");

                                        // A non-numeric piece index throws here and ends handling
                                        // in the catch below.
                                        Integer.parseInt(temp[0]);
                                        int nMax = Integer.parseInt(temp[1]);

                                        // An empty slot marks the set incomplete; the loop keeps
                                        // going only to log every slot.
                                        for( int i = 0; i < nMax; i++ ) {
                                            ExLog.d("m_strSplitRecvMsg[" + i + "] : " + Global.SmsKey.m_strSplitRecvMsg[i]);
                                            if ( Global.SmsKey.m_strSplitRecvMsg[i].equals("") )
                                                is_recv_all = false;
                                        }
                                        ExLog.d("is_recv_all : " + is_recv_all);

                                        // When complete, the pieces are joined in slot order, so
                                        // "1/3 ab", "2/3 cd" and "3/3 ef" arriving in any order
                                        // give "abcdef".
                                        if( is_recv_all ) {
                                            m_strReceiveMsg = "";
                                            for( int i = 0; i < nMax; i++ )
                                                m_strReceiveMsg += Global.SmsKey.m_strSplitRecvMsg[i];

                                            // Reported here only after a sent confirmation;
                                            // otherwise mSendReceiver reports it from
                                            // m_strReceiveMsg when that confirmation comes.
                                            if( Global.SmsInfo.DsendOK > 0 ) {
                                                String strRecv = String.valueOf(Global.SmsInfo.Drecv - Global.SmsInfo.DsendOK) + ":" + m_strReceiveMsg;

                                                Message msg = new Message();
                                                msg.what = Global.MESSAGE_SMS_OK_TO_RECV;
                                                bundle = new Bundle();
                                                bundle.putLong("message_read_data", Global.SmsInfo.Drecv - Global.SmsInfo.DsendOK);
                                                bundle.putString("message_sms_result", strRecv);
                                                msg.setData(bundle);
                                                mHandler.sendMessage(msg);
                                            }
                                        }
                                    }
                                }
                                else {
                                    // Plain replies follow the same rule: report now if the send
                                    // is confirmed, else leave it to mSendReceiver.
                                    if( Global.SmsInfo.DsendOK > 0 ) {
                                        String strRecv = String.valueOf(Global.SmsInfo.Drecv - Global.SmsInfo.DsendOK) + ":" + m_strReceiveMsg;

                                        Message msg = new Message();
                                        msg.what = Global.MESSAGE_SMS_OK_TO_RECV;
                                        bundle = new Bundle();
                                        bundle.putLong("message_read_data", Global.SmsInfo.Drecv - Global.SmsInfo.DsendOK);
                                        bundle.putString("message_sms_result", strRecv);
                                        msg.setData(bundle);
                                        mHandler.sendMessage(msg);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            // These broadcasts carry no body that is read here; the receiver only starts a thread
            // that polls the MMS inbox for the text.
            mBroadcastReceiver_LMS = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    Global.SmsInfo.Drecv = SystemClock.elapsedRealtime();

                    Bundle bundle = intent.getExtras();

                    // IsStarted is cleared so later broadcasts for the same test start no new poll
                    // until it is set again.
                    if( bundle != null && Global.SmsInfo.IsStarted == true ) {
                        Global.SmsInfo.IsStarted = false;

                        // The previous poll thread is interrupted and dropped before a new one
                        // starts.
                        if (m_thread_LMS_Check != null)
                        {
                            m_thread_LMS_Check.interrupt();
                            m_thread_LMS_Check = null;
                        }
                        m_thread_LMS_Check = new Thread(T_Thread_LMS_Check, "m_thread_LMS_Check");
                        m_thread_LMS_Check.start();
                    }
                }
            };

            // Register Receiver
            ContextCompat.registerReceiver(mContext, mSendReceiver, new IntentFilter(SENT), ContextCompat.RECEIVER_EXPORTED);
            ContextCompat.registerReceiver(mContext, mDeliverReceiver, new IntentFilter(DELIVERED), ContextCompat.RECEIVER_EXPORTED);
            ContextCompat.registerReceiver(mContext, mBroadcastReceiver_SMS, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"), ContextCompat.RECEIVER_EXPORTED);
            ContextCompat.registerReceiver(mContext, mBroadcastReceiver_LMS, new IntentFilter("android.provider.Telephony.LMS_RECEIVED"), ContextCompat.RECEIVER_EXPORTED);

            // The LMS receiver is also registered with a filter chosen by operator name. Names
            // containing "SK" route connectivity changes to it, and others route WAP push MMS
            // notifications. An exception here is swallowed and leaves only the fixed-action
            // registrations above.
            try {
                TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

                String carrierName = tm.getNetworkOperatorName();

                IntentFilter mBroadcastFilter = new IntentFilter();
                if (carrierName.contains("SK")) {
                    mBroadcastFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                } else {
                    mBroadcastFilter.addAction(Telephony.Sms.Intents.WAP_PUSH_RECEIVED_ACTION);
                    mBroadcastFilter.addDataType("application/vnd.wap.mms-message");
                }

                ContextCompat.registerReceiver(mContext, mBroadcastReceiver_LMS, mBroadcastFilter, ContextCompat.RECEIVER_EXPORTED);
            } catch(Exception ex) {

            }
        }

        /**
         * The poll loop runs only while this field is non-null.
         */
        private Thread m_thread_LMS_Check = null;
        /**
         * Polls findLmsBodyInfo about every millisecond for up to 20000 ms and reports the first
         * non-empty body it finds.
         */
        private Runnable T_Thread_LMS_Check = new Runnable()
        {
            @Override
            public void run()
            {
                long begin_time, cur_time;

                begin_time = SystemClock.elapsedRealtime();
                String strRecv = "";

                try
                {
                    while (m_thread_LMS_Check != null)
                    {
                        if (m_thread_LMS_Check != null && m_thread_LMS_Check.isInterrupted() == true)
                            break;

                        cur_time = SystemClock.elapsedRealtime();
                        // With begin_time 5000, the loop gives up once elapsedRealtime reaches
                        // 25000.
                        if( (cur_time - begin_time) >= 20000 )
                            break;

                        // Provider errors are printed and the poll retries on the next pass.
                        try {
                            strRecv = findLmsBodyInfo();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Utils.StringIsNotEmpty(strRecv);

                        if( !strRecv.equals("") ){
                            break;
                        }

                        try {
                            Thread.sleep(1);
                        } catch(InterruptedException ex)
                        {

                        }
                    }

                    if( Utils.StringIsNotEmpty(strRecv) ) {	// the LMS was found (the receiver has cleared IsStarted)
                        Message msg = new Message();
                        msg.what = Global.MESSAGE_SMS_OK_TO_RECV;
                        Bundle bundle = new Bundle();
                        // The latency uses Drecv stamped by the LMS receiver, not the time the
                        // body was found, so polling delay is left out.
                        bundle.putLong("message_read_data", Global.SmsInfo.Drecv - Global.SmsInfo.DsendOK);
                        if( Utils.StringIsNotEmpty(strRecv) )
                            bundle.putString("message_sms_result", strRecv);
                        msg.setData(bundle);
                        mHandler.sendMessage(msg);
                    }
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        };

        /**
         * Resets all three timestamps, the reply buffer and the skip counter before stamping
         * Dsend, so values from an earlier test can't enter this one's latencies.
         */
        public void send(String strPhoneNumber, String strText , int iContentsType)
        {
            SmsManager smsManager = SmsManager.getDefault();

            Global.SmsInfo.Drecv = 0;
            Global.SmsInfo.Dsend = 0;
            Global.SmsInfo.DsendOK = 0;

            m_strReceiveMsg = "";

            m_nSendedEvtCnt = 0;

            // Dsend is taken just before the send call, so send latency covers the SmsManager call
            // and the network until the sent broadcast.
            Global.SmsInfo.Dsend = SystemClock.elapsedRealtime();

            // SMS
            if( iContentsType == CONTENTS_SMS ) {
                smsManager.sendTextMessage(strPhoneNumber, null, strText,
                        PendingIntent.getBroadcast(mContext, 0, new Intent(
                                SENT), PendingIntent.FLAG_IMMUTABLE), PendingIntent
                                .getBroadcast(mContext, 0, new Intent(
                                        DELIVERED), PendingIntent.FLAG_IMMUTABLE));
                ExLog.d("sendSMS");
            }
            //LMS
            else if( iContentsType == CONTENTS_LMS )
            {
                // divideMessage splits the text into parts that each fit a single SMS.
                ArrayList<String> parts = smsManager.divideMessage(strText);
                int partCount = parts.size();

                ArrayList<PendingIntent> sentIntents = new ArrayList<>();
                ArrayList<PendingIntent> deliveryIntents = new ArrayList<>();
                // Every part gets PendingIntents with the same action and request code 0, so they
                // resolve to the same PendingIntent and each part's result reaches mSendReceiver.
                for (int i = 0; i < partCount; i++) {
                    sentIntents.add(PendingIntent.getBroadcast(mContext, 0, new Intent(SENT), PendingIntent.FLAG_IMMUTABLE));
                    deliveryIntents.add(PendingIntent.getBroadcast(mContext, 0, new Intent(DELIVERED), PendingIntent.FLAG_IMMUTABLE));
                }
                smsManager.sendMultipartTextMessage(strPhoneNumber, null, parts, sentIntents, deliveryIntents);
            }
        }

        /**
         * Must run on the instance that registered; the LMS receiver had two filters, but one
         * unregister call removes it.
         */
        public void unregisterReceiver()
        {
            mContext.unregisterReceiver(mSendReceiver);
            mContext.unregisterReceiver(mDeliverReceiver);
            mContext.unregisterReceiver(mBroadcastReceiver_SMS);
            mContext.unregisterReceiver(mBroadcastReceiver_LMS);
        }

        private String getAddressNumber(Context context, int id) {
            String selectionAdd = new String("msg_id=" + id);
            String uriString = MessageFormat.format("content://mms/{0}/addr",
                    Integer.toString(id));

            Uri uriAddress = Uri.parse(uriString);
            Cursor cAdd = context.getContentResolver().query(uriAddress, null,
                    selectionAdd, null, null);
            String name = null;
            if (cAdd.moveToFirst()) {
                do {
                    String number = cAdd.getString(cAdd.getColumnIndex("address"));
                    if (number != null) {
                        try {
                            // The parse only tests for digits; its value is discarded.
                            Long.parseLong(number.replace("-", ""));
                            name = number;
                        } catch (NumberFormatException nfe) {
                            if (name == null) {
                                name = number;
                            }
                        }
                    }
                } while (cAdd.moveToNext());
            }
            if (cAdd != null) {
                cAdd.close();
            }
            return name;
        }

        /**
         * Reads a stored MMS part body as UTF-8. readLine strips line breaks and nothing is
         * appended between lines, so lines run together. On IOException the text read so far is
         * returned.
         */
        private String getMmsText(Context context, String id) {
            Uri partURI = Uri.parse("content://mms/part/" + id);
            InputStream is = null;
            StringBuilder sb = new StringBuilder();
            try {
                is = context.getContentResolver().openInputStream(partURI);
                if (is != null) {
                    InputStreamReader isr = new InputStreamReader(is, "UTF-8");
                    BufferedReader reader = new BufferedReader(isr);
                    String temp = reader.readLine();
                    while (temp != null) {
                        sb.append(temp);
                        temp = reader.readLine();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return sb.toString();
        }

        /**
         * Scans the MMS inbox newest first. It looks for a multipart message dated after
         * Global.SmsInfo.curTime whose sender shares its last four characters with
         * Global.SmsKey.SendNumber. It returns the first non-empty text/plain part, or "" if none.
         */
        private String findLmsBodyInfo()
        {
            Cursor cursor = mContext.getContentResolver().query(
                    Uri.parse("content://mms/inbox"), new String[] { "*" }, null,
                    null, "date DESC");
            String _id;
            String ct_t;
            String strRtn = "";

            if (cursor != null) {
                boolean has_row = cursor.moveToFirst();	// false for an empty inbox
                while (has_row) {
                    ct_t = cursor.getString(cursor.getColumnIndex("ct_t"));

                    if (ct_t != null && ct_t.startsWith("application/vnd.wap.multipart")) {

                        _id = cursor.getString(cursor.getColumnIndex("_id"));
                        // The MMS date column is in seconds, so multiplying by 1000 gives
                        // milliseconds: 1700 becomes 1700000.
                        long time = cursor.getLong(cursor.getColumnIndex("date")) * 1000;

                        if (time > Global.SmsInfo.curTime) {

                            String strSender = getAddressNumber(mContext, Integer.parseInt(_id));

                            // Only the last four characters are compared, so two numbers ending in
                            // 5678 match whatever their prefixes.
                            if (strSender.substring(strSender.length() - 4).equals(Global.SmsKey.SendNumber.substring(Global.SmsKey.SendNumber.length() - 4))) {
                                String selection = Telephony.Mms.Part.MSG_ID + "=" + _id;
                                Uri uri = Uri.parse("content://mms/part");
                                final Cursor c = mContext.getContentResolver().query(uri, null, selection, null, null);

                                if (c.moveToFirst()) {
                                    String _partId = null;

                                    while (true) {
                                        _partId = c.getString(c.getColumnIndex(Telephony.Mms.Part._ID));
                                        String mType = c.getString(c.getColumnIndex(Telephony.Mms.Part.CONTENT_TYPE));

                                        // A part with _data set keeps its body in a file read
                                        // through getMmsText; otherwise the body is in the text
                                        // column.
                                        if ("text/plain".equals(mType)) {
                                            String data = c.getString(c.getColumnIndex(Telephony.Mms.Part._DATA));

                                            if (data != null) {
                                                strRtn = getMmsText(mContext, _partId);
                                            } else {
                                                strRtn = c.getString(c.getColumnIndex("text"));
                                            }

                                            if (!strRtn.equals(""))
                                                break;
                                        }

                                        if (c.moveToNext() != true)
                                            break;
                                    }

                                    c.close();

                                    // Ends the inbox scan at the first message that yields text.
                                    if (!strRtn.equals(""))
                                        break;
                                } else {
                                    c.close();
                                }
                            }
                        }
                    }

                    // Either check ends the scan after the last row.
                    if (cursor.isLast() == true)
                        break;

                    if (cursor.moveToNext() != true)
                        break;
                }

                cursor.close();
            }

            return strRtn;
        }

        /**
         * Broadcasts msg with the first argument as the intent action and the second as the extra
         * key; the intent names no package or component.
         */
        private void sendBroadcastMessage(String packageName, String className, String msg) {

            Intent intent = new Intent();

            intent.setAction(packageName);

            intent.putExtra(className, msg);

            mContext.sendBroadcast(intent);
        }
    }

    /**
     * Starts an MMS send through the messaging app and polls the MMS sent box and inbox on a
     * worker thread. It reports transfer bytes, elapsed time and send and receive latencies to the
     * Handler.
     */
    public class MMS {
        public static final String TAG = "SendMMSActivity";
        private Context mContext = null;
        private Handler mHandler = null;

        /**
         * The poll loop checks both the flag and the thread reference, so clearing either ends
         * polling after the current pass.
         */
        private Thread mMmsCheckThread = null;
        private boolean mMmsCheckThreadFlag = false;

        private BroadcastReceiver mReceiver = null;

        boolean mSK_flag[] = new boolean[2];

        public MMS(Context c, Handler handler) {
            mContext = c;
            mHandler = handler;

            initBroadcast();
        }

        /**
         * Opens another app's ACTION_SEND screen with the image and text; the send happens there,
         * so timing relies on checkMMS spotting the message in the provider.
         */
        public void runMMSApp(String strPhoneNumber, Uri img_uri, String subject, String strBody) {
            Global.MmsInfo.Dsend = 0;
            Global.MmsInfo.DsendOK = 0;
            Global.MmsInfo.Drecv = 0;

            Global.MmsInfo.Dsend = SystemClock.elapsedRealtime();

            // Concatenating with "" turns a null uri into the text "null" before parsing.
            Uri mmsUri = Uri.parse("" + img_uri);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra("address", strPhoneNumber);
            intent.putExtra("exit_on_sent", true);
            intent.putExtra("subject", subject);
            intent.putExtra("sms_body", strBody);
            intent.putExtra(Intent.EXTRA_STREAM, mmsUri);
            intent.setType("image/*");

            mContext.startActivity(intent);
        }

        /**
         * Call once the MMS test begins; testStop ends the poll this starts.
         */
        public void checkMMS() {
            Global.MmsInfo.IsStarted = true;

            mMmsCheckThreadFlag = true;
            mMmsCheckThread = new Thread(MmsCheckThread, "MmsCheckThread");
            mMmsCheckThread.start();
        }

        private Runnable MmsCheckThread = new Runnable() {
            @Override
            public void run() {
                // Traffic counters are snapshotted so reports give bytes moved since polling
                // began; total_rx is taken again when the send is confirmed, so receive bytes
                // count from there.
                long total_rx = TrafficStats.getTotalRxBytes();
                long total_tx = TrafficStats.getTotalTxBytes();
                long start_time = SystemClock.elapsedRealtime();
                long cur_time = 0, last_time = start_time;
                long bytes;
                Cursor cursor;
                String msg;

                // testType 2 only watches for a received message, so its first progress line uses
                // the receive prefix.
                if (Global.MmsInfo.testType != 2)
                    sendHandlerMessage(4, Global.MmsStr.MMSST + "0:0");
                else
                    sendHandlerMessage(4, Global.MmsStr.MMSRT + "0:0");

                // Dsend is stamped again here, replacing the value from runMMSApp, so send latency
                // counts from the start of polling.
                Global.MmsInfo.Dsend = SystemClock.elapsedRealtime();

                String Subject = "";

                while (mMmsCheckThreadFlag) {
                    if (mMmsCheckThread == null)
                        break;
                    else {
                        if ((Global.MmsInfo.DsendOK == 0 && Global.MmsInfo.testType != 2) || Global.MmsInfo.Drecv != 0)
                            cursor = mContext.getContentResolver().query(Uri.parse("content://mms/sent"), new String[]{"*"}, null, null, Telephony.Mms._ID);
                        else
                            cursor = mContext.getContentResolver().query(Uri.parse("content://mms/inbox"), new String[]{"*"}, null, null, Telephony.Mms._ID);

                        if (cursor != null) {
                            try {
                                int sub_idx = cursor.getColumnIndex(Telephony.Mms.SUBJECT);
                                int msg_idx = cursor.getColumnIndex(Telephony.Mms.MESSAGE_TYPE);
                                cursor.moveToPosition(-1);	// moveToNext below starts at the first row

                            LOOP_OUT:
                                while (cursor.moveToNext()) {
                                    Subject = cursor.getString(sub_idx);
                                    int msgBox = Integer.parseInt(cursor.getString(msg_idx));

                                    if (Subject != null) {
                                        // 128: m-send-req (sent message)
                                        if (msgBox == 128) {
                                            // Types 0 and 1 confirm the send when a sent message's
                                            // subject equals MessageTitle; type 1 ends polling
                                            // there, while type 0 goes on waiting for the reply.
                                            if (Global.MmsInfo.testType == 0 || Global.MmsInfo.testType == 1) {
                                                if (Subject.equals(Global.MmsInfo.MessageTitle)) {
                                                    Global.MmsInfo.DsendOK = SystemClock.elapsedRealtime();
                                                    bytes = TrafficStats.getTotalTxBytes() - total_tx;
                                                    // cur_time is the stamp from the end of the previous
                                                    // pass, so the elapsed part here lags by up to one
                                                    // pass.
                                                    msg = Global.MmsStr.MMSST + String.valueOf(bytes) + ":" + String.valueOf(cur_time - start_time);
                                                    sendHandlerMessage(4, msg);
                                                    msg = String.valueOf(Global.MmsInfo.DsendOK - Global.MmsInfo.Dsend);
                                                    total_rx = TrafficStats.getTotalRxBytes();
                                                    // Code 33 carries the send latency, DsendOK minus
                                                    // Dsend in ms; code 4 carries progress as prefix
                                                    // plus bytes:elapsed.
                                                    sendHandlerMessage(33, msg);

                                                    if (Global.MmsInfo.testType == 1)
                                                        mMmsCheckThreadFlag = false;

                                                    break LOOP_OUT;
                                                }
                                            }
                                        } else {
                                            // Type 0 treats any non-128 message with a matching
                                            // subject as the reply and skips the rest.
                                            if (Global.MmsInfo.testType == 0) {
                                                if (Subject.equals(Global.MmsInfo.MessageTitle)) {
                                                    Global.MmsInfo.Drecv = SystemClock.elapsedRealtime();
                                                    bytes = TrafficStats.getTotalRxBytes() - total_rx;
                                                    msg = Global.MmsStr.MMSRT + String.valueOf(bytes) + ":" + String.valueOf(cur_time - start_time);
                                                    sendHandlerMessage(4, msg);
                                                    msg = String.valueOf(Global.MmsInfo.Drecv - Global.MmsInfo.DsendOK);
                                                    sendHandlerMessage(34, msg);
                                                    mMmsCheckThreadFlag = false;

                                                    break LOOP_OUT;
                                                } else {
                                                    continue;
                                                }
                                            }

                                            else if (Global.MmsInfo.testType == 2) {
                                                long gab = 0;

                                                // Type 2 needs a subject longer than 20 characters.
                                                // From index 19 on, it is parsed as yyyyMMdd_HHmmss
                                                // and compared with Global.MmsInfo.startTime, so
                                                // only messages stamped after the test start count.
                                                if (Subject.length() > 20) {
                                                    try {
                                                        SimpleDateFormat Format = new SimpleDateFormat("yyyyMMdd_HHmmss");
                                                        Date date = Format.parse(Subject.substring(19));
                                                        gab = date.getTime() - Global.MmsInfo.startTime;
                                                    } catch (ParseException e) {
                                                        e.printStackTrace();
                                                        gab = 0;
                                                    }
                                                }
                                                else
                                                    continue;

                                                // A gab of 0 or less, including after a parse
                                                // failure, leaves polling running.
                                                if (gab > 0) {
                                                    Global.MmsInfo.Drecv = SystemClock.elapsedRealtime();
                                                    bytes = TrafficStats.getTotalRxBytes() - total_rx;
                                                    msg = Global.MmsStr.MMSRT + String.valueOf(bytes) + ":" + String.valueOf(cur_time - start_time);
                                                    sendHandlerMessage(4, msg);
                                                    msg = String.valueOf(Global.MmsInfo.Drecv - Global.MmsInfo.DsendOK);
                                                    sendHandlerMessage(34, msg);
                                                    mMmsCheckThreadFlag = false;

                                                    break LOOP_OUT;
                                                }
                                            }
                                        }
                                    }
                                    else
                                        continue;
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                cursor.close();
                            }
                        }

                        // Stamped after each scan; progress goes out at most once per 1000 ms.
                        cur_time = SystemClock.elapsedRealtime();

                        if (cur_time - last_time >= 1000) {
                            // Progress reports transmitted bytes until the send is confirmed and
                            // received bytes after it, with elapsed ms since polling began.
                            if (Global.MmsInfo.DsendOK == 0 && Global.MmsInfo.testType != 2) {
                                bytes = TrafficStats.getTotalTxBytes() - total_tx;
                                msg = Global.MmsStr.MMSST + String.valueOf(bytes) + ":" + String.valueOf(cur_time - start_time);
                            } else {
                                bytes = TrafficStats.getTotalRxBytes() - total_rx;
                                msg = Global.MmsStr.MMSRT + String.valueOf(bytes) + ":" + String.valueOf(cur_time - start_time);
                            }

                            sendHandlerMessage(4, msg);
                            last_time = cur_time;
                        }

                        // 1 ms pause between provider scans.
                        SystemClock.sleep(1);
                    }
                }
            }
        };

        /**
         * The cleared flag ends the while loop, and the null reference ends it at the next check,
         * even if the interrupt goes unobserved.
         */
        public void testStop() {
            mMmsCheckThreadFlag = false;
            if (mMmsCheckThread != null) {
                mMmsCheckThread.interrupt();
                mMmsCheckThread = null;
            }
        }

        public void unregisterReceiver() {
            mContext.unregisterReceiver(mReceiver);
        }

        /**
         * Registers a receiver whose onReceive does nothing, using the same operator-name filter
         * rule as the SMS class; if the lookup throws, nothing is registered.
         */
        private void initBroadcast() {
            mReceiver =  new BroadcastReceiver() {
                public void onReceive(Context context, final Intent intent) {
                }
            };

            try {
                TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

                String carrierName = tm.getNetworkOperatorName();

                IntentFilter mBroadcastFilter = new IntentFilter();
                if (carrierName.contains("SK")) {
                    mBroadcastFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                } else {
                    mBroadcastFilter.addAction(Telephony.Sms.Intents.WAP_PUSH_RECEIVED_ACTION);
                    mBroadcastFilter.addDataType("application/vnd.wap.mms-message");
                }

                ContextCompat.registerReceiver(mContext, mReceiver, mBroadcastFilter, ContextCompat.RECEIVER_EXPORTED);
            } catch (Exception ex) {

            }
        }

        /**
         * Every MMS report is a string under "message_read_data" with the given what code, while
         * SMS reports store a long under that key.
         */
        private void sendHandlerMessage(int data, String msg) {
            Message dataMessage = new Message();
            dataMessage.what = data;

            Bundle bundle = new Bundle();
            bundle.putString("message_read_data", msg);
            dataMessage.setData(bundle);

            mHandler.sendMessage(dataMessage);
        }
    }
}
