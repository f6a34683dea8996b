package com.belronia.module;

/**
 * Build constants that Android's build tools would generate; this Maven build writes them here.
 */
public final class BuildConfig {
	public static final String BUILD_TYPE = "debug";
}
