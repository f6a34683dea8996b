package com.belronia.rma;

import static org.junit.Assert.fail;

import android.os.Looper;

import com.belronia.Scheduler.FTPScheduler;
import com.belronia.stubs.AppLauncher;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Test helper: the app started as AppLauncher starts it, and a DML on the real link. */
public class TestDml implements AutoCloseable {
	public final ActivityController<MainActivity> app;
	public final List<String> received = new CopyOnWriteArrayList<>();
	/** The binary packets (GPS, altitude) as they came, header and all. */
	public final List<byte[]> packets = new CopyOnWriteArrayList<>();
	private final Socket socket;

	public TestDml() throws Exception {
		AppLauncher.prepareHost();
		app = Robolectric.buildActivity(MainActivity.class).setup();
		Socket s = null;
		for (int i = 0; s == null; i++) {
			try {
				s = new Socket(InetAddress.getLoopbackAddress(), DmServer.PORT);
			} catch (IOException e) {
				if (i > 50) throw e;
				Thread.sleep(100);
			}
		}
		socket = s;
		DataInputStream in = new DataInputStream(socket.getInputStream());
		Thread reader = new Thread(() -> {
			try {
				byte[] header = new byte[4];
				while (true) {
					in.readFully(header);
					boolean text = header[2] == 0x00 && header[3] == 0x64;
					int length = text ? ((header[0] & 0xff) << 8 | (header[1] & 0xff)) + 1 : (header[0] & 0xff) | (header[1] & 0xff) << 8;
					byte[] rest = new byte[length - 4];
					in.readFully(rest);
					received.add(text ? new String(rest, 0, rest.length - 1) : "[packet " + header[2] + "]");
					if (!text) packets.add(ByteBuffer.allocate(length).put(header).put(rest).array());
				}
			} catch (IOException ignored) {
			}
		});
		reader.setDaemon(true);
		reader.start();
		waitUntil(() -> "DML connected".equals(text(R.id.bt_address)), 10);
	}

	public void send(String... commands) throws IOException {
		OutputStream out = socket.getOutputStream();
		out.write(FTPScheduler.strToBytes(String.join("\r", commands)));
		out.flush();
	}

	public String text(int id) {
		return ((android.widget.TextView) app.get().findViewById(id)).getText().toString();
	}

	/** A loopback TCP port that nothing listens on. */
	public static int freePort() throws IOException {
		try (java.net.ServerSocket s = new java.net.ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	/** Runs the main looper, as a phone's would, until the condition holds. */
	public static void waitUntil(BooleanSupplier condition, int seconds) {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out");
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Runs the main looper, as a phone's would, for ms. */
	public static void runLooperFor(long ms) {
		long end = System.currentTimeMillis() + ms;
		waitUntil(() -> System.currentTimeMillis() > end, (int) (ms / 1000) + 5);
	}

	/** Waits for a message from the app that starts with prefix, and returns it. */
	public String await(String prefix, int seconds) {
		waitUntil(() -> received.stream().anyMatch(m -> m.startsWith(prefix)), seconds);
		return received.stream().filter(m -> m.startsWith(prefix)).findFirst().get();
	}

	@Override
	public void close() throws IOException {
		socket.close();
		app.pause().stop().destroy();
	}
}
