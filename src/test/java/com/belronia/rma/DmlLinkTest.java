package com.belronia.rma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.belronia.module.Global;
import com.belronia.module.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DmlLinkTest {
	@Test
	public void commandsReachTheirPagesAndReportsComeBack() throws Exception {
		try (TestDml dml = new TestDml()) {
			dml.send("#PING:CNT:3", "#P:ID:someone");
			TestDml.waitUntil(() -> Global.PingInfo.Count == 3 && dml.text(R.id.id).equals("someone"), 10);

			Intent report = new Intent(Global.BR.FTP_INTENT_ACTION);
			report.putExtra(Global.BR.FTP_INTENT_KEY, "#E:TEST:report");
			dml.app.get().sendBroadcast(report);
			assertNotNull(dml.await("#E:TEST:report", 10));
		}
	}

	@Test
	public void savedSettingsAreLoadedAtTheNextStart() throws Exception {
		try (TestDml dml = new TestDml()) {
			Utils.mRmaSetting.edit().putInt(Global.PingKey.count, 7).putString(Global.TracerouteKey.IP, "a.example!b.example").commit();
		}
		Global.PingInfo.Count = 1;
		try (TestDml dml = new TestDml()) {
			assertEquals("7", dml.text(R.id.ping_count));
			assertEquals("b.example", Global.TracerouteInfo.ip[1]);
			assertEquals("", Global.TracerouteInfo.ip[2]);
		}
	}
}
