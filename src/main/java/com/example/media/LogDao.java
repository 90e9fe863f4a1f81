package com.example.media;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.example.entity.LogRecord;

import java.text.SimpleDateFormat;

/**
 * 操作日志。与 MediaDao 一样，每次调用取得数据库句柄并在返回前关闭；使用自己的
 * helper，以免关闭 MediaDao 正在使用的句柄。
 */
public class LogDao {
	public static DatabaseHelper dbHelper;
	public static SQLiteDatabase database;

	/**
	 * 写日志
	 */
	@SuppressLint("SimpleDateFormat")
	public synchronized static Long insert(LogRecord record) {
		Long rtn = (long) -1;
		database = dbHelper.getWritableDatabase();
		try {
			ContentValues cValue = new ContentValues();
			cValue.put("Time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(record.time));
			cValue.put("Code", record.code);
			cValue.put("Title", record.title);
			cValue.put("Flag", record.flag);
			cValue.put("Detail", record.detail);
			rtn = database.insert("T_PMLog", null, cValue);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (database.isOpen()) {
			database.close();
		}
		return rtn;
	}
}
