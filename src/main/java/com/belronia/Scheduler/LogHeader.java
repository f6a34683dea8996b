/*
 * Declares integer code tables for FTP events, FTP states, user measurement commands and
 * application types, together with plain field holders for per-call results, status counters, a
 * measurement summary with per-session load figures, and small log records keyed by a header. None
 * of the types has methods, so filling, sizing and reading the fields is left to the code that
 * uses them. Every field starts at zero, false or null.
 */
package com.belronia.Scheduler;

/**
 * Field-only record types and code tables for the scheduler log. Their fields have package access,
 * so only code in com.belronia.Scheduler can read or set them.
 */
public class LogHeader {


	/**
	 * Event codes share the 0x0401 prefix and run without gaps from None to DataProgressOK; MAX is
	 * one past the last, so valid codes satisfy None <= code < MAX.
	 */
	public static class FTP_EVENT {
		/**
		 * The requests RouteConfig to Abort take low values 1 to 9, and their replies follow in
		 * the same order, two each: the OK code is 0x04010008 plus twice the request's low value
		 * and FAIL is one more, e.g. Connect (2) gives ConnectOK 0x0401000c and ConnectFAIL
		 * 0x0401000d.
		 */
		static public int None = 0x04010000, RouteConfig = 0x04010001, Connect = 0x04010002, Cwd = 0x04010003, 
				TypeSet = 0x04010004, Size = 0x04010005, Get = 0x04010006, Put = 0x04010007, Quit = 0x04010008,
				Abort = 0x04010009,

				RouteConfigOK = 0x0401000a, RouteConfigFAIL = 0x0401000b, ConnectOK = 0x0401000c,
				ConnectFAIL = 0x0401000d, CwdOK = 0x0401000e, CwdFAIL = 0x0401000f, TypeSetOK = 0x04010010, 
				TypeSetFAIL = 0x04010011, SizeOK = 0x04010012, SizeFAIL = 0x04010013, GetOK = 0x04010014,
				GetFAIL = 0x04010015, PutOK = 0x04010016, PutFAIL = 0x04010017, QuitOK = 0x04010018, 
				QuitFAIL = 0x04010019, AbortOK = 0x0401001a, AbortFAIL = 0x0401001b,

				SessionConnected = 0x0401001c, SessionClosed = 0x0401001d, DataStart = 0x0401001e, 
				DataEndOK = 0x0401001f, DataEndFail = 0x04010020, DataProgressOK = 0x04010021,
				MAX = 0x04010022;
	}



	public static class FTP_CALL_RESULT { // Download/Upload single result
		int call_index = 0;
		byte dir = 0;
		int result = 0;
		int ppp_reason = 0;
		int app_reason = 0;
		int total_time = 0;
		/**
		 * Sizes and times here are ints, so no value above 2147483647 can be held.
		 */
		int total_rx_size = 0;
		int total_tx_size = 0;
		int filesize = 0;
		int time_front_idle = 0;
		int time_pppsetup = 0;
		int time_appsetup = 0;
		int time_setup = 0;
		int time_traffic = 0;
		int time_ppp_dial = 0;
		int time_ppp_lcp = 0;
		int time_ppp_auth = 0;
		int time_ppp_ipcp = 0;
		int time_ftp_connect = 0;
		int time_ftp_login = 0;
		int time_ftp_loadcmd = 0;
		int time_ftp_load = 0;
	};

	//Whole data, instaneous rate
	public static class FTP_CALL_INFO {                   // Summary for RMA measurement
		byte dir = 0;
		int app_callcnt_rx_sucess = 0;
		int app_callcnt_tx_sucess = 0;
		double app_total_mean_rx_throughput_STI = 0;
		double app_total_mean_tx_throughput_STI = 0;
		double app_total_mean_rx_throughput = 0;
		double app_total_mean_tx_throughput = 0;
		int app_total_time = 0;
		int app_inst_time = 0;
		int ppp_total_time = 0;
		int ppp_inst_time = 0;
		int ftp_file_size = 0;
		int app_rx_total_size = 0;
		int app_tx_total_size = 0;
		int app_rx_inst_size = 0;
		int app_tx_inst_size = 0;
		int ppp_rx_total_size = 0;
		int ppp_tx_total_size = 0;
		int ppp_rx_inst_size = 0;
		int ppp_tx_inst_size = 0;
		int ip_rx_total_size = 0;
		int ip_tx_total_size = 0;
		int ip_rx_inst_size = 0;
		int ip_tx_inst_size = 0;
		int tcp_rx_total_size = 0;
		int tcp_tx_total_size = 0;
		int tcp_rx_inst_size = 0;
		int tcp_tx_inst_size = 0;
		int udp_rx_total_size = 0;
		int udp_tx_total_size = 0;
		int udp_rx_inst_size = 0;
		int udp_tx_inst_size = 0;

		/////////////////////////////////////////////////////////////////

		short session_count = 0;
		/**
		 * These counts are shorts and wrap past 32767.
		 */
		short trans_session_count = 0;
		short trans_loading_session_count = 0;
		short trans_repeat_count = 0;
		short trans_repeat_sum_count = 0;

		/**
		 * Starts null; nothing in the type ties its length to session_count, so code that changes
		 * one must change the other.
		 */
		FTP_SESSION[] session; //new session_count
	};

	public static class FTP_SESSION {
		boolean bEnd = false; 
		boolean bLoad = false;
		int sum_load_count = 0;
		int sum_load_time = 0;
		int sum_load_rx_size = 0;
		int sum_load_tx_size = 0;
		int current_load_time = 0;
		int current_inst_time = 0;
		int current_load_rx_size = 0;
		int current_load_tx_size = 0;
		int current_inst_rx_size = 0;
		int current_inst_tx_size = 0;
	};

	/////////////////////////////////////////////////////////////////

	public static class FTP_CALL_STATUS {                 // Call status
		byte dir = 0;
		int app_state = 0;
		int ras_state = 0;
		/**
		 * The callcnt_ fields count calls by outcome and the failcnt_ fields count failures by the
		 * step that failed.
		 */
		int callcnt_try = 0;
		int callcnt_total = 0;
		int callcnt_fail = 0;
		int callcnt_drop = 0;
		int callcnt_pending = 0;
		int callcnt_complete = 0;
		int callcnt_incomplete = 0;
		int callcnt_endbyuser = 0;
		int callcnt_etc = 0;
		int failcnt_lcp = 0;
		int failcnt_modem = 0;
		int failcnt_dial = 0;
		int failcnt_auth = 0;
		int failcnt_ipcp = 0;
		int failcnt_ftp_conn = 0;
		int failcnt_ftp_login = 0;
		int failcnt_ftp_load = 0;
		int failcnt_etc = 0;
		int time_front_idle = 0;
		int time_pppsetup = 0;
		int time_appsetup = 0;
		int time_setup = 0;
		int time_idle = 0;
		int time_traffic = 0;
		int app_total_time = 0;
		int app_inst_time = 0;
		int app_rx_total_size = 0;
		int app_tx_total_size = 0;
		int app_rx_inst_size = 0;
		int app_tx_inst_size = 0;
		/**
		 * Both address arrays stay null until set, so readers must handle null.
		 */
		byte[] ipaddr_ue = null;
		byte[] ipaddr_nw = null;
	};

	public static class FTP_CALL_START {
		byte dir = 0;
		int call_index;
	};

	/**
	 * Matches FTP_CALL_START field for field, so one call's start and end can be recorded under
	 * the same call_index.
	 */
	public static class FTP_CALL_END {
		byte dir = 0;
		int call_index;
	};


	static public class FTP_CALL_EVENT {
		int call_index;
		int state;
		int event;
	};

	public static class MEASURE_EVENT_USERCMD {
		/**
		 * Codes run 0 to 9 and MAX (10) is one past START_FAIL, so MAX can size an array indexed
		 * by code.
		 */
		static public int NONE = 0, STARTED = 1, STOPPED = 2, PAUSED = 3, RESUMED = 4,
				STARTED_ALL = 5, STOPPED_ALL = 6, 
				PAUSED_ALL = 7, RESUMED_ALL = 8, START_FAIL = 9, MAX = 10;
	}

	// CMD/RSP Header
	public static class Header {
		int code;
		long timestamp;
		int length;
	}

	/**
	 * LogF01F and LogF013 have identical fields and differ only by class name.
	 */
	public static class LogF01F {
		byte user_code;
		int event; // additional information
	}

	public static class LogF013 {
		byte user_code;
		int event; // additional information
	}


	/**
	 * LogF0AA through LogF0B1 share the same three fields, so they can be filled the same way.
	 */
	public static class LogF0AA {
		byte user_code;
		byte user_code_ext;
		int tick;
	}

	public static class LogF0AC {
		byte user_code;
		byte user_code_ext;
		int tick;
	}

	public static class LogF0AD {
		byte user_code;
		byte user_code_ext;
		int tick;
	}


	public static class LogF0AE {
		byte user_code;
		byte user_code_ext;
		int tick;
	}

	public static class LogF0B0 {
		byte user_code;
		byte user_code_ext;
		int tick;
	}
	public static class LogF0B1 {
		byte user_code;
		byte user_code_ext;
		int tick;
	}



	public static class FTP_STATE {
		/**
		 * States run 0 to 8 and MAX (9) is one past TRAFFIC, the same exclusive-bound pattern as
		 * the other tables.
		 */
		static public int None = 0, 
				PrevMeasure = 1, 
				PostMeasure = 2, 
				START = 3, 
				RESULT = 4,
				IDLE = 5, 
				SETUP_PPP = 6,
				SETUP_FTP = 7,
				TRAFFIC = 8,
				MAX = 9;

	}




	public static class APP_TYPE {
		/**
		 * Unlike the other tables these codes are final and have no MAX entry.
		 */
		public static final int PPP = 0, PING = 1, FTP = 2, TFTP = 3, HTTP = 4, MPEG = 5, VOD = 6, EMAIL = 7, UDP = 8;
	}




}
