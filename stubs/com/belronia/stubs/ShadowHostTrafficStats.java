package com.belronia.stubs;

import android.net.TrafficStats;
import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Part of the WebView renderer stand-in (ShadowRendererWebView): the app's uid receive traffic,
 * which the renderer's fetches count into; Robolectric's own shadow answers the rest.
 */
@Implements(TrafficStats.class)
public class ShadowHostTrafficStats extends ShadowTrafficStats {
	static final AtomicLong UID_RX_BYTES = new AtomicLong();

	@Implementation
	protected static long getUidRxBytes(int uid) {
		return uid == Process.myUid() ? UID_RX_BYTES.get() : TrafficStats.UNSUPPORTED;
	}
}
