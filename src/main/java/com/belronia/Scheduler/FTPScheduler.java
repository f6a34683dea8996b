/*
 * Runs a timed FTP measurement plan on a background thread and reports its progress and results. A
 * broadcast receiver queues status strings into mRecvMsg. The scheduler loop builds one PlanTime
 * per planned call, sends framed text commands to the Handler, and drains that queue. Each call
 * moves through setup, traffic and idle, and its state, throughput and results are logged through
 * LogMsg. start() spawns the loop; stop(), destroy() or the end of the plan ends it. The volatile
 * fields mIsRunning and mSchedulerThread tell the loop when to quit. The constructor registers the
 * receiver, and destroy() must later unregister it.
 */
package com.belronia.Scheduler;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.belronia.module.ExLog;
import com.belronia.module.Global;
import com.belronia.module.Utils;

import java.util.ArrayList;
import java.util.LinkedList;

public class FTPScheduler {

    private final String TAG = "Scheduler";
    /**
     * Used to register the receiver, to read telephony state and to build LogMsg.
     */
    private Context mContext = null;
    private LogMsg mLogMsg = null;
    /**
     * Receives every outgoing command (MESSAGE_READ_BINARY) and every progress percentage
     * (MESSAGE_PLAN_INFO).
     */
    private Handler mHandler = null;
    /**
     * Written by start, stop and destroy on the caller's thread and read by the scheduler loop on
     * each pass, so it is volatile.
     */
    private volatile boolean mIsRunning = false;
    /**
     * Planned duration of the whole plan in ms; it is the denominator of the progress percentage.
     */
    private long mTotalTime = 0;
    private long mCurrentTime = 0;
    /**
     * Zero-based index of the call in progress. Log records and result structures use mCallCount +
     * 1.
     */
    private int mCallCount = 0;
    /**
     * One entry per planned call, rebuilt each run. setCallState tallies the State of entries
     * 0..mCallCount.
     */
    private ArrayList<PlanTime> mPlanTime = new ArrayList<>();
    /**
     * The loop compares this field with its own thread, so a start() that replaces it makes the
     * old loop quit.
     */
    private volatile Thread mSchedulerThread = null;
    /**
     * Filled by the receiver and polled by the scheduler thread; both sides lock on the list
     * itself.
     */
    private LinkedList<String> mRecvMsg = new LinkedList<>();
    private FTPMessage mFTPMessage = null;
    /**
     * True from start() until the plan finishes by itself. stop() records USEREND only while it is
     * still true.
     */
    private boolean mIsEndByUser = true;
    /**
     * Passed to every per-call saveCallResult; setInBuildingInfo replaces the reference.
     */
    private Global.InBuildingInfo mInBuildingInfo = new Global.InBuildingInfo();

    /**
     * RECEIVER_NOT_EXPORTED keeps other apps from delivering this action. Each instance must be
     * paired with destroy(), which unregisters the receiver.
     */
    public FTPScheduler(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
        mFTPMessage = new FTPMessage();
        IntentFilter intentFilter = new IntentFilter("com.belronia.Scheduler.FTPScheduler");
        ContextCompat.registerReceiver(mContext, mFTPMessage, intentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
        mLogMsg = new LogMsg(mContext);
    }

    /**
     * Queues the string extra of each broadcast whose action matches. Parsing is left entirely to
     * the scheduler loop.
     */
    private class FTPMessage extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.belronia.Scheduler.FTPScheduler")) {
                // Locked so that the add does not interleave with the poll on the scheduler
                // thread.
                synchronized (mRecvMsg) {
                    mRecvMsg.add(intent.getStringExtra("com.belronia.Scheduler.FTPScheduler_Key"));
                }
            }
        }
    }

    /**
     * Codes stored in PlanTime.State and copied into FTP_CALL_RESULT.result. setCallState counts
     * ETC, USEREND, COMPLETE, DROP, FAIL, INCOMPLETE and PENDING; it ignores the others. MAX lies
     * one past the last code.
     */
    public class FTP_RESULT {
        public static final int None = 0;
        public static final int ETC = 1;
        public static final int ERROR = 2;
        public static final int USEREND = 3;
        public static final int COMPLETE = 4;
        public static final int DROP = 5;
        public static final int FAIL = 6;
        public static final int INCOMPLETE = 7;
        public static final int PENDING = 8;
        public static final int NOPAGE = 9;
        public static final int NPR = 10;
        public static final int NOSVR = 11;
        public static final int MAX = 12;
    }

    /**
     * Values of PlanTime.TimeIndex. Within a call the phase only advances from SETUP to TRAFFIC to
     * IDLE.
     */
    public class TIME {
        public static final int SETUP = 0;
        public static final int TRAFFIC = 1;
        public static final int IDLE = 2;
    }

    /**
     * UPDOWN and DOWNUP alternate the direction call by call; UPDOWN starts with upload and DOWNUP
     * with download.
     */
    public class TYPE {
        public static final int UPLOAD = 0;
        public static final int DOWNLOAD = 1;
        public static final int UPDOWN = 2;
        public static final int DOWNUP = 3;
    }

    /**
     * Per-call counters. Times are in ms. Sizes are as reported by the progress messages. InstTime
     * and InstSize hold the change since the previous update.
     */
    public class PlanTime {
        public int SetupTime = 0;
        public int TrafficTime = 0;
        public int IdleTime = 0;
        public int TestType = 0;
        public int State = 0;
        public int TimeIndex = 0;
        public int TotalSize = 0;
        public int InstSize = 0;
        public int CurrentSize = 0;
        public int InstTime = 0;
        public double AvgThroughput = 0;

        /**
         * Clears only the three phase timers. TimeIndex, State and the size fields keep their
         * values, so the caller sets TimeIndex itself.
         */
        public void reset() {
            SetupTime = 0;
            TrafficTime = 0;
            IdleTime = 0;
        }
    }

    private Runnable SchedulerThread = new Runnable() {
        @Override
        public void run() {
            // Plan settings are in seconds; the loop works in milliseconds.
            int SetupTime = (Global.PlanInfo.FTP_SetupTime * 1000);
            final int TrafficTime = (Global.PlanInfo.FTP_TrafficTime * 1000);
            int IdleTime = (Global.PlanInfo.FTP_IdleTime * 1000);

            // Each run starts from call index 0 with a fresh plan list.
            mCallCount = 0;
            mPlanTime.clear();

            int planCount = 0;
            // Example: FTP_TestType UPDOWN with 3 calls gives UPLOAD, DOWNLOAD, UPLOAD; DOWNUP
            // gives DOWNLOAD, UPLOAD, DOWNLOAD.
            for (planCount = 0; planCount < Global.PlanInfo.FTP_CallCount; planCount++) {
                mPlanTime.add(new PlanTime());	//added mPlanTime array
                mPlanTime.get(planCount).SetupTime = 0;
                mPlanTime.get(planCount).TrafficTime = 0;
                mPlanTime.get(planCount).IdleTime = 0;
                mPlanTime.get(planCount).State = FTP_RESULT.None;
                mPlanTime.get(planCount).TimeIndex = TIME.SETUP;

                // Any type value other than UPLOAD, DOWNLOAD or UPDOWN takes the final branch and
                // is handled as DOWNUP.
                if (Global.PlanInfo.FTP_TestType == TYPE.UPLOAD ||
                        Global.PlanInfo.FTP_TestType == TYPE.DOWNLOAD)
                    mPlanTime.get(planCount).TestType = Global.PlanInfo.FTP_TestType;
                else if (Global.PlanInfo.FTP_TestType == TYPE.UPDOWN) {
                    if ((planCount % 2) == 0)
                        mPlanTime.get(planCount).TestType = TYPE.UPLOAD;
                    else
                        mPlanTime.get(planCount).TestType = TYPE.DOWNLOAD;
                } else {
                    if ((planCount % 2) == 0)
                        mPlanTime.get(planCount).TestType = TYPE.DOWNLOAD;
                    else
                        mPlanTime.get(planCount).TestType = TYPE.UPLOAD;
                }
            }

            // The MS command goes out first; the first transfer starts only after the 10 s wait
            // below.
            sendCommand(Global.FTPStr.MS);

            // Example: 3 calls with 5 s setup, 30 s traffic and 10 s idle gives 3 × 45000 = 135000
            // ms.
            mTotalTime =
                    Global.PlanInfo.FTP_CallCount * (SetupTime + TrafficTime + IdleTime);
            // SystemClock.sleep ignores interrupt(), so the thread-identity check afterwards is
            // the only early way out.
            SystemClock.sleep(10000);
            if (mSchedulerThread != Thread.currentThread())
                return;	// stopped or started anew during the wait

            // Choosing by plan type matches mPlanTime.get(0).TestType: UPLOAD and UPDOWN start
            // with upload, the rest with download. The traffic time is appended in seconds.
            if (Global.PlanInfo.FTP_TestType == TYPE.UPLOAD
                    || Global.PlanInfo.FTP_TestType == TYPE.UPDOWN)
                sendCommand(Global.FTPStr.US + Global.PlanInfo.FTP_TrafficTime);
            else
                sendCommand(Global.FTPStr.DS + Global.PlanInfo.FTP_TrafficTime);

            mLogMsg.saveCallStart(mCallCount + 1, mPlanTime.get(mCallCount).TestType);
            mLogMsg.saveFtpEvent(mCallCount + 1, LogHeader.FTP_STATE.START, LogHeader.FTP_EVENT.Connect);
            // Anchor for the once-per-second tick below.
            long lastTime = System.currentTimeMillis();

            // Each pass handles at most one tick and one queued message. The finally block sleeps
            // 10 ms on every pass, including passes that leave through continue.
            while (true) {

                // stopped from outside, or replaced by a new start: end the transfer in progress
                if (!mIsRunning || mSchedulerThread != Thread.currentThread()) {
                    // The end command matches the direction of the call in progress.
                    if (mPlanTime.get(mCallCount).TestType == TYPE.UPLOAD)
                        sendCommand(Global.FTPStr.UE);
                    else
                        sendCommand(Global.FTPStr.DE);
                    break;
                }

                long currentTime = System.currentTimeMillis();

                // With the 10 ms sleep the measured gap is usually a little over 1000 ms, and that
                // real gap is what gets added to the phase timers.
                if (currentTime - lastTime >= 1000) {

                    // Setup advances by the clock only when Global.FTPInfo.isTest is set.
                    // Otherwise it leaves SETUP only when the LL message arrives. Once the counter
                    // reaches the planned value it is clamped and the call enters TRAFFIC. Traffic
                    // time is never advanced here; only progress messages update it.
                    if (mPlanTime.get(mCallCount).TimeIndex == TIME.SETUP) {
                        if (mPlanTime.get(mCallCount).SetupTime >= SetupTime) {
                            mPlanTime.get(mCallCount).SetupTime = SetupTime;
                            mPlanTime.get(mCallCount).TimeIndex = TIME.TRAFFIC;
                        } else if (Global.FTPInfo.isTest) {
                            mPlanTime.get(mCallCount).SetupTime += (int) (currentTime - lastTime);
                        }
                    } else if (mPlanTime.get(mCallCount).TimeIndex == TIME.IDLE) {
                        // When idle time runs out, the plan either ends or the next call starts.
                        if (mPlanTime.get(mCallCount).IdleTime >= IdleTime) {
                            mPlanTime.get(mCallCount).IdleTime = IdleTime;
                            // After the last call, the code sends ME and reports 100%. Clearing
                            // mIsEndByUser keeps a later stop() from logging USEREND.
                            if (Global.PlanInfo.FTP_CallCount <= (mCallCount + 1)) {
                                sendCommand(Global.FTPStr.ME);
                                sendPlanInfo(100);
                                mIsEndByUser = false;

                                mLogMsg.measurmentStop();
                                break;
                            } else {
                                // The next entry's timers are cleared, and its own TestType
                                // chooses the start command.
                                mCallCount++;
                                mPlanTime.get(mCallCount).reset();
                                mPlanTime.get(mCallCount).TimeIndex = TIME.SETUP;
                                if (mPlanTime.get(mCallCount).TestType == TYPE.UPLOAD) {
                                    sendCommand(Global.FTPStr.US + Global.PlanInfo.FTP_TrafficTime);
                                    ExLog.d(TAG, "PlanCount : " + (mCallCount + 1) + "/" + Global.PlanInfo.FTP_CallCount + "(UPLOAD)");
                                } else {
                                    sendCommand(Global.FTPStr.DS + Global.PlanInfo.FTP_TrafficTime);
                                    ExLog.d(TAG, "PlanCount : " + (mCallCount + 1) + "/" + Global.PlanInfo.FTP_CallCount + "(DOWNLOAD)");
                                }
                                mLogMsg.saveCallStart(mCallCount + 1, mPlanTime.get(mCallCount).TestType);
                                mLogMsg.saveFtpEvent(mCallCount + 1, LogHeader.FTP_STATE.START, LogHeader.FTP_EVENT.Connect);
                            }
                        } else {
                            mPlanTime.get(mCallCount).IdleTime += (int) (currentTime - lastTime);
                        }
                    }

                    // Gap since the previous tick. The message handlers below overwrite it when
                    // they need their own delta.
                    mPlanTime.get(mCallCount).InstTime = (int) (currentTime - lastTime);
                    lastTime = currentTime;

                    mCurrentTime = 0;

                    // Rebuilt from scratch on each tick. Example with the 5/30/10 s plan above:
                    // second call (index 1), in TRAFFIC with 12000 ms of traffic gives 45000 +
                    // 5000 + 12000 = 62000 ms.
                    mCurrentTime = (mCallCount * (SetupTime + TrafficTime + IdleTime));
                    if (mPlanTime.get(mCallCount).TimeIndex == TIME.SETUP)
                        mCurrentTime += mPlanTime.get(mCallCount).SetupTime;
                    else if (mPlanTime.get(mCallCount).TimeIndex == TIME.TRAFFIC)
                        mCurrentTime += (SetupTime + mPlanTime.get(mCallCount).TrafficTime);
                    else if (mPlanTime.get(mCallCount).TimeIndex == TIME.IDLE)
                        mCurrentTime += (SetupTime + TrafficTime + mPlanTime.get(mCallCount).IdleTime);

                    // 62000 / 135000 × 100 = 45.9, and the cast truncates it to 45.
                    int nPercent = (int) ((double) mCurrentTime / mTotalTime * 100);

                    sendPlanInfo(nPercent);

                    // During SETUP the state is logged only in test mode and only when the gap
                    // exceeds 1000 ms. During IDLE it is logged on every tick.
                    if (mPlanTime.get(mCallCount).TimeIndex == TIME.SETUP) {
                        if (Global.FTPInfo.isTest && mPlanTime.get(mCallCount).InstTime > 1000)
                            mLogMsg.saveCallState(setCallState(mPlanTime.get(mCallCount)));
                    } else if (mPlanTime.get(mCallCount).TimeIndex == TIME.IDLE) {
                        mLogMsg.saveCallState(setCallState(mPlanTime.get(mCallCount)));
                    }

                    ExLog.d(TAG, "Time : " + mPlanTime.get(mCallCount).SetupTime + "/" + mPlanTime.get(mCallCount).TrafficTime + "/" + mPlanTime.get(mCallCount).IdleTime);
                }

                try {
                    // An empty queue skips parsing, but the finally block still sleeps.
                    if (mRecvMsg.peek() == null) {
                        continue;
                    }

                    String strValue = null;
                    synchronized (mRecvMsg) {
                        strValue = mRecvMsg.poll();
                    }

                    // The characters from index 4 on are parsed as the setup time in ms. InstTime
                    // keeps the part below one second, so 2350 gives 350. A parse failure lands in
                    // the catch block and the message is dropped.
                    if (strValue.contains(Global.FTPStr.LL)) {
                        mPlanTime.get(mCallCount).State = FTP_RESULT.None;
                        String temp = strValue.substring(4);
                        mPlanTime.get(mCallCount).SetupTime = Integer.parseInt(temp);
                        mPlanTime.get(mCallCount).TimeIndex = TIME.TRAFFIC;
                        mPlanTime.get(mCallCount).InstTime = mPlanTime.get(mCallCount).SetupTime % 1000;
                        mLogMsg.saveFtpEvent(mCallCount + 1, LogHeader.FTP_STATE.SETUP_FTP, LogHeader.FTP_EVENT.ConnectOK);
                        mLogMsg.saveCallState(setCallState(mPlanTime.get(mCallCount)));
                        mLogMsg.saveFtpEvent(mCallCount + 1, LogHeader.FTP_STATE.SETUP_FTP, LogHeader.FTP_EVENT.Size);
                    } else if (strValue.equals(Global.FTPStr.EFE001) ||
                            strValue.equals(Global.FTPStr.EFE002)) {
                        mPlanTime.get(mCallCount).State = FTP_RESULT.FAIL;
                        mPlanTime.get(mCallCount).TimeIndex = TIME.IDLE;
                        // When a tick ran earlier in this pass, lastTime already equals
                        // currentTime and this is 0. Otherwise it is the time since the last tick.
                        mPlanTime.get(mCallCount).InstTime = (int) (currentTime - lastTime);
                        mLogMsg.saveFtpEvent(mCallCount + 1, LogHeader.FTP_STATE.SETUP_FTP, LogHeader.FTP_EVENT.ConnectFAIL);
                        mLogMsg.saveCallState(setCallState(mPlanTime.get(mCallCount)));
                        mLogMsg.saveCallResult(setCallResult(mPlanTime.get(mCallCount)));
                        mLogMsg.saveCallResult(mCallCount + 1, mPlanTime.get(mCallCount), mInBuildingInfo);
                    } else if (strValue.charAt(0) == 'F' ||
                            strValue.equals(Global.FTPStr.EFE005) ||
                            strValue.equals(Global.FTPStr.EFE006) ||
                            strValue.equals(Global.FTPStr.EDI) ||
                            strValue.equals(Global.FTPStr.EUI)) {
                        if (strValue.charAt(0) == 'F')
                            mPlanTime.get(mCallCount).State = FTP_RESULT.PENDING;
                        else if (strValue.equals(Global.FTPStr.EFE005) ||
                                strValue.equals(Global.FTPStr.EFE006) ||
                                strValue.equals(Global.FTPStr.EDI) ||
                                strValue.equals(Global.FTPStr.EUI))
                            mPlanTime.get(mCallCount).State = FTP_RESULT.FAIL;
                        mPlanTime.get(mCallCount).TimeIndex = TIME.IDLE;
                        mPlanTime.get(mCallCount).InstTime = (int) (currentTime - lastTime);
                        mLogMsg.saveCallState(setCallState(mPlanTime.get(mCallCount)));
                        mLogMsg.saveCallResult(setCallResult(mPlanTime.get(mCallCount)));
                    } else if (strValue.equals(Global.FTPStr.EFE003) ||
                            strValue.equals(Global.FTPStr.EFE004) ||
                            strValue.equals(Global.FTPStr.EFE007) ||
                            strValue.equals(Global.FTPStr.EFE008)) {
                        // Drop during traffic: the call is marked DROP and the failure is logged
                        // by direction, followed by QuitOK.
                        mPlanTime.get(mCallCount).State = FTP_RESULT.DROP;
                        mPlanTime.get(mCallCount).TimeIndex = TIME.IDLE;
                        mPlanTime.get(mCallCount).InstTime = (int) (currentTime - lastTime);
                        if (mPlanTime.get(mCallCount).TestType == TYPE.UPLOAD)
                            mLogMsg.saveFtpEvent(mCallCount + 1, LogHeader.FTP_STATE.TRAFFIC, LogHeader.FTP_EVENT.PutFAIL);
                        else
                            mLogMsg.saveFtpEvent(mCallCount + 1, LogHeader.FTP_STATE.TRAFFIC, LogHeader.FTP_EVENT.GetFAIL);
                        mLogMsg.saveFtpEvent(mCallCount + 1, LogHeader.FTP_STATE.TRAFFIC, LogHeader.FTP_EVENT.QuitOK);
                        mLogMsg.saveCallState(setCallState(mPlanTime.get(mCallCount)));
                        mLogMsg.saveCallResult(setCallResult(mPlanTime.get(mCallCount)));
                        mLogMsg.saveCallResult(mCallCount + 1, mPlanTime.get(mCallCount), mInBuildingInfo);
                    } else if (strValue.contains(Global.FTPStr.EDT)) {
                        continue;
                    } else if (strValue.contains("#DB:Pending")) {
                        mPlanTime.get(mCallCount).State = FTP_RESULT.PENDING;
                        mPlanTime.get(mCallCount).TimeIndex = TIME.IDLE;
                        mPlanTime.get(mCallCount).InstTime = (int) (currentTime - lastTime);
                        if (mPlanTime.get(mCallCount).TestType == TYPE.UPLOAD)
                            mLogMsg.saveFtpEvent(mCallCount + 1, LogHeader.FTP_STATE.TRAFFIC, LogHeader.FTP_EVENT.PutFAIL);
                        else
                            mLogMsg.saveFtpEvent(mCallCount + 1, LogHeader.FTP_STATE.TRAFFIC, LogHeader.FTP_EVENT.GetFAIL);
                        mLogMsg.saveFtpEvent(mCallCount + 1, LogHeader.FTP_STATE.TRAFFIC, LogHeader.FTP_EVENT.QuitOK);
                        mLogMsg.saveCallState(setCallState(mPlanTime.get(mCallCount)));
                        mLogMsg.saveCallResult(setCallResult(mPlanTime.get(mCallCount)));
                        mLogMsg.saveCallResult(mCallCount + 1, mPlanTime.get(mCallCount), mInBuildingInfo);
                    } else if (strValue.contains(Global.FTPStr.DB)) {
                        continue;
                    } else {
                        // A progress message has five '/'-separated fields: [0] average
                        // throughput, [2] bytes moved so far, [3] traffic time in ms, [4] file
                        // size. Field [1] is not read. Any other field count is skipped, and so is
                        // progress that comes after the call has ended (IDLE).
                        String[] terms = strValue.split("/");
                        if (terms.length != 5 || mPlanTime.get(mCallCount).TimeIndex == TIME.IDLE)
                            continue;
                        mPlanTime.get(mCallCount).InstTime = Integer.parseInt(terms[3]) - mPlanTime.get(mCallCount).TrafficTime;
                        mPlanTime.get(mCallCount).InstSize = Integer.parseInt(terms[2]) - mPlanTime.get(mCallCount).CurrentSize;
                        mPlanTime.get(mCallCount).CurrentSize = Integer.parseInt(terms[2]);
                        mPlanTime.get(mCallCount).TrafficTime = Integer.parseInt(terms[3]);
                        mPlanTime.get(mCallCount).AvgThroughput = Double.parseDouble(terms[0]);
                        // Total size is taken from the first progress message, so SizeOK is logged
                        // once per call.
                        if (mPlanTime.get(mCallCount).TotalSize == 0) {
                            mPlanTime.get(mCallCount).TotalSize = Integer.parseInt(terms[4]);
                            mLogMsg.saveFtpEvent(mCallCount + 1, LogHeader.FTP_STATE.SETUP_FTP, LogHeader.FTP_EVENT.SizeOK);
                        }

                        // The time limit is tested first, so a message that reaches the planned
                        // traffic time is INCOMPLETE even when its byte count equals the file
                        // size. The time is clamped to the plan.
                        if (TrafficTime <= mPlanTime.get(mCallCount).TrafficTime) {
                            mPlanTime.get(mCallCount).TrafficTime = TrafficTime;
                            mPlanTime.get(mCallCount).TimeIndex = TIME.IDLE;
                            mPlanTime.get(mCallCount).State = FTP_RESULT.INCOMPLETE;
                            if (mPlanTime.get(mCallCount).TestType == TYPE.UPLOAD) {
                                mLogMsg.saveFtpEvent(mCallCount + 1, LogHeader.FTP_STATE.TRAFFIC, LogHeader.FTP_EVENT.PutFAIL);
                                sendCommand(Global.FTPStr.UE);
                            } else {
                                mLogMsg.saveFtpEvent(mCallCount + 1, LogHeader.FTP_STATE.TRAFFIC, LogHeader.FTP_EVENT.GetFAIL);
                                sendCommand(Global.FTPStr.DE);
                            }
                            mLogMsg.saveFtpEvent(mCallCount + 1, LogHeader.FTP_STATE.TRAFFIC, LogHeader.FTP_EVENT.QuitOK);
                            mLogMsg.saveCallResult(setCallResult(mPlanTime.get(mCallCount)));
                            mLogMsg.saveCallEnd(mCallCount + 1, mPlanTime.get(mCallCount).TestType);
                            mLogMsg.saveCallResult(mCallCount + 1, mPlanTime.get(mCallCount), mInBuildingInfo);
                        } else if (terms[2].equals(terms[4])) {
                            mPlanTime.get(mCallCount).TimeIndex = TIME.IDLE;
                            mPlanTime.get(mCallCount).State = FTP_RESULT.COMPLETE;
                            if (mPlanTime.get(mCallCount).TestType == TYPE.UPLOAD) {
                                mLogMsg.saveFtpEvent(mCallCount + 1, LogHeader.FTP_STATE.TRAFFIC, LogHeader.FTP_EVENT.PutOK);
                                sendCommand(Global.FTPStr.UE);
                            } else {
                                mLogMsg.saveFtpEvent(mCallCount + 1, LogHeader.FTP_STATE.TRAFFIC, LogHeader.FTP_EVENT.GetOK);
                                sendCommand(Global.FTPStr.DE);
                            }
                            mLogMsg.saveCallState(setCallState(mPlanTime.get(mCallCount)));

                            int type = mPlanTime.get(mCallCount).TestType;
                            // Sum of the three phase timers; IdleTime is still the idle time
                            // accumulated so far, since idle is only counted after this point.
                            int time_app = mPlanTime.get(mCallCount).SetupTime + mPlanTime.get(mCallCount).TrafficTime + mPlanTime.get(mCallCount).IdleTime;
                            int inst_time_app = mPlanTime.get(mCallCount).InstTime;
                            int total_size_app = Integer.parseInt(terms[2]);
                            int inst_size_app = mPlanTime.get(mCallCount).InstSize;
                            int filesize_app = mPlanTime.get(mCallCount).TotalSize;

                            mLogMsg.saveFtpThruput(type, time_app, inst_time_app, total_size_app, inst_size_app, filesize_app);
                            mLogMsg.saveFtpEvent(mCallCount + 1, LogHeader.FTP_STATE.TRAFFIC, LogHeader.FTP_EVENT.QuitOK);
                            mLogMsg.saveCallEnd(mCallCount + 1, mPlanTime.get(mCallCount).TestType);
                            mLogMsg.saveCallResult(setCallResult(mPlanTime.get(mCallCount)));
                            mLogMsg.saveCallResult(mCallCount + 1, mPlanTime.get(mCallCount), mInBuildingInfo);
                        } else {
                            // Mid-transfer update. The state record is skipped when the traffic
                            // time did not advance, but throughput is logged every time.
                            if (mPlanTime.get(mCallCount).InstTime != 0)
                                mLogMsg.saveCallState(setCallState(mPlanTime.get(mCallCount)));
                            int type = mPlanTime.get(mCallCount).TestType;
                            int time_app = mPlanTime.get(mCallCount).SetupTime + mPlanTime.get(mCallCount).TrafficTime + mPlanTime.get(mCallCount).IdleTime;
                            int inst_time_app = mPlanTime.get(mCallCount).InstTime;
                            int total_size_app = Integer.parseInt(terms[2]);
                            int inst_size_app = mPlanTime.get(mCallCount).InstSize;
                            int filesize_app = mPlanTime.get(mCallCount).TotalSize;

                            mLogMsg.saveFtpThruput(type, time_app, inst_time_app, total_size_app, inst_size_app, filesize_app);
                        }
                    }
                } catch (Exception e) {
                    // messages that cannot be parsed are ignored
                } finally {
                    // Limits the loop to about 100 passes per second.
                    SystemClock.sleep(10);
                }
            }

            ExLog.d(TAG, "FTPSchedule End");
            return;
        }
    };

    /**
     * The queue is cleared so that messages from an earlier run are not replayed. An old loop ends
     * once mIsRunning is false or a new thread has replaced it; SystemClock.sleep does not end
     * early on interrupt.
     */
    public void start() {
        // Leftover messages from a previous run would otherwise be read as status for the new call
        // 1.
        mRecvMsg.clear();
        if (mSchedulerThread != null) {
            mSchedulerThread.interrupt();
            mSchedulerThread = null;
        }
        // Set before the new thread starts, so the loop's first check sees true.
        mIsRunning = true;
        mSchedulerThread = new Thread(SchedulerThread, "SchedulerThread");
        mSchedulerThread.start();
        // The line number is read only when READ_PHONE_STATE is granted. A missing permission or a
        // null result both give "UNKNOWN".
        String phoneNumber = null;
        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if(ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
            phoneNumber = telephonyManager.getLine1Number();
        if(phoneNumber == null)
            phoneNumber = "UNKNOWN";

        mLogMsg.measurmentStart(phoneNumber);
        // Reset after the thread has started; the loop clears it again only when the whole plan
        // finishes.
        mIsEndByUser = true;
    }

    /**
     * Ends the run from outside. The loop notices the flag or the cleared thread field on its next
     * pass and sends the end command for the current direction itself.
     */
    public void stop() {
        mIsRunning = false;
        if (mSchedulerThread != null) {
            mSchedulerThread.interrupt();
            mSchedulerThread = null;
        }
        // ME is sent even when the plan has already finished and sent it.
        sendCommand(Global.FTPStr.ME);
        // Only the call in progress is marked USEREND, and its earlier State is overwritten.
        if (mIsEndByUser) {
            mPlanTime.get(mCallCount).State = FTP_RESULT.USEREND;
            mLogMsg.saveCallResult(setCallResult(mPlanTime.get(mCallCount)));
            mLogMsg.saveCallResult(mCallCount + 1, mPlanTime.get(mCallCount), mInBuildingInfo);
        }
        mLogMsg.measurmentStop();
    }

    /**
     * Later per-call results carry the new object; records already written are unchanged.
     */
    public void setInBuildingInfo(Global.InBuildingInfo inBuildingInfo) {
        mInBuildingInfo = inBuildingInfo;
    }

    /**
     * The thread is not interrupted. Clearing mIsRunning makes the loop send the end command and
     * quit on its next pass. After this the receiver delivers nothing more.
     */
    public void destroy() {
        mIsRunning = false;
        mContext.unregisterReceiver(mFTPMessage);
    }

    // Frame: 2-byte length, 0x00, 0x64, payload, CR
    public static byte[] strToBytes(String strMessage) {
        // Example with payload "AB": 7 bytes 0x00 0x06 0x00 0x64 'A' 'B' 0x0D. The length field
        // holds payload + 4, while the array holds payload + 5. getBytes uses the platform default
        // charset.
        byte[] order = new byte[strMessage.getBytes().length + 5];
        int orderLen = strMessage.getBytes().length + 4;
        order[0] = (byte) (orderLen >> 8);
        order[1] = (byte) (orderLen & 0x00ff);
        order[2] = 0x00;
        order[3] = 0x64;
        System.arraycopy(strMessage.getBytes(), 0, order, 4, strMessage.getBytes().length);
        order[strMessage.getBytes().length + 4] = 0X0d;
        return order;
    }

    /**
     * Every command reaches the Handler as a framed byte array under the key "message_read_data".
     */
    private void sendCommand(String command) {
        Message messageOrder = mHandler.obtainMessage(Global.MESSAGE_READ_BINARY);
        Bundle bundle = new Bundle();
        bundle.putByteArray("message_read_data", strToBytes(command));
        messageOrder.setData(bundle);
        mHandler.sendMessage(messageOrder);
    }

    /**
     * The percentage uses the same bundle key as commands but is told apart by the message code.
     */
    private void sendPlanInfo(int percent) {
        Message messageOrder = mHandler.obtainMessage(Global.MESSAGE_PLAN_INFO);
        Bundle messageData = new Bundle();
        messageData.putInt("message_read_data", percent);
        messageOrder.setData(messageData);
        mHandler.sendMessage(messageOrder);
    }

    /**
     * Builds a state snapshot of one call, together with tallies over every call started so far in
     * the plan.
     */
    private LogHeader.FTP_CALL_STATUS setCallState(PlanTime planTime) {
        LogHeader.FTP_CALL_STATUS status = new LogHeader.FTP_CALL_STATUS();

        // Direction 1 for upload; every other type, including download, gives 0.
        if (planTime.TestType == TYPE.UPLOAD)
            status.dir = 1;	//uplink
        else
            status.dir = 0;	//downlink

        status.time_setup = planTime.SetupTime;
        status.time_traffic = planTime.TrafficTime;
        status.time_idle = planTime.IdleTime;
        status.app_total_time = planTime.SetupTime + planTime.TrafficTime + planTime.IdleTime;
        status.app_inst_time = planTime.InstTime;
        // CurrentSize and InstSize go to the receive or send fields by direction, and the other
        // pair is zeroed.
        if (status.dir == 0) {
            status.app_rx_total_size = planTime.CurrentSize;
            status.app_rx_inst_size = planTime.InstSize;
            status.app_tx_total_size = 0;
            status.app_tx_inst_size = 0;
        } else {
            status.app_rx_total_size = 0;
            status.app_rx_inst_size = 0;
            status.app_tx_total_size = planTime.CurrentSize;
            status.app_tx_inst_size = planTime.InstSize;
        }

        /* set UE and network ip addresses */
        status.ipaddr_ue = new byte[16];
        status.ipaddr_nw = new byte[16];
        System.arraycopy(Utils.getLocalIpAddress().getBytes(), 0, status.ipaddr_ue, 0, Utils.getLocalIpAddress().getBytes().length);
        System.arraycopy(Global.FTPInfo.ip.getBytes(), 0, status.ipaddr_nw, 0, Global.FTPInfo.ip.getBytes().length);

        // callcnt_total counts the current call only once it has reached IDLE. Example: on the
        // third call, still in TRAFFIC, try is 3 and total is 2.
        status.callcnt_try = mCallCount + 1;
        if (planTime.TimeIndex == TIME.IDLE)
            status.callcnt_total = mCallCount + 1;
        else
            status.callcnt_total = mCallCount;

        // Entries after mCallCount are not counted; only started calls contribute.
        for (int count = 0; count <= mCallCount; count++) {
            switch (mPlanTime.get(count).State) {
                case FTP_RESULT.None:
                    break;
                case FTP_RESULT.ETC:
                    status.callcnt_etc++;
                    break;
                case FTP_RESULT.ERROR:
                    break;
                case FTP_RESULT.USEREND:
                    status.callcnt_endbyuser++;
                    break;
                case FTP_RESULT.COMPLETE:
                    status.callcnt_complete++;
                    break;
                case FTP_RESULT.DROP:
                    status.callcnt_drop++;
                    break;
                case FTP_RESULT.FAIL:
                    status.callcnt_fail++;
                    break;
                case FTP_RESULT.INCOMPLETE:
                    status.callcnt_incomplete++;
                    break;
                case FTP_RESULT.PENDING:
                    status.callcnt_pending++;
                    break;
                case FTP_RESULT.NOPAGE:
                    break;
                case FTP_RESULT.NPR:
                    break;
                case FTP_RESULT.NOSVR:
                    break;
            }
        }
        return status;
    }

    /**
     * Builds the result record for one call. total_time covers setup plus traffic but not idle.
     * Only the size field for the call's direction is set. The PPP and FTP sub-phase timings and
     * both reason codes are written as zero.
     */
    private LogHeader.FTP_CALL_RESULT setCallResult(PlanTime planTime) {
        LogHeader.FTP_CALL_RESULT result = new LogHeader.FTP_CALL_RESULT();

        result.call_index = mCallCount + 1;

        if (planTime.TestType == TYPE.UPLOAD)
            result.dir = 1;					    //uplink
        else
            result.dir = 0;						//downlink

        result.result = planTime.State;
        result.ppp_reason = 0;
        result.app_reason = 0;
        result.total_time = planTime.SetupTime + planTime.TrafficTime;
        if (result.dir == 0)
            result.total_rx_size = planTime.CurrentSize;
        else
            result.total_tx_size = planTime.CurrentSize;
        result.filesize = planTime.TotalSize;
        result.time_front_idle = 0;
        result.time_pppsetup = 0;
        result.time_appsetup = 0;
        result.time_setup = planTime.SetupTime;
        result.time_traffic = planTime.TrafficTime;
        result.time_ppp_dial = 0;
        result.time_ppp_lcp = 0;
        result.time_ppp_auth = 0;
        result.time_ppp_ipcp = 0;
        result.time_ftp_connect = 0;
        result.time_ftp_login = 0;
        result.time_ftp_loadcmd = 0;
        result.time_ftp_load = 0;

        return result;
    }
}
