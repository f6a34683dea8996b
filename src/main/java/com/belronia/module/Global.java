/*
 * Holds the constants and process-wide state that the app's test modules share. The constants are
 * text commands and events, most starting with '#' and many ending in ':' so a value can follow,
 * integer message codes, and setting-key names. Most test types get a Str class of command and
 * event texts, a Key class of setting names and an Info class of current settings, and fields in
 * matching classes often share member names. Nearly all fields are static and have no locks or
 * volatile, so every thread reads and writes the same copy, and callers must order their own
 * updates. Only PingStatistics, ACT and ACT_FTP have methods, and each of them just resets
 * counters.
 */
package com.belronia.module;

import android.media.MediaRecorder;
import android.os.Environment;

import com.belronia.types.TAccum;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Every member is static, either a field or a static nested class, so Global works as a namespace
 * reached as Global.X, and nothing here needs an instance of it.
 */
public class Global {
	// Ver
	public static final String VER = "R3_71";
	/**
	 * TEST, LIC and DEBUG are compile-time constants, so javac copies their values into the
	 * classes that use them; if one is flipped, those classes must be recompiled to see the
	 * change.
	 */
	public static final boolean TEST = true;
	public static final boolean LIC = false;
	public static final boolean DEBUG = true;
	/**
	 * This is not a compile-time constant, because it is computed once when Global is initialised.
	 * It is true only when BUILD_TYPE is exactly "debug", and the match is case-sensitive.
	 */
	public static final boolean DEBUG_VERSION = BuildConfig.BUILD_TYPE.equals("debug");
	public static final String TAG_DEBUG = "TAG_DEBUG";		// RMA debug tag
	public static final String TAG_ERR = "TAG_ERR";	 
	/**
	 * These three are mutable and start as false, "0" and -1. Nothing in this class keeps sCH and
	 * iCH in step, so any code that changes one must update the other itself.
	 */
	public static boolean CHINA = false;
	public static String sCH = "0";
	public static int iCH = -1;
			
	/**
	 * Event texts begin with "#E:" and end with ':' so the reading can be appended, for example
	 * EVT_BATTERY + "85" gives "#E:BATTERY:85".
	 */
	public static final String EVT_BLUETOOTH_GPS = "#E:GPS_BT:";
	public static final String EVT_ANDROID_SENSOR_DATA = "#E:SENSOR:";
	public static final String EVT_PHONE_NUM = "#E:PHONENUM:";
	public static final String EVT_BATTERY = "#E:BATTERY:";
	public static final String EVT_SIGNAL_STRENGTH = "#E:QOS_SS:";
	/**
	 * Unlike most of its neighbours, RMA_VER has no trailing colon, so a value appended to it runs
	 * straight on from the tag.
	 */
	public static final String RMA_VER = "#RMA_VER";
	public static final String LICENSE_CHECK = "#LICENSE_CHECK:";
	public static final String E_WIFI_SCAN = "#E:WIFISCAN:";
	public static final String EDevieInfo = "#E:DeviceInfo:";
	public static final String EWIFI = "#E:WIFI:";

	/* qos */
	public static final int CSFBPingEndTime = 3000;

	/* data */
	public static final String DataStr = "#NET:";
	/**
	 * These three byte-count prefixes are static but not final. Any code may reassign them at
	 * runtime, and callers read the current value instead of a compiled-in copy.
	 */
	public static String EBYTESRMAMOBILE = "#E:BYTES:RMA:MOBILE:";
	public static String EBYTESOSMOBILE = "#E:BYTES:OS:MOBILE:";
	public static String EBYTESOSWIFI = "#E:BYTES:OS:WIFI:";

	/**
	 * A startsWith check on WIFI does not match WIFI_State, because after "#WIFI" the next
	 * character is ':' in one and '_' in the other.
	 */
	public static final String WIFI = "#WIFI:";
	public static final String WIFI_State = "#WIFI_S:";
	
	/* trans rest api */
	public static final String TRANS_REST_API = "#TRANS_REST_API:";
	/**
	 * The response text is the request text with "#RSP:" in front of it, minus the request's own
	 * '#'. RmaToDml and CmdFromDML below follow the same pattern.
	 */
	public static final String RSP_TRANS_REST_API = "#RSP:TRANS_REST_API:";
	
	/*	Message Types	*/
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ_BINARY = 2;
	public static final int MESSAGE_WRITE_BINARY = 3;
	public static final int MESSAGE_WRITE = 4;
	public static final int MESSAGE_DEVICE_NAME = 5;
	public static final int MESSAGE_TOAST = 6;
	public static final int MESSAGE_TO_BLUETOOTH = 7;
	public static final int MESSAGE_ADB_STATE_CHANGE = 8;
	public static final int MESSAGE_DEBUG_MSG = 100;
	/**
	 * These two codes, 100 and 101, sit in a separate range from the small values 1 to 8 above.
	 */
	public static final int MESSAGE_WRITE_GPS_STRING = 101;
	public static final int MESSAGE_CALL_ANSWER_TRY = 9900;
	
	/* Iperf */
	public static final int MESSAGE_IPERF_INFO_MSG = 40;
	public static final int MESSAGE_IPERF_WARN_MSG = 41;
	public static final int MESSAGE_IPERF_ERROR_MSG = 42;
	public static final int MESSAGE_IPERF_STATE_MSG = 43;
	public static final int MESSAGE_IPERF_TRANS_MSG = 44;
	
	/*ping State, Message Types*/
	public static final int MESSAGE_PING_DEBUGMSG = 3001;//ping log msg, error msg
	public static final int MESSAGE_PING_EVENT = 3002;//ping state msg, stop msg, start msg	 	
	public static final int MESSAGE_PING_RESULT = 3003;  //ping result
	
	/* Traceroute State, Message Types */
	public static final int MESSAGE_TRACEROUTE_START = 70;//call start
	public static final int MESSAGE_TRACEROUTE_TEST_EVENT = 71;//state
	public static final int MESSAGE_TRACEROUTE_PRINT_MSG = 73;//log
	public static final int MESSAGE_TRACEROUTE_RESULT = 72;//result

	/* Traceroute  String */
	public static class TracerouteStr
	{
		/**
		 * DEFAULT is a prefix of every other command in this group, and START ("#TRACEROUTE:S") is
		 * a prefix of SQ. A dispatcher that uses startsWith must test the longer texts first,
		 * because "#TRACEROUTE:SQ:16" also matches START and DEFAULT.
		 */
		public static String BR = "#TRACEROUTE:BR:";
		public static String DEFAULT = "#TRACEROUTE:";
		public static String DFB = "#TRACEROUTE:DFB:";
		public static String END = "#TRACEROUTE:E";
		/**
		 * These three are events that go the other way from the commands above, marked by the
		 * "#E:" in front.
		 */
		public static String ETRACEROUTERST = "#E:TRACEROUTE:RST:";
		public static String ETRACEROUTETE = "#E:TRACEROUTE:TE:";	
		public static String ETRACEROUTETSTART = "#E:TRACEROUTE:START:";		
		public static String GW = "#TRACEROUTE:GW:";
		public static String IP = "#TRACEROUTE:IP:";
		public static String IPC = "#TRACEROUTE:IPC:";
		public static String IPV6 = "#TRACEROUTE:IPV6:";		
		public static String MAXTTL = "#TRACEROUTE:MAXTTL:";
		public static String NQ = "#TRACEROUTE:NQ:";
		public static String PORT = "#TRACEROUTE:PORT:";
		public static String SQ = "#TRACEROUTE:SQ:";
		public static String START = "#TRACEROUTE:S";		
		public static String TYPE = "#TRACEROUTE:TYPE:";
		public static String WT = "#TRACEROUTE:WT:";		
	};
	/* traceroute Info */
	public static class TracerouteInfo
	{
		/**
		 * The ip array has a fixed 20 slots, all null at the start. Writing past index 19 throws
		 * ArrayIndexOutOfBoundsException, so any count of targets must stay within 20.
		 */
		public static int ip_cnt = 1;
		public static String[] ip = new String[20];
		public static int TYPE = 0;
		public static int port = 0;
		public static int ipv6 = 0;
		public static int setDFB = 0;
		/**
		 * The defaults are max_ttl 30, nqueries 3, squeries 16 and waittime 5. The code here gives
		 * no unit for waittime.
		 */
		public static int max_ttl = 30;
		public static int nqueries = 3;
		public static int squeries = 16;
		public static int waittime = 5;
		public static int gateway = 0;
		public static int bypass_routing = 0;
	};
	
	/* traceroute setting keys */
	public static class TracerouteKey
	{		
		/**
		 * These are setting-key names, not wire texts. If one is renamed, any value saved under
		 * the old name can no longer be found.
		 */
		public static String IP =  "TRACEROUTE_IP";
		public static String SQUERIES = "TRACEROUTE_SQUERIES";
		public static String NQUERIES = "TRACEROUTE_NQUERIES";
		public static String WAITTIME = "TRACEROUTE_WAITTIME";
		public static String MAXTTL = "TRACEROUTE_MAXTTL";
		public static String GATEWAY = "TRACEROUTE_GATEWAY";
		public static String TYPE = "TRACEROUTE_TYPE";
		public static String IPC = "TRACEROUTE_IPC";
		public static String IPV6 = "TRACEROUTE_IPV6";		
		public static String PORT = "TRACEROUTE_PORT";
		public static String DFB = "TRACEROUTE_DFB";		
		public static String BYPASSROUTING = "TRACEROUTE_BYPASSROUTING";
	};
			
	/* email String */
	public static class EmailStr
	{
		/**
		 * Email commands use "#EMAIL:" and their events use "#E:EMAIL:". EMAILS ("#EMAIL:S") is a
		 * prefix of SPW, SI, SH, SP, SSSL and SBJ, so a startsWith dispatcher must test those
		 * before EMAILS. SP and SPW do not clash, because ':' and 'W' differ.
		 */
		public static String EMAILPPW = "#EMAIL:PPW:";
		public static String EMAILPI = "#EMAIL:PI:";
		public static String EMAILPH = "#EMAIL:PH:";
		public static String EMAILPP = "#EMAIL:PP:";		
		public static String EMAILPSSL = "#EMAIL:PSSL:";
		public static String EMAILSPW = "#EMAIL:SPW:";
		public static String EMAILSI = "#EMAIL:SI:";
		public static String EMAILSH = "#EMAIL:SH:";
		public static String EMAILSP = "#EMAIL:SP:";
		public static String EMAILSSSL = "#EMAIL:SSSL:";			
		public static String EMAILSBJ = "#EMAIL:SBJ:";
		public static String EMAILMSG = "#EMAIL:MSG:";			
		public static String EMAILMF = "#EMAIL:MF:";
		public static String EMAILMT = "#EMAIL:MT:";
		public static String EMAILAFS = "#EMAIL:AFS:";			
		public static String EMAILS = "#EMAIL:S";
		public static String EMAILE = "#EMAIL:E";
		
		/**
		 * Some event texts end with ':' because they carry a value, and others such as PFS, PS and
		 * SS stand alone.
		 */
		public static String EEMAILPFS = "#E:EMAIL:PFS";
		public static String EEMAILPS = "#E:EMAIL:PS";
		public static String EEMAILPFF = "#E:EMAIL:PFF";
		public static String EEMAILSS = "#E:EMAIL:SS";
		public static String EEMAILSC = "#E:EMAIL:SC:";
		public static String EEMAILST = "#E:EMAIL:ST";
		public static String EEMAILRX = "#E:EMAIL:RX:";
		public static String EEMAILTX = "#E:EMAIL:TX:";
		public static String EEMAILPC = "#E:EMAIL:PC:";
		public static String EEMAILPR = "#E:EMAIL:PR";
		public static String EEMAILPFO = "#E:EMAIL:PFO:";		
		public static String EEMAILER = "#E:EMAIL:ER:";		
	};

	/* email info */
	public static class EmailInfo
	{
		/* setup pop3, smtp */
		public static String pop3Id = "";
		public static String pop3Pw = "";
		public static String pop3Host = "";
		public static String pop3Port = "";
		/**
		 * Both SSL flags start true, so a connection uses SSL unless a setting turns it off.
		 */
		public static boolean pop3SSL = true;
		public static String smtpId = "";
		public static String smtpPw = "";
		public static String smtpHost = "";
		public static String smtpPort = "";
		public static boolean smtpSSL = true;		
		/* setup email to send or recv */
		public static String mailFrom = "";
		public static String mailTo = "";
		public static String subject = "";
		public static String message = "";
		public static int attachSize = 0;
	};
	/* email setting keys */
	public static class EmailKey
	{
		/**
		 * Each member here has the same name as its EmailInfo field, for example EmailKey.smtpHost
		 * names where EmailInfo.smtpHost is stored, so the two lists must change together.
		 */
		public static String pop3Id =  "EMAIL_POP3_ID";
		public static String pop3Pw = "EMAIL_POP3_PW";
		public static String pop3Host = "EMAIL_POP3_HOST";
		public static String pop3Port = "EMAIL_POP3_PORT";
		public static String pop3SSL = "EMAIL_POP3_SSL";
		public static String smtpId = "EMAIL_SMTP_ID";
		public static String smtpPw = "EMAIL_SMTP_PW";
		public static String smtpHost = "EMAIL_SMTP_HOST";
		public static String smtpPort = "EMAIL_SMTP_PORT";
		public static String smtpSSL = "EMAIL_SMTP_SSL";
		public static String mailFrom = "EMAIL_MAIL_FROM";
		public static String mailTo = "EMAIL_MAIL_TO";			
		public static String subject = "EMAIL_MAIL_SUBJECT";
		public static String message = "EMAIL_MAIL_MESSAGE";
		public static String attachSize = "EMAIL_MAIL_ATTACH_FILE_SIZE";
	};
	
	/* email test  Message Types  code*/
	public static final int MESSAGE_EMAIL_POP3_START = 54;
	public static final int MESSAGE_EMAIL_POP3_CONNECTED = 55;
	public static final int MESSAGE_EMAIL_POP3_RECV = 56;
	public static final int MESSAGE_EMAIL_SMTP_START = 50;
	public static final int MESSAGE_EMAIL_SMTP_CONNECTED = 51;
	public static final int MESSAGE_EMAIL_SMTP_SENT = 52;
	public static final int MESSAGE_EMAIL_SMTP_FINISH = 53;
	public static final int MESSAGE_EMAIL_TX_BYTES = 57;
	public static final int MESSAGE_EMAIL_RX_BYTES = 58;
	public static final int MESSAGE_EMAIL_ERROR = 59;
	public static final int MESSAGE_EMAIL_FLUSH_START = 60;
	public static final int MESSAGE_EMAIL_FLUSH_OK = 61;
	public static final int MESSAGE_EMAIL_FLUSH_FAIL = 62;		
	/* youtube String */
	public static class YoutubeStr
	{
		/**
		 * EYOUTUBEE ("#E:YOUTUBE:E") is a prefix of EYOUTUBEER, and EYOUTUBES is a prefix of
		 * EYOUTUBESER. A receiver matching with startsWith must check the longer event first, or
		 * "#E:YOUTUBE:ER:..." is taken as EYOUTUBEE.
		 */
		public static String YOUTUBES = "#YOUTUBE:S";
		public static String YOUTUBEURL = "#YOUTUBE:URL:";
		public static String YOUTUBEMS = "#YOUTUBE:MS";
		public static String YOUTUBEE = "#YOUTUBE:E";
		public static String EYOUTUBEE = "#E:YOUTUBE:E";
		public static String EYOUTUBEFC = "#E:YOUTUBE:FC:";
		public static String EYOUTUBEFTS = "#E:YOUTUBE:FTS:";
		public static String EYOUTUBEDU = "#E:YOUTUBE:DU:";
		public static String EYOUTUBET = "#E:YOUTUBE:T:";	
		public static String EYOUTUBERS = "#E:YOUTUBE:RS";
		public static String EYOUTUBEPS = "#E:YOUTUBE:PS";
		public static String EYOUTUBEFZ = "#E:YOUTUBE:FZ";
		public static String EYOUTUBES = "#E:YOUTUBE:S";
		public static String EYOUTUBEER = "#E:YOUTUBE:ER:";
		public static String EYOUTUBESER = "#E:YOUTUBE:SER:";
		public static String EYOUTUBEAD = "#E:YOUTUBE:AD:";
		public static String EYOUTUBERES = "#E:YOUTUBE:RES:";
	};
	/* youtube info */
	public static class YoutubeInfo
	{
		/**
		 * This is a default id only; the field is not final, so it can be replaced at runtime.
		 */
		public static String vid = "c7rCyll5AeY";			// setup vid
	};
	
	/**
	 * id, pw and isFacebook are mutable defaults that any code may overwrite before a run.
	 */
	public static class SnsInfo
	{
		public static String id = "user@mail.example";
		public static String pw =  "PASSWORD_PLACEHOLDER";
		public static boolean isFacebook = false;
		/* weibo */
		public static String url ="https://passport.sina.cn/signin/login?entry=mweibo&res=wel&wm=3349&r=http%3A%2F%2Fm.weibo.cn%2F";
	}; 
	
	/* SNS String */
	public static class SnsStr
	{
		/**
		 * ESNSE ("#E:SNS:E") is a prefix of ESNSER, so with startsWith the error event must be
		 * tested first.
		 */
		public static String SNSFB = "#SNS:FB:";
		public static String SNSID = "#SNS:ID:";
		public static String SNSPW = "#SNS:PW:";
		public static String SNSS = "#SNS:S";
		public static String SNSE = "#SNS:E";		
		/* events */
		public static String ESNSE = "#E:SNS:E";
		public static String ESNST = "#E:SNS:T:";	
		public static String ESNSS = "#E:SNS:S";
		public static String ESNSER = "#E:SNS:ER:";		
		
	};
	
	/* Streaming class*/
	public static class StreamingInfo
	{
		/**
		 * This is a mutable default address for the streaming test, replaceable at runtime.
		 */
		public static String Url = "http://www.youtube.com/watch?v=c7rCyll5AeY";
	};
	
	public static class StreamingStr
	{
		/**
		 * ESTREAME is a prefix of ESTREAMER, so that pair needs the longer test first. ESTREAMD
		 * and ESTREAMDD do not clash, because "D:" and "DD" differ at the colon.
		 */
		public static String STREAMURL = "#STREAM:URL:";
		public static String STREAMS = "#STREAM:S";
		public static String STREAME = "#STREAM:E";
		public static String STREAMMS = "#STREAM:MS";	
		/* events */
		public static String ESTREAME = "#E:STREAM:E";
		public static String ESTREAMD = "#E:STREAM:D:";
		public static String ESTREAMDD ="#E:STREAM:DD:";
		public static String ESTREAMS = "#E:STREAM:S";
		public static String ESTREAMDE = "#E:STREAM:DE";	
		public static String ESTREAMT = "#E:STREAM:T:";
		public static String ESTREAMER = "#E:STREAM:ER:";
		public static String ESTREAMBC = "#E:STREAM:BC:";		
		public static String ESTREAMAD = "#E:STREAM:AD:";		
		public static String ESTREAMBTS = "#E:STREAM:BTS:";				
	};		
	
	/* HTTP bidirectional String */
	public static class HTTPBiDirStr
	{
		/**
		 * The bidirectional test has only start and end texts, with no settings or events here.
		 */
		public static String HTPBS = "#HTPB:S";
		public static String HTPBE = "#HTPB:E";
	};	
	
	/* HttpUp class*/
	public static class HTTPUpInfo
	{
		/**
		 * nBufferSize is 1024*128 = 131072. bytesTotal_Plan is 100000000, or 10^8, which is about
		 * 95.4 MiB in binary units. Because it is a long, the total can pass int's 2147483647
		 * limit without overflow.
		 */
		public static String Url = "http://192.168.30.2/RMA_HTTP_Upload/upload.php";
		public static int nBufferSize = 1024*128;
		public static int nSessionCount = 1;		
        public static long Time = 0;
        public static long bytesTotal_Plan=100000000; //default 100m
        public static long bytesTotal = 0;
        public static long PrevThroughput=0;
        /**
         * The live counters and flags below start at zero or false and are shared statics. A new
         * run has to reset them itself, because nothing in this class does.
         */
        public static boolean infinity = false; // infinity mode
        public static boolean isTest=false;        
        public static int nSessionCount_Active=0;        
	};

	public static class HTTPUpStr
	{
		/**
		 * HTPUS ("#HTPU:S") is a prefix of HTPUSESSION, and EHTPUS is a prefix of EHTPUSSC. A
		 * startsWith dispatcher must test SESSION and SSC first, or "#HTPU:SESSION:4" is read as a
		 * start.
		 */
		public static String HTPUURL = "#HTPU:URL:";
		public static String HTPUS = "#HTPU:S";
		public static String HTPUE = "#HTPU:E";
		public static String HTPUBUFSIZE = "#HTPU:BUFSIZE:";
		public static String HTPUSESSION = "#HTPU:SESSION:";
		public static String HTPU_INFINITY= "#HTPU:INFINITY:";
		public static String HTPUR = "#HTPU:R:";
		public static String HTPUTS = "#HTPU:TS:";
		/* events */
		public static String EHTPUS = "#E:HTPU:S";
		public static String EHTPUSSC = "#E:HTPU:SSC:";
		public static String ULHT = "#ULHT:";
	};	
	/* HTTP upload setting keys */
	public static class HTTPUpKey
	{		
		/**
		 * The upload keys cover only the URL, buffer size and session count; the infinity flag and
		 * byte plan have no key here.
		 */
		public static String URL =  "HTTPUP_URL";
		public static String BUFFERSIZE = "HTTPUP_BUFFERSIZE";
		public static String SESSIONCOUNT = "HTTPUP_SESSIONCOUNT";		
	};
	/* HttpDown class*/
	public static class HTTPDownInfo
	{
		/**
		 * Unlike the upload side, bytesTotal_Plan starts at 0 and readFileSize starts true.
		 * isShowPercent exists only on the download side.
		 */
		public static String Url = "http://org.downloadcenter.samsung.com/downloadfile/ContentsFile.aspx?CDSite=UNI_SEC&CttFileID=4694974&CDCttType=SW&ModelType=N&ModelName=SHV-E120S&VPath=SW/201111/20111102205656737/SHV-E120S_Data.zip";
		public static int nBufferSize = 1024*128;
		public static int nSessionCount = 1;
        public static long Time = 0;
        public static long bytesTotal_Plan=0;
        public static long bytesTotal = 0;
        public static boolean readFileSize = true; // file size read flag 
        public static long PrevThroughput=0;
        public static boolean infinity = false; // infinity mode
        public static boolean isTest=false;
        public static boolean isShowPercent = false;
        public static int nSessionCount_Active=0;        
	};

	public static class HTTPDownStr
	{
		/**
		 * The same prefix clash as on the upload side applies: HTPDS matches HTPDSESSION, and
		 * EHTPDS matches EHTPDSSC, so the longer texts must be tested first.
		 */
		public static String HTPDURL = "#HTPD:URL:";
		public static String HTPDS = "#HTPD:S";
		public static String HTPDE = "#HTPD:E";
		public static String HTPDBUFSIZE = "#HTPD:BUFSIZE:";
		public static String HTPDSESSION = "#HTPD:SESSION:";
		public static String HTPD_INFINITY= "#HTPD:INFINITY:";
		public static String HTPDR = "#HTPD:R:";
		public static String HTPDTS = "#HTPD:TS:";
		/* events */
		public static String EHTPDS = "#E:HTPD:S";
		public static String EHTPDSSC = "#E:HTPD:SSC:";
		public static String DLHT = "#DLHT:";	
	};	
	/* HTTP download setting keys */
	public static class HTTPDownKey
	{		
		public static String URL =  "HTTPDOWN_URL";
		public static String BUFFERSIZE = "HTTPDOWN_BUFFERSIZE";
		public static String SESSIONCOUNT = "HTTPDOWN_SESSIONCOUNT";		
	};
	
	public static class HTTPStr
	{
		/**
		 * HPURL and HPURLC do not clash ("URL:" against "URLC"). HTPBLANK ("#D:WEB") shares the
		 * "#D:" start with the FTPStr download texts, but none of those is a prefix of it.
		 */
		public static String HPURL = "#HP:URL:";
		public static String HTPS = "#HTP:S";
		public static String HTPE = "#HTP:E";
		public static String HTPR = "#HTP:R:";
		public static String HPDU = "#HP:DU:";
		public static String HPURLC = "#HP:URLC:";
		public static String HPKWEB = "#HP:KWEB:";
		public static String RFAIL = "#RESULT_FAIL";
		public static String ROK = "#RESULT_OK";
		/* events */
		public static String EHTPS = "#E:HTP:S:";
		public static String EHTPER = "#E:HTP:ER:";
		public static String EHTP_END = "#E:HTP:E:";
		public static String LHT = "#LHT:";
		public static String HTPBLANK = "#D:WEB";
	};

	/* http */
	public static class HTTPInfo
	{
		/**
		 * Url is null until some code assigns an array, so readers must check for null before
		 * indexing it or reading its length. Duration defaults to 20.
		 */
		public static long RxBytes=0;
		public static long RxBytes_prev=0;
		public static long msec=0;
		public static String[] Url;
		public static int Duration = 20;
		public static boolean m_bIsKorWeb = false;
	};
	
	/* HTTP setting keys */
	public static class HTTPKey
	{		
		/**
		 * There is no key for RxBytes, RxBytes_prev or msec, since those are live counters and not
		 * settings.
		 */
		public static String URL =  "HTTP_URL";
		public static String Duration = "HTTP_DURATION";
		public static String KorWeb = "HTTP_KOR_WEB";	
		public static String TimeOut = "HTTP_TIMEOUT";			
	};

	/* iperf Message string */	
	public static class IperfStr
	{
		/**
		 * IPERFMS and IPERFMSS, IPERFDS and IPERFDUS, and IPERFBW_DL and IPERFBW_UL each differ
		 * before or at the colon, so none is a prefix of its partner.
		 */
		public static String IPERFIP = "#IPERF:IP:";
		public static String IPERFTYPE = "#IPERF:TYPE:";		
		public static String IPERFPORT = "#IPERF:PO:";
		public static String IPERFBS = "#IPERF:BS:";
		public static String IPERFTND = "#IPERF:TND:";
		public static String IPERFBW_DL = "#IPERF:BW:";
		public static String IPERFBW_UL = "#IPERF:BW_UL:"; // iperf3 test
		public static String IPERFUDP = "#IPERF:UDP:";	 // iperf3 test
		public static String IPERFWS = "#IPERF:WS:"; // iperf3 test
		public static String IPERFMS = "#IPERF:MS:"; // iperf3 test
		public static String IPERFDS = "#IPERF:DS:"; // iperf3 test
		public static String IPERFUS = "#IPERF:US:"; // iperf3 test
		public static String IPERFSS = "#IPERF:SS:"; // iperf3 test		
		public static String IPERFTT = "#IPERF:TT:"; // iperf3 test	
		public static String IPERFCTO = "#IPERF:CTO:"; // iperf3 test	
		public static String IPERFDUS = "#IPERF:DUS:"; // iperf3 test	
		public static String IPERFMSS = "#IPERF:MSS:"; // iperf3 test	
		public static String IPERFE = "#IPERF:E:";
		
		/* events */
		public static String EIPERFEV = "#E:IPERF:EV:";
		public static String EIPERFEV_CS = EIPERFEV+"CS:";
		public static String EIPERFEV_CF = EIPERFEV+"CF:";
		public static String EIPERFEV_DST = EIPERFEV+"DST:";
		public static String EIPERFTR = "#E:IPERF:TR:";
		/**
		 * EIPERFTR ("#E:IPERF:TR:") is a prefix of V3, V3S and NIA, so a startsWith receiver must
		 * test those first. EIPERFTRACE does not match EIPERFTR, because 'A' differs from ':'.
		 */
		public static String EIPERFTR_V3 =EIPERFTR+"V3:"; //iPerf3 
		public static String EIPERFTR_V3S =EIPERFTR+"V3S:"; //iPerf3 
		public static String EIPERFTR_NIA = EIPERFTR + "NIA:";
		public static String EIPERFCR = "#E:IPERF:CR:";
		public static String EIPERFCR_V3 = EIPERFCR + "V3:";
		public static String EIPERFCR_NIA = EIPERFCR + "NIA:";
		public static String EIPERFTRACE  = "#E:IPERF:TRACE:";
		
	};
	
	/* Iperf Info */
	public static class Iperf3Info
	{
		/**
		 * The defaults are port 5001, bufLen 1400, testTime 10, mss 1460, windowSize 64 and
		 * conn_timeout 10000, and iperf_type starts at -1. bufLen, windowSize, mss, multiSession
		 * and slowStartSec each sit beside an isUse flag of matching name, while both bandwidths
		 * share the single isUseBandwidth flag.
		 */
		public static String serverIP = "";	//ip		
		public static int port = 5001;  //port
		public static int bufLen = 1400;  //buf
		public static int testTime = 10;
		public static int multiSession = 1;
		public static int dir = 0;
		public static boolean isIperf3Test = false;
		public static boolean isUseUdp	= false;  // UDP mode 
		public static int bandwidth_dl	= 70; //DL bandwidth user setting for udp test
		public static int bandwidth_ul	= 70; //Ul bandwidth user setting for udp test
		public static boolean isUseBandwidth	= false;// use udp bandwidth
		public static boolean isUseTcpNoDelay	= false;
		public static boolean isUseBufLen = false; // use buflen
		public static boolean isUseMultiSession = false; // multiSession
		public static boolean isUseSlowStart = false; // slow start
		public static boolean isUseWindowSize= false; // windowsize
		public static int windowSize=64; // windowsize
		public static int slowStartSec=3; // slowStartSec
		public static boolean isUseMSS = false; // MSS
		public static int mss = 1460; // MSS
		public static int conn_timeout = 10000;
		public static int iperf_type = -1;
		public static boolean is_nia_tp_test	= false;
	};
	/* iperf3 setting keys */
	public static class Iperf3Key
	{				
		/**
		 * bandwidth_dl is stored under "IPERF3_BANDWIDTH" with no DL suffix, while bandwidth_ul
		 * uses "_UL". isIperf3Test, iperf_type and is_nia_tp_test have no key here.
		 */
		public static String serverIP = "IPERF3_SERVER_IP";	//ip
		public static String port = "IPERF3_PORT";  //port
		public static String bufLen = "IPERF3_BUF_LEN";  //buf	
		public static String multiSession = "IPERF3_MULTI_SESSION";
		public static String dir = "IPERF3_DIR";
		public static String testTime = "IPERF3_TEST_TIME";
		public static String isUseMSS = "IPERF3_IS_USE_MSS";
		public static String mss = "IPERF3_MSS";
		public static String isUseUdp = "IPERF3_IS_USE_UDP";
		public static String bandwidth_dl = "IPERF3_BANDWIDTH";
		public static String bandwidth_ul = "IPERF3_BANDWIDTH_UL";
		public static String isUseTcpNoDelay = "IPERF3_IS_USE_TCP_NO_DELAY";
		public static String isUseBandwidth = "IPERF3_IS_USE_BANDWIDTH";
		public static String isUseBufLen = "IPERF3_IS_USE_BUF_LEN";
		public static String isUseMultiSession = "IPERF3_IS_USE_MULTI_SESSION";
		public static String isUseSlowStart = "IPERF3_IS_USE_SLOW_START";
		public static String isUseWindowSize = "IPERF3_IS_USE_WINDOW_SIZE";
		public static String windowSize = "IPERF3_WINDOWSIZE";  //windowsize
		public static String slowStartSec = "IPERF3_SLOW_START_SEC";  //slowStartSec
		public static String conn_timeout = "IPERF3_CONNECTION_TIMEOUT";  //conn_timeout
	};
	
	/*	ping  info	*/
	public static class PingInfo
	{
		/*Config data*/
		public static String Url = "203.0.113.10";
		public static int Count = 10;
		public static int Interval = 100/*ms*/;
		public static int TTL = 128;
		public static int DataSize = 32;
		public static int Timeout = 1000/*ms*/;
		
		public static int traffictime_msec = 0;
		public static int type = 0;
		public static int server_port = 5001;
		/**
		 * The UDP-echo, TWAMP and traffic-time settings all start at 0; the TWAMP fields hold port
		 * numbers that stay 0 until set.
		 */
		public static int niaudpecho = 0;
		public static int twamp_mode = 0;// twamp_mode on/off
		public static int twamp_server_ctrlport = 0;
		public static int twamp_server_recvport = 0;
		public static int twamp_client_recvport = 0;
		
		/*Ping data*/
		public static PingResult[] Result = null;
	};
	
	/* ping */	
	public static class PingStr
	{
		/**
		 * PINGR ("#PING:R:") and PINGRES ("#PING:RES") do not clash, because ':' and 'E' differ
		 * after R. PINGTO, PINGTTL and PINGTCP also differ before any colon.
		 */
		public static String PINGIP = "#PING:URL:"; //SET IP
		public static String PINGTWAMP_PORT = "#PING:PORTS:";
		public static String PINGCNT =  "#PING:CNT:";//SET CNT
		public static String PINGTTL =   "#PING:TTL:";
		public static String PINGDS =   "#PING:DS:";
		public static String PINGITV =   "#PING:ITV:";
		public static String PINGTO = "#PING:TO:";//ping time out
		public static String PINGTCP = "#PING:TCP:";//ping using TCP
		public static String PINGS = "#PING:S";//PING START
		public static String PINGE = "#PING:E";//PING END
		public static String PINGPAUSE = "#PING:PAUSE";//PING PAUSE
		public static String PINGR =  "#PING:R:";
		public static String PINGRES =  "#PING:RES";
		public static String PINGServerPort =   "#PING:PORT_SERVER:";
		/* Ping Event */
		public static String EPING = "#E:PING:";
		public static String PINGNIAUDP = "#PING:_NIAUDP:";
		public static String PING_TRACE = "#PING:TRACE:";
		
	};
	/* ping setting keys */
	public static class PingKey
	{		
		/**
		 * The keys here cover only the basic ping settings. type, server_port and the TWAMP ports
		 * in PingInfo have no matching key.
		 */
		public static String url =  "PING_HOST_IP";
		public static String count = "PING_COUNT";
		public static String ttl = "PING_TTL";
		public static String dataSize = "PING_DATA_SIZE";
		public static String interval = "PING_INTERVAL";
		public static String timeout = "PING_TIMEOUT";
		public static String tcptest = "PING_TCPTEST";
		public static String niaudpecho = "PING_NIAUDPECHO";
	};
	
	/*	pingStatistics	*/
	public static class PingStatistics
	{
		/**
		 * All the counters are static, so there is one shared set of statistics per process,
		 * whichever instance or thread touches them.
		 */
		public static int cnt_tx = 0;
		public static int cnt_rx = 0;
		public static int cnt_loss = 0;
		public static int cnt_timeout = 0;
		public static TAccum rtt = new TAccum();
		public static double rtt_last = 0;
		public static double rtt_dev	= 0;
		public static long tick_start = 0;
		public static long tick_end = 0;		
		
		/**
		 * The constructor is package-private. Because every field is static, building an instance
		 * resets the shared statistics for every user, just as calling PingStatistics.Clear()
		 * directly does.
		 */
		PingStatistics()
		{
			Clear();
		}
		
		/**
		 * Clear resets everything in place and holds no lock. It should be called while no ping
		 * thread is updating, or a reader may see some fields zeroed and others not.
		 */
		public static void Clear()
		{
			cnt_tx 		= 0;
			cnt_rx 		= 0;
			cnt_loss 	= 0;
			cnt_timeout = 0;
			// The existing TAccum is cleared instead of replaced, so any code holding a reference
			// to PingStatistics.rtt keeps pointing at the live object.
			rtt.Clear();
			rtt_last	= 0;
			rtt_dev	= 0;
			tick_start	= 0;
			tick_end	= 0;
		}
	};
	
	/*	ping Result operate	*/
	public static class PingResult
	{
		/**
		 * These are instance fields, one object per ping. Timeout starts true, so a result that
		 * was never filled in counts as timed out.
		 */
		public long tick_tx = 0;
		public boolean Timeout = true;
		public float Time;
		public int DataSize;
		public int TTL;
	};
	
	public static final int LicExpireCheckTime = 60000;
	
	// Message types
	public static final int MESSAGE_LIC_SEND_SHOW			= 200;
	public static final int MESSAGE_LIC_SEND_CLOSE			= 201;	
	public static final int MESSAGE_TOAST_LONG				= 202;	
	public static final int MESSAGE_LIC_MAIL_SHOW			= 203;	
	public static final int MESSAGE_NETSTATE_INFO 			= 500;
	public static final int MESSAGE_LIC_EXPIRE				= 9000;
	public static final int MESSAGE_LIC_EXPIRE_CHECK		= 9001;
	public static final int MESSAGE_LIC_EXPIRE_FINISH		= 9002;
	public static final int MESSAGE_READ_BLUETOOTH			= 900;
	public static final int MESSAGE_PLAN_INFO				= 80;
	public static final int MESSAGE_CPUSHARE				= 90;
	public static final int MESSAGE_HTTP_BLANK				= 91;
	public static final int MESSAGE_PAGE_SWITCH				= 92;
	public static final int MESSAGE_Android_RF_Disp_Info	= 93;
	
	public static final int MESSAGE_LAGENT_TEST_RECORD_START = 10000;
	public static final int MESSAGE_LAGENT_TEST_RECORD_STOP = 10001;
	public static final int MESSAGE_LAGENT_TEST_PLAY_START = 10010;
	public static final int MESSAGE_LAGENT_TEST_PLAY_STOP = 10011;
	public static final int MESSAGE_LAGENT_TEST_PLAY_PAUSE = 10012;
	public static final int MESSAGE_LAGENT_TEST_PLAY_RESUME = 10013;
	public static final int MESSAGE_LAGENT_TEST_PLAY_RESET = 10014;
	
	/**
	 * These are String names, not integer codes, so they live in a separate space from the
	 * MESSAGE_ numbers.
	 */
	public static final String MESSAGE_VIEW_ID = "view_id";
	public static final String MESSAGE_VIEW_TEXTVIEW = "view_text";
	
	//SMS SEND
	public static final int MESSAGE_SMS_SEND_TO_OK		= 30;
	public static final int MESSAGE_SMS_OK_TO_RECV		= 31;
	public static final int MESSAGE_SMS_SEND_ERROR		= 32;	
	//MMS SEND
	public static final int MESSAGE_MMS_SEND_TO_OK		= 33;
	public static final int MESSAGE_MMS_OK_TO_RECV		= 34;
	public static final int MESSAGE_MMS_SEND_ERROR		= 35;
	
	/**
	 * The FTP codes 10–16 sit just above the general codes 1–8.
	 */
	public static final int MESSAGE_FTP_FILE_SIZE = 10;
	public static final int MESSAGE_FTP_CONNECTED = 11;
	public static final int MESSAGE_FTP_THROUGHPUT = 12;	
	public static final int MESSAGE_FTP_CONNECT_FAIL = 13;
	public static final int MESSAGE_FTP_LOGIN_FAIL = 14;
	public static final int MESSAGE_FTP_ERROR = 15;
	public static final int MESSAGE_FTP_CONNECT_START = 16;
	
	/**
	 * CONNECT_FAIL is 0 but is declared last. These are plain mutable ints, so only their values
	 * matter, and code that compares against them reads the current value.
	 */
	public static class FTPError
	{
		public static int DOWNLOAD_FAIL = 1;
		public static int UPLOAD_FAIL = 2;	
		public static int CONNECT_FAIL = 0;		
	};
	
	/**
	 * The UDP test uses codes 20–26.
	 */
	public static final int MESSAGE_UDP_INIT_FAIL = 20;
	public static final int MESSAGE_UDP_UPDATEDATA = 21;
	public static final int MESSAGE_UDP_START = 22;
	public static final int MESSAGE_UDP_RECVPROC = 23;
	public static final int MESSAGE_UDP_CONTROL_VIEW = 24;
	public static final int MESSAGE_UDP_RECONNECT = 25;
	public static final int MESSAGE_UDP_STRING = 26;
	
	/* Rma GUI message types */
	public final static int MESSAGE_SHOW_SET_CSFB			= 1000;
	public final static int MESSAGE_SHOW_SET_VOICE_REC		= 1001;
	public final static int MESSAGE_FTP_UI_BT_ADDR			= 1002;
	public final static int MESSAGE_FTP_UI_SET_FTP			= 1003;
	public final static int MESSAGE_FTP_UI_SET_PLAN			= 1004;
	public final static int MESSAGE_MAIN_UI_NET_INFO 		= 1005;
	public final static int MESSAGE_IPERF_UI_SET_IPERF		= 1006;
	public final static int MESSAGE_IPERF_UI_SET_EMAIL		= 1007;
	public final static int MESSAGE_IPERF_UI_SET_PING		= 1008;
	public static final int MESSAGE_TRACEROUTE_UI_SET_INFO	= 1009; // traceroute
	public static final int MESSAGE_CSFB_MSG					= 300;
	public static final int MESSAGE_CSFB_PING_END				= 301;
	
	public static final int MESSAGE_WIFI_ON_CHECK			= 2000;
	public static final int MESSAGE_WIFI_OFF_CHECK			= 2001;
	
	public static final boolean ONS = true;
	public static final boolean MULTI = true;	
		
	/**
	 * MESSAGE_SERV_STATE_CHANGE is 400 while the DM_SERV states are 401–403, so the declaration
	 * order is not the numeric order.
	 */
	public static final int MESSAGE_DM_SERV_NONE 			= 401;
	public static final int MESSAGE_SERV_STATE_CHANGE 		= 400;
	public static final int MESSAGE_DM_SERV_LISTEN 			= 402;
	public static final int MESSAGE_DM_SERV_CONNECTED 		= 403;

	// Name of the connected device
    public static final String DEVICE_NAME = "device_name";
    public static final String DEVICE_ADDR = "device_addr";
    public static final String TOAST = "toast";
    public static final String MESSAGE_READCOUNT = "message_read_count";
    public static final String MESSAGE_READDATA = "message_read_data";
    public static final String MESSAGE_SMS_RESULT = "message_sms_result";
    /**
     * Code that opens settings by this name sees only values saved under exactly this text;
     * changing it leaves earlier saved settings unreachable.
     */
    public static final String PREF_NAME = "SettingInfoSharedPreferences";
    
	/**
	 * The REQUEST_ values form their own set and reuse numbers from the message codes, for example
	 * 10 (MESSAGE_FTP_FILE_SIZE) and 100 (MESSAGE_DEBUG_MSG). They must not be routed through a
	 * switch that handles MESSAGE_ codes.
	 */
	public static final int REQUEST_ENABLE_BT				= 2;
	public static final int REQUEST_SET_FTP_INFO			= 3;
	public static final int REQUEST_SET_FTP_PLAN_INFO		= 4;
	public static final int REQUEST_SET_INBUILDING_INFO		= 5;	
	public static final int REQUEST_ADD_INBUILDING_INFO		= 6;	
	public static final int REQUEST_START_WEBVIEW			= 7;		
	public static final int REQUEST_SET_IPERF_INFO			= 8;
	public static final int REQUEST_SET_EMAIL_INFO			= 9;
	public static final int REQUEST_SET_PING_INFO			= 10;
	public static final int REQUEST_SET_HTTP_DLUL_INFO		= 11;
	public static final int REQUEST_SET_TRACEROUTE_INFO		= 12;	
	public static final int REQUEST_CONNECT_DEVICE			= 1;
	public static final int REQUEST_TOAST_SHORT				= 100;
	
	public static class UDPEvent
	{
		/**
		 * These are readable labels, not wire texts. Those ending in " : " expect a value after
		 * them, so UPPT + "5000" gives "UDP Set Port : 5000". "PC->APP" marks the direction of the
		 * message.
		 */
		public static String UDPS = "UDP Call Start,PC->APP";
		public static String UDPE = "UDP Call End,PC->APP";
		
		public static String UPIP = "UDP Set IP Addr : ";
		public static String UPPT = "UDP Set Port : ";
		public static String UPSC = "UDP Set State : ";
		public static String UPPS = "UDP Set Packet Size : ";
		public static String UPPI = "UDP Set Packet Interval : ";
		public static String ISIP = "UDP Get IP Addr Cmd,PC->APP";	
		public static String LUL = "UDP Loss Count : ";
		public static String LUT = "UDP Test Info : ";	
		public static String EIP = "UDP Get IP Addr : ";		
		
	};
	/* PlanEvent */
	public static class PlanEvent {
		public static String Start = "PlanStart";
		public static String End = "PlanEnd";
	};
	public static class UDPStr
	{
		/**
		 * UDPS, UDPE and UDPRE are not prefixes of one another. EIP has the same text as
		 * FTPStr.EIP, so a check with either constant matches the same incoming line.
		 */
		public static String UDPS = "#UDP:S";
		public static String UDPE = "#UDP:E";
		public static String UDPRE = "#UDP:RE";		
		public static String LUT = "#LUT:";
		public static String LUL = "#LUL:";
		public static String UPIP = "#UP:IP:";
		public static String UPPT = "#UP:PT:";
		public static String UPSC = "#UP:SC:";
		public static String UPPS = "#UP:PS:";
		public static String UPPI = "#UP:PI:";
		public static String EIP = "#E:IP:";
		public static String EUIP ="#E:UIP:";	
		public static String ISIP ="#IS:IP";	
	};
	
	/**
	 * The keys cover ip, opponent, port, interval and totalPacketSize. The isConnect, isTest and
	 * isServer flags in UDPInfo have none.
	 */
	public static class UDPKey {
		public static String ip =  "UDP_SERVER_IP";
		public static String opponent =  "UDP_OPPONENT_IP";
		public static String port =  "UDP_SERVER_PORT";
		public static String interval =  "UDP_INTERVAL";
		public static String totalPacketSize =  "UDP_TOTAL_PACKET_SIZE";
	};
					
	public static class UDPInfo {	
		/**
		 * MAX is 1024. serverPort starts at 65535, the highest value a 16-bit port number can
		 * take.
		 */
		public static int MAX = 1024;
		
		public static String serverIP = "203.0.113.20";
		public static String opponentIP = "";		
		public static int serverPort = 65535;
		
				
		public static int interval = 500;
		public static boolean isConnect = false;
		public static boolean isTest = false;
		public static boolean isServer = false;
		public static int totalPacketSize = 100;//default
	};

	/** Sending UDP socket information */
	public static class TxRxUDPInfo {
		/**
		 * These are instance fields, so each object keeps its own lists and totals. Both lists are
		 * null until assigned.
		 */
		public LinkedList<SendUDPInfo> mSendSocketInfo = null;
		public LinkedList<SendUDPInfo> mInstLossInfo = null;
		public int size = 0;
		public int lastIndex = 0;
		public long totalCount = 0;
		public int instCnt = 0;
		public long addDelay = 0;
		public long totalDelay = 0;
		public long addJitter = 0;
		public long totalJitter = 0;
		public int totalLoss = 0;
		public long throughput = 0;
		public long trafficTime = 0;
	};
	/** Sending UDP socket information */
	public static class SendUDPInfo {
		/**
		 * payload is a single byte, not a buffer. recvTime and RTT are in milliseconds according
		 * to the inline notes.
		 */
		public int seq = 0;
		public long timestamp = 0;
		public byte payload = 0;
		public long recvTime = 0;//ms
		public long RTT = 0;//ms
	};	
	/**
	 * ONE_K is a decimal thousand, not 1024. Dividing 2500 by ONE_K gives 2 in int arithmetic,
	 * because the result is truncated, and 2.5 in floating point.
	 */
	public static final int ONE_K = 1000;
	
	/* MMS String */
	public static class MmsStr {
		/**
		 * The names can mislead: MMSOR, MMSRT, MMSST and MMSTR hold "#E:MMS:" event texts even
		 * though their names lack the E used elsewhere.
		 */
		public static String MMSCS = "#MMS:CS";
		public static String MMSE = "#MMS:E";
		public static String MMSIP = "#MMS:IP:";
		public static String MMSOR = "#E:MMS:OR:";
		public static String MMSPN = "#MMS:PN:";
		public static String MMSRT = "#E:MMS:RT:";
		public static String MMSS = "#MMS:S:";
		public static String MMSST = "#E:MMS:ST:";
		public static String MMSTR = "#E:MMS:TR:";
		public static String MMSTT = "#MMS:TT:";
	};
	
	public static class MmsInfo {
		/**
		 * SendMessages is one shared ArrayList, and ArrayList is not thread-safe. Code that fills
		 * it on one thread and reads it on another must keep those accesses from overlapping.
		 */
		public static ArrayList<String> SendMessages = new ArrayList<String>();
		public static String SendNumber = "";
		public static String SendImagePath = "";
		public static long startTime = 0;
		public static int SendMessageSize = 0;
		public static long Dsend = 0;
		public static long DsendOK = 0;
		public static long Drecv = 0;
		public static boolean IsStarted = false;
		public static boolean IsEndMessage = false;
		public static int testType = 0;
		public static String MessageTitle = "";
		
	};
	
	public static class MmsKey {
		/**
		 * These key texts carry an "MMS_" prefix, so they stay distinct from the SMS key texts in
		 * SmsKeyStr.
		 */
		public static String SendNumber =  "MMS_SENDNUMBER";
		public static String SendImagePath =  "MMS_IMAGEPATH";
	};
	
	/* SMS class*/
	public static class SmsKey
	{
		/*Menu Setup SMS*/
		public static ArrayList<String> SendMessages = new ArrayList<String>();
		public static String SendNumber = "";
		public static int State = 0;
		public static String[] m_strSplitRecvMsg = new String[3];
		public static int SendMessageSize = 0;
		public static boolean IsEndMessage = false;
		public static boolean IsCustomMsg = false;
		
	};
	
	/*Sms */
	public static class SmsKeyStr {
		/**
		 * These SMS key texts have no prefix, unlike MmsKey's "MMS_SENDNUMBER", so the two tests
		 * never read each other's saved number.
		 */
		public static String SendNumber =  "SENDNUMBER";
		public static String SendMessageSize =  "SENDSIZE";
	};
	
	/*Sms info */
	public static class SmsInfo
	{
		/**
		 * This is the same trio of send, send-OK and receive counters as in MmsInfo, kept
		 * separately for SMS.
		 */
		public static long Dsend = 0;
		public static long DsendOK = 0;
		public static long Drecv = 0;
		public static boolean IsStarted = false;
		public static long curTime = 0;
	};
	
	/* SMS String */
	public static class SmsStr
	{		
		/**
		 * SMSS ends with ':' and carries a value, while SMSE stands alone.
		 */
		public static String SPPN = "#SP:PN:";
		public static String SPCM = "#SP:CM:";
		public static String SMSS = "#SMS:S:";
		public static String SMSTR = "#SMS:TR:";
		public static String SMSE = "#SMS:E";
		public static String SMSOR = "#SMS:OR:";
	};
	
	public static class VoiceInfo
	{
		/**
		 * Both numbers start empty and VoiceTemOption starts at 0; they are mutable and set before
		 * a call.
		 */
		public static String VoiceOrgNum = "";
		public static String VoiceTerNum = "";	
		public static int VoiceTemOption = 0;
				
	};
	
	public static class VoiceStr
	{
		/* Send */
		public static String VOICESO = "#VOICE:SO:";
		/**
		 * VOICETO has the same text as VOICEST, so a check using either constant matches the same
		 * incoming line.
		 */
		public static String VOICEST = "#VOICE:ST:";
		public static String VOICETO = "#VOICE:ST:";
		public static String VOICER = "#VOICE:R";
		public static String VOICEE = "#VOICE:E";	
		/* Recv */
		public static String VOICEANSWER = "#E:VOICE:ANSWER:";
		
		//VIDEO CALL
		public static String VIDEOSO = "#VIDEO:SO:";
		public static String VIDEOTO = "#VIDEO:ST:";//same voice st
		public static String VIDEOR = "#VIDEO:R";//same voice r
		public static String VIDEOE = "#VIDEO:E";	//same voice e	
		
	}
	
	/*FTP Event */
	public static class FTPEvent {
		/**
		 * These are readable labels for log lines. Each member name also exists in FTPStr, for
		 * example FTPEvent.DS ("Download Call Start") goes with FTPStr.DS ("#D:S:"), so a rename
		 * in one class should be mirrored in the other.
		 */
		public static String AS = "App State Check,PC->APP";
		public static String DS = "Download Call Start,PC->APP";
		public static String DE = "Download Call End,PC->APP";
		public static String US = "Upload Call Start,PC->APP";
		public static String UE = "Upload Call End,PC->APP";
		public static String EDS = "Download Start,APP->PC";
		public static String EUS = "Upload Start,APP->PC";		
		public static String EDE = "Download End,APP->PC";
		public static String EUE = "Upload End,APP->PC";
		public static String EDI = "FTP Download Incomplete,APP->PC";
		public static String EUI = "FTP Upload Incomplete,APP->PC";
		public static String MS = "Measurement Start,PC->APP";
		public static String ME = "Measurement End,PC->APP";
		
		public static String OK = "App Alive,APP->PC";
		public static String LL = "LoginTime : ";
		public static String LD = "Download Throughput : ";
		public static String LU = "Upload Throughput : ";
		public static String EFE001 = "Connect Fail,APP->PC";
		public static String EFE002 = "Upload Fail,APP->PC";		
		public static String EFE003 = "Download Fail,APP->PC";
		public static String EFS = "FileSize : ";
		public static String LB = "NetworkState : ";
	};

	/*FTP String */
	public static class FTPStr {
		/**
		 * The commands are short texts. The download set ("#D:S:", "#D:E", "#D:PAUSE") and the
		 * upload set ("#U:...") differ in their first letter after '#', and none of them is a
		 * prefix of another.
		 */
		public static String INFO = "#INFO";
		public static String LB = "#L:B";
		public static String DS = "#D:S:";
		public static String DE = "#D:E";
		public static String US = "#U:S:";
		public static String UE = "#U:E";	
		public static String LL = "#L:L";
		public static String LD = "#L:D";
		public static String LU = "#L:U";
		public static String OK = "#OK";
		/* FTP Event */
		public static String EDS = "#E:DS";
		public static String EDE = "#E:DE";
		public static String EUS = "#E:US";
		public static String EUE = "#E:UE";
		/**
		 * EDI ("#E:DI") is a prefix of EDISPI ("#E:DISPI:"), so a startsWith receiver must test
		 * EDISPI first, or "#E:DISPI:..." is taken as EDI.
		 */
		public static String EDI = "#E:DI";
		public static String EUI = "#E:UI";
		public static String EEVTQUIT = "#E:EVT:QUIT:";		
		/* INFO Event */
		public static String EDT = "#E:DT:";
        public static String EDISPI = "#E:DISPI:";
		public static String ECI = "#E:CI:";
		public static String EVI = "#E:VI:";
		public static String ESI = "#E:SI:";
		public static String ETI = "#E:TI:";
		public static String EKI = "#E:KI:";
		public static String EIMEI = "#E:IMEI:";
		public static String ETESTE = "#E:TEST:E";
		public static String DATUM_LOG = "#E:DATUM_LOG:";
		public static String EFS = "#E:FS:";
		public static String ECODENAME = "#E:CODENAME:";
		public static String ECPUTEMP = "#E:CPUTEMP:";
		public static String ESERIAL = "#E:SERIAL:";
		public static String EIMSI = "#E:IMSI:";
		public static String EIP = "#E:IP:";
		public static String EVERCODE = "#E:VERCODE:";
		/**
		 * The EFE codes are fixed three-digit suffixes with no trailing colon, from "#E:FE:001" to
		 * "#E:FE:009".
		 */
		public static String EFE001 = "#E:FE:001";
		public static String EFE002 = "#E:FE:002";
		public static String EFE003 = "#E:FE:003";
		public static String EFE004 = "#E:FE:004";
		public static String EFE005 = "#E:FE:005";
		public static String EFE006 = "#E:FE:006";
		public static String EFE007 = "#E:FE:007";
		public static String EFE008 = "#E:FE:008";
		public static String EFE009 = "#E:FE:009";
		public static String UPAUSE = "#U:PAUSE";
		public static String DPAUSE = "#D:PAUSE";
		public static String DB = "#DB:";
		public static String LOGUS = "#LOG:US:";
		/**
		 * The mixed case in "#E:Android:" matters, because String.equals and startsWith compare
		 * case-sensitively.
		 */
		public static String AndroidOS = "#E:Android:"; 
		public static String MS = "#M:S";
		public static String ME = "#M:E";
		public static String FRE = "#F:RE";	
		public static String AS = "#AS";
	};
	
	/* yk_sj */
	public final static String SCREEN_ON		= "#SCREENON:";	
	
	public static class NetStr {
		/**
		 * The order matches Android's ConnectivityManager TYPE_ values 0–9, so NetType[1] is
		 * "WIFI". An index outside 0–9 throws ArrayIndexOutOfBoundsException, and only the array
		 * reference is final, so its elements can still be changed.
		 */
		public static final String[] NetType = {"MOBILE", "WIFI", "MOBILE_MMS", "MOBILE_SUPL", "MOBILE_DUN", "MOBILE_HIPRI", "WIMAX", "BLUETOOTH", "DUMMY", "ETHERNET"};
		/**
		 * The 16 entries follow TelephonyManager's NETWORK_TYPE_ values 0–15, so index 13 gives
		 * "LTE". Any higher value is out of range for this array.
		 */
		public static final String[] NetSubType = {"UNKNOWN", "GPRS", "EDGE", "UMTS", "CDMA", "EVDO_0", "EVDO_A", "1xRTT", "HSDPA", "HSUPA", "HSPA", "IDEN", "EVDO_B", "LTE", "EHRPD", "HSPAP"};
		public static final String ENIIP = "#E:NIIP:";
		/**
		 * ENSS and ENDSS, and ENSE and ENDSE, differ in their second letter, so none of the four
		 * is a prefix of another.
		 */
		public static final String ENSS = "#E:NSS:";
		public static final String ENDSS = "#E:NDSS:";
		public static final String ENSE = "#E:NSE:";
		public static final String ENDSE = "#E:NDSE:";
		public static final String ENERS = "#E:NERS:";	// Network Event RSSI
		public static class NetDetailedState{
			/**
			 * The texts equal the constant names of Android's NetworkInfo.DetailedState, so
			 * DetailedState.name() can be compared with them using equals.
			 */
			public static final String IDLE						= "IDLE"; 
				public static final String SCANNING				= "SCANNING";
		    public static final String CONNECTING				= "CONNECTING";
			public static final String AUTHENTICATING			= "AUTHENTICATING";
			public static final String OBTAINING_IPADDR 		= "OBTAINING_IPADDR";			
			public static final String CONNECTED				= "CONNECTED";
			public static final String SUSPENDED				= "SUSPENDED";
			public static final String DISCONNECTING			= "DISCONNECTING";		   
			public static final String DISCONNECTED				= "DISCONNECTED";
			public static final String FAILED					= "FAILED";
			public static final String BLOCKED					= "BLOCKED";
			public static final String VERIFYING_POOR_LINK		= "VERIFYING_POOR_LINK";
			public static final String CAPTIVE_PORTAL_CHECK		= "CAPTIVE_PORTAL_CHECK";
		}; 
		
		public static class NetStateStr{
			/**
			 * The texts equal the constant names of NetworkInfo.State, including UNKNOWN.
			 */
			public static final String CONNECTED = "CONNECTED";
			public static final String CONNECTING = "CONNECTING";
			public static final String DISCONNECTED = "DISCONNECTED";
			public static final String DISCONNECTING = "DISCONNECTING";
			public static final String SUSPENDED = "SUSPENDED";
			public static final String UNKNOWN = "UNKNOWN";
		}; 		
	}

	public static class SLP 
	{
		public static String SLPE = "#SLP:E";
		public static String SLPS = "#SLP:S";
	}
	
	/* Gps */
	public static class GPS 
	{
		/**
		 * Both coordinates start at 0. The point 0,0 is a real place on the equator, so the value
		 * alone cannot tell an unset position from a real fix. Address starts null.
		 */
		public static double Latitude = 0;
		public static double Longitude = 0;
		public static String Address;
		public static String GPSE = "#GPS:E";
		public static String GPSS = "#GPS:S";
	}

	public static class InBuildingInfo {
		/**
		 * These per-building fields, coordinates included, are instance Strings that start empty.
		 * The texts and the flag below are static and shared by all instances.
		 */
		public String Address = "";
		public String Name = "";
		public String TotalFloorTop = "";
		public String TotalFloorBottom = "";
		public String Floor = "";
		public String Point = "";
		public String Latitude = "";
		public String Longitude = "";

		public static final String IBDSDS = "#IBDSD:S";
		public static final String IBDSDE = "#IBDSD:E";
		public static boolean IsRetrieveSensorData = false;
	}

	/* Inbuilding Sensor Data Config */
	public static class ISP {
		/**
		 * This PREF_NAME is separate from Global.PREF_NAME. Code inside ISP that writes PREF_NAME
		 * without a qualifier gets this one, because the nested name shadows the outer one.
		 */
		public static final String PREF_NAME = "SharedPreferencesInbuildingInfo";
		public static final String List = "InbuildingInfo_BuildingList";
		public static final String Count = "InbuildingInfo_BuildingCount";
		public static final String SelectedIndex = "InbuildingInfo_BuildingSelectedIndex";
		public static final String Split = "½";
	}	
	
	/* network state */	
	public static class NetworkState {
		/**
		 * A type of -1 and an empty state stand for "not yet set" by default.
		 */
		public int type = -1;
		public String state = "";
	}
	
	/* save Wifi info*/
	public static class WifiInfoClass {
		/**
		 * Numeric readings such as RSSI, LinkSpeed and FrequencyMHz are kept as text starting
		 * empty, so they must be parsed, and "" handled, before any numeric comparison.
		 */
		public static String SSID = "";
		public static String RSSI = "";
		public static String IpAddress = "";
		public static String LinkSpeed = "";
		public static String BSSID = "";		
		public static String MacAddress = "";
		public static String FrequencyMHz = "";
		public static String DetailedState = "";
		public static String SupplicantState = "";		
		public static String ChannelNum = "";
		public static String NetworkId = "";
	}
	
	public static class VoiceRecorder {
		public static boolean _AutoStart = true;//default
		/**
		 * The path is built once, when VoiceRecorder is first initialised, from the external
		 * storage directory. It ends with '/', so a file name can be appended directly.
		 */
		public static String _Path =  Environment.getExternalStorageDirectory().getAbsolutePath()+"/Netimizer_RMA_CallRecorder/";
		/**
		 * The default source is MediaRecorder.AudioSource.VOICE_CALL, and the field can be changed
		 * at runtime.
		 */
		public static int _Rec_Type = MediaRecorder.AudioSource.VOICE_CALL;//default VOICE_CALL
		public static boolean _Recording = false;
		public static boolean _Started = false;

		/**
		 * recorder is null until some code assigns it.
		 */
		public static STIAudioRecorder recorder;
	}
	
	//LICENSE
	public static boolean m_bIsPassLicense = false;
		
	public static class Config {
		/**
		 * Both flags start true and are mutable.
		 */
		public static boolean b_use_slp = true;
		public static boolean b_use_data = true;
	}
	
	public static class WebViewState {
		/**
		 * All four flags start false. Nothing here resets them, so each run must clear them
		 * itself.
		 */
		public static boolean IsStarted = false;
		public static boolean IsFinished = false;
		public static boolean IsActivityClose = false;
		public static boolean ReceivedError = false;		
	}

	/** Rma-To-Dml */
	public static class RmaToDml
	{
		/**
		 * The reply text is the command text with "#RSP:" in front of it, so
		 * "#UMETRIX:RefreshServerList" is answered with "#RSP:UMETRIX:RefreshServerList".
		 */
		public static final String Umetrix_RefreshServerList			= "#RSP:UMETRIX:RefreshServerList";
	}	
	/** Dml-To-Rma */
	public static class CmdFromDML
	{
		public static final String Umetrix_RefreshServerList			= "#UMETRIX:RefreshServerList";
	}
	
	public static class ACT
	{	
		/**
		 * ftp is null until an ACT is constructed. Its counters are static, so the reference adds
		 * no data of its own.
		 */
		public static ACT_FTP ftp = null;
		public static class ACT_FTP 
		{
			public static long tick_traffic_start = 0;
			public static int cnt_tp = 0;
			
			/**
			 * Clear on ACT_FTP resets the static counters, so building an ACT_FTP or calling
			 * ACT_FTP.Clear() zeroes the shared values for every user.
			 */
			ACT_FTP() {Clear();}
			public static void Clear()
			{
				tick_traffic_start = 0;
				cnt_tp = 0;
			}
		};
		/**
		 * Each new ACT replaces the shared ftp reference and then clears again. Either way,
		 * tick_traffic_start and cnt_tp end at 0.
		 */
		public ACT() {ftp = new ACT_FTP(); Clear();}
		/**
		 * Clear delegates to ACT_FTP.Clear, so it works even when ftp is still null.
		 */
		public static void Clear()
		{
			ACT_FTP.Clear();
		}
	};

	public static class MobileControlKey {
		/**
		 * Each command has a matching "#E:" event. "#AIRPLANEON" and "#AIRPLANEOFF" differ at 'N'
		 * and 'F', so neither is a prefix of the other, and the same holds for the WIFI pair.
		 */
		public static String AIRPLANEON = "#AIRPLANEON";
		public static String EVT_AIRPLANEON = "#E:AIRPLANEON:";
		public static String AIRPLANEOFF = "#AIRPLANEOFF";
		public static String EVT_AIRPLANEOFF = "#E:AIRPLANEOFF:";	
		public static String WIFION = "#WIFION";
		public static String EVT_WIFION = "#E:WIFION:";
		public static String WIFIOFF = "#WIFIOFF";
		public static String EVT_WIFIOFF = "#E:WIFIOFF:";
	};

	public static class PlanInfo
	{
		/**
		 * The defaults are 1 call with idle, setup and traffic times of 10, 20 and 80, though no
		 * unit is given here. useFTPPlan starts false.
		 */
		public static int FTP_CallCount = 1;
		public static int FTP_IdleTime = 10;
		public static int FTP_SetupTime = 20;
		public static int FTP_TrafficTime = 80;
		public static boolean isInbuilding = false;
		public static int FTP_TestType = 0;//default : 0
		public static boolean useFTPPlan = false;
	};
	
	//Plan data	
	public static class PlanInfoKey
	{
		/**
		 * FTP_Inbuilding is the key for the field isInbuilding, and FTP_useFTPPlan for useFTPPlan,
		 * so the names do not line up exactly.
		 */
		public static String FTP_CallCount = "FTPCALLCOUNT";
		public static String FTP_IdleTime = "FTPIDLETIME";
		public static String FTP_SetupTime = "FTPSETUPTIME";
		public static String FTP_TrafficTime = "FTPTRAFFICTIME";
		public static String FTP_Inbuilding = "FTPINBUILDING";
		public static String FTP_TestType = "FTPTESTTYPE";
		public static String FTP_useFTPPlan = "USEFTPPLAN";		
	};
	
	public static class HTTPPlan
	{
		/**
		 * This is an int flag, not a boolean; it starts at 0.
		 */
		public static int IsHTTPTest = 0;
	};

	public static class FTPInfo {	
		/**
		 * DOWNLOAD is 1 and UPLOAD is 0. Both are mutable statics, so code comparing against them
		 * reads the current values.
		 */
		public static int DOWNLOAD = 1;
		public static int UPLOAD = 0;
		public static String logfn = "";
		public static String id = "";
		public static String pw = "";		
		public static String ip = "";		
		/**
		 * Port 21 is the standard FTP control port. timeout, interval and repeatDelay default to
		 * 10, 1000 and 200.
		 */
		public static int port = 21;		
		public static int timeout = 10;
		public static int exceptTime = 0;
		public static int trafficTime = 0;
		public static int pendingTime = 0;
		public static long pendingSize = 0;
		public static String upfn = "10M";
		public static String dnfn = "20M";
		public static int type = 0;
		/**
		 * up is a float. The default of 10000000 is below 2^24 = 16777216 and so is stored
		 * exactly, but whole numbers above 2^24 may be rounded.
		 */
		public static float up = 10000000;
		public static boolean isTest = false;
		public static boolean screenOn = true;		
		public static int session = 1;
		public static int interval = 1000;
		public static int repeatDelay = 200;
		public static boolean useRepeatTest = false;
		public static boolean useSizeCmd = true;
		public static boolean useCwdCmd = true;
		public static boolean passiveMode = false;
		public static boolean isUpDel = false;
		public static boolean test10Sec = false;
		public static boolean isFtps = false;
		public static boolean isSftp = false;
// buffer size 
		public static int sndbufsize = 0;
		public static int rcvbufsize = 0;
		public static boolean sync_data_transfer_start_tick = false;
		public static boolean receiveGps = false;
	};
	
	public static class FTPKey {
		/**
		 * encoding has no matching FTPInfo field. The key timeOut pairs with the field spelled
		 * timeout.
		 */
		public static String id = "FTP_ID";
		public static String pw = "FTP_PW";
		public static String ip = "FTP_IP";
		public static String port = "FTP_PORT";
		public static String timeOut = "FTP_TIMEOUT";
		public static String pendingTime = "FTP_PENDINGTIME";
		public static String pendingSize = "FTP_PENDINGSIZE";
		public static String up = "FTP_UP";
		public static String session = "FTP_SESSION";
		public static String interval = "FTP_INTERVAL";
		public static String screenOn = "FTP_SCREENON";
		public static String useSizeCmd = "FTP_SIZECOMMAND";		
		public static String useCwdCmd = "FTP_CWDCOMMAND";
		public static String passiveMode = "FTP_PASSIVEMODE";
		public static String isUpDel = "FTP_ISUPDEL";	
		public static String test10Sec = "FTP_TEST10SECOND";	
		public static String isFtps = "FTP_ISFTPS";
		public static String isSftp = "FTP_ISSFTP";
		public static String sndbufsize = "FTP_SNDBUFSIZE";
		public static String rcvbufsize = "FTP_RCVBUFSIZE";
		public static String encoding = "FTP_ENCODING";
		public static String upfn = "FTP_UPFN";
		public static String dnfn = "FTP_DNFN";
		public static String receiveGps = "FTP_RECEIVEGPS";
	};
	
	/**
	 * This nested class has the same simple name as android.net.wifi.WifiInfo, so code that uses
	 * both must fully qualify one of them. timeOut defaults to 10000.
	 */
	public static class WifiInfo
	{
		public static int timeOut = 10000;
		public static String mSSID = "";
		public static String mBSSID = "";		
	};

	/* broadcast actions and extra keys */
	public static class BR {
		/**
		 * Senders and receivers must use exactly these texts, because an action or key that
		 * differs by one character is never matched. Each _ACTION has a matching _KEY.
		 */
		public static final String FTP_TO_SCHEDULER_INTENT_ACTION = "com.belronia.Scheduler.FTPScheduler";
		public static final String FTP_TO_SCHEDULER_INTENT_KEY = "com.belronia.Scheduler.FTPScheduler_Key";
		public static final String FTP_INTENT_ACTION = "com.belronia.FTPClient.FTPClientActivity";
		public static final String FTP_INTENT_KEY = "com.belronia.FTPClient.FTPClientActivity_Key";
		public static final String IPERF3_INTENT_ACTION = "com.belronia.FTPClient.Iperf3TestActivity";
		public static final String IPERF3_INTENT_KEY = "com.belronia.FTPClient.Iperf3TestActivity_Key";
		public static final String EMAIL_INTENT_ACTION = "com.belronia.FTPClient.EmailTestActivity";
		public static final String EMAIL_INTENT_KEY = "com.belronia.FTPClient.EmailTestActivity_Key";
		public static final String SMS_INTENT_ACTION = "com.belronia.FTPClient.SMSTestActivity";//gui
		public static final String SMS_INTENT_KEY = "com.belronia.FTPClient.SMSTestActivity_Key";
		public static final String MMS_INTENT_ACTION = "com.belronia.FTPClient.MMSTestActivity";//gui
		public static final String MMS_INTENT_KEY = "com.belronia.FTPClient.MMSTestActivity_Key";
		public static final String TRACEROUTE_INTENT_ACTION = "com.belronia.FTPClient.TraceRouteActivity";
		public static final String TRACEROUTE_INTENT_KEY = "com.belronia.FTPClient.TraceRouteActivity_Key";
		public static final String PING_INTENT_ACTION = "com.belronia.FTPClient.PingTestActivity";
		public static final String PING_INTENT_KEY = "com.belronia.FTPClient.PingTestActivity_Key";
		public static final String WIFI_INTENT_ACTION = "com.belronia.FTPClient.WIFIActivity";
		public static final String WIFI_INTENT_KEY = "com.belronia.FTPClient.WIFIActivity_Key";
		public static final String UDP_INTENT_ACTION = "com.belronia.FTPClient.UDPTestActivity";
		public static final String UDP_INTENT_KEY = "com.belronia.FTPClient.UDPTestActivity_Key";	
		public static final String YOUTUBE_ACTION = "com.belronia.FTPClient.YoutubePlayActivity";
		public static final String YOUTUBE_EVENT = "com.belronia.FTPClient.YoutubePlay_Event";	
		public static final String YOUTUBE_KEY = "com.belronia.FTPClient.YoutubePlay_Key";
		public static final String SNS_ACTION = "com.belronia.FTPClient.SnsActivity";
		public static final String SNS_KEY = "com.belronia.FTPClient.SnsActivity_Key";		
		public static final String STREAMING_ACTION = "com.belronia.FTPClient.StreamingActivity"; // HTTP Streaming play
		public static final String STREAMING_KEY = "com.belronia.FTPClient.StreamingActivity_Key"; 
		public static final String HTTP_DIALOG_ACTION = "com.belronia.FTPClient.WebViewActivity"; 
		public static final String HTTP_DIALOG_KEY = "com.belronia.FTPClient.WebViewActivity_Key";
		public static final String HTTP_DOWN_ACTION = "com.belronia.FTPClient.HttpDownActivity"; //  HTTP download
		public static final String HTTP_DOWN_KEY = "com.belronia.FTPClient.HttpDownActivity_Key"; 
		public static final String HTTP_UP_ACTION = "com.belronia.FTPClient.HttpUpActivity"; //  HTTP upload
		public static final String HTTP_UP_KEY = "com.belronia.FTPClient.HttpUpActivity_Key";
		public static final String HTTP_INTENT_ACTION = "com.belronia.FTPClient.WebTestActivity";
		public static final String HTTP_INTENT_KEY = "com.belronia.FTPClient.WebTestActivity_Key";//website
		public static final String BLUETOOTH_INFO_ACTION = "com.belronia.FTPClient.BluetoothInfo";
		public static final String BLUETOOTH_INFO_KEY = "com.belronia.FTPClient.BluetoothInfo_Key";
		public static final String BLUETOOTH_RESTART_ACTION = "com.belronia.BluetoothService_Restart";
		public static final String ADB_PORT_ACTION = "com.belronia.FTPClient.ADB_PORT";		
		public static final String LogTrace_Action = "com.belronia.FTPClient.LogTrace";
		public static final String LogTrace_Key = "com.belronia.FTPClient.LogTrace_key";
	};	
	
	/**
	 * This is a compile-time constant, so code guarded by it is fixed when the using class is
	 * compiled.
	 */
	public static final boolean SUPPORT_LAGENT					= false;
	
	/**
	 * The key texts are final, but the state they name, such as IsDataToggle, CallRecordState,
	 * CSFBState and CSFBDelayTime (default 1000), is mutable and shared.
	 */
	public static String mBluetoothStatus = "";
	public static boolean IsDataToggle = false;
	public static final String DataToggleKey = "DATATOGGLE";
	public static final String CallRecordKey = "CALLRECORD";
	public static int CallRecordState = 0;
	public static final String CSFBStateKey = "CSFBSTATE";
	public static int CSFBState = 0;	
	public static final String CSFBDelayKey = "CSFBDELAY";
	public static int CSFBDelayTime = 1000;		
	
	/* constants for sizeof() */
	public static class Size
	{
		public static final int DOUBLE	= 8;
		public static final int FLOAT	= 4;
		public static final int LONG	= 8;
		public static final int INT		= 4;
		public static final int SHORT	= 2;
		public static final int BYTE	= 1;
	};
}
