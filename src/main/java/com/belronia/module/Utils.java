/*
 * Static registry and helper set for a network test module: it holds the app Context, the FTP,
 * TWAMP, GPS and data service instances and the Handlers for each test, so any class can reach
 * them through static getters after setup code has called the setters. Alongside it sits a mix of
 * helpers: posting Messages with a Bundle payload to those Handlers, a 1.25 ms-tick time stamp,
 * little-endian byte packing, traffic counters, forgiving string parsing and comparison, and
 * network-state queries. The last group reaches hidden telephony calls through reflection and
 * reports only success or failure.
 */
package com.belronia.module;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;

public class Utils {
	/**
	 * Shared Context used by getNetworkType and getNetworkSubType; until setContext runs, those
	 * two return 0.
	 */
	private static Context mContext = null;
	/**
	 * The module and service references are volatile, so a reference set on one thread is seen at
	 * once by readers on others; the Context and Handler fields below are not volatile.
	 */
	private static volatile FTP mFtpModule = null;
	private static volatile TWAMP mTwampModule = null;
	private static volatile GpsService mGpsService = null;
	private static volatile DataService mDataService = null;
                                 
	/**
	 * Per-test Handlers; each may be null, which the SendToHandler overloads treat as "drop the
	 * message".
	 */
	private static Handler mMainHandler = null;
	private static Handler mFtpHandler = null;
	private static Handler mIperfHandler = null;
	private static Handler mEmailHandler = null;
	private static Handler mPingHandler = null;
	private static Handler mTracerouteHandler = null;
	
	public static SharedPreferences mRmaSetting;
	
	public static void 		setContext(Context ctx) { Utils.mContext = ctx; }
	public static Context 	GetContext(){ return Utils.mContext; }
	public static Context 	getContext(){ return Utils.mContext; }
	
	/**
	 * Requires setFtpModule to have run first; with no module registered, getFtpModule returns
	 * null and this call throws NullPointerException.
	 */
	public static void 	initFtp(){	Utils.getFtpModule().initFTP(); }	
	public static void setFtpModule(FTP mFtp){		Utils.mFtpModule = mFtp; }
	public static FTP getFtpModule(){ return Utils.mFtpModule; }
	
	public static void setTwampModule(TWAMP mTwamp){		Utils.mTwampModule = mTwamp; }
	public static TWAMP getTwampModule(){ return Utils.mTwampModule; }
	
	public static void setGpsService(GpsService mcGss){ Utils.mGpsService = mcGss; }
	public static GpsService getGpsService(){ return Utils.mGpsService; }
	
	public static void setDataService(DataService mcDss){ Utils.mDataService = mcDss; }
	public static DataService getDataService(){ return Utils.mDataService; }
	
	public static void setMainHandler(Handler mcHandler) { Utils.mMainHandler = mcHandler; }
	public static Handler getMainHandler() { return Utils.mMainHandler; }
	public static void setFtpHandler(Handler mcHandler) { Utils.mFtpHandler = mcHandler; }
	public static Handler getFtpHandler() { return Utils.mFtpHandler; }
	public static void setIperfHandler(Handler mcHandler) { Utils.mIperfHandler = mcHandler; }
	public static Handler getIperfHandler() { return Utils.mIperfHandler; }
	public static void setEmailHandler(Handler mcHandler) { Utils.mEmailHandler = mcHandler; }
	public static Handler getEmailHandler() { return Utils.mEmailHandler; }
	public static void setPingHandler(Handler mcHandler) { Utils.mPingHandler = mcHandler; }
	public static Handler getPingHandler() { return Utils.mPingHandler; }
	public static void setTracerouteHandler(Handler mcHandler) { Utils.mTracerouteHandler = mcHandler; }
	public static Handler getTracerouteHandler() { return Utils.mTracerouteHandler; }
	
	/*==============================================================================*/
        public static void Log_Error(int _errLevel, String _keyData)
        {
        }
	
	//---------------------------------------- Handler ---------------------------------------
	public static void SendToHandler(Handler _handler, int _type){
		// A null handler is skipped silently, so sending before the matching setXxxHandler call
		// loses the message without error.
		if(_handler!=null) _handler.sendEmptyMessage(_type);
	}
        
        public static void SendToHandler(Handler _handler, int _type, String Key, boolean bValue){
		if(_handler!=null) {
			// obtainMessage takes a pooled Message already targeted at this handler with what set
			// to _type; the one-entry Bundle carries the payload under Key, and the receiver must
			// read it back with the matching getBoolean.
			Message msg = _handler.obtainMessage(_type);
			Bundle b = new Bundle();
			b.putBoolean(Key, bValue);
			msg.setData(b);
			_handler.sendMessage(msg);
		}
	}
	
	/**
	 * Same pattern as the boolean overload, with the payload read back on the receiving side
	 * through getByteArray(Key).
	 */
	public static void SendToHandler(Handler _handler, int _type, String Key, byte[] bByteArray){
		if(_handler!=null) {
			Message msg = _handler.obtainMessage(_type);
			Bundle b = new Bundle();
			b.putByteArray(Key, bByteArray);
			
			msg.setData(b);
			_handler.sendMessage(msg);
		}
	}
	
	/**
	 * Same pattern again for a String payload; a null sData is stored as a null value under sKey.
	 */
	public static void SendToHandler(Handler _handler, int _type, String sKey, String sData){
		if(_handler!=null) {
			Message msg = _handler.obtainMessage(_type);
			Bundle b = new Bundle();
			b.putString(sKey, sData);
			msg.setData(b);
			_handler.sendMessage(msg);
		}
	}
	
	//---------------------------------------- Handler ---------------------------------------
	public static String getDateTime(){
		// A new SimpleDateFormat on each call avoids sharing one across threads, since the class
		// is not thread-safe; the result is 8 date digits, an underscore and 6 time digits in the
		// default time zone, with a 24-hour clock.
		SimpleDateFormat formatter = new SimpleDateFormat ( "yyyyMMdd_HHmmss", Locale.KOREA );
		Date currentTime = new Date ( );
		String dateString = formatter.format ( currentTime );
		return dateString;
	}
	
	/**
	 * Returns the host address of the first non-loopback IPv4 address found while walking every
	 * interface; the result depends on the order in which the platform enumerates interfaces and
	 * addresses.
	 */
	public static String getLocalIpAddress() { 
    	try { 
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) { 
                NetworkInterface intf = en.nextElement(); 
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) { 
                	InetAddress inetAddress = enumIpAddr.nextElement();
                	if (!inetAddress.isLoopbackAddress()){
                		if (inetAddress instanceof Inet4Address) {
                			return inetAddress.getHostAddress();
                		}
                	} 
                } 
            }
            // Second pass runs only when no IPv4 address was found, and takes the first
            // non-loopback address of any family, which in practice means an IPv6 address.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) { 
                NetworkInterface intf = en.nextElement(); 
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) { 
                	InetAddress inetAddress = enumIpAddr.nextElement();
                	if (!inetAddress.isLoopbackAddress()){
                		return inetAddress.getHostAddress();
                	} 
                } 
            }  
        } catch (Exception ex) { 
        	ex.printStackTrace();
        } 
        // Reached when only loopback addresses exist or when any exception ended the search.
        return null; 
    } 
	
	private static boolean _IsLeapYear(int y)
	{
		boolean ret;
		
		// Gregorian rule: divisible by 4 but not by 100, or divisible by 400; 1900 fails both
		// tests, 2000 passes the second and 2024 passes the first.
		if((0==(y%4))&&(0!=(y%100)))
			ret = true;
		else if(0==(y%400))
			ret = true;
		else 
			ret = false;
		
		return ret;
	}
	
	//! 존재하는 윤년의 개수(시작부터 이전년도 까지의 교산일수)
	private static int GetLeapYearCnt(int start, int end)
	{
		int ly = 0;
		int i;

		// Counts leap years in the half-open range [start, end); for 1980 to 1984 only 1980 is
		// counted, giving 1.
		for(i=start; i<end; i++)
		{
			if(_IsLeapYear(i) == true)
			{
				ly++;
			}
		}
		return ly;
	}
	
	// Converts date/time to a time stamp counted from 6-Jan-1980 0:00:000 (1-Jan-1980 less the five
	// days taken off below)
	// 1 LSB = 1.25msec (800 per second), the whole count is shifted left by 16 bits
	public static long TimeToTs(int y, int m, int d, int h, int mi, int s, int ms)
	{
		long ret = 0;
		// 800 ticks per second times 86,400 seconds gives 69,120,000 ticks per day; hour, minute
		// and second steps derive from it as 2,880,000, 48,000 and 800 ticks.
		long TIME_UNIT_LSB = 60000*48*24;	//lsb count of 1 day
		long[] m_mon 	= {31*TIME_UNIT_LSB, 28*TIME_UNIT_LSB, 31*TIME_UNIT_LSB, 30*TIME_UNIT_LSB, 31*TIME_UNIT_LSB, 30*TIME_UNIT_LSB,
							31*TIME_UNIT_LSB, 31*TIME_UNIT_LSB, 30*TIME_UNIT_LSB, 31*TIME_UNIT_LSB, 30*TIME_UNIT_LSB, 31*TIME_UNIT_LSB};

		// Only upper bounds are checked, and any year up to and including 1980 yields 0. Worked
		// case for 1981-01-01 00:00:00.000: 1 year gives 365 days, the leap count over [1980,
		// 1981) is 1, minus 5 gives -4, so 361 days; no month or day terms are added, giving 361 ×
		// 69,120,000 = 24,952,320,000 ticks before the shift. Milliseconds are truncated by
		// ms/1.25, so 999 ms adds 799 ticks.
		if((y<=1980)||(m>12)||(d>31)||(h>24)||(mi>59)||(s>59)||(ms>999))
		{
			ret = 0;
		}
		else
		{
			//add year count
			ret = (y-1980)*365L*TIME_UNIT_LSB;
			
			//add leap year count
			ret += (GetLeapYearCnt(1980, y)-5)*TIME_UNIT_LSB;
			
			//add month count
			for(int i=0; i<(m-1); i++)
				ret += m_mon[i];
			
			//add leap month count
			if((m>2)&&(_IsLeapYear(y)==true))
				ret += TIME_UNIT_LSB;
			
			//add day count
			ret += (d-1)*TIME_UNIT_LSB;
			
			//add hour count
			ret += h*(TIME_UNIT_LSB/24);
			
			//add minute count
			ret += mi*(TIME_UNIT_LSB/(24*60));
			
			//add second count
			ret += s*(TIME_UNIT_LSB/(24*60*60));
			
			//add milli second count, 1 LSB = 1.25msec
			ret += (long)(ms/1.25);
			
			// The tick count fills the upper 48 bits and the low 16 bits are always zero; callers
			// that need raw ticks must shift right by 16.
			ret = ret<<16;
		}
		
		return ret;
	}

	public static byte[] shortToBytes(int data) 
	{
		byte[] result = new byte[2];
		// Keeps only the low 16 bits of the int and writes the least significant byte first:
		// 0x1234 becomes {0x34, 0x12}.
		result[0] = (byte) ((data >> 0) & 0xFF);
		result[1] = (byte) ((data >> 8) & 0xFF);
		return result;
	}

	public static byte[] shortToBytes(short data) 
	{
		byte[] result = new byte[2];
		// Java sign-extends a short before the shift, but masking with 0xFF keeps each byte
		// correct, so -2 (0xFFFE) becomes {0xFE, 0xFF}.
		result[0] = (byte) ((data >> 0) & 0xFF);
		result[1] = (byte) ((data >> 8) & 0xFF);
		return result;
	}
	
	public static byte[] shortToBytes(short data, ByteOrder href) 
	{
		byte[] result = new byte[2];
		
		// Only LITTLE_ENDIAN gives low byte first; any other value, null included, falls through
		// to big-endian, so 0x1234 becomes {0x12, 0x34}.
		if(href == ByteOrder.LITTLE_ENDIAN){
			result[0] = (byte) ((data >> 0) & 0xFF);
			result[1] = (byte) ((data >> 8) & 0xFF);
		}else{ // Big endian
			result[0] = (byte) ((data >> 8) & 0xFF);
			result[1] = (byte) ((data >> 0) & 0xFF);
		}
		return result;
	}
	
	
	public static byte[] intToBytes(int data) 
	{
		byte[] result = new byte[4];
		// Little-endian, least significant byte first: 0x11223344 becomes {0x44, 0x33, 0x22,
		// 0x11}.
		result[0] = (byte) ((data >> 0) & 0xFF);
		result[1] = (byte) ((data >> 8) & 0xFF);
		result[2] = (byte) ((data >> 16) & 0xFF);
		result[3] = (byte) ((data >> 24) & 0xFF);

		return result;
	}
        
        public static byte[] floatToBytes(float data) 
	{
		byte[] result = new byte[4];
                // Raw bits keep the exact IEEE 754 pattern, NaN payloads included; 1.0f is
                // 0x3F800000 and packs as {0x00, 0x00, 0x80, 0x3F}.
                int RawData = Float.floatToRawIntBits(data);
                result[0] = (byte) ((RawData >> 0) & 0xFF);
		result[1] = (byte) ((RawData >> 8) & 0xFF);
		result[2] = (byte) ((RawData >> 16) & 0xFF);
		result[3] = (byte) ((RawData >> 24) & 0xFF);
                
                return result;
	}
	
	public static byte[] longToBytes(long data) 
	{
		byte[] result = new byte[8];
		// Eight bytes, least significant first, matching the order of intToBytes so readers can
		// decode both with the same byte order.
		result[0] = (byte) ((data >> 0) & 0xFF);
		result[1] = (byte) ((data >> 8) & 0xFF);
		result[2] = (byte) ((data >> 16) & 0xFF);
		result[3] = (byte) ((data >> 24) & 0xFF);
		result[4] = (byte) ((data >> 32) & 0xFF);
		result[5] = (byte) ((data >> 40) & 0xFF);
		result[6] = (byte) ((data >> 48) & 0xFF);
		result[7] = (byte) ((data >> 56) & 0xFF);

		return result;
	}
        public static byte[] doubleToBytes(double data) 
	{
		byte[] result = new byte[8];
                // Raw IEEE 754 bits packed least significant byte first; 1.0 is
                // 0x3FF0000000000000, so only the last two bytes are non-zero: 0xF0 and 0x3F.
                long raw = Double.doubleToRawLongBits(data);
                
                result[0] = (byte) ((raw >> 0) & 0xFF);
		result[1] = (byte) ((raw >> 8) & 0xFF);
		result[2] = (byte) ((raw >> 16) & 0xFF);
		result[3] = (byte) ((raw >> 24) & 0xFF);
		result[4] = (byte) ((raw >> 32) & 0xFF);
		result[5] = (byte) ((raw >> 40) & 0xFF);
		result[6] = (byte) ((raw >> 48) & 0xFF);
		result[7] = (byte) ((raw >> 56) & 0xFF);
                
		return result;
	}

        
	
	/**
	 * Thin wrappers over TrafficStats counters, which are cumulative byte totals and not rates, so
	 * a caller wanting throughput must sample twice and take the difference.
	 */
	public static long 	getUidTxBytesStats(int uid) 	{ return TrafficStats.getUidTxBytes(uid); }
	public static long 	getUidRxBytesStats(int uid) 	{ return TrafficStats.getUidRxBytes(uid); }
	public static long 	getMobileTxBytesStats() 		{ return TrafficStats.getMobileTxBytes(); }
	public static long 	getMobileRxBytesStats() 		{ return TrafficStats.getMobileRxBytes(); }
	public static long 	getTotalTxBytesStats() 			{ return TrafficStats.getTotalTxBytes(); }
	public static long 	getTotalRxBytesStats() 			{ return TrafficStats.getTotalRxBytes(); }
	/**
	 * The Wi-Fi figure is derived as total minus mobile, so it counts all traffic on non-mobile
	 * interfaces and not Wi-Fi alone.
	 */
	public static long 	getWifiTxBytesStats()			{ return (TrafficStats.getTotalTxBytes() - TrafficStats.getMobileTxBytes()); }
	public static long 	getWifiRxBytesStats()			{ return (TrafficStats.getTotalRxBytes() - TrafficStats.getMobileRxBytes()); }

	/**
	 * Reads the first line of a text file as a long; a missing file, an empty file (readLine gives
	 * null) or non-numeric text all end in the catch and leave the result at 0.
	 */
	private static long readTrafficStats(String filepath) {
		long traffic = 0;
		File file = new File(filepath);
		BufferedReader reader = null;
	 
		try {
				reader = new BufferedReader(new FileReader(file));
				traffic = Long.parseLong(reader.readLine());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The reader is closed in finally so the file handle is released even when parsing
			// throws.
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return traffic;
	}
        
        /**
         * Decodes bytes up to the first zero byte with the platform default charset: {0x41, 0x42,
         * 0x00, 0x43} gives "AB". With no zero byte the whole array is used; a leading zero gives
         * "". The input must not be null.
         */
        public static String bytesToString(byte[] input) {
            int zeroterm = 0;
            for (; zeroterm < input.length; zeroterm++) {
                    if (input[zeroterm] == 0)
                            break;
            }

            if (zeroterm > 0)
                    return new String(input, 0, zeroterm);
            else
                    return "";
        }
        
        public static boolean is_number(String usString){
            if(usString == null) return false;
            if(usString.isEmpty()) return false;
            
            try{
                // Anything Double.parseDouble accepts passes, including "1e3", "NaN" and
                // "Infinity", which is wider than isNumeric below.
                Double.parseDouble(usString);
            }catch(Exception e){
                return false;
            }
            return true;
        };
        
        public static int My_parseInt(String Input){
            // -99999 is returned for null, empty or unparsable input, so a caller cannot tell a
            // real -99999 from a failure.
            int iRet = -99999;
            
            if(Input == null){
                ExLog.e("MILO", "Error in My_parseInt("+Input+") -- String is null !!!");
                return iRet;
            }

            if(Input.isEmpty()){
                ExLog.e("MILO", "Error in My_parseInt("+Input+") -- String is empty !!!");
                return iRet;
            }
            
            try{
                // Strings with a dot go through float and are truncated toward zero: "3.9" gives 3
                // and "-3.9" gives -3. Without a dot, exponent forms such as "1e3" fail
                // Integer.parseInt and return -99999.
                if(Input.contains(".")){
                    float fr = Float.parseFloat(Input);
                    iRet = (int)fr;
                }else{
                    iRet = Integer.parseInt(Input);
                }
            }catch(Exception e){
                ExLog.e("MILO", "Error in My_parseInt("+Input+")");
                e.printStackTrace();
            }
            
            
            return iRet;
        }
        
        public static long My_parseLong(String Input){
            // Same -99999 failure value and the same two paths as My_parseInt.
            long iRet = -99999;
            
            if(Input == null){
                ExLog.e("MILO", "Error in My_parseLong("+Input+") -- String is null !!!");
                return iRet;
            }

            if(Input.isEmpty()){
                ExLog.e("MILO", "Error in My_parseLong("+Input+") -- String is empty !!!");
                return iRet;
            }
            
            try{
                // The dotted path passes through float, whose 24-bit mantissa loses precision:
                // "16777217.0" gives 16777216, while "16777217" without a dot parses exactly
                // through Long.parseLong.
                if(Input.contains(".")){
                    float fr = Float.parseFloat(Input);
                    iRet = (long)fr;
                }else{
                    iRet = Long.parseLong(Input);
                }
            }catch(Exception e){
                ExLog.e("MILO", "Error in My_parseLong("+Input+")");
                e.printStackTrace();
            }
            
            return iRet;
        }
        
        public static float My_parseFloat(String Input){
            // Same -99999 failure value as the other parsers, here as a float.
            float iRet = -99999;
            
            if(Input == null){
                ExLog.e("MILO", "Error in My_parseFloat("+Input+") -- String is null !!!");
                return iRet;
            }

            if(Input.isEmpty()){
                ExLog.e("MILO", "Error in My_parseFloat("+Input+") -- String is empty !!!");
                return iRet;
            }
            
            try{
                // Without a dot the text must fit Integer.parseInt, so "5" gives 5.0, but "1e3" or
                // "3000000000" fail and return -99999.
                if(Input.contains(".")){
                    iRet = Float.parseFloat(Input);
                }else{
                    iRet = Integer.parseInt(Input);
                }
            }catch(Exception e){
                ExLog.e("MILO", "Error in My_parseFloat("+Input+")");
                e.printStackTrace();
            }
            
            return iRet;
        }
        
        public static boolean StringIsEmpty(String _input){
            // True for null or "", false for any other string, including one made only of spaces.
            boolean bRet = true;
            
            if(_input == null){
                return bRet;
            }               
            if(_input.isEmpty()){
                return bRet;
            }                
            if(_input.length() < 1){
                return bRet;
            }
            
            return false;
        };
        
        public static boolean StringIsNotEmpty(String _input){
            // Exact inverse of StringIsEmpty: true only for a non-null string with at least one
            // character.
            boolean bRet = false;
            
            if(_input == null){
                return bRet;
            }               
            if(_input.isEmpty()){
                return bRet;
            }                
            if(_input.length() > 0){
                bRet = true;
            }
            
            return bRet;
        };
        
        /**
         * An empty _input returns false even when _equals is also "", so two empty strings are not
         * treated as equal here.
         */
        public static boolean StringEquals(String _input, String _equals){
            if(_input == null){
                return false;
            }
            if(_input.isEmpty()){
                return false;
            }
            
            if(_equals == null){
                return false;
            }
            
            return _input.equals(_equals);
        };
        
        public static boolean StringEqualsIgnoreCase(String _input, String _equals){
            if(_input == null){
                return false;
            }
            if(_input.isEmpty()){
                return false;
            }
            
            if(_equals == null){
                return false;
            }
            
            return _input.equalsIgnoreCase(_equals);
        };
        
        /**
         * An empty _input returns false even for an empty _has, whereas String.contains("") would
         * be true.
         */
        public static boolean StringContains(String _input, String _has){
            if(_input == null){
                return false;
            }
            if(_input.isEmpty()){
                return false;
            }
            
            if(_has == null){
                return false;
            }
            
            return _input.contains(_has);
        };
        
        /**
         * Null or empty input gives "". Otherwise replaceAll treats _old as a regular expression
         * and _new as a replacement pattern: replacing "." in "a.b" with "-" gives "---", since
         * "." matches every character. Both must be non-null.
         */
        public static String StringReplace(String _input, String _old, String _new){
            String sRet = "";
            
            if(_input == null){
                return sRet;
            }
            if(_input.isEmpty()){
                return sRet;
            }
            
            return _input.replaceAll(_old, _new);
        };
        
        public static boolean isNumeric(String str) {
          // Needs at least one digit after an optional dot: "-3.14", "12" and ".5" match, while
          // "5.", "1e3" and "" do not.
          return str != null && str.matches("[-+]?\\d*\\.?\\d+");
        }
        
        public static void sleep(long millis){
            try {
                // An interrupt ends the wait early and is caught here, so the caller cannot tell
                // that the sleep was cut short.
                Thread.sleep(millis);
            } catch (InterruptedException e) {
            }
        };
        
        public static String formatTime(float value){
            // Value is taken as seconds and minutes are not capped: 125.7 gives "2:05" and 3725
            // gives "62:05".
            int min = (int)(value / 60);
            int sec = (int)(value % 60);
            
            return String.format("%d:%02d", min, sec);
        };
        
    public static boolean isOnline(Context context){
        ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when there is no default network, which yields false; the
        // context must not be null.
        NetworkInfo netInfo = conMan.getActiveNetworkInfo();
        
        if (netInfo != null && netInfo.isConnected() ) 
        	return true;
        else
        	return false;
    }
    
    public static String toHalfChar(String str)
    {
        StringBuffer sb = new StringBuffer();
        
        for(int i=0; i < str.length(); i++){
            int uniCode = (int)str.charAt(i);
            // Full-width forms U+FF01 to U+FF5E map to ASCII 0x21 to 0x7E by subtracting 0xFEE0,
            // so U+FF21 becomes 'A' (0x41); the ideographic space U+3000 becomes an ordinary space
            // and every other character is copied unchanged.
            if( uniCode >= 0xFF01 && uniCode <= 0xFF5E ){
                uniCode -= 0xFEE0;
            }else if(uniCode == 0x3000){
                uniCode = 0x0020;
            }
            
            sb.append((char)uniCode);
        }
        
        return sb.toString();
    }
    
    // Get Network Type
    public static int getNetworkType(){
    	try{
    		// Uses the Context stored by setContext rather than a parameter, so it returns 0 until
    		// that call has been made.
    		if(Utils.GetContext() != null){
    			ConnectivityManager CM = (ConnectivityManager)Utils.GetContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		        // The active network is queried twice; the inner null check covers the network
		        // dropping between the two queries.
		        if(CM.getActiveNetworkInfo() != null){
		        	NetworkInfo nNInfo = CM.getActiveNetworkInfo();
		            if(nNInfo != null)
		                return nNInfo.getType();
		        }
    		}
    	}
    	catch(Exception e){
    		e.printStackTrace();
    	}
    	// Returns 0 on every failure path: no Context, no active network or an exception. Callers
    	// see this the same as a connection whose type value is 0.
    	return 0;
    }
    public static int getNetworkSubType(){
    	try{
    		if(Utils.GetContext() != null){
    			ConnectivityManager CM = (ConnectivityManager)Utils.GetContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		        if(CM.getActiveNetworkInfo() != null){
		        	NetworkInfo nNInfo = CM.getActiveNetworkInfo();
		            // For mobile networks the subtype is the radio technology reported by the
		            // platform; the same 0 fallback applies as in getNetworkType.
		            if(nNInfo != null)
		                return nNInfo.getSubtype();
		        }
    		}
    	}
    	catch(Exception e){
    		e.printStackTrace();
    	}
    	return 0;
    }
	
    public static boolean enableDataConnectivity() {
    	
    	try{
	        // Reaches the hidden ITelephony interface through reflection and takes its first
	        // nested class as the stub. The same lookup appears in five methods, so any change to
	        // it must be repeated in each of them.
	        Class<?> telephonyClass = Class.forName("com.android.internal.telephony.ITelephony");
	
	        Class<?> telephonyStubClass = telephonyClass.getClasses()[0];
	
	        Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
	        Class<?> serviceManagerNativeClass = Class.forName("android.os.ServiceManagerNative");
	
	        Method getService = ((Class<?>) serviceManagerClass).getMethod("getService", String.class);
	        Method tempInterfaceMethod = ((Class<?>) serviceManagerNativeClass).getMethod("asInterface", IBinder.class);
	
	        // A local Binder with a null owner is passed to asInterface to get a service-manager
	        // object, whose getService is then asked for the "phone" binder.
	        Binder fake = new Binder();
	        fake.attachInterface(null, "fake");
	
	        Object serviceManagerObject = tempInterfaceMethod.invoke(null, new Object[]{fake});
	        IBinder phoneBinder = (IBinder) getService.invoke(serviceManagerObject, "phone");
	        
	        Method mtd = telephonyStubClass.getMethod("asInterface",  IBinder.class);
	        Object telephonyObject = mtd.invoke(null, phoneBinder);
	        Method mtd2 = telephonyClass.getMethod("enableDataConnectivity");
	        // Invokes the no-argument method on the phone interface; true means only that no
	        // exception escaped, not that the data state changed.
	        mtd2.invoke(telephonyObject);
    	}
    	catch(Exception e){
    		e.printStackTrace();
    		// Any failure (class or method missing on this platform, access refused, or an
    		// exception inside the call wrapped by invoke) is printed and reported as false.
    		return false;
    	}
        return true;
    }

    public static boolean disableDataConnectivity() {
    	
    	try{
	        // Same reflective lookup as enableDataConnectivity, invoking disableDataConnectivity
	        // instead.
	        Class<?> telephonyClass = Class.forName("com.android.internal.telephony.ITelephony");
	
	        Class<?> telephonyStubClass = telephonyClass.getClasses()[0];
	
	        Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
	        Class<?> serviceManagerNativeClass = Class.forName("android.os.ServiceManagerNative");
	
	        Method getService = ((Class<?>) serviceManagerClass).getMethod("getService", String.class);
	        Method tempInterfaceMethod = ((Class<?>) serviceManagerNativeClass).getMethod("asInterface", IBinder.class);
	
	        Binder fake = new Binder();
	        fake.attachInterface(null, "fake");
	
	        Object serviceManagerObject = tempInterfaceMethod.invoke(null, new Object[]{fake});
	        IBinder phoneBinder = (IBinder) getService.invoke(serviceManagerObject, "phone");
	        
	        Method mtd = telephonyStubClass.getMethod("asInterface",  IBinder.class);
	        Object telephonyObject = mtd.invoke(null, phoneBinder);
	        Method mtd2 = telephonyClass.getMethod("disableDataConnectivity");
	        mtd2.invoke(telephonyObject);
    	}
    	catch(Exception e){
    		e.printStackTrace();
    		// Failure handling mirrors enableDataConnectivity: any exception gives false.
    		return false;
    	}
        return true;
    }
    public static boolean call() {
    	
    	try{
	        // Same reflective lookup, invoking a no-argument method named "call"; it throws, and
	        // so returns false, wherever the interface has no such method.
	        Class<?> telephonyClass = Class.forName("com.android.internal.telephony.ITelephony");
	
	        Class<?> telephonyStubClass = telephonyClass.getClasses()[0];
	
	        Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
	        Class<?> serviceManagerNativeClass = Class.forName("android.os.ServiceManagerNative");
	
	        Method getService = ((Class<?>) serviceManagerClass).getMethod("getService", String.class);
	        Method tempInterfaceMethod = ((Class<?>) serviceManagerNativeClass).getMethod("asInterface", IBinder.class);
	
	        Binder fake = new Binder();
	        fake.attachInterface(null, "fake");
	
	        Object serviceManagerObject = tempInterfaceMethod.invoke(null, new Object[]{fake});
	        IBinder phoneBinder = (IBinder) getService.invoke(serviceManagerObject, "phone");
	        
	        Method mtd = telephonyStubClass.getMethod("asInterface",  IBinder.class);
	        Object telephonyObject = mtd.invoke(null, phoneBinder);
	        Method mtd2 = telephonyClass.getMethod("call");
	        mtd2.invoke(telephonyObject);
    	}
    	catch(Exception e){
    		e.printStackTrace();
    		return false;
    	}
        return true;        
    }
    
    public static boolean answerRingingCall() {
    	
    	// Same reflective lookup, invoking answerRingingCall; true reports only that the
    	// invocation did not throw.
    	try{
	        Class<?> telephonyClass = Class.forName("com.android.internal.telephony.ITelephony");
	
	        Class<?> telephonyStubClass = telephonyClass.getClasses()[0];
	
	        Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
	        Class<?> serviceManagerNativeClass = Class.forName("android.os.ServiceManagerNative");
	
	        Method getService = ((Class<?>) serviceManagerClass).getMethod("getService", String.class);
	        Method tempInterfaceMethod = ((Class<?>) serviceManagerNativeClass).getMethod("asInterface", IBinder.class);
	
	        Binder fake = new Binder();
	        fake.attachInterface(null, "fake");
	
	        Object serviceManagerObject = tempInterfaceMethod.invoke(null, new Object[]{fake});
	        IBinder phoneBinder = (IBinder) getService.invoke(serviceManagerObject, "phone");
	        
	        Method mtd = telephonyStubClass.getMethod("asInterface",  IBinder.class);
	        Object telephonyObject = mtd.invoke(null, phoneBinder);
	        Method mtd2 = telephonyClass.getMethod("answerRingingCall");
	        mtd2.invoke(telephonyObject);
    	}
    	catch(Exception e){
    		e.printStackTrace();
    		return false;
    	}
        return true;
    }
    
    public static boolean endCall() {
    	
    	// Same reflective lookup, invoking endCall; any exception along the way gives false.
    	try{
	        Class<?> telephonyClass = Class.forName("com.android.internal.telephony.ITelephony");
	
	        Class<?> telephonyStubClass = telephonyClass.getClasses()[0];
	
	        Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
	        Class<?> serviceManagerNativeClass = Class.forName("android.os.ServiceManagerNative");
	
	        Method getService = ((Class<?>) serviceManagerClass).getMethod("getService", String.class);
	        Method tempInterfaceMethod = ((Class<?>) serviceManagerNativeClass).getMethod("asInterface", IBinder.class);
	
	        Binder fake = new Binder();
	        fake.attachInterface(null, "fake");
	
	        Object serviceManagerObject = tempInterfaceMethod.invoke(null, new Object[]{fake});
	        IBinder phoneBinder = (IBinder) getService.invoke(serviceManagerObject, "phone");
	        
	        Method mtd = telephonyStubClass.getMethod("asInterface",  IBinder.class);
	        Object telephonyObject = mtd.invoke(null, phoneBinder);
	        Method mtd2 = telephonyClass.getMethod("endCall");
	        mtd2.invoke(telephonyObject);
    	}
    	catch(Exception e){
    		e.printStackTrace();
    		return false;
    	}
        return true;
    }
}
