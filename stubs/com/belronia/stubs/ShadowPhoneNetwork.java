package com.belronia.stubs;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsManager;

import com.android.internal.telephony.EncodeException;
import com.android.internal.telephony.GsmAlphabet;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the phone network behind SmsManager (a device that can't be had; Robolectric's
 * SmsManager only records): each sent part's PendingIntent fires with RESULT_OK, and a message to
 * this phone's own number (LINE_NUMBER) comes back as SMS_RECEIVED, one GSM SMS-DELIVER PDU a part.
 * As on the carrier the code was written for, a message over 80 bytes (an LMS) reports sent twice:
 * a progress report first, then OK.
 */
@Implements(SmsManager.class)
public class ShadowPhoneNetwork extends ShadowSmsManager {
	public static final String LINE_NUMBER = "01012345678";
	private static final int SMS_BYTES = 80;

	private final Handler network = new Handler(Looper.getMainLooper());

	@Override
	@Implementation
	protected void sendTextMessage(String destination, String center, String text, PendingIntent sent, PendingIntent delivered) {
		super.sendTextMessage(destination, center, text, sent, delivered);
		transmit(destination, Collections.singletonList(text), Collections.singletonList(sent));
	}

	@Override
	@Implementation
	protected void sendMultipartTextMessage(String destination, String center, ArrayList<String> parts,
			ArrayList<PendingIntent> sent, ArrayList<PendingIntent> delivered) {
		super.sendMultipartTextMessage(destination, center, parts, sent, delivered);
		transmit(destination, parts, sent);
	}

	/** GSM 7-bit segmentation: one part up to 160 characters, else parts of 153. */
	@Implementation
	protected ArrayList<String> divideMessage(String text) {
		int size = text.length() <= 160 ? 160 : 153;
		ArrayList<String> parts = new ArrayList<>();
		for (int i = 0; i < text.length(); i += size) parts.add(text.substring(i, Math.min(text.length(), i + size)));
		return parts;
	}

	private void transmit(String destination, List<String> parts, List<PendingIntent> sent) {
		Context context = RuntimeEnvironment.getApplication();
		network.post(() -> {
			try {
				if (String.join("", parts).getBytes().length > SMS_BYTES && sent.get(0) != null) {
					sent.get(0).send(context, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
				}
				for (PendingIntent intent : sent) {
					if (intent != null) intent.send(context, Activity.RESULT_OK, null);
				}
				if (!LINE_NUMBER.equals(destination)) return;
				Object[] pdus = new Object[parts.size()];
				for (int i = 0; i < pdus.length; i++) pdus[i] = deliverPdu(parts.get(i));
				Intent received = new Intent("android.provider.Telephony.SMS_RECEIVED");
				received.putExtra("pdus", (Serializable) pdus);
				received.putExtra("format", "3gpp");
				context.sendBroadcast(received);
			} catch (PendingIntent.CanceledException | EncodeException e) {
				throw new IllegalStateException(e);
			}
		});
	}

	/** SMS-DELIVER from LINE_NUMBER: no SMSC, originator, PID 0, 7-bit DCS, time stamp, user data. */
	private static byte[] deliverPdu(String body) throws EncodeException {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0x00);
		pdu.write(0x04);
		pdu.write(LINE_NUMBER.length());
		pdu.write(0x81);
		String digits = LINE_NUMBER.length() % 2 == 0 ? LINE_NUMBER : LINE_NUMBER + "F";
		for (int i = 0; i < digits.length(); i += 2) {
			pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		}
		pdu.write(0x00);
		pdu.write(0x00);
		byte[] timestamp = { 0x62, 0x21, 0x61, 0x21, 0x00, 0x00, 0x00 };
		pdu.write(timestamp, 0, timestamp.length);
		byte[] userData = GsmAlphabet.stringToGsm7BitPacked(body);
		pdu.write(userData, 0, userData.length);
		return pdu.toByteArray();
	}
}
