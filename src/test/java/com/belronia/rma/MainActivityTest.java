/*
 * Builds MainActivity after AppLauncher.prepareHost and checks that one status view of each test
 * page exists. It then takes the activity down through pause, stop and destroy.
 */
package com.belronia.rma;

import static org.junit.Assert.assertNotNull;

import com.belronia.stubs.AppLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void startsWithEveryPageShown() throws Exception {
		AppLauncher.prepareHost();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		int[] states = { R.id.ftp_state, R.id.httpdlul_sessionCnt_dl, R.id.tvIperf3_state, R.id.ping_test_state,
				R.id.traceroute_state, R.id.email_state, R.id.sms_txt_1, R.id.btn_sns_start, R.id.web_txtTime };
		for (int id : states) {
			// The resource entry name is the failure message, so a failure names the missing id.
			assertNotNull(activity.getResources().getResourceEntryName(id), activity.findViewById(id));
		}
		controller.pause().stop().destroy();
	}
}
