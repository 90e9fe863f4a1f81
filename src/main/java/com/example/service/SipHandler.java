/*
 * Dispatches SIP-thread messages to a SipProcessThread on its looper. Startup tries
 * startSip(true); if that fails, it destroys and drops the endpoint, tries startSip(false), and
 * marks the thread started either way. Shutdown releases the account only when registerState is 1
 * or 3, destroys the endpoint, then quits the looper. Codes 1068 and 1092 use arg1 == 1 to pick
 * unregistering all users or starting GPS.
 */
package com.example.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.example.message.SipUserInfo;
import com.example.net_entity_gson.CFans;

/**
 * SIP线程的消息处理
 * */
class SipHandler extends Handler {
	public SipHandler(SipProcessThread sipProcessThread, Looper looper) {
		super(looper);
		this.owner = sipProcessThread;
	}

	final SipProcessThread owner;

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1003: // 初始化SIP
			Log.i("ProcessLog", "启动SIP线程");
			owner.initialized = owner.startSip(true);
			if (!owner.initialized) {
				// An exception in this retry is printed and leaves initialized false.
				try {
					owner.endpoint.libDestroy();
					owner.endpoint.delete();
					owner.endpoint = null;
					owner.initialized = owner.startSip(false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			SipProcessThread.started = true;
			break;
		case 1004: // 结束SIP
			try {
				Runtime.getRuntime().gc(); 
				if (owner.account != null && (owner.registerState == 1 || owner.registerState == 3)) {
					owner.account.setRegistration(false);
					owner.account.delete();
				}else{
					Log.i("ProcessLog", "MyAccount==null");
				}
				owner.endpoint.libDestroy();
				owner.endpoint.delete();
				owner.endpoint = null;
				 
			} catch (Exception e) {
				Log.i("ProcessLog", "结束SIP线程失败" + e.getMessage());
			}
			// Reached even when cleanup threw, so 1004 always ends the thread's loop.
			owner.looper.quit();
			break;
		case 1064: // 注册SIP用户
			Log.i("ProcessLog", "注册SIP对讲用户");
			owner.register();
			break;

		case 1068:
			if (msg.arg1 == 1) {
				owner.unregisterAll();
			} else {
				owner.unregister((SipUserInfo) msg.obj);
			}
			break;

		case 1069:
			owner.updateChannels();
			break;

		case 1076:
			owner.register();
			break;

		case 1091:
			owner.requestOnlineUsers();
			break;

		case 1092:
			if (msg.arg1 == 1) {
				owner.startGps();
			} else {
				owner.stopGps();
			}
			break;

		case 1094:
			owner.handleIncomingCall((CFans) msg.obj);
			break;

		case 1127:
			owner.setAvailable(msg.arg1);
			break;

		case 1128:
			owner.setOtherRegistered((Boolean) msg.obj);
			break;

		case 1132:
			owner.checkRegistration();
			break;

		case 1133:
			owner.reRegister();
			break;
		default:
			break;
		}
	}

}
