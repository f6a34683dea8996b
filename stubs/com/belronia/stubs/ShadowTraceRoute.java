package com.belronia.stubs;

import com.belronia.module.TraceRoute;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native library libtraceroute, which can't be had here: replaces the class's
 * System.loadLibrary.
 */
@Implements(TraceRoute.class)
public class ShadowTraceRoute {
	@Implementation
	protected static void __staticInitializer__() {
	}
}
