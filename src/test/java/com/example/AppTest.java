package com.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.example.media.DatabaseHelper;
import com.example.message.MediaDownload;
import com.example.pmyihangfa.CMainActivity;
import com.example.util.TerminalState;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Starts the app as a user would and waits on its threads. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected ActivityController<CMainActivity> main;

	protected CMainActivity startApp() {
		main = Robolectric.buildActivity(CMainActivity.class).setup();
		return main.get();
	}

	@After
	public void stopApp() {
		if (main != null) {
			main.pause().stop().destroy();
		}
		CMainActivity.terminalState = TerminalState.NOT_ACTIVATED;
	}

	/** Waits until the handler's thread has handled what was sent to it before, then runs the main looper. */
	public static void drain(Handler handler) throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		assertTrue(handler.post(done::countDown));
		assertTrue(done.await(10, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			// the clock stands still unless moved; delayed messages of every looper need it
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/** Stops the media thread's 1113 queue cycle, so tasks stay as the messages left them. */
	protected static void holdQueue() throws InterruptedException {
		Handler media = CMainActivity.mediaManager.handler;
		media.post(() -> media.removeMessages(1113));
		drain(media);
	}

	public static void send(Handler handler, int what, Object obj) {
		handler.sendMessage(handler.obtainMessage(what, obj));
	}

	public static MediaDownload download(int prefixNo, String name, String url, int size) {
		MediaDownload d = new MediaDownload();
		d.prefixNo = prefixNo;
		d.mediaName = name;
		d.singer = "singer";
		d.album = "album";
		d.factory = "factory";
		d.publishTime = "2020-01-02";
		d.type = 1;
		d.size = size;
		d.url = url;
		return d;
	}

	/** Titles of the operation log, oldest first. */
	public static ArrayList<String> logTitles() {
		ArrayList<String> rtn = new ArrayList<String>();
		SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
		Cursor c = db.rawQuery("SELECT Title FROM T_PMLog ORDER BY RecID", null);
		while (c.moveToNext()) {
			rtn.add(c.getString(0));
		}
		c.close();
		db.close();
		return rtn;
	}
}
