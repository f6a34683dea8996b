package com.belronia.stubs;

import com.belronia.module.Iperf3CallManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native library libiperf3_ndk, which can't be had here: replaces the class's
 * System.loadLibrary.
 */
@Implements(Iperf3CallManager.class)
public class ShadowIperf3CallManager {
	@Implementation
	protected static void __staticInitializer__() {
	}
}
