/*
 * Routes Os socket calls to the host's libc through JNA, reading each FileDescriptor's int by
 * reflection and turning a negative return into an ErrnoException with Native.getLastError().
 */
package com.belronia.stubs;

import android.system.ErrnoException;
import android.system.StructPollfd;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the phone's libc sockets behind android.system.Os (Robolectric's host returns null
 * from socket and 0 from sendto): socket, setsockoptInt, connect, sendto, poll, recvfrom and close
 * become real syscalls through JNA. Robolectric's own ShadowLinux keeps the file calls. Android's
 * OsConstants here carry Linux's values, so they pass through as they are.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ShadowHostLinux extends ShadowLinux {
	/** The sockets made here; BlockGuardOs's close (ShadowHostBlockGuardOs) closes only these. */
	static final Set<Integer> SOCKETS = Collections.synchronizedSet(new HashSet<>());

	/** libc, bound directly. */
	private static final class Libc {
		static {
			Native.register("c");
		}

		static native int socket(int domain, int type, int protocol);
		static native int connect(int fd, byte[] address, int length);
		static native int setsockopt(int fd, int level, int option, int[] value, int length);
		static native long sendto(int fd, byte[] buffer, long length, int flags, byte[] address, int addressLength);
		static native long recvfrom(int fd, byte[] buffer, long length, int flags, Pointer from, Pointer fromLength);
		static native int poll(Pointer fds, long count, int timeout);
		static native int close(int fd);
	}

	@Implementation
	protected FileDescriptor socket(int domain, int type, int protocol) throws ErrnoException {
		int fd = check("socket", Libc.socket(domain, type, protocol));
		SOCKETS.add(fd);
		FileDescriptor descriptor = new FileDescriptor();
		try {
			Field field = FileDescriptor.class.getDeclaredField("fd");
			field.setAccessible(true);
			field.setInt(descriptor, fd);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		return descriptor;
	}

	@Implementation
	protected void setsockoptInt(FileDescriptor fd, int level, int option, int value) throws ErrnoException {
		check("setsockopt", Libc.setsockopt(fd(fd), level, option, new int[] { value }, 4));
	}

	@Implementation
	protected void connect(FileDescriptor fd, InetAddress address, int port) throws ErrnoException {
		byte[] sockaddr = sockaddr(address, port);
		check("connect", Libc.connect(fd(fd), sockaddr, sockaddr.length));
	}

	@Implementation
	protected int sendtoBytes(FileDescriptor fd, Object buffer, int offset, int count, int flags, InetAddress address, int port) throws ErrnoException {
		byte[] bytes = new byte[count];
		if (buffer instanceof byte[]) System.arraycopy(buffer, offset, bytes, 0, count);
		else ((ByteBuffer) buffer).duplicate().position(offset).get(bytes);
		byte[] sockaddr = address == null ? null : sockaddr(address, port);
		return (int) check("sendto", Libc.sendto(fd(fd), bytes, count, flags, sockaddr, sockaddr == null ? 0 : sockaddr.length));
	}

	@Implementation
	protected int recvfromBytes(FileDescriptor fd, Object buffer, int offset, int count, int flags, InetSocketAddress from) throws ErrnoException {
		byte[] bytes = new byte[count];
		// Unlike libcore's Linux, the sender's address is never asked for, so the from argument is
		// left unfilled.
		int n = (int) check("recvfrom", Libc.recvfrom(fd(fd), bytes, count, flags, null, null));
		if (buffer instanceof byte[]) System.arraycopy(bytes, 0, buffer, offset, n);
		else ((ByteBuffer) buffer).duplicate().position(offset).put(bytes, 0, n);
		return n;
	}

	@Implementation
	protected int poll(StructPollfd[] fds, int timeoutMs) throws ErrnoException {
		Memory memory = new Memory(8L * fds.length);
		for (int i = 0; i < fds.length; i++) {
			memory.setInt(8L * i, fd(fds[i].fd));
			memory.setShort(8L * i + 4, fds[i].events);
			memory.setShort(8L * i + 6, (short) 0);
		}
		int ready = check("poll", Libc.poll(memory, fds.length, timeoutMs));
		for (int i = 0; i < fds.length; i++) fds[i].revents = memory.getShort(8L * i + 6);
		return ready;
	}

	@Implementation
	protected void close(FileDescriptor fd) throws ErrnoException {
		closeSocket(fd);
	}

	static void closeSocket(FileDescriptor fd) throws ErrnoException {
		int n = fd(fd);
		// Unlike libcore's Linux, which closes any descriptor, only sockets opened by socket here
		// are closed; any other descriptor is left open without an error.
		if (SOCKETS.remove(n)) check("close", Libc.close(n));
	}

	static int fd(FileDescriptor fd) {
		try {
			Field field = FileDescriptor.class.getDeclaredField("fd");
			field.setAccessible(true);
			return field.getInt(fd);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** struct sockaddr_in / sockaddr_in6: family in host order, port and address in network order. */
	private static byte[] sockaddr(InetAddress address, int port) {
		boolean v6 = address instanceof Inet6Address;
		ByteBuffer buffer = ByteBuffer.allocate(v6 ? 28 : 16);
		buffer.order(ByteOrder.nativeOrder()).putShort((short) (v6 ? 10 : 2));
		buffer.order(ByteOrder.BIG_ENDIAN).putShort((short) port);
		// The IPv6 flow info and scope id stay zero, while libcore takes the scope id from the
		// Inet6Address.
		if (v6) buffer.putInt(0);
		buffer.put(address.getAddress());
		return buffer.array();
	}

	private static long check(String call, long result) throws ErrnoException {
		if (result < 0) throw new ErrnoException(call, Native.getLastError());
		return result;
	}

	private static int check(String call, int result) throws ErrnoException {
		if (result < 0) throw new ErrnoException(call, Native.getLastError());
		return result;
	}
}
