package com.belronia.module.ping;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class PingDeviationTest {
	@Test
	public void deviationIsOfTheRoundTripTimes() {
		Ping.PingListener quiet = (Ping.PingListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { Ping.PingListener.class }, (proxy, method, args) -> null);
		Ping ping = new Ping(InetAddress.getLoopbackAddress(), new PingOptions(), quiet);
		assertEquals(0, ping.calcTimeDev(50, 500, 5), 0);	// five replies of 10 ms
		Locale before = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);	// a decimal comma
		try {
			assertEquals(1.5, ping.calcTimeDev(23, 269, 2), 0);	// 10 ms and 13 ms
		} finally {
			Locale.setDefault(before);
		}
	}
}
