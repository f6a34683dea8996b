/*
 * Parses text status messages that arrive as bytes and forwards their values to a Handler, next to
 * native TWAMP client controls from the twampclient library. onDataReceived() decodes the bytes as
 * UTF-8, splits on ':' and matches a fixed prefix: "#DB:" yields a tick count and text, "#E:PING:"
 * a per-ping report, and "#PING:R:" a final summary, each posted as its own message type.
 * setHandler() must be called before data arrives, since every branch posts through mHandler.
 */
package com.belronia.module;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class TWAMP {

    private Handler mHandler = null;

    private String mstr;

    private Context mContext;

    public TWAMP(Context context) {
        mContext = context;
    }


    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    public void onDataReceived(byte[] data) {
        Message message = null;

        try {
            String str = new String(data , "UTF-8");
            // Token indexes count the prefix parts too, so in "#E:PING:..." token[0] is "#E",
            // token[1] "PING" and token[2] the data.
            String token[] = str.split(":");


            // TWAMP Ping-Pong Message
            if (data[0] == '#' && data[1] == 'D' && data[2] == 'B' && data[3] == ':') {

                // For "#DB:1234:hello", token[1] is "1234" and token[2] is "hello"; text after a
                // further ':' is not included, and nothing is posted when My_parseLong returns
                // -99999.
                long tick = Utils.My_parseLong(token[1]);
                if (tick != -99999) {
                    message = mHandler.obtainMessage(Global.MESSAGE_PING_DEBUGMSG);
                    Bundle bundle = new Bundle();
                    bundle.putLong("TickCount", tick);
                    bundle.putString("Message", token[2]);
                    message.setData(bundle);
                    mHandler.sendMessage(message);
                }

            }
            // TWAMP (Ping 결과)
            else if (data[0] == '#' && data[1] == 'E' && data[2] == ':' && data[3] == 'P'
                    && data[4] == 'I' && data[5] == 'N' && data[6] == 'G' && data[7] == ':') {

                // The data field is slash-separated and each missing field stays -1:
                // "#E:PING:3/10/9/1/25/30" posts ping 3, 10 sent, 9 received, 1 timed out, instant
                // delay 25, average 30, while "#E:PING:3/10" leaves the last four at -1.
                if(token.length > 2 && Utils.StringIsNotEmpty(token[2])){
                    int i_ping_no = -1, i_send_cnt = -1, i_recv_cnt = -1, i_timeout_cnt = -1, i_inst_delay = -1, i_avg_delay = -1;
                    String token2[] = token[2].split("/");

                    if(token2.length > 0){
                        i_ping_no = Utils.My_parseInt(token2[0]);
                    }
                    if(token2.length > 1){
                        i_send_cnt = Utils.My_parseInt(token2[1]);
                    }
                    if(token2.length > 2){
                        i_recv_cnt = Utils.My_parseInt(token2[2]);
                    }
                    if(token2.length > 3){
                        i_timeout_cnt = Utils.My_parseInt(token2[3]);
                    }
                    if(token2.length > 4){
                        i_inst_delay = Utils.My_parseInt(token2[4]);
                    }
                    if(token2.length > 5){
                        i_avg_delay = Utils.My_parseInt(token2[5]);
                    }

                    message = mHandler.obtainMessage(Global.MESSAGE_PING_EVENT);
                    Bundle bundle = new Bundle();
                    bundle.putInt("i_ping_no", i_ping_no);
                    bundle.putInt("i_send_cnt", i_send_cnt);
                    bundle.putInt("i_recv_cnt", i_recv_cnt);
                    bundle.putInt("i_timeout_cnt", i_timeout_cnt);
                    bundle.putInt("i_inst_delay", i_inst_delay);
                    bundle.putInt("i_avg_delay", i_avg_delay);
                    message.setData(bundle);
                    mHandler.sendMessage(message);
                }
            }
            // TWAMP (Ping 종료 결과)
            else	if (data[0] == '#' && data[1] == 'P' && data[2] == 'I' && data[3] == 'N'
                    && data[4] == 'G' && data[5] == ':' && data[6] == 'R' && data[7] == ':'  ) {

                // Same layout as the per-ping report but without a ping number and with loss and
                // total delay: "#PING:R:10/8/2/2/400/50" posts 10 sent, 8 received, 2 timed out, 2
                // lost, total 400, average 50.
                if(token.length > 2 && Utils.StringIsNotEmpty(token[2])){
                    int i_send_cnt = -1, i_recv_cnt = -1, i_timeout_cnt = -1, i_loss_cnt = -1, i_total_delay = -1, i_avg_delay = -1;
                    String token2[] = token[2].split("/");

                    if(token2.length > 0)
                        i_send_cnt = Utils.My_parseInt(token2[0]);
                    if(token2.length > 1)
                        i_recv_cnt = Utils.My_parseInt(token2[1]);
                    if(token2.length > 2)
                        i_timeout_cnt = Utils.My_parseInt(token2[2]);
                    if(token2.length > 3)
                        i_loss_cnt = Utils.My_parseInt(token2[3]);
                    if(token2.length > 4)
                        i_total_delay = Utils.My_parseInt(token2[4]);
                    if(token2.length > 5)
                        i_avg_delay = Utils.My_parseInt(token2[5]);

                    message = mHandler.obtainMessage(Global.MESSAGE_PING_RESULT);
                    Bundle bundle = new Bundle();
                    bundle.putInt("i_send_cnt", i_send_cnt);
                    bundle.putInt("i_recv_cnt", i_recv_cnt);
                    bundle.putInt("i_timeout_cnt", i_timeout_cnt);
                    bundle.putInt("i_loss_cnt", i_loss_cnt);
                    bundle.putInt("i_total_delay", i_total_delay);
                    bundle.putInt("i_avg_delay", i_avg_delay);
                    message.setData(bundle);
                    mHandler.sendMessage(message);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Implemented in the twampclient library and callable only after the static block below has
     * loaded it when the class is first initialized.
     */
    public native boolean twinit();
    public native void twsetinfo(byte[] data, int enc_len, int type, int seq, int total_len, int cm_id, int option, int opt_len, int qos,int dest_node, int
            mg_id);
    public native void twstart();
    public native void twstop();
    public native void twdelete();
    public native long twgettickcount();

    // Load the native TWAMP client library
    static {
        // If the library cannot be found, loadLibrary throws UnsatisfiedLinkError and the class
        // fails to initialize, so no TWAMP object can be created.
        System.loadLibrary("twampclient");
    }

}
