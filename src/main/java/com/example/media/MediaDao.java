package com.example.media;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.example.model.MediaInfo;
import com.example.model.MediaPlayInfo;
import com.example.model.MediaTask;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Every method fetches the writable database into the shared static field and closes it before
 * returning. All methods are synchronized on the class, so one call cannot close the handle while
 * another call in this class is using it.
 */
public class MediaDao {
	/**
	 * Must be assigned before any method is called; every method dereferences it first.
	 */
	public static DatabaseHelper dbHelper;
	/**
	 * Reassigned on every call and closed at the end of it, so a reference kept outside a call
	 * points to a closed handle.
	 */
	public static SQLiteDatabase database;

	/**
	 * 增加任务数
	 */
	public synchronized static Long insertTask(int prefixNO, String url) {
		// Stays -1 if the insert fails or throws; otherwise it holds the row id from insert.
		Long rtn = -1L;
		database = dbHelper.getWritableDatabase();
		database.beginTransaction();
		try {
			ContentValues cValue = new ContentValues();
			cValue.put("PrefixNO", prefixNO);
			cValue.put("URL", url);
			// New tasks start in State 0. Rows in State 0 are skipped by getActiveTasks and left
			// alone by resetUnfinishedTasks until their state changes.
			cValue.put("State", 0);
			rtn = database.insert("T_PMMediaTask", null, cValue);
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (database != null) {
				database.endTransaction();
			}
		}
		// Closed only after endTransaction, so the transaction always finishes on an open handle.
		closeDatabase();
		return rtn;
	}

	/**
	 * 添加媒体信息
	 */
	@SuppressLint("SimpleDateFormat")
	public synchronized static Long saveMedia(MediaInfo mediaInfo) {
		// A null argument returns -1 without opening the database.
		if (mediaInfo == null) {
			return -1L;
		}
		String tableName = "T_PMMedia";
		Long rtn = -1L;
		database = dbHelper.getWritableDatabase();
		database.beginTransaction();
		try {
			ContentValues cValue = new ContentValues();
			cValue.put("MediaName", mediaInfo.mediaName);
			cValue.put("Singer", mediaInfo.singer);
			cValue.put("PrefixNO", mediaInfo.prefixNo);
			cValue.put("Type", mediaInfo.type);
			cValue.put("Album", mediaInfo.album);
			cValue.put("Factory", mediaInfo.factory);
			cValue.put("Genres", mediaInfo.genres);
			cValue.put("Size", mediaInfo.size);
			cValue.put("Quality", mediaInfo.quality);
			cValue.put("PlayTime", mediaInfo.playTime);
			cValue.put("LocalURL", mediaInfo.localUrl);
			cValue.put("Intro", mediaInfo.intro);
			cValue.put("Memo", mediaInfo.memo);
			// The same "yyyy-MM-dd" pattern is used by every reader to parse PublishTime and
			// TimeStamp, so both sides must change together. A null publishTime throws here, the
			// transaction rolls back and -1 is returned.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			cValue.put("PublishTime", sdf.format(mediaInfo.publishTime));

			// PrefixNO acts as the key: an existing row is overwritten, otherwise a new row is
			// inserted. Either way the row's RecID is returned.
			Cursor cursor = database.rawQuery("SELECT * FROM " + tableName + " WHERE PrefixNO =?", new String[] { String.valueOf(mediaInfo.prefixNo) });
			if (cursor.moveToNext()) {
				database.update(tableName, cValue, "PrefixNO = ?", new String[] { String.valueOf(mediaInfo.prefixNo) });
				rtn = cursor.getLong(cursor.getColumnIndex("RecID"));
			} else {
				rtn = database.insert(tableName, null, cValue);
			}
			cursor.close();
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (database != null) {
				database.endTransaction();
			}
		}
		closeDatabase();
		return rtn;
	}

	/**
	 * 添加即时播放
	 */
	@SuppressLint("SimpleDateFormat")
	public synchronized static Long saveMediaPlay(MediaPlayInfo mediaPlayInfo) {
		// A null argument returns -1 without opening the database.
		if (mediaPlayInfo == null) {
			return -1L;
		}
		String tableName = "T_PMMediaPlay";
		Long rtn = -1L;
		database = dbHelper.getWritableDatabase();
		database.beginTransaction();
		try {
			ContentValues cValue = new ContentValues();
			cValue.put("MediaName", mediaPlayInfo.mediaName);
			cValue.put("Singer", mediaPlayInfo.singer);
			cValue.put("PrefixNO", mediaPlayInfo.prefixNo);
			cValue.put("Type", mediaPlayInfo.type);
			cValue.put("Album", mediaPlayInfo.album);
			cValue.put("Factory", mediaPlayInfo.factory);
			cValue.put("Genres", mediaPlayInfo.genres);
			cValue.put("Size", mediaPlayInfo.size);
			cValue.put("Quality", mediaPlayInfo.quality);
			cValue.put("PlayTime", mediaPlayInfo.playTime);
			cValue.put("LocalURL", mediaPlayInfo.localUrl);
			cValue.put("Intro", mediaPlayInfo.intro);
			cValue.put("Memo", mediaPlayInfo.memo);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			cValue.put("PublishTime", sdf.format(mediaPlayInfo.publishTime));

			// PrefixNO acts as the key: an existing row is overwritten, otherwise a new row is
			// inserted. Either way the row's RecID is returned.
			Cursor cursor = database.rawQuery("SELECT * FROM " + tableName + " WHERE PrefixNO =?", new String[] { String.valueOf(mediaPlayInfo.prefixNo) });
			if (cursor.moveToNext()) {
				database.update(tableName, cValue, "PrefixNO = ?", new String[] { String.valueOf(mediaPlayInfo.prefixNo) });
				rtn = cursor.getLong(cursor.getColumnIndex("RecID"));
			} else {
				rtn = database.insert(tableName, null, cValue);
			}
			cursor.close();
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (database != null) {
				database.endTransaction();
			}
		}
		closeDatabase();
		return rtn;
	}

	/**
	 * 添加任务
	 */
	@SuppressLint("SimpleDateFormat")
	public synchronized static Long addTask(MediaTask mediaTask) {
		// A null argument returns -1 without opening the database.
		if (mediaTask == null) {
			return -1L;
		}
		String tableName = "T_PMMediaTask";
		Long rtn = -1L;
		database = dbHelper.getWritableDatabase();
		database.beginTransaction();
		try {
			// The count and the insert share one transaction, so the limit of 100 is checked
			// against the same state the insert writes to. Rows in every state count toward it.
			String sql = "SELECT COUNT(*) AS count FROM " + tableName;
			Cursor cursor = database.rawQuery(sql, null);
			int cnt = 0;
			if (cursor.moveToNext()) {
				// The alias "count" in the query is the name looked up here; renaming one means
				// renaming the other.
				cnt = cursor.getInt(cursor.getColumnIndex("count"));
			}
			cursor.close();
			// 任务数达到上限时返回 -2
			if (cnt >= 100) {
				rtn = -2L;
			} else {
				ContentValues cValue = new ContentValues();
				cValue.put("MediaName", mediaTask.mediaName);
				cValue.put("Singer", mediaTask.singer);
				cValue.put("PrefixNO", mediaTask.prefixNo);
				cValue.put("Type", mediaTask.type);
				cValue.put("Album", mediaTask.album);
				cValue.put("Factory", mediaTask.factory);
				cValue.put("Genres", mediaTask.genres);
				cValue.put("Size", mediaTask.size);
				cValue.put("Quality", mediaTask.quality);
				cValue.put("PlayTime", mediaTask.playTime);
				cValue.put("Intro", mediaTask.intro);
				cValue.put("Memo", mediaTask.memo);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				cValue.put("PublishTime", sdf.format(mediaTask.publishTime));
				cValue.put("URL", mediaTask.url);
				cValue.put("DLSize", mediaTask.downloadSize);
				cValue.put("State", mediaTask.state);
				rtn = database.insert(tableName, null, cValue);
			}
			// Also reached on the -2 path, where nothing was written.
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (database != null) {
				database.endTransaction();
			}
		}
		closeDatabase();
		return rtn;
	}

	/**
	 * 获取媒体列表
	 */
	public synchronized static ArrayList<MediaInfo> getAllMedia() {
		database = dbHelper.getWritableDatabase();
		ArrayList<MediaInfo> rtn = new ArrayList<MediaInfo>();
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			// Oldest RecID first.
			Cursor cursor = database.rawQuery("SELECT * FROM T_PMMedia order by RecID asc", null);
			while (cursor.moveToNext()) {
				MediaInfo mediaInfo = new MediaInfo();
				mediaInfo.recId = cursor.getInt(cursor.getColumnIndex("RecID"));
				mediaInfo.timeStamp = sdf.parse(cursor.getString(cursor.getColumnIndex("TimeStamp")));
				mediaInfo.mediaName = cursor.getString(cursor.getColumnIndex("MediaName"));
				mediaInfo.singer = cursor.getString(cursor.getColumnIndex("Singer"));
				mediaInfo.prefixNo = cursor.getInt(cursor.getColumnIndex("PrefixNO"));
				mediaInfo.type = cursor.getInt(cursor.getColumnIndex("Type"));
				mediaInfo.publishTime = sdf.parse(cursor.getString(cursor.getColumnIndex("PublishTime")));
				mediaInfo.album = cursor.getString(cursor.getColumnIndex("Album"));
				mediaInfo.factory = cursor.getString(cursor.getColumnIndex("Factory"));
				mediaInfo.genres = cursor.getInt(cursor.getColumnIndex("Genres"));
				mediaInfo.size = cursor.getInt(cursor.getColumnIndex("Size"));
				mediaInfo.quality = cursor.getInt(cursor.getColumnIndex("Quality"));
				mediaInfo.playTime = cursor.getInt(cursor.getColumnIndex("PlayTime"));
				mediaInfo.localUrl = cursor.getString(cursor.getColumnIndex("LocalURL"));
				mediaInfo.intro = cursor.getString(cursor.getColumnIndex("Intro"));
				mediaInfo.memo = cursor.getString(cursor.getColumnIndex("Memo"));
				rtn.add(mediaInfo);
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		closeDatabase();
		return rtn;
	}

	/**
	 * 搜索媒体
	 */
	public synchronized static ArrayList<MediaInfo> searchMedia(String mediaName, String singer) {
		database = dbHelper.getWritableDatabase();
		// A null argument becomes "", which NULLIF turns into NULL, so its condition matches no
		// row and the other term alone decides. Characters "%" and "_" inside a term act as LIKE
		// wildcards.
		if (mediaName != null) {
			mediaName = "%" + mediaName + "%";
		} else {
			mediaName = "";
		}
		if (singer != null) {
			singer = "%" + singer + "%";
		} else {
			singer = "";
		}
		ArrayList<MediaInfo> rtn = new ArrayList<MediaInfo>();
		try {

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			// Newest RecID first, unlike getAllMedia.
			String sql = "SELECT * FROM T_PMMedia WHERE MediaName LIKE NULLIF(?, '') or Singer LIKE NULLIF(?, '') order by RecID desc";
			Cursor cursor = database.rawQuery(sql, new String[] { mediaName, singer });
			while (cursor.moveToNext()) {
				MediaInfo mediaInfo = new MediaInfo();
				mediaInfo.recId = cursor.getInt(cursor.getColumnIndex("RecID"));
				mediaInfo.timeStamp = sdf.parse(cursor.getString(cursor.getColumnIndex("TimeStamp")));
				mediaInfo.mediaName = cursor.getString(cursor.getColumnIndex("MediaName"));
				mediaInfo.singer = cursor.getString(cursor.getColumnIndex("Singer"));
				mediaInfo.prefixNo = cursor.getInt(cursor.getColumnIndex("PrefixNO"));
				mediaInfo.type = cursor.getInt(cursor.getColumnIndex("Type"));
				mediaInfo.publishTime = sdf.parse(cursor.getString(cursor.getColumnIndex("PublishTime")));
				mediaInfo.album = cursor.getString(cursor.getColumnIndex("Album"));
				mediaInfo.factory = cursor.getString(cursor.getColumnIndex("Factory"));
				mediaInfo.genres = cursor.getInt(cursor.getColumnIndex("Genres"));
				mediaInfo.size = cursor.getInt(cursor.getColumnIndex("Size"));
				mediaInfo.quality = cursor.getInt(cursor.getColumnIndex("Quality"));
				mediaInfo.playTime = cursor.getInt(cursor.getColumnIndex("PlayTime"));
				mediaInfo.localUrl = cursor.getString(cursor.getColumnIndex("LocalURL"));
				mediaInfo.intro = cursor.getString(cursor.getColumnIndex("Intro"));
				mediaInfo.memo = cursor.getString(cursor.getColumnIndex("Memo"));
				rtn.add(mediaInfo);
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		closeDatabase();
		return rtn;
	}

	/**
	 * 保存已下载大小
	 */
	public synchronized static void updateTaskDownloadSize(int prefixNO, int downSize) {
		database = dbHelper.getWritableDatabase();
		try {
			ContentValues cValue = new ContentValues();
			cValue.put("DLSize", downSize);
			// Updates every row with this PrefixNO; with no match nothing changes and no error is
			// raised.
			database.update("T_PMMediaTask", cValue, "PrefixNO = ?", new String[] { String.valueOf(prefixNO) });
		} catch (Exception e) {
			e.printStackTrace();
		}
		closeDatabase();
	}

	/**
	 * 保存视频链接
	 */
	public synchronized static void updateTaskUrl(String url, int prefixNO) {
		database = dbHelper.getWritableDatabase();
		try {
			ContentValues cValue = new ContentValues();
			cValue.put("URL", url);
			// Besides saving the URL, this moves the task to State 2, the value
			// getDownloadingTasks selects on.
			cValue.put("State", 2);
			database.update("T_PMMediaTask", cValue, "PrefixNO = ?", new String[] { prefixNO + "" });
		} catch (Exception e) {
			e.printStackTrace();
		}
		closeDatabase();
	}

	/**
	 * 清空即时播放列表
	 */
	public synchronized static int clearMediaPlay() {
		database = dbHelper.getWritableDatabase();
		int rtn = 0;
		try {
			// A null where clause deletes every row; the return value is the number removed.
			rtn = database.delete("T_PMMediaPlay", null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		closeDatabase();
		return rtn;
	}

	/**
	 * 保存视频状态
	 */
	public synchronized static void updateTaskStateAndMemo(int prefixNO, String memo) {
		database = dbHelper.getWritableDatabase();
		try {
			ContentValues cValue = new ContentValues();
			// State 2 is the value getDownloadingTasks selects on, so this also marks the task as
			// downloading.
			cValue.put("State", 2);
			cValue.put("Memo", memo);
			database.update("T_PMMediaTask", cValue, "PrefixNO = ?", new String[] { String.valueOf(prefixNO) });
		} catch (Exception e) {
			e.printStackTrace();
		}
		closeDatabase();
	}

	/**
	 * 更新任务
	 */
	public synchronized static void updateTask(MediaTask mediaTask) {
		database = dbHelper.getWritableDatabase();
		// A null mediaTask throws inside the try, so nothing is written. PrefixNO is both the key
		// and a written column, so the row keeps its key.
		try {
			ContentValues cValue = new ContentValues();
			cValue.put("MediaName", mediaTask.mediaName);
			cValue.put("Singer", mediaTask.singer);
			cValue.put("PrefixNO", mediaTask.prefixNo);
			cValue.put("Type", mediaTask.type);
			cValue.put("Album", mediaTask.album);
			cValue.put("Factory", mediaTask.factory);
			cValue.put("Genres", mediaTask.genres);
			cValue.put("Size", mediaTask.size);
			cValue.put("Quality", mediaTask.quality);
			cValue.put("PlayTime", mediaTask.playTime);
			cValue.put("Intro", mediaTask.intro);
			cValue.put("Memo", mediaTask.memo);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			cValue.put("PublishTime", sdf.format(mediaTask.publishTime));
			cValue.put("URL", mediaTask.url);
			cValue.put("DLSize", mediaTask.downloadSize);
			cValue.put("State", mediaTask.state);
			database.update("T_PMMediaTask", cValue, "PrefixNO = ?", new String[] { String.valueOf(mediaTask.prefixNo) });
		} catch (Exception e) {
			e.printStackTrace();
		}
		closeDatabase();
	}

	/**
	 * 判断文件状态
	 */
	public synchronized static boolean isMediaFileValid(int prefixNO) {
		boolean rtn = false;
		database = dbHelper.getWritableDatabase();
		String tableName = "T_PMMedia";
		database.beginTransaction();
		try {
			Cursor cursor = database.rawQuery("SELECT * FROM " + tableName + " WHERE PrefixNO =?", new String[] { String.valueOf(prefixNO) });
			if (cursor.moveToNext()) {
				String path = cursor.getString(cursor.getColumnIndex("LocalURL"));
				File f = new File(path);
				// A row whose file is not a regular, existing, writable file is deleted here, so
				// this check also prunes stale entries. A read-only file counts as invalid. A null
				// LocalURL throws inside the try, so the transaction rolls back, nothing is
				// deleted and false is returned. With no matching row, false is returned and
				// nothing changes.
				if (f.isFile() && f.exists() && f.canWrite()) {
					rtn = true;
				} else {
					database.delete(tableName, "PrefixNO = ?", new String[] { String.valueOf(prefixNO) });
				}
			}
			cursor.close();
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (database != null) {
				database.endTransaction();
			}
		}
		closeDatabase();
		return rtn;
	}

	/**
	 * 安全任务更新
	 */
	public synchronized static int updateTaskWithLimit(MediaTask mediaTask) {
		int rtn = 0;
		database = dbHelper.getWritableDatabase();
		String tableName = "T_PMMediaTask";
		database.beginTransaction();
		try {
			String sql = "SELECT COUNT(*) AS count FROM " + tableName;
			Cursor cursor = database.rawQuery(sql, null);
			int cnt = 0;
			if (cursor.moveToNext()) {
				cnt = cursor.getInt(cursor.getColumnIndex("count"));
			}
			cursor.close();
			// 任务数达到上限时返回 -2
			if (cnt >= 100) {
				rtn = -2;
			} else {
				ContentValues cValue = new ContentValues();
				cValue.put("MediaName", mediaTask.mediaName);
				cValue.put("Singer", mediaTask.singer);
				cValue.put("PrefixNO", mediaTask.prefixNo);
				cValue.put("Type", mediaTask.type);
				cValue.put("Album", mediaTask.album);
				cValue.put("Factory", mediaTask.factory);
				cValue.put("Genres", mediaTask.genres);
				cValue.put("Size", mediaTask.size);
				cValue.put("Quality", mediaTask.quality);
				cValue.put("PlayTime", mediaTask.playTime);
				cValue.put("Intro", mediaTask.intro);
				cValue.put("Memo", mediaTask.memo);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				cValue.put("PublishTime", sdf.format(mediaTask.publishTime));
				cValue.put("DLSize", mediaTask.downloadSize);
				cValue.put("State", mediaTask.state);
				// This writes to an existing row and never inserts; when no row has this PrefixNO
				// nothing changes. URL is not among the written columns, so the stored URL is
				// kept.
				database.update(tableName, cValue, "PrefixNO = ?", new String[] { String.valueOf(mediaTask.prefixNo) });
				database.setTransactionSuccessful();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (database != null) {
				database.endTransaction();
			}
		}
		closeDatabase();
		return rtn;
	}

	/**
	 * 获取媒体信息
	 */
	public synchronized static MediaInfo getMediaByPrefix(int prefix) {
		database = dbHelper.getWritableDatabase();
		MediaInfo rtn = null;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			// Returns null when no row has this PrefixNO; with several matches only the first is
			// read.
			Cursor cursor = database.rawQuery("SELECT * FROM T_PMMedia WHERE PrefixNO=?", new String[] { String.valueOf(prefix) });
			if (cursor.moveToNext()) {
				rtn = new MediaInfo();
				rtn.recId = cursor.getInt(cursor.getColumnIndex("RecID"));
				rtn.timeStamp = sdf.parse(cursor.getString(cursor.getColumnIndex("TimeStamp")));
				rtn.mediaName = cursor.getString(cursor.getColumnIndex("MediaName"));
				rtn.singer = cursor.getString(cursor.getColumnIndex("Singer"));
				rtn.prefixNo = cursor.getInt(cursor.getColumnIndex("PrefixNO"));
				rtn.type = cursor.getInt(cursor.getColumnIndex("Type"));
				rtn.publishTime = sdf.parse(cursor.getString(cursor.getColumnIndex("PublishTime")));
				rtn.album = cursor.getString(cursor.getColumnIndex("Album"));
				rtn.factory = cursor.getString(cursor.getColumnIndex("Factory"));
				rtn.genres = cursor.getInt(cursor.getColumnIndex("Genres"));
				rtn.size = cursor.getInt(cursor.getColumnIndex("Size"));
				rtn.quality = cursor.getInt(cursor.getColumnIndex("Quality"));
				rtn.playTime = cursor.getInt(cursor.getColumnIndex("PlayTime"));
				rtn.localUrl = cursor.getString(cursor.getColumnIndex("LocalURL"));
				rtn.intro = cursor.getString(cursor.getColumnIndex("Intro"));
				rtn.memo = cursor.getString(cursor.getColumnIndex("Memo"));
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		closeDatabase();
		return rtn;
	}

	/**
	 * 获取即时播放列表
	 */
	public synchronized static ArrayList<MediaPlayInfo> getAllMediaPlay() {
		database = dbHelper.getWritableDatabase();
		ArrayList<MediaPlayInfo> rtn = new ArrayList<MediaPlayInfo>();
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Cursor cursor = database.rawQuery("SELECT * FROM T_PMMediaPlay order by RecID asc", null);
			while (cursor.moveToNext()) {
				MediaPlayInfo mediaPlayInfo = new MediaPlayInfo();
				mediaPlayInfo.recId = cursor.getInt(cursor.getColumnIndex("RecID"));
				mediaPlayInfo.timeStamp = sdf.parse(cursor.getString(cursor.getColumnIndex("TimeStamp")));
				mediaPlayInfo.mediaName = cursor.getString(cursor.getColumnIndex("MediaName"));
				mediaPlayInfo.singer = cursor.getString(cursor.getColumnIndex("Singer"));
				mediaPlayInfo.prefixNo = cursor.getInt(cursor.getColumnIndex("PrefixNO"));
				mediaPlayInfo.type = cursor.getInt(cursor.getColumnIndex("Type"));
				mediaPlayInfo.publishTime = sdf.parse(cursor.getString(cursor.getColumnIndex("PublishTime")));
				mediaPlayInfo.album = cursor.getString(cursor.getColumnIndex("Album"));
				mediaPlayInfo.factory = cursor.getString(cursor.getColumnIndex("Factory"));
				mediaPlayInfo.genres = cursor.getInt(cursor.getColumnIndex("Genres"));
				mediaPlayInfo.size = cursor.getInt(cursor.getColumnIndex("Size"));
				mediaPlayInfo.quality = cursor.getInt(cursor.getColumnIndex("Quality"));
				mediaPlayInfo.playTime = cursor.getInt(cursor.getColumnIndex("PlayTime"));
				mediaPlayInfo.localUrl = cursor.getString(cursor.getColumnIndex("LocalURL"));
				mediaPlayInfo.intro = cursor.getString(cursor.getColumnIndex("Intro"));
				mediaPlayInfo.memo = cursor.getString(cursor.getColumnIndex("Memo"));
				rtn.add(mediaPlayInfo);
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (database != null) {
			closeDatabase();
		}
		return rtn;
	}

	/**
	 * 保存任务提示
	 */
	public synchronized static void updateTaskMemo(int prefixNO, String memo) {
		database = dbHelper.getWritableDatabase();
		try {
			ContentValues cValue = new ContentValues();
			cValue.put("Memo", memo);
			database.update("T_PMMediaTask", cValue, "PrefixNO = ?", new String[] { String.valueOf(prefixNO) });
		} catch (Exception e) {
			e.printStackTrace();
		}
		closeDatabase();
	}

	/**
	 * 删除媒体
	 */
	public synchronized static int deleteMedia(int prefixNO) {
		database = dbHelper.getWritableDatabase();
		int rtn = 0;
		try {
			// Returns the number of rows removed, 0 when none matched.
			rtn = database.delete("T_PMMedia", "PrefixNO = ?", new String[] { String.valueOf(prefixNO) });
		} catch (Exception e) {
			e.printStackTrace();
		}
		closeDatabase();
		return rtn;
	}

	/**
	 * 删除即时播放
	 */
	public synchronized static int deleteMediaPlay(int prefixNO) {
		database = dbHelper.getWritableDatabase();
		int rtn = 0;
		try {
			rtn = database.delete("T_PMMediaPlay", "PrefixNO = ?", new String[] { String.valueOf(prefixNO) });
		} catch (Exception e) {
			e.printStackTrace();
		}
		closeDatabase();
		return rtn;
	}

	/**
	 * 将状态不为 0 的任务的状态设为 1
	 */
	public synchronized static void resetUnfinishedTasks() {
		database = dbHelper.getWritableDatabase();
		try {
			ContentValues cValue = new ContentValues();
			cValue.put("State", 1);
			// Every task outside State 0 becomes 1, including those in State 2 and State 6, so
			// downloading and failed tasks are queued again.
			database.update("T_PMMediaTask", cValue, "State <> ?", new String[] { "0" });
		} catch (Exception e) {
			e.printStackTrace();
		}
		closeDatabase();
	}

	/**
	 * 清空任务
	 */
	public synchronized static int clearTasks() {
		database = dbHelper.getWritableDatabase();
		int rtn = 0;
		try {
			// A null where clause deletes every row; the return value is the number removed.
			rtn = database.delete("T_PMMediaTask", null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		closeDatabase();
		return rtn;
	}

	/**
	 * 判断文件状态
	 */
	public synchronized static boolean isMediaPlayFileValid(int prefixNO) {
		boolean rtn = false;
		database = dbHelper.getWritableDatabase();
		String tableName = "T_PMMediaPlay";
		database.beginTransaction();
		try {
			Cursor cursor = database.rawQuery("SELECT * FROM " + tableName + " WHERE PrefixNO =?", new String[] { String.valueOf(prefixNO) });
			if (cursor.moveToNext()) {
				String path = cursor.getString(cursor.getColumnIndex("LocalURL"));
				File f = new File(path);
				// A row whose file is not a regular, existing, writable file is deleted from the
				// play list, so this check also prunes stale entries. A null LocalURL throws
				// inside the try, so nothing is deleted and false is returned.
				if (f.isFile() && f.exists() && f.canWrite()) {
					rtn = true;
				} else {
					database.delete(tableName, "PrefixNO = ?", new String[] { String.valueOf(prefixNO) });
				}
			}
			cursor.close();
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (database != null) {
				database.endTransaction();
			}
		}
		closeDatabase();
		return rtn;
	}

	/**
	 * 获取待下载任务
	 */
	public synchronized static ArrayList<MediaTask> getActiveTasks() {
		database = dbHelper.getWritableDatabase();
		ArrayList<MediaTask> rtn = new ArrayList<MediaTask>();
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			// State 0 is excluded, so this returns waiting (1), downloading (2) and failed (6)
			// tasks alike, oldest RecID first.
			Cursor cursor = database.rawQuery("SELECT * FROM T_PMMediaTask where State<>0 order by RecID asc", null);
			while (cursor.moveToNext()) {
				MediaTask mediaTask = new MediaTask();
				mediaTask.recId = cursor.getInt(cursor.getColumnIndex("RecID"));
				mediaTask.timeStamp = sdf.parse(cursor.getString(cursor.getColumnIndex("TimeStamp")));
				mediaTask.mediaName = cursor.getString(cursor.getColumnIndex("MediaName"));
				mediaTask.singer = cursor.getString(cursor.getColumnIndex("Singer"));
				mediaTask.prefixNo = cursor.getInt(cursor.getColumnIndex("PrefixNO"));
				mediaTask.type = cursor.getInt(cursor.getColumnIndex("Type"));
				mediaTask.publishTime = sdf.parse(cursor.getString(cursor.getColumnIndex("PublishTime")));
				mediaTask.album = cursor.getString(cursor.getColumnIndex("Album"));
				mediaTask.factory = cursor.getString(cursor.getColumnIndex("Factory"));
				mediaTask.genres = cursor.getInt(cursor.getColumnIndex("Genres"));
				mediaTask.size = cursor.getInt(cursor.getColumnIndex("Size"));
				mediaTask.quality = cursor.getInt(cursor.getColumnIndex("Quality"));
				mediaTask.playTime = cursor.getInt(cursor.getColumnIndex("PlayTime"));
				mediaTask.intro = cursor.getString(cursor.getColumnIndex("Intro"));
				mediaTask.memo = cursor.getString(cursor.getColumnIndex("Memo"));
				mediaTask.url = cursor.getString(cursor.getColumnIndex("URL"));
				mediaTask.downloadSize = cursor.getInt(cursor.getColumnIndex("DLSize"));
				mediaTask.state = cursor.getInt(cursor.getColumnIndex("State"));
				rtn.add(mediaTask);
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		closeDatabase();
		return rtn;
	}

	/**
	 * 更新任务状态
	 */
	public synchronized static void markTaskDownloading(int prefixNO) {
		database = dbHelper.getWritableDatabase();
		try {
			ContentValues cValue = new ContentValues();
			cValue.put("State", 2);
			database.update("T_PMMediaTask", cValue, "PrefixNO = ?", new String[] { String.valueOf(prefixNO) });
		} catch (Exception e) {
			e.printStackTrace();
		}
		closeDatabase();
	}

	/**
	 * 获取下载中任务
	 */
	public synchronized static ArrayList<MediaTask> getDownloadingTasks() {
		database = dbHelper.getWritableDatabase();
		ArrayList<MediaTask> rtn = new ArrayList<MediaTask>();
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			// Only tasks in State 2 are returned, oldest RecID first.
			Cursor cursor = database.rawQuery("SELECT * FROM T_PMMediaTask where State=? order by RecID asc", new String[] { String.valueOf(2) });
			while (cursor.moveToNext()) {
				MediaTask mediaTask = new MediaTask();
				mediaTask.recId = cursor.getInt(cursor.getColumnIndex("RecID"));
				mediaTask.timeStamp = sdf.parse(cursor.getString(cursor.getColumnIndex("TimeStamp")));
				mediaTask.mediaName = cursor.getString(cursor.getColumnIndex("MediaName"));
				mediaTask.singer = cursor.getString(cursor.getColumnIndex("Singer"));
				mediaTask.prefixNo = cursor.getInt(cursor.getColumnIndex("PrefixNO"));
				mediaTask.type = cursor.getInt(cursor.getColumnIndex("Type"));
				mediaTask.publishTime = sdf.parse(cursor.getString(cursor.getColumnIndex("PublishTime")));
				mediaTask.album = cursor.getString(cursor.getColumnIndex("Album"));
				mediaTask.factory = cursor.getString(cursor.getColumnIndex("Factory"));
				mediaTask.genres = cursor.getInt(cursor.getColumnIndex("Genres"));
				mediaTask.size = cursor.getInt(cursor.getColumnIndex("Size"));
				mediaTask.quality = cursor.getInt(cursor.getColumnIndex("Quality"));
				mediaTask.playTime = cursor.getInt(cursor.getColumnIndex("PlayTime"));
				mediaTask.intro = cursor.getString(cursor.getColumnIndex("Intro"));
				mediaTask.memo = cursor.getString(cursor.getColumnIndex("Memo"));
				mediaTask.url = cursor.getString(cursor.getColumnIndex("URL"));
				mediaTask.downloadSize = cursor.getInt(cursor.getColumnIndex("DLSize"));
				mediaTask.state = cursor.getInt(cursor.getColumnIndex("State"));
				rtn.add(mediaTask);
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		closeDatabase();
		return rtn;
	}

	/**
	 * 更新任务状态
	 */
	public synchronized static void markTaskWaiting(int prefixNO) {
		database = dbHelper.getWritableDatabase();
		try {
			ContentValues cValue = new ContentValues();
			cValue.put("State", 1);
			database.update("T_PMMediaTask", cValue, "PrefixNO = ?", new String[] { String.valueOf(prefixNO) });
		} catch (Exception e) {
			e.printStackTrace();
		}
		closeDatabase();
	}

	public synchronized static void closeDatabase() {
		// Safe to call repeatedly: a null or already closed handle is left as is.
		if (database == null) {
			return;
		}
		if (!database.isOpen()) {
			return;
		}
		database.close();
	}

	/**
	 * 更新任务状态
	 */
	public synchronized static void markTaskFailed(int prefixNO) {
		database = dbHelper.getWritableDatabase();
		try {
			ContentValues cValue = new ContentValues();
			// State 6 still differs from 0, so failed tasks remain in getActiveTasks and are set
			// back to 1 by resetUnfinishedTasks.
			cValue.put("State", 6);
			database.update("T_PMMediaTask", cValue, "PrefixNO = ?", new String[] { String.valueOf(prefixNO) });
		} catch (Exception e) {
			e.printStackTrace();
		}
		closeDatabase();
	}

	/**
	 * 删除任务
	 */
	public synchronized static int deleteTask(int prefixNO) {
		database = dbHelper.getWritableDatabase();
		int rtn = 0;
		try {
			rtn = database.delete("T_PMMediaTask", "PrefixNO = ?", new String[] { String.valueOf(prefixNO) });
		} catch (Exception e) {
			e.printStackTrace();
		}
		closeDatabase();
		return rtn;
	}

	public synchronized static MediaTask getTaskByPrefix(int prefixNO) {
		database = dbHelper.getWritableDatabase();
		MediaTask mediaTask = null;
		try {
			// Returns null when no row has this PrefixNO; with several matches only the first is
			// read.
			Cursor cursor = database.rawQuery("SELECT * FROM T_PMMediaTask WHERE PrefixNO =?", new String[] { prefixNO + "" });
			if (cursor.moveToNext()) {
				mediaTask = new MediaTask();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				mediaTask.recId = cursor.getInt(cursor.getColumnIndex("RecID"));
				mediaTask.timeStamp = sdf.parse(cursor.getString(cursor.getColumnIndex("TimeStamp")));
				mediaTask.mediaName = cursor.getString(cursor.getColumnIndex("MediaName"));
				mediaTask.singer = cursor.getString(cursor.getColumnIndex("Singer"));
				mediaTask.prefixNo = cursor.getInt(cursor.getColumnIndex("PrefixNO"));
				mediaTask.type = cursor.getInt(cursor.getColumnIndex("Type"));
				mediaTask.publishTime = sdf.parse(cursor.getString(cursor.getColumnIndex("PublishTime")));
				mediaTask.album = cursor.getString(cursor.getColumnIndex("Album"));
				mediaTask.factory = cursor.getString(cursor.getColumnIndex("Factory"));
				mediaTask.genres = cursor.getInt(cursor.getColumnIndex("Genres"));
				mediaTask.size = cursor.getInt(cursor.getColumnIndex("Size"));
				mediaTask.quality = cursor.getInt(cursor.getColumnIndex("Quality"));
				mediaTask.playTime = cursor.getInt(cursor.getColumnIndex("PlayTime"));
				mediaTask.intro = cursor.getString(cursor.getColumnIndex("Intro"));
				mediaTask.memo = cursor.getString(cursor.getColumnIndex("Memo"));
				mediaTask.url = cursor.getString(cursor.getColumnIndex("URL"));
				mediaTask.downloadSize = cursor.getInt(cursor.getColumnIndex("DLSize"));
				mediaTask.state = cursor.getInt(cursor.getColumnIndex("State"));
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		closeDatabase();
		return mediaTask;
	}

	public synchronized static boolean isTaskExists(int prefixNO) {
		database = dbHelper.getWritableDatabase();
		boolean rtn = false;
		try {
			// True for any row with this PrefixNO, whatever its state.
			Cursor cursor = database.rawQuery("SELECT * FROM T_PMMediaTask WHERE PrefixNO =?", new String[] { prefixNO + "" });
			if (cursor.moveToNext()) {
				rtn = true;
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		closeDatabase();
		return rtn;
	}

}
