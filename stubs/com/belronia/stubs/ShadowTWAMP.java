package com.belronia.stubs;

import com.belronia.module.TWAMP;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

/**
 * Stand-in for the native TWAMP client libtwampclient, which can't be had (no served package does
 * TWAMP): a plain light sender that measures for real. It sends Count UDP test packets of the data
 * size, one per interval, to the server's receive port, times each echo against the timeout, and
 * reports through TWAMP.onDataReceived: #DB:<tick>:<text>, #E:PING:<no>/<sent>/<recv>/<timeout>/
 * <inst ms>/<avg ms> per packet, and #PING:R:<sent>/<recv>/<timeout>/<loss>/<total ms>/<avg ms>.
 * The echoes come back to the sending socket.
 */
@Implements(TWAMP.class)
public class ShadowTWAMP {
	@RealObject
	private TWAMP real;

	private String host;
	private int serverRecvPort, dataSize, count, intervalMs, timeoutMs;
	private volatile boolean stopped;
	private volatile DatagramSocket socket;

	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected boolean twinit() {
		return true;
	}

	/** The arguments as PingPageFragment passes them, whatever their declared names. */
	@Implementation
	protected void twsetinfo(byte[] hostBytes, int ipVersion, int ctrlPort, int clientRecvPort, int serverPort, int mode,
			int ttl, int size, int packets, int interval, int timeout) {
		host = new String(hostBytes);
		serverRecvPort = serverPort;
		dataSize = Math.max(14, size);
		count = packets;
		intervalMs = interval;
		timeoutMs = timeout;
	}

	@Implementation
	protected void twstart() {
		stopped = false;
		new Thread(this::measure, "TWAMP").start();
	}

	@Implementation
	protected void twstop() {
		stopped = true;
		DatagramSocket s = socket;
		if (s != null) s.close();
	}

	@Implementation
	protected long twgettickcount() {
		return System.nanoTime() / 1_000_000;
	}

	private void measure() {
		int sent = 0, received = 0, timeouts = 0;
		long totalMs = 0;
		try (DatagramSocket s = new DatagramSocket()) {
			socket = s;
			InetAddress address = InetAddress.getByName(host);
			report("#DB:" + twgettickcount() + ":TWAMP test to " + address.getHostAddress() + " port " + serverRecvPort);
			byte[] reply = new byte[Math.max(dataSize, 1500)];
			for (int seq = 1; seq <= count && !stopped; seq++) {
				long start = System.nanoTime();
				ByteBuffer packet = ByteBuffer.allocate(dataSize).putInt(seq).putLong(start);
				s.send(new DatagramPacket(packet.array(), dataSize, address, serverRecvPort));
				sent++;
				long instMs = -1;
				long deadline = start + timeoutMs * 1_000_000L;
				while (instMs < 0 && System.nanoTime() < deadline) {
					s.setSoTimeout((int) Math.max(1, (deadline - System.nanoTime()) / 1_000_000));
					try {
						DatagramPacket echo = new DatagramPacket(reply, reply.length);
						s.receive(echo);
						if (echo.getLength() >= 4 && ByteBuffer.wrap(reply).getInt() == seq) {
							instMs = (System.nanoTime() - start) / 1_000_000;
						}
					} catch (SocketTimeoutException e) {
						break;
					}
				}
				if (instMs >= 0) {
					received++;
					totalMs += instMs;
				} else {
					timeouts++;
				}
				report("#E:PING:" + seq + "/" + sent + "/" + received + "/" + timeouts + "/" + instMs + "/" + (received > 0 ? totalMs / received : 0));
				long next = start + intervalMs * 1_000_000L;
				while (!stopped && System.nanoTime() < next) Thread.sleep(1);
			}
		} catch (IOException | InterruptedException e) {
			report("#DB:" + twgettickcount() + ":TWAMP error " + e.getClass().getSimpleName());
		} finally {
			socket = null;
		}
		report("#PING:R:" + sent + "/" + received + "/" + timeouts + "/" + (sent - received) + "/" + totalMs + "/" + (received > 0 ? totalMs / received : 0));
	}

	private void report(String text) {
		real.onDataReceived(text.getBytes());
	}
}
