package com.example.pmyihangfa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Button;
import android.widget.Toast;

import com.example.media.DatabaseHelper;
import com.example.media.LogDao;
import com.example.media.MediaDao;
import com.example.media.MusicPlayer;
import com.example.message.NavCommand;
import com.example.model.MediaPlayInfo;
import com.example.service.MediaManager;
import com.example.service.NavThread;
import com.example.service.SipProcessThread;
import com.example.util.AppConfig;
import com.example.util.TerminalState;

/**
 * 主界面：启动媒体管理、导航和SIP线程，处理它们发来的消息
 */
public class CMainActivity extends Activity {
	public static Handler mainHandler;
	public static MusicPlayer musicPlayer;
	/**
	 * Set to ACTIVATED only by the server.
	 */
	public static TerminalState terminalState = TerminalState.NOT_ACTIVATED;
	public static MediaManager mediaManager;
	private NavThread navThread;
	private SipProcessThread sipThread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppConfig.rootPath = getFilesDir().getAbsolutePath();
		MediaDao.dbHelper = new DatabaseHelper(this);
		LogDao.dbHelper = new DatabaseHelper(this);
		musicPlayer = new MusicPlayer();
		mainHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				handle(msg);
			}
		};
		mediaManager = new MediaManager();
		mediaManager.handler.sendEmptyMessage(1003);
		navThread = new NavThread();
		navThread.handler.sendEmptyMessage(1003);
		sipThread = new SipProcessThread(this);
		sipThread.handler.sendEmptyMessage(1003);

		Button manage = new Button(this);
		manage.setText("下载管理");
		manage.setOnClickListener(v -> startActivity(new Intent(this, CMusicManageActivity.class)));
		setContentView(manage);
	}

	private void handle(Message msg) {
		switch (msg.what) {
		case 1065:
			Toast.makeText(this, (String) msg.obj, Toast.LENGTH_SHORT).show();
			break;
		case 1102:
			musicPlayer.play((MediaPlayInfo) msg.obj);
			break;
		case 1104:
			musicPlayer.stop((MediaPlayInfo) msg.obj);
			break;
		case 1105:
			musicPlayer.clear();
			break;
		case 1114:
			confirm("媒体已存在，是否覆盖？", 1114, msg.obj);
			break;
		case 1117:
			confirm("媒体未下载，是否下载？", 1117, msg.obj);
			break;
		case 1001:
			Toast.makeText(this, ((NavCommand) msg.obj).content, Toast.LENGTH_LONG).show();
			break;
		default:
			break;
		}
	}

	/**
	 * 询问用户，确定后把同一消息交回媒体管理线程
	 */
	private void confirm(String question, int what, Object obj) {
		new AlertDialog.Builder(this).setMessage(question)
				.setPositiveButton("是", (d, w) -> mediaManager.handler.sendMessage(mediaManager.handler.obtainMessage(what, obj)))
				.setNegativeButton("否", null).show();
	}

	@Override
	protected void onDestroy() {
		navThread.handler.sendEmptyMessage(1004);
		sipThread.handler.sendEmptyMessage(1004);
		mediaManager.getHandler().getLooper().quit();
		super.onDestroy();
	}
}
