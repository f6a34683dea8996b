/*
 * Runs a native traceroute on a worker thread and turns its text output, fed line by line to
 * onDataReceived, into per-hop results posted to an Android Handler. startPlan fills a fresh
 * result table and calls the native Run with the target. When Run returns, stopPlan stops the
 * native side and drops the thread. Parsing keeps state across calls: a started flag, the current
 * hop, the probe index within it, and a scratch record holding the latest domain and IP.
 */
package com.belronia.module;

import android.os.Handler;

public class TraceRoute {

	static{
		System.loadLibrary("traceroute");
	}
	
	public native void Run(byte[] instance);
	public native void Stop();
	
	/**
	 * One probe's outcome. Instances fill the table, indexed by hop number minus one and by probe
	 * order within the hop.
	 */
	public class TraceRouteResult
	{
		public int		hop_index	= 0;		// 경로의(hop)의 순번
		public int		seq_num		= 0;		// 각 Hop의 반복 수행 순번
		public String	domain		= "";		// 각 순번별(Seq_Num) 경로를 거치는 게이타웨이의 도메인명
		public String	ip			= "";		// 각 순번별(Seq_Num) 경로를 거치는 게이타웨이의 IP
		public float	time		= 0.0f;		// 각 순번별(Seq_Num) 응답에 소요된 시간
		// 응답이 실패한 경우 -1
	}
	
	private final int TRACEROUTE_MAX_PROBES_PER_HOP = 5;	
	private final int TRACEROUTE_MAX_HOPS = 50;	
	
	
	/**
	 * Rows are hops 1 to 50 and columns are the first five timing lines of a hop, so the parsing
	 * expects hop numbers and probe counts within these bounds.
	 */
	private TraceRouteResult m_tTraceRouteResult[][] = new TraceRouteResult[TRACEROUTE_MAX_HOPS][TRACEROUTE_MAX_PROBES_PER_HOP];

	/**
	 * Carries the current hop's number, domain and IP across separate lines until a timing line
	 * copies them into the table.
	 */
	private TraceRouteResult m_tCurTraceRouteResult;

	private volatile Thread mTraceRouteTread = null;
	private Handler mHandler = null;
	private String m_strHostIp = "";
	private int m_nHopRepeatCnt = 0;
	
	private boolean m_bIsTracerouteStarted = false;
	
	private int m_nHopIndex = 0;
	private int m_nHopResultIndex = 0;

	private int m_nUrlSeqNum = 0;
	 	
	public TraceRoute(Handler handler) {
		m_tCurTraceRouteResult = new TraceRouteResult();
		mHandler = handler;
	}
	
	public void setHopRepeatCount(String strHostIp, int nHopRepeatCnt)
	{
		m_strHostIp = strHostIp;
		m_nHopRepeatCnt = nHopRepeatCnt;
	}
	
	public void startPlan(final String target, int m_urlSeqNum) {
		m_nUrlSeqNum = m_urlSeqNum;
		mTraceRouteTread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					for (int i = 0; i < TRACEROUTE_MAX_HOPS; i++) {
						for (int k = 0; k < TRACEROUTE_MAX_PROBES_PER_HOP; k++) {
							// New objects on each run, so no values from an earlier trace stay in
							// the table.
							m_tTraceRouteResult[i][k] = new TraceRouteResult();
						}												
					}					
					
					Run(target.getBytes());				
				} 
				catch (Exception e) {
					e.printStackTrace();
				}
				
				// Reached whether Run returns or throws, so the native side is stopped and the
				// thread reference cleared in both cases.
				stopPlan();
			}
		});

		mTraceRouteTread.start();
	}

	public void stopPlan() {
		Stop();

		// A local copy of the volatile field, so the null check and the interrupt act on the same
		// thread even if another call clears the field.
		Thread thread = mTraceRouteTread;
		if (thread != null) {
			thread.interrupt();
			mTraceRouteTread = null;
		}

	}

	public void onDataReceived(byte[] buffer) {
		if (buffer != null) {														
			parseTracerouteMsg(buffer);
		}
	}

	// 네이티브 traceroute 출력을 한 줄씩 파싱:
	// hop 번호, "도메인 (IP)", 각 응답의 시간("...ms") 또는 "*", 종료 시 "#E:END:..."
	private void parseTracerouteMsg(byte[] buffer) {
		// The unparsed text is sent as MESSAGE_TRACEROUTE_PRINT_MSG for every buffer, including
		// lines that were ignored.
		String msg_org = Utils.bytesToString(buffer);
		String msg_read = msg_org;

		ExLog.d("result : " + msg_read);		

		// Until this header arrives, the only line handled is the end marker, in the last branch.
		if (msg_read.startsWith("traceroute to ")) {
			m_bIsTracerouteStarted = true;

			// traceroute 시작
			Utils.SendToHandler(mHandler, Global.MESSAGE_TRACEROUTE_START);
		}
		else if (m_bIsTracerouteStarted) {
			msg_read = msg_read.trim();
			if (!msg_read.equals("")) {
				int hopIndex = 0;
				try {
					// A line that is not a bare number throws here and leaves hopIndex at 0, which
					// sends the line on to the branches below.
					hopIndex = Integer.parseInt(msg_read);
				} catch (Exception e) {
					e.printStackTrace();
				}
														
				if (hopIndex > 0) {					

					m_nHopIndex = hopIndex;
					m_nHopResultIndex = 0;

					m_tCurTraceRouteResult.hop_index = m_nHopIndex;
					m_tCurTraceRouteResult.domain = "";
					m_tCurTraceRouteResult.ip = "";
				}
				else if (msg_read.contains("(")) {
					int nFirstIdx = msg_read.indexOf("(");
					int nLastIdx = msg_read.indexOf(")");

					String domain = msg_read.substring(0, nFirstIdx - 1);
					String ip = msg_read.substring(nFirstIdx + 1, nLastIdx);
				
					m_tCurTraceRouteResult.domain = domain;
					m_tCurTraceRouteResult.ip = ip;
				}
				else if (msg_read.equals("*") || msg_read.indexOf("ms") >= 0) {
					if (msg_read.equals("*")) {
						m_tCurTraceRouteResult.time = -1.0f;
					}
					else {
						// "12.5 ms" becomes "12.5 ", which Float.parseFloat accepts because it
						// ignores surrounding whitespace, giving 12.5.
						msg_read = msg_read.substring(0, msg_read.indexOf("ms"));
						m_tCurTraceRouteResult.time = Float.parseFloat(msg_read);
					}					
					
					m_tTraceRouteResult[m_nHopIndex - 1][m_nHopResultIndex].hop_index = m_tCurTraceRouteResult.hop_index;
					m_tTraceRouteResult[m_nHopIndex - 1][m_nHopResultIndex].seq_num = m_nHopResultIndex;
					m_tTraceRouteResult[m_nHopIndex - 1][m_nHopResultIndex].domain = m_tCurTraceRouteResult.domain;
					m_tTraceRouteResult[m_nHopIndex - 1][m_nHopResultIndex].ip = m_tCurTraceRouteResult.ip;
					m_tTraceRouteResult[m_nHopIndex - 1][m_nHopResultIndex].time = m_tCurTraceRouteResult.time;
				
					ExLog.d("m_tTraceRouteResult[" + (m_nHopIndex - 1) + "][" + m_nHopResultIndex + "].hop_index : " + m_tCurTraceRouteResult.hop_index);
					ExLog.d("m_tTraceRouteResult[" + (m_nHopIndex - 1) + "][" + m_nHopResultIndex + "].domain : " + m_tCurTraceRouteResult.domain);
					ExLog.d("m_tTraceRouteResult[" + (m_nHopIndex - 1) + "][" + m_nHopResultIndex + "].ip : " + m_tCurTraceRouteResult.ip);
					ExLog.d("m_tTraceRouteResult[" + (m_nHopIndex - 1) + "][" + m_nHopResultIndex + "].time : " + m_tCurTraceRouteResult.time);
					ExLog.d("====================================");
				
					String hopResult = String.valueOf(m_nUrlSeqNum) + "|" + String.valueOf(m_tTraceRouteResult[m_nHopIndex - 1][m_nHopResultIndex].hop_index) + "|";
					hopResult += String.valueOf(m_tTraceRouteResult[m_nHopIndex - 1][m_nHopResultIndex].seq_num) + "|";
					hopResult += m_tTraceRouteResult[m_nHopIndex - 1][m_nHopResultIndex].domain + "|";
					hopResult += m_tTraceRouteResult[m_nHopIndex - 1][m_nHopResultIndex].ip + "|";
					hopResult += String.valueOf(m_tTraceRouteResult[m_nHopIndex - 1][m_nHopResultIndex].time);
				
					// hop 응답 결과
					Utils.SendToHandler(mHandler,
							Global.MESSAGE_TRACEROUTE_TEST_EVENT, "message_read_data", hopResult);
					// The next timing line of this hop gets the next column. A new hop number
					// resets the column to 0.
					m_nHopResultIndex++;
				}
				else if (msg_read.startsWith("#E:END:"))
				{
					// Everything after the marker is passed on unparsed as the final result.
					String endResult = msg_read.substring("#E:END:".length());
					ExLog.d("TEST END : " + endResult);
					// traceroute 종료
					Utils.SendToHandler(mHandler,
							Global.MESSAGE_TRACEROUTE_RESULT, "message_read_data", endResult);
				}
			}
		}
		else {
			msg_read = msg_read.trim();
			if (msg_read.startsWith("#E:END:"))
			{
				String endResult = msg_read.substring("#E:END:".length());
				ExLog.d("TEST END : " + endResult);
				Utils.SendToHandler(mHandler,
					Global.MESSAGE_TRACEROUTE_RESULT, "message_read_data", endResult);
			}
		}

		// 수신한 원본 출력
		Utils.SendToHandler(mHandler, Global.MESSAGE_TRACEROUTE_PRINT_MSG,
				"message_read_data", msg_org);
	}
}
