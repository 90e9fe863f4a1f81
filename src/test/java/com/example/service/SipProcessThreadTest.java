/*
 * Tests SipProcessThread against the pjsua2 stubs, which record calls in Call.made and messages in
 * Buddy.sent and bind real UDP sockets. Each test picks a free port for AppConfig.sipPort, clears
 * the shared static lists and builds a thread. The send helper sets arg1, posts the message and
 * drains, so state can be read right after it. Most tests begin with 1003, which initializes the
 * endpoint, before any other message.
 */
package com.example.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Message;

import com.example.AppTest;
import com.example.message.SipUserInfo;
import com.example.net_entity_gson.CFans;
import com.example.util.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.pjsip.pjsua2.Buddy;
import org.pjsip.pjsua2.Call;
import org.robolectric.RuntimeEnvironment;

import java.net.BindException;
import java.net.DatagramSocket;
import java.util.Arrays;

public class SipProcessThreadTest extends AppTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private SipProcessThread sip;

	@Before
	public void start() throws Exception {
		// Binding port 0 gets a free port from the system; the socket is closed at once so the
		// thread can bind that port itself.
		try (DatagramSocket free = new DatagramSocket(0)) {
			AppConfig.sipPort = free.getLocalPort();
		}
		// These static lists outlive a test, so they are emptied before each one.
		Call.made.clear();
		Buddy.sent.clear();
		sip = new SipProcessThread(app);
	}

	@After
	public void end() {
		sip.handler.sendEmptyMessage(1004);
		AppConfig.sipPort = 5060;
	}

	private void send(int what, int arg1, Object obj) throws Exception {
		Message m = sip.handler.obtainMessage(what, obj);
		m.arg1 = arg1;
		sip.handler.sendMessage(m);
		drain(sip.handler);
	}

	private static SipUserInfo user(String name) {
		SipUserInfo u = new SipUserInfo();
		u.userName = name;
		return u;
	}

	@Test
	public void startsOnItsPortOrAnother() throws Exception {
		send(1003, 0, null);
		assertTrue(sip.initialized);
		assertThrows(BindException.class, () -> new DatagramSocket(AppConfig.sipPort));

		SipProcessThread second = new SipProcessThread(app);
		// Reset before the second thread starts; it must still initialize while the first thread
		// holds the configured port.
		SipProcessThread.started = false;
		second.handler.sendEmptyMessage(1003);
		drain(second.handler);
		assertTrue(second.initialized);
		assertTrue(SipProcessThread.started);
		second.handler.sendEmptyMessage(1004);
	}

	@Test
	public void registration() throws Exception {
		send(1003, 0, null);
		send(1076, 0, null);
		assertEquals(1, sip.registerState);
		send(1128, 0, true);
		send(1132, 0, null);
		assertEquals(3, sip.registerState);
		send(1128, 0, false);
		assertEquals(1, sip.registerState);

		// 1068 for another user leaves registration alone; for this terminal's user, or with arg1
		// 1 and no user, it drops to 0.
		send(1068, 0, user("someone else"));
		assertEquals(1, sip.registerState);
		send(1068, 0, user(AppConfig.sipUser));
		assertEquals(0, sip.registerState);
		send(1132, 0, null);
		assertEquals(1, sip.registerState);
		send(1068, 1, null);
		assertEquals(0, sip.registerState);
		send(1133, 0, null);
		assertEquals(1, sip.registerState);
	}

	@Test
	public void callsOnlyWhenAvailable() throws Exception {
		send(1003, 0, null);
		send(1064, 0, null);
		CFans fans = new CFans();
		fans.sipNo = "2001";
		// 1127 with arg1 0 blocks the call; only after 1127 with arg1 1 does 1094 dial the fan's
		// sipNo on the server host.
		send(1127, 0, null);
		send(1094, 0, fans);
		assertTrue(Call.made.isEmpty());
		send(1127, 1, null);
		send(1094, 0, fans);
		assertEquals(Arrays.asList("sip:2001@127.0.0.1"), Call.made);
	}

	@Test
	public void requestsAndGpsGoToTheServer() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		send(1003, 0, null);
		send(1064, 0, null);
		send(1069, 0, null);
		send(1091, 0, null);
		assertEquals(Arrays.asList("sip:127.0.0.1 channels", "sip:127.0.0.1 users"), Buddy.sent);

		send(1092, 1, null);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(30.5);
		fix.setLongitude(114.25);
		shadowOf(lm).simulateLocation(fix);
		// The fix arrives through the location service, so its message is waited for rather than
		// drained.
		waitFor(() -> Buddy.sent.contains("sip:127.0.0.1 gps:30.5,114.25"));
		send(1092, 0, null);
		shadowOf(lm).simulateLocation(fix);
		drain(sip.handler);
		// After 1092 with arg1 0 the second fix sends nothing, leaving the channels, users and one
		// gps message.
		assertEquals(3, Buddy.sent.size());
	}

	@Test
	public void endWithdrawsAndQuits() throws Exception {
		send(1003, 0, null);
		send(1064, 0, null);
		sip.handler.sendEmptyMessage(1004);
		waitFor(() -> !sip.looper.getThread().isAlive());
		assertEquals(0, sip.registerState);
		assertNull(sip.endpoint);

		// never started: teardown throws, the looper still ends
		SipProcessThread idle = new SipProcessThread(app);
		idle.handler.sendEmptyMessage(1004);
		waitFor(() -> !idle.looper.getThread().isAlive());
		// The idle thread's looper has ended too, so its handler refuses 1003.
		assertFalse(idle.handler.sendEmptyMessage(1003));
	}
}
