package com.example.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.example.model.MediaInfo;
import com.example.model.MediaPlayInfo;
import com.example.model.MediaTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MediaDaoTest {
	private File dir;

	@Before
	public void openDatabase() {
		MediaDao.dbHelper = new DatabaseHelper(RuntimeEnvironment.getApplication());
		dir = RuntimeEnvironment.getApplication().getFilesDir();
	}

	private <T extends MediaInfo> T media(T m, int prefixNo, String name, String singer) throws Exception {
		m.prefixNo = prefixNo;
		m.mediaName = name;
		m.singer = singer;
		m.publishTime = new Date();
		m.localUrl = new File(dir, name).getPath();
		new File(m.localUrl).createNewFile();
		return m;
	}

	private MediaTask task(int prefixNo, int state) {
		MediaTask t = new MediaTask();
		t.prefixNo = prefixNo;
		t.mediaName = "task" + prefixNo;
		t.publishTime = new Date();
		t.url = "http://127.0.0.1/" + prefixNo;
		t.state = state;
		return t;
	}

	@Test
	public void mediaLibrary() throws Exception {
		MediaDao.saveMedia(media(new MediaInfo(), 1, "Moon", "Wang"));
		MediaDao.saveMedia(media(new MediaInfo(), 1, "Moon River", "Wang"));
		MediaDao.saveMedia(media(new MediaInfo(), 2, "Sun", "Li"));
		assertEquals(2, MediaDao.getAllMedia().size());
		assertEquals("Moon River", MediaDao.getMediaByPrefix(1).mediaName);
		assertEquals(2, MediaDao.searchMedia("River", "Li").size());
		assertEquals(1, MediaDao.searchMedia("River", null).size());
		assertEquals("Sun", MediaDao.searchMedia("nothing", "Li").get(0).mediaName);

		assertTrue(MediaDao.isMediaFileValid(2));
		new File(MediaDao.getMediaByPrefix(2).localUrl).delete();
		assertFalse(MediaDao.isMediaFileValid(2));
		assertNull(MediaDao.getMediaByPrefix(2));
		assertEquals(1, MediaDao.deleteMedia(1));
		assertTrue(MediaDao.getAllMedia().isEmpty());
	}

	@Test
	public void playList() throws Exception {
		MediaDao.saveMediaPlay(media(new MediaPlayInfo(), 1, "a", "x"));
		MediaDao.saveMediaPlay(media(new MediaPlayInfo(), 2, "b", "x"));
		MediaDao.saveMediaPlay(media(new MediaPlayInfo(), 3, "c", "x"));
		assertEquals("a", MediaDao.getAllMediaPlay().get(0).mediaName);
		new File(dir, "c").delete();
		assertTrue(MediaDao.isMediaPlayFileValid(1));
		assertFalse(MediaDao.isMediaPlayFileValid(3));
		assertEquals(2, MediaDao.getAllMediaPlay().size());
		assertEquals(1, MediaDao.deleteMediaPlay(1));
		assertEquals(1, MediaDao.clearMediaPlay());
		assertTrue(MediaDao.getAllMediaPlay().isEmpty());
	}

	@Test
	public void downloadTasks() {
		MediaDao.insertTask(7, "http://127.0.0.1/7");
		assertTrue(MediaDao.isTaskExists(7));
		assertEquals(0, MediaDao.getTaskByPrefix(7).state);
		assertTrue(MediaDao.getActiveTasks().isEmpty());

		MediaTask t = task(7, 2);
		t.url = null;
		assertEquals(0, MediaDao.updateTaskWithLimit(t));
		assertEquals("http://127.0.0.1/7", MediaDao.getTaskByPrefix(7).url);
		assertEquals(1, MediaDao.getDownloadingTasks().size());

		for (int i = 1; i < 100; i++) {
			assertTrue(MediaDao.addTask(task(100 + i, 0)) > 0);
		}
		assertEquals(-2L, MediaDao.addTask(task(300, 0)).longValue());
		assertEquals(-2, MediaDao.updateTaskWithLimit(task(7, 1)));
		assertEquals(1, MediaDao.deleteTask(101));

		MediaDao.markTaskFailed(102);
		MediaDao.markTaskWaiting(103);
		MediaDao.updateTaskDownloadSize(103, 50);
		assertEquals(50, MediaDao.getTaskByPrefix(103).downloadSize);
		assertEquals(3, MediaDao.getActiveTasks().size());
		MediaDao.markTaskDownloading(104);
		MediaDao.updateTaskMemo(104, "play");
		assertEquals("play", MediaDao.getTaskByPrefix(104).memo);
		assertEquals(2, MediaDao.getDownloadingTasks().size());

		MediaDao.resetUnfinishedTasks();
		assertEquals(1, MediaDao.getTaskByPrefix(102).state);
		assertEquals(1, MediaDao.getTaskByPrefix(7).state);
		assertEquals(0, MediaDao.getTaskByPrefix(105).state);
		assertTrue(MediaDao.getDownloadingTasks().isEmpty());
		MediaDao.updateTaskStateAndMemo(105, "play");
		assertEquals(2, MediaDao.getTaskByPrefix(105).state);
		assertEquals(99, MediaDao.clearTasks());
	}
}
