/*
 * Tracks the latest location fix from the GPS provider and from the network provider, and
 * regularly packs one of them into a fixed 50-byte binary record posted to a Handler. start()
 * registers the two listeners and starts a self-restarting countdown timer. On each expiry the
 * timer calls SendToDML_GPS, which picks a fix by freshness and little-endian encodes its fields.
 * It then posts the binary record, followed by a matching text line, as two Handler messages. The
 * listener callbacks and the timer share the per-source holders; stop() cancels the timer before
 * removing the listeners.
 */
package com.belronia.module;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

public class GpsService extends Service
{
	private final String TAG = "GpsService";
	private final String TAG_EVENT = "GpsServiceEvent";

	private LocationManager m_locationManager = null;
	/**
	 * Timer that drives every send; it is non-null only between initGPS and stopGpsTimer, and a
	 * new instance replaces it after each expiry.
	 */
	private GPSTimeOutCount mGPSTimeOutCount = null;
	/**
	 * Checked in onFinish so that a finish arriving after stopGpsTimer does not schedule another
	 * round.
	 */
	private boolean mGPSTimeOutCountFlag = false;
	private Context mContext = null;
	private Handler mHandler = null;

	/**
	 * Starts false, so SendToDML_GPS posts nothing until setSendToDML(true) is called.
	 */
	private boolean mIsSendToDML = false;
	/**
	 * Milliseconds between sends; each new timer instance is built with this length.
	 */
	private int mGpsSendInterval = 500;
	
	/**
	 * Holds the last fix and provider callbacks for one source. A tick_lastupdate of 0 means no
	 * fix has arrived yet, which is what every selection method tests. A status or enabled value
	 * of -1 means that callback has not fired.
	 */
	private class TLocationInfo
	{
		public TLocationInfo()
		{
			Clear();
		}
		public void finalize()
		{
			Clear();
		}
		private void Clear()
		{
			iSource = 0;
			location = null;
			tick_lastupdate = 0;
			status = -1;
			status_provider = "";
			enabled = -1;
			enabled_provider = "";
		}
		
		private int iSource = 0;
		private android.location.Location location = null;
		/**
		 * SystemClock.elapsedRealtime() in milliseconds at the time of the fix, not wall-clock
		 * time, so it is only compared with other elapsedRealtime values.
		 */
		private long tick_lastupdate = 0;

		private int status;
		private String status_provider;
		private int enabled;
		private String enabled_provider;
	}

	/**
	 * Written by the GPS listener; m_location_cellular below is written by the network listener.
	 */
	private TLocationInfo m_location_gps = new TLocationInfo();
	private TLocationInfo m_location_cellular = new TLocationInfo();
	private TLocationInfo m_location_wifi = new TLocationInfo();


	/**
	 * A one-shot countdown that lasts mGpsSendInterval ms. onFinish sends, then starts a fresh
	 * instance, so sends repeat roughly every 500 ms until stopGpsTimer clears the flag and the
	 * field.
	 */
	private class GPSTimeOutCount extends CountDownTimer 
	{
		public GPSTimeOutCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			if (mGPSTimeOutCountFlag && (mGPSTimeOutCount != null)) {
				SendToDML_GPS();

				// A count-down interval of 1 ms is passed, but onTick does nothing, so only the
				// finish matters.
				mGPSTimeOutCount = new GPSTimeOutCount(mGpsSendInterval, 1);
				mGPSTimeOutCount.start();
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}
	}


	/**
	 * The context supplies the location, connectivity and settings services; the handler receives
	 * every message that SendToDML_GPS posts.
	 */
	public GpsService(Context context, Handler handler)
	{
		mContext = context;
		mHandler = handler;
	}


	/**
	 * Clears the holders; both onLocationChanged methods check their holder for null before
	 * writing to it.
	 */
	public void finalize()
	{
		m_location_gps = null;
		m_location_cellular = null;
		m_location_wifi = null;
	}
	
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		return null;
	}

	public synchronized void start()
	{
		initGPS();
	}

	/**
	 * The timer is stopped first so no send runs while the listeners are being removed; GPS is
	 * switched off last.
	 */
	public synchronized void stop()
	{
		// Stop gps timer.
		stopGpsTimer();

		// Remove listener.
		if (m_locationManager != null) 
		{
			m_locationManager.removeUpdates(location_listener_gps);
			m_locationManager.removeUpdates(location_listener_network);
		}

		// Turn off GPS.
		turnGPSOff();
	}

	public void setSendToDML(boolean isSendToDML)
	{
		mIsSendToDML = isSendToDML;
	}

	/**
	 * Prefers the GPS fix unless the network fix is more than 5 s newer. For example, with GPS at
	 * 100000 and network at 106000, 105000 < 106000 selects network; with network at 104000 it
	 * selects GPS. Returns null before any fix has arrived.
	 */
	public Location getGpsInfo()
	{
		if (m_location_gps.tick_lastupdate>0 && m_location_cellular.tick_lastupdate>0)
		{
			if (m_location_gps.tick_lastupdate + 5*1000 < m_location_cellular.tick_lastupdate)
			{
				return m_location_cellular.location;
			}
			else
			{
				return m_location_gps.location;
			}
		}
		else if (m_location_gps.tick_lastupdate>0)
		{
			return m_location_gps.location;
		}
		else if (m_location_cellular.tick_lastupdate>0)
		{
			return m_location_cellular.location;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Listeners are registered only when both fine and coarse permission are granted. Without
	 * them, the timer still starts, but SendToDML_GPS returns early because no tick is ever set.
	 * The outer catch swallows any other exception.
	 */
	private void initGPS() 
	{
		try 
		{
			m_locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            {
                try {
                    // A 1000 ms minimum time and 0 m minimum distance give updates at most about
                    // once a second, whether or not the device moves.
                    m_locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1*1000, 0, location_listener_gps);
                } catch (IllegalArgumentException e) {
                    // no GPS provider: the network fixes and the timer still start
                }
                m_locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1*1000, 0, location_listener_network);
            }	

			// Prevents a second timer from being started if start() is called while one is already
			// running.
			if (mGPSTimeOutCount == null) {
				mGPSTimeOutCount = new GPSTimeOutCount(mGpsSendInterval, 1);
				mGPSTimeOutCount.start();
			}
			mGPSTimeOutCountFlag = true;
			
			// Runs after the listeners and timer are set up, so an exception here reaches the
			// outer catch without undoing them.
			turnGPSOn();
		} catch (Exception e) {
		}
	}

	/**
	 * The flag is reset only when a timer exists; if there is none, the state is left as it is.
	 */
	private void stopGpsTimer() {
		if (mGPSTimeOutCount != null) {
			mGPSTimeOutCount.cancel();
			mGPSTimeOutCount = null;
			mGPSTimeOutCountFlag = false;
		}
	}

	/**
	 * Acts only when the allowed-providers setting does not contain "gps"; it then sends a
	 * broadcast to the settings widget and a GPS_ENABLED_CHANGE broadcast with enabled=true.
	 */
	private void turnGPSOn()
	{
        if (!Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED).contains(LocationManager.GPS_PROVIDER)) {
            try {
                // Turn gps On
                Intent intent = new Intent();
                intent.setClassName("com.android.settings",
                        "com.android.settings.widget.SettingsAppWidgetProvider");
                intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
                intent.setData(Uri.parse("3"));
                mContext.sendBroadcast(intent);
                Intent gpsIntent = new Intent("android.location.GPS_ENABLED_CHANGE");
                gpsIntent.putExtra("enabled", true);
                mContext.sendBroadcast(gpsIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
	
	/**
	 * Mirrors turnGPSOn with enabled=false, acting only when Utils.StringContains finds "gps" in
	 * the allowed-providers setting.
	 */
	private void turnGPSOff() {
		if (mContext != null) {
			String provider = Settings.Secure.getString(mContext.getContentResolver(), 
					Settings.Secure.LOCATION_PROVIDERS_ALLOWED); 
			if (Utils.StringContains(provider, LocationManager.GPS_PROVIDER))
			{
				try {
					// Turn gps off
					Intent intent = new Intent();
					intent.setClassName("com.android.settings",
							"com.android.settings.widget.SettingsAppWidgetProvider");
					intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
					intent.setData(Uri.parse("3"));
					mContext.sendBroadcast(intent);
					
					Intent gpsIntent = new Intent("android.location.GPS_ENABLED_CHANGE");
					gpsIntent.putExtra("enabled", false);
					mContext.sendBroadcast(gpsIntent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Marks fixes with source 1 and stamps them with elapsedRealtime. It updates Global.GPS even
	 * when the holder has been cleared by finalize.
	 */
	private final LocationListener location_listener_gps = new LocationListener() {
		
		@Override
		public void onLocationChanged(Location location) {
			if (m_location_gps != null)
			{
				m_location_gps.location = location;
				m_location_gps.iSource = 1;
				m_location_gps.tick_lastupdate = SystemClock.elapsedRealtime();
			}
			Global.GPS.Latitude = location.getLatitude();
			Global.GPS.Longitude = location.getLongitude();
		}

		@Override
		public void onProviderDisabled(String provider) 
		{
			m_location_gps.enabled = 0;
			m_location_gps.enabled_provider = provider;
		}

		@Override
		public void onProviderEnabled(String provider) 
		{
			m_location_gps.enabled = 1;
			m_location_gps.enabled_provider = provider;
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) 
		{
			m_location_gps.status_provider = provider;
			m_location_gps.status = status;
		}
	};


	/**
	 * Same as the GPS listener, but the source is the current active network type instead of a
	 * constant.
	 */
	private final LocationListener location_listener_network = new LocationListener() {
		
		@Override
		public void onLocationChanged(Location location) {
			if (m_location_cellular != null)
			{
				m_location_cellular.location = location;
				m_location_cellular.iSource = getNetworkType();
				m_location_cellular.tick_lastupdate = SystemClock.elapsedRealtime();
			}
			Global.GPS.Latitude = location.getLatitude();
			Global.GPS.Longitude = location.getLongitude();
		}

		@Override
		public void onProviderDisabled(String provider) 
		{
			m_location_cellular.enabled = 0;
			m_location_cellular.enabled_provider = provider;
		}

		@Override
		public void onProviderEnabled(String provider) 
		{
			m_location_cellular.enabled = 1;
			m_location_cellular.enabled_provider = provider;
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) 
		{
			m_location_cellular.status_provider = provider;
			m_location_cellular.status = status;
		}
	};
	
	/**
	 * Returns the active network's ConnectivityManager type. With no active network it returns the
	 * value that a new Global.NetworkState starts with.
	 */
	private int getNetworkType() {
		Global.NetworkState state = new Global.NetworkState();

		ConnectivityManager connManager = (ConnectivityManager)mContext.getSystemService(
				Context.CONNECTIVITY_SERVICE);

		if (connManager.getActiveNetworkInfo() != null) {
			NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
			if (networkInfo != null) {
				state.type = networkInfo.getType();
			}
		}
		
		return state.type;
	}

	private void SendToDML_GPS() {
		// Because && binds tighter than ||, this returns when sending is disabled, or when neither
		// source has a fix yet.
		if (mIsSendToDML==false ||
			m_location_gps.tick_lastupdate==0 && m_location_cellular.tick_lastupdate==0)
		{
			return;
		}
		
		android.location.Location loc = null;
		long tick_lastupdate = 0;
		
		// Same choice as getGpsInfo; the tick of the chosen fix is kept so its age can be computed
		// below.
		if (m_location_gps.tick_lastupdate>0 && m_location_cellular.tick_lastupdate>0)
		{
			if (m_location_gps.tick_lastupdate + 5*1000 < m_location_cellular.tick_lastupdate)
			{
				loc = m_location_cellular.location;
				tick_lastupdate = m_location_cellular.tick_lastupdate;
			}
			else
			{
				loc = m_location_gps.location;
				tick_lastupdate = m_location_gps.tick_lastupdate;
			}
		}
		else if (m_location_gps.tick_lastupdate>0)
		{
			loc = m_location_gps.location;
			tick_lastupdate = m_location_gps.tick_lastupdate;
		}
		else if (m_location_cellular.tick_lastupdate>0)
		{
			loc = m_location_cellular.location;
			tick_lastupdate = m_location_cellular.tick_lastupdate;
		}
		else
		{
			return;
		}

		// Age of the selected fix, added to its timestamp.
		long lLatency = 0;
		long tick_current = SystemClock.elapsedRealtime();
		// Adds the fix's age to its timestamp. For example, with the fix at 200000 and now at
		// 200450, 450 ms is added to loc.getTime(). A zero or future tick adds nothing.
		if (0<tick_lastupdate && tick_lastupdate<tick_current)
		{
			lLatency = tick_current-tick_lastupdate; 
		}

        try {
			// Each value is split into bytes from least to most significant, so index 0 holds bits
			// 0–7 (little-endian). The raw bits variant keeps any NaN bit pattern as it is.
			long long_longitude = Double.doubleToRawLongBits(loc.getLongitude());
			byte _long_longitude[] = new byte[8];
			_long_longitude[0] = (byte) ((long_longitude) & 0xFF);
			_long_longitude[1] = (byte) ((long_longitude >> 8) & 0xFF);
			_long_longitude[2] = (byte) ((long_longitude >> 16) & 0xFF);
			_long_longitude[3] = (byte) ((long_longitude >> 24) & 0xFF);
			_long_longitude[4] = (byte) ((long_longitude >> 32) & 0xFF);
			_long_longitude[5] = (byte) ((long_longitude >> 40) & 0xFF);
			_long_longitude[6] = (byte) ((long_longitude >> 48) & 0xFF);
			_long_longitude[7] = (byte) ((long_longitude >> 56) & 0xFF);

			long long_latitude = Double.doubleToRawLongBits(loc.getLatitude());
			byte _long_latitude[] = new byte[8];
			_long_latitude[0] = (byte) ((long_latitude) & 0xFF);
			_long_latitude[1] = (byte) ((long_latitude >> 8) & 0xFF);
			_long_latitude[2] = (byte) ((long_latitude >> 16) & 0xFF);
			_long_latitude[3] = (byte) ((long_latitude >> 24) & 0xFF);
			_long_latitude[4] = (byte) ((long_latitude >> 32) & 0xFF);
			_long_latitude[5] = (byte) ((long_latitude >> 40) & 0xFF);
			_long_latitude[6] = (byte) ((long_latitude >> 48) & 0xFF);
			_long_latitude[7] = (byte) ((long_latitude >> 56) & 0xFF);
			
			// A negative fix time posts neither message.
			if (loc.getTime() >= 0) {
				long long_value_time = loc.getTime() + lLatency;
				byte _long_value_time[] = new byte[8];
				_long_value_time[0] = (byte) ((long_value_time) & 0xFF);
				_long_value_time[1] = (byte) ((long_value_time >> 8) & 0xFF);
				_long_value_time[2] = (byte) ((long_value_time >> 16) & 0xFF);
				_long_value_time[3] = (byte) ((long_value_time >> 24) & 0xFF);
				_long_value_time[4] = (byte) ((long_value_time >> 32) & 0xFF);
				_long_value_time[5] = (byte) ((long_value_time >> 40) & 0xFF);
				_long_value_time[6] = (byte) ((long_value_time >> 48) & 0xFF);
				_long_value_time[7] = (byte) ((long_value_time >> 56) & 0xFF);

				long long_value_attitude = Double.doubleToRawLongBits(loc.getAltitude());
				byte _long_value_attitude[] = new byte[8];
				_long_value_attitude[0] = (byte) ((long_value_attitude) & 0xFF);
				_long_value_attitude[1] = (byte) ((long_value_attitude >> 8) & 0xFF);
				_long_value_attitude[2] = (byte) ((long_value_attitude >> 16) & 0xFF);
				_long_value_attitude[3] = (byte) ((long_value_attitude >> 24) & 0xFF);
				_long_value_attitude[4] = (byte) ((long_value_attitude >> 32) & 0xFF);
				_long_value_attitude[5] = (byte) ((long_value_attitude >> 40) & 0xFF);
				_long_value_attitude[6] = (byte) ((long_value_attitude >> 48) & 0xFF);
				_long_value_attitude[7] = (byte) ((long_value_attitude >> 56) & 0xFF);

				int float_value_accuracy = Float.floatToRawIntBits(loc.getAccuracy());
				byte _float_value_accuracy[] = new byte[4];
				_float_value_accuracy[0] = (byte) ((float_value_accuracy) & 0xFF);
				_float_value_accuracy[1] = (byte) ((float_value_accuracy >> 8) & 0xFF);
				_float_value_accuracy[2] = (byte) ((float_value_accuracy >> 16) & 0xFF);
				_float_value_accuracy[3] = (byte) ((float_value_accuracy >> 24) & 0xFF);
				
				int float_value_bearing = Float.floatToRawIntBits(loc.getBearing());
				byte _float_value_bearing[] = new byte[4];
				_float_value_bearing[0] = (byte) ((float_value_bearing) & 0xFF);
				_float_value_bearing[1] = (byte) ((float_value_bearing >> 8) & 0xFF);
				_float_value_bearing[2] = (byte) ((float_value_bearing >> 16) & 0xFF);
				_float_value_bearing[3] = (byte) ((float_value_bearing >> 24) & 0xFF);

				int float_value_speed = Float.floatToRawIntBits(loc.getSpeed());
				byte _float_value_speed[] = new byte[4];
				_float_value_speed[0] = (byte) ((float_value_speed) & 0xFF);
				_float_value_speed[1] = (byte) ((float_value_speed >> 8) & 0xFF);
				_float_value_speed[2] = (byte) ((float_value_speed >> 16) & 0xFF);
				_float_value_speed[3] = (byte) ((float_value_speed >> 24) & 0xFF);
				
				// The record is 50 bytes: a 4-byte header, then longitude (bytes 4–11), latitude
				// (12–19), time (20–27), altitude (28–35), accuracy (36–39), bearing (40–43),
				// speed (44–47), the locked flag (48) and the source (49). The casts on the last
				// two keep only the low 8 bits.
				byte[] bytes = new byte[] { 
						(byte) 50,		
						(byte) 0,
						(byte) 101,
						(byte) 0,
						
						_long_longitude[0],
						_long_longitude[1],
						_long_longitude[2],
						_long_longitude[3],
						_long_longitude[4],
						_long_longitude[5],
						_long_longitude[6],
						_long_longitude[7],
						
						_long_latitude[0],
						_long_latitude[1],
						_long_latitude[2],
						_long_latitude[3],
						_long_latitude[4],
						_long_latitude[5],
						_long_latitude[6],
						_long_latitude[7],
						
						_long_value_time[0],
						_long_value_time[1],
						_long_value_time[2],
						_long_value_time[3],
						_long_value_time[4],
						_long_value_time[5],
						_long_value_time[6],
						_long_value_time[7],
						
						_long_value_attitude[0],
						_long_value_attitude[1],
						_long_value_attitude[2],
						_long_value_attitude[3],
						_long_value_attitude[4],
						_long_value_attitude[5],
						_long_value_attitude[6],
						_long_value_attitude[7],
						
						_float_value_accuracy[0],
						_float_value_accuracy[1],
						_float_value_accuracy[2],
						_float_value_accuracy[3],
						
						_float_value_bearing[0],
						_float_value_bearing[1],
						_float_value_bearing[2],
						_float_value_bearing[3],
						
						_float_value_speed[0],
						_float_value_speed[1],
						_float_value_speed[2],
						_float_value_speed[3],
						
						(byte) getInfo_Locked(),
						(byte) getInfo_LocationSource() };
	
				// 데이터 전송.
				Message msg = mHandler.obtainMessage(Global.MESSAGE_WRITE_BINARY);
		        Bundle bundle = new Bundle();
		        bundle.putByteArray("message_read_data", bytes);
		        msg.setData(bundle);
		        // The binary record is posted before the text line, so a receiver handling
		        // messages in order sees them as a pair.
		        mHandler.sendMessage(msg);

		        // 모니터링을 위한 로그.
				String binary32 = "#E:GPS_BT:";
				// Values follow the same order as the binary record, separated by "/". The last
				// two are read back from bytes 48 and 49, so they show the values after the byte
				// cast.
				binary32 += String.valueOf(loc.getLongitude()) + "/";
				binary32 += String.valueOf(loc.getLatitude()) + "/";
				binary32 += String.valueOf(loc.getTime() + lLatency) + "/";
				binary32 += String.valueOf(loc.getAltitude()) + "/";
				binary32 += String.valueOf(loc.getAccuracy()) + "/";
				binary32 += String.valueOf(loc.getBearing()) + "/";
				binary32 += String.valueOf(loc.getSpeed()) + "/";
				binary32 += String.valueOf(bytes[48]) + "/";
				binary32 += String.valueOf(bytes[49]);
				
				msg = mHandler.obtainMessage(Global.MESSAGE_WRITE_GPS_STRING);
		        bundle = new Bundle();
		        bundle.putString("message_read_data", binary32);
		        msg.setData(bundle);
		        mHandler.sendMessage(msg);
			}
		}
		catch (Exception e)
		{
			// Any failure drops only this round; the timer has already been restarted by onFinish,
			// so the next expiry tries again.
			e.printStackTrace();
		}
	}

	/**
	 * Unlike fix selection, this uses the newer of the two ticks with no 5 s rule. It returns 1
	 * when that tick is under 30 s old: with the tick at 100000, now 129999 gives 1, and now
	 * 130000 gives 0.
	 */
	private int getInfo_Locked() {
		// 30초 이내 자료등록된 경우 유효한 것으로 설정.
		int iRet = 0;

		long current_tick = SystemClock.elapsedRealtime();
		long tick_lastupdate = 0;
		if (m_location_gps.tick_lastupdate>0 && m_location_cellular.tick_lastupdate>0)
		{
			if (m_location_gps.tick_lastupdate >= m_location_cellular.tick_lastupdate)
			{
				tick_lastupdate = m_location_gps.tick_lastupdate;
			}
			else
			{
				tick_lastupdate = m_location_cellular.tick_lastupdate;
			}
		}
		else if (m_location_gps.tick_lastupdate>0)
		{
			tick_lastupdate = m_location_gps.tick_lastupdate;
		}
		else if (m_location_cellular.tick_lastupdate>0)
		{
			tick_lastupdate = m_location_cellular.tick_lastupdate;
		}
		else
		{
			tick_lastupdate = 0L;
		}

		if (current_tick>=tick_lastupdate && current_tick-tick_lastupdate<(30*1000))
		{
			iRet = 1;
		}
		
		return iRet;
	}

	/**
	 * Uses the fix selection's rule (GPS unless the network fix is more than 5 s newer), so it
	 * names the source of the fix that is sent. The value is 10 for GPS, otherwise the current
	 * network type.
	 */
	private int getInfo_LocationSource() {
		int iSource = 0;

		if (m_location_gps.tick_lastupdate>0 && m_location_cellular.tick_lastupdate>0)
		{
			// The inverse of the < test in SendToDML_GPS, so the two agree at the boundary. With
			// GPS at 100000 and network at 105000, this gives 10, and SendToDML_GPS also sends the
			// GPS fix.
			if (m_location_gps.tick_lastupdate + 5*1000 >= m_location_cellular.tick_lastupdate)
			{
				iSource = 10;	// GPS
			}
			else
			{
				iSource = getNetworkType();	// Cellular or WIFI
			}
		}
		else if (m_location_gps.tick_lastupdate>0)
		{
			iSource = 10;	// GPS
		}
		else if (m_location_cellular.tick_lastupdate>0)
		{
			iSource = getNetworkType();	// Cellular or WIFI
		}
		else
		{
			iSource = getNetworkType();
		}
		
		return iSource;
	}
}
