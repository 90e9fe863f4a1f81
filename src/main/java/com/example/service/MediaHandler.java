/*
 * Routes media-thread messages by their what code to MediaManager methods, running each on the
 * looper passed in, so that the manager's download map and DAO calls reached this way run one at a
 * time on that thread. Startup (1003) resets unfinished tasks and begins a 200 ms polling cycle
 * (1113) that keeps rescheduling itself to start queued downloads. Playing media, clearing the
 * list, and order and loop changes each write a LogRecord with their own event code before calling
 * the manager. Codes without a case are ignored.
 */
package com.example.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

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
import com.example.model.MediaTask;

import java.util.Date;

/**
 * 媒体管理线程的消息处理
 * */
class MediaHandler extends Handler {
	/**
	 * Target of every dispatch; its handler field is also used to re-post the polling and refresh
	 * messages.
	 */
	final MediaManager manager;
	public MediaHandler(MediaManager manager, Looper looper) {
		super(looper);
		this.manager = manager;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1003:
			Log.i("ProcessLog", "启动媒体管理线程");
			MediaDao.resetUnfinishedTasks();
			// First 1113 tick; from then on case 1113 re-posts itself, so one 1003 starts one
			// polling loop.
			manager.handler.sendEmptyMessageDelayed(1113, 200L);
			break;
			
		case 1098:
			MediaDownload info = (MediaDownload) msg.obj;
			Log.i("ProcessLog",
					"MT_MediaDownload--- Album:"+info.album
					+" Factory:"+info.factory
					+" Genres:"+info.genres
					+" MediaName:"+info.mediaName
					+" PlayTime:"+info.playTime
					+" PrefixNO:"+info.prefixNo
					+" PublishTime:"+info.publishTime
					+" Quality:"+info.quality
					+" Singer:"+info.singer
					+" Size:"+info.size
					+" Type:"+info.type
					+" URL:"+info.url
					);
			manager.mediaDownload(info);
			break;
		case 1099:
			MediaDownload2 request = (MediaDownload2) msg.obj;
			Log.i("ProcessLog", "MT_MediaDownload2--- PrefixNO:" + request.prefixNo+" URL:"+request.url);
			manager.mediaDownload2(request);
			break;
		case 1100:
			// A cancel message without a payload is dropped rather than cast.
			if (msg.obj != null) {
				MediaDownloadCancel cancel = (MediaDownloadCancel) msg.obj;
				Log.i("ProcessLog",
						"MT_MediaDownloadCancel--- PrefixNO:" + cancel.prefixNo);
				manager.cancelMediaDownload(cancel);// 取消下载
			}
			break;
		case 1101:
			Log.i("ProcessLog", "MT_MediaDownloadCancelALL---");
			manager.cancelAllDownloads();// 取消全部下载
			break;
		case 1102:
			MediaPlay play = (MediaPlay) msg.obj;
			Log.i("ProcessLog",
					"MT_MediaPlay--- Album:"+play.album
					+" Factory:"+play.factory
					+" Genres:"+play.genres
					+" MediaName:"+play.mediaName
					+" PlayTime:"+play.playTime
					+" PrefixNO:"+play.prefixNo
					+" PublishTime:"+play.publishTime
					+" Quality:"+play.quality
					+" Singer:"+play.singer
					+" Size:"+play.size
					+" Type:"+play.type
					+" URL:"+play.url
					);
			LogDao.insert(new LogRecord(-1, new Date(System.currentTimeMillis()), 800,
					"点播媒体", 0, play.mediaName));
			manager.mediaPlay(play);// 点播
			break;
		case 1103:
			MediaPlay2 playRequest = (MediaPlay2) msg.obj;
			Log.i("ProcessLog", "MT_MediaPlay2--- PrefixNO:" + playRequest.prefixNo+" URL:"+playRequest.url);
			manager.mediaPlay2(playRequest);
			break;
		case 1104:
			MediaStopPlay stop = (MediaStopPlay) msg.obj;
			Log.i("ProcessLog",
					"MT_MediaStopPlay--- PrefixNO:" + stop.prefixNo);
			manager.stopPlay(stop);// 取消播放
			break;
		case 1105:
			Log.i("ProcessLog", "MT_MediaStopPlayALL---");
			LogDao.insert(new LogRecord(-1, new Date(System.currentTimeMillis()), 802,
					"清空播放列表", 0, ""));
			manager.clearPlayList();// 清空播放列表
			break;
		case 1106:
			Log.i("ProcessLog", "MT_Download---");
			// msg.obj must be a boxed Integer task id; a null payload throws when unboxed here,
			// and the same holds for 1107 and 1112.
			int downId = (Integer) msg.obj;
			manager.resumeDownload(downId);// 继续下载
			break;
		case 1107:
			Log.i("ProcessLog", "MT_DownloadCancel---");
			int cancelId = (Integer) msg.obj;
			manager.cancelDownload(cancelId);// 取消下载并删除
			break;
		case 1112:
			Log.i("ProcessLog", "MT_DownloadStop---");
			int stopId = (Integer) msg.obj;
			manager.pauseDownload(stopId);// 暂停下载
			break;
		case 1109:
			Log.i("ProcessLog", "MT_UpdateTask---");
			MediaTask task = (MediaTask) msg.obj;
			manager.updateTask(task);// 更新任务
			break;
		case 1110:
			// Drops any queued 1110 so that a burst of refresh requests collapses into this single
			// refresh.
			manager.handler
					.removeMessages(1110);
			manager.refreshDownloadList();// 刷新下载列表
			break;
		case 1113:
			manager.startDownloads();// 媒体队列管理
			// Re-posts itself every 200 ms, so startDownloads keeps running; no case here stops
			// the cycle.
			manager.handler.sendEmptyMessageDelayed(
					1113, 200L);
			break;
		case 1114:
			Log.i("ProcessLog", "MT_CoverFile---");
			// The manager removes the existing media entry and then runs the normal download path
			// on the same request.
			manager.coverFile((MediaDownload) msg.obj);// 覆盖文件
			break;

		case 1117:
			MediaPlay playToDown = (MediaPlay) msg.obj;
			Log.i("ProcessLog", "MT_PalyToDownloadFile---");
			manager.playToDownload(playToDown);// 点播转下载
			break;

		case 1123:
			MediaOrderPlay order = (MediaOrderPlay) msg.obj;
			Log.i("ProcessLog", "MT_MediaOrderPlay---" + order.flag);
			LogDao.insert(new LogRecord(-1, new Date(System.currentTimeMillis()), 803,
					"顺序播放", 0, ""));
			manager.orderPlay(order);// 顺序播放
			break;
		case 1124:
			MediaLoopPlay loop = (MediaLoopPlay) msg.obj;
			Log.i("ProcessLog", "MT_MediaLoopPlay---" + loop.flag);
			LogDao.insert(new LogRecord(-1, new Date(System.currentTimeMillis()), 804,
					"循环播放", 0, ""));
			manager.loopPlay(loop);// 循环播放
			break;
		default:
			break;
		}
	}
}
