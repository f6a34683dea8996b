/*
 * Replaces FTP's methods under Robolectric with Java clients. setFTPInfo and isFtps store the
 * settings, Connect opens and logs in each session (commons-net FTP or FTPS, or jsch SFTP for
 * module 1), and Start copies data over all of them with one worker thread each. Results go back
 * as text through the real object's onDataReceived: a login time or error code, then one progress
 * line per interval as "avg/inst Mbps/bytes/ms/total". Connect must follow the settings and Start
 * must follow Connect, because Start uses only the sessions that Connect kept. Stop sets the
 * volatile stopped flag that the workers poll and closes every session under the object's lock.
 */
package com.belronia.stubs;

import com.belronia.module.FTP;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPSClient;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the native library libftpclient, which can't be had here: FTP and FTPS through
 * commons-net, SFTP (module 1) through jsch. Connect() logs every session in, Start() moves the
 * data, and both report through FTP.onDataReceived in the texts that FTP and the FTP page parse.
 */
@Implements(FTP.class)
public class ShadowFTP {
	@RealObject
	private FTP real;

	private int module;
	private boolean download, ftps, upDelete;
	private String host, user, password, downloadPath, uploadName;
	private int port, sessions, trafficSec, intervalMs;
	private long uploadBytes;
	private boolean passive;
	private final List<Link> links = new ArrayList<>();
	private volatile boolean stopped;

	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected boolean initFTP() {
		return true;
	}

	@Implementation
	protected void initFtpModule(int moduleNum) {
		module = moduleNum;
	}

	/** The arguments as FtpPageFragment passes them, whatever their declared names. */
	@Implementation
	protected void setFTPInfo(boolean isDownload, int waitMs, byte[] hostPort, int ipVersion,
			byte[] id, byte[] pw, int sessionCount, byte[] downloadFile, byte[] uploadPrefix,
			long uploadSize, boolean deleteUpload, int sndBuf, int rcvBuf, int pendingTime,
			long pendingSize, int timeoutSec, int trafficTime, boolean passiveMode,
			int interval, int exceptTime, byte[] logName) {
		download = isDownload;
		String address = new String(hostPort);
		int colon = address.lastIndexOf(':');
		boolean hasPort = colon > 0 && address.substring(colon + 1).matches("\\d+");
		host = hasPort ? address.substring(0, colon) : address;
		port = hasPort ? Integer.parseInt(address.substring(colon + 1)) : 0;
		user = new String(id);
		password = new String(pw);
		sessions = Math.max(1, sessionCount);
		downloadPath = new String(downloadFile);
		uploadName = new String(uploadPrefix);
		uploadBytes = uploadSize;
		upDelete = deleteUpload;
		trafficSec = trafficTime;
		passive = passiveMode;
		intervalMs = interval > 0 ? interval : 1000;
	}

	@Implementation
	protected void isFtps(boolean bFtps) {
		ftps = bFtps;
	}

	@Implementation
	protected long GetFtpTickCount() {
		return System.nanoTime() / 1_000_000;
	}

	/**
	 * Connects and logs in every session: #L:L<ms>, or #E:FE:001 / #E:FE:002. The sessions are
	 * Stop()'s to close only once all are logged in, so a Stop() running meanwhile (the page
	 * stops on its own thread) ends the earlier test, not this one.
	 */
	@Implementation
	protected void Connect() {
		closeAll();
		List<Link> session = new ArrayList<>();
		long start = System.nanoTime();
		try {
			for (int i = 0; i < sessions; i++) {
				Link link = module == 1 ? new SftpLink() : new FtpLink();
				session.add(link);
				link.connect();
				if (!link.login()) {
					report("#E:FE:002");
					session.forEach(Link::close);
					return;
				}
			}
		} catch (IOException | RuntimeException e) {
			report("#E:FE:001");
			session.forEach(Link::close);
			return;
		}
		synchronized (this) {
			links.addAll(session);
			stopped = false;
		}
		report("#L:L" + (System.nanoTime() - start) / 1_000_000);
	}

	/** Moves the data over every session, reporting each interval until all are done. */
	@Implementation
	protected void Start() {
		final List<Link> running;
		synchronized (this) {
			running = new ArrayList<>(links);
		}
		if (running.isEmpty()) return;
		long total;
		try {
			total = download ? running.get(0).size(downloadPath) * running.size() : uploadBytes * running.size();
		} catch (IOException e) {
			report(download ? "#E:FE:006" : "#E:FE:005");
			return;
		}
		final AtomicLong moved = new AtomicLong();
		final boolean[] broken = { false };
		List<Thread> workers = new ArrayList<>();
		report(download ? "#E:DS" : "#E:US");
		long start = System.nanoTime();
		report(progress(0, 0, 0, 0, total));
		for (int i = 0; i < running.size(); i++) {
			final Link link = running.get(i);
			final String name = uploadName + (i + 1);
			Thread worker = new Thread(() -> {
				byte[] buffer = new byte[64 * 1024];
				try {
					if (download) {
						try (InputStream in = link.retrieve(downloadPath)) {
							for (int n; !stopped && (n = in.read(buffer)) > 0; ) moved.addAndGet(n);
						}
					} else {
						try (OutputStream out = link.store(name)) {
							for (long left = uploadBytes; !stopped && left > 0; left -= buffer.length) {
								int n = (int) Math.min(buffer.length, left);
								out.write(buffer, 0, n);
								moved.addAndGet(n);
							}
						}
					}
					link.complete();
					if (!download && upDelete) link.delete(name);
				} catch (IOException | RuntimeException e) {	// a Stop() closes the link under it
					if (!stopped) broken[0] = true;
				}
			});
			workers.add(worker);
			worker.start();
		}
		long last = 0, lastMs = 0;
		while (workers.stream().anyMatch(Thread::isAlive)) {
			join(workers, intervalMs);
			long ms = (System.nanoTime() - start) / 1_000_000;
			if (trafficSec > 0 && ms >= trafficSec * 1000L) stopped = true;
			if (workers.stream().anyMatch(Thread::isAlive)) {
				long now = moved.get();
				report(progress(now, ms, now - last, ms - lastMs, total));
				last = now;
				lastMs = ms;
			}
		}
		long ms = (System.nanoTime() - start) / 1_000_000;
		if (broken[0]) {
			report(download ? "#E:FE:006" : "#E:FE:005");
		} else if (!stopped || trafficSec > 0) {
			long bytes = moved.get();
			report(progress(bytes, ms, bytes - last, ms - lastMs, trafficSec > 0 ? bytes : total));
		}
	}

	@Implementation
	protected synchronized void Stop() {
		stopped = true;
		closeAll();
	}

	@Implementation
	protected void MeasureStop() {
		Stop();
	}

	@Implementation
	protected void Disconnect() {
		Stop();
	}

	/** avg Mbps / inst Mbps / bytes / ms / total bytes */
	private static String progress(long bytes, long ms, long delta, long deltaMs, long total) {
		return String.format(Locale.ROOT, "%.3f/%.3f/%d/%d/%d", mbps(bytes, ms), mbps(delta, deltaMs), bytes, ms, total);
	}

	private static double mbps(long bytes, long ms) {
		return ms > 0 ? bytes * 8.0 / ms / 1000.0 : 0;
	}

	private void report(String text) {
		real.onDataReceived(text.getBytes());
	}

	private static void join(List<Thread> workers, long ms) {
		long end = System.currentTimeMillis() + ms;
		for (Thread worker : workers) {
			try {
				worker.join(Math.max(1, end - System.currentTimeMillis()));
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private synchronized void closeAll() {
		for (Link link : links) link.close();
		links.clear();
	}

	/** One logged-in session to the server. */
	private interface Link {
		void connect() throws IOException;
		boolean login();
		long size(String path) throws IOException;
		InputStream retrieve(String path) throws IOException;
		OutputStream store(String name) throws IOException;
		void complete() throws IOException;
		void delete(String name) throws IOException;
		void close();
	}

	private class FtpLink implements Link {
		private final FTPClient ftp = ftps ? new FTPSClient(false) : new FTPClient();

		public void connect() throws IOException {
			ftp.setConnectTimeout(10000);
			ftp.connect(host, port > 0 ? port : 21);
		}

		public boolean login() {
			try {
				if (!ftp.login(user, password)) return false;
				if (ftp instanceof FTPSClient) {
					((FTPSClient) ftp).execPBSZ(0);
					((FTPSClient) ftp).execPROT("P");
				}
				if (passive) ftp.enterLocalPassiveMode();
				return ftp.setFileType(FTPClient.BINARY_FILE_TYPE);
			} catch (IOException e) {
				return false;
			}
		}

		public long size(String path) throws IOException {
			String size = ftp.getSize(path);
			if (size == null) throw new IOException(ftp.getReplyString());
			return Long.parseLong(size.trim());
		}

		public InputStream retrieve(String path) throws IOException {
			InputStream in = ftp.retrieveFileStream(path);
			if (in == null) throw new IOException(ftp.getReplyString());
			return in;
		}

		public OutputStream store(String name) throws IOException {
			OutputStream out = ftp.storeFileStream(name);
			if (out == null) throw new IOException(ftp.getReplyString());
			return out;
		}

		public void complete() throws IOException {
			if (!ftp.completePendingCommand()) throw new IOException(ftp.getReplyString());
		}

		public void delete(String name) throws IOException {
			ftp.deleteFile(name);
		}

		public void close() {
			try {
				ftp.disconnect();
			} catch (IOException ignored) {
			}
		}
	}

	private class SftpLink implements Link {
		private Session session;
		private ChannelSftp sftp;

		public void connect() throws IOException {
			try {
				session = new JSch().getSession(user, host, port > 0 ? port : 22);
				session.setConfig("StrictHostKeyChecking", "no");
				session.setPassword(password);
			} catch (JSchException e) {
				throw new IOException(e);
			}
		}

		public boolean login() {
			try {
				session.connect(10000);
				sftp = (ChannelSftp) session.openChannel("sftp");
				sftp.connect(10000);
				return true;
			} catch (JSchException e) {
				return false;
			}
		}

		public long size(String path) throws IOException {
			try {
				return sftp.stat(path).getSize();
			} catch (Exception e) {
				throw new IOException(e);
			}
		}

		public InputStream retrieve(String path) throws IOException {
			try {
				return sftp.get(path);
			} catch (Exception e) {
				throw new IOException(e);
			}
		}

		public OutputStream store(String name) throws IOException {
			try {
				return sftp.put(name);
			} catch (Exception e) {
				throw new IOException(e);
			}
		}

		public void complete() {
		}

		public void delete(String name) throws IOException {
			try {
				sftp.rm(name);
			} catch (Exception e) {
				throw new IOException(e);
			}
		}

		public void close() {
			if (sftp != null) sftp.disconnect();
			if (session != null) session.disconnect();
		}
	}
}
