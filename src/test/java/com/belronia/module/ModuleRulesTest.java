package com.belronia.module;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.belronia.rma.TestDml;
import com.belronia.types.TAccum;
import com.belronia.types.TAccumS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The rules the measurements rest on: log time stamps, byte order, running averages, the UDP receiver. */
@RunWith(RobolectricTestRunner.class)
public class ModuleRulesTest {
	@Test
	public void timeStampsCountEveryLeapDay() {
		long day = 60000 * 48 * 24;
		// 6-Jan-1980 to 6-Jan-1985 holds two leap days, 1980's and 1984's
		assertEquals((5 * 365 + 2) * day << 16, Utils.TimeToTs(1985, 1, 6, 0, 0, 0, 0));
	}

	@Test
	public void shortsTakeTheByteOrderAsked() {
		assertArrayEquals(new byte[] { 0x34, 0x12 }, Utils.shortToBytes((short) 0x1234, ByteOrder.LITTLE_ENDIAN));
		assertArrayEquals(new byte[] { 0x12, 0x34 }, Utils.shortToBytes((short) 0x1234, ByteOrder.BIG_ENDIAN));
	}

	@Test
	public void averagesAreOfTheNumbersAlone() {
		TAccum accum = new TAccum();
		for (int value = 1; value <= 4; value++) accum.Add(value);
		assertEquals(2, accum.iavg);	// 10 / 4, truncated once

		TAccumS mixed = new TAccumS();
		mixed.Add("label");
		mixed.Add(5);
		mixed.Add(7);
		assertEquals(5, mixed.fmin, 0);
		assertEquals(7, mixed.fmax, 0);
		assertEquals(6, mixed.favg, 0);
	}

	@Test
	public void theUdpReceiverReceivesAfterARestart() throws Exception {
		List<Message> received = new CopyOnWriteArrayList<>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				received.add(Message.obtain(msg));
			}
		};
		DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		int port = socket.getLocalPort();
		SocketService service = new SocketService(null, handler, socket, new DatagramPacket(new byte[1], 1));
		service.start();
		service.start();
		service.stop();
		service.start();
		try (DatagramSocket peer = new DatagramSocket()) {
			peer.send(new DatagramPacket(new byte[] { 1, 2, 3 }, 3, InetAddress.getLoopbackAddress(), port));
			TestDml.waitUntil(() -> received.stream().anyMatch(m -> m.what == 2), 5);
		} finally {
			service.stop();
		}
	}
}
