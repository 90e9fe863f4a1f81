package com.example.service;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import com.example.model.MediaTask;
import com.example.pmyihangfa.CMainActivity;
import com.example.util.MediaFiles;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/****
 * 
 * 下载线程：一个任务一个线程，进度和结果以 1109 报给媒体管理线程
 * 
 */
public class DownloadThread {
	private Looper looper;
	private Handler handler;
	/**
	 * Cleared by pause or cancel; the transfer then stops without a report.
	 */
	private volatile boolean running = true;

	public DownloadThread() {
		HandlerThread t = new HandlerThread("DownloadThread", Process.THREAD_PRIORITY_LOWEST);
		t.start();
		looper = t.getLooper();
		handler = new Handler(looper) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1106) {
					download((MediaTask) msg.obj);
				}
			}
		};
	}

	public Handler getHandler() {
		return handler;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	/**
	 * 下载到临时文件，服务器支持时从已下载处续传
	 */
	private void download(MediaTask task) {
		HttpURLConnection conn = null;
		try {
			File temp = new File(MediaFiles.getTempPath(task.prefixNo, task.mediaName, task.type));
			temp.getParentFile().mkdirs();
			conn = (HttpURLConnection) new URL(task.url).openConnection();
			if (temp.length() > 0) {
				conn.setRequestProperty("Range", "bytes=" + temp.length() + "-");
			}
			int code = conn.getResponseCode();
			if (code >= 400) {
				if (running) {
					report(task, 5);
				}
				return;
			}
			boolean append = code == 206;
			task.downloadSize = append ? (int) temp.length() : 0;
			long lastReport = System.currentTimeMillis();
			try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(temp, append)) {
				byte[] buf = new byte[8192];
				int n;
				while (running && (n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
					task.downloadSize += n;
					// A progress report whose size equals the media size would count as finished
					// before the file is closed, so only the final report may carry it.
					if (System.currentTimeMillis() - lastReport >= 500 && task.downloadSize != task.size) {
						lastReport = System.currentTimeMillis();
						MediaTask progress = new MediaTask();
						progress.prefixNo = task.prefixNo;
						progress.size = task.size;
						progress.state = task.state;
						progress.downloadSize = task.downloadSize;
						send(progress);
					}
				}
			}
			if (running) {
				report(task, 3);
			}
		} catch (IOException e) {
			Log.i("ProcessLog", "下载失败" + e.getMessage());
			if (running) {
				report(task, 4);
			}
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
			looper.quit();
		}
	}

	private void report(MediaTask task, int state) {
		task.state = state;
		send(task);
	}

	private void send(MediaTask task) {
		Handler media = CMainActivity.mediaManager.getHandler();
		media.sendMessage(media.obtainMessage(1109, task));
	}
}
