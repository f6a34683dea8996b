package com.belronia.stubs;

import com.belronia.module.Iperf3CallManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the native library libiperf3_ndk, which can't be had here: runs Debian's iperf3
 * with the command line that Iperf3CallManager builds, passing each output line to recv_ndk_msg(0),
 * each error line to recv_ndk_msg(1), and once at the end recv_ndk_msg(2). It bridges one way in
 * which stock iperf3 differs from the library: it refuses --rcv-timeout without -R or --bidir.
 */
@Implements(Iperf3CallManager.class)
public class ShadowIperf3CallManager {
	@RealObject
	private Iperf3CallManager real;

	private File workDir;
	private volatile Process process;

	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected String initVariables(String workPath) {
		workDir = new File(workPath);
		workDir.mkdirs();
		return workPath;
	}

	/** Runs the test and blocks until it ends. */
	@Implementation
	protected void runIperf(String command) {
		List<String> args = new ArrayList<>(Arrays.asList(command.trim().split("\\s+")));
		if (!args.contains("-R") && !args.contains("--bidir")) {
			int i = args.indexOf("--rcv-timeout");
			if (i >= 0) args.subList(i, i + 2).clear();
		}
		args.add(0, "iperf3");
		try {
			Process p = new ProcessBuilder(args).directory(workDir).start();
			process = p;
			Thread errors = new Thread(() -> forward(p.getErrorStream(), 1));
			errors.start();
			forward(p.getInputStream(), 0);
			errors.join();
			p.waitFor();
		} catch (IOException e) {
			recv(1, "iperf3: error - " + e.getMessage());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			process = null;
		}
		recv(2, "end");
	}

	@Implementation
	protected void stopIperf() {
		Process p = process;
		if (p != null) p.destroy();
	}

	private void forward(InputStream stream, int type) {
		try (BufferedReader lines = new BufferedReader(new InputStreamReader(stream))) {
			for (String line; (line = lines.readLine()) != null; ) recv(type, line);
		} catch (IOException ignored) {
		}
	}

	private void recv(int type, String line) {
		ReflectionHelpers.callInstanceMethod(real, "recv_ndk_msg",
				ClassParameter.from(int.class, type), ClassParameter.from(byte[].class, line.getBytes()));
	}
}
