/*
 * Measures round-trip times to one destination by sending numbered echo requests over a single
 * socket opened through Android's Os layer and matching each reply to its request by sequence
 * number. The constructor copies PingOptions and prebuilds an ICMP or ICMPv6 echo packet. run()
 * then opens an ICMP, TCP or UDP socket according to the ping type, alternates scheduled sends
 * with 1 ms polls for replies, and reports each send, reply, timeout and error to the
 * PingListener. Per-request send ticks, receive ticks and round-trip times are kept in parallel
 * lists, and refresh_stat and refresh_timeout rebuild the shared PingStatistics from them before
 * each report. setStop and setPause set flags that the loop checks on every pass.
 */
package com.belronia.module.ping;

import android.net.Network;
import android.os.Build;
import android.os.SystemClock;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructPollfd;
import android.util.Log;

import com.belronia.module.Global;
import com.belronia.types.TAccum;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;

public class Ping implements Runnable {
	private final static String TAG = "Ping";
	/**
	 * Falls back to 1 when the platform constant reads 0, so that poll() is still asked for
	 * readable events.
	 */
	protected final static short POLLIN = (short) (OsConstants.POLLIN == 0 ? 1 : OsConstants.POLLIN);
	/**
	 * Passed as the recvfrom flags so that a read returns at once instead of blocking.
	 */
	private static final int MSG_DONTWAIT = 0x40;
	/**
	 * Written into the IP_TOS socket option by setLowDelay.
	 */
	private static final int IPTOS_LOWDELAY = 0x10;
	
	private final PingListener mListener;
	
	/**
	 * The defaults here and below are overwritten by the constructor from PingOptions.
	 */
	private int m_timeout_msec = 1000; // ms   
	private int m_interval_msec = 100 ; // ms 
	/**
	 * Number of requests to send; it ends a run only when b_niaudpecho is false, since the UDP
	 * echo mode stops on traffictime_msec instead.
	 */
	private int mCount = DEFAULT_COUNT;
	public final static int DEFAULT_COUNT = 5;
	
	private int mSendByte;
	private int ping_type = 0;
	/**
	 * Static, so every Ping instance shares one port and each constructor overwrites it.
	 */
	private static int server_port;
	/**
	 * Run time limit in ms: in UDP echo mode it always ends the run (200 ms early), otherwise it
	 * applies only once mCount requests are sent and only when positive.
	 */
	private int traffictime_msec = 0;
	
	private final InetAddress mDest;
	private Network mNetwork;
	private PingEchoPacketBuilder mEchoPacketBuilder = null;

	private boolean b_should_stop = false;
	private volatile boolean b_pause = false;
	
	/**
	 * Allocated on the first send with the request's length, so a reply longer than the request is
	 * cut to that size.
	 */
	private byte[] rx_buffer = null;
	private boolean b_niaudpecho = false;
	/**
	 * One datagram object, reused for every request in UDP echo mode and refilled by
	 * Prepare_Req_Buffer.
	 */
	PingEchoPacketBuilder.NdmUdpDatagram m_nia_udp_buffer = null;
	
	/**
	 * elapsedRealtime tick of the next allowed send; 0 means no send is scheduled.
	 */
	private long tick_to_send_next = 0;
	/**
	 * Counters and round-trip aggregates for one run; run() clears them at its start and passes
	 * them to every listener callback.
	 */
	public class PingStatistics {
		public int cnt_tx;
		public int cnt_rx;
		public int cnt_loss;
		public int cnt_timeout;
		/**
		 * Collects each accepted round-trip time through Add; its count, last, min, max, average
		 * and sum are handed to the listener.
		 */
		public TAccum rtt;
		public double rtt_dev;
		
		public long tick_start;
		public long tick_end;		
		
		PingStatistics() {
			rtt = new TAccum();
			Clear();
		}
		
		public void Clear() {
			cnt_tx = 0;
			cnt_rx = 0;
			cnt_loss = 0;
			cnt_timeout = 0;
			
			rtt.Clear();
			rtt_dev = 0;
			
			tick_start = 0L;
			tick_end = 0L;
			
		}
	}
	private PingStatistics m_stat = new PingStatistics();

	public interface PingListener {
		/**
		 * Sequence numbers passed to these callbacks are zero-based request indexes, while the
		 * packets carry index + 1.
		 */
		void OnPing_TxDone(int pingseq, long msecTick);
		void onPing_Response(int seq, int bytes, long msec_rtt, boolean b_loss, boolean b_late_arrival, int stat_txCnt, int stat_rxCnt, int stat_timeoutCnt, long stat_rttCnt, double stat_rttLast,double stat_rttMin,double stat_rttMax,double stat_rttAvg,double stat_rttSum);
		void OnPing_ResponseTimeout(int seq,
				long msec_tx, long msec_actual_timeout,
				int stat_txCnt, int stat_rxCnt, int stat_timeoutCnt
				);
		void onPingFinish(int stat_txCnt, int stat_rxCnt, int stat_timeoutCnt, int stat_lossCnt, double stat_rttMin, double stat_rttAvg, double stat_rttMax, double stat_rttDeviation, long tick_start_msec, long tick_end_msec);

		void onPingException(Exception e, int seq);		

		void On_LogTrace(String str);		
	}
	/**
	 * Option values are read once here; the echo packet and its random payload are fixed from this
	 * point on.
	 */
	public Ping(final InetAddress dest, final PingOptions opt, PingListener listener) {
		this.mDest = dest;
		this.mListener = Objects.requireNonNull(listener);
		
		ping_type = opt.getPingType();
		b_niaudpecho = opt.b_niaudpecho;
		traffictime_msec = opt.traffictime_msec;
		server_port = opt.getServer_port();
		mCount = opt.getCount();
		mSendByte = opt.getSendByte();
		m_timeout_msec = opt.getTimeoutMillis();
		m_interval_msec = opt.getTimeInterval();
		
		final String TAG2 = TAG;
		final int LOGLEVEL = 3;
		LogTrace(LOGLEVEL, TAG2, "ping_type="+ping_type+", server_port="+server_port+", count="+mCount+", interval_msec="+m_interval_msec+", SendByte="+mSendByte+", timeout_msec="+m_timeout_msec+", niaudpecho="+b_niaudpecho+", traffictime_msec="+traffictime_msec);
				
		//PingType가 Ping이면 server_port=7로
		if (ping_type == 0 && server_port != 7) {
			LogTrace(LOGLEVEL, TAG2, "changing server_port : "+server_port+" -> 7");
			server_port = 7;
		}
		
		//생성자에 ICMP ECHO(0x08) 또는 ICMPv6 ECHO(0x80)로 패킷 만들어 놓음
	    final byte type = (dest instanceof Inet6Address) ? (byte) 0x80 : (byte) 0x08;
	    // Payload length equals mSendByte, because every generated character is a single ASCII
	    // byte.
	    final byte[] payload = randomPayload(mSendByte).getBytes();
	    mEchoPacketBuilder = new PingEchoPacketBuilder(type, payload);
	    
	    // An unsupported type is only logged; run() then handles it like type 0 with an ICMP
	    // datagram socket.
	    if (ping_type < 0 || 3 < ping_type) {
			LogTrace(LOGLEVEL, TAG2, "지원하지 않는 ping type : "+ping_type);
		}
	}
	
	/**
	 * Each character is 97 plus a value from 0 to 24, so only 'a' through 'y' appear; a size of 0
	 * or less gives an empty string.
	 */
	public String randomPayload(final int size){
		Random random = new Random();
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < size; i++){
			sb.append((char)(random.nextInt(25) + 97));
		}
		return sb.toString();
	}
	   
	/**
	 * Zero is accepted; the value is both the reply deadline and the limit used when counting
	 * timeouts.
	 */
	public void setTimeoutMs(final int timeout) {
	    if (timeout < 0) {
	        throw new IllegalArgumentException("Timeout must not be negative: " + timeout);
	    }

	    m_timeout_msec = timeout;
	}
	
	public int getTimeoutMs() {
	    return m_timeout_msec;
	}

	public int getDelayMs() {
		return m_interval_msec;
	}
	public void setDelayMs(int delay_msec) {
		m_interval_msec = delay_msec;
	}
	
	public int getCount() {
		return mCount;
	}
	public void setCount(int cnt) {
		mCount = cnt;
	}

	//종료 지시
	public void setStop(boolean StopYes) {
		// The loop still waits until no reply is outstanding before it leaves, so outstanding
		// replies are still received or timed out.
		b_should_stop = StopYes;
		final String TAG2 = TAG;
		final int LOGLEVEL = 3;
		LogTrace(LOGLEVEL, TAG2, "setStop("+StopYes+")");
	}
	
	//일시정지 지시: 송신을 보류하고, 해제되면 이어서 보낸다
	public void setPause(boolean PauseYes) {
		// Only sending is held back; replies and timeouts for requests already sent are still
		// processed.
		b_pause = PauseYes;
	}

	public int getSendByte() {
		return mSendByte;
	}
	/**
	 * The echo payload is built in the constructor, so a value set here changes what getSendByte
	 * returns but not the packet that run() sends.
	 */
	public Ping setSendByte(int sendByte){
		mSendByte = sendByte;
		return this;
	}
	
	public Network getNetwork() {
	    return mNetwork;
	}
	/**
	 * Must be set before run(), which binds the new socket to this network when it is not null.
	 */
	public void setNetwork(Network network) {
	    mNetwork = network;
	}
	
	@Override
	public void run() { 	
		// Restarts the statistics and the clock, so a second run() reports only its own requests.
		m_stat.Clear();
		m_stat.tick_start = SystemClock.elapsedRealtime();
		
		int domain; //AF_INET AF_INET6
		int protocol;
		int sock_type; //DGRAM 비연결 STREAM 연결
		// Type 1 maps to TCP stream and type 2 to UDP datagram; every other type uses an ICMP or
		// ICMPv6 datagram socket.
		if (mDest instanceof Inet6Address) {
	 	    domain = OsConstants.AF_INET6;
	 	    if (ping_type == 0) {
	 	    	protocol = OsConstants.IPPROTO_ICMPV6;
	 	    }else if (ping_type == 1) {
	 	    	protocol = OsConstants.IPPROTO_TCP;
	 	    }else if (ping_type == 2) {
	 	    	protocol = OsConstants.IPPROTO_UDP;
	 	    } else {
	 	    	protocol = OsConstants.IPPROTO_ICMPV6;
	 	    }
	 	    if (ping_type == 0) {
	 	    	sock_type = OsConstants.SOCK_DGRAM;
	 	    }else if (ping_type == 1) {
	 	    	sock_type = OsConstants.SOCK_STREAM;
	 	    }else if (ping_type == 2) {
	 	    	sock_type = OsConstants.SOCK_DGRAM;
	 	    }else{
	 	    	sock_type = OsConstants.SOCK_DGRAM;
	 	    }
	 	} else {
		    domain = OsConstants.AF_INET;	
	 	    if (ping_type == 0) {
	 	    	protocol = OsConstants.IPPROTO_ICMP;
	 	    }else if (ping_type == 1) {
	 	    	protocol = OsConstants.IPPROTO_TCP;
	 	    }else if (ping_type == 2) {
	 	    	protocol = OsConstants.IPPROTO_UDP;
	 	    } else {
	 	    	protocol = OsConstants.IPPROTO_ICMP;
	 	    }
	 	    if (ping_type == 0) {
	 	    	sock_type = OsConstants.SOCK_DGRAM;
	 	    }else if (ping_type == 1) {
	 	    	sock_type = OsConstants.SOCK_STREAM;
	 	    }else if (ping_type == 2) {
	 	    	sock_type = OsConstants.SOCK_DGRAM;
	 	    }else{
	 	    	sock_type = OsConstants.SOCK_DGRAM;
	 	    }
	 	}
	 	
		FileDescriptor fd;
		try {
            fd = Os.socket(domain, sock_type, protocol);
            if(!fd.valid()){
            	mListener.onPingException(new IOException("Invalid FD " + fd.toString()), 0);
                return;
            }
            
            try {
	            // Binding and setting the TOS happen before any connect or send, so all traffic
	            // leaves through the chosen network.
	            if(mNetwork != null) mNetwork.bindSocket(fd);
	            setLowDelay(fd);
	            
	            final String TAG2 = TAG;
	    		final int LOGLEVEL = 3;
	            // A failed connect is only logged; the loop still runs, and its sends then fail
	            // and are reported per request.
	            if (sock_type == OsConstants.SOCK_STREAM) {
	            	try {
	                	LogTrace(LOGLEVEL, TAG2, "connect - trying... to port "+server_port);
	            		Os.connect(fd, mDest, server_port);
	                	LogTrace(LOGLEVEL, TAG2, "connect - done");
	            	}catch (ErrnoException e) {
	                	LogTrace(LOGLEVEL, TAG2, "connect - ErrnoException : "+e.toString());
	            	}catch (SocketException e) {
	                	LogTrace(LOGLEVEL, TAG2, "connect - SocketException : "+e.toString());
	            	}
	            }
	
	            // One descriptor watched for readability; revents is cleared by hand after each
	            // read.
	            StructPollfd pollfd = new StructPollfd();
	            pollfd.fd = fd;
	            pollfd.events = (short) POLLIN;
	            StructPollfd[] polls = new StructPollfd[] {pollfd};
	
	            // Parallel lists indexed by zero-based request index; an entry of -1 marks a reply
	            // that has not arrived.
	            List<Long> list_tick_tx = new ArrayList<>();
	            List<Long> list_tick_rx = new ArrayList<>();
	            List<Long> list_rtt = new ArrayList<>();
	        	
	        	// Number of sent requests still waiting for a reply or a timeout; a new send is
	        	// held back while it is above 0.
	        	int rx_wait_cnt = 0;
	    		int pingSeq = 0;
	    		tick_to_send_next = 0L;
	    		long tx_sent_tick = 0;
	    		// When no reply is outstanding poll() is skipped, so the loop's only pause is
	    		// Thread.sleep(0).
	    		while(true) {
	    			try {
	    				Thread.sleep(0);
	    			}catch(InterruptedException e) {
	    				
	    			}
	    			
	    			try {
						final long tick_cur = SystemClock.elapsedRealtime();
	    			
						//############## TX ##############
						if (m_stat.cnt_tx == 0) {
						    // Before the first send the schedule is reset to now on every pass, so
						    // the first request goes out as soon as the run is not paused.
						    Set_tick_to_send_next(tick_cur, "1");
							ByteBuffer otherBuffer = Prepare_Req_Buffer(pingSeq+1);
							if(rx_buffer == null) {
						    	rx_buffer = new byte[otherBuffer.limit()];
							}
						}
	
	    				// Sends only when not paused and a positive scheduled tick has been
	    				// reached.
	    				if (!b_pause && 0 < tick_to_send_next && tick_to_send_next <= tick_cur) {
	    					if (m_stat.cnt_tx > 0 && rx_wait_cnt > 0) { //이전 ping request에 대한 rx가 아직 도착하지 않았다면...일단 보류
	    						// When count mode has sent all mCount requests, the schedule drops
	    						// to 0 and nothing more is sent; otherwise the send is retried one
	    						// interval later.
	    						Set_tick_to_send_next( (b_niaudpecho==false && m_stat.cnt_tx >= mCount ? 0 : SystemClock.elapsedRealtime() + m_interval_msec), "2");
	    					}else {
	    						// pingSeq becomes the index of the request being sent and later
	    						// marks which replies are current.
	    						pingSeq = m_stat.cnt_tx;
	        					int pingSeq1 = pingSeq + 1;
	        					final String msg1 = "Ping #" + pingSeq1;
	        					ByteBuffer requestBuffer = Prepare_Req_Buffer(pingSeq1);
	    						
	        					LogTrace(LOGLEVEL, TAG2, msg1+" - send");
	        			        if (b_niaudpecho && m_stat.cnt_tx == 0) {
	        			        	sendto(fd, Prepare_Req_Buffer(0));
	        			        	// 공유 버퍼가 덮어써졌으므로 요청 패킷을 다시 만든다
	        			        	requestBuffer = Prepare_Req_Buffer(pingSeq1);
	        			        }
	            		        
	            				// A negative return counts as a failed send: it neither advances
	            				// cnt_tx nor adds list entries, so the same index is retried on
	            				// the next send.
	            				final int datagram = sendto(fd, requestBuffer);
	    						if (datagram >= 0) {
	    							m_stat.cnt_tx++;
	    							++rx_wait_cnt;
	    							final long tick_tx = SystemClock.elapsedRealtime();
									list_tick_tx.add(tick_tx);
	    							// Placeholders of -1 keep the three lists the same length as
	    							// the number of requests sent.
	    							list_tick_rx.add((long)-1);
	    							list_rtt.add((long)-1);
	    								
	        						mListener.OnPing_TxDone(m_stat.cnt_tx-1, tick_tx);
	    						}else {
	        						mListener.onPingException(new IOException(msg1+" - send failed"), pingSeq);
	    						}
	    						
	    						tx_sent_tick = SystemClock.elapsedRealtime();
	    						// Example with interval 100 and mCount 5: after the fifth send
	    						// count mode schedules 0, while UDP echo mode keeps sending every
	    						// 100 ms.
	    						Set_tick_to_send_next( (b_niaudpecho==false && m_stat.cnt_tx >= mCount ? 0 : tx_sent_tick + m_interval_msec), "3");
							}
	    				}
	    			
	    				//############## RX ##############
	    				if (m_stat.cnt_tx > m_stat.cnt_rx) {
			    			// Waits at most 1 ms, so each pass returns quickly to check sending
			    			// and stopping.
			    			int readableOrTimeOut = poll(polls, 1);
							
							if (readableOrTimeOut < 0) {
								mListener.onPingException(new IOException("Ping #? - poll() failed"), pingSeq);
								break;
							}else if (pollfd.revents == POLLIN) { //Poll 성공
								pollfd.revents = 0; //clear
					            
								long icmpSeq = -1;
								boolean b_late = false;
								boolean b_loss = false;
								long rtt = -1;
			
				    			// A zero-byte or failed read still reaches onPing_Response below
				    			// with sequence -1 and rtt -1.
				    			int bytesRead = recvfrom(fd, rx_buffer);
				    			if (bytesRead > 0) {
				    				m_stat.cnt_rx++;
									
									final long tick_now = SystemClock.elapsedRealtime();
									if (b_niaudpecho) {
				    	    			// In UDP echo mode the first four bytes hold the id; only
				    	    			// its low 16 bits survive the short cast, and one is
				    	    			// subtracted to make it an index.
				    	    			icmpSeq = (short)( (rx_buffer[0]<<24) | (rx_buffer[1]<<16) | (rx_buffer[2]<<8) | (rx_buffer[3]&0xFF) )-1;
									}else {
					    				// Bytes 6 and 7 of the echo reply hold the sequence
					    				// number, big-endian; reply sequence 3 becomes index 2.
					    				icmpSeq = (short)( (rx_buffer[6]<<8) | (rx_buffer[7]&0xFF) )-1; 
									}
	
									// Example: after request index 2 is sent, a reply for index 1
									// is discarded and uncounted, and no response is reported for
									// it.
									if (pingSeq > icmpSeq) {
										m_stat.cnt_rx--;
										b_loss = true; //짤라줌.
									}else if (0 <= icmpSeq && icmpSeq < list_tick_tx.size()) {
					    				long tick_sent_by_pingSeq = list_tick_tx.get((int)icmpSeq);
					    				rtt = calcLatency(tick_sent_by_pingSeq, tick_now);
										list_tick_rx.set((int)icmpSeq, tick_now);
										list_rtt.set((int)icmpSeq, rtt);
									}
									// A dropped late reply's request was already given up by its
									// timeout, so only a current reply ends the wait.
									if (!b_loss && rx_wait_cnt > 0) rx_wait_cnt--;
									
									if (!b_loss) {
						    			// Example with a 1000 ms timeout: an rtt of 1000 or more
						    			// is late, 0 to 999 is in time, and -1 falls to the weird
						    			// branch.
						    			if (m_timeout_msec <= rtt) {
											b_late = true;
											LogTrace(LOGLEVEL, TAG2, "Ping #" + (icmpSeq+1) + " - recv" + " - msec=" + rtt + " (Late Response received)");
										}else {
											if (0 <= rtt && rtt <= m_timeout_msec) {
												LogTrace(LOGLEVEL, TAG2, "Ping #" + (icmpSeq+1) + " - recv" + " - msec=" + rtt + " (In-Time Response received)");
											}else {
												LogTrace(LOGLEVEL, TAG2, "Ping #" + (icmpSeq+1) + " - recv" + " -_msec=" + rtt + " (Weird response time)");
											}
											b_late = false;
										}
					    			}									
				    			}else if (bytesRead < 0) {
				    				LogTrace(LOGLEVEL, TAG2, "Ping #? - recv() return failure: "+bytesRead);
				    			}							
								
				    			if (!b_loss) {
							        refresh_stat(list_rtt);
									refresh_timeout(list_tick_tx, list_tick_rx);
									mListener.onPing_Response(
											(int)icmpSeq, bytesRead, rtt, b_loss, b_late,
											m_stat.cnt_tx, m_stat.cnt_rx, m_stat.cnt_timeout,
											m_stat.rtt.cnt, m_stat.rtt.flast, m_stat.rtt.fmin, m_stat.rtt.fmax, m_stat.rtt.favg, m_stat.rtt.fsum
											);
				    			}
							}else {
		    					// Reached when poll saw no readable reply; only the newest request
		    					// is checked for expiry.
		    					if (rx_wait_cnt > 0) {
		        					//하나이상의 Ping Request에 대하여 정해진 시간내로 Response가 도착하지 않았다는 뜻이다.
									if (1 <= m_stat.cnt_tx && m_stat.cnt_tx <= list_tick_tx.size()) {
										long tick_response_timeout = SystemClock.elapsedRealtime();
										// Example: request sent at tick 5000 with a 1000 ms
										// timeout expires on the first empty poll after tick 6000.
										if (tick_response_timeout - list_tick_tx.get((int)m_stat.cnt_tx-1) > m_timeout_msec) {
			    	    					LogTrace(LOGLEVEL, TAG2, "Timeout 발생 : rx_wait_cnt="+rx_wait_cnt+" -> "+(rx_wait_cnt-1));
	
											refresh_stat(list_rtt);
											refresh_timeout(list_tick_tx, list_tick_rx);
											mListener.OnPing_ResponseTimeout((int)m_stat.cnt_tx-1,
													list_tick_tx.get((int)m_stat.cnt_tx-1),
													tick_response_timeout,
													m_stat.cnt_tx, m_stat.cnt_rx, m_stat.cnt_timeout
													);
	
											rx_wait_cnt--;
											// Once nothing is outstanding, the next send is
											// scheduled one interval after the timeout.
											if (rx_wait_cnt == 0) Set_tick_to_send_next(tick_response_timeout + m_interval_msec, "5");
										}
									}
		    					}
							}
	    				}
	    			} catch (ErrnoException e) {
						mListener.onPingException(e, pingSeq);
						break;
					}
	    			
	    			//############## 종료  ##############
	    			if (!b_should_stop) {
	    				// Count mode stops once all mCount requests are sent and either every
	    				// reply has arrived, the last send is older than the timeout, or the
	    				// traffic time has passed.
	    				if (!b_niaudpecho) {
	    					if (m_stat.cnt_tx >= mCount) {
		    					if (m_stat.cnt_rx >= m_stat.cnt_tx) {
	        						Set_tick_to_send_next(0, "6");
	        						b_should_stop = true;
		    						LogTrace(LOGLEVEL, TAG2, "All Done - tx_cnt="+m_stat.cnt_tx+", rx_cnt="+m_stat.cnt_rx+", rx_wait_cnt="+rx_wait_cnt);
		    					}else if (SystemClock.elapsedRealtime()-tx_sent_tick > m_timeout_msec) {
	    		        			Set_tick_to_send_next(0, "8");
	    		        			b_should_stop = true;
	        		    			LogTrace(LOGLEVEL, TAG2, "All Done - tx_cnt="+m_stat.cnt_tx+", rx_cnt="+m_stat.cnt_rx+", rx_wait_cnt="+rx_wait_cnt);
	    	    				}else if (traffictime_msec > 0 && SystemClock.elapsedRealtime()-m_stat.tick_start > traffictime_msec) {
	    		        			Set_tick_to_send_next(0, "9");
	    		        			b_should_stop = true;
	        		    			LogTrace(LOGLEVEL, TAG2, "All Done - tx_cnt="+m_stat.cnt_tx+", rx_cnt="+m_stat.cnt_rx+", rx_wait_cnt="+rx_wait_cnt);
	    	    				}
	    					}
	    				}else if (SystemClock.elapsedRealtime()-m_stat.tick_start > traffictime_msec-200) {
					        // UDP echo mode stops 200 ms before traffictime_msec; with traffictime
					        // 10000 that is after 9800 ms.
					        Set_tick_to_send_next(0, "7");
					        b_should_stop = true;
	    					LogTrace(LOGLEVEL, TAG2, "All Done - tx_cnt="+m_stat.cnt_tx+", rx_cnt="+m_stat.cnt_rx+", rx_wait_cnt="+rx_wait_cnt);
	    				}
	    			}
	    			// Stopping waits until no reply is outstanding, so a stop requested
	    			// mid-request still lets that request get its reply or its timeout.
	    			if (b_should_stop && rx_wait_cnt <= 0) {
	    				LogTrace(LOGLEVEL, TAG2, "중지 해야 함 -> rx_wait_cnt="+rx_wait_cnt+" -> while 종료");
	    				break;
	    			}
				}
	
				// Also reached after poll failures and errno errors that break out of the loop, so
				// onPingFinish is reported in those cases too.
				m_stat.tick_end = SystemClock.elapsedRealtime();
				refresh_stat(list_rtt);
				refresh_timeout(list_tick_tx, list_tick_rx);	// recounted, so refresh_stat's late replies count once
				mListener.onPingFinish(
						m_stat.cnt_tx, m_stat.cnt_rx, m_stat.cnt_timeout, m_stat.cnt_loss,
						m_stat.rtt.fmin, m_stat.rtt.favg, m_stat.rtt.fmax, m_stat.rtt_dev, 
						m_stat.tick_start, m_stat.tick_end
				);
	
			 	if (sock_type == OsConstants.SOCK_STREAM) {
	            	try {
	                	LogTrace(LOGLEVEL, TAG2, "close - trying...");
	            		Os.close(fd);
	                	LogTrace(LOGLEVEL, TAG2, "close - done");
	            	}catch (ErrnoException e) {
	                	LogTrace(LOGLEVEL, TAG2, "close - ErrnoException : "+e.toString());
	            	}
	            }
				
				list_tick_tx.clear();
				list_tick_rx.clear();
				list_rtt.clear();
            } finally {
            	if (fd.valid()) close(fd);	// a TCP socket is already closed above
            }
		}catch (ErrnoException | IOException e) {
			mListener.onPingException(e, 0);
		}
	}
	
	/**
	 * Both ticks come from elapsedRealtime, so the difference is unaffected by wall-clock changes.
	 */
	protected long calcLatency(long tick_sent_by_pingSeq, long tick_recv_response) {
		return tick_recv_response - tick_sent_by_pingSeq;
	}
	
	/**
	 * The label only identifies the caller in the trace line.
	 */
	protected void Set_tick_to_send_next(long tick_new, String dbg) {
		LogTrace(3, TAG, "tick_to_send_next (by "+dbg+") : "+tick_to_send_next+" -> "+tick_new+" ("+(tick_new-tick_to_send_next)+")");
		tick_to_send_next = tick_new;
	}

	/**
	 * Returns the next request packet for a given sequence; the echo builder is shared, so each
	 * call changes the sequence it holds.
	 */
	protected ByteBuffer Prepare_Req_Buffer(int pingSeq) {
		if (b_niaudpecho) {
			if (m_nia_udp_buffer == null) {
				m_nia_udp_buffer = new PingEchoPacketBuilder.NdmUdpDatagram();
			}
			
	    	long tick_now = System.currentTimeMillis();
		    
	    	m_nia_udp_buffer.id = (int)pingSeq;
	    	// Wall-clock time split into seconds and microseconds: 1234567 ms gives sec 1234 and
	    	// usec 567000.
	    	m_nia_udp_buffer.sec = (int)(tick_now/1000.0);
	    	m_nia_udp_buffer.usec = (int)((tick_now%1000.0))*1000;		
	    	
	    	return ByteBuffer.wrap(m_nia_udp_buffer.toByte());
		}else {
			final PingEchoPacketBuilder packetBuilder = mEchoPacketBuilder;
			packetBuilder.setSequenceNumber((short)pingSeq);
			return packetBuilder.build();
		}
	};	
	
	
	/**
	 * Recounts from zero over the send and receive lists: a request times out when its reply came
	 * more than m_timeout_msec after sending, or when none came and that much time has already
	 * passed.
	 */
	protected void refresh_timeout(List<Long> list_tick_tx, List<Long> list_tick_rx) {
		final long tick_now = SystemClock.elapsedRealtime();
		m_stat.cnt_timeout = 0;
		for (int i = 0; i < list_tick_tx.size() && i < list_tick_rx.size(); i++) {
			final long tick_sent = list_tick_tx.get(i);
			final long tick_rx = list_tick_rx.get(i);
			if (tick_sent > 0 && tick_rx > 0) { //rx응답이 왓슴
				if (tick_rx - tick_sent > m_timeout_msec) {
					m_stat.cnt_timeout++;
				}
			}else if (tick_sent > 0 && tick_rx <= 0) {//응답안옴
				if (tick_now - tick_sent > m_timeout_msec) {
					m_stat.cnt_timeout++;
				}
			}
		}
	};
	/**
	 * Rebuilds the round-trip aggregates and the deviation from the whole list; returns false when
	 * no reply has a positive round-trip time.
	 */
	protected boolean refresh_stat(List<Long> list_rtt) {		
		m_stat.rtt.Clear();
		if (list_rtt.size() < 1) return false;
		double rtt_sum_2 = 0;	// sum of the squares, for the deviation
		for (int i = 0; i < list_rtt.size(); i++) {
			final long rtt = list_rtt.get(i);
			// Placeholders of -1 are skipped, and so is a reply measured at 0 ms.
			if (rtt > 0) {
				m_stat.rtt.Add(rtt);
				rtt_sum_2 += (double) rtt * rtt;
			    if (rtt > m_timeout_msec) {
			    	m_stat.cnt_timeout++;
			    }
			}
		}
		
		if (m_stat.rtt.cnt > 0) {
			m_stat.rtt_dev = calcTimeDev(m_stat.rtt.fsum, rtt_sum_2, (int)m_stat.rtt.cnt);
			return true;
		}else {
			return false;
		}
	};
   
	/**
	 * Population deviation as the square root of the mean square minus the squared mean; for rtts
	 * 10 and 20 the sum is 30, the square sum 500, so sqrt(250 - 225) = 5.0.
	 */
	protected double calcTimeDev(double rtt_accum, double rtt_accum_2, int cnt) {
		if (cnt < 0) return 0;
		try {
			double rtt_mean = rtt_accum/cnt;
			double rtt_mean_2 = rtt_accum_2/cnt;
	    	double stddev = Math.sqrt(rtt_mean_2-rtt_mean*rtt_mean);
	    	// Rounding can make the difference slightly negative, giving NaN, which is reported as
	    	// 0.
	    	if ( Double.isNaN(stddev)) {
	    		stddev = 0;
	    	}
	    	// Rounds to one decimal; Locale.ROOT keeps '.' as the separator so that parseDouble
	    	// can read the text back.
	    	return Double.parseDouble(new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(stddev));
		}catch(Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	/**
	 * Formats a whole millisecond difference through the same one-decimal pattern and returns the
	 * result as a double.
	 */
	protected double calcLatency2(long tick_sent, long tick_recv_response) {
		long msec = tick_recv_response - tick_sent;
		return Double.parseDouble(new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.ROOT)).format((double) msec));
	};	
	
	
    protected FileDescriptor socket(int protocol, int domain) throws ErrnoException {
    	return Os.socket(protocol, OsConstants.SOCK_DGRAM, domain);
    }
    
    /**
     * Marks outgoing packets for low delay through IP_TOS; on releases before API level 26 (O) the
     * call is made by reflection, and failures there are only logged.
     */
    protected void setLowDelay(FileDescriptor fd) throws ErrnoException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Os.setsockoptInt(fd, OsConstants.IPPROTO_IP, OsConstants.IP_TOS, IPTOS_LOWDELAY);
        } else {
            try {
                Method setsockopt = Os.class.getMethod("setsockoptInt", new Class[]{FileDescriptor.class, Integer.TYPE, Integer.TYPE, Integer.TYPE});
                setsockopt.invoke(null, fd, OsConstants.IPPROTO_IP, OsConstants.IP_TOS, IPTOS_LOWDELAY);
            } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            	LogTrace(2, TAG, "Could not setsockOptInt() : "+e.toString());
            }
        }
    }
    
    protected int sendto(FileDescriptor fd, ByteBuffer packetBuffer) throws ErrnoException, SocketException {
    	return Os.sendto(fd, packetBuffer, 0, mDest, server_port);
    }
    
    /**
     * The timeout is in milliseconds; a return of 0 means nothing became ready.
     */
    protected int poll(StructPollfd[] polls, int timeout) throws ErrnoException {
    	return Os.poll(polls, timeout);
    }
    
    /**
     * Reads at most the buffer's length from any sender without blocking.
     */
    protected int recvfrom(FileDescriptor fd, byte[] resultBuffer) throws ErrnoException, SocketException {
    	return Os.recvfrom(fd, resultBuffer, 0, resultBuffer.length, MSG_DONTWAIT, null);
    }

    protected void close(FileDescriptor fd) throws ErrnoException { 
 		Os.close(fd);
 	 }
    
    /**
     * Sends every message to the listener whatever its level, then writes it to the Android log at
     * error, warn, info, debug or verbose for levels 0 to 4; other levels skip the Android log.
     */
    public void LogTrace(int verbose, final String TAG, final String msg) {
    	String TAG2 = "";
    	long tick_now = SystemClock.elapsedRealtime();
    	try {
			Throwable stk = new Throwable();
			StackTraceElement [] s = stk.fillInStackTrace().getStackTrace();
	    	StackTraceElement last_e = s[s.length-1];
	    	// Element 1 is the method that called LogTrace, giving its class's simple name, method
	    	// name and line.
	    	if (s.length > 1) last_e = s[1];
	    	String class_name = last_e.getClassName();
	    	TAG2 = class_name.substring(class_name.lastIndexOf('.')+1)+"."+last_e.getMethodName()+"() Line "+last_e.getLineNumber();
	    	
	    	String text = Global.FTPStr.DB + TAG + " -- tick "+tick_now+" -- "+msg+" -- " + TAG2;
	    	mListener.On_LogTrace(text);
	    	
		}catch(Exception e) {
			e.printStackTrace();
		}
    	
    	// If building the trace failed, TAG2 stays empty and the message is still logged.
    	if (verbose == 0) Log.e(TAG, TAG2+" : "+msg);
    	else if (verbose == 1) Log.w(TAG, TAG2+" : "+msg);
    	else if (verbose == 2) Log.i(TAG, TAG2+" : "+msg);
    	else if (verbose == 3) Log.d(TAG, TAG2+" : "+msg);
    	else if (verbose == 4) Log.v(TAG, TAG2+" : "+msg);
    }
}
