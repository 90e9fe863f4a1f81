package com.example.entity;

import java.util.Date;

/**
 * 操作日志
 */
public class LogRecord {
	public int recId;
	public Date time;
	public int code;
	public String title;
	public int flag;
	public String detail;

	public LogRecord(int recId, Date time, int code, String title, int flag, String detail) {
		this.recId = recId;
		this.time = time;
		this.code = code;
		this.title = title;
		this.flag = flag;
		this.detail = detail;
	}
}
