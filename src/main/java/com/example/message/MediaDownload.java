package com.example.message;

public class MediaDownload {
	public String album, factory, mediaName, singer, url;
	/** yyyy-MM-dd */
	public String publishTime;
	public int genres, playTime, prefixNo, size, type;
	public byte quality;
}
