package com.belronia.stubs;

import com.belronia.module.TWAMP;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native library libtwampclient, which can't be had here: replaces the class's
 * System.loadLibrary.
 */
@Implements(TWAMP.class)
public class ShadowTWAMP {
	@Implementation
	protected static void __staticInitializer__() {
	}
}
