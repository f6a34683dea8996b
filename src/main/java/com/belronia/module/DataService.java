/*
 * Runs a background loop that combines the phone's barometer with the sea-level pressure reported
 * by a nearby weather station, producing a pressure altitude that is packed into a binary message
 * for a Handler. onCreate registers a pressure listener and starts a worker thread. The thread
 * loads a station list once. Then, about every second, it copies the GPS position, fetches ground
 * elevation and, on quarter-hour minutes, fetches the nearest station's METAR, writing everything
 * into sendAltitudeInfo. saveAltitudeInfo, called from outside, combines that shared record with
 * the latest sensor reading to build the packet. The sensor callback, the worker thread and the
 * caller of saveAltitudeInfo share mPressureValue and sendAltitudeInfo without locking.
 */
package com.belronia.module;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataService extends Service {
	public static final String TAG = "DataService";

	private SensorListeners				mSensorEventListeners;
	private SensorManager 				mSensorManager;
	/**
	 * Stays null until onCreate asks the sensor manager for the default pressure sensor.
	 */
	private Sensor 						mPressureFieldSensor = null;

	/**
	 * Latest barometer reading in hPa. The value -1 means no reading yet, and both
	 * saveAltitudeInfo and the worker loop wait until a real value arrives.
	 */
	private float 						mPressureValue = -1;
    private final boolean               SEA_LEVEL_PRESSURE_USE = true;
    /**
     * Worker thread reference, which is also part of the worker's loop condition, so setting it to
     * null ends the loop after the current pass.
     */
    private TThread_AltitudeValuesUpdate mThread_AltValUpdate = null;
    /**
     * When true, the next worker pass fetches a METAR immediately instead of waiting for a minute
     * divisible by 15; it is cleared as soon as that attempt starts.
     */
    private boolean mIsSlpUpdateFirst = false;

    private Context mContext;
    private Handler mHandler;

    /**
     * Only pressure events change state; the other sensor types fall through empty branches, and
     * onCreate registers only the pressure sensor.
     */
    private class SensorListeners implements SensorEventListener {
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			if( event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD ) {
			}
			else if( event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
			}
			else if( event.sensor.getType() == Sensor.TYPE_ACCELEROMETER ) {
			}
			else if( event.sensor.getType() == Sensor.TYPE_PRESSURE ) {
				// values[0] of a pressure event is the ambient air pressure in hPa, the unit that
				// SensorManager.getAltitude expects.
				mPressureValue = event.values[0];
			}
		}
	}

	/**
	 * Keeps the caller's context and handler. onCreate sets nothing up without the context, and
	 * saveAltitudeInfo posts to the handler, so the handler must not be null.
	 */
	public DataService(Context context, Handler handler) {
        super();
        mContext = context;
        mHandler = handler;
    }

    @Override
    public void finalize(){
        sendAltitudeInfo = null;
        mThread_AltValUpdate = null;
    }

	@Override
	public void onCreate() {
		super.onCreate();
        // Stops any earlier worker first, so a repeated onCreate never leaves two loops writing
        // into sendAltitudeInfo.
        if( mThread_AltValUpdate != null ) {
            mThread_AltValUpdate.Terminate();
            mThread_AltValUpdate = null;
        }

        // Without a context no listener or thread is created, so sendAltitudeInfo stays null and
        // saveAltitudeInfo never sends anything.
        if( mContext != null ) {
            mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);

            mPressureFieldSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);

            mSensorEventListeners = new SensorListeners();
            mSensorManager.registerListener(mSensorEventListeners, mPressureFieldSensor, SensorManager.SENSOR_DELAY_UI);
            mThread_AltValUpdate = new TThread_AltitudeValuesUpdate();
            // Minimum priority keeps the network-bound loop from competing with UI work.
            mThread_AltValUpdate.setPriority(Thread.MIN_PRIORITY);
            mThread_AltValUpdate.start();
        }
	}

	public void configure(){
        // Setting the flag only when sea-level pressure is enabled makes the worker fetch a METAR
        // on its next pass instead of waiting for the next quarter hour.
        if( Global.Config.b_use_slp )
            mIsSlpUpdateFirst = true;
    }

	@Override
	public void onDestroy() {
        if( mThread_AltValUpdate != null ) {
            mThread_AltValUpdate.Terminate();
            mThread_AltValUpdate = null;
        }

        // If onCreate skipped setup, mSensorManager is null and this call throws; the catch lets
        // destroy continue.
        try {
            mSensorManager.unregisterListener(mSensorEventListeners);
        }catch (Exception e){
            e.printStackTrace();
        }
		super.onDestroy();
		
		// Ends the whole application process, not only this service, after the worker and listener
		// are stopped.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

    // Packs the current altitude values into a 216-byte packet (id 102) and hands it to the handler
    public void saveAltitudeInfo(){
        // A packet is sent only when sea-level pressure is enabled, the worker has created the
        // record, a barometer reading exists and a METAR has supplied a positive sea-level
        // pressure.
        try {
            if( Global.Config.b_use_slp ) {
                if( sendAltitudeInfo != null && mPressureValue > -1 && sendAltitudeInfo.fSeaLevelPressure > 0 ) {
                    SystemClock.elapsedRealtime();
                    // Uses the standard barometric formula, so when the phone pressure equals the
                    // sea-level pressure, for example 1013.25 and 1013.25, the result is 0 m, and
                    // a lower phone pressure gives a positive altitude.
                    sendAltitudeInfo.fPressAltitude = SensorManager.getAltitude(sendAltitudeInfo.fSeaLevelPressure, mPressureValue);
                    sendAltitudeInfo.fPhonePressure = mPressureValue;

                    // Fields sit at fixed byte offsets. Strings are copied raw at their own byte
                    // length, and unused bytes stay zero from the new array. sMetar is capped at
                    // 128 characters in getSLP, so from offset 88 it ends by byte 216.
                    byte[] packet = new byte[216];
                    System.arraycopy(Utils.shortToBytes(216), 0, packet, 0, 2);
                    System.arraycopy(Utils.shortToBytes(102), 0, packet, 2, 2);
                    System.arraycopy(Utils.doubleToBytes(sendAltitudeInfo.dLatitdue), 0, packet, 4, 8);
                    System.arraycopy(Utils.doubleToBytes(sendAltitudeInfo.dLongitude), 0, packet, 12, 8);
                    System.arraycopy(Utils.intToBytes(sendAltitudeInfo.nElevation), 0, packet, 20, 4);
                    System.arraycopy(Utils.floatToBytes(sendAltitudeInfo.fGpsAltitude), 0, packet, 24, 4);
                    System.arraycopy(Utils.floatToBytes(sendAltitudeInfo.fPressAltitude), 0, packet, 28, 4);
                    System.arraycopy(Utils.doubleToBytes(sendAltitudeInfo.dStationLat), 0, packet, 32, 8);
                    System.arraycopy(Utils.doubleToBytes(sendAltitudeInfo.dStationLon), 0, packet, 40, 8);
                    System.arraycopy(Utils.intToBytes(sendAltitudeInfo.nStationElev), 0, packet, 48, 4);
                    // The station list supplies a 4-character ICAO code (bytes 52–55), 2-character
                    // sCC and sCD codes (57–58 and 60–61) and a 16-character station name (63–78),
                    // each within its slot.
                    System.arraycopy(sendAltitudeInfo.sICAO.getBytes(), 0, packet, 52, sendAltitudeInfo.sICAO.getBytes().length);
                    System.arraycopy(sendAltitudeInfo.sCC.getBytes(), 0, packet, 57, sendAltitudeInfo.sCC.getBytes().length);
                    System.arraycopy(sendAltitudeInfo.sCD.getBytes(), 0, packet, 60, sendAltitudeInfo.sCD.getBytes().length);
                    System.arraycopy(sendAltitudeInfo.sStation.getBytes(), 0, packet, 63, sendAltitudeInfo.sStation.getBytes().length);
                    System.arraycopy(Utils.floatToBytes(sendAltitudeInfo.fPhonePressure), 0, packet, 80, 4);
                    System.arraycopy(Utils.floatToBytes(sendAltitudeInfo.fSeaLevelPressure), 0, packet, 84, 4);
                    System.arraycopy(sendAltitudeInfo.sMetar.getBytes(), 0, packet, 88, sendAltitudeInfo.sMetar.getBytes().length);

                    // MESSAGE_WRITE_BINARY carries the packet under "message_read_data".
                    Message message = mHandler.obtainMessage(Global.MESSAGE_WRITE_BINARY);
                    Bundle bundle = new Bundle();
                    bundle.putByteArray("message_read_data", packet);
                    message.setData(bundle);
                    mHandler.sendMessage(message);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Shared record written by the worker thread (position, ground elevation, GPS altitude,
     * station data, sea-level pressure and METAR text) and read by saveAltitudeInfo.
     * fSeaLevelPressure stays 0 until the first successful getSLP, and saveAltitudeInfo checks it
     * before building a packet.
     */
    private class SendAltitudeInfo{
	    public long     lLastTick       = 0;
        public double   dLatitdue       = 0;
        public double   dLongitude      = 0;
        public int      nElevation      = 0;
        public float    fGpsAltitude    = 0;
        public float    fPressAltitude  = 0;
        public double   dStationLat     = 0;
        public double   dStationLon     = 0;
        public int      nStationElev    = 0;
        public String sICAO             = "";
        public String sCC               = "";
        public String sCD               = "";
        public String sStation          = "";
        public float fPhonePressure     = 0;
        public float    fSeaLevelPressure = 0;
        public String   sMetar          = "";

        public SendAltitudeInfo(){

        }
    }

    public SendAltitudeInfo sendAltitudeInfo = null;
    /**
     * Selects which elevation service getElev queries. It starts false, so readUrlElevation2 is
     * tried first, and every failed lookup switches to the other service.
     */
    private boolean bIsElevType1 = false;

    private class TThread_AltitudeValuesUpdate extends Thread{
        /**
         * One station-list record. bIsMetar starts true and is cleared when the station gives no
         * usable METAR, and from then on GetNearIcaoCode skips it.
         */
        private class TAirportInfo{
            String  sCC         = "";
            String  sCD         = "";
            String  sStation    = "";
            String  sIcao       = "";
            double  dLatitude   = 0;
            double  dLongitude  = 0;
            int     nElevation  = 0;
            boolean bIsMetar    = true;

            public TAirportInfo(){

            }

            public void setInfo(String sCC, String sCD, String sStation, String sIcao, double dlatitude, double dLongitude, int nElevation){
                this.sCC = sCC;
                this.sCD = sCD;
                this.sStation = sStation;
                this.sIcao = sIcao;
                this.dLatitude = dlatitude;
                this.dLongitude = dLongitude;
                this.nElevation = nElevation;
            }
        }

        /**
         * Working state of the sea-level pressure search: the chosen index into airportInfo, that
         * station's ICAO code (used by readUrlMetar), the minute of the last attempt, the parsed
         * pressure and the raw METAR.
         */
        private class TAltitudeValuesInfo{
            int     i_icao_index;
            String  s_last_time;
            String  s_icao_code;
            float   f_SLP_val;
            String s_metar;

            public TAltitudeValuesInfo()   {
                Clear();

            }

            public void Clear(){
                i_icao_index        = -1;
                // A real "yyyy-MM-dd HH:mm" timestamp never equals this value, so the first
                // eligible minute always counts as new.
                s_last_time         = "0000-00-00 00:00";
                s_icao_code = "";
                f_SLP_val           = 0;
            }
        }

        /**
         * Needed because an interrupt that arrives during sleep is swallowed by the catch, and
         * that clears the interrupted flag; this flag still stops the loop.
         */
        private boolean             Terminated = false;
        TAltitudeValuesInfo         altvalinfo = new TAltitudeValuesInfo();
        ArrayList<TAirportInfo>     airportInfo = null;

        public TThread_AltitudeValuesUpdate(){

        }

        public void Terminate(){
            Terminated = true;
            // Interrupting wakes the thread from its one-second sleep, so it reaches the loop
            // check sooner.
            this.interrupt();
        }

        private double deg2rad(double deg) {
            return (deg * Math.PI / (double)180);
        }

        private double rad2deg(double rad) {
            return (rad * (double)180 / Math.PI);
        }

        // unit 0: meters, unit 1: statute miles, otherwise degrees
        private double distance(double lat1, double lon1, double lat2, double lon2, int unit) {
            double theta = lon1 - lon2;
            double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));

            dist = Math.acos(dist);
            dist = rad2deg(dist);
            if (unit == 0) {
                dist = dist * (double)111189.578125;
            } else if (unit == 1) {
                dist = dist * (double)69.08999633789062;

            }
            return (dist);
        }

        /**
         * Linear scan over all stations still marked as METAR-capable. It returns the index of the
         * closest one, or -1 when the list is null, empty or fully excluded.
         */
        private int GetNearIcaoCode(double dLatitude, double dLongitude){
            int index = -1;
            double dMinDistance = 0.0;
            double dDistCur;
            if( airportInfo == null || airportInfo.size() == 0 ) return -1;

            for( int i = 0; i < airportInfo.size(); i++ ){
                TAirportInfo info = airportInfo.get(i);
                if( info.bIsMetar == false ) continue;
                dDistCur = distance( dLatitude, dLongitude, info.dLatitude, info.dLongitude, 0 );
                // A minimum of 0.0 stands for "no candidate yet", so the first eligible station is
                // always taken.
                if( dMinDistance == 0.0 || dMinDistance > dDistCur ){
                    dMinDistance = dDistCur;
                    index = i;
                }
            }
            if( index > -1 ) {
                TAirportInfo info = airportInfo.get(index);
                // readUrlMetar builds its query from this code, so this lookup must run before the
                // fetch.
                altvalinfo.s_icao_code = info.sIcao;
            }
            return index;
        }

        /**
         * Picks the nearest station, downloads its METAR, parses a sea-level pressure from it and,
         * on success, copies the station data into sendAltitudeInfo. It returns false when no
         * station, METAR or pressure group is found, or when parsing throws.
         */
        private boolean getSLP(double dLatitude, double dLongitude) throws Exception{
            try {
                int strLength = 0;
                altvalinfo.i_icao_index = GetNearIcaoCode(dLatitude, dLongitude );
                if( altvalinfo.i_icao_index == -1 ) return false;

                Calendar cal = Calendar.getInstance();
                cal.setTime(new Date());
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-");
                String timeNow = dateFormat.format(cal.getTime());
                String strMetar = readUrlMetar();
                // A null result means readUrlMetar got a non-OK status or no code line, and it has
                // already excluded the station.
                if( strMetar == null || strMetar.length() == 0 ) return false;
                altvalinfo.s_metar = strMetar;
                String[] strValues;
                strValues = strMetar.split(" ");
                //icao date time
                if( strValues.length > 0 ) {
                    String icaoCode = strValues[0];
                }
                if( strValues.length > 1 ) {
                    String metarTime = timeNow + strValues[1].substring(0, 2) + " " + strValues[1].substring(2, 4) + ":" + strValues[1].substring(4, 6);
                }

                float[] floats = {0.0f, 0.0f, 0.0f};
                // Starts at the third token, skipping the station and time groups, and skips
                // tokens shorter than five characters, so only groups such as SLP132, Q1013 or
                // A2992 are examined.
                for (int i = 2; i < strValues.length; i++) {
                    if (strValues[i].length() < 5) continue;
                    if( strValues[i].charAt(0) == 'S' ){
                        if( strValues[i].charAt(1) == 'L' && strValues[i].charAt(2) == 'P' ) {
                            // An SLP group holds the last three digits of the pressure in tenths
                            // of hPa: 500 and above is 900 hPa and more, below 500 is 1000 hPa and
                            // more. For example, SLP132 gives 1013.2 hPa and SLP986 gives 998.6.
                            int slp = Integer.parseInt(strValues[i].substring(3, strValues[i].length()).trim());
                            floats[0] = (slp >= 500 ? 900 : 1000) + (float) slp / 10.0f;
                        }
                    }
                    else if( strValues[i].charAt(0) == 'Q' ){
                        // A Q group gives QNH in whole hPa, so Q1013 becomes 1013.0.
                        if( strValues[i].charAt(1) >= '0' && strValues[i].charAt(1) <= '9' ) {
                            floats[1] = Float.parseFloat( strValues[i].substring(1, strValues[i].length()).trim() );
                        }
                    }
                    else if( strValues[i].charAt(0) == 'A' ){
                        if( strValues[i].charAt(1) >= '0' && strValues[i].charAt(1) <= '9' ) {
                            // An A group gives the altimeter setting in hundredths of an inch of
                            // mercury, converted to hPa at 33.864 per inch; A2992 gives 29.92 ×
                            // 33.864 ≈ 1013.2.
                            floats[2] = (float) Integer.parseInt(strValues[i].substring(1, strValues[i].length()).trim()) / 100.0f * 33.864f;
                        }
                    }
                }

                // Precedence is SLP first, then Q, then A; a later group of the same kind
                // overwrites an earlier one.
                if( floats[0] > 0.0f )
                    altvalinfo.f_SLP_val = floats[0];
                else if( floats[1] > 0.0f )
                    altvalinfo.f_SLP_val = floats[1];
                else
                    altvalinfo.f_SLP_val = floats[2];

                // With no usable pressure group the station is excluded, so the next call falls
                // back to the next-nearest station.
                if( altvalinfo.f_SLP_val == 0.0f ) {
                    TAirportInfo info = airportInfo.get(altvalinfo.i_icao_index);
                    info.bIsMetar = false;
                    airportInfo.set(altvalinfo.i_icao_index, info);
                    return false;
                }

                // Station fields are copied only after a pressure is found, so the packet never
                // pairs a new station with an old pressure.
                TAirportInfo info = airportInfo.get(altvalinfo.i_icao_index);
                sendAltitudeInfo.lLastTick = SystemClock.elapsedRealtime();
                sendAltitudeInfo.nStationElev           = info.nElevation;
                sendAltitudeInfo.dStationLat            = info.dLatitude;
                sendAltitudeInfo.dStationLon            = info.dLongitude;
                sendAltitudeInfo.sICAO                  = info.sIcao;
                sendAltitudeInfo.sCC                    = info.sCC;
                sendAltitudeInfo.sCD                    = info.sCD;
                sendAltitudeInfo.sStation               = info.sStation;
                sendAltitudeInfo.fSeaLevelPressure      = altvalinfo.f_SLP_val;
                strLength = altvalinfo.s_metar.length();
                // The cap keeps the METAR within the 128 bytes from offset 88 to the end of the
                // 216-byte packet.
                if( strLength >= 128 )
                    sendAltitudeInfo.sMetar = altvalinfo.s_metar.substring(0, 128);
                else
                    sendAltitudeInfo.sMetar = altvalinfo.s_metar;

                return true;
            }catch (Exception e){
                e.printStackTrace();
                return false;
            }
        }

        /**
         * Fetches the ground elevation at the position from one of two services and stores it in
         * sendAltitudeInfo.nElevation. Any failure returns false and switches services for the
         * next call.
         */
        private boolean getElev(double dLatitude, double dLongitude) throws Exception{
            try {
                String output;
                if( bIsElevType1 )
                    output = readUrlElevation(dLatitude, dLongitude);
                else
				    output = readUrlElevation2(dLatitude, dLongitude);

                JSONObject object = new JSONObject(output);

                // Expects a "results" array of objects with an "elevation" field. The last row
                // wins, and an empty array stores 0.
                JSONArray array = object.getJSONArray("results");

                int nElevation = 0;
                for (int i = 0; i < array.length(); i++) {
                    JSONObject row = array.getJSONObject(i);
                    nElevation = row.getInt("elevation");
                }

                if( sendAltitudeInfo != null )
                    sendAltitudeInfo.nElevation = nElevation;

            }catch (Exception e){
                bIsElevType1 = !bIsElevType1;
                e.printStackTrace();
                return false;
            }

            return true;
        }

        /**
         * Downloads the fixed-width station list and appends one TAirportInfo per record to
         * airportInfo. It returns true once the stream has been read to the end; network or parse
         * errors propagate to the caller.
         */
        private boolean readUrlStation() throws Exception{
            BufferedReader in    = null;
            try {
                URL url = new URL("https://www.aviationweather.gov/docs/metar/stations.txt");
                HttpsURLConnection con = (HttpsURLConnection) url.openConnection();

                con.setRequestMethod("POST");
                con.setRequestProperty("User-Agent", "Mozilla/5.0");
                // A 3-second connect timeout and a 1-second read timeout bound each attempt, so a
                // stalled server only delays the loop briefly.
                con.setConnectTimeout(3000);
                con.setReadTimeout(1000);

                con.getResponseCode();

                in = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF8"));

                String remoteStr;

                // The list is created once and only appended to, never cleared.
                if( airportInfo == null ) airportInfo = new ArrayList<>();

                // Fixed-width station records of 83 characters each
                while ((remoteStr = in.readLine()) != null) {
                    // Only lines exactly 83 characters long are treated as records; headers and
                    // blank lines are skipped.
                    if(remoteStr.length() != 83) continue;
                    TAirportInfo info = new TAirportInfo();
                    info.sCC          = remoteStr.substring(81, 83);
                    info.sCD          = remoteStr.substring(0, 2);
                    info.sStation     = remoteStr.substring(3, 19);
                    info.sIcao        = remoteStr.substring(20, 24);
                    // Degrees and minutes are read from fixed columns, so "40 38" followed by N
                    // gives 40 + 38/60 ≈ 40.633, and S makes it negative.
                    info.dLatitude    = (double)Integer.parseInt( remoteStr.substring(39, 41).trim() ) + (float) Integer.parseInt( remoteStr.substring(42, 44).trim() ) / 60.0f;
                    info.dLatitude    *= (remoteStr.charAt(44) == 'N' ? 1 : -1);
                    info.dLongitude   = (double)Integer.parseInt( remoteStr.substring(47, 50).trim() ) + (float) Integer.parseInt( remoteStr.substring(51, 53).trim() ) / 60.0f;
                    info.dLongitude   *= (remoteStr.charAt(53) == 'E' ? 1 : -1);
                    // Station elevation comes from columns 55–58 as a whole number.
                    info.nElevation   = Integer.parseInt( remoteStr.substring(55, 59).trim() );

                    airportInfo.add(info);
                }
            }
            finally
            {
                if(in!=null)
                    in.close();
            }

            return true;
        }

        /**
         * Requests the raw METAR for the code chosen by GetNearIcaoCode and returns its text, or
         * null. Either a non-OK status or a page without a code line excludes the current station.
         */
        private String readUrlMetar() throws Exception {
            String        result = null;
            BufferedReader in = null;
            try {
                URL url = new URL("https://www.aviationweather.gov/metar/data?ids=" + altvalinfo.s_icao_code + "&format=raw&hours=0&taf=off&layout=off");
                HttpsURLConnection con = (HttpsURLConnection) url.openConnection();

                con.setRequestMethod("POST");
                con.setRequestProperty("User-Agent", "Mozilla/5.0");
                con.setConnectTimeout(3000);
                con.setReadTimeout(1000);

                int responseCode = con.getResponseCode();
                // The station at i_icao_index is marked as having no METAR, so the next search
                // moves on.
                if( responseCode != HttpsURLConnection.HTTP_OK ){
                    TAirportInfo info = airportInfo.get(altvalinfo.i_icao_index);
                    info.bIsMetar = false;
                    airportInfo.set(altvalinfo.i_icao_index, info);
                    return null;
                }

                in = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF8"));

                String remoteStr;

                while ((remoteStr = in.readLine()) != null) {
                    // Only lines longer than 20 characters that begin with "<code>" count. The
                    // 6-character prefix and the last 12 characters are cut off, and the last
                    // matching line is kept.
                    if ((remoteStr.length() <= 20) || (remoteStr.substring(0, 6).compareTo("<code>") != 0)) continue;
                    result = remoteStr.substring(6, remoteStr.length() - 12);
                }
            }
            finally
            {
                if(in!=null)
                    in.close();
            }


            if( result == null ) {
                TAirportInfo info = airportInfo.get(altvalinfo.i_icao_index);
                info.bIsMetar = false;
                airportInfo.set(altvalinfo.i_icao_index, info);
            }
            return result;
        }

        /**
         * Reads the whole response body in 64 KiB chunks, decoding the bytes with the platform
         * default charset, and returns it for getElev to parse as JSON.
         */
        private String readUrlElevation(double dLatitude, double dLongitude) throws Exception {
            BufferedInputStream in = null;
            String              dualOutput;
            try {
                URL url = new URL("https://api.open-elevation.com/api/v1/lookup?locations=" + dLatitude + "," + dLongitude);
                in = new BufferedInputStream(url.openStream());
                int result;
                int bufferSize = 65536;
                byte[] buffer = new byte[bufferSize];
                StringBuffer output = new StringBuffer();
                while (true) {
                    result = in.read(buffer);
                    if (result != -1) {
                        output.append(new String(buffer, 0, result));
                    } else {
                        break;
                    }
                }
                dualOutput = output.toString();
            }
            finally
            {
                if(in!=null)
                    in.close();
            }

            return  dualOutput;
        }

        /**
         * Same reading logic as readUrlElevation but against the other elevation service; getElev
         * chooses between them with bIsElevType1.
         */
        private String readUrlElevation2(double dLatitude, double dLongitude) throws Exception {
            BufferedInputStream in = null;
            String              dualOutput;
            try {
                URL url = new URL("https://api.opentopodata.org/v1/test-dataset?locations=" + dLatitude + "," + dLongitude);
                in = new BufferedInputStream(url.openStream());
                int result;
                int bufferSize = 65536;
                byte[] buffer = new byte[bufferSize];
                StringBuffer output = new StringBuffer();
                while (true) {
                    result = in.read(buffer);
                    if (result != -1) {
                        output.append(new String(buffer, 0, result));
                    } else {
                        break;
                    }
                }
                dualOutput = output.toString();
            }
            finally
            {
                if(in!=null)
                    in.close();
            }

            return  dualOutput;
        }

        @Override
        public void run(){
            setName("Thread_SeaLevelPressureUpdate");

            // The record is created here, so saveAltitudeInfo sends nothing until the worker has
            // started.
            if( sendAltitudeInfo == null ) sendAltitudeInfo = new SendAltitudeInfo();

            boolean bIsReadStation = false;
            boolean bIsRun = true;
            // Stops on Terminate, on an unswallowed interrupt, or when the outer reference has
            // been cleared by onCreate or onDestroy.
            while(Terminated == false && isInterrupted() == false && mThread_AltValUpdate != null) {
                // The station list is loaded once on the first pass, and its outcome is kept in
                // bIsReadStation for the retry below.
                if( bIsRun ) {
                    try {
                        bIsReadStation = readUrlStation();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    bIsRun = false;
                }
                // While sea-level pressure is disabled or no GPS fix is available, the loop only
                // sleeps for a second and checks again.
                if( !Global.Config.b_use_slp || Utils.getGpsService() == null || Utils.getGpsService().getGpsInfo() == null ) {
                    try {
                        Thread.sleep( 1000 );
                    } catch (InterruptedException e) {
                    }
                    continue;
                }

                sendAltitudeInfo.dLatitdue = Utils.getGpsService().getGpsInfo().getLatitude();
                sendAltitudeInfo.dLongitude = Utils.getGpsService().getGpsInfo().getLongitude();

                // An altitude of exactly 0.0 is treated as missing, so the previous GPS altitude
                // is kept.
                if( Utils.getGpsService().getGpsInfo().getAltitude() != 0.0 )
                    sendAltitudeInfo.fGpsAltitude = (float) Utils.getGpsService().getGpsInfo().getAltitude();

                // Until the station list loads, each pass retries it instead of fetching a METAR.
                if (!bIsReadStation) {
                    try {
                        bIsReadStation  = readUrlStation();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    if (mPressureValue != -1) {
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(new Date());
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                        java.util.Date myDate = cal.getTime();
                        String timeNow = dateFormat.format(myDate);
                        int nMinute = myDate.getMinutes();

                        // Runs at most once per minute. For example, at 10:15 a successful fetch
                        // stores "…10:15", which blocks the other passes in that minute; nothing
                        // happens at 10:16–10:29, and 10:30 triggers again.
                        if (timeNow.compareTo(altvalinfo.s_last_time) != 0 && (mIsSlpUpdateFirst == true || nMinute % 15 == 0) ) {
                            mIsSlpUpdateFirst = false;
                            altvalinfo.s_last_time = timeNow;
                            try {
                                // On failure the stored minute is reset to "", so the attempt
                                // repeats on every pass for the rest of that minute.
                                if (!getSLP(sendAltitudeInfo.dLatitdue, sendAltitudeInfo.dLongitude))
                                    altvalinfo.s_last_time = "";
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                try {
                    // Elevation is fetched on every pass that has a GPS fix, independent of the
                    // METAR schedule.
                    getElev(sendAltitudeInfo.dLatitdue, sendAltitudeInfo.dLongitude);
                }catch (Exception e){
                    e.printStackTrace();
                }

                try {
                    sleep( 1000 );
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Returns null, so clients cannot bind to this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
