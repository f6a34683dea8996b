package com.belronia.stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;

/**
 * Stand-in for the NIA throughput server, which can't be had here, written from the iperf3 page's
 * NIA session code. TCP: each session sends a 28-byte header (flags, threads, port, buffer length,
 * window, amount, mode: 1 UL, 2 DL); the server then sinks the upload, or streams the download
 * until the client closes. UDP on the same port: a datagram with id 0 opens a session; an upload
 * is sunk, and for a download the server streams datagrams back to the sender until it is gone.
 * Usage: java -cp target/test-classes com.belronia.stubs.NiaServer [port] [ul|dl for UDP]
 */
public class NiaServer implements AutoCloseable {
	private final ServerSocket tcp;
	private final DatagramSocket udp;
	private final boolean udpDownload;

	public NiaServer(int port, boolean udpDownload) throws IOException {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		tcp = new ServerSocket(port, 50, loopback);
		udp = new DatagramSocket(tcp.getLocalPort(), loopback);
		this.udpDownload = udpDownload;
		daemon(this::acceptTcp);
		daemon(this::serveUdp);
	}

	public int port() {
		return tcp.getLocalPort();
	}

	private void acceptTcp() {
		while (!tcp.isClosed()) {
			try {
				Socket session = tcp.accept();
				daemon(() -> serveTcp(session));
			} catch (IOException e) {
				return;
			}
		}
	}

	private static void serveTcp(Socket session) {
		try (Socket s = session) {
			byte[] header = new byte[28];
			new DataInputStream(s.getInputStream()).readFully(header);
			int mode = ByteBuffer.wrap(header).getInt(24);
			byte[] buffer = new byte[64 * 1024];
			if (mode == 1) {
				InputStream in = s.getInputStream();
				while (in.read(buffer) >= 0) {
				}
			} else {
				OutputStream out = s.getOutputStream();
				while (true) out.write(buffer);
			}
		} catch (IOException ignored) {
			// the client ended the session
		}
	}

	private void serveUdp() {
		byte[] buffer = new byte[64 * 1024];
		while (!udp.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				udp.receive(packet);
				if (udpDownload && packet.getLength() >= 4 && ByteBuffer.wrap(buffer).getInt() == 0) {
					final InetAddress address = packet.getAddress();
					final int port = packet.getPort();
					daemon(() -> streamUdp(address, port));
				}
			} catch (IOException e) {
				return;
			}
		}
	}

	private static void streamUdp(InetAddress address, int port) {
		try (DatagramSocket out = new DatagramSocket()) {
			out.connect(address, port);
			byte[] datagram = new byte[1400];
			long end = System.currentTimeMillis() + 600_000;
			while (System.currentTimeMillis() < end) {
				out.send(new DatagramPacket(datagram, datagram.length));
				Thread.sleep(1);
			}
		} catch (IOException | InterruptedException ignored) {
			// the client is gone
		}
	}

	private static void daemon(Runnable body) {
		Thread thread = new Thread(body, "NiaServer");
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public void close() throws IOException {
		tcp.close();
		udp.close();
	}

	public static void main(String[] args) throws Exception {
		NiaServer server = new NiaServer(args.length > 0 ? Integer.parseInt(args[0]) : 5001, args.length > 1 && args[1].equals("dl"));
		System.out.println("NIA server on port " + server.port());
		Thread.currentThread().join();
	}
}
