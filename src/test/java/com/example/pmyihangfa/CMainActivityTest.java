package com.example.pmyihangfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.example.AppTest;
import com.example.media.LogDao;
import com.example.media.MediaDao;
import com.example.message.MediaLoopPlay;
import com.example.message.MediaOrderPlay;
import com.example.message.MediaPlay;
import com.example.message.MediaStopPlay;
import com.example.model.MediaInfo;
import com.example.model.MediaTask;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

public class CMainActivityTest extends AppTest {
	private ShadowMediaPlayer player;
	private Handler media;

	@Before
	public void launch() {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = shadow);
		startApp();
		media = CMainActivity.mediaManager.handler;
	}

	/** A media in the library, with its file. */
	private static String inLibrary(int prefixNo) throws Exception {
		MediaInfo m = new MediaInfo();
		m.prefixNo = prefixNo;
		m.mediaName = "song" + prefixNo;
		m.type = 1;
		m.publishTime = new Date();
		File f = new File(com.example.util.MediaFiles.getFilePath(prefixNo, m.mediaName, m.type));
		f.getParentFile().mkdirs();
		f.createNewFile();
		m.localUrl = f.getPath();
		MediaDao.saveMedia(m);
		return m.localUrl;
	}

	private void play(int prefixNo) throws Exception {
		MediaPlay p = new MediaPlay();
		p.prefixNo = prefixNo;
		p.mediaName = "song" + prefixNo;
		p.publishTime = "2020-01-02";
		send(media, 1102, p);
		drain(media);
	}

	private void stop(int prefixNo) throws Exception {
		MediaStopPlay s = new MediaStopPlay();
		s.prefixNo = prefixNo;
		send(media, 1104, s);
		drain(media);
	}

	private String playing() {
		return player.getState() == ShadowMediaPlayer.State.STARTED ? player.getDataSource().toString() : null;
	}

	private static int[] playList() {
		return MediaDao.getAllMediaPlay().stream().mapToInt(m -> m.prefixNo).toArray();
	}

	private void yes() {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void start() throws Exception {
		List<String> started = Arrays.asList("启动媒体管理线程", "启动自动导航线程", "启动SIP线程");
		waitFor(() -> ShadowLog.getLogsForTag("ProcessLog").stream().map(l -> l.msg).collect(Collectors.toList())
				.containsAll(started));
		assertNotNull(MediaDao.dbHelper);
		assertNotNull(LogDao.dbHelper);

		Button manage = (Button) ((ViewGroup) main.get().findViewById(android.R.id.content)).getChildAt(0);
		manage.performClick();
		assertEquals(CMusicManageActivity.class.getName(),
				shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void playOnDemand() throws Exception {
		String path = inLibrary(1);
		play(1);
		assertEquals(DataSource.toDataSource(path).toString(), playing());
		assertEquals(1, playList()[0]);

		holdQueue();
		play(2);
		yes();
		drain(media);
		assertEquals("play", MediaDao.getTaskByPrefix(2).memo);
		assertEquals(Arrays.asList("点播媒体", "点播媒体"), logTitles());
	}

	@Test
	public void downloadOfStoredMediaAsksToOverwrite() throws Exception {
		holdQueue();
		inLibrary(3);
		send(media, 1098, download(3, "song3", null, 10));
		drain(media);
		assertFalse(MediaDao.isTaskExists(3));
		yes();
		drain(media);
		assertNull(MediaDao.getMediaByPrefix(3));
		assertTrue(MediaDao.isTaskExists(3));
	}

	@Test
	public void stopAndClear() throws Exception {
		String one = DataSource.toDataSource(inLibrary(1)).toString();
		inLibrary(2);
		play(1);
		play(2);
		stop(1);
		assertEquals(2, playList()[0]);
		assertNotNull(playing());
		stop(2);
		assertEquals(0, playList().length);
		assertNull(playing());

		play(1);
		play(2);
		send(media, 1105, null);
		drain(media);
		assertEquals(0, playList().length);
		assertNull(playing());
		play(1);
		assertEquals(one, playing());
	}

	@Test
	public void loopOrderAndRandomPlay() throws Exception {
		String[] paths = { null, inLibrary(1), inLibrary(2), inLibrary(3) };
		play(1);
		play(2);
		play(3);
		MediaLoopPlay loop = new MediaLoopPlay();
		loop.flag = true;
		send(media, 1124, loop);
		drain(media);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(DataSource.toDataSource(paths[3]).toString(), playing());

		loop.flag = false;
		MediaOrderPlay order = new MediaOrderPlay();
		order.flag = true;
		send(media, 1124, loop);
		send(media, 1123, order);
		drain(media);
		new File(paths[1]).delete();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(DataSource.toDataSource(paths[2]).toString(), playing());
		assertEquals(2, playList().length);

		MediaOrderPlay random = new MediaOrderPlay();
		send(media, 1123, random);
		drain(media);
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
			assertTrue(Arrays.asList(DataSource.toDataSource(paths[2]).toString(),
					DataSource.toDataSource(paths[3]).toString()).contains(playing()));
		}
	}

	@Test
	public void downloadListScreen() throws Exception {
		holdQueue();
		for (int state : new int[] { 1, 2, 6, 0 }) {
			MediaTask t = new MediaTask();
			t.prefixNo = 10 + state;
			t.mediaName = "task" + state;
			t.publishTime = new Date();
			t.state = state;
			MediaDao.addTask(t);
		}
		CMusicManageActivity screen = Robolectric.buildActivity(CMusicManageActivity.class).setup().get();
		drain(media);
		ListView list = (ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(3, list.getAdapter().getCount());
		assertTrue(list.getAdapter().getItem(0).toString().startsWith("task1"));

		shadowOf(list).performItemClick(0);
		drain(media);
		assertEquals(2, MediaDao.getTaskByPrefix(11).state);
		shadowOf(list).performItemClick(1);
		drain(media);
		assertEquals(1, MediaDao.getTaskByPrefix(12).state);
		ShadowLog.clear();
		list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 0);
		drain(media);
		assertFalse(MediaDao.isTaskExists(16));
		assertTrue(ShadowLog.getLogsForTag("ProcessLog").stream().noneMatch(l -> l.msg.equals("MT_DownloadStop---")));
		assertEquals(2, list.getAdapter().getCount());

		MediaDao.markTaskWaiting(10);
		CMusicManageActivity.handler.sendEmptyMessage(1108);
		shadowOf(Looper.getMainLooper()).idle();
		drain(media);
		assertEquals(3, list.getAdapter().getCount());
	}
}
