/*
 * Runs an iperf3 client through a native library and turns its text output into Handler messages
 * for the caller. startTest stops any earlier run, resets the shared TestResultInfo, and starts an
 * IperfTestThread. That thread builds an iperf3 argument string from SetupInfo and passes it to
 * runIperf. Lines reaching recv_ndk_msg go to parseIperfOutputText, which sends every nonempty
 * line as a trace. It also raises connection, start, success, finish and error events, and folds
 * interval and summary rows into TestResultInfo.items, indexed by direction ordinal. The same
 * TestResultInfo instance is sent as msg.obj each time and keeps changing on the parsing thread
 * afterwards.
 */
package com.belronia.module;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.util.Locale;

/**
 * Holds one SetupInfo and one TestResultInfo for its whole life. Both are created in the
 * constructor and reused by every test, so a test's results stay in place only until the next
 * startTest clears them.
 */
public class Iperf3CallManager {
    /**
     * Call states are carried in arg1 of MESSAGE_TYPE__EVENT messages. TEST_FINISHED also puts
     * test_success (0 or 1) in arg2, and ERROR puts a code of 0, 16 or 17 in arg2.
     */
    public final static int CALL_STATE__CONNECTING = 1;
    public final static int CALL_STATE__CONNECTED = 2;
    public final static int CALL_STATE__TRAFFIC_START = 3;
    public final static int CALL_STATE__TEST_SUCCESS = 4;
    public final static int CALL_STATE__TEST_FINISHED = 5;
    public final static int CALL_STATE__ERROR = 6;

    /**
     * These are the message `what` values. EVENT carries a call state in arg1, TRAFFIC and
     * SERVER_REPORT carry the TestResultInfo object in obj, and TRACE carries a String in obj.
     */
    public final static int MESSAGE_TYPE__EVENT = 1;
    public final static int MESSAGE_TYPE__TRAFFIC = 2;
    public final static int MESSAGE_TYPE__SERVER_REPORT = 3;
    public final static int MESSAGE_TYPE__TRACE = 4;

    /**
     * These are the `type` values parseIperfOutputText acts on: OUTPUT lines are parsed as iperf3
     * rows, ERROR lines may raise an error event, and USER raises the finish event. Any other type
     * only produces the trace message.
     */
    private final static int INTER_MESSAGE_TYPE__OUTPUT = 0;
    private final static int INTER_MESSAGE_TYPE__ERROR = 1;
    private final static int INTER_MESSAGE_TYPE__USER = 2;

    public enum IperfProtType {
        TCP,
        UDP
    };

    /**
     * The ordinals DL=0 and UL=1 index TestResultInfo.items. BIDIR rows are mapped to one of those
     * two before indexing, so ordinal 2 is never used as an index.
     */
    public enum IperfDirType {
        DL,
        UL,
        BIDIR
    };

    /**
     * Holds the counters for one direction. inst_* keep the latest client interval row, total_*
     * accumulate client interval rows, server_* keep the remote end's summary row, and slowstart_*
     * collect omitted rows.
     */
    public class TestResultItemInfo {
        public boolean is_ommit;
        public boolean is_recv_server_report;
        public boolean is_slowstartfin;
        public boolean is_passed_first_point;
        public int test_success;
        public int setup_time;
        public int connection_time;

        /**
         * On omitted rows this is set to the rounded end second. When a slow-start time is
         * configured, the first non-omitted row replaces it with setup_slowstart_time.
         */
        public double slowstart_traffic_time;
        public long slowstart_recv_bytes;

        public double inst_traffic_time;
        public long inst_recv_bytes;
        public double inst_bitrate;

        public double inst_jitter;
        public long inst_lost_datagrams;
        public long inst_tcnt_datagrams;

        /**
         * total_traffic_time is the end second of the latest row, not a sum of durations.
         * total_bitrate is therefore in bits per second over the whole run. For example, two rows
         * of 1310720 bytes ending at 2.0 give 2621440*8/2.0 = 10485760.
         */
        public double total_traffic_time;
        public long total_recv_bytes;
        public double total_bitrate;

        /**
         * Jitter is added and the count is bumped on every non-omitted client row, including TCP
         * rows where jitter stays 0. The average is sum divided by count.
         */
        public double total_sum_jitter;
        public int total_count_jitter;
        public long total_lost_datagrams;
        public long total_tcnt_datagrams;

        public double server_traffic_time;
        public long server_bytes;
        public double server_bitrate;

        public double server_jitter;
        public long server_lost_datagrams;
        public long server_tcnt_datagrams;

        public int retry_count;

        /**
         * Returns every field to zero or false, so results carry nothing over from the previous
         * test.
         */
        public void clear() {
            this.is_ommit = false;
            this.is_recv_server_report = false;
            this.is_slowstartfin = false;
            this.is_passed_first_point = false;
            this.test_success = 0;
            this.setup_time = 0;
            this.connection_time = 0;

            this.slowstart_traffic_time = 0.0;
            this.slowstart_recv_bytes = 0;

            this.inst_traffic_time = 0.0;
            this.inst_recv_bytes = 0;
            this.inst_bitrate = 0.0;

            this.inst_jitter = 0.0;
            this.inst_lost_datagrams = 0;
            this.inst_tcnt_datagrams = 0;

            this.total_traffic_time = 0.0;
            this.total_recv_bytes = 0;
            this.total_bitrate = 0.0;

            this.total_sum_jitter = 0.0;
            this.total_count_jitter = 0;
            this.total_lost_datagrams = 0;
            this.total_tcnt_datagrams = 0;

            this.server_traffic_time = 0.0;
            this.server_bytes = 0;
            this.server_bitrate = 0.0;

            this.server_jitter = 0.0;
            this.server_lost_datagrams = 0;
            this.server_tcnt_datagrams = 0;

            this.retry_count = 0;
        }
    };

    /**
     * Holds the test-wide state plus one TestResultItemInfo per direction. The parser sends this
     * object itself to the handler rather than a copy.
     */
    public class TestResultInfo {
        public IperfDirType direction;
        public IperfProtType protocol_type;
        public double setup_traffic_time;
        public double setup_slowstart_time;
        public int connect_success_cnt;
        public int test_success;
        public boolean is_ommit;
        public boolean is_slowstartfin;
        /**
         * items[0] holds DL and items[1] holds UL, matching IperfDirType ordinals. The constructor
         * fills both slots so the parser never finds a null entry.
         */
        public TestResultItemInfo [] items = new TestResultItemInfo [2];

        public TestResultInfo() {
            for (int i=0; i<items.length; i++) {
                items[i] = new TestResultItemInfo();
            }
        }

        /**
         * Resets direction to DL and protocol to TCP. startTest overwrites the direction right
         * after, and the worker thread overwrites both when it starts.
         */
        public void clear() {
            this.direction = IperfDirType.DL;
            this.protocol_type = IperfProtType.TCP;
            this.setup_traffic_time = 0.0;
            this.setup_slowstart_time = 0.0;
            this.connect_success_cnt = 0;
            this.test_success = 0;
            this.is_ommit = false;
            this.is_slowstartfin = false;
            for (TestResultItemInfo item : this.items) {
                item.clear();
            }
        }
    };

    /**
     * Holds the settings read by IperfTestThread when it builds the command. Numeric options that
     * are zero or below, a false NoDelay, and Parallel of 1 leave their flag out of the command.
     */
    public static class SetupInfo {
        public String ServerIP;
        public int ServerPort;
        public IperfDirType Direction;
        public double PrintInterval;
        public int SlowStartSec;
        public boolean NoDelay;
        public int WindowSize;
        public int MSS;
        public int BufLen;
        public int Parallel;
        public int Time;
        public int ConnectTimeout;
        public IperfProtType ProtocolType;
        public int Bandwidth_dl;
        public int Bandwidth_ul;

        /**
         * Fills the defaults used until the caller changes fields through getSetupInfo.
         */
        public void init() {
            this.ServerIP = "127.0.0.1";
            this.ServerPort = 5001;
            this.Direction = IperfDirType.BIDIR;
            this.PrintInterval = 1.0;
            this.SlowStartSec = 0;
            this.NoDelay = false;
            this.WindowSize = 0;
            this.MSS = 0;
            this.BufLen = 0;
            this.Parallel = 1;
            this.Time = 10;
            this.ConnectTimeout = 3000;
            this.ProtocolType = IperfProtType.UDP;
            this.Bandwidth_dl = 1;
            this.Bandwidth_ul = 1;
        }
    }

    /**
     * Builds the iperf3 argument string, runs it through the native call, then reports completion.
     * The string begins with a space and contains only arguments, not a program name.
     */
    class IperfTestThread extends Thread {
        @Override
        public void run() {
            try {
                Log.d(TAG,"start iperf process.");
                m_TestResultInfo.direction = m_SetupInfo.Direction;
                m_TestResultInfo.protocol_type = m_SetupInfo.ProtocolType;
                // Locale.ROOT keeps a dot as the decimal separator whatever the device locale. For
                // example, PrintInterval 1.0 always becomes "-i 1.0".
                String run_cmd = String.format(Locale.ROOT, " -c %s -p %d -i %.1f", m_SetupInfo.ServerIP, m_SetupInfo.ServerPort, m_SetupInfo.PrintInterval);

                if (m_SetupInfo.ProtocolType == IperfProtType.UDP) {
                    run_cmd += " -u";
                }

                // BIDIR and DL both take their rate from Bandwidth_dl, while UL takes it from
                // Bandwidth_ul, always in M units. For example, DL with Bandwidth_dl 5 appends "
                // -b 5M -R", where -R is iperf3's reverse mode.
                if (m_SetupInfo.Direction == IperfDirType.BIDIR) {
                    if (m_SetupInfo.Bandwidth_dl > 0) {
                        run_cmd += String.format(Locale.ROOT, " -b %dM", m_SetupInfo.Bandwidth_dl);
                    }
                    run_cmd += " --bidir";
                } else if (m_SetupInfo.Direction == IperfDirType.DL) {
                    if (m_SetupInfo.Bandwidth_dl > 0) {
                        run_cmd += String.format(Locale.ROOT, " -b %dM", m_SetupInfo.Bandwidth_dl);
                    }
                    run_cmd += " -R";
                } else {
                    if (m_SetupInfo.Bandwidth_ul > 0) {
                        run_cmd += String.format(Locale.ROOT, " -b %dM", m_SetupInfo.Bandwidth_ul);
                    }
                }

                if (m_SetupInfo.Time > 0) {
                    run_cmd += String.format(Locale.ROOT, " -t %d", m_SetupInfo.Time);
                }

                if (m_SetupInfo.Parallel > 1) {
                    run_cmd += String.format(Locale.ROOT, " -P %d", m_SetupInfo.Parallel);
                }

                // With -O, iperf3 marks rows from the first seconds as "(omitted)". The parser
                // adds those rows to slowstart_* instead of the totals.
                if (m_SetupInfo.SlowStartSec > 0) {
                    run_cmd += String.format(Locale.ROOT, " -O %d", m_SetupInfo.SlowStartSec);
                }

                if (m_SetupInfo.BufLen > 0) {
                    run_cmd += String.format(Locale.ROOT, " -l %d", m_SetupInfo.BufLen);
                }

                if (m_SetupInfo.WindowSize > 0) {
                    // WindowSize is given in kilobytes through the K suffix. For example, 64
                    // becomes " -w 64K".
                    run_cmd += String.format(Locale.ROOT, " -w %dK", m_SetupInfo.WindowSize);
                }

                if (m_SetupInfo.MSS > 0) {
                    run_cmd += String.format(Locale.ROOT, " -M %d", m_SetupInfo.MSS);
                }

                if (m_SetupInfo.NoDelay) {
                    run_cmd += " -N";
                }

                if (m_SetupInfo.ConnectTimeout > 0) {
                    run_cmd += String.format(Locale.ROOT, " --connect-timeout %d", m_SetupInfo.ConnectTimeout);
                }

                run_cmd += " --rcv-timeout 3000 --forceflush -V";

                Log.d(TAG,"run command : " + run_cmd);
                // The exact command is traced to the handler before the run, so the listener can
                // show what was executed.
                Message msg = m_Handler.obtainMessage();
                msg.what = Iperf3CallManager.MESSAGE_TYPE__TRACE;
                msg.obj = run_cmd;
                m_Handler.sendMessage(msg);

                runIperf(run_cmd);

                Log.d(TAG,"iperf process is fin.");
                // Type 10 matches none of the INTER_MESSAGE_TYPE values, so this call only sends
                // "fin" as a trace message.
                parseIperfOutputText(10, "fin");

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }



    private final String TAG = "iperf3";
    Handler m_Handler;
    private Context m_Context;
    private String m_WorkPath;
    private IperfTestThread m_TestThread = null;

    static {
        System.loadLibrary("iperf3_ndk");
    }

    public native void runIperf(String command);
    public native void stopIperf();
    public native String initVariables(String work_path);

    SetupInfo m_SetupInfo;
    TestResultInfo m_TestResultInfo;

    /**
     * Prefers the app's external files directory for the work path. When that is null, it falls
     * back to an iperf_test folder under shared external storage and creates it. The returned
     * String of initVariables is ignored.
     */
    public Iperf3CallManager(Context context, Handler handler) {
        m_Context = context;
        m_Handler = handler;

        File file = m_Context.getExternalFilesDir(null);
        if (file != null) {
            m_WorkPath = file.getAbsolutePath();
        } else {
            m_WorkPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/iperf_test";
            makeWorkingDir(m_WorkPath);
        }

        m_SetupInfo = new SetupInfo();
        m_TestResultInfo = new TestResultInfo();
        m_SetupInfo.init();
        initVariables(m_WorkPath);
    }

    public SetupInfo getSetupInfo() {
        return m_SetupInfo;
    }

    /**
     * File.mkdir creates only the last path level, and its boolean result is not checked.
     */
    private void makeWorkingDir(String path) {
        File directory = new File(path);
        if( !directory.exists() ) {
            Log.d(TAG, "make_directory.. >> " + path);
            directory.mkdir();
        }
    }

    @Override
    public void finalize() {
        Log.d(TAG,"iperfCallManager finalize()");
        m_SetupInfo = null;
        m_TestResultInfo = null;
    }

    /**
     * Calling stopTest first means a new run never overlaps a running thread. The direction,
     * duration and slow-start values are copied into the results because the parser compares row
     * times against them. ConnectTimeout is reset to 3000 here, replacing any caller value, so
     * every command carries --connect-timeout 3000.
     */
    public void startTest() {
        stopTest();
        m_TestResultInfo.clear();
        m_TestResultInfo.direction = m_SetupInfo.Direction;
        m_TestResultInfo.setup_traffic_time = m_SetupInfo.Time;
        m_TestResultInfo.setup_slowstart_time = m_SetupInfo.SlowStartSec;
        m_SetupInfo.ConnectTimeout = 3000;
        m_TestThread = new IperfTestThread();
        m_TestThread.start();
    }

    /**
     * Does nothing when no thread has run or the last one has ended. Otherwise it traces the
     * forced stop, asks the native side to stop, interrupts the thread, and joins it, blocking the
     * calling thread until run() returns. The join also waits for run()'s final "fin" trace. A
     * fixed 100 ms pause follows.
     */
    public void stopTest() {
        if (m_TestThread != null && m_TestThread.isAlive()) {
            Log.d(TAG,"stop iperf process.");
            Message msg = m_Handler.obtainMessage();
            msg.what = Iperf3CallManager.MESSAGE_TYPE__TRACE;
            msg.obj = "Force test terminated.";
            m_Handler.sendMessage(msg);
            stopIperf();
            m_TestThread.interrupt();
            try {
                m_TestThread.join();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * An empty line produces nothing at all. Any exception while parsing, such as an index out of
     * range or a number format error, is caught and printed. In that case the line has already
     * been traced but changes no results.
     */
    private void parseIperfOutputText(int type, String line) {
        if (!line.isEmpty()) {
            try {
                Message msg = m_Handler.obtainMessage();
                msg.what = Iperf3CallManager.MESSAGE_TYPE__TRACE;
                msg.obj = line;
                m_Handler.sendMessage(msg);

                if (type == INTER_MESSAGE_TYPE__OUTPUT) {
                    // The first character decides the row kind. 'C' and 'S' lines only raise
                    // events, and any line not starting with '[' is dropped after its trace.
                    char prefix = line.charAt(0);

                    if (prefix == 'C') {
                        if (line.contains("Connecting to host")) {
                            msg = m_Handler.obtainMessage();
                            msg.what = Iperf3CallManager.MESSAGE_TYPE__EVENT;
                            msg.arg1 = Iperf3CallManager.CALL_STATE__CONNECTING;
                            m_Handler.sendMessage(msg);
                        }
                        return;
                    }

                    if (prefix == 'S') {
                        if (line.contains("Starting Test:")) {
                            msg = m_Handler.obtainMessage();
                            msg.what = Iperf3CallManager.MESSAGE_TYPE__EVENT;
                            msg.arg1 = Iperf3CallManager.CALL_STATE__TRAFFIC_START;
                            m_Handler.sendMessage(msg);
                        }
                        return;
                    }

                    if (prefix != '[') {
                        return;
                    }

                    // For example, "[  5]   0.00-1.00   sec  1.25 MBytes  10.5 Mbits/sec" splits
                    // into "[", "5]", "0.00-1.00", "sec", "1.25", "MBytes", and so on. Here
                    // slot_index is 1, the interval is at slot+1, "sec" at slot+2, the value at
                    // slot+3 and the unit at slot+4.
                    String [] tokens = line.split("\\s+");

                    // a lone "[" token shifts all columns by one
                    int slot_index = tokens[0].equals("[") ? 1 : 0;

                    // Rows without "sec" in the third column are headers or connection lines. The
                    // header "[ ID]" is dropped. Each "local ... connected to" line counts one
                    // connection, and CONNECTED is sent once the count reaches Parallel, doubled
                    // for BIDIR. For example, Parallel 2 with BIDIR needs 4 such lines. Because
                    // the test is >=, every later connection line sends CONNECTED again.
                    if (!tokens[slot_index+2].equals("sec")) {
                        if (tokens[slot_index].equals("ID]")) return;

                        if (tokens[slot_index+1].equals("local")) {
                            if (line.contains("connected to")) {
                                m_TestResultInfo.connect_success_cnt++;
                                int tick_cnt = m_SetupInfo.Parallel;
                                if (m_TestResultInfo.direction == IperfDirType.BIDIR) tick_cnt *= 2;
                                if (m_TestResultInfo.connect_success_cnt >=  tick_cnt) {
                                    msg = m_Handler.obtainMessage();
                                    msg.what = Iperf3CallManager.MESSAGE_TYPE__EVENT;
                                    msg.arg1 = Iperf3CallManager.CALL_STATE__CONNECTED;
                                    m_Handler.sendMessage(msg);
                                }
                            }
                        }
                        return;
                    }

                    int direction = 0;

                    // In BIDIR mode the stream tag decides the direction: rows tagged TX-C go to
                    // UL (index 1) and RX-C to DL (index 0). BIDIR rows carrying neither tag are
                    // dropped.
                    if (m_SetupInfo.Direction != IperfDirType.BIDIR) {
                        direction = m_SetupInfo.Direction.ordinal();
                    }

                    if (m_SetupInfo.Direction == IperfDirType.BIDIR) {
                        if (tokens[slot_index].contains("TX-C")) {
                            direction = IperfDirType.UL.ordinal();
                        } else {
                            if (tokens[slot_index].contains("RX-C")) {
                                direction = IperfDirType.DL.ordinal();
                            } else {
                                return;
                            }
                        }
                    }

                    // Interval rows contain neither "sender" nor "receiver", and among them
                    // out-of-order rows and rows too short to hold a value are skipped. Of the
                    // summary rows, only the remote end's is kept, and it sets
                    // is_recv_server_report: "receiver" for UL, "sender" for DL. The flag stays
                    // set until clear.
                    if (!line.contains("sender") && !line.contains("receiver")) {
                        if (line.contains("out-of-order") || tokens.length <= slot_index+3) {
                            return;
                        }
                    } else if (m_SetupInfo.Direction == IperfDirType.UL && line.contains("receiver")) {
                        m_TestResultInfo.items[direction].is_recv_server_report = true;
                    } else if (m_SetupInfo.Direction == IperfDirType.DL && line.contains("sender")) {
                        m_TestResultInfo.items[direction].is_recv_server_report = true;
                    } else if (m_SetupInfo.Direction == IperfDirType.BIDIR) {
                        if (direction == IperfDirType.UL.ordinal() && line.contains("receiver")) {
                            m_TestResultInfo.items[direction].is_recv_server_report = true;
                        } else if (direction == IperfDirType.DL.ordinal() && line.contains("sender")) {
                            m_TestResultInfo.items[direction].is_recv_server_report = true;
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }

                    // With parallel streams, only the [SUM] rows are used, so per-stream rows are
                    // not counted twice.
                    if (m_SetupInfo.Parallel > 1) {
                        if (tokens[slot_index].length() < 5) return;
                        if (!tokens[slot_index].substring(0, 5).equals("[SUM]")) return;
                    }

                    float startSec;
                    float endSec;
                    long bytes;
                    double jitter = 0;
                    long lost_datagrams = 0;
                    long tcnt_datagrams = 0;

                    // Once the server summary has been seen, rows of 4 or fewer tokens are ignored
                    // for that direction.
                    if (m_TestResultInfo.items[direction].is_recv_server_report && tokens.length <= 4) return;

                    boolean is_omit = line.contains("(omitted)");

                    // The interval is split at the last '-'. For example, "9.00-10.00" gives
                    // startSec 9.0 and endSec 10.0.
                    String tokenTextTemp = tokens[slot_index+1];
                    startSec = Float.parseFloat(tokenTextTemp.substring(0, tokenTextTemp.lastIndexOf("-")));
                    tokenTextTemp = tokens[slot_index+1];
                    endSec = Float.parseFloat(tokenTextTemp.substring(tokenTextTemp.lastIndexOf("-")+1));

                    tokenTextTemp = tokens[slot_index+3];
                    // The unit after the value scales it by 1024 a step: Bytes, KBytes, MBytes,
                    // GBytes, TBytes. A scaled value with a decimal point is truncated. Example:
                    // "1.25 KBytes" becomes 1280, while "940 Bytes" stays 940.
                    long scale = 1L << (10 * ("KMGT".indexOf(tokens[slot_index+4].charAt(0)) + 1));
                    if (tokenTextTemp.contains(".")) {
                        bytes = (long) (Double.parseDouble(tokens[slot_index+3]) * scale);
                    } else {
                        bytes = Long.parseLong(tokens[slot_index+3]) * scale;
                    }

                    // A UDP row with jitter looks like "... 1.05 Mbits/sec 0.012 ms 3/90 (3.3%)".
                    // Jitter is taken from slot+7, and "3/90" gives lost 3 and total 90. A UDP row
                    // without "ms" instead holds its datagram count at slot+7.
                    if (m_SetupInfo.ProtocolType == IperfProtType.UDP && tokens.length > slot_index+8
                            && tokens[slot_index+8].equals("ms")) {

                        jitter = Double.parseDouble(tokens[slot_index+7]);
                        tokenTextTemp = tokens[slot_index+9];
                        lost_datagrams = Long.parseLong(tokenTextTemp.substring(0, tokenTextTemp.lastIndexOf("/")));
                        tokenTextTemp = tokens[slot_index+9];
                        tcnt_datagrams = Long.parseLong(tokenTextTemp.substring(tokenTextTemp.lastIndexOf("/")+1));

                    } else {
                        if (m_SetupInfo.ProtocolType == IperfProtType.UDP && tokens.length > slot_index+7) {
                            tcnt_datagrams = Long.parseLong(tokens[slot_index+7]);
                        }
                    }

                    // Once a direction has reached the test time, only its server-summary rows are
                    // still processed.
                    if (m_TestResultInfo.items[direction].test_success == 1) {
                        if (!m_TestResultInfo.items[direction].is_recv_server_report) {
                            return;
                        }
                    }

                    // For example, 1310720 bytes over a 1.0 s interval gives inst_bitrate 10485760
                    // bits per second. A zero-length interval keeps the previous bitrate.
                    if (!m_TestResultInfo.items[direction].is_recv_server_report) {
                        m_TestResultInfo.items[direction].inst_recv_bytes = bytes;
                        m_TestResultInfo.items[direction].inst_traffic_time = endSec - startSec;

                        if (m_TestResultInfo.items[direction].inst_traffic_time > 0) {
                            m_TestResultInfo.items[direction].inst_bitrate = (m_TestResultInfo.items[direction].inst_recv_bytes * 8) / m_TestResultInfo.items[direction].inst_traffic_time;
                        }



                        m_TestResultInfo.items[direction].inst_jitter = jitter;
                        m_TestResultInfo.items[direction].inst_lost_datagrams = lost_datagrams;
                        m_TestResultInfo.items[direction].inst_tcnt_datagrams = tcnt_datagrams;

                    }

                    // Omitted rows add only to slowstart_*. A server-summary row overwrites
                    // server_*, and a client interval row accumulates into total_*.
                    if (is_omit) {
                        m_TestResultInfo.items[direction].slowstart_recv_bytes += bytes;
                        m_TestResultInfo.items[direction].slowstart_traffic_time = Math.round(endSec);
                    } else {
                        if (m_TestResultInfo.items[direction].is_recv_server_report) {
                            m_TestResultInfo.items[direction].server_bytes = bytes;
                            m_TestResultInfo.items[direction].server_traffic_time = endSec;

                            m_TestResultInfo.items[direction].server_lost_datagrams = lost_datagrams;
                            m_TestResultInfo.items[direction].server_tcnt_datagrams = tcnt_datagrams;
                            m_TestResultInfo.items[direction].server_jitter = jitter;

                            if (m_TestResultInfo.items[direction].server_traffic_time > 0) {
                                m_TestResultInfo.items[direction].server_bitrate = (m_TestResultInfo.items[direction].server_bytes * 8) / m_TestResultInfo.items[direction].server_traffic_time;
                            }
                        } else {
                            m_TestResultInfo.items[direction].total_recv_bytes += bytes;
                            m_TestResultInfo.items[direction].total_traffic_time = endSec;

                            m_TestResultInfo.items[direction].total_lost_datagrams += lost_datagrams;
                            m_TestResultInfo.items[direction].total_tcnt_datagrams += tcnt_datagrams;
                            m_TestResultInfo.items[direction].total_count_jitter++;
                            m_TestResultInfo.items[direction].total_sum_jitter += jitter;

                            if (m_TestResultInfo.items[direction].total_traffic_time > 0) {
                                m_TestResultInfo.items[direction].total_bitrate = (m_TestResultInfo.items[direction].total_recv_bytes * 8) / m_TestResultInfo.items[direction].total_traffic_time;
                            }
                        }
                        // is_slowstartfin is true on exactly one row per direction: the first
                        // non-omitted row after a configured slow-start period. It is false on
                        // every other row.
                        if (m_TestResultInfo.setup_slowstart_time > 0 && !m_TestResultInfo.items[direction].is_passed_first_point ) {
                            m_TestResultInfo.items[direction].is_passed_first_point = true;
                            m_TestResultInfo.items[direction].is_slowstartfin = true;
                            m_TestResultInfo.items[direction].slowstart_traffic_time = m_TestResultInfo.setup_slowstart_time;
                        } else {
                            m_TestResultInfo.items[direction].is_slowstartfin = false;
                        }
                    }

                    m_TestResultInfo.items[direction].is_ommit = is_omit;

                    int test_success = 0;

                    // Success is decided by the rounded end second reaching the configured Time on
                    // a client row. For example, with Time 10, the row "9.00-10.00" rounds to 10
                    // and succeeds. With Time 0, every counted client row qualifies.
                    if ((Math.round(endSec) >= m_SetupInfo.Time) && !m_TestResultInfo.items[direction].is_recv_server_report) {
                        test_success = 1;
                    }

                    if (test_success == 1) {
                        m_TestResultInfo.items[direction].test_success = 1;
                    }

                    // In BIDIR mode, UL rows update items[1] but send nothing. UL figures reach
                    // the handler only inside messages sent for DL rows.
                    if (m_TestResultInfo.direction == IperfDirType.BIDIR) {
                        if (direction == IperfDirType.UL.ordinal()) return;
                    }


                    m_TestResultInfo.is_ommit = is_omit;
                    m_TestResultInfo.is_slowstartfin = m_TestResultInfo.items[direction].is_slowstartfin;
                    msg = m_Handler.obtainMessage();
                    // A row following the server summary is sent as SERVER_REPORT, and any other
                    // row as TRAFFIC.
                    msg.what = m_TestResultInfo.items[direction].is_recv_server_report ? Iperf3CallManager.MESSAGE_TYPE__SERVER_REPORT : Iperf3CallManager.MESSAGE_TYPE__TRAFFIC;
                    msg.obj = m_TestResultInfo;
                    m_Handler.sendMessage(msg);

                    // TEST_SUCCESS is sent after the data message for the same row. Later client
                    // rows return early at the test_success check above, so it fires at most once
                    // per test.
                    if (test_success == 1) {
                        m_TestResultInfo.test_success = 1;

                        msg = m_Handler.obtainMessage();
                        msg.what = Iperf3CallManager.MESSAGE_TYPE__EVENT;
                        msg.arg1 = Iperf3CallManager.CALL_STATE__TEST_SUCCESS;
                        m_Handler.sendMessage(msg);
                        return;
                    }
                    return;
                }

                // A USER line reports the end of the test, passing the overall test_success (0 or
                // 1) in arg2.
                if (type == INTER_MESSAGE_TYPE__USER) {
                    msg = m_Handler.obtainMessage();
                    msg.what = Iperf3CallManager.MESSAGE_TYPE__EVENT;
                    msg.arg1 = Iperf3CallManager.CALL_STATE__TEST_FINISHED;
                    msg.arg2 = m_TestResultInfo.test_success;
                    m_Handler.sendMessage(msg);
                    return;
                }

                // Every error line is logged, but only lines containing lowercase "error" raise
                // the ERROR event. arg2 is 16 or 17 when one of the two matched texts appears, and
                // 0 otherwise.
                if (type == INTER_MESSAGE_TYPE__ERROR) {
                    Log.e(TAG, line);

                    if (line.contains("error")) {
                        msg = m_Handler.obtainMessage();
                        msg.what = Iperf3CallManager.MESSAGE_TYPE__EVENT;
                        msg.arg1 = Iperf3CallManager.CALL_STATE__ERROR;
                        msg.arg2 = 0;

                        if (line.contains("the server is busy running a test. try again later")) {
                            msg.arg2 = 16;
                        } else if (line.contains("unable to receive control message")) {
                            msg.arg2 = 17;
                        }

                        m_Handler.sendMessage(msg);
                        return;
                    }

                    return;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * new String(byte[]) decodes with the platform default charset. The parsing and mutation of
     * TestResultInfo run on whatever thread calls this method, while the Handler delivers the
     * resulting messages on its own looper thread.
     */
    private void recv_ndk_msg(int type, byte [] msg) {
        String line = new String(msg);
        parseIperfOutputText(type, line);
    }
}
