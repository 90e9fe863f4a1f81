package com.example.service;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.example.message.NavCommand;
import com.example.pmyihangfa.CMainActivity;

/****
 * 
 * 自动导航线程
 * 
 */
public class NavThread {
	Looper looper;
	public Handler handler;
	/**
	 * 主导航机的handler，由 1050 设置
	 */
	volatile Handler navHandler;

	public NavThread() {
		HandlerThread t = new HandlerThread("NavThread");
		t.start();
		looper = t.getLooper();
		handler = new NavHandler(this, looper);
	}

	/**
	 * 把信号转给主导航机
	 */
	void sendSignal(int what) {
		Handler h = navHandler;
		if (h != null) {
			h.sendEmptyMessage(what);
		}
	}

	/**
	 * 把呼叫命令转给主导航机
	 */
	void sendCall(NavCommand cmd) {
		Handler h = navHandler;
		if (h != null) {
			h.sendMessage(h.obtainMessage(1087, cmd));
		}
	}

	/**
	 * 把导航命令交给主界面
	 */
	void handleCommand(NavCommand cmd) {
		CMainActivity.mainHandler.sendMessage(CMainActivity.mainHandler.obtainMessage(1001, cmd));
	}
}
