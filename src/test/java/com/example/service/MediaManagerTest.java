/*
 * Drives the media handler with messages that need no network, with the queue cycle held so
 * nothing starts downloading on its own. Each test sends messages, drains the handler so all of
 * them are processed, then checks the stored tasks, temp files, toasts or log titles.
 */
package com.example.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;

import com.example.AppTest;
import com.example.media.MediaDao;
import com.example.message.MediaDownload2;
import com.example.message.MediaDownloadCancel;
import com.example.message.MediaLoopPlay;
import com.example.message.MediaOrderPlay;
import com.example.model.MediaTask;
import com.example.pmyihangfa.CMainActivity;
import com.example.util.MediaFiles;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/** Media thread messages that need no download; the queue cycle is held. */
public class MediaManagerTest extends AppTest {
	private Handler media;

	@Before
	public void start() throws Exception {
		startApp();
		holdQueue();
		media = CMainActivity.mediaManager.handler;
	}

	private static MediaDownload2 url(int prefixNo, String url) {
		MediaDownload2 m = new MediaDownload2();
		m.prefixNo = prefixNo;
		m.url = url;
		return m;
	}

	/** A stored task with a temp file, as a download leaves it. */
	private static File partial(int prefixNo) throws Exception {
		MediaTask t = new MediaTask();
		t.prefixNo = prefixNo;
		t.mediaName = "m" + prefixNo;
		t.type = 1;
		t.publishTime = new java.util.Date();
		t.state = 1;
		MediaDao.addTask(t);
		File temp = new File(MediaFiles.getTempPath(prefixNo, t.mediaName, t.type));
		// The folder is made first because createNewFile fails when the parent directory is
		// missing.
		temp.getParentFile().mkdirs();
		temp.createNewFile();
		return temp;
	}

	@Test
	public void downloadWithoutUrlWaitsForIt() throws Exception {
		send(media, 1098, download(1, "one", null, 10));
		drain(media);
		// With no url the task is stored in state 0; the 1099 that follows supplies the url and
		// moves it to state 2.
		assertEquals(0, MediaDao.getTaskByPrefix(1).state);
		send(media, 1099, url(1, "http://127.0.0.1/1"));
		drain(media);
		MediaTask t = MediaDao.getTaskByPrefix(1);
		assertEquals("http://127.0.0.1/1", t.url);
		assertEquals(2, t.state);
	}

	@Test
	public void urlBeforeDownloadIsKept() throws Exception {
		// The url arrives first and must survive the later download message, which brings the
		// name.
		send(media, 1099, url(2, "http://127.0.0.1/2"));
		send(media, 1098, download(2, "two", null, 10));
		drain(media);
		MediaTask t = MediaDao.getTaskByPrefix(2);
		assertEquals("two", t.mediaName);
		assertEquals("http://127.0.0.1/2", t.url);
		assertEquals(2, t.state);
	}

	@Test
	public void fullListIsShown() throws Exception {
		for (int i = 0; i < 100; i++) {
			// Fills the list with 100 tasks, so the next download is refused with a toast and not
			// stored.
			MediaDao.insertTask(100 + i, null);
		}
		send(media, 1098, download(3, "three", null, 10));
		drain(media);
		assertEquals("下载列表已满。", ShadowToast.getTextOfLatestToast());
		assertFalse(MediaDao.isTaskExists(3));
	}

	@Test
	public void cancelRemovesTasksAndTempFiles() throws Exception {
		File one = partial(1), two = partial(2), three = partial(3);
		// Not a task's temp file, so cancelling everything must leave it.
		File finished = new File(one.getParent(), "4_song.dlx");
		finished.createNewFile();
		MediaDownloadCancel cancel = new MediaDownloadCancel();
		cancel.prefixNo = 1;
		send(media, 1100, cancel);
		drain(media);
		assertFalse(MediaDao.isTaskExists(1));
		assertFalse(one.exists());
		assertTrue(two.exists());

		// Unlike 1100, which took only task 1, this removes every active task and its temp file.
		send(media, 1101, null);
		drain(media);
		assertTrue(MediaDao.getActiveTasks().isEmpty());
		assertFalse(two.exists() || three.exists());
		assertTrue(finished.exists());
	}

	@Test
	public void playModesAreLogged() throws Exception {
		send(media, 1105, null);
		send(media, 1123, new MediaOrderPlay());
		send(media, 1124, new MediaLoopPlay());
		drain(media);
		// Log titles come in the order the three messages were sent.
		assertEquals(Arrays.asList("清空播放列表", "顺序播放", "循环播放"), logTitles());
	}
}
