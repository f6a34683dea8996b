/*
 * Runs HTTP downloads and uploads from the app against a TestHttpServer on loopback and checks the
 * result reports against the file length and the bytes the server counted. The tests also cover an
 * endless upload stopped by command, a refused URL that must leave no negative session count, and
 * the page's download button.
 */
package com.belronia.rma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belronia.module.Global;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpUpDownTest {
	private static final int LENGTH = TestHttpServer.FILE_LENGTH;

	@Test
	public void twoSessionDownloadsAndUploadsReportTheBytesOfBoth() throws Exception {
		try (TestHttpServer http = new TestHttpServer(""); TestDml dml = new TestDml()) {
			// Four runs in a row, with the received list and the upload counter reset each time,
			// give a late-starting session several chances to be lost.
			for (int run = 0; run < 4; run++) {	// a session that starts late must not be lost
				dml.received.clear();
				http.uploaded.set(0);
				dml.send(Global.HTTPDownStr.HTPDURL + http.url("/file"), Global.HTTPDownStr.HTPDSESSION + "2", Global.HTTPDownStr.HTPDS);
				String result = dml.await(Global.HTTPDownStr.HTPDR, 30);
				// The result must be code 0, a number, and twice FILE_LENGTH, one file for each of
				// the two sessions.
				assertTrue(result, result.matches("#HTPD:R:0:\\d+:" + 2 * LENGTH));
				assertTrue(dml.received.contains(Global.HTTPDownStr.HTPDTS + LENGTH));
				assertTrue(dml.received.stream().anyMatch(m -> m.startsWith(Global.HTTPDownStr.DLHT)));

				// Two sessions of 100000 bytes each give the 200000 that both the result and the
				// server's counter must show.
				dml.send(Global.HTTPUpStr.HTPUURL + http.url("/up"), Global.HTTPUpStr.HTPUSESSION + "2", Global.HTTPUpStr.HTPUTS + "100000", Global.HTTPUpStr.HTPUS);
				result = dml.await(Global.HTTPUpStr.HTPUR, 30);
				assertTrue(result, result.matches("#HTPU:R:0:\\d+:200000"));
				assertEquals(200_000, http.uploaded.get());
			}
		}
	}

	@Test
	public void anInfinityUploadSendsWholeRequests() throws Exception {
		try (TestHttpServer http = new TestHttpServer(""); TestDml dml = new TestDml()) {
			dml.send(Global.HTTPUpStr.HTPU_INFINITY + "1", Global.HTTPUpStr.HTPUURL + http.url("/up"), Global.HTTPUpStr.HTPUSESSION + "1",
					Global.HTTPUpStr.HTPUS);
			try {
				TestDml.waitUntil(() -> http.complete.get() > 0, 60);	// each request declares and sends 100 MB
			} finally {
				// This runs in finally, so the endless upload is stopped and infinity mode cleared
				// even when the wait fails. Awaiting HTPUR confirms that the run has ended before
				// the link closes.
				dml.send(Global.HTTPUpStr.HTPUE, Global.HTTPUpStr.HTPU_INFINITY + "0");
				dml.await(Global.HTTPUpStr.HTPUR, 30);
			}
		}
	}

	@Test
	public void refusedUrlFailsWithoutANegativeSessionCount() throws Exception {
		// No server is started on this port, so the connection is refused.
		int closed = TestDml.freePort();
		try (TestDml dml = new TestDml()) {
			dml.send(Global.HTTPDownStr.HTPDURL + "http://127.0.0.1:" + closed + "/file", Global.HTTPDownStr.HTPDSESSION + "1", Global.HTTPDownStr.HTPDS);
			String result = dml.await(Global.HTTPDownStr.HTPDR, 60);
			// The refused run must report code 2 and 0 bytes.
			assertTrue(result, result.matches("#HTPD:R:2:\\d+:0"));
			assertEquals(0, Global.HTTPDownInfo.nSessionCount_Active);
			// The pattern matches an SSC or DLHT report that ends in a negative number.
			assertFalse(dml.received.stream().anyMatch(m -> m.matches("#(E:HTPD:SSC:|DLHT:.*:)-\\d+")));
		}
	}

	@Test
	public void downloadButtonRunsTheDownload() throws Exception {
		try (TestHttpServer http = new TestHttpServer(""); TestDml dml = new TestDml()) {
			dml.send(Global.HTTPDownStr.HTPDSESSION + "1");
			// The session count is applied by command first, then the URL is typed into the page
			// field that the start button reads.
			TestDml.waitUntil(() -> Global.HTTPDownInfo.nSessionCount == 1, 5);
			((android.widget.EditText) dml.app.get().findViewById(R.id.httpdlul_url_dl)).setText(http.url("/file"));
			dml.app.get().findViewById(R.id.btn_httpdlul_start_dl).performClick();
			assertTrue(dml.await(Global.HTTPDownStr.HTPDR, 30).matches("#HTPD:R:0:\\d+:" + LENGTH));
		}
	}
}
