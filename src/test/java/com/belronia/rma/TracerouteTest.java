/*
 * Runs the traceroute page from DML commands (a host count, hosts by index, a max TTL, then start)
 * and waits for the per-host reports. One test mixes loopback with a name that cannot resolve. The
 * other fills every host slot and checks that the run ends after the last one.
 */
package com.belronia.rma;

import static org.junit.Assert.assertTrue;

import com.belronia.module.Global;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TracerouteTest {
	@Test
	public void tracesEveryHostToItsResult() throws Exception {
		try (TestDml dml = new TestDml()) {
			// .invalid is a reserved top-level domain, so host 1 never resolves and must still
			// produce a result.
			dml.send(Global.TracerouteStr.IPC + "2", Global.TracerouteStr.IP + "0:127.0.0.1",
					Global.TracerouteStr.IP + "1:host.invalid", Global.TracerouteStr.MAXTTL + "3", Global.TracerouteStr.START);
			// Waiting for host 1's result, the last, means host 0's reports have all arrived.
			dml.await(Global.TracerouteStr.ETRACEROUTERST + "1:", 60);
			assertTrue(dml.received.contains(Global.TracerouteStr.ETRACEROUTETSTART + "0"));
			assertTrue(dml.received.stream().anyMatch(m -> m.matches("#E:TRACEROUTE:TE:0\\|1\\|0\\|.*\\|127\\.0\\.0\\.1\\|[0-9.]+")));
			assertTrue(dml.received.stream().anyMatch(m -> m.startsWith(Global.TracerouteStr.ETRACEROUTERST + "0:0")));
		}
	}

	@Test
	public void aFullHostListEndsAfterItsLastHost() throws Exception {
		try (TestDml dml = new TestDml()) {
			// Using the array's length fills every slot the app holds, so the run reaches the
			// final index.
			int slots = Global.TracerouteInfo.ip.length;
			dml.send(Global.TracerouteStr.IPC + slots, Global.TracerouteStr.MAXTTL + "1");
			for (int i = 0; i < slots; i++) dml.send(Global.TracerouteStr.IP + i + ":127.0.0.1");
			dml.send(Global.TracerouteStr.START);
			dml.await(Global.TracerouteStr.ETRACEROUTERST + (slots - 1) + ":", 120);
			// No assertion here: the test fails only if the wait times out or running the looper
			// throws.
			TestDml.runLooperFor(500);	// the page goes on past the last host
		}
	}
}
