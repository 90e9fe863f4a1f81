package com.example.model;

import java.util.Date;

/**
 * 下载任务（T_PMMediaTask）。State: 0 无地址, 1 暂停, 2 排队或下载中, 6 失败；
 * DownloadThread 报告 3 完成, 4 传输失败, 5 服务器拒绝。
 */
public class MediaTask {
	public int recId;
	public Date timeStamp;
	public String mediaName, singer;
	public int prefixNo, type;
	public Date publishTime;
	public String album, factory;
	public int genres, size, quality, playTime;
	public String intro, memo;
	public String url;
	public int downloadSize;
	public int state;
}
