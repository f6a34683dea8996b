/*
 * Writes one measurement session's logs to two files on external storage: a binary file of
 * little-endian records and a CSV file of per-test results. measurmentStart must run first. It
 * sets the folder and both file names, appends a STARTED event, resets the tick base that later
 * records measure from, and writes the CSV column row. Each binary save method fills a fixed-size
 * byte array (a 12-byte header of length, code and timestamp, then a per-code block, then struct
 * fields at fixed offsets) and appends it through LogFileWrite. The PlanTime overload of
 * saveCallResult builds one CSV row and appends it through ResultLogFileWrite.
 */
package com.belronia.Scheduler;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import com.belronia.module.Global;
import com.belronia.module.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogMsg 
{
	public final String TAG = "LogMsg";
	/**
	 * Used only to show the Toast when storage is not mounted.
	 */
	private Context mContext;
	
	/**
	 * Folder path ending in a slash; the file names are appended to it directly, so the slash must
	 * stay.
	 */
	private String FILE_PATH = "";
    private String FILE_NAME = "";
    private String RESULT_FILE_NAME = "";
    /**
     * Wall-clock milliseconds taken in measurmentStart; getTickCount subtracts it so record ticks
     * count from the start of the measurement.
     */
    private long mStartTick = 0;
    
    /**
     * 2-byte length + 2-byte code + 8-byte timestamp = 12, matching the copies at offsets 0, 2 and
     * 4 in every save method.
     */
    public static final int LOGHEADER_SIZE = 12;
	/**
	 * 1-byte user_code + 1-byte user_code_ext + 4-byte tick = 6, which is why every struct after
	 * this block starts at offset 18.
	 */
	public static final int LOGF0AA_SIZE = 6;
	public static final int LOGF0AC_SIZE = 6;
	public static final int LOGF0AD_SIZE = 6;
	public static final int LOGF0AE_SIZE = 6;
	/**
	 * The F013 block has no ext byte and no tick: 1-byte user_code + 4-byte event = 5.
	 */
	public static final int LOGF013_SIZE = 5;
	public static final int LOGF01F_SIZE = 5;

	public static final int LOGF0B0_SIZE = 6;
	public static final int LOGF0B1_SIZE = 6;
	
	/**
	 * Byte widths, used both as copy lengths and as steps when advancing write offsets.
	 */
	public static final int INT8 = 1;
	public static final int INT16 = 2;
	public static final int INT32 = 4;
	public static final int INT64 = 8;
	
	public static final int NMZ_FTP_MAX_MULTI_SESSION = 8;
	
	/**
	 * Three 4-byte fields (call_index, state, event) = 12, written at offsets 18, 22 and 26 by
	 * saveFtpEvent.
	 */
	public static final int FTP_CALL_EVENT_SIZE = 12;
	/**
	 * 4-byte call_index + 1-byte dir = 5; FTP_CALL_END_SIZE has the same layout.
	 */
	public static final int FTP_CALL_START_SIZE = 5;
	public static final int FTP_CALL_END_SIZE = 5;
	/**
	 * Traced against saveCallResult(FTP_CALL_RESULT): call_index 4 + dir 1 + three codes 12 +
	 * total_time 4 + rx/tx sizes 8 + filesize 4 + front idle 4 + four setup/traffic times 16 +
	 * four ppp times 16 + four ftp times 16 = 85.
	 */
	public static final int FTP_CALL_RESULT_SIZE = 85;
	public static final int BUF_MAX_SIZE = 4096;
	
	public static final int FTP_CALL_INFO_SIZE = 483;
	
	/**
	 * Sums to 1 + 14·4 + 16 + 16 + 9·4 + 9·4 = 161 bytes. saveCallState writes exactly these
	 * fields in this order, so a field added here must also be added there at the same position.
	 */
	public static final int FTP_CALL_STATUS_SIZE = 
			INT8 + 								//	UINT8			dir;
			INT32 + 							//	UINT32			ras_state;
			INT32 + 							//	UINT32			app_state;
			INT32 + 							//	UINT32			time_front_idle;
			INT32 + 							//	UINT32			time_pppsetup;
			INT32 + 							//	UINT32			time_appsetup;
			INT32 + 							//	UINT32			time_setup;
			INT32 + 							//	UINT32			time_traffic;
			INT32 + 							//	UINT32			time_idle;
			INT32 + 							//	UINT32			app_total_time;
			INT32 + 							//	UINT32			app_inst_time;
			INT32 + 							//	UINT32			app_rx_total_size;
			INT32 + 							//	UINT32			app_tx_total_size;
			INT32 + 							//	UINT32			app_rx_inst_size;
			INT32 + 							//	UINT32			app_tx_inst_size;
			16 + 								//	UINT8			ipaddr_ue[16];
			16 + 								//	UINT8			ipaddr_nw[16];
			INT32 + 							//	UINT32			callcnt_try;	
			INT32 + 							//	UINT32			callcnt_total;	
			INT32 + 							//	UINT32			callcnt_fail;		
			INT32 + 							//	UINT32			callcnt_drop;		
			INT32 + 							//	UINT32			callcnt_pending;		
			INT32 + 							//	UINT32			callcnt_complete;		
			INT32 + 							//	UINT32			callcnt_incomplete;		
			INT32 + 							//	UINT32			callcnt_endbyuser;		
			INT32 + 							//	UINT32			callcnt_etc;		
			INT32 + 							//	UINT32			failcnt_dial;		
			INT32 + 							//	UINT32			failcnt_lcp;		
			INT32 + 							//	UINT32			failcnt_auth;		
			INT32 + 							//	UINT32			failcnt_ipcp;		
			INT32 + 							//	UINT32			failcnt_modem;	
			INT32 + 							//	UINT32			failcnt_etc;		
			INT32 + 							//	UINT32			failcnt_ftp_conn;		
			INT32 + 							//	UINT32			failcnt_ftp_login;		
			INT32;								//	UINT32			failcnt_ftp_load;		
	
	public LogMsg(Context ctx)
	{
		mContext = ctx;
	}
	
	private long getTimeStamp()
    {
    	// This pattern yields seven numeric parts separated by slashes, in the formatter's default
    	// time zone, so the split below always gives indices 0 to 6.
    	SimpleDateFormat dateform = new SimpleDateFormat("yyyy/MM/dd/HH/mm/ss/SSS", Locale.KOREA);
    	String[] date = dateform.format(new Date()).split("/");

		// Year, month (1–12), day, hour (0–23), minute, second and millisecond are passed to
		// Utils.TimeToTs; the result fills the 8-byte timestamp field of every record header.
		long time = Utils.TimeToTs(Integer.parseInt(date[0]),
                Integer.parseInt(date[1]),
                Integer.parseInt(date[2]),
                Integer.parseInt(date[3]),
                Integer.parseInt(date[4]),
                Integer.parseInt(date[5]),
                Integer.parseInt(date[6]));
    	
    	return time;
    }
    
    private int getTickCount() {
    	// Milliseconds since measurmentStart set mStartTick.
    	long tick = System.currentTimeMillis() - mStartTick;
    	
    	// The cast keeps only the low 32 bits, so the value stays positive for up to 2^31 ms,
    	// about 24.8 days after the start.
    	return (int) tick;
    }

    // Little-endian encoders for the binary log records
    private byte[] shortToByteArray(int value) 
    {
		// Example: header code 0xF013 becomes bytes 13 F0. Only the low 16 bits are kept; every
		// record size in this class (at most 501) fits.
		byte[] buf = new byte[2];
		buf[0] = (byte) (value & 0xFF);
		buf[1] = (byte) ((value >> 8) & 0xFF);
		return buf;
	}
    
	private byte[] intToByteArray(int value) {
	    byte[] buf = new byte[4];
	    // The byte cast alone already keeps the low 8 bits. Example: 0x12345678 becomes 78 56 34
	    // 12.
	    buf[0] = (byte) (value);
	    buf[1] = (byte) ((value >> 8) & 0xFF);
	    buf[2] = (byte) ((value >> 16) & 0xFF);
	    buf[3] = (byte) ((value >> 24) & 0xFF);
		return buf;
	}
	
	private byte[] longToByteArray(long value) {
	    byte[] buf = new byte[8];
        // Same byte order as intToByteArray, extended to eight bytes, low byte first.
        buf[0] = (byte) (value);
        buf[1] = (byte) ((value >> 8) & 0xFF);
        buf[2] = (byte) ((value >> 16) & 0xFF);
        buf[3] = (byte) ((value >> 24) & 0xFF);
        buf[4] = (byte) ((value >> 32) & 0xFF);
        buf[5] = (byte) ((value >> 40) & 0xFF);
        buf[6] = (byte) ((value >> 48) & 0xFF);
        buf[7] = (byte) ((value >> 56) & 0xFF);
		return buf;
	}
	
	private byte[] doubleToByte(double value)
	{
		// Writes the IEEE 754 bit pattern of the double, low byte first, in the 8 bytes a C double
		// occupies.
		return longToByteArray(Double.doubleToLongBits(value));
	}

	public void measurmentStart(String phoneNumber)
    {
    	// When storage is not mounted, only the Toast runs in this branch; the STARTED event, tick
    	// reset and CSV header below still run either way.
    	if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) 
        {
        	FILE_PATH = Environment.getExternalStorageDirectory()
                    .getAbsolutePath() + "/FTPClientLog/";

            File folder = new File(FILE_PATH);
            // mkdirs also creates missing parent folders; nothing is done if the folder already
            // exists.
            if (!folder.isDirectory()) 
            {
                folder.mkdirs();
            }

            // Both files share the same date-time and phone-number prefix; ".hdm" gets the binary
            // records and "_Result.csv" gets the result rows.
            FILE_NAME = Utils.getDateTime() + "_" + phoneNumber + ".hdm";
            RESULT_FILE_NAME = Utils.getDateTime() + "_" + phoneNumber + "_Result.csv";

        } 
        else
        {
            // Short on-screen notice; no path or file name is set on this branch.
            Toast.makeText(mContext, "Log\ud30c\uc77c\uc744 \uc0dd\uc131\ud558\ub294\ub370 \uc2e4\ud328 \ud588\uc2b5\ub2c8\ub2e4.", Toast.LENGTH_SHORT).show();
        }

        // Written before mStartTick is reset, which is harmless because the F013 record carries no
        // tick.
        saveMeasurmentEvent(LogHeader.MEASURE_EVENT_USERCMD.STARTED);
        
        // Every tick written after this point counts milliseconds from here.
        mStartTick = System.currentTimeMillis();
        
        // The column row is written once per start. A start with a new file name therefore opens
        // its CSV with a header.
        makeResultHeader();
    }
    
    public void measurmentStop()
    {

        // Only a STOPPED event is written; each write closes its file, so there is nothing further
        // to release.
        saveMeasurmentEvent(LogHeader.MEASURE_EVENT_USERCMD.STOPPED);
        
    }
    
    /**
     * Builds a 17-byte record: header at 0–11, user_code at 12, 4-byte event at 13–16.
     */
    public void saveMeasurmentEvent(int event)
    {
        byte[] bytes = new byte[LOGHEADER_SIZE + LOGF013_SIZE];
        LogHeader.Header header = new LogHeader.Header();
        LogHeader.LogF013  log = new LogHeader.LogF013 ();

        header.length = bytes.length;
        header.code = 0xF013;
        header.timestamp = getTimeStamp();
        
        // 19 is 0x13, the low byte of code 0xF013, the same pairing the other record types use.
        log.user_code = 19;
       	log.event = event;
        
        // The stored length is the whole record, header included: 17 here.
        System.arraycopy(shortToByteArray(header.length), 0, bytes, 0, INT16);
        System.arraycopy(shortToByteArray(header.code), 0, bytes, 2, INT16);
        System.arraycopy(longToByteArray(header.timestamp), 0, bytes, 4, INT64);
        bytes[12] = log.user_code;
        System.arraycopy(intToByteArray(log.event), 0, bytes, 13, INT32);
       
        LogFileWrite(bytes);
    }
    
    /**
     * Builds a 501-byte F0B0 record (12 + 6 + 483). The two size arguments go to either the rx or
     * the tx pair depending on the direction chosen below.
     */
    public void saveFtpThruput(int type, int app_total_time, int app_inst_time, int app_total_size, int app_inst_size, int ftp_filesize)
    {
    	byte[] bytes = new byte[LOGHEADER_SIZE + LOGF0B0_SIZE + FTP_CALL_INFO_SIZE];
    	LogHeader.Header header = new LogHeader.Header();
    	LogHeader.LogF0B0 log = new LogHeader.LogF0B0();
    	LogHeader.FTP_CALL_INFO info = new LogHeader.FTP_CALL_INFO();
    	
    	header.length = bytes.length;
    	header.code = 0xF0B0;
    	header.timestamp = getTimeStamp();
    	
    	// -80 as a byte is 0xB0, the low byte of code 0xF0B0.
    	log.user_code = -80;
    	log.user_code_ext = 2;
    	// Ticks are milliseconds since measurmentStart, so they only read correctly after it has
    	// run.
    	log.tick = getTickCount();
    	
    	// An upload gives dir 1, and any other type gives dir 0. The branch below puts the two
    	// sizes into the rx fields only when dir is 0, and into the tx fields otherwise.
    	if(type == FTPScheduler.TYPE.UPLOAD)
    		info.dir = 1;
    	else
    		info.dir = 0;
    	
    	info.app_total_time = app_total_time;
    	info.app_inst_time = app_inst_time;
    	
    	// The file size is stored in the same field for either direction.
    	info.ftp_file_size = ftp_filesize;
    	
    	if (info.dir == 0)
    	{
    		info.app_rx_total_size = app_total_size;
    		info.app_rx_inst_size = app_inst_size;
    		
    		info.app_tx_total_size = 0;
    		info.app_tx_inst_size = 0;
    	} 
    	else 
    	{
    		info.app_rx_total_size = 0;
    		info.app_rx_inst_size = 0;
    		
    		info.app_tx_total_size = app_total_size;
    		info.app_tx_inst_size = app_inst_size;
    	}

    	// Header layout is the same as in every binary record: length at 0, code at 2, timestamp
    	// at 4.
    	System.arraycopy(shortToByteArray(header.length), 0, bytes, 0, INT16);
        System.arraycopy(shortToByteArray(header.code), 0, bytes, 2, INT16);
        System.arraycopy(longToByteArray(header.timestamp), 0, bytes, 4, INT64);
    	
    	bytes[12] = log.user_code;
    	bytes[13] = log.user_code_ext;
    	System.arraycopy(intToByteArray(log.tick), 0, bytes, 14, INT32);
    	
    	/////////// FTP_CALL_INFO Struct /////////////
    	int offset = 18;
    	
    	// The struct starts at 18. The post-increment puts the next field at 19, and every later
    	// copy advances offset by its own width.
    	bytes[ offset++] = info.dir;
    	// Both success counts come from the info object, not from the arguments, so they are
    	// written as FTP_CALL_INFO holds them after construction.
    	System.arraycopy(intToByteArray(info.app_callcnt_rx_sucess), 0, bytes, offset, INT32); offset += 4;
    	System.arraycopy(intToByteArray(info.app_callcnt_tx_sucess), 0, bytes, offset, INT32); offset += 4;
    	
    	// Each throughput double takes 8 bytes, so the four of them fill offsets 27 to 58.
    	System.arraycopy(doubleToByte(info.app_total_mean_rx_throughput_STI), 0, bytes, offset, INT64); offset += 8;
    	System.arraycopy(doubleToByte(info.app_total_mean_tx_throughput_STI), 0, bytes, offset, INT64); offset += 8;
    	System.arraycopy(doubleToByte(info.app_total_mean_rx_throughput), 0, bytes, offset, INT64); offset += 8;
    	System.arraycopy(doubleToByte(info.app_total_mean_tx_throughput), 0, bytes, offset, INT64); offset += 8;
    	
    	System.arraycopy(intToByteArray(info.app_total_time), 0, bytes, offset, INT32); offset += 4;
    	System.arraycopy(intToByteArray(info.app_inst_time), 0, bytes, offset, INT32); offset += 4;
    	System.arraycopy(intToByteArray(info.ppp_total_time), 0, bytes, offset, INT32); offset += 4;
    	System.arraycopy(intToByteArray(info.ppp_inst_time), 0, bytes, offset, INT32); offset += 4;
    	System.arraycopy(intToByteArray(info.ftp_file_size), 0, bytes, offset, INT32); offset += 4;
    	
    	System.arraycopy(intToByteArray(info.app_rx_total_size), 0, bytes, offset, INT32); offset += 4;
    	System.arraycopy(intToByteArray(info.app_tx_total_size), 0, bytes, offset, INT32); offset += 4;
    	System.arraycopy(intToByteArray(info.app_rx_inst_size), 0, bytes, offset, INT32); offset += 4;
    	System.arraycopy(intToByteArray(info.app_tx_inst_size), 0, bytes, offset, INT32); offset += 4;
    	System.arraycopy(intToByteArray(info.ppp_rx_total_size), 0, bytes, offset, INT32); offset += 4;
    	System.arraycopy(intToByteArray(info.ppp_tx_total_size), 0, bytes, offset, INT32); offset += 4;
    	System.arraycopy(intToByteArray(info.ppp_rx_inst_size), 0, bytes, offset, INT32); offset += 4;
    	System.arraycopy(intToByteArray(info.ppp_tx_inst_size), 0, bytes, offset, INT32); offset += 4;
    	System.arraycopy(intToByteArray(info.ip_rx_total_size), 0, bytes, offset, INT32); offset += 4;
    	System.arraycopy(intToByteArray(info.ip_tx_total_size), 0, bytes, offset, INT32); offset += 4;
    	System.arraycopy(intToByteArray(info.ip_rx_inst_size), 0, bytes, offset, INT32); offset += 4;
    	System.arraycopy(intToByteArray(info.ip_tx_inst_size), 0, bytes, offset, INT32); offset += 4;
    	System.arraycopy(intToByteArray(info.tcp_rx_total_size), 0, bytes, offset, INT32); offset += 4;
    	System.arraycopy(intToByteArray(info.tcp_tx_total_size), 0, bytes, offset, INT32); offset += 4;
    	System.arraycopy(intToByteArray(info.tcp_rx_inst_size), 0, bytes, offset, INT32); offset += 4;
    	System.arraycopy(intToByteArray(info.tcp_tx_inst_size), 0, bytes, offset, INT32); offset += 4;
    	System.arraycopy(intToByteArray(info.udp_rx_total_size), 0, bytes, offset, INT32); offset += 4;
    	System.arraycopy(intToByteArray(info.udp_tx_total_size), 0, bytes, offset, INT32); offset += 4;
    	System.arraycopy(intToByteArray(info.udp_rx_inst_size), 0, bytes, offset, INT32); offset += 4;
    	System.arraycopy(intToByteArray(info.udp_tx_inst_size), 0, bytes, offset, INT32); offset += 4;
    	
    	// Only the low 16 bits of each count are written.
    	System.arraycopy(shortToByteArray(info.session_count), 0, bytes, offset, INT16); offset += 2;
    	System.arraycopy(shortToByteArray(info.trans_session_count), 0, bytes, offset, INT16); offset += 2;
    	System.arraycopy(shortToByteArray(info.trans_loading_session_count), 0, bytes, offset, INT16); offset += 2;
    	System.arraycopy(shortToByteArray(info.trans_repeat_count), 0, bytes, offset, INT16); offset += 2;
    	System.arraycopy(shortToByteArray(info.trans_repeat_sum_count), 0, bytes, offset, INT16); offset += 2;
    	
    	LogFileWrite(bytes);
    }
    
    public void saveFtpEvent(int call_index, int state, int event)
    {
    	// 12 + 6 + 12 = 30 bytes.
    	byte[] bytes = new byte[LOGHEADER_SIZE + LOGF0AA_SIZE + FTP_CALL_EVENT_SIZE];
    	LogHeader.Header header = new LogHeader.Header();
    	LogHeader.LogF0AA log = new LogHeader.LogF0AA();
    	LogHeader.FTP_CALL_EVENT ftp_event = new LogHeader.FTP_CALL_EVENT();
    	
    	header.length = bytes.length;
    	// Code 0xF0AA pairs with user_code -86 below, which is 0xAA as a byte.
    	header.code = 0xF0AA;
    	header.timestamp = getTimeStamp();
    	
    	//////////// LOG Struct /////////////////
    	log.user_code = -86;
    	log.user_code_ext = 0x02;
    	log.tick = getTickCount();

    	//////////// FTP_CALL_EVENT Struct //////////////
    	ftp_event.call_index = call_index;
    	ftp_event.state = state;
    	ftp_event.event = event;

    	System.arraycopy(shortToByteArray(header.length), 0, bytes, 0, INT16);
        System.arraycopy(shortToByteArray(header.code), 0, bytes, 2, INT16);
        System.arraycopy(longToByteArray(header.timestamp), 0, bytes, 4, INT64);
    	
    	bytes[12] = log.user_code;
    	bytes[13] = log.user_code_ext;
    	// Tick at 14–17, then call_index at 18, state at 22 and event at 26, ending exactly at
    	// byte 30.
    	System.arraycopy(intToByteArray(log.tick), 0, bytes, 14, INT32);
    	
    	System.arraycopy(intToByteArray(ftp_event.call_index), 0, bytes, 18, INT32);
    	System.arraycopy(intToByteArray(ftp_event.state), 0, bytes, 22, INT32);
    	System.arraycopy(intToByteArray(ftp_event.event), 0, bytes, 26, INT32);
    	
    	LogFileWrite(bytes);
    }
    
    public void saveCallStart(int call_index, int type)
    {
    	// 12 + 6 + 5 = 23 bytes.
    	byte[] bytes = new byte[LOGHEADER_SIZE + LOGF0AC_SIZE + FTP_CALL_START_SIZE];
    	LogHeader.Header header = new LogHeader.Header();
    	LogHeader.LogF0AC log = new LogHeader.LogF0AC();
    	LogHeader.FTP_CALL_START ftp_start = new LogHeader.FTP_CALL_START();
    	
    	header.length = bytes.length;
    	// Code 0xF0AC pairs with user_code -84, which is 0xAC as a byte.
    	header.code = 0xF0AC;
    	header.timestamp = getTimeStamp();
    	
    	//////////// LOG Struct /////////////////
    	log.user_code = -84;
    	log.user_code_ext = 0x02;
    	log.tick = getTickCount();

    	//////////// FTP_CALL_START Struct //////////////
    	int offset = 18;
    	
    	ftp_start.call_index = call_index;
    	// An upload is stored as dir 1, and any other type as 0.
    	if (type == FTPScheduler.TYPE.UPLOAD) {
    		ftp_start.dir = 1;	//uplink
		}
		else
			ftp_start.dir = 0;	//downlink
    	
    	// offset is reset to 0 here, and each += runs before the write it guards. Trace: 0, 2, 4,
    	// 12, 13, 14, 18, 22, so the earlier value 18 is not used.
    	System.arraycopy(shortToByteArray(header.length), 0, bytes, (offset = 0), INT16);
        System.arraycopy(shortToByteArray(header.code), 0, bytes, (offset += INT16), INT16);
        System.arraycopy(longToByteArray(header.timestamp), 0, bytes, (offset += INT16), INT64);
    	
    	bytes[(offset += INT64)] = log.user_code;
    	bytes[(offset += INT8)] = log.user_code_ext;
    	System.arraycopy(intToByteArray(log.tick), 0, bytes, (offset += INT8), INT32);
    	
    	System.arraycopy(intToByteArray(ftp_start.call_index), 0, bytes, (offset += INT32), INT32);
    	// dir takes the last byte, index 22 of the 23-byte record.
    	bytes[(offset += INT32)] = ftp_start.dir;
    	
    	LogFileWrite(bytes);
    }
    
    public void saveCallEnd(int call_index, int type)
    {
    	// Same 23-byte layout as saveCallStart, differing only in code, user_code and struct type.
    	byte[] bytes = new byte[LOGHEADER_SIZE + LOGF0AE_SIZE + FTP_CALL_END_SIZE];
    	LogHeader.Header header = new LogHeader.Header();
    	LogHeader.LogF0AE log = new LogHeader.LogF0AE();
    	LogHeader.FTP_CALL_END ftp_end = new LogHeader.FTP_CALL_END();
    	
    	header.length = bytes.length;
    	// Code 0xF0AE pairs with user_code -82, which is 0xAE as a byte.
    	header.code = 0xF0AE;
    	header.timestamp = getTimeStamp();
    	
    	//////////// LOG Struct /////////////////
    	log.user_code = -82;
    	log.user_code_ext = 0x02;
    	log.tick = getTickCount();

    	//////////// FTP_CALL_END Struct ////////////////
    	int offset = 18;
    	
    	ftp_end.call_index = call_index;
    	// Same mapping as in saveCallStart: an upload is stored as dir 1, anything else as 0.
    	if (type == FTPScheduler.TYPE.UPLOAD) {
    		ftp_end.dir = 1;	//uplink
		} else {
    		ftp_end.dir = 0;	//downlink
		}
    	
    	// Same offset trace as in saveCallStart: 0, 2, 4, 12, 13, 14, 18, then dir at 22.
    	System.arraycopy(shortToByteArray(header.length), 0, bytes, (offset = 0), INT16);
        System.arraycopy(shortToByteArray(header.code), 0, bytes, (offset += INT16), INT16);
        System.arraycopy(longToByteArray(header.timestamp), 0, bytes, (offset += INT16), INT64);
    	
    	bytes[(offset += INT64)] = log.user_code;
    	bytes[(offset += INT8)] = log.user_code_ext;
    	System.arraycopy(intToByteArray(log.tick), 0, bytes, (offset += INT8), INT32);
    	
    	System.arraycopy(intToByteArray(ftp_end.call_index), 0, bytes, (offset += INT32), INT32);
    	bytes[(offset += INT32)] = ftp_end.dir;
    	
    	LogFileWrite(bytes);
    }
    
    /**
     * Serializes a status filled in by the caller. Both ipaddr arrays must hold at least 16 bytes,
     * since they are copied raw.
     */
    public void saveCallState(LogHeader.FTP_CALL_STATUS state)
    {
    	// 12 + 6 + 161 = 179 bytes.
    	byte[] bytes = new byte[LOGHEADER_SIZE + LOGF0B1_SIZE + FTP_CALL_STATUS_SIZE];
    	LogHeader.Header header = new LogHeader.Header();
    	LogHeader.LogF0B1 log = new LogHeader.LogF0B1();
    	
    	header.length = bytes.length;
    	// Code 0xF0B1 pairs with user_code -79, which is 0xB1 as a byte.
    	header.code = 0xF0B1;
    	header.timestamp = getTimeStamp();
    	
    	// LOG Struct
    	log.user_code = -79;
    	log.user_code_ext = 0x02;
    	log.tick = getTickCount();
    	
    	System.arraycopy(shortToByteArray(header.length), 0, bytes, 0, INT16);
        System.arraycopy(shortToByteArray(header.code), 0, bytes, 2, INT16);
        System.arraycopy(longToByteArray(header.timestamp), 0, bytes, 4, INT64);
    	
    	bytes[12] = log.user_code;
    	bytes[13] = log.user_code_ext;
    	System.arraycopy(intToByteArray(log.tick), 0, bytes, 14, INT32);
    	
    	// FTP_CALL_STATUS Struct
    	int offset = 18;
    	
    	// Field order below must match FTP_CALL_STATUS_SIZE. The byte offsets of the fields run
    	// from 18 to 178.
    	bytes[offset++] = state.dir;										//UINT8			dir;
    	
    	System.arraycopy(intToByteArray(state.ras_state), 0, bytes, offset, INT32); offset += INT32;			//UINT32			ras_state;
    	System.arraycopy(intToByteArray(state.app_state), 0, bytes, offset, INT32); offset += INT32;			//UINT32			app_state;
    	
    	System.arraycopy(intToByteArray(state.time_front_idle), 0, bytes, offset, INT32); offset += INT32;	//UINT32			time_front_idle;
    	System.arraycopy(intToByteArray(state.time_pppsetup), 0, bytes, offset, INT32); offset += INT32;		//UINT32			time_pppsetup;
    	System.arraycopy(intToByteArray(state.time_appsetup), 0, bytes, offset, INT32); offset += INT32;		//UINT32			time_appsetup;
    	System.arraycopy(intToByteArray(state.time_setup), 0, bytes, offset, INT32); offset += INT32;			//UINT32			time_setup;
    	System.arraycopy(intToByteArray(state.time_traffic), 0, bytes, offset, INT32); offset += INT32;		//UINT32			time_traffic;
    	System.arraycopy(intToByteArray(state.time_idle), 0, bytes, offset, INT32); offset += INT32;			//UINT32			time_idle;
    	
    	System.arraycopy(intToByteArray(state.app_total_time), 0, bytes, offset, INT32); offset += INT32;		//UINT32			app_total_time;
    	System.arraycopy(intToByteArray(state.app_inst_time), 0, bytes, offset, INT32); offset += INT32;		//UINT32			app_inst_time;

    	
    	System.arraycopy(intToByteArray(state.app_rx_total_size), 0, bytes, offset, INT32); offset += INT32;	//UINT32			app_rx_total_size;
    	System.arraycopy(intToByteArray(state.app_tx_total_size), 0, bytes, offset, INT32); offset += INT32;	//UINT32			app_tx_total_size;
    	System.arraycopy(intToByteArray(state.app_rx_inst_size), 0, bytes, offset, INT32); offset += INT32;		//UINT32			app_rx_inst_size;
    	System.arraycopy(intToByteArray(state.app_tx_inst_size), 0, bytes, offset, INT32); offset += INT32;		//UINT32			app_tx_inst_size;
    	
        // arraycopy throws IndexOutOfBoundsException if the array is shorter than 16 bytes, and
        // NullPointerException if it is null. In either case no record is written.
        System.arraycopy(state.ipaddr_ue, 0, bytes, offset, 16);	offset += 16;	//UINT8				ipaddr_ue[16];

        System.arraycopy(state.ipaddr_nw, 0, bytes, offset, 16);	offset += 16;	//UINT8				ipaddr_nw[16];
        
        System.arraycopy(intToByteArray(state.callcnt_try), 0, bytes, offset, INT32); offset += INT32;			//UINT32			callcnt_try;	
    	System.arraycopy(intToByteArray(state.callcnt_total), 0, bytes, offset, INT32); offset += INT32;		//UINT32			callcnt_total;	
    	System.arraycopy(intToByteArray(state.callcnt_fail), 0, bytes, offset, INT32); offset += INT32;			//UINT32			callcnt_fail;		
    	System.arraycopy(intToByteArray(state.callcnt_drop), 0, bytes, offset, INT32); offset += INT32;			//UINT32			callcnt_drop;		
    	System.arraycopy(intToByteArray(state.callcnt_pending), 0, bytes, offset, INT32); offset += INT32;		//UINT32			callcnt_pending;		
    	System.arraycopy(intToByteArray(state.callcnt_complete), 0, bytes, offset, INT32); offset += INT32;		//UINT32			callcnt_complete;		
    	System.arraycopy(intToByteArray(state.callcnt_incomplete), 0, bytes, offset, INT32); offset += INT32;	//UINT32			callcnt_incomplete;		
    	System.arraycopy(intToByteArray(state.callcnt_endbyuser), 0, bytes, offset, INT32); offset += INT32;	  //UINT32			callcnt_endbyuser;		
    	System.arraycopy(intToByteArray(state.callcnt_etc), 0, bytes, offset, INT32); offset += INT32;			//UINT32			callcnt_etc;		
    	
    	System.arraycopy(intToByteArray(state.failcnt_dial), 0, bytes, offset, INT32); offset += INT32;		//UINT32			failcnt_dial;		
    	System.arraycopy(intToByteArray(state.failcnt_lcp), 0, bytes, offset, INT32); offset += INT32;			//UINT32			failcnt_lcp;		
    	System.arraycopy(intToByteArray(state.failcnt_auth), 0, bytes, offset, INT32); offset += INT32;			//UINT32			failcnt_auth;		
    	System.arraycopy(intToByteArray(state.failcnt_ipcp), 0, bytes, offset, INT32); offset += INT32;			//UINT32			failcnt_ipcp;		
    	System.arraycopy(intToByteArray(state.failcnt_modem), 0, bytes, offset, INT32); offset += INT32;		//UINT32			failcnt_modem;	
    	System.arraycopy(intToByteArray(state.failcnt_etc), 0, bytes, offset, INT32); offset += INT32;			//UINT32			failcnt_etc;		
    	
    	System.arraycopy(intToByteArray(state.failcnt_ftp_conn), 0, bytes, offset, INT32); offset += INT32;			//UINT32			failcnt_ftp_conn;
    	System.arraycopy(intToByteArray(state.failcnt_ftp_login), 0, bytes, offset, INT32); offset += INT32;		//UINT32			failcnt_ftp_login;
    	// Written at 175–178, the last four bytes of the 179-byte record, so offset is not
    	// advanced after it.
    	System.arraycopy(intToByteArray(state.failcnt_ftp_load), 0, bytes, offset, INT32);							//UINT32			failcnt_ftp_load;
  
    	
    	LogFileWrite(bytes);
    }
    
    /**
     * 12 + 6 + 85 = 103 bytes; fields follow the order summed in FTP_CALL_RESULT_SIZE.
     */
    public void saveCallResult(LogHeader.FTP_CALL_RESULT result)
    {
    	byte[] bytes = new byte[LOGHEADER_SIZE + LOGF0AD_SIZE + FTP_CALL_RESULT_SIZE];
    	LogHeader.Header header = new LogHeader.Header();
    	LogHeader.LogF0AD log = new LogHeader.LogF0AD();
    	
    	header.length = bytes.length;
    	// Code 0xF0AD pairs with user_code -83, which is 0xAD as a byte.
    	header.code = 0xF0AD;
    	header.timestamp = getTimeStamp();
    	
    	// LOG Struct
    	log.user_code = -83;
    	log.user_code_ext = 0x02;
    	log.tick = getTickCount();
    	
    	System.arraycopy(shortToByteArray(header.length), 0, bytes, 0, INT16);
        System.arraycopy(shortToByteArray(header.code), 0, bytes, 2, INT16);
        System.arraycopy(longToByteArray(header.timestamp), 0, bytes, 4, INT64);
    	
    	bytes[12] = log.user_code;
    	bytes[13] = log.user_code_ext;
    	System.arraycopy(intToByteArray(log.tick), 0, bytes, 14, INT32);
    	
    	// FTP_CALL_RESULT Struct
    	int offset = 18;
    	
    	// call_index at 18–21 and dir at 22, then 4-byte fields from 23 onward.
    	System.arraycopy(intToByteArray(result.call_index), 0, bytes, offset, INT32); offset += INT32;
    	
    	bytes[offset++] = result.dir;
    	 
    	System.arraycopy(intToByteArray(result.result), 0, bytes, offset, INT32); offset += INT32;
       	
       	System.arraycopy(intToByteArray(result.ppp_reason), 0, bytes, offset, INT32); offset += INT32;
    	System.arraycopy(intToByteArray(result.app_reason), 0, bytes, offset, INT32); offset += INT32;
    	
    	System.arraycopy(intToByteArray(result.total_time), 0, bytes, offset, INT32); offset += INT32;
    	
    	System.arraycopy(intToByteArray(result.total_rx_size), 0, bytes, offset, INT32); offset += INT32;
    	System.arraycopy(intToByteArray(result.total_tx_size), 0, bytes, offset, INT32); offset += INT32;
    	
    	System.arraycopy(intToByteArray(result.filesize), 0, bytes, offset, INT32); offset += INT32;
    	
    	System.arraycopy(intToByteArray(result.time_front_idle), 0, bytes, offset, INT32); offset += INT32;
    	
    	System.arraycopy(intToByteArray(result.time_pppsetup), 0, bytes, offset, INT32); offset += INT32;
    	System.arraycopy(intToByteArray(result.time_appsetup), 0, bytes, offset, INT32); offset += INT32;
    	System.arraycopy(intToByteArray(result.time_setup), 0, bytes, offset, INT32); offset += INT32;
    	System.arraycopy(intToByteArray(result.time_traffic), 0, bytes, offset, INT32); offset += INT32;
    	
    	System.arraycopy(intToByteArray(result.time_ppp_dial), 0, bytes, offset, INT32); offset += INT32;
    	System.arraycopy(intToByteArray(result.time_ppp_lcp), 0, bytes, offset, INT32); offset += INT32;
    	System.arraycopy(intToByteArray(result.time_ppp_auth), 0, bytes, offset, INT32); offset += INT32;
    	System.arraycopy(intToByteArray(result.time_ppp_ipcp), 0, bytes, offset, INT32); offset += INT32;
    	
    	System.arraycopy(intToByteArray(result.time_ftp_connect), 0, bytes, offset, INT32); offset += INT32;
    	System.arraycopy(intToByteArray(result.time_ftp_login), 0, bytes, offset, INT32); offset += INT32;
    	System.arraycopy(intToByteArray(result.time_ftp_loadcmd), 0, bytes, offset, INT32); offset += INT32;
    	// The last field fills 99–102, the end of the 103-byte record.
    	System.arraycopy(intToByteArray(result.time_ftp_load), 0, bytes, offset, INT32); offset += INT32;
    	
    	LogFileWrite(bytes);
    }
    
    /**
     * Writes the 23-column CSV header. Its column order must match the row built in
     * saveCallResult(int, PlanTime, InBuildingInfo).
     */
    private void makeResultHeader() {
    	String header_str = "\ub144,\uc6d4,\uc77c,\uac74\ubb3c\uba85,\uc8fc\uc18c,Latitude/Longitude,FloorRange,Floor,Point,No,Result,SetupTime,Data Transfer Time,"
    						+ "App Throughput,Current File Size,Total File Size,Down/Up Load,Wifi BSSID,Wifi SSID,Wifi RSSI,Wifi IP,Wifi Link Speed,Wifi Channel Number\n";
    	
    	try 
    	{
    		// EUC_KR encoding lets the non-ASCII column names be stored. If the encoding is
    		// unavailable, the stack trace is printed and no header is written.
    		ResultLogFileWrite(header_str.getBytes("EUC_KR"));
		} 
    	catch (UnsupportedEncodingException e) 
    	{
			e.printStackTrace();
		}
    }
	
	/**
	 * Turns an FTP_RESULT value into a CSV label by testing the constants in turn. If two
	 * constants share a value, the first test wins, and any other value gives "UNKNOWN".
	 */
	private String PlanResultString(int state) 
	{ 
        if (state == FTPScheduler.FTP_RESULT.None) { 
            return "None"; 
        } 
        if (state == FTPScheduler.FTP_RESULT.ETC) { 
            return "ETC"; 
        } 
        if (state == FTPScheduler.FTP_RESULT.ERROR) {
        	return "ERROR";
        }
        if (state == FTPScheduler.FTP_RESULT.USEREND) { 
            return "USEREND"; 
        } 
        if (state == FTPScheduler.FTP_RESULT.COMPLETE) { 
            return "COMPLETE"; 
        }
        if (state == FTPScheduler.FTP_RESULT.DROP) {
        	return "DROP";
        }
        if (state == FTPScheduler.FTP_RESULT.FAIL) { 
        	return "FAIL";
        }
        if (state == FTPScheduler.FTP_RESULT.INCOMPLETE) { 
            return "INCOMPLETE"; 
        }
        if (state == FTPScheduler.FTP_RESULT.PENDING) { 
            return "PENDING"; 
        }
        if (state == FTPScheduler.FTP_RESULT.NOPAGE) { 
            return "NOPAGE"; 
        }
        if (state == FTPScheduler.FTP_RESULT.NPR) { 
            return "NPR"; 
        } 
        if (state == FTPScheduler.FTP_RESULT.NOSVR) { 
            return "NOSVR"; 
        }
        if (state == FTPScheduler.FTP_RESULT.MAX) {
        	return "MAX";
        }
        
        return "UNKNOWN"; 
    } 
	
    /**
     * Appends one CSV row of 23 columns in the same order as makeResultHeader. Values are joined
     * with bare commas and are not quoted, so a comma or newline inside a building name or address
     * shifts the later columns.
     */
    public void saveCallResult(int Index, FTPScheduler.PlanTime pt, Global.InBuildingInfo info)
    {
    	String temp = "";
    	String date_string = Utils.getDateTime();
    	
    	// Characters 0–3, 4–5 and 6–7 of Utils.getDateTime become three separate columns. A string
    	// shorter than eight characters makes substring throw.
    	temp = date_string.substring(0, 4) + ",";
    	temp += date_string.substring(4, 6) + ",";
    	temp += date_string.substring(6, 8) + ",";
    	
    	temp += info.Name + ",";
    	temp += info.Address + ",";
    	// Latitude and longitude share one column, written as "Lat : x / Lon : y".
    	temp += "Lat : " + info.Latitude + " / Lon : " + info.Longitude + ",";
    	// The floor range is written as "bottom ~ top" in one column.
    	temp += info.TotalFloorBottom + " ~ " + info.TotalFloorTop + ",";
    	temp += info.Floor + ",";
    	temp += info.Point + ",";
    	
    	temp += String.valueOf(Index) + ",";
    	temp += PlanResultString(pt.State) + ",";
    	// Milliseconds to seconds with three decimals. Example: 1234 becomes "1.234". The traffic
    	// time on the next line is converted the same way.
    	temp += String.format("%.3f", pt.SetupTime / 1000.) + ",";
    	temp += String.format("%.3f", pt.TrafficTime / 1000.) + ",";
    	temp += String.valueOf(pt.AvgThroughput) + ",";
    	temp += String.valueOf(pt.CurrentSize) + ",";
    	temp += String.valueOf(pt.TotalSize) + ",";
    	
    	// Matches the binary records: UPLOAD is "Up" and every other type is "Down".
    	if (pt.TestType == FTPScheduler.TYPE.UPLOAD)
    		temp += "Up" + ",";
		else
			temp += "Down" + ",";
    	
    	// Wi-Fi columns come from Global's static state at the moment of the call, not from the
    	// time the test ran.
    	temp += Global.WifiInfoClass.BSSID + ",";
    	temp += Global.WifiInfoClass.SSID + ",";
    	temp += Global.WifiInfoClass.RSSI + ",";
    	temp += Global.WifiInfoClass.IpAddress + ",";
    	temp += Global.WifiInfoClass.LinkSpeed + ",";
    	// The last column ends with a newline instead of a comma, which ends the row.
    	temp += Global.WifiInfoClass.ChannelNum + "\n";
    	
    	try {
    		// If EUC-KR is unavailable, only the stack trace is printed and the row is lost.
    		ResultLogFileWrite(temp.getBytes("EUC-KR"));
    	} 
    	catch (UnsupportedEncodingException e) 
    	{
			e.printStackTrace();
		}

    }
    
    // Appends to the CSV result file
    private void ResultLogFileWrite(byte[] bytes)
    {
    	try {
    		// Mode "rw" creates the file if it is absent. The file is opened and closed on every
    		// call, which keeps no handle open between writes.
    		try (RandomAccessFile file = new RandomAccessFile(FILE_PATH + RESULT_FILE_NAME, "rw")) {
    			// Seeking to the current length makes each write append after everything already
    			// in the file.
    			file.seek(file.length());
    			file.write(bytes);
    		}
    	} 
    	catch (FileNotFoundException e) 
    	{
    		// Failures are only printed and the bytes are dropped, so callers never see an error.
    		e.printStackTrace();
    	} 
    	catch (IOException e) 
    	{
    		e.printStackTrace();
    	}
    }
    
    // Appends to the binary log file
    private void LogFileWrite(byte[] bytes)
    {
    	try {
    		// Same open-seek-write pattern as ResultLogFileWrite, so binary records appear in the
    		// file in the order the save methods are called.
    		try (RandomAccessFile file = new RandomAccessFile(FILE_PATH + FILE_NAME, "rw")) {
    			file.seek(file.length());
    			file.write(bytes);
    		}
    	} 
    	catch (FileNotFoundException e) 
    	{
    		e.printStackTrace();
    	} 
    	catch (IOException e) 
    	{
    		e.printStackTrace();
    	}
    }
}
