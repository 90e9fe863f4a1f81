/*
 * Dispatches navigation messages to a NavThread on the looper it is given. Code 1050 stores a
 * handler in owner.navHandler, and 1051 clears it before handling a command. 1001 commands run
 * only once the terminal is ACTIVATED; otherwise they are re-posted after AppConfig.navDelay,
 * repeating until activation. 1004 quits the looper.
 */
package com.example.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.example.message.NavCommand;
import com.example.pmyihangfa.CMainActivity;
import com.example.util.AppConfig;
import com.example.util.TerminalState;

class NavHandler extends Handler {
	final NavThread owner;

	public NavHandler(NavThread owner, Looper looper) {
		super(looper);
		this.owner = owner;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1050:// 设置主导航机的handler
			owner.navHandler = (Handler) msg.obj;
			break;
		case 1003:// 开启导航线程
			Log.i("ProcessLog", "启动自动导航线程");
			break;
		case 1004: // 结束导航
			owner.looper.quit();
			break;
		case 1085:
			owner.sendSignal(1085);
			break;
		case 1086:
			owner.sendSignal(1086); 
			break;
		case 1051:
			owner.navHandler = null;
			owner.handleCommand((NavCommand) msg.obj);
			break;
		case 1001:
			if (CMainActivity.terminalState == TerminalState.ACTIVATED) {
				owner.handleCommand((NavCommand) msg.obj);
			} else {
				// 终端未激活时延时后重发
				Message msg_wait = new Message();
				msg_wait.arg1 = msg.arg1;
				msg_wait.obj = msg.obj;
				msg_wait.what = 1001;
				owner.handler.sendMessageDelayed(msg_wait,
						AppConfig.navDelay);
			}

			break;
		case 1087:
			owner.sendCall((NavCommand) msg.obj);
			break;
		default:
			break;
		}

	}
}
