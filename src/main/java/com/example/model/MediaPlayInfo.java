package com.example.model;

/**
 * 即时播放列表中的一条媒体（T_PMMediaPlay）
 */
public class MediaPlayInfo extends MediaInfo {
	public MediaPlayInfo() {
	}

	public MediaPlayInfo(MediaInfo m) {
		recId = m.recId;
		timeStamp = m.timeStamp;
		mediaName = m.mediaName;
		singer = m.singer;
		prefixNo = m.prefixNo;
		type = m.type;
		publishTime = m.publishTime;
		album = m.album;
		factory = m.factory;
		genres = m.genres;
		size = m.size;
		quality = m.quality;
		playTime = m.playTime;
		localUrl = m.localUrl;
		intro = m.intro;
		memo = m.memo;
	}
}
