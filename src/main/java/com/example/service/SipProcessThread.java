package com.example.service;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.example.message.SipUserInfo;
import com.example.net_entity_gson.CFans;
import com.example.util.AppConfig;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.Buddy;
import org.pjsip.pjsua2.BuddyConfig;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.EpConfig;
import org.pjsip.pjsua2.OnRegStateParam;
import org.pjsip.pjsua2.SendInstantMessageParam;
import org.pjsip.pjsua2.TransportConfig;
import org.pjsip.pjsua2.pjsip_status_code;
import org.pjsip.pjsua2.pjsip_transport_type_e;

/****
 * 
 * SIP对讲线程
 * 
 */
public class SipProcessThread {
	Looper looper;
	public Handler handler;
	private final Context context;

	Endpoint endpoint;
	SipAccount account;
	/**
	 * 0 未注册, 1 已注册, 2 注册失败, 3 已注册且同一用户在其他终端注册
	 */
	volatile int registerState;
	boolean initialized;
	static boolean started;
	private int available = 1;
	private Call call;
	private LocationListener gpsListener;

	class SipAccount extends Account {
		@Override
		public void onRegState(OnRegStateParam prm) {
			if (prm.getCode() != pjsip_status_code.PJSIP_SC_OK) {
				registerState = 2;
			} else {
				registerState = prm.getExpiration() > 0 ? 1 : 0;
			}
		}
	}

	public SipProcessThread(Context context) {
		this.context = context;
		HandlerThread t = new HandlerThread("SipProcessThread");
		t.start();
		looper = t.getLooper();
		handler = new SipHandler(this, looper);
	}

	/**
	 * 启动SIP，fixedPort 为 false 时用任一空闲端口
	 */
	boolean startSip(boolean fixedPort) {
		try {
			endpoint = new Endpoint();
			endpoint.libCreate();
			endpoint.libInit(new EpConfig());
			TransportConfig cfg = new TransportConfig();
			cfg.setPort(fixedPort ? AppConfig.sipPort : 0);
			endpoint.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_UDP, cfg);
			endpoint.libStart();
			return true;
		} catch (Exception e) {
			Log.i("ProcessLog", "启动SIP失败" + e.getMessage());
			return false;
		}
	}

	void register() {
		try {
			if (account != null) {
				account.delete();
			}
			AccountConfig cfg = new AccountConfig();
			cfg.setIdUri("sip:" + AppConfig.sipUser + "@" + AppConfig.sipServer);
			cfg.getRegConfig().setRegistrarUri("sip:" + AppConfig.sipServer);
			account = new SipAccount();
			account.create(cfg);
		} catch (Exception e) {
			Log.i("ProcessLog", "注册SIP失败" + e.getMessage());
			registerState = 2;
		}
	}

	void reRegister() {
		if (account == null) {
			register();
			return;
		}
		try {
			account.setRegistration(true);
		} catch (Exception e) {
			registerState = 2;
		}
	}

	void checkRegistration() {
		if (registerState != 1 && registerState != 3) {
			reRegister();
		}
	}

	void setOtherRegistered(boolean other) {
		if (other && registerState == 1) {
			registerState = 3;
		} else if (!other && registerState == 3) {
			registerState = 1;
		}
	}

	void unregisterAll() {
		try {
			if (account != null) {
				account.setRegistration(false);
			}
		} catch (Exception e) {
			Log.i("ProcessLog", "注销SIP失败" + e.getMessage());
		}
	}

	void unregister(SipUserInfo user) {
		if (user != null && AppConfig.sipUser.equals(user.userName)) {
			unregisterAll();
		}
	}

	void setAvailable(int available) {
		this.available = available;
	}

	void handleIncomingCall(CFans fans) {
		if (available != 1 || account == null) {
			return;
		}
		try {
			call = new Call(account);
			call.makeCall("sip:" + fans.sipNo + "@" + AppConfig.sipServer, new CallOpParam());
		} catch (Exception e) {
			Log.i("ProcessLog", "呼叫失败" + e.getMessage());
		}
	}

	void updateChannels() {
		sendToServer("channels");
	}

	void requestOnlineUsers() {
		sendToServer("users");
	}

	void startGps() {
		if (gpsListener != null) {
			return;
		}
		gpsListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location l) {
				sendToServer("gps:" + l.getLatitude() + "," + l.getLongitude());
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		try {
			locationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, gpsListener, looper);
		} catch (SecurityException e) {
			Log.i("ProcessLog", "无定位权限");
			gpsListener = null;
		}
	}

	void stopGps() {
		if (gpsListener != null) {
			locationManager().removeUpdates(gpsListener);
			gpsListener = null;
		}
	}

	private LocationManager locationManager() {
		return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * 以即时消息向服务器发送请求
	 */
	private void sendToServer(String content) {
		if (account == null) {
			return;
		}
		try {
			BuddyConfig cfg = new BuddyConfig();
			cfg.setUri("sip:" + AppConfig.sipServer);
			Buddy server = new Buddy();
			server.create(account, cfg);
			SendInstantMessageParam prm = new SendInstantMessageParam();
			prm.setContent(content);
			server.sendInstantMessage(prm);
		} catch (Exception e) {
			Log.i("ProcessLog", "发送消息失败" + e.getMessage());
		}
	}
}
