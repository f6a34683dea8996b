/*
 * Runs pings from the app over the link against loopback echo servers: a UDP socket that sends
 * each datagram back, and a TCP server that echoes every connection. ping sends the settings and a
 * start, then returns the result report. The tests check the leading counts of each ping type,
 * timeouts, the settings screen and start button, pause and resume, and a stop.
 */
package com.belronia.rma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.belronia.SetTestInfo.SetPingInfoActivity;
import com.belronia.module.Global;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class PingTest {
	private DatagramSocket udpEcho;
	private ServerSocket tcpEcho;

	@Before
	public void startEchoServers() throws Exception {
		udpEcho = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		// Both servers bind to port 0 and take their port from the system. The TCP backlog is 5.
		tcpEcho = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		daemon(() -> {
			byte[] buffer = new byte[2048];
			while (true) {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				// After receive the packet holds the sender's address, so sending it unchanged
				// returns the same bytes to the sender.
				udpEcho.receive(packet);
				udpEcho.send(packet);
			}
		});
		daemon(() -> {
			// Each accepted connection gets its own thread, which copies input to output until the
			// client closes.
			while (true) {
				Socket client = tcpEcho.accept();
				daemon(() -> {
					InputStream in = client.getInputStream();
					OutputStream out = client.getOutputStream();
					byte[] buffer = new byte[2048];
					for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
				});
			}
		});
	}

	/**
	 * Works like Runnable but may throw checked exceptions, which daemon catches.
	 */
	interface Body {
		void run() throws Exception;
	}

	/**
	 * Daemon threads do not keep the JVM alive. The exception raised when stopEchoServers closes a
	 * socket ends the loop silently.
	 */
	private static void daemon(Body body) {
		Thread thread = new Thread(() -> {
			try {
				body.run();
			} catch (Exception ignored) {
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	@After
	public void stopEchoServers() throws Exception {
		udpEcho.close();
		tcpEcho.close();
	}

	/** Runs one ping of type over the link and returns its #PING:R: report. */
	private static String ping(TestDml dml, int type, int port) throws Exception {
		dml.received.clear();
		// Three pings, 100 ms apart, with a 500 ms timeout. The type picks the protocol, and the
		// same port is used for both port settings.
		dml.send("#PING:URL:127.0.0.1", "#PING:CNT:3", "#PING:ITV:100", "#PING:TO:500", "#PING:TCP:" + type,
				"#PING:PORT_SERVER:" + port, "#PING:PORTS:" + port + ":0:0", "#PING:S");
		return dml.await(Global.PingStr.PINGR, 30);
	}

	@Test
	public void everyTypeCountsItsReplies() throws Exception {
		try (TestDml dml = new TestDml()) {
			// Type 2 uses the UDP echo and type 1 the TCP echo. Type 0 needs no port, and type 3
			// is checked only on its first three counts.
			assertTrue(ping(dml, 2, udpEcho.getLocalPort()).startsWith(Global.PingStr.PINGR + "3/3/0/0/"));
			// A per-ping report starting with 3/3/3/0/ must also be among the messages.
			assertTrue(dml.received.stream().anyMatch(m -> m.startsWith(Global.PingStr.EPING + "3/3/3/0/")));
			assertTrue(ping(dml, 1, tcpEcho.getLocalPort()).startsWith(Global.PingStr.PINGR + "3/3/0/0/"));
			assertTrue(ping(dml, 0, 0).startsWith(Global.PingStr.PINGR + "3/3/0/0/"));
			assertTrue(ping(dml, 3, udpEcho.getLocalPort()).startsWith(Global.PingStr.PINGR + "3/3/0/"));
		}
	}

	@Test
	public void unansweredPingsTimeOut() throws Exception {
		int closed;
		// The socket is closed once its port is known, so pings sent to that port get no answer.
		try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			closed = s.getLocalPort();
		}
		try (TestDml dml = new TestDml()) {
			// All three pings go unanswered, giving 3/0/3/3/.
			assertTrue(ping(dml, 2, closed).startsWith(Global.PingStr.PINGR + "3/0/3/3/"));
		}
	}

	@Test
	public void settingsFromTheMenuShowOnThePageAndDriveTheStartButton() throws Exception {
		try (TestDml dml = new TestDml()) {
			MainActivity activity = dml.app.get();
			Shadows.shadowOf(activity).clickMenuItem(MainActivity.MENU_PING);
			ShadowActivity.IntentForResult started = Shadows.shadowOf(activity).getNextStartedActivityForResult();
			SetPingInfoActivity settings = Robolectric.buildActivity(SetPingInfoActivity.class, started.intent).setup().get();
			((EditText) settings.findViewById(R.id.ping_host_info)).setText("127.0.0.1");
			((EditText) settings.findViewById(R.id.ping_count_info)).setText("2");
			settings.findViewById(R.id.btn_save).performClick();
			// The result code goes back to the activity, which shows the saved host and count on
			// the ping page.
			Shadows.shadowOf(activity).receiveResult(started.intent, Shadows.shadowOf(settings).getResultCode(), null);
			assertEquals("2", dml.text(R.id.ping_count));
			assertEquals("127.0.0.1", dml.text(R.id.ping_host));
			dml.received.clear();
			activity.findViewById(R.id.btn_ping_start).performClick();
			// The start button uses the count of 2 saved on the screen.
			assertTrue(dml.await(Global.PingStr.PINGR, 30).startsWith(Global.PingStr.PINGR + "2/2/0/0/"));
		}
	}

	/** Runs the main looper for ms, and returns how many #E:PING: reports came so far. */
	private static long pingReportsAfter(TestDml dml, long ms) {
		TestDml.runLooperFor(ms);
		return dml.received.stream().filter(m -> m.startsWith(Global.PingStr.EPING)).count();
	}

	@Test
	public void pauseHoldsAnIcmpRunUntilResume() throws Exception {
		try (TestDml dml = new TestDml()) {
			// Ten pings at 200 ms make the run last long enough to pause it after the third
			// report.
			dml.send("#PING:URL:127.0.0.1", "#PING:CNT:10", "#PING:ITV:200", "#PING:TO:500", "#PING:TCP:0", "#PING:S");
			dml.await(Global.PingStr.EPING + "3/", 30);
			dml.send(Global.PingStr.PINGPAUSE);
			long paused = pingReportsAfter(dml, 1000);
			// Equal counts after 1 s and after another 1.5 s show that no pings run while paused,
			// and fewer than 10 shows that the run had not finished.
			assertEquals(paused, pingReportsAfter(dml, 1500));
			assertTrue(paused < 10);
			dml.send(Global.PingStr.PINGRES);
			assertTrue(dml.await(Global.PingStr.PINGR, 30).startsWith(Global.PingStr.PINGR + "10/10/0/0/"));
		}
	}

	@Test
	public void aStopEndsATwampRunAtOnce() throws Exception {
		try (TestDml dml = new TestDml()) {
			int port = udpEcho.getLocalPort();
			// A hundred pings at 100 ms would last at least 10 s, so a result within 5 s of the
			// stop shows that it took effect at once.
			dml.send("#PING:URL:127.0.0.1", "#PING:CNT:100", "#PING:ITV:100", "#PING:TO:500", "#PING:TCP:3",
					"#PING:PORTS:" + port + ":0:0", "#PING:S");
			dml.await(Global.PingStr.EPING + "3/", 30);
			dml.send(Global.PingStr.PINGE);
			String result = dml.await(Global.PingStr.PINGR, 5);
			assertTrue(Integer.parseInt(result.substring(Global.PingStr.PINGR.length()).split("/")[0]) < 100);
		}
	}
}
