package com.example.util;

/**
 * 终端设置
 */
public class AppConfig {
	/** 存储根目录，媒体文件在 rootPath + "/PMYiHang/" 下 */
	public static String rootPath;
	public static int terminalNo;
	/** 未激活时导航命令重发的延时（毫秒） */
	public static long navDelay = 5000;
	/** SIP 服务器地址 */
	public static String sipServer = "127.0.0.1";
	/** 本地 SIP UDP 端口 */
	public static int sipPort = 5060;
	/** SIP 用户名 */
	public static String sipUser = "1001";
}
