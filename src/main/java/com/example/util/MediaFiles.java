package com.example.util;

/**
 * 媒体文件的存放路径
 */
public class MediaFiles {
	public static String getFilePath(int prefixNo, String mediaName, int type) {
		return AppConfig.rootPath + "/PMYiHang/" + type + "/" + prefixNo + "_" + mediaName;
	}

	/** 下载中的临时文件 */
	public static String getTempPath(int prefixNo, String mediaName, int type) {
		return getFilePath(prefixNo, mediaName, type) + ".dl";
	}
}
