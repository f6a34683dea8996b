/*
 * Keeps one shared object that gathers per-SIM telephony state, default voice/SMS/data
 * subscriptions, Wi-Fi details and the device's network addresses into public fields for other
 * code to read. Set_MainActivity_Context stores the context and runs Init. Init calls
 * Refresh_1_SubscriptionInfo, then Refresh_2_TelephonyManager, then registers one phone-state
 * listener per SIM slot. That order matters: the first refresh sets sim_count and the subscription
 * ids, the second uses those ids to create per-subscription TelephonyManager objects, and the
 * listeners attach to those objects. The listeners later write display-info changes back into the
 * same keep object, and destroy unregisters them.
 */
package com.belronia.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;

import com.belronia.module.ExLog;
import com.belronia.module.Utils;
import com.belronia.rma.MainActivity;
import com.belronia.types.TAccum;

import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;

/**
 * Reached only through getInstance. All telephony results live in keep, and interface addresses
 * live in netinfo.
 */
public class G {
    /**
     * Static and null until Set_MainActivity_Context runs. While it is null, both refresh methods
     * return without doing anything.
     */
    private static Context mContext=null;
    /**
     * Within this class it is only tested for null, to decide whether a display-info change is
     * forwarded to MainActivity.
     */
    private static MainActivity mMainActivity;
    private static volatile G mInstance = null;
    /**
     * Fixed size of keep.sim. Refresh_1_SubscriptionInfo caps sim_count at this value, so slots
     * beyond the second are ignored.
     */
    public static final int SIM_CNT = 2;

    /**
     * Field initializers run before this body, so keep and netinfo already exist when Clear resets
     * them.
     */
    private G() {
        if (mInstance != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        } else {
            Clear();
            ExLog.d("@@@","G is created here");
        }
    }
    /**
     * The first call builds the instance and every later call returns that same object.
     */
    public static synchronized G getInstance(){
        if (mInstance == null) {
            ExLog.d("@@@","G.getInstance() - new G()");
            synchronized(G.class) {
                if (mInstance == null) {                /* double checked locking - singleton */
                    mInstance = new G();
                }
            }
        }
        return mInstance;
    }


    /**
     * Make Singleton for serialize
     * resolving instance while Deserializing
     * @return the single instance
     */
    protected G readResolve() {
        // Deserialization returns the shared instance instead of creating a second G.
        return getInstance();
    }


    /**
     * Only the first sim_count slots are visited. The listener reference is dropped so the next
     * Init creates a fresh one, while tm stays set.
     */
    public void destroy() {
        for (int i=0; i< keep.sim_count; i++) {
            if (keep.sim[i].m_PhoneStateListener != null) {
                if (keep.sim[i].tm != null) {
                    keep.sim[i].tm.listen(keep.sim[i].m_PhoneStateListener, PhoneStateListener.LISTEN_NONE);
                }
                keep.sim[i].m_PhoneStateListener = null;
            }
        }
    }//destroy


    /**
     * Must run before any refresh can do anything, because both refresh methods return early while
     * mContext is null. Init runs straight away with the new context.
     */
    public void Set_MainActivity_Context(MainActivity _mMainActivity, Context _mContext) {
        mMainActivity = _mMainActivity;
        mContext =_mContext;
        Init();
    }

    // logLevel: 0=error, 1=warn, 2=info, 3=debug, 4=verbose
    public void LogTrace(int logLevel, String tag, String text) {

        // Levels outside 0 to 4 match no branch, so the message is dropped without logging.
        if (logLevel == 0) {
            ExLog.e(tag,text);
        } else if (logLevel == 1) {
            ExLog.w(tag,text);
        } else if (logLevel == 2) {
            ExLog.i(tag,text);
        } else if (logLevel == 3) {
            ExLog.d(tag,text);
        } else if (logLevel == 4) {
            ExLog.v(tag,text);
        }
    }

    public void Init() {

        // Has to come first: it sets sim_count and each slot's si_SubscriptionId, and
        // Refresh_2_TelephonyManager loops over and binds to those.
        Refresh_1_SubscriptionInfo();
        Refresh_2_TelephonyManager();

        for (int i=0; i< keep.sim_count; i++) {
            // A slot whose per-subscription manager was not created gets no listener.
            if (keep.sim[i].tm != null) {
                // An existing listener is reused, so calling Init again does not create a second
                // listener object for the slot. i_sim lets the callback write into the right slot.
                if (keep.sim[i].m_PhoneStateListener == null) {
                    keep.sim[i].m_PhoneStateListener = new T_PhoneStateListener();
                    keep.sim[i].m_PhoneStateListener.i_sim = i;
                }
                int ListenerFlag;
                // The user mobile-data-state flag is added only from Android P; older devices get
                // the same mask without it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    ListenerFlag = PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_CELL_LOCATION
                        | PhoneStateListener.LISTEN_CALL_STATE | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE
                        | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_CELL_INFO
                        | PhoneStateListener.LISTEN_USER_MOBILE_DATA_STATE;
                } else {
                    ListenerFlag = PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_CELL_LOCATION
                        | PhoneStateListener.LISTEN_CALL_STATE | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE
                        | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_CELL_INFO;
                }
                // Without this flag from Android R, onDisplayInfoChanged in T_PhoneStateListener
                // is never requested.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    ListenerFlag |= PhoneStateListener.LISTEN_DISPLAY_INFO_CHANGED;
                }
                keep.sim[i].tm.listen(keep.sim[i].m_PhoneStateListener, ListenerFlag);
            }
        }

    }//Init
    /**
     * keep.Clear also unregisters every slot's listener through TRadio.Clear before dropping it,
     * and netinfo is emptied.
     */
    public  void Clear() {
        keep.Clear();
        netinfo.clear();
    }//Clear


    /**
     * Fills the slot data that comes from SubscriptionInfo, then marks default slots. Each block
     * has its own try, so a failure in one does not skip the next.
     */
    public void Refresh_1_SubscriptionInfo() {
        if (mContext == null) {
            return;
        }
        // Without READ_PHONE_STATE it returns before sim_count is set, so sim_count keeps its
        // earlier value (0 after Clear) and Init's loops do nothing.
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                // The raw int result is stored. If the call fails, the previous value (1 after
                // Clear) stays.
                keep.sim_isMultiSimSupported = tm.isMultiSimSupported();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // For example, a phone count of 3 with SIM_CNT 2 gives 2, and a count of 1 gives 1.
        keep.sim_count = Math.min(keep.sim.length, tm.getPhoneCount());

            SubscriptionManager sm = (SubscriptionManager) mContext.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            try {
                for (int i = 0; i < keep.sim_count && i < keep.sim.length; i++) {
                    // An empty slot returns null and goes to Clear. That resets the ids to -1,
                    // unregisters the slot's listener and drops its tm.
                    SubscriptionInfo c = sm.getActiveSubscriptionInfoForSimSlotIndex(i);
                    if (c != null) {
                        keep.sim[i].si = c;
                        keep.sim[i].si_SubscriptionId = c.getSubscriptionId();
                        keep.sim[i].si_SlotIndex = c.getSimSlotIndex();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            // Stored as 1 or 0. Below Android P it keeps -1.
                            keep.sim[i].si_IsEmbedded = (c.isEmbedded() ? 1 : 0);
                        }
                        // Null names are stored as empty strings rather than null.
                        keep.sim[i].si_CarrierName = ((c.getCarrierName() != null) ? c.getCarrierName().toString() : "");
                        keep.sim[i].si_DisplayName = ((c.getDisplayName() != null) ? c.getDisplayName().toString() : "");

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            keep.sim[i].si_MccString = c.getMccString();
                            keep.sim[i].si_MncString = c.getMncString();
                        }
                        // From Android TIRAMISU the number comes from
                        // SubscriptionManager.getPhoneNumber; on older versions it comes from
                        // SubscriptionInfo.getNumber.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            keep.sim[i].si_phone_Number = sm.getPhoneNumber(c.getSubscriptionId());
                        } else {
                            keep.sim[i].si_phone_Number = c.getNumber();
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            keep.sim[i].si_UsageSetting = c.getUsageSetting();
                            keep.sim[i].si_isOpportunistic = c.isOpportunistic() ? 1 : 0;
                        }
                    } else {
                        keep.sim[i].Clear();
                    }

                }//for all sim
            } catch (Exception e) {
                e.printStackTrace();
            }

                // Default subscription ids are read through static methods looked up by reflection
                try {
                    // getDeclaredMethod throws NoSuchMethodException instead of returning null, so
                    // a missing method jumps to the catch and no default flags are updated.
                    // invoke(null) works because these methods are static.
                    final Method f_DefaultVoiceSubscription = sm.getClass().getDeclaredMethod("getDefaultVoiceSubscriptionId");
                    int defaultVoiceSubId = -1;
                    if (f_DefaultVoiceSubscription != null) {
                        defaultVoiceSubId = (Integer) f_DefaultVoiceSubscription.invoke(null);
                    }

                    final Method f_DefaultDataSubscriptionId = sm.getClass().getDeclaredMethod("getDefaultDataSubscriptionId");
                    int defaultDataSubscriptionId = -1;
                    if (f_DefaultDataSubscriptionId != null) {
                        defaultDataSubscriptionId = (Integer) f_DefaultDataSubscriptionId.invoke(null);
                    }

                    final Method f_DefaultSmsSubscriptionId = sm.getClass().getDeclaredMethod("getDefaultSmsSubscriptionId");
                    int defaultSmsSubscriptionId = -1;
                    if (f_DefaultSmsSubscriptionId != null) {
                        defaultSmsSubscriptionId = (Integer) f_DefaultSmsSubscriptionId.invoke(null);
                    }

                    // A slot is marked default when its subscription id matches the one returned.
                    // One slot can be the default for voice, SMS and data at once. An empty slot
                    // (id -1) is never the default.
                    for (int i = 0; i < keep.sim_count; i++) {
                        boolean has_id = keep.sim[i].si_SubscriptionId != -1;
                        keep.sim[i].is_default_sim_for_voice = has_id && (keep.sim[i].si_SubscriptionId == defaultVoiceSubId);
                        keep.sim[i].is_default_sim_for_sms = has_id && (keep.sim[i].si_SubscriptionId == defaultSmsSubscriptionId);
                        keep.sim[i].is_default_sim_for_data = has_id && (keep.sim[i].si_SubscriptionId == defaultDataSubscriptionId);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


            try {
                    // Uses the uncapped phone count, so every physical slot is visited, not just
                    // sim_count. Example result: "SIM_CNT=2  SIM1=<state>/ON  SIM2=<state>/OFF".
                    int SimCount = tm.getPhoneCount();
                    String sRes = "SIM_CNT=" + SimCount;
                    for (int xSim = 0; xSim < SimCount; xSim++) {
                        SubscriptionInfo sc = sm.getActiveSubscriptionInfoForSimSlotIndex(xSim) ;
                        sRes += "  SIM" + (xSim + 1) + "=";
                        // getSimState(int) is only available from Android O, so older devices get
                        // just ON or OFF for each slot.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            sRes += tm.getSimState(xSim) + "/";
                        }
                        if (sc != null) {
                            sRes += "ON";
                        } else {
                            sRes += "OFF";
                        }
                    }//for
            } catch (Exception e) {
                e.printStackTrace();
            }
    }//Refresh_1_SubscriptionInfo


    /**
     * Depends on si_SubscriptionId values set by Refresh_1_SubscriptionInfo. Each slot gets its
     * own TelephonyManager bound to that subscription, and the readings below come from it.
     */
    public void Refresh_2_TelephonyManager() {
        if (mContext == null) {
            return;
        }
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        for (int i = 0; i< this.keep.sim_count; i++) {
            keep.sim[i].tm = tm.createForSubscriptionId(keep.sim[i].si_SubscriptionId);

            // Without READ_PHONE_STATE this placeholder is kept because it is non-empty. A null or
            // empty number becomes "0", and slashes become dashes, so "12/34" becomes "12-34".
            String sLine1Number = "00000000000";
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                sLine1Number = keep.sim[i].tm.getLine1Number();
            }
            if (Utils.StringIsNotEmpty(sLine1Number)) {
                sLine1Number = sLine1Number.replaceAll("/", "-");
            } else {
                sLine1Number = "0";
            }
            keep.sim[i].tm_Line1Number = sLine1Number;

            keep.sim[i].tm_NetworkOperator = keep.sim[i].tm.getNetworkOperator();
            keep.sim[i].tm_NetworkOperatorName = keep.sim[i].tm.getNetworkOperatorName();
            keep.sim[i].tm_SimOperator = keep.sim[i].tm.getSimOperator();
            keep.sim[i].tm_SimOperatorName = keep.sim[i].tm.getSimOperatorName();

            // Needs both READ_PRECISE_PHONE_STATE and Android R. Otherwise the selection mode
            // stays -1.
            if (ActivityCompat.checkSelfPermission(Utils.GetContext(), Manifest.permission.READ_PRECISE_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    keep.sim[i].tm_NetworkSelectionMode = keep.sim[i].tm.getNetworkSelectionMode();
                }
            }

            // Booleans are stored as 1 or 0 so that -1 can mean the value was never read.
            keep.sim[i].tm_isVoiceCapable = keep.sim[i].tm.isVoiceCapable() ? 1 : 0;

            keep.sim[i].tm_isSmsCapable = keep.sim[i].tm.isSmsCapable() ? 1 : 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Data capability is read only from Android S and stays -1 before that.
                keep.sim[i].tm_isDataCapable = keep.sim[i].tm.isDataCapable() ? 1 : 0;
            }
            if (ActivityCompat.checkSelfPermission(Utils.GetContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                keep.sim[i].tm_DataNetworkType = keep.sim[i].tm.getDataNetworkType();
            }
            // Read without a permission check, unlike the data network type just above.
            keep.sim[i].tm_DataState = keep.sim[i].tm.getDataState();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Below Android S the per-slot call state stays -1.
                keep.sim[i].tm_CallState = keep.sim[i].tm.getCallStateForSubscription();
            }
        }
    }//Refresh_2_TelephonyManager

    ///////////////////////////////////////////////////////////////////////////////////////////////
    public static class TCpuUtilization {
        /**
         * Every value starts at -1, meaning not yet measured. Nothing in this class writes them
         * except Clear.
         */
        public TCpuUtilization() {
            Clear();
        }
        public  void Clear() {
            Capacity = -1;
            All = -1;
            System = -1;
            User = -1;
            Idle = -1;
            ThisApp = -1;
            Utilization = -1;
        }
        public int Capacity ;
        public int All ;
        public int System ;
        public int User ;
        public int Idle ;
        public int ThisApp ;
        public int Utilization ;
    }


    /**
     * Holds the state of one SIM slot. -1, null or false means the value has not been read or the
     * slot is empty.
     */
    public class TRadio {
        public TRadio() {
            Clear();
        }
        public  void Clear() {
            si_SubscriptionId = -1;
            si_SlotIndex = -1;
            si_IsEmbedded = -1;
            si_CarrierName = null;
            si_DisplayName = null;
            si_MccString = null;
            si_MncString = null;
            si_phone_Number = null;

            si_UsageSetting = -1;
            si_isOpportunistic = -1;

            if (tm != null && m_PhoneStateListener != null)
                tm.listen(m_PhoneStateListener, PhoneStateListener.LISTEN_NONE);	// unregistered before it is dropped
            tm= null;
            m_PhoneStateListener = null;

            tm_Line1Number =null;
            tm_SubscriberId =null;
            tm_NetworkOperator =null;
            tm_NetworkOperatorName =null;
            tm_SimOperator =null;
            tm_SimOperatorName =null;

            tm_NetworkSelectionMode =-1;

            tm_isVoiceCapable =-1;
            tm_isSmsCapable =-1;
            tm_isDataCapable =-1;

            tm_DataNetworkType =-1;

            tm_DataState = -1;

            tm_CallState=-1;

            tdi_NetworkType = -1;
            tdi_OverrideNetworkType = -1;
            tdi_string = null;
            is_default_sim_for_voice=false;
            is_default_sim_for_sms=false;
            is_default_sim_for_data=false;

        }

        /**
         * The si_ fields come from SubscriptionInfo, the tm_ fields from the per-subscription
         * TelephonyManager, and the tdi_ fields from TelephonyDisplayInfo callbacks.
         */
        public SubscriptionInfo si = null;
        public int si_SubscriptionId = -1;
        public int si_SlotIndex = -1;
        public int si_IsEmbedded = -1;
        public String si_CarrierName = null;
        public String si_DisplayName = null;
        public String si_MccString = null;
        public String si_MncString = null;
        public String si_phone_Number = null;

        public int si_UsageSetting = -1;
        public int si_isOpportunistic = -1;

        /**
         * These two are paired: Clear unregisters the listener from this manager before dropping
         * both references.
         */
        public TelephonyManager tm= null;
        public T_PhoneStateListener m_PhoneStateListener = null;


        public String tm_Line1Number =null;
        public String tm_SubscriberId =null;
        public String tm_NetworkOperator =null;
        public String tm_NetworkOperatorName =null;
        public String tm_SimOperator =null;
        public String tm_SimOperatorName =null;

        public int tm_NetworkSelectionMode =-1;
        public int tm_isVoiceCapable =-1;
        public int tm_isSmsCapable =-1;
        public int tm_isDataCapable =-1;
        public int tm_DataNetworkType =-1;
        public int tm_DataState = -1;

        public int tm_CallState=-1;

        /**
         * Written only by T_PhoneStateListener.onDisplayInfoChanged for the matching slot.
         */
        public int tdi_NetworkType = -1;
        public int tdi_OverrideNetworkType =-1;
        public String tdi_string = null;


        /**
         * Set by Refresh_1_SubscriptionInfo when this slot's subscription id equals the system
         * default for that service.
         */
        public boolean is_default_sim_for_voice = false;
        public boolean is_default_sim_for_sms = false;
        public boolean is_default_sim_for_data = false;
    }//TRadio

    /**
     * The TRadio array has to be allocated before Clear runs, because Clear walks all SIM_CNT
     * entries.
     */
    public class TKeep {
        public TKeep() {
            sim_count = 0;
            sim_isMultiSimSupported = 1; // Default value 1
            sim = null;
            sim = new TRadio[SIM_CNT];
            for (int i = 0; i < SIM_CNT; i++) {
                sim[i] = new TRadio();
            }
            Clear();
        }
        public  void Clear() {
            sim_count = 0;
            sim_isMultiSimSupported = 1; // Default value 1
            // All SIM_CNT slots are reset, not just the first sim_count, so no stale slot survives
            // a drop in the count.
            for (int i=0; i< SIM_CNT; i++) {
                sim[i].Clear();
            }
            SIM_State=-1;
            telephonyManager_DataConnectionState=-1;
            telephonyManager_CallState=-1;
            telephonyManager_Line1Number="";
            telephonyManager_NetworkOperator="";
            telephonyManager_NetworkOperatorName="";
            telephonyManager_SimOperator="";
            telephonyManager_SimOperatorName="";
            telephonyManager_DataNetworkType=-1;

            telephonyDisplayInfo_NetworkType=-1;
            telephonyDisplayInfo_OverrideNetworkType=-1;
            telephonyDisplayInfo_string="";

            powerManager_CurrentThermalStatus=-1;

            serviceState=-1;

            // CpuUtil is set by its field initializer, which runs before the constructor body, so
            // it is never null here.
            CpuUtil.Clear();
        }

        /**
         * Number of leading entries in sim that hold data, from 0 up to SIM_CNT.
         */
        public int sim_count ;
        public int sim_isMultiSimSupported ; // Default value 1
        public TRadio[] sim = null;
        public int SIM_State=-1;


        //TelephonyManager
        public  int telephonyManager_DataConnectionState=-1;
        public  int telephonyManager_CallState=-1;
        public  String telephonyManager_Line1Number="";
        public  String telephonyManager_NetworkOperator="";
        public  String telephonyManager_NetworkOperatorName="";
        public  String telephonyManager_SimOperator="";
        public  String telephonyManager_SimOperatorName="";
        public  int telephonyManager_DataNetworkType=-1;

        /**
         * Shared across slots: the listener of any slot overwrites these, so they hold the most
         * recent display-info change from whichever slot reported last.
         */
        public  int telephonyDisplayInfo_NetworkType=-1;
        public  int telephonyDisplayInfo_OverrideNetworkType=-1;
        public  String telephonyDisplayInfo_string="";


        public int powerManager_CurrentThermalStatus=-1;

        public int serviceState=-1;

        public  TCpuUtilization CpuUtil = new TCpuUtilization();
    }
    /**
     * Created by the field initializer before G's constructor calls Clear on it.
     */
    public TKeep keep = new TKeep();
    ///////////////////////////////////////////////////////////////////////////////////////////////
    public static class TWiFiInfo {
        /**
         * Cached manager. Refresh replaces it on every call, while SendLog_WIFI_INFO_EVT looks it
         * up only if it is still null.
         */
        public  WifiManager wifiManager = null;
        public  boolean bEnabled = false;
        public  boolean bConnected = false;
        public  String  bssid = "";
        public  String  ssid = "";
        public  String  mac_address = "";
        /**
         * The TAccum fields are reset by Clear through TAccum.Clear.
         */
        public  TAccum      rssi = new TAccum();
        public  TAccum      ipv4 = new TAccum();
        public  TAccum  linkspeed = new TAccum();
        public  TAccum  frequency = new TAccum();
        public  TAccum networkid = new TAccum();
        public  TAccum i_ss = new TAccum();
        public  TAccum i_ds = new TAccum();

        public  byte[] dmbuf = null;

        public  void Clear() {
            wifiManager = null;
            bEnabled = false;
            bConnected = false;
            bssid = "";
            ssid = "";
            mac_address = "";
            rssi.Clear();
            ipv4.Clear();
            linkspeed.Clear();
            frequency.Clear();
            networkid.Clear();
            i_ss.Clear();
            i_ds.Clear();
            dmbuf = null;
        }

         /**
          * The manager is looked up again from the application context of Utils.GetContext() and
          * cached. If it is null, bEnabled becomes false and nothing else changes.
          */
         public void Refresh(WifiManager wifiManager) {

            Context xContext = Utils.GetContext();

            this.wifiManager = (WifiManager) xContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (this.wifiManager== null) {
                bEnabled = false;
                return;
            }

            try {
                // If the query throws, Wi-Fi is reported as disabled.
                bEnabled = this.wifiManager.isWifiEnabled();

            } catch (Exception e) {
                bEnabled = false;
                e.printStackTrace();
            }

            // With no connection info, bssid, ssid and mac_address keep their previous values.
            WifiInfo wifiInfo = (this.wifiManager == null) ? null : this.wifiManager.getConnectionInfo();
            if (this.wifiManager != null && wifiInfo != null) {
                this.bssid = wifiInfo.getBSSID();
                this.ssid = wifiInfo.getSSID();
                // the real MAC address is not exposed; use the platform's placeholder value
                this.mac_address = "02:00:00:00:00:00";
            }
        }//Refresh

        public void SendLog_WIFI_INFO_EVT(boolean bForce) {
            Context xContext = Utils.GetContext();

            // The lookup happens only when nothing is cached. If it is still unavailable, the
            // method returns at once.
            if (wifiManager == null) {
                wifiManager = (WifiManager) xContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            }
            if (wifiManager== null) {
                return;
            }

            try {
                wifiManager.isWifiEnabled();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void Disp() {
        }
    }//TWiFiInfo
    public static class TNetInfo{
        /**
         * ip_version is 0 until set to 4 or 6, and only the matching ipv4 or ipv6 string is
         * filled.
         */
        public TNetInfo() {Clear(); 	}
        public  void Clear() {
            ip_version  = 0 ;
            ipv4 = "";
            ipv6 = "";
            s_name = "";
            mtu = -1;
        }
        public int ip_version;
        public String ipv4     ;
        public String ipv6     ;
        public String s_name   ;
        public int mtu  ;
    }
    /**
     * Rebuilt by Refresh_4_Network_Interfaces and emptied by Clear.
     */
    public ArrayList<TNetInfo> netinfo = new ArrayList<TNetInfo>();


    /**
     * Adds one entry per address, not per interface. For example, an interface with one IPv4
     * address and two global IPv6 addresses adds three entries, each carrying the interface's name
     * and MTU.
     */
    public void Refresh_4_Network_Interfaces() {
        try {
            // Emptied before the walk, so an exception part way through leaves a partial list.
            netinfo.clear();
            for (Enumeration<NetworkInterface> list = NetworkInterface.getNetworkInterfaces(); list.hasMoreElements(); ) {
                NetworkInterface i = list.nextElement();

                for (Enumeration<InetAddress> addrs = i.getInetAddresses(); addrs.hasMoreElements(); ) {
                    InetAddress addr = addrs.nextElement();
                    // Loopback and link-local addresses (169.254.x.x and fe80::) are skipped, so
                    // only routable addresses are listed.
                    if (   !addr.isLinkLocalAddress() && !addr.isLoopbackAddress() ) {
                        if (addr instanceof Inet4Address) {
                            TNetInfo ni = new TNetInfo();
                            ni.ip_version = 4;
                            ni.ipv4 =((addr.getHostAddress()  != null)?addr.getHostAddress():"");
                            ni.s_name = i.getDisplayName();
                            ni.mtu   = i.getMTU();
                            netinfo.add(ni);
                        }else if (addr instanceof Inet6Address)          {
                            TNetInfo ni = new TNetInfo();
                            ni.ip_version = 6;
                            ni.ipv6 =((addr.getHostAddress()  != null)?addr.getHostAddress():"");
                            ni.s_name = i.getDisplayName();
                            ni.mtu   = i.getMTU();
                            netinfo.add(ni);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }//Refresh_4_Network_Interfaces


    /**
     * One instance exists per SIM slot. Init sets i_sim to the slot index before registering it.
     */
    private class T_PhoneStateListener extends PhoneStateListener {
        public int i_sim = -1;

        @Override
        public void onDisplayInfoChanged(TelephonyDisplayInfo telephonyDisplayInfo) {
            // Uses the static mContext and ignores the whole update when READ_PHONE_STATE is not
            // granted.
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                super.onDisplayInfoChanged(telephonyDisplayInfo);

                keep.telephonyDisplayInfo_string = telephonyDisplayInfo.toString();
                // Slashes become underscores in both the shared and the per-slot copy of the
                // display-info text.
                keep.telephonyDisplayInfo_string = keep.telephonyDisplayInfo_string.replaceAll("/", "_");
                keep.telephonyDisplayInfo_NetworkType = telephonyDisplayInfo.getNetworkType();
                keep.telephonyDisplayInfo_OverrideNetworkType = telephonyDisplayInfo.getOverrideNetworkType();

                // Stays -1 if Init never assigned a slot, and in that case only the shared keep
                // fields are updated.
                if (i_sim != -1) {
                    keep.sim[i_sim].tdi_string = telephonyDisplayInfo.toString();
                    keep.sim[i_sim].tdi_string = keep.sim[i_sim].tdi_string.replaceAll("/", "_");
                    keep.sim[i_sim].tdi_NetworkType = telephonyDisplayInfo.getNetworkType();
                    keep.sim[i_sim].tdi_OverrideNetworkType = telephonyDisplayInfo.getOverrideNetworkType();
                }

                // Forwards the change to MainActivity.SendToDML_DSDS only after
                // Set_MainActivity_Context has supplied an activity.
                if (mMainActivity != null) {
                    MainActivity.SendToDML_DSDS(1);
                }
            }
        }

    }//T_PhoneStateListener




}//class G
