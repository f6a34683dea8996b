package com.belronia.stubs;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Process;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTrafficStats;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import jdk.jfr.Event;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;
import jdk.jfr.consumer.RecordedEvent;
import jdk.jfr.consumer.RecordedFrame;
import jdk.jfr.consumer.RecordingStream;

/**
 * Stand-in for the phone's traffic counters (Robolectric's answer constants): what this app's own
 * sockets really read and write, plain or TLS, java.net or NIO, as the JDK Flight Recorder's
 * jdk.SocketRead / jdk.SocketWrite events count them from the host's start on. A socket is the
 * app's when the innermost of this product's frames on its stack is the app's: not the DM link
 * (the phone's cable, not its network), nor a test's server or the DML, which share the process.
 * All of the phone's traffic is the app's: the uid counts are the totals too, and the mobile
 * counts while the active network is mobile. A call leaves a mark in the recording and counts
 * what came before it.
 */
@Implements(TrafficStats.class)
public class ShadowHostTrafficStats extends ShadowTrafficStats {
	private static final Pattern NOT_APP = Pattern.compile("(DmServer|DmlClient|NiaServer|Test\\w*|\\w*Test)(\\$.*)?");
	/** rx and tx so far, in the recording's order */
	private static final long[] TOTAL = new long[2];
	private static final Map<Long, CompletableFuture<long[]>> MARKS = new ConcurrentHashMap<>();
	private static final AtomicLong NEXT_MARK = new AtomicLong(System.nanoTime());	// apart from other class loaders' marks
	private static RecordingStream stream;
	/** the recorder's own flush, where the JVM lets the host reach it; else it flushes once a second */
	private static Runnable flush = () -> {};

	/** What a counter call leaves in the recording: once it comes back, so has all that ended before it. */
	@Name("com.belronia.stubs.TrafficMark")
	@StackTrace(false)
	static class Mark extends Event {
		long id;
	}

	/** Starts counting with the host, before the app runs (AppLauncher.prepareHost). */
	public static synchronized void start() {
		if (stream != null) return;
		stream = new RecordingStream();
		stream.enable("jdk.SocketRead").withThreshold(Duration.ZERO).withStackTrace();
		stream.enable("jdk.SocketWrite").withThreshold(Duration.ZERO).withStackTrace();
		stream.enable(Mark.class);
		stream.onEvent("jdk.SocketRead", e -> add(e, Math.max(0, e.getLong("bytesRead")), 0));
		stream.onEvent("jdk.SocketWrite", e -> add(e, 0, e.getLong("bytesWritten")));
		stream.onEvent("com.belronia.stubs.TrafficMark", e -> {
			CompletableFuture<long[]> call = MARKS.remove(e.getLong("id"));
			if (call != null) call.complete(TOTAL.clone());
		});
		stream.startAsync();
		try {
			Object repository = Class.forName("jdk.jfr.internal.MetadataRepository").getMethod("getInstance").invoke(null);
			Method flushRepository = repository.getClass().getMethod("flush");
			Method notifyFlush = Class.forName("jdk.jfr.internal.Utils").getMethod("notifyFlush");
			flush = () -> {
				try {
					flushRepository.invoke(repository);
					notifyFlush.invoke(null);
				} catch (ReflectiveOperationException e) {
					// the recorder's own flush brings the mark back within a second
				}
			};
		} catch (ReflectiveOperationException | RuntimeException e) {
			// the recorder's own flush, once a second, brings the marks back
		}
		// the first calls are slow (the recorder's first mark, Robolectric linking TrafficStats to this shadow,
		// the first network look-up): made here, through the class, so that no measure's baseline waits for them
		TrafficStats.getUidRxBytes(Process.myUid());
		TrafficStats.getMobileRxBytes();
	}

	private static void add(RecordedEvent event, long rx, long tx) {
		if (event.getStackTrace() == null) return;
		for (RecordedFrame frame : event.getStackTrace().getFrames()) {
			String type = frame.getMethod().getType().getName();
			if (!type.startsWith("com.belronia.")) continue;
			if (NOT_APP.matcher(type.substring(type.lastIndexOf('.') + 1)).matches()) return;
			TOTAL[0] += rx;
			TOTAL[1] += tx;
			return;
		}
	}

	/**
	 * The bytes (0 rx, 1 tx) that ended before this call: it leaves a mark, has the recorder hand
	 * on at once what it holds (its own flush, where the JVM lets it; else within a second), and
	 * returns the counts as the mark comes back.
	 */
	private static long count(int direction) {
		start();
		long id = NEXT_MARK.incrementAndGet();
		CompletableFuture<long[]> counts = new CompletableFuture<>();
		MARKS.put(id, counts);
		Mark mark = new Mark();
		mark.id = id;
		mark.commit();
		flush.run();
		return counts.join()[direction];
	}

	private static boolean mobile() {
		NetworkInfo info = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
		return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	@Implementation
	protected static long getUidRxBytes(int uid) {
		return uid == Process.myUid() ? count(0) : TrafficStats.UNSUPPORTED;
	}

	@Implementation
	protected static long getUidTxBytes(int uid) {
		return uid == Process.myUid() ? count(1) : TrafficStats.UNSUPPORTED;
	}

	@Implementation
	protected static long getTotalRxBytes() {
		return count(0);
	}

	@Implementation
	protected static long getTotalTxBytes() {
		return count(1);
	}

	@Implementation
	protected static long getMobileRxBytes() {
		return mobile() ? count(0) : 0;
	}

	@Implementation
	protected static long getMobileTxBytes() {
		return mobile() ? count(1) : 0;
	}
}
