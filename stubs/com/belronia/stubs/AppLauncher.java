package com.belronia.stubs;

import android.app.Application;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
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
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

import org.robolectric.RuntimeEnvironment;

/**
 * The host's part of starting the app, and no more: grants the permissions that the app asks for,
 * creates MainActivity and runs its main looper for -Dlaunch.seconds (default 300), with the
 * phone's barometer (-Dbarometer.hpa) and GPS (-Dgps.latitude, -Dgps.longitude) reporting once a
 * second. Run by the README's start command, not by the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
	/**
	 * What a phone gives an app whose user said yes: the permissions it asks for, and a
	 * TelephonyManager for its (only) subscription with its line number, mounted external storage,
	 * traffic counters that count from here on, a barometer, and the outside services' stand-in.
	 */
	public static void prepareHost() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Shadows.shadowOf(app).grantPermissions(app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		TelephonyManager tm = app.getSystemService(TelephonyManager.class);
		Shadows.shadowOf(tm).setTelephonyManagerForSubscriptionId(SubscriptionManager.INVALID_SUBSCRIPTION_ID, tm);
		Shadows.shadowOf(tm).setLine1Number(ShadowPhoneNetwork.LINE_NUMBER);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowHostTrafficStats.start();
		Shadows.shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PRESSURE));
		OutsideServices.start();
	}

	/** The phone's barometer reports a reading (hPa), and its GPS a fix. */
	public static void sense(float hPa, double latitude, double longitude) {
		Application app = RuntimeEnvironment.getApplication();
		SensorManager sensors = app.getSystemService(SensorManager.class);
		Shadows.shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_PRESSURE), new float[] { hPa })
				.setTimestamp(System.nanoTime()).build());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());	// else the app's 1 s minimum keeps only the first fix
		Shadows.shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
	}

	@Test
	public void run() throws Exception {
		prepareHost();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		System.out.println("RMA started; DM server on port " + DmServer.PORT);
		long end = System.currentTimeMillis() + 1000L * Long.getLong("launch.seconds", 300);
		for (int tick = 0; System.currentTimeMillis() < end; tick++) {
			if (tick % 10 == 0) {
				sense(Float.parseFloat(System.getProperty("barometer.hpa", "1013.0")), Double.parseDouble(System.getProperty("gps.latitude", "37.56")),
						Double.parseDouble(System.getProperty("gps.longitude", "126.79")));
			}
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
