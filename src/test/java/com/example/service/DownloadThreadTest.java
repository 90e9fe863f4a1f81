/*
 * Exercises the media thread's downloads against an in-process HTTP server built for each test on
 * a free local port. Every request passes through serve, which tracks how many requests are open
 * at once, records Range headers and streams a position-dependent body slowly, so the tests can
 * observe concurrency, pausing and resuming as they happen. assertInLibrary then waits for the
 * stored entry and checks its file, its temp file and its task.
 */
package com.example.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;

import com.example.AppTest;
import com.example.media.MediaDao;
import com.example.message.MediaPlay;
import com.example.model.MediaInfo;
import com.example.pmyihangfa.CMainActivity;
import com.example.util.MediaFiles;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/** Downloads from a local HTTP server: /SIZE serves SIZE bytes, slowly, and honours "Range: bytes=N-". */
public class DownloadThreadTest extends AppTest {
	private HttpServer server;
	private String base;
	private Handler media;
	/**
	 * Requests open right now; it is lowered in finally, so early returns and interrupts still
	 * balance it.
	 */
	private final AtomicInteger running = new AtomicInteger();
	private final AtomicInteger mostRunning = new AtomicInteger();
	/**
	 * Only ranged requests are added, so a plain first request leaves no entry here.
	 */
	private final List<String> ranges = new CopyOnWriteArrayList<String>();

	private static byte[] content(int size) {
		byte[] b = new byte[size];
		for (int i = 0; i < size; i++) {
			// Each byte depends on its position, so a resumed file joined at the wrong offset
			// fails the byte comparison.
			b[i] = (byte) (i * 31 + 7);
		}
		return b;
	}

	private void serve(HttpExchange ex) throws java.io.IOException {
		mostRunning.accumulateAndGet(running.incrementAndGet(), Math::max);
		try (OutputStream out = ex.getResponseBody()) {
			String path = ex.getRequestURI().getPath().substring(1);
			// Only an all-digit path names a size; anything else, such as missing, gets 404 with
			// no body.
			if (!path.matches("\\d+")) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			byte[] body = content(Integer.parseInt(path));
			String range = ex.getRequestHeaders().getFirst("Range");
			int from = 0;
			if (range != null) {
				ranges.add(range);
				// Strips every non-digit, so bytes=1234- gives 1234; only an open-ended start
				// offset is understood.
				from = Integer.parseInt(range.replaceAll("\\D", ""));
			}
			ex.sendResponseHeaders(range != null ? 206 : 200, body.length - from);
			// 4096-byte chunks 25 ms apart: 40000 bytes take ten chunks, about 250 ms, so
			// downloads overlap and a pause lands mid-transfer.
			for (int i = from; i < body.length; i += 4096) {
				Thread.sleep(25);
				out.write(body, i, Math.min(4096, body.length - i));
				out.flush();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			running.decrementAndGet();
			ex.close();
		}
	}

	@Before
	public void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::serve);
		// A cached pool serves exchanges in parallel; the default executor handles one at a time,
		// and the peak would stay at one.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		startApp();
		media = CMainActivity.mediaManager.handler;
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private void assertInLibrary(int prefixNo, int size) throws Exception {
		// Polls until the download is recorded, then requires the final path, the full bytes, no
		// leftover temp file and no remaining task.
		waitFor(() -> MediaDao.getMediaByPrefix(prefixNo) != null);
		MediaInfo m = MediaDao.getMediaByPrefix(prefixNo);
		assertEquals(MediaFiles.getFilePath(prefixNo, m.mediaName, m.type), m.localUrl);
		assertArrayEquals(content(size), Files.readAllBytes(new File(m.localUrl).toPath()));
		assertFalse(new File(MediaFiles.getTempPath(prefixNo, m.mediaName, m.type)).exists());
		assertFalse(MediaDao.isTaskExists(prefixNo));
	}

	@Test
	public void queuedDownloadsLandInTheLibraryTwoAtATime() throws Exception {
		for (int i = 1; i <= 3; i++) {
			send(media, 1098, download(i, "song" + i, base + 40000, 40000));
		}
		for (int i = 1; i <= 3; i++) {
			assertInLibrary(i, 40000);
		}
		assertEquals(2, mostRunning.get());
		assertEquals(3, Collections.frequency(logTitles(), "开始下载"));
		waitFor(() -> Collections.frequency(logTitles(), "下载完成") == 3);
	}

	@Test
	public void playToDownloadPlaysWhenDone() throws Exception {
		MediaPlay play = new MediaPlay();
		play.prefixNo = 5;
		play.mediaName = "tune";
		play.publishTime = "2020-01-02";
		play.size = 9000;
		play.url = base + 9000;
		send(media, 1117, play);
		assertInLibrary(5, 9000);
		waitFor(() -> !MediaDao.getAllMediaPlay().isEmpty());
		assertEquals(5, MediaDao.getAllMediaPlay().get(0).prefixNo);
	}

	@Test
	public void refusedDownloadFails() throws Exception {
		send(media, 1098, download(6, "gone", base + "missing", 100));
		waitFor(() -> "下载失败!媒体:gone".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(6, MediaDao.getTaskByPrefix(6).state);
		waitFor(() -> logTitles().contains("下载失败"));
	}

	@Test
	public void pauseResumeAndCancel() throws Exception {
		File temp = new File(MediaFiles.getTempPath(7, "long", 1));
		send(media, 1098, download(7, "long", base + 200000, 200000));
		waitFor(() -> temp.length() > 0);
		send(media, 1112, 7);
		waitFor(() -> MediaDao.getTaskByPrefix(7).state == 1);
		// Once the paused state shows, two 300 ms windows must see the temp file unchanged,
		// proving the transfer really stopped.
		Thread.sleep(300);
		long paused = temp.length();
		Thread.sleep(300);
		assertEquals(paused, temp.length());
		assertTrue(paused < 200000);

		send(media, 1106, 7);
		assertInLibrary(7, 200000);
		// The resume asks for exactly the bytes already on disk.
		assertEquals("bytes=" + paused + "-", ranges.get(0));

		File other = new File(MediaFiles.getTempPath(8, "other", 1));
		send(media, 1098, download(8, "other", base + 200000, 200000));
		waitFor(() -> other.length() > 0);
		send(media, 1107, 8);
		waitFor(() -> !MediaDao.isTaskExists(8) && !other.exists());
	}
}
