/*
 * Exercises the app end to end over a TestDml link: tests send command strings, wait for the
 * reports that come back, and check page text, Global fields and binary packets. The tests cover
 * command routing and the return of broadcast reports, GPS and altitude packets once those are
 * switched on, the listener coming back after each connection closes, and settings that persist
 * into a second app start. Each TestDml sits in a try-with-resources block, so the link is closed
 * when the test ends, even after a failed assertion.
 */
package com.belronia.rma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.belronia.module.Global;
import com.belronia.module.Utils;
import com.belronia.stubs.AppLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class DmlLinkTest {
	@Test
	public void commandsReachTheirPagesAndReportsComeBack() throws Exception {
		try (TestDml dml = new TestDml()) {
			dml.send("#PING:CNT:3", "#P:ID:someone");
			// The two commands change separate state, the ping count in Global and the text of the
			// id view, and the test polls until both show.
			TestDml.waitUntil(() -> Global.PingInfo.Count == 3 && dml.text(R.id.id).equals("someone"), 10);

			Intent report = new Intent(Global.BR.FTP_INTENT_ACTION);
			report.putExtra(Global.BR.FTP_INTENT_KEY, "#E:TEST:report");
			// A report broadcast with FTP_INTENT_ACTION must reach the DML unchanged, so the test
			// awaits the exact string it put in the extra.
			dml.app.get().sendBroadcast(report);
			assertNotNull(dml.await("#E:TEST:report", 10));
		}
	}

	@Test
	public void gpsFixesAndAltitudePacketsGoToTheDmlOnceSwitchedOn() throws Exception {
		try (TestDml dml = new TestDml()) {
			dml.send(Global.GPS.GPSS);
			AppLauncher.sense(1000f, 33.5, 126.5);	// nearest to RKPC of the stand-in's stations
			// The first packet, whose byte at index 2 is 101, has to arrive before the GPS event
			// is checked.
			dml.await("[packet 101]", 10);
			// The event lists longitude before latitude, so the fix (33.5, 126.5) must read
			// 126.5/33.5/.
			assertTrue(dml.await(Global.EVT_BLUETOOTH_GPS, 10).startsWith(Global.EVT_BLUETOOTH_GPS + "126.5/33.5/"));
			assertEquals(33.5, Global.GPS.Latitude, 0);

			dml.send(Global.SLP.SLPS);
			// Altitude packets may take several fixes to appear, so the test feeds one fix per
			// simulated second and stops after 30 s of wall-clock time.
			long end = System.currentTimeMillis() + 30_000;
			while (dml.packets.stream().noneMatch(p -> p[2] == 102)) {
				assertTrue("no altitude packet", System.currentTimeMillis() < end);
				AppLauncher.sense(1000f, 33.5, 126.5);
				TestDml.runLooperFor(1000);
			}
			assertTrue(dml.received.indexOf("[packet 101]") < dml.received.indexOf("[packet 102]"));
			// The packet is read little-endian: bytes 52 to 55 hold a four-letter station name,
			// and the float at offset 28 is compared with SensorManager.getAltitude(sea-level
			// pressure, sensed pressure).
			ByteBuffer altitude = ByteBuffer.wrap(dml.packets.stream().filter(p -> p[2] == 102).findFirst().get()).order(ByteOrder.LITTLE_ENDIAN);
			assertEquals("RKPC", new String(altitude.array(), 52, 4));
			assertEquals(SensorManager.getAltitude(998.6f, 1000f), altitude.getFloat(28), 0.01);	// its METAR's SLP986

			// The main looper is advanced one second before the second fix is sent, so that the
			// new fix is not dropped.
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));	// the app takes a fix a second at most
			AppLauncher.sense(1000f, 37.5, 127.25);
			// The new coordinates must come through in the same longitude/latitude order.
			dml.await(Global.EVT_BLUETOOTH_GPS + "127.25/37.5/", 10);
		}
	}

	@Test
	public void theLinkRestartsWhileNoDmlIsConnected() throws Exception {
		try (TestDml dml = new TestDml()) {
			// Each of the six rounds posts MESSAGE_STATE_CHANGE, opens a loopback socket to
			// DmServer.PORT and waits for "DML connected". After the socket closes, it waits for
			// the status to start with "DML listening" again.
			for (int i = 0; i < 6; i++) {
				Utils.getMainHandler().obtainMessage(Global.MESSAGE_STATE_CHANGE).sendToTarget();	// the FTP page's BLUETOOTH INIT
				Shadows.shadowOf(Looper.getMainLooper()).idle();
				try (Socket next = new Socket(InetAddress.getLoopbackAddress(), DmServer.PORT)) {
					TestDml.waitUntil(() -> "DML connected".equals(dml.text(R.id.bt_address)), 10);
				}
				TestDml.waitUntil(() -> dml.text(R.id.bt_address).startsWith("DML listening"), 10);
			}
		}
	}

	/** Opens a settings screen from a menu item, lets edit fill it, saves it and hands back its result. */
	private static void saveSettingsScreen(MainActivity activity, int menuItem, Consumer<Activity> edit) {
		Shadows.shadowOf(activity).clickMenuItem(menuItem);
		ShadowActivity.IntentForResult started = Shadows.shadowOf(activity).getNextStartedActivityForResult();
		// The screen class comes from the component of the started intent, so one helper serves
		// any menu item.
		Activity settings = Robolectric.buildActivity((Class<? extends Activity>) Shadows.shadowOf(started.intent).getIntentClass(), started.intent).setup().get();
		edit.accept(settings);
		settings.findViewById(R.id.btn_save).performClick();
		// Only the result code goes back, with no data intent, so the main activity has to reload
		// the values that the screen saved.
		Shadows.shadowOf(activity).receiveResult(started.intent, Shadows.shadowOf(settings).getResultCode(), null);
	}

	@Test
	public void savedSettingsAreLoadedAtTheNextStart() throws Exception {
		String urlDown = "http://127.0.0.1:9/down", urlUp = "http://127.0.0.1:9/up";
		try (TestDml dml = new TestDml()) {
			// Values written straight to the preferences are checked after the restart. The
			// traceroute entry "a.example!b.example" must come back with b.example in ip[1] and an
			// empty ip[2].
			Utils.mRmaSetting.edit().putInt(Global.PingKey.count, 7).putString(Global.TracerouteKey.IP, "a.example!b.example")
					.putInt(Global.CSFBStateKey, 1).commit();
			dml.send(Global.HTTPDownStr.HTPDURL + urlDown, Global.HTTPUpStr.HTPUURL + urlUp, Global.FTPStr.MS);
			// Waiting for the up URL in the preferences shows that the commands were stored before
			// the settings screens run.
			TestDml.waitUntil(() -> urlUp.equals(Utils.mRmaSetting.getString(Global.HTTPUpKey.URL, null)), 10);
			saveSettingsScreen(dml.app.get(), R.id.menu_set_ftp_plan_info, plan -> {
				((CheckBox) plan.findViewById(R.id.use_plan)).setChecked(true);
				((EditText) plan.findViewById(R.id.call_count)).setText("2");
			});
			saveSettingsScreen(dml.app.get(), MainActivity.MENU_UDP, udp -> {
				((EditText) udp.findViewById(R.id.ip_info)).setText("127.0.0.5");
				((EditText) udp.findViewById(R.id.port_info)).setText("6001");
				((EditText) udp.findViewById(R.id.ip_info_oppo)).setText("127.0.0.6");
			});
		}
		// Every field below is set away from its saved value, so the second start passes only if
		// it reloads the preferences.
		Global.PingInfo.Count = 1;
		Global.CSFBState = 0;
		Global.HTTPDownInfo.Url = Global.HTTPUpInfo.Url = "";
		Global.PlanInfo.FTP_CallCount = 1;
		Global.PlanInfo.useFTPPlan = false;
		Global.UDPInfo.serverIP = "";
		Global.UDPInfo.serverPort = 0;
		try (TestDml dml = new TestDml()) {
			assertEquals("7", dml.text(R.id.ping_count));
			assertEquals("b.example", Global.TracerouteInfo.ip[1]);
			assertEquals("", Global.TracerouteInfo.ip[2]);
			// A stored CSFBStateKey of 1 must show as "Forced CSFB Enabled".
			assertEquals("Forced CSFB Enabled", dml.text(R.id.csfb_state));
			assertEquals(urlDown, dml.text(R.id.httpdlul_url_dl));
			assertEquals(urlUp, dml.text(R.id.httpdlul_url_ul));
			assertTrue(Global.PlanInfo.useFTPPlan);
			assertEquals(2, Global.PlanInfo.FTP_CallCount);
			assertEquals("127.0.0.5", Global.UDPInfo.serverIP);
			assertEquals(6001, Global.UDPInfo.serverPort);
		} finally {	// the other tests run with the defaults
			Global.CSFBState = 0;
			Global.PlanInfo.useFTPPlan = false;
		}
	}
}
