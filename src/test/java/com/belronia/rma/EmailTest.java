package com.belronia.rma;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belronia.module.Global;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.stream.Collectors;

/** Against mail servers on loopback: SMTP and POP3 on free ports, IMAPS on its port 993. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)	// the test server's TLS sockets need the JDK's provider
public class EmailTest {
	private static final String USER = "tester@localhost";
	private GreenMail mail;

	@Before
	public void startServers() {
		// The test server's jakarta mail names its own class for pop3 in META-INF/javamail.providers;
		// the app's javax.mail keeps its own.
		System.setProperty("mail.pop3.class", "com.sun.mail.pop3.POP3Store");
		mail = new GreenMail(new ServerSetup[] { new ServerSetup(0, "127.0.0.1", "smtp").dynamicPort(),
				new ServerSetup(0, "127.0.0.1", "pop3").dynamicPort(), new ServerSetup(993, "127.0.0.1", "imaps") });
		mail.setUser(USER, USER, "secret");
		mail.start();
	}

	@After
	public void stopServers() {
		mail.stop();
	}

	private static final int ATTACHMENT = 200_000;

	private void configure(TestDml dml, String smtpPassword, String pop3Password) throws Exception {
		configure(dml, smtpPassword, pop3Password, "0");
	}

	private void configure(TestDml dml, String smtpPassword, String pop3Password, String smtpSsl) throws Exception {
		dml.send(Global.EmailStr.EMAILSH + "127.0.0.1", Global.EmailStr.EMAILSP + mail.getSmtp().getPort(), Global.EmailStr.EMAILSI + USER,
				Global.EmailStr.EMAILSPW + smtpPassword, Global.EmailStr.EMAILSSSL + smtpSsl, Global.EmailStr.EMAILPH + "127.0.0.1",
				Global.EmailStr.EMAILPP + mail.getPop3().getPort(), Global.EmailStr.EMAILPI + USER, Global.EmailStr.EMAILPPW + pop3Password,
				Global.EmailStr.EMAILPSSL + "0", Global.EmailStr.EMAILMT + USER, Global.EmailStr.EMAILSBJ + "RMA test",
				Global.EmailStr.EMAILMSG + "hello", Global.EmailStr.EMAILAFS + ATTACHMENT, Global.EmailStr.EMAILS);
	}

	/** The last byte-count report, sent or received. */
	private static String lastSample(TestDml dml) {
		String last = "";
		for (String m : dml.received) if (m.startsWith(Global.EmailStr.EEMAILTX) || m.startsWith(Global.EmailStr.EEMAILRX)) last = m;
		return last;
	}

	private static List<String> reports(TestDml dml, String prefix) {
		return dml.received.stream().filter(m -> m.startsWith(prefix)).map(m -> m.substring(prefix.length())).collect(Collectors.toList());
	}

	@Test
	public void mailGoesRoundTrip() throws Exception {
		// a message with no subject is passed over, not a read failure
		byte[] untitled = ("From: " + USER + "\r\nTo: " + USER + "\r\n\r\nno subject\r\n").getBytes();
		mail.getUserManager().getUser(USER).deliver(new MimeMessage(null, new ByteArrayInputStream(untitled)));
		try (TestDml dml = new TestDml()) {
			long start = System.currentTimeMillis();
			configure(dml, "secret", "secret");
			dml.await(Global.EmailStr.EEMAILPFO, 30);
			dml.await(Global.EmailStr.EEMAILST, 30);
			dml.await(Global.EmailStr.EEMAILPR, 30);
			assertFalse(dml.received.stream().anyMatch(m -> m.startsWith(Global.EmailStr.EEMAILER)));
			// the sampler's last report counts the whole mail
			TestDml.waitUntil(() -> reports(dml, Global.EmailStr.EEMAILTX).stream().anyMatch(r -> Long.parseLong(r.split("/")[0]) >= ATTACHMENT), 10);
			// and the receive's last report is a receive report, however short the receive
			TestDml.waitUntil(() -> lastSample(dml).startsWith(Global.EmailStr.EEMAILRX) && !lastSample(dml).equals(Global.EmailStr.EEMAILRX + "0/0"), 10);
			long seconds = (System.currentTimeMillis() - start) / 1000;
			int count = reports(dml, Global.EmailStr.EEMAILTX).size() + reports(dml, Global.EmailStr.EEMAILRX).size();
			assertTrue(count + " reports in " + seconds + " s", count <= seconds + 5);
		}
	}

	@Test
	public void anSslSetupDoesNotCarryOverToAPlainOne() throws Exception {
		try (TestDml dml = new TestDml()) {
			configure(dml, "secret", "secret", "1");	// SSL against the plain SMTP port fails
			dml.await(Global.EmailStr.EEMAILER, 30);
			dml.received.clear();
			configure(dml, "secret", "secret");
			dml.await(Global.EmailStr.EEMAILST, 30);
		}
	}

	@Test
	public void wrongPasswordsEndTheTest() throws Exception {
		try (TestDml dml = new TestDml()) {
			configure(dml, "wrong", "secret");
			dml.await(Global.EmailStr.EEMAILER + "3", 30);	// SMTP connection fail
			dml.received.clear();
			configure(dml, "secret", "wrong");
			dml.await(Global.EmailStr.EEMAILPFF, 30);	// the flush logs in with the POP3 account
		}
	}
}
