package com.example.model;

import java.util.Date;

/**
 * 媒体库中的一条媒体（T_PMMedia）
 */
public class MediaInfo {
	public int recId;
	public Date timeStamp;
	public String mediaName, singer;
	public int prefixNo, type;
	public Date publishTime;
	public String album, factory;
	public int genres, size, quality, playTime;
	public String localUrl, intro, memo;
}
