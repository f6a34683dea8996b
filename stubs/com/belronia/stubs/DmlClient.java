package com.belronia.stubs;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Stand-in for the DML, the PC controller that commands the phone (not rebuilt here): connects to
 * the app's DM server, frames each line typed on standard input as one command, and prints each
 * text that comes back; binary packets (GPS 101, altitude 102) print as their id and size.
 * Usage: java -cp target/test-classes com.belronia.stubs.DmlClient [port]
 */
public class DmlClient {
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 7500;
		Socket socket = null;
		for (int tries = 0; socket == null; tries++) {
			try {
				socket = new Socket(InetAddress.getLoopbackAddress(), port);
			} catch (IOException e) {
				if (tries == 300) throw e;
				Thread.sleep(1000);
			}
		}
		System.out.println("DML connected to port " + port + "; type commands, one a line");
		final DataInputStream in = new DataInputStream(socket.getInputStream());
		Thread reader = new Thread(() -> {
			try {
				byte[] header = new byte[4];
				while (true) {
					in.readFully(header);
					if (header[2] == 0x00 && header[3] == 0x64) {
						byte[] rest = new byte[(((header[0] & 0xff) << 8) | (header[1] & 0xff)) - 3];
						in.readFully(rest);
						System.out.println("< " + new String(rest, 0, rest.length - 1));
					} else {
						int length = (header[0] & 0xff) | ((header[1] & 0xff) << 8);
						in.readFully(new byte[length - 4]);
						System.out.println("< [packet " + (header[2] & 0xff) + ", " + length + " bytes]");
					}
				}
			} catch (IOException e) {
				System.out.println("DML link closed");
				System.exit(0);
			}
		});
		reader.setDaemon(true);
		reader.start();
		OutputStream out = socket.getOutputStream();
		BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = stdin.readLine()) != null; ) {
			if (line.isEmpty()) continue;
			byte[] payload = line.getBytes();
			int length = payload.length + 4;
			byte[] frame = new byte[payload.length + 5];
			frame[0] = (byte) (length >> 8);
			frame[1] = (byte) length;
			frame[3] = 0x64;
			System.arraycopy(payload, 0, frame, 4, payload.length);
			frame[frame.length - 1] = 0x0d;
			out.write(frame);
			out.flush();
		}
		socket.close();
	}
}
