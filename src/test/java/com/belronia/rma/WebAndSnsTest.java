/*
 * Checks the web test and SNS login pages end to end over the DML link. The web tests point the
 * app at a local TestHttpServer, or at a loopback port with no listener, and read result codes and
 * byte counts from the HTPR reports. The SNS test loads the sign-in page from OutsideServices and
 * sums the traffic the app reports.
 */
package com.belronia.rma;

import static org.junit.Assert.assertTrue;

import com.belronia.module.Global;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class WebAndSnsTest {
	/**
	 * 20,000 characters of body plus 26 of tags gives a 20,026-byte page, so a count below that
	 * means the page was not fully read.
	 */
	private static final String PAGE = "<html><body>" + "x".repeat(20_000) + "</body></html>";

	@Test
	public void webTestLoadsEachUrlToItsResult() throws Exception {
		try (TestHttpServer http = new TestHttpServer(PAGE); TestDml dml = new TestDml()) {
			// Two URLs, an HPDU value of 10, then the start command.
			dml.send(Global.HTTPStr.HPURLC + "2", Global.HTTPStr.HPURL + "0:" + http.url("/a"), Global.HTTPStr.HPURL + "1:" + http.url("/b"),
					Global.HTTPStr.HPDU + "10", Global.HTTPStr.HTPS);
			// Waits for exactly two results, one per URL.
			TestDml.waitUntil(() -> dml.received.stream().filter(m -> m.startsWith(Global.HTTPStr.HTPR)).count() == 2, 60);
			for (String result : dml.received.stream().filter(m -> m.startsWith(Global.HTTPStr.HTPR)).collect(Collectors.toList())) {
				assertTrue(result, result.startsWith(Global.HTTPStr.HTPR + "0:"));	// with its headers, at least the page
				// The fifth colon-separated field, a byte count, must reach the page's length.
				assertTrue(result, Long.parseLong(result.split(":")[4]) >= PAGE.length());
			}
			assertTrue(dml.received.stream().anyMatch(m -> m.startsWith(Global.HTTPStr.EHTPS)));
			assertTrue(dml.received.stream().anyMatch(m -> m.startsWith(Global.HTTPStr.EHTP_END)));
			assertTrue(dml.received.stream().anyMatch(m -> m.startsWith(Global.HTTPStr.LHT)));
			// Non-digits are stripped and a 0 is put in front, so "20,026 B" reads as 20026 and a
			// text with no digits reads as 0 instead of throwing.
			TestDml.waitUntil(() -> Long.parseLong("0" + dml.text(R.id.web_bytes).replaceAll("\\D", "")) >= PAGE.length(), 10);
		}
	}

	@Test
	public void closedPortFailsTheWebTest() throws Exception {
		// The port's socket is closed on return, so connecting to it is refused.
		int closed = TestDml.freePort();
		try (TestDml dml = new TestDml()) {
			dml.send(Global.HTTPStr.HPURLC + "1", Global.HTTPStr.HPURL + "0:http://127.0.0.1:" + closed + "/", Global.HTTPStr.HTPS);
			// A refused connection must give result code 2.
			assertTrue(dml.await(Global.HTTPStr.HTPR, 30).startsWith(Global.HTTPStr.HTPR + "2:"));
		}
	}

	@Test
	public void snsLoginFetchesTheSignInPageAndReportsItsTraffic() throws Exception {
		try (TestDml dml = new TestDml()) {	// against the outside services' stand-in, at the code's URL
			dml.send(Global.SnsStr.SNSS);
			// This debug message names the sign-in URL once its page has finished loading.
			dml.await(Global.FTPStr.DB + "onPageFinished : https://passport.sina.cn/signin/login?", 30);
			dml.await(Global.SnsStr.ESNSE, 30);
			// The fourth colon-separated field of each ESNST report is summed; a total above zero
			// means traffic was counted.
			assertTrue(dml.received.stream().filter(m -> m.startsWith(Global.SnsStr.ESNST))
					.mapToLong(m -> Long.parseLong(m.split(":")[3])).sum() > 0);
		}
	}
}
