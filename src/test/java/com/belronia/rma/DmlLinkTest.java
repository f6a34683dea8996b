package com.belronia.rma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.belronia.module.Global;
import com.belronia.module.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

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
	public void gpsFixesGoToTheDmlOnceSwitchedOn() throws Exception {
		try (TestDml dml = new TestDml()) {
			dml.send(Global.GPS.GPSS);
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(37.5);
			fix.setLongitude(127.25);
			fix.setTime(System.currentTimeMillis());
			Shadows.shadowOf(dml.app.get().getSystemService(LocationManager.class)).simulateLocation(fix);
			dml.await("[packet 101]", 10);
			assertTrue(dml.await(Global.EVT_BLUETOOTH_GPS, 10).startsWith(Global.EVT_BLUETOOTH_GPS + "127.25/37.5/"));
			assertEquals(37.5, Global.GPS.Latitude, 0);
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
