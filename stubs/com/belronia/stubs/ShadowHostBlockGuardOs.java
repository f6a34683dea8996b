package com.belronia.stubs;

import android.system.ErrnoException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBlockGuardOs;

import java.io.FileDescriptor;

/**
 * Part of the libc socket stand-in (ShadowHostLinux): Robolectric's BlockGuardOs never passes
 * close on; the sockets made by the stand-in are closed for real.
 */
@Implements(className = "libcore.io.BlockGuardOs", isInAndroidSdk = false)
public class ShadowHostBlockGuardOs extends ShadowBlockGuardOs {
	@Override
	@Implementation
	protected void close(FileDescriptor fd) throws ErrnoException {
		ShadowHostLinux.closeSocket(fd);
	}
}
