/*
 * Runs FTP transfers from the app against an Apache FtpServer on loopback. The server gets a fresh
 * temporary home holding a 300000-byte down.bin and two accounts: rma, which may write, and slow,
 * which is held to 100000 bytes per second. connect sends the server's address, port and
 * credentials over the link, and each test then starts a download, upload or plan and checks the
 * reports, the files on the server or the result log.
 */
package com.belronia.rma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Environment;
import android.widget.EditText;

import com.belronia.module.Global;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class FtpTest {
	@Rule
	public TemporaryFolder home = new TemporaryFolder();
	private FtpServer server;
	private int port;

	@Before
	public void startServer() throws Exception {
		Files.write(new File(home.getRoot(), "down.bin").toPath(), new byte[300_000]);
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(0);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("rma");
		user.setPassword("secret");
		user.setHomeDirectory(home.getRoot().getAbsolutePath());
		user.setAuthorities(Collections.singletonList(new WritePermission()));
		factory.getUserManager().save(user);
		// The copy keeps the password and home directory, then takes the rate limit in place of
		// the write permission.
		BaseUser slow = new BaseUser(user);
		slow.setName("slow");
		slow.setAuthorities(Collections.singletonList(new TransferRatePermission(100_000, 100_000)));
		factory.getUserManager().save(slow);
		server = factory.createServer();
		server.start();
		port = factory.getListener("default").getPort();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private TestDml connect(TestDml dml, String password) throws Exception {
		// With these settings a download counts 2 × 300000 = 600000 bytes, and an upload leaves
		// two up_ files of 200000 bytes each, 400000 in all.
		dml.send("#P:IP:127.0.0.1", "#P:PORT:" + port, "#P:ID:rma", "#P:PW:" + password, "#P:SC:2", "#P:DF:down.bin", "#P:UF:0.2", "#P:UN:up");
		return dml;
	}

	/**
	 * Returns the last message with the prefix, or null when none arrived. Callers call startsWith
	 * on the result, so a missing report fails the test with a NullPointerException.
	 */
	private static String lastReport(TestDml dml, String prefix) {
		String last = null;
		for (String m : dml.received) if (m.startsWith(prefix)) last = m;
		return last;
	}

	@Test
	public void downloadAndUploadEndWithTheirBytes() throws Exception {
		try (TestDml dml = connect(new TestDml(), "secret")) {
			dml.send("#D:S:0");
			dml.await(Global.FTPStr.EDE, 30);
			assertEquals(Global.FTPStr.EFS + "300000", dml.await(Global.FTPStr.EFS, 1));
			// The last progress report must start with the total of both transfers, 600000.
			assertTrue(lastReport(dml, Global.FTPStr.LD).startsWith(Global.FTPStr.LD + "600000/"));
			// The download is ended first, then the upload settings follow and the upload starts.
			dml.send(Global.FTPStr.DE, "#P:UFD:0", "#U:S:0");
			dml.await(Global.FTPStr.EUE, 30);
			assertTrue(lastReport(dml, Global.FTPStr.LU).startsWith(Global.FTPStr.LU + "400000/"));
			// Only the first listed file's size is checked, and listFiles gives no order, so both
			// files must be 200000 bytes.
			File[] uploads = home.getRoot().listFiles((dir, name) -> name.startsWith("up_"));
			assertEquals(2, uploads.length);
			assertEquals(200_000, uploads[0].length());
		}
	}

	@Test
	public void aDownloadStoppedMidTransferEndsQuietly() throws Exception {
		List<Throwable> uncaught = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Exceptions thrown on any thread are collected here, and the finally block puts back the
		// earlier handler for later tests.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
		try (TestDml dml = connect(new TestDml(), "secret")) {
			// Under the slow account one 300000-byte file takes about 3 s, which leaves time to
			// stop while the first progress reports arrive.
			dml.send("#P:ID:slow", "#D:S:0");
			dml.await(Global.FTPStr.LD, 30);
			TestDml.runLooperFor(500);
			dml.send(Global.FTPStr.DE);
			TestDml.runLooperFor(2000);
			// An empty list means that stopping mid-transfer threw on no thread.
			assertEquals(List.of(), uncaught);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	@Test
	public void wrongPasswordFailsLogin() throws Exception {
		try (TestDml dml = connect(new TestDml(), "wrong")) {
			dml.send("#D:S:0");
			// The wrong password must end in the EFE002 report.
			dml.await(Global.FTPStr.EFE002, 30);
		}
	}

	/** Starts a download plan from its button and waits for its #M:S. */
	private static void startPlan(TestDml dml, int calls, int trafficSeconds) {
		// The plan fields are set in Global directly, so the button reads them without any
		// settings screen: setup 5 s, idle 1 s, type 1.
		Global.PlanInfo.FTP_CallCount = calls;
		Global.PlanInfo.FTP_TestType = 1;	// download
		Global.PlanInfo.FTP_SetupTime = 5;
		Global.PlanInfo.FTP_TrafficTime = trafficSeconds;
		Global.PlanInfo.FTP_IdleTime = 1;
		dml.app.get().findViewById(R.id.btn_plan_state).performClick();
		TestDml.waitUntil(() -> !dml.app.get().findViewById(R.id.btn_download).isEnabled(), 5);	// #M:S
	}

	@Test
	public void planRunsEachCallBetweenMeasurementStartAndEnd() throws Exception {
		try (TestDml dml = connect(new TestDml(), "secret")) {
			startPlan(dml, 2, 2);
			// Each call ends its download with one EDE report, so two reports mean that both calls
			// ran.
			TestDml.waitUntil(() -> dml.received.stream().filter(m -> m.startsWith(Global.FTPStr.EDE)).count() == 2, 60);
			TestDml.waitUntil(() -> dml.app.get().findViewById(R.id.btn_download).isEnabled(), 30);	// #M:E
		}
	}

	@Test
	public void aPlanCallPastItsTrafficTimeIsLoggedOnce() throws Exception {
		// The result files are written under external storage in FTPClientLog.
		File logs = new File(Environment.getExternalStorageDirectory(), "FTPClientLog");
		try (TestDml dml = connect(new TestDml(), "secret")) {
			dml.send("#P:ID:slow");	// 300 KB at 100 KB/s outlasts the 1 s of traffic
			startPlan(dml, 1, 1);
			TestDml.waitUntil(() -> dml.app.get().findViewById(R.id.btn_download).isEnabled(), 60);	// #M:E
		}
		// The directory is listed after the link has closed, by which point the plan has ended.
		File[] results = logs.listFiles((dir, name) -> name.endsWith("_Result.csv"));
		assertEquals(1, results.length);
		// The file is read as EUC-KR and must have exactly two lines.
		assertEquals(2, Files.readAllLines(results[0].toPath(), java.nio.charset.Charset.forName("EUC-KR")).size());	// the header and the call
	}

	@Test
	public void aBadCsfbDelayKeepsTheOldOne() throws Exception {
		try (TestDml dml = new TestDml()) {
			int delay = Global.CSFBDelayTime;
			Shadows.shadowOf(dml.app.get()).clickMenuItem(R.id.menu_set_csfb);
			Dialog dialog = ShadowDialog.getLatestDialog();
			((EditText) dialog.findViewById(R.id.set_csfb_delay)).setText("");
			// Saving an empty delay must leave the value that was read before the dialog opened.
			dialog.findViewById(R.id.save_csfb_btn).performClick();
			assertEquals(delay, Global.CSFBDelayTime);
		}
	}
}
