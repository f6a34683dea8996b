package com.belronia.stubs;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.belronia.rma.DmServer;
import com.belronia.rma.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;

import org.robolectric.RuntimeEnvironment;

/**
 * The host's part of starting the app, and no more: grants the permissions that the app asks for,
 * creates MainActivity and runs its main looper for -Dlaunch.seconds (default 300). Run by the
 * README's start command, not by the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
	/**
	 * What a phone gives an app whose user said yes: the permissions it asks for, and a
	 * TelephonyManager for its (only) subscription with its line number, mounted external storage.
	 */
	public static void prepareHost() throws PackageManager.NameNotFoundException {
		Application app = RuntimeEnvironment.getApplication();
		Shadows.shadowOf(app).grantPermissions(app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		TelephonyManager tm = app.getSystemService(TelephonyManager.class);
		Shadows.shadowOf(tm).setTelephonyManagerForSubscriptionId(SubscriptionManager.INVALID_SUBSCRIPTION_ID, tm);
		Shadows.shadowOf(tm).setLine1Number(ShadowPhoneNetwork.LINE_NUMBER);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void run() throws Exception {
		prepareHost();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		System.out.println("RMA started; DM server on port " + DmServer.PORT);
		long end = System.currentTimeMillis() + 1000L * Long.getLong("launch.seconds", 300);
		while (System.currentTimeMillis() < end) {
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				break;
			}
		}
		controller.pause().stop().destroy();
	}
}
