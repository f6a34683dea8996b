/*
 * Drives the app's SMS page over the DML link and checks the texts that come back from messages
 * sent to the phone's own line number. Each round sets the message up with one command and
 * triggers the send. It then waits for an OR report and reads the TR report that carries what
 * arrived. Sizes 40 and 120, the send-myself button, and a custom-message command with no text are
 * each checked this way.
 */
package com.belronia.rma;

import static org.junit.Assert.assertTrue;

import com.belronia.module.Global;
import com.belronia.stubs.ShadowPhoneNetwork;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmsTest {
	/** Sends a numbered message of size bytes to this phone and returns what came back. */
	private static String roundTrip(TestDml dml, int size, Runnable send) {
		// Cleared first because await returns the first matching message, so a report left from
		// the previous round would be returned instead of this one's.
		dml.received.clear();
		send.run();
		// The OR report must carry status 0 before the TR report is read.
		assertTrue(dml.await(Global.SmsStr.SMSOR, 30).matches("#SMS:OR:0:\\d+"));
		return dml.await(Global.SmsStr.SMSTR, 30);
	}

	@Test
	public void messagesToThisPhoneComeBack() throws Exception {
		try (TestDml dml = new TestDml()) {
			for (int size : new int[] { 40, 120 }) {
				// Sets the phone's own number, the message size and a trailing 0 ahead of each
				// send.
				dml.send(Global.SmsStr.SPPN + ShadowPhoneNetwork.LINE_NUMBER + ":" + size + ":0");
				String received = roundTrip(dml, size, () -> {
					try {
						dml.send(Global.SmsStr.SMSS + "7");
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				});
				// The message is its id, then digits, then an asterisk, filling size characters:
				// for 40, "STI0007#" (8) and "*" (1) leave 31 digits.
				assertTrue(received, received.matches("#SMS:TR:0:\\d+:STI0007#[0-9]{" + (size - 9) + "}\\*"));
			}
			// Only status 0 is checked for the button's send, not the body.
			String received = roundTrip(dml, 120, () -> dml.app.get().findViewById(R.id.sms_btn_sendMyself).performClick());
			assertTrue(received, received.startsWith(Global.SmsStr.SMSTR + "0:"));

			// a custom message command with no text sends the numbered message of its size
			dml.send(Global.SmsStr.SPCM + ShadowPhoneNetwork.LINE_NUMBER + ":0:120");
			String again = roundTrip(dml, 120, () -> {
				try {
					dml.send(Global.SmsStr.SMSS + "8");
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			// As in the numbered rounds: 120 minus the 9 fixed characters gives 111 digits.
			assertTrue(again, again.matches("#SMS:TR:0:\\d+:STI0008#[0-9]{111}\\*"));
			dml.send(Global.SmsStr.SMSE);
		}
	}
}
