package com.example.media;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 终端数据库：媒体库、即时播放列表、下载任务和操作日志
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String MEDIA_COLUMNS = "RecID INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "TimeStamp DATETIME DEFAULT CURRENT_TIMESTAMP, MediaName TEXT, Singer TEXT, PrefixNO INTEGER, "
			+ "Type INTEGER, PublishTime TEXT, Album TEXT, Factory TEXT, Genres INTEGER, Size INTEGER, "
			+ "Quality INTEGER, PlayTime INTEGER, Intro TEXT, Memo TEXT";

	public DatabaseHelper(Context context) {
		super(context, "PMYiHang.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// IF NOT EXISTS: MediaDao and LogDao each open the file through a helper of their own.
		db.execSQL("CREATE TABLE IF NOT EXISTS T_PMMedia (" + MEDIA_COLUMNS + ", LocalURL TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS T_PMMediaPlay (" + MEDIA_COLUMNS + ", LocalURL TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS T_PMMediaTask (" + MEDIA_COLUMNS
				+ ", URL TEXT, DLSize INTEGER DEFAULT 0, State INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE IF NOT EXISTS T_PMLog (RecID INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "Time TEXT, Code INTEGER, Title TEXT, Flag INTEGER, Detail TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
