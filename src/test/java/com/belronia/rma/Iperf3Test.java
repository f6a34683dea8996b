/*
 * Tests iperf runs from the app against an external iperf3 server process on a free loopback port,
 * and against a NiaServer. Type 2 runs are checked through the V3 reports and type 1 runs through
 * the NIA call result. The server is started before each test and destroyed after it.
 */
package com.belronia.rma;

import static org.junit.Assert.assertTrue;

import com.belronia.module.Global;
import com.belronia.stubs.NiaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class Iperf3Test {
	private Process server;
	private int port;

	@Before
	public void startServer() throws Exception {
		port = TestDml.freePort();
		// inheritIO sends the server's output to the test's own output.
		server = new ProcessBuilder("iperf3", "-s", "-B", "127.0.0.1", "-p", String.valueOf(port)).inheritIO().start();
		// A line in /proc/net/tcp with the port as four hex digits, a zero remote address and
		// state 0A. For port 5201 this is ":1451 00000000:0000 0A".
		String listening = String.format(":%04X 00000000:0000 0A", port);
		// Polls at most 100 times at 100 ms intervals, so the test goes on after about 10 s even
		// without the line.
		for (int i = 0; i < 100 && !new String(Files.readAllBytes(Paths.get("/proc/net/tcp"))).contains(listening); i++) Thread.sleep(100);
	}

	@After
	public void stopServer() {
		server.destroy();
	}

	/** The bytes of the last #E:IPERF:TR:V3: report. */
	private static long lastTransfer(TestDml dml) {
		String last = null;
		for (String m : dml.received) if (m.startsWith(Global.IperfStr.EIPERFTR_V3)) last = m;
		// Returns the fourth slash-separated field as the byte count.
		return Long.parseLong(last.split("/")[3]);
	}

	private static void run(TestDml dml, String type, int port, String start) throws Exception {
		// Clearing first makes await and lastTransfer see only this run's reports.
		dml.received.clear();
		dml.send(Global.IperfStr.IPERFTYPE + type, Global.IperfStr.IPERFIP + "127.0.0.1", Global.IperfStr.IPERFPORT + port,
				Global.IperfStr.IPERFTT + "2", Global.IperfStr.IPERFUDP + "0", start);
	}

	@Test
	public void downloadAndUploadReportTheirTraffic() throws Exception {
		try (TestDml dml = new TestDml()) {
			run(dml, "2", port, Global.IperfStr.IPERFDS);
			// A call result ending in /0 is awaited for the download, then the EV_CS event within
			// one second.
			dml.await(Global.IperfStr.EIPERFCR_V3 + "/0", 30);
			dml.await(Global.IperfStr.EIPERFEV_CS, 1);
			assertTrue(lastTransfer(dml) > 100_000);
			Thread.sleep(1000);	// the server takes the next test once this one is closed

			run(dml, "2", port, Global.IperfStr.IPERFUS);
			dml.await(Global.IperfStr.EIPERFCR_V3 + "/0", 30);
			assertTrue(lastTransfer(dml) > 100_000);
		}
	}

	@Test
	public void closedPortFailsToConnect() throws Exception {
		try (TestDml dml = new TestDml()) {
			// Each run asks freePort for a port on which no server listens.
			run(dml, "2", TestDml.freePort(), Global.IperfStr.IPERFDS);
			dml.await(Global.IperfStr.EIPERFEV_CF, 30);
			run(dml, "1", TestDml.freePort(), Global.IperfStr.IPERFDS);
			String result = dml.await(Global.IperfStr.EIPERFCR_NIA, 30);
			// The NIA type reports a failed connection as a call result ending in /3.
			assertTrue(result, result.endsWith("/3"));
		}
	}

	@Test
	public void niaDownloadReportsItsCallResult() throws Exception {
		try (TestDml dml = new TestDml(); NiaServer nia = new NiaServer(0, false)) {
			run(dml, "1", nia.port(), Global.IperfStr.IPERFDS);
			String result = dml.await(Global.IperfStr.EIPERFCR_NIA, 30);
			// A finished NIA download ends its call result in /1 and must also have sent at least
			// one NIA transfer report.
			assertTrue(result, result.endsWith("/1"));
			assertTrue(dml.received.stream().anyMatch(m -> m.startsWith(Global.IperfStr.EIPERFTR_NIA)));
		}
	}
}
