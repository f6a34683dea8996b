package com.belronia.stubs;

import com.belronia.module.TraceRoute;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

/**
 * Stand-in for the native library libtraceroute, which can't be had here: runs Debian's traceroute
 * with the page's command line and feeds its output to TraceRoute.onDataReceived in the pieces
 * that TraceRoute parses: the header line, the hop number, "<name> (<ip>)", each probe as
 * "<time> ms" or "*", a newline after each hop, and always "#E:END:<exit status>" at the end.
 */
@Implements(TraceRoute.class)
public class ShadowTraceRoute {
	@RealObject
	private TraceRoute real;

	private volatile Process process;

	@Implementation
	protected static void __staticInitializer__() {
	}

	/** Blocks until the trace ends. */
	@Implementation
	protected void Run(byte[] commandLine) {
		int status = -1;
		try {
			ProcessBuilder builder = new ProcessBuilder(Arrays.asList(new String(commandLine).trim().split("\\s+")));
			builder.redirectErrorStream(true);
			Process p = builder.start();
			process = p;
			try (BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
				for (String line; (line = out.readLine()) != null; ) {
					if (line.startsWith("traceroute to ")) {
						report(line + "\n");
					} else if (line.matches("\\s*\\d+\\s.*")) {
						reportHop(line.trim().split("\\s+"));
					} else {
						report(line + "\n");
					}
				}
			}
			status = p.waitFor();
		} catch (IOException e) {
			report(e.getMessage() + "\n");
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			process = null;
		}
		report("#E:END:" + status);
	}

	/** Ends the running trace; harmless when none runs. */
	@Implementation
	protected void Stop() {
		Process p = process;
		if (p != null) p.destroy();
	}

	/** " 1  name (ip)  0.1 ms  *  0.2 ms": the number, then each gateway and probe. */
	private void reportHop(String[] tokens) {
		report(tokens[0]);
		for (int i = 1; i < tokens.length; i++) {
			String token = tokens[i];
			if (token.equals("*")) {
				report("*");
			} else if (i + 1 < tokens.length && tokens[i + 1].equals("ms")) {
				report(token + " ms");
				i++;
			} else if (i + 1 < tokens.length && tokens[i + 1].startsWith("(")) {
				report(token + " " + tokens[i + 1]);
				i++;
			} else if (!token.startsWith("!")) {
				report(token + " (" + token + ")");
			}
		}
		report("\n");
	}

	private void report(String text) {
		real.onDataReceived(text.getBytes());
	}
}
