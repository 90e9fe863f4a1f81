/*
 * Runs a media download queue on its own low-priority looper thread, with MediaHandler turning
 * messages into calls on this object. Requests create or update task rows through MediaDao, each
 * with a numeric state; the 200 ms polling message calls startDownloads, which hands up to
 * maxTasks queued rows to DownloadThread workers tracked in tasks by prefix number. Workers report
 * back through updateTask, which stores progress, marks failures, or on completion renames the
 * temp file and saves the media record. Activities learn of changes through their static handlers,
 * such as the task list on 1109 and notices on 1065.
 */
package com.example.service;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.example.entity.LogRecord;
import com.example.media.LogDao;
import com.example.media.MediaDao;
import com.example.message.MediaDownload;
import com.example.message.MediaDownload2;
import com.example.message.MediaDownloadCancel;
import com.example.message.MediaLoopPlay;
import com.example.message.MediaOrderPlay;
import com.example.message.MediaPlay;
import com.example.message.MediaPlay2;
import com.example.message.MediaStopPlay;
import com.example.model.MediaInfo;
import com.example.model.MediaPlayInfo;
import com.example.model.MediaTask;
import com.example.pmyihangfa.CMainActivity;
import com.example.pmyihangfa.CMusicManageActivity;
import com.example.util.AppConfig;
import com.example.util.MediaFiles;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/****
 * 
 * 媒体管理
 * 
 */
public class MediaManager implements Runnable {
	/**
	 * Set by run() on the worker thread and read by the constructor under lock; stays null until
	 * that thread has prepared its looper.
	 */
	private Looper looper;
	public Handler handler;
	private final Object lock = new Object();

	/**
	 * Running downloads keyed by prefix number; an entry is removed when its download is paused,
	 * cancelled, failed or finished, freeing a slot for startDownloads.
	 */
	private HashMap<Integer, DownloadThread> tasks;
	/**
	 * Cap on entries in tasks; startDownloads starts no new worker while two are running.
	 */
	private int maxTasks = 2;
	
	/**
	 * 构造函数
	 */
	public MediaManager() {
		// Returns only after the worker thread's looper exists, so handler is set when the
		// constructor ends.
		startThread();
	}
	
	/**
	 * 启动线程
	 */
	@SuppressLint("UseSparseArrays")
	private void startThread() {
		Thread t = new Thread(this);
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
		synchronized (lock) {
			// Waits in a loop, so a spurious wakeup or a swallowed interrupt just waits again
			// until run() has set looper.
			while (looper == null) {
				try {
					lock.wait();
				} catch (InterruptedException ex) {
				}
			}
		}
		handler = new MediaHandler(this, looper);
		tasks = new HashMap<Integer, DownloadThread>();
	}

	/**
	 * 设置媒体的下载地址
	 */
	void mediaDownload2(MediaDownload2 request) {
		// An existing row gets the URL only while in state 0, the state a new task gets when it
		// arrives without a URL; rows in other states keep theirs.
		if (MediaDao.isTaskExists(request.prefixNo)) {
			if (MediaDao.getTaskByPrefix(request.prefixNo).state == 0) {
				MediaDao.updateTaskUrl(request.url, request.prefixNo);
			}
		} else {
			MediaDao.insertTask(request.prefixNo, request.url);
		}
	}

	/**
	 * 取消媒体下载
	 */
	void cancelMediaDownload(MediaDownloadCancel cancel) {
		// An unknown prefix number leaves workers, rows and files untouched.
		MediaTask media = MediaDao.getTaskByPrefix(cancel.prefixNo);
		if (media != null) {
			DownloadThread thread = tasks.get(cancel.prefixNo);
			if (thread != null) {
				thread.setRunning(false);
				tasks.remove(cancel.prefixNo);
			}
			MediaDao.deleteTask(cancel.prefixNo);
			deleteTempFile(media);
			updateDownloadList();// 更新下载列表
		}
	}

	/**
	 * 设置点播媒体的地址
	 */
	void mediaPlay2(MediaPlay2 request) {
		// Same URL handling as mediaDownload2, skipped when the media file already checks out as
		// valid.
		if (!MediaDao.isMediaFileValid(request.prefixNo)) {
			if (MediaDao.isTaskExists(request.prefixNo)) {
				if (MediaDao.getTaskByPrefix(request.prefixNo).state == 0) {
					MediaDao.updateTaskUrl(request.url, request.prefixNo);
				}
			} else {
				MediaDao.insertTask(request.prefixNo, request.url);
			}
		}
	}

	/**
	 * 取消点播
	 */
	void stopPlay(MediaStopPlay stop) {
		// Only media found in the library are logged (event 801) and forwarded to the main screen
		// as 1104.
		MediaInfo media = MediaDao.getMediaByPrefix(stop.prefixNo);
		if (media != null) {
			LogDao.insert(new LogRecord(-1, new Date(System.currentTimeMillis()), 801,
					"取消点播", 0, media.mediaName));
			CMainActivity.mainHandler.sendMessage(CMainActivity.mainHandler.obtainMessage(1104,
					new MediaPlayInfo(media)));
		}
	}

	/**
	 * 删除未下完的媒体文件
	 */
	private void deleteAllTempFiles() {
		deleteTempFiles(AppConfig.rootPath + "/PMYiHang/");
	}

	/**
	 * 递规删除该目录下所有.dl文件
	 * 
	 * @param path
	 *            删除目录
	 */
	private void deleteTempFiles(String path) {
		// listFiles returns null for a missing or unreadable directory, which ends that branch.
		// Only names ending in ".dl" are temp files.
		File f = new File(path);
		File[] files = f.listFiles();
		if (files == null) {
			return;
		}
		for (File ff : files) {
			if (ff.isDirectory()) {
				deleteTempFiles(ff.getAbsolutePath());
			} else {
				if (ff.getName().endsWith(".dl")) {
					if (ff.exists() && ff.canWrite()) {
						ff.delete();
					}
				}
			}
		}
	}

	/**
	 * 删除下载中的临时文件
	 * 
	 * @param info
	 */
	private void deleteTempFile(MediaTask info) {
		// Built from prefix number, name and type, the same inputs moveTempFile uses for the temp
		// file.
		String mediaPath = MediaFiles.getTempPath(info.prefixNo, info.mediaName, info.type);
		File temp = new File(mediaPath);
		if (temp.exists() && temp.canWrite()) {
			temp.delete();
		}
	}

	/**
	 * 把下载请求转给主界面
	 */
	private void forwardDownload(MediaDownload info) {
		Message msg = CMainActivity.mainHandler.obtainMessage(1114, info);
		msg.arg1 = AppConfig.terminalNo;
		CMainActivity.mainHandler.sendMessage(msg);
	}

	/**
	 * 点播，未下载的媒体转给主界面，已下载的直接播放
	 */
	void mediaPlay(MediaPlay play) {
		// Media without a valid local file go to the main screen as 1117 with the terminal number
		// in arg1; valid ones are sent there to play as 1102.
		if (!MediaDao.isMediaFileValid(play.prefixNo)) {
			Message msg = CMainActivity.mainHandler.obtainMessage(1117, play);
			msg.arg1 = AppConfig.terminalNo;
			CMainActivity.mainHandler.sendMessage(msg);
		} else {
			MediaInfo media = MediaDao.getMediaByPrefix(play.prefixNo);
			if (media != null) {
				CMainActivity.mainHandler.sendMessage(CMainActivity.mainHandler.obtainMessage(1102,
						new MediaPlayInfo(media)));
			}
		}
	}

	/**
	 * 用下载完的临时文件替换媒体文件
	 */
	private void moveTempFile(MediaTask task) {
		// Deletes any file already at the final path so the renamed temp file replaces the old
		// copy.
		String toPath = MediaFiles.getFilePath(task.prefixNo, task.mediaName, task.type);
		File temp = new File(toPath);
		if (temp.exists() && temp.canWrite()) {
			temp.delete();
		}
		String fromPath = MediaFiles.getTempPath(task.prefixNo, task.mediaName, task.type);
		temp = new File(fromPath);
		if (temp.exists() && temp.canWrite()) {
			temp.renameTo(new File(MediaFiles.getFilePath(task.prefixNo, task.mediaName, task.type)));
		}
	}

	/**
	 * 添加下载，由右侧同步服务线调用
	 * 
	 * @param info
	 */
	void mediaDownload(MediaDownload info) {
		// Types 5000 and above skip the file check. Example: a valid file of type 3 is forwarded
		// as 1114, while a valid file of type 5000 is queued again.
		if (MediaDao.isMediaFileValid(info.prefixNo) && info.type < 5000) {
			forwardDownload(info);
		} else if (MediaDao.isTaskExists(info.prefixNo)) {
			MediaTask store = MediaDao.getTaskByPrefix(info.prefixNo);
			// A state 0 row is filled from the request and set to state 2, which startDownloads
			// picks up; states 1 and 4 are queued again; other states are left alone.
			if (store.state == 0) {
				// 存下载表并开始下载
				MediaTask task = new MediaTask();
				task.album = info.album;
				task.downloadSize = 0;
				task.factory = info.factory;
				task.genres = info.genres;
				task.intro = "";
				task.mediaName = info.mediaName;
				task.memo = "";
				task.playTime = info.playTime;
				task.prefixNo = info.prefixNo;

				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				try {
					// A missing or malformed date is printed and leaves publishTime unset instead
					// of dropping the request.
					task.publishTime = format.parse(info.publishTime);
				} catch (Exception e) {
					e.printStackTrace();
				}
				task.quality = info.quality;
				task.singer = info.singer;
				task.size = info.size;
				task.type = info.type;
				task.state = 2;
				// A result of -2 means the download list is full; the main screen is told on 1065
				// and no list refresh is sent.
				if (MediaDao.updateTaskWithLimit(task) == -2) {
					CMainActivity.mainHandler.sendMessage(CMainActivity.mainHandler.obtainMessage(1065,
							"下载列表已满。"));
				} else {
					updateDownloadList();// 更新下载列表
				}
			} else if (store.state == 1 || store.state == 4) {
				MediaDao.markTaskDownloading(info.prefixNo);
				updateDownloadList();// 更新下载列表
			}
		} else {
			MediaTask task = new MediaTask();
			task.album = info.album;
			task.downloadSize = 0;
			task.factory = info.factory;
			task.genres = info.genres;
			task.intro = "";
			task.mediaName = info.mediaName;
			task.memo = "";
			task.playTime = info.playTime;
			task.prefixNo = info.prefixNo;

			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			try {
				task.publishTime = format.parse(info.publishTime);
			} catch (Exception e) {
				e.printStackTrace();
			}
			task.quality = info.quality;
			task.singer = info.singer;
			task.size = info.size;
			task.type = info.type;
			task.url = info.url;
			// With a URL the new task starts in state 2 and is queued; without one it waits in
			// state 0 until mediaDownload2 or mediaPlay2 supplies a URL.
			if (task.url != null && !task.url.equals("")) {
				task.state = 2;
			} else {
				task.state = 0;
			}
			if (MediaDao.addTask(task).longValue() == -2L) {
				CMainActivity.mainHandler.sendMessage(CMainActivity.mainHandler.obtainMessage(1065,
						"下载列表已满。"));
			} else {
				updateDownloadList();// 更新下载列表
			}
		}
	}

	/**
	 * 清空播放列表
	 */
	final void clearPlayList() {
		// Only notifies the main screen; no rows or files change here.
		CMainActivity.mainHandler.sendMessage(CMainActivity.mainHandler.obtainMessage(1105));// 通知上端
	}

	/**
	 * 取消全部下载
	 */
	final void cancelAllDownloads() {
		// Each worker is stopped before the map, all rows and every .dl file under the media
		// folder are cleared.
		Iterator<Integer> it = tasks.keySet().iterator();
		while (it.hasNext()) {
			DownloadThread thread = tasks.get(it.next());
			thread.setRunning(false);
		}
		tasks.clear();
		MediaDao.clearTasks();
		// 删除所有下载的文件
		deleteAllTempFiles();
		updateDownloadList();// 更新下载列表
	}

	/**
	 * 获得下载管理自身的消息发送Handler
	 */
	public Handler getHandler() {
		return handler;
	}

	/**
	 * 暂停下载
	 * 
	 * @param id
	 */
	public void pauseDownload(int id) {
		DownloadThread thread = tasks.get(id);
		if (thread != null) {
			thread.setRunning(false);
			tasks.remove(id);
		}
		// Runs even when no worker exists, so a queued task without a thread can still be paused.
		MediaDao.markTaskWaiting(id);// 更新媒体到下载列表
		updateDownloadList();// 更新下载列表
	}

	/**
	 * 更新任务，由下载线调用
	 * 
	 * @param task
	 */
	public void updateTask(MediaTask task) {
		// A task is finished when downloadSize equals size or status is 3. Status 4 or 5 is a
		// failure, and anything else is a progress report.
		if (task.downloadSize != task.size && task.state != 3) {
			if (task.state != 5 && task.state != 4) {
				MediaDao.updateTaskDownloadSize(task.prefixNo, task.downloadSize);// 更新媒体到下载列表
			} else {
				CMainActivity.mainHandler.sendMessage(CMainActivity.mainHandler.obtainMessage(1065,
						"下载失败!" + "媒体:" + task.mediaName));
				// Dropping the worker frees its slot for the next polling tick.
				tasks.remove(task.prefixNo);
				MediaDao.markTaskFailed(task.prefixNo);// 放入下载失败列表
				// 写日志
				LogDao.insert(new LogRecord(-1, new Date(System.currentTimeMillis()), 702,
						"下载失败", 0, task.mediaName));
			}
		} else {
			// Example: size 5000 with downloadSize 5000 lands here even if state is not 3. The row
			// is deleted and the temp file renamed before the library record is saved with the
			// final path.
			tasks.remove(task.prefixNo);
			MediaDao.deleteTask(task.prefixNo);// 从下载表删除
			moveTempFile(task);

			MediaInfo store = new MediaInfo();
			store.album = task.album;
			store.factory = task.factory;
			store.genres = task.genres;
			store.intro = task.intro;
			store.localUrl = MediaFiles.getFilePath(task.prefixNo, task.mediaName, task.type);
			store.mediaName = task.mediaName;
			store.memo = task.memo;
			store.playTime = task.playTime;
			store.prefixNo = task.prefixNo;
			store.publishTime = task.publishTime;
			store.quality = task.quality;
			store.singer = task.singer;
			store.size = task.size;
			store.type = task.type;
			MediaDao.saveMedia(store);// 放入媒体库
			// A memo of "play", set by playToDownload, starts playback as soon as the download
			// completes.
			if (store.memo.equals("play")) {
				CMainActivity.mainHandler.sendMessage(CMainActivity.mainHandler.obtainMessage(1102,
						new MediaPlayInfo(store)));
			}
			if (CMusicManageActivity.handler != null) {
				CMusicManageActivity.handler.sendEmptyMessage(1108);
			}
			LogDao.insert(new LogRecord(-1, new Date(System.currentTimeMillis()), 701,
					"下载完成", 0, task.mediaName));
		}
	}

	/**
	 * 覆盖已有的媒体文件
	 * 
	 * @param info
	 */
	public void coverFile(MediaDownload info) {
		MediaDao.deleteMedia(info.prefixNo);
		mediaDownload(info);
	}

	/**
	 * 更新媒体为循环播放
	 * 
	 * @param info
	 */
	public void loopPlay(MediaLoopPlay info) {
		if (CMainActivity.musicPlayer != null) {
			CMainActivity.musicPlayer.setLoopPlay(info.flag);
		}
	}

	/**
	 * 更新媒体为顺序播放
	 * 
	 * @param info
	 */
	public void orderPlay(MediaOrderPlay info) {
		if (CMainActivity.musicPlayer != null) {
			CMainActivity.musicPlayer.setOrderPlay(info.flag);
		}
	}

	/**
	 * 点播转下载
	 * 
	 * @param info
	 */
	public void playToDownload(MediaPlay info) {
		// Marks the task with memo "play" so updateTask plays it on completion; unlike
		// mediaDownload, no list refresh is sent.
		if (MediaDao.isTaskExists(info.prefixNo)) {
			MediaTask store = MediaDao.getTaskByPrefix(info.prefixNo);
			if (store.state == 0) {
				MediaTask task = new MediaTask();
				task.album = info.album;
				task.downloadSize = 0;
				task.factory = info.factory;
				task.genres = info.genres;
				task.intro = "";
				task.mediaName = info.mediaName;
				task.memo = "play";
				task.playTime = info.playTime;
				task.prefixNo = info.prefixNo;

				try {
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
					task.publishTime = format.parse(info.publishTime);
				} catch (Exception e) {
					e.printStackTrace();
				}
				task.quality = info.quality;
				task.singer = info.singer;
				task.size = info.size;
				task.type = info.type;
				task.state = 2;
				if (MediaDao.updateTaskWithLimit(task) == -2) {
					CMainActivity.mainHandler.sendMessage(CMainActivity.mainHandler.obtainMessage(1065,
							"下载列表已满。"));
				}
			} else if (store.state == 1) {
				// A state 1 row has its state and memo updated together; rows in other states only
				// get the memo.
				MediaDao.updateTaskStateAndMemo(info.prefixNo, "play");
			} else {
				MediaDao.updateTaskMemo(info.prefixNo, "play");
			}
		} else {
			MediaTask store = new MediaTask();
			store.album = info.album;
			store.downloadSize = 0;
			store.factory = info.factory;
			store.genres = info.genres;
			store.intro = "";
			store.mediaName = info.mediaName;
			store.memo = "play";
			store.playTime = info.playTime;
			store.prefixNo = info.prefixNo;

			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			try {
				store.publishTime = format.parse(info.publishTime);
			} catch (Exception e) {
				e.printStackTrace();
			}
			store.quality = info.quality;
			store.singer = info.singer;
			store.size = info.size;
			store.type = info.type;
			store.url = info.url;
			if (store.url != null && !store.url.equals("")) {
				store.state = 2;
			} else {
				store.state = 0;
			}
			if (MediaDao.addTask(store).longValue() == -2L) {
				CMainActivity.mainHandler.sendMessage(CMainActivity.mainHandler.obtainMessage(1065,
						"下载列表已满。"));
			}
		}
	}

	/**
	 * 开始下载
	 */
	public void startDownloads() {
		// Called on every 1113 tick; does nothing while all slots are busy.
		if (tasks.size() < maxTasks) {
			ArrayList<MediaTask> list = MediaDao.getDownloadingTasks();
			for (int i = 0; i < list.size()
					&& tasks.size() < maxTasks; i++) {
				// Skips rows that already have a worker. Example: one worker running and three
				// queued rows, the first being that worker's; the second row starts and the loop
				// ends since tasks now holds two.
				if (tasks.get(list.get(i).prefixNo) == null) {
					// Only the object handed to the thread carries status 6; the stored row stays
					// at 2.
					list.get(i).state = 6;
					MediaDao.markTaskDownloading(list.get(i).prefixNo);// 设置媒体状态为下载中,防止和重复下载
					DownloadThread thread = new DownloadThread();
					Message msg = thread.getHandler().obtainMessage();
					msg.what = 1106;
					msg.obj = list.get(i);
					// The task travels to the new worker as a 1106 message on its own handler,
					// then the worker is recorded and event 700 logged.
					thread.getHandler().sendMessage(msg);
					tasks.put(list.get(i).prefixNo, thread);
					LogDao.insert(new LogRecord(-1, new Date(System.currentTimeMillis()), 700,
							"开始下载", 0, list.get(i).mediaName));
				}
			}
		}
	}

	/**
	 * 取消下载
	 * 
	 * @param id
	 */
	public void cancelDownload(int id) {
		DownloadThread thread = tasks.get(id);
		if (thread != null) {
			thread.setRunning(false);
			tasks.remove(id);
		}
		// Read before the delete, because the temp file path needs the row's name and type.
		MediaTask media = MediaDao.getTaskByPrefix(id);// 获取下载媒体任务
		MediaDao.deleteTask(id);
		if (media != null) {
			deleteTempFile(media);
			updateDownloadList();// 更新下载列表
		}
	}

	/**
	 * 更新下载任务列表
	 */
	public void updateDownloadList() {
		// Reads the static handler again before sending, since it may change between the check and
		// use.
		if (CMusicManageActivity.handler != null) {
			ArrayList<MediaTask> downList = MediaDao.getActiveTasks();
			if (CMusicManageActivity.handler != null) {
				Message myMsg = CMusicManageActivity.handler.obtainMessage(1109, downList);
				CMusicManageActivity.handler.sendMessage(myMsg);
			}
		}
	}

	/**
	 * 继续下载
	 * 
	 * @param id
	 */
	public void resumeDownload(int id) {
		MediaTask store = MediaDao.getTaskByPrefix(id);
		// Only states 1 and 4 resume; a missing row or any other state is ignored.
		if (store != null && (store.state == 1 || store.state == 4)) {
			MediaDao.markTaskDownloading(id);// 更新媒体到下载列表
			updateDownloadList();// 更新下载列表
		}
	}

	/**
	 * 刷新下载列表
	 */
	public void refreshDownloadList() {
		updateDownloadList();// 更新下载列表
	}

	@Override
	public void run() {
		synchronized (lock) {
			 // Prepared and published under lock so the waiting constructor sees looper once
			 // notified.
			 Looper.prepare(); 
			looper = Looper.myLooper();
			lock.notifyAll();
		}
		// Blocks here processing messages for the life of the thread.
		Looper.loop(); 
		
	}
}
