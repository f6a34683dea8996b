package com.belronia.stubs;

import com.belronia.module.FTP;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native library libftpclient, which can't be had here: replaces the class's
 * System.loadLibrary.
 */
@Implements(FTP.class)
public class ShadowFTP {
	@Implementation
	protected static void __staticInitializer__() {
	}
}
