/*
 * Runs a NavThread against a navigator handler of the test's own on the main looper, handed over
 * with 1050, which records each message it gets as its what code plus any command content.
 * navDelay is cut to 100 for the tests and set back to 5000 afterward, when 1004 also ends the
 * thread.
 */
package com.example.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.example.AppTest;
import com.example.message.NavCommand;
import com.example.pmyihangfa.CMainActivity;
import com.example.util.AppConfig;
import com.example.util.TerminalState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NavThreadTest extends AppTest {
	private NavThread nav;
	/** What the main navigator (a handler of the test's own) received. */
	private final List<String> navigator = new ArrayList<String>();
	private final Handler navigatorHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Entries read like 1087 call 3, so one list comparison checks order, codes and
			// content.
			navigator.add(msg.what + (msg.obj == null ? "" : " " + ((NavCommand) msg.obj).content));
		}
	};

	@Before
	public void start() {
		startApp();
		AppConfig.navDelay = 100;
		nav = new NavThread();
		send(nav.handler, 1050, navigatorHandler);
	}

	@After
	public void end() {
		AppConfig.navDelay = 5000;
		nav.handler.sendEmptyMessage(1004);
	}

	private static NavCommand command(String content) {
		NavCommand c = new NavCommand();
		c.content = content;
		return c;
	}

	@Test
	public void signalsAndCallsReachTheNavigator() throws Exception {
		nav.handler.sendEmptyMessage(1085);
		nav.handler.sendEmptyMessage(1086);
		send(nav.handler, 1087, command("call 3"));
		drain(nav.handler);
		assertEquals(Arrays.asList("1085", "1086", "1087 call 3"), navigator);
	}

	@Test
	public void commandWaitsForActivation() throws Exception {
		Message m = nav.handler.obtainMessage(1001, command("to gate 2"));
		m.arg1 = 7;
		nav.handler.sendMessage(m);
		long end = System.currentTimeMillis() + 1000;
		// Gives the command a full second; no toast may appear while the terminal is not
		// activated.
		waitFor(() -> System.currentTimeMillis() > end);
		assertNull(ShadowToast.getTextOfLatestToast());

		CMainActivity.terminalState = TerminalState.ACTIVATED;
		waitFor(() -> "to gate 2".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void dropNavigatorAndEnd() throws Exception {
		send(nav.handler, 1051, command("stop"));
		nav.handler.sendEmptyMessage(1085);
		drain(nav.handler);
		assertEquals("stop", ShadowToast.getTextOfLatestToast());
		// After 1051 the navigator is dropped, so the 1085 sent next reaches no one.
		assertEquals(0, navigator.size());

		nav.handler.sendEmptyMessage(1004);
		waitFor(() -> !nav.looper.getThread().isAlive());
		// A handler whose looper has quit refuses new messages and returns false.
		assertFalse(nav.handler.sendEmptyMessage(1085));
	}
}
