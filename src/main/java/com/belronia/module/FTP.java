/*
 * Wraps the native "ftpclient" library: the native methods configure, start and stop FTP
 * transfers, and onDataReceived sorts the text buffers it is given by their leading characters.
 * Each buffer is posted as a Message, usually with its decoded text under "message_read_data", to
 * the Handler from setHandler, then broadcast as an Intent for a scheduler. setHandler must be
 * called before any buffer arrives or LogTrace runs, because mHandler starts null and both methods
 * use it. LogTrace tags a message with the caller's class, method and line, then sends it both to
 * the Handler and to logcat.
 */
package com.belronia.module;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

public class FTP {

	private Context mContext;

	private Handler mHandler = null;
	
	public int tickCount = 0;
	
	private String mstr;

    static {
    	// Runs once when the class is initialised, so the library is loaded before any native
    	// method can be called; if it cannot be found, class initialisation fails with
    	// UnsatisfiedLinkError.
    	System.loadLibrary("ftpclient");
    }

    public FTP(Context context) {
    	// Used only to send the broadcast at the end of onDataReceived.
    	mContext = context;
    }
    
    public void setHandler( Handler handler )
    {
    	mHandler = handler;
    }
    
    

    //Ftp handler
    public native boolean initFTP();
    public native long GetFtpTickCount(); 
    public native void initBufSet(int bufsize);
    public native void Connect();
    public native void Disconnect();
    public native void deleteFTP();
    public native void isFtps(boolean bFtps);
    public native void setUseSizeCmd(boolean bSize);
    public native void setUseCwdCmd(boolean bUse);
    public native void Start();
    public native void Stop();
    public native void initFtpModule(int nModuleNum);
    public native void setInitFileSize();
    public native void setUseRepeatTest(boolean bUse, int iCount);
    public native void setFTPInfo( boolean bFtps, int port, byte[] ip, int br, 
    		byte[] user, byte[] pass, int passivemode, byte[] NickName, byte[] TestFile,
    		long TestFileSize, boolean bTransMode, int timeoutSec, int rssiRetry, int rssiDelay, long ThroughputCheckTime, 
    		int throughputRetry, int PLTBufSize, boolean repeat, int repeatInterval, int repeatEnd , byte[] fileNam);
    public native void setRetry(boolean bRetry);
    public native void MeasureStop();
    
    

    
    
    //Parsing
    public void onDataReceived( byte[] buffer) 
    {
	    // Every branch indexes fixed positions, so a buffer shorter than the prefix being tested
	    // throws ArrayIndexOutOfBoundsException. The catch below absorbs it, and then nothing is
	    // posted or broadcast.
	    try {
	
			if(buffer[0] == '#' && buffer[1] == 'D' && buffer[2] == 'B' && buffer[3] == ':') {//debug
				String data = new String(buffer, "UTF-8");
				Message msg = mHandler.obtainMessage(Global.MESSAGE_DEBUG_MSG);
				Bundle bundle = new Bundle();
				bundle.putString("message_read_data", data);
				msg.setData(bundle);
				mHandler.sendMessage(msg);
			}	
	      // "#E:DS" Download Start
		  else if(buffer[0] == '#' && buffer[1] == 'E' && buffer[2] == ':' && buffer[3] == 'D' && buffer[4] == 'S') {
	        // Download and upload starts both reset the shared traffic start time and the cnt_tp
	        // counter on Global.ACT.ftp before forwarding the text.
	        Global.ACT.ftp.tick_traffic_start = SystemClock.elapsedRealtime();
		    Global.ACT.ftp.cnt_tp = 0;
		    String recvbuf = new String(buffer, "UTF-8");
		    Message msg = mHandler.obtainMessage(Global.MESSAGE_TO_BLUETOOTH);
		    Bundle bundle = new Bundle();
		    bundle.putString("message_read_data", recvbuf);
		    msg.setData(bundle);
		    mHandler.sendMessage(msg);
		  }
		  else if(buffer[0] == '#' && buffer[1] == 'E' && buffer[2] == ':' && buffer[3] == 'U' && buffer[4] == 'S') {
		    // Upload Start
		    Global.ACT.ftp.tick_traffic_start = SystemClock.elapsedRealtime();
		    Global.ACT.ftp.cnt_tp = 0;
		    String recvbuf = new String(buffer, "UTF-8");
		    Message msg = mHandler.obtainMessage(Global.MESSAGE_TO_BLUETOOTH);
		    Bundle bundle = new Bundle();
		    bundle.putString("message_read_data", recvbuf);
		    msg.setData(bundle);
		    mHandler.sendMessage(msg);
		  }
		  else if(buffer[0] == '#' && buffer[1] == 'E' && buffer[2] == ':' && buffer[3] == 'F' && buffer[4] == 'E') {
			//RCV_FTP_ERROR_MSG
			String recvbuf = new String(buffer, "UTF-8");
			// The whole array is decoded, so the match must cover every byte; any trailing bytes
			// make all of these fail. A "#E:FE" buffer matching no code posts nothing but is still
			// broadcast below.
			if (recvbuf.equals(Global.FTPStr.EFE001)) {
				mHandler.obtainMessage(Global.MESSAGE_FTP_CONNECT_FAIL).sendToTarget();
			} else if (recvbuf.equals(Global.FTPStr.EFE002)){
				mHandler.obtainMessage(Global.MESSAGE_FTP_LOGIN_FAIL).sendToTarget();
			} else if (recvbuf.equals(Global.FTPStr.EFE003) || recvbuf.equals(Global.FTPStr.EFE004)){
				Message msg = mHandler.obtainMessage(Global.MESSAGE_FTP_THROUGHPUT);
				Bundle bundle = new Bundle();
				bundle.putString("message_read_data", recvbuf);
				msg.setData(bundle);
				mHandler.sendMessage(msg);
			} else if(recvbuf.equals(Global.FTPStr.EFE005) || recvbuf.equals(Global.FTPStr.EFE006)){
				Message msg = mHandler.obtainMessage(Global.MESSAGE_TO_BLUETOOTH);
				Bundle bundle = new Bundle();
				bundle.putString("message_read_data", recvbuf);
				msg.setData(bundle);
				mHandler.sendMessage(msg);
			} else if(recvbuf.equals(Global.FTPStr.EFE007) || recvbuf.equals(Global.FTPStr.EFE008)){
				Message msg = mHandler.obtainMessage(Global.MESSAGE_FTP_THROUGHPUT);
				Bundle bundle = new Bundle();
				bundle.putString("message_read_data", recvbuf);
				msg.setData(bundle);
				mHandler.sendMessage(msg);
			} else if(recvbuf.equals(Global.FTPStr.EFE009)){
				Message msg = mHandler.obtainMessage(Global.MESSAGE_TO_BLUETOOTH);
				Bundle bundle = new Bundle();
				bundle.putString("message_read_data", recvbuf);
				msg.setData(bundle);
				mHandler.sendMessage(msg);
					  }
		  }
	      else if(buffer[0] == '#' && buffer[1] == 'E' && buffer[2] == ':'  ) 
		  {
	    	  String recvbuf3 = new String(buffer, "UTF-8"); 	
	    	  Message msg = mHandler.obtainMessage(Global.MESSAGE_TO_BLUETOOTH);
		  	Bundle bundle = new Bundle();
		  	bundle.putString("message_read_data", recvbuf3);
		  	msg.setData(bundle);
		  	mHandler.sendMessage(msg);
	      }
		  else if(buffer[0] == '#' && buffer[1] == 'L' && buffer[2] == ':' && buffer[3] == 'L') {
			String strBuf = new String(buffer, "UTF-8");
			// Drops the four-byte "#L:L" prefix, so "#L:Lready" is posted as "ready".
			String recvbuf = strBuf.substring(4);
			Message msg = mHandler.obtainMessage(Global.MESSAGE_FTP_CONNECTED);
			Bundle bundle = new Bundle();
			bundle.putString("message_read_data", recvbuf);
			msg.setData(bundle);
			mHandler.sendMessage(msg);
		}
		else if(buffer[0] == '#' && buffer[1] == 'T' && buffer[2] == ':') 
		  {
			  // This branch decodes with the KSC5601 charset instead of UTF-8 before posting it as
			  // a debug message.
			  String recvbuf = new String(buffer,"KSC5601");	
			  Message msg = mHandler.obtainMessage(Global.MESSAGE_DEBUG_MSG);
			  Bundle bundle = new Bundle();
			  bundle.putString("message_read_data", recvbuf);
			  msg.setData(bundle);
			  mHandler.sendMessage(msg);
		  }
		else if(buffer[0] == 'F' ) 
		  {
			  // Only the first byte is tested, so any buffer starting with 'F' gives
			  // MESSAGE_FTP_ERROR, with no payload.
			  mHandler.obtainMessage(Global.MESSAGE_FTP_ERROR).sendToTarget();
		  }
		else if(buffer[0] == 'T' ) 
		  {
			  String[] temp;
			  String delimiter = ":";
			  String recvbuf = new String(buffer, "UTF-8");
		      // For "T:1048576" the split gives ["T", "1048576"], and 1048576 is posted as a long.
		      // With no colon, or with text that is not a number, the parse throws; the catch then
		      // skips both the post and the broadcast.
		      temp = recvbuf.split(delimiter);
		      Message msg = mHandler.obtainMessage(Global.MESSAGE_FTP_FILE_SIZE);
		      Bundle bundle = new Bundle();			   		
		      bundle.putLong("message_read_data", Long.parseLong(temp[1]));
		      msg.setData(bundle);
		      mHandler.sendMessage(msg);
		  }
		else 
		{
			  // Any unrecognised buffer is reported as MESSAGE_FTP_THROUGHPUT.
			  String recvbuf2 = new String(buffer, "UTF-8");
			  Message msg = mHandler.obtainMessage(Global.MESSAGE_FTP_THROUGHPUT);
			  Bundle bundle = new Bundle();			  
			  bundle.putString("message_read_data", recvbuf2);
			  msg.setData(bundle);
			  mHandler.sendMessage(msg);
		}
		
	   
		//=================================================================================================
		// Forward the received data to the scheduler
	        
	    Intent Sintent = new Intent();
	    Sintent.setAction("com.belronia.Scheduler.FTPScheduler");
	    Sintent.putExtra("com.belronia.Scheduler.FTPScheduler_Key", new String(buffer, "UTF-8"));
	   mContext.sendBroadcast(Sintent);    
	   
	   //=================================================================================================	   
	   
		}
		catch(Exception e)
		{
			// The exception is printed and the method returns, so a failure in any step also skips
			// the broadcast.
			e.printStackTrace();
		}	
	}
	
    public void LogTrace(int _logType , String _tag, String _strLog)
  	{
  		String strTrace = "";

  			long nTick = SystemClock.elapsedRealtime();
  	 		try	{
  	 			// ste[0] is LogTrace itself and ste[1] is its caller; the last element is kept
  	 			// only when the stack has a single frame.
  	 			StackTraceElement[] ste = (new Throwable()).fillInStackTrace().getStackTrace();
  	 			StackTraceElement st = ste[ste.length - 1];
  	 		
  	 			if (ste.length > 1) {
  				st = ste[1];
  	 			}
  	 			String s = st.getClassName();
  	 			strTrace = s.substring(s.lastIndexOf('.') + 1) + "." + st.getMethodName() + "() Line " + st.getLineNumber();

 			   // The Handler always gets the message, whatever _logType is; the switch below only
 			   // picks the logcat level.
 			   String strDebug = Global.FTPStr.DB + _tag + " -- tick "+ String.valueOf(nTick) + " -- " + _strLog+" -- "+strTrace;
	 			Message msg = mHandler.obtainMessage(Global.MESSAGE_DEBUG_MSG);
				Bundle bundle = new Bundle();
	 			bundle.putString("message_read_data", strDebug);
				msg.setData(bundle);
				mHandler.sendMessage(msg);

  	 		} catch (Exception e){
  		
  	 		e.printStackTrace();
  		
  	 		}
  	 		
  	 		// 0 to 4 map to error, warn, info, debug and verbose. Any other value writes nothing
  	 		// to logcat. If the trace step threw, strTrace is still empty here.
  	 		switch( _logType )
  	 		{
  	 		case 0:
  	 			//error
  	 			Log.e(_tag, strTrace + " : " +  _strLog);
  	 			break;
  	 		case 1:
  	 			//warn
  	 			Log.w(_tag, strTrace + " : " +  _strLog);
  	 			break;
  	 		case 2:
  	 			//info
  	 			Log.i(_tag, strTrace + " : " +  _strLog);
  	 			break;
  	 		case 3:
  	 			//debug
  	 			Log.d(_tag, strTrace + " : " +  _strLog);
  	 			break;
  	 		case 4:
  	 			//verbose
  	 			Log.v(_tag, strTrace + " : " +  _strLog);
  	 			break;
  	 		}
  	}
    
}
