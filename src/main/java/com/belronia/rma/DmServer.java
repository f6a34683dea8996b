package com.belronia.rma;

import android.os.Handler;

import com.belronia.module.Global;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.Consumer;

/**
 * The DM server: the link to the PC controller (the DML). A TCP server on loopback, which the PC
 * reaches through "adb forward tcp:PORT tcp:PORT", serving one DML connection at a time. Frames go
 * both ways as FTPScheduler.strToBytes builds them: 2-byte big-endian length (payload + 4), 0x00,
 * 0x64, the payload, 0x0D. Each state change goes to the main handler as MESSAGE_SERV_STATE_CHANGE.
 */
public class DmServer {
	public static final int PORT = 7500;

	private final Handler mMainHandler;
	private final Consumer<String> mOnPayload;
	private ServerSocket mServer;
	private Thread mServing;
	private volatile Socket mClient;

	/** onPayload gets each inbound frame's payload, on the link's own thread. */
	public DmServer(Handler mainHandler, Consumer<String> onPayload) {
		mMainHandler = mainHandler;
		mOnPayload = onPayload;
	}

	/** The payload of a whole frame. */
	public static String payloadOf(byte[] frame) {
		int length = ((frame[0] & 0xff) << 8) | (frame[1] & 0xff);
		return new String(frame, 4, length - 4);
	}

	/** (Re)starts listening; a DML already connected is dropped. */
	public synchronized void start() {
		stop();
		try {
			mServer = new ServerSocket();
			mServer.setReuseAddress(true);
			mServer.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 1);
		} catch (IOException e) {
			e.printStackTrace();
			setState(Global.MESSAGE_DM_SERV_NONE);
			return;
		}
		final ServerSocket server = mServer;
		mServing = new Thread(() -> serve(server), "DmServer");
		mServing.start();
	}

	/** Stops listening; returns once the old listener has let go of the port. */
	public synchronized void stop() {
		close(mClient);
		close(mServer);
		mServer = null;
		try {
			if (mServing != null) mServing.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Writes bytes as they are; with no DML connected they are dropped. */
	public void write(byte[] bytes) {
		Socket client = mClient;
		if (client == null) return;
		try {
			synchronized (this) {
				OutputStream out = client.getOutputStream();
				out.write(bytes);
				out.flush();
			}
		} catch (IOException e) {
			close(client);
		}
	}

	private void serve(ServerSocket server) {
		while (!server.isClosed()) {
			setState(Global.MESSAGE_DM_SERV_LISTEN);
			try (Socket client = server.accept()) {
				mClient = client;
				setState(Global.MESSAGE_DM_SERV_CONNECTED);
				DataInputStream in = new DataInputStream(client.getInputStream());
				while (true) {
					int length = in.readUnsignedShort();
					byte[] rest = new byte[length - 1];
					in.readFully(rest);
					mOnPayload.accept(new String(rest, 2, length - 4));
				}
			} catch (IOException e) {
				// the DML went away, or the server was stopped
			} finally {
				mClient = null;
			}
		}
		setState(Global.MESSAGE_DM_SERV_NONE);	// a restart's new listener reports after this
	}

	private void setState(int state) {
		mMainHandler.obtainMessage(Global.MESSAGE_SERV_STATE_CHANGE, state, -1).sendToTarget();
	}

	private static void close(java.io.Closeable closeable) {
		try {
			if (closeable != null) closeable.close();
		} catch (IOException ignored) {
		}
	}
}
