package com.belronia.rma;

import static org.junit.Assert.assertTrue;

import com.belronia.module.Global;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class WebAndSnsTest {
	private static final String PAGE = "<html><body>" + "x".repeat(20_000) + "</body></html>";

	@Test
	public void webTestLoadsEachUrlToItsResult() throws Exception {
		try (TestHttpServer http = new TestHttpServer(PAGE); TestDml dml = new TestDml()) {
			dml.send(Global.HTTPStr.HPURLC + "2", Global.HTTPStr.HPURL + "0:" + http.url("/a"), Global.HTTPStr.HPURL + "1:" + http.url("/b"),
					Global.HTTPStr.HPDU + "10", Global.HTTPStr.HTPS);
			TestDml.waitUntil(() -> dml.received.stream().filter(m -> m.startsWith(Global.HTTPStr.HTPR)).count() == 2, 60);
			for (String result : dml.received.stream().filter(m -> m.startsWith(Global.HTTPStr.HTPR)).collect(Collectors.toList())) {
				assertTrue(result, result.matches("#HTP:R:0:\\d+:" + PAGE.length()));
			}
			assertTrue(dml.received.stream().anyMatch(m -> m.startsWith(Global.HTTPStr.EHTPS)));
			assertTrue(dml.received.stream().anyMatch(m -> m.startsWith(Global.HTTPStr.EHTP_END)));
			assertTrue(dml.received.stream().anyMatch(m -> m.startsWith(Global.HTTPStr.LHT)));
			TestDml.waitUntil(() -> dml.text(R.id.web_bytes).equals(String.format("%,d B", PAGE.length())), 10);
		}
	}

	@Test
	public void closedPortFailsTheWebTest() throws Exception {
		int closed = TestDml.freePort();
		try (TestDml dml = new TestDml()) {
			dml.send(Global.HTTPStr.HPURLC + "1", Global.HTTPStr.HPURL + "0:http://127.0.0.1:" + closed + "/", Global.HTTPStr.HTPS);
			assertTrue(dml.await(Global.HTTPStr.HTPR, 30).startsWith(Global.HTTPStr.HTPR + "2:"));
		}
	}

	@Test
	public void snsLoginReportsItsTrafficUntilStopped() throws Exception {
		try (TestHttpServer http = new TestHttpServer(PAGE); TestDml dml = new TestDml()) {
			Global.SnsInfo.url = http.url("/signin/login?entry=mweibo&r=http://m.weibo.cn/");
			dml.send(Global.SnsStr.SNSS);
			dml.await(Global.SnsStr.ESNSS, 30);
			dml.await(Global.SnsStr.ESNST, 10);
			dml.send(Global.SnsStr.SNSE);
			dml.await(Global.SnsStr.ESNSE, 10);
		}
	}
}
