package com.example.media;

import android.media.MediaPlayer;
import android.util.Log;

import com.example.model.MediaPlayInfo;

import java.util.ArrayList;
import java.util.Random;

/**
 * 即时播放：播放列表存于 T_PMMediaPlay，一首放完后按循环、顺序或随机播放下一首
 */
public class MusicPlayer implements MediaPlayer.OnCompletionListener {
	private final MediaPlayer player = new MediaPlayer();
	private final Random random = new Random();
	private MediaPlayInfo current;
	private boolean loopPlay;
	private boolean orderPlay;

	public MusicPlayer() {
		player.setOnCompletionListener(this);
	}

	public void play(MediaPlayInfo info) {
		MediaDao.saveMediaPlay(info);
		start(info);
	}

	public void stop(MediaPlayInfo info) {
		MediaDao.deleteMediaPlay(info.prefixNo);
		if (current != null && current.prefixNo == info.prefixNo) {
			halt();
		}
	}

	public void clear() {
		MediaDao.clearMediaPlay();
		halt();
	}

	public void setLoopPlay(boolean flag) {
		loopPlay = flag;
	}

	public void setOrderPlay(boolean flag) {
		orderPlay = flag;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (current == null) {
			return;
		}
		if (loopPlay) {
			start(current);
			return;
		}
		ArrayList<MediaPlayInfo> list = new ArrayList<MediaPlayInfo>();
		int index = -1;
		for (MediaPlayInfo m : MediaDao.getAllMediaPlay()) {
			if (m.prefixNo == current.prefixNo) {
				index = list.size();
			}
			if (MediaDao.isMediaPlayFileValid(m.prefixNo)) {
				list.add(m);
			} else if (index == list.size()) {
				// the current entry was dropped; the one after it takes its place
				index--;
			}
		}
		if (list.isEmpty()) {
			current = null;
		} else if (orderPlay) {
			start(list.get((index + 1) % list.size()));
		} else {
			start(list.get(random.nextInt(list.size())));
		}
	}

	private void start(MediaPlayInfo info) {
		try {
			player.reset();
			player.setDataSource(info.localUrl);
			player.prepare();
			player.start();
			current = info;
		} catch (Exception e) {
			Log.i("ProcessLog", "播放失败" + e.getMessage());
			current = null;
		}
	}

	private void halt() {
		player.reset();
		current = null;
	}
}
