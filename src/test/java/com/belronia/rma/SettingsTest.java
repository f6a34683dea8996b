/*
 * Opens the settings activities on their own, types into their fields, presses save and checks the
 * result code and the Global fields. The tests cover out-of-range and empty numbers, a locale with
 * a decimal comma, and a building list with an incomplete entry followed by a delete.
 */
package com.belronia.rma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.belronia.SetTestInfo.SetEmailInfoActivity;
import com.belronia.SetTestInfo.SetFTPInfoActivity;
import com.belronia.SetTestInfo.SetInBuildingInfoActivity;
import com.belronia.SetTestInfo.SetIperf3InfoActivity;
import com.belronia.SetTestInfo.SetTracerouteInfoActivity;
import com.belronia.SetTestInfo.SetUDPInfoActivity;
import com.belronia.module.Global;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

/** The settings screens as the user fills them: a bad field neither crashes a screen nor half-saves it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * setup takes the screen through create, start and resume, so its views are ready to fill.
	 */
	private static <T extends Activity> T open(Class<T> screen) {
		return Robolectric.buildActivity(screen).setup().get();
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	@Test
	public void aBadNumberIsRefusedOrTakesItsDefault() {
		Activity email = open(SetEmailInfoActivity.class);
		// Every text field is filled with "x" and the ports are valid, so only the attachment size
		// is bad.
		for (int id : new int[] { R.id.setting_smtp_host_edittext, R.id.setting_smtp_id_edittext, R.id.setting_smtp_pw_edittext,
				R.id.setting_pop_host_edittext, R.id.setting_pop_id_edittext, R.id.setting_pop_pw_edittext,
				R.id.setting_email_mailfrom_edittext, R.id.setting_email_mailto_edittext, R.id.setting_email_subject_edittext,
				R.id.setting_email_messagebody_edittext }) type(email, id, "x");
		type(email, R.id.setting_smtp_port_edittext, "25");
		type(email, R.id.setting_pop_port_edittext, "110");
		// 99999999999 is larger than the int range of 2147483647.
		type(email, R.id.setting_email_attachfile_edittext, "99999999999");
		String host = Global.EmailInfo.smtpHost;
		email.findViewById(R.id.setting_email_save_button).performClick();
		// The screen stays open and smtpHost keeps its old value, which shows that nothing was
		// saved.
		assertFalse(email.isFinishing());
		assertEquals(host, Global.EmailInfo.smtpHost);

		Activity udp = open(SetUDPInfoActivity.class);
		String server = Global.UDPInfo.serverIP;
		type(udp, R.id.ip_info, "127.0.0.9");
		// The out-of-range port must keep even the valid IP from being saved.
		type(udp, R.id.port_info, "99999999999");
		udp.findViewById(R.id.btn_save).performClick();
		assertEquals(server, Global.UDPInfo.serverIP);

		Activity iperf = open(SetIperf3InfoActivity.class);	// an unused option left empty
		type(iperf, R.id.edtIperf3_ServerIP, "127.0.0.1");
		type(iperf, R.id.edtIperf3_ServerPort, "5201");
		type(iperf, R.id.edtIperf3_TestTime, "10");
		((CheckBox) iperf.findViewById(R.id.chkIperf3_MultiSession)).setChecked(false);
		// With multi-session unchecked, an empty count must still save with RESULT_OK and leave
		// multiSession at 1.
		type(iperf, R.id.edtIperf3_MultiSession, "");
		iperf.findViewById(R.id.btn_save).performClick();
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(iperf).getResultCode());
		assertEquals(1, Global.Iperf3Info.multiSession);

		Activity traceroute = open(SetTracerouteInfoActivity.class);
		type(traceroute, R.id.setting_traceroute_ip_edittext, "127.0.0.1");
		type(traceroute, R.id.setting_traceroute_port_edittext, "99999999999");
		traceroute.findViewById(R.id.setting_traceroute_save_button).performClick();
		// The too-large port is saved as 0.
		assertEquals(0, Global.TracerouteInfo.port);
	}

	@Test
	public void theFtpScreenSavesUnchangedWhereTheDecimalIsAComma() {
		Locale before = Locale.getDefault();
		// GERMANY writes decimals with a comma. Saving the screen unchanged must keep up exactly,
		// and the finally block restores the old default locale.
		Locale.setDefault(Locale.GERMANY);
		try {
			Activity ftp = open(SetFTPInfoActivity.class);
			for (int id : new int[] { R.id.ftp_ip_info, R.id.ftp_id_info, R.id.ftp_pw_info, R.id.ftp_remotefile_info }) type(ftp, id, "x");
			float up = Global.FTPInfo.up;
			ftp.findViewById(R.id.btn_save).performClick();
			assertEquals(Activity.RESULT_OK, Shadows.shadowOf(ftp).getResultCode());
			assertEquals(up, Global.FTPInfo.up, 0);
		} finally {
			Locale.setDefault(before);
		}
	}

	@Test
	public void buildingsLoadWholeAndTheSelectionFollowsADelete() {
		SharedPreferences saved = RuntimeEnvironment.getApplication().getSharedPreferences("SharedPreferencesInbuildingInfo", 0);
		// Three buildings with fields separated by ½ and the third one selected. The second
		// building's last field is empty.
		saved.edit().putInt("InbuildingInfo_BuildingCount", 3).putInt("InbuildingInfo_BuildingSelectedIndex", 2)
				.putString("InbuildingInfo_BuildingList0", "addr0½first½5½1½2½3½37.5½127.0")
				.putString("InbuildingInfo_BuildingList1", "addr1½second½5½1½2½3½37.5½")	// no longitude yet
				.putString("InbuildingInfo_BuildingList2", "addr2½third½5½1½2½3½37.5½127.0").commit();
		Activity buildings = open(SetInBuildingInfoActivity.class);
		ListView list = buildings.findViewById(R.id.lv_inbuilding_list);
		// The incomplete second entry must still load, with its name in place.
		assertEquals("second", ((Global.InBuildingInfo) list.getAdapter().getItem(1)).Name);

		// A long click on position 0 opens the choice dialog for the first building.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		Dialog choice = ShadowDialog.getLatestDialog();
		ListView items = choice.findViewById(R.id.lv_building_info_Item);
		items.performItemClick(null, 1, 1);	// delete the first
		// Deleting the first entry moves the selected index from 2 to 1, so the same building
		// stays selected.
		assertEquals(1, saved.getInt("InbuildingInfo_BuildingSelectedIndex", -1));
	}
}
