package com.example.pmyihangfa;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.example.model.MediaTask;

import java.util.ArrayList;

/**
 * 下载管理：下载任务列表，点击暂停或继续，长按取消
 */
public class CMusicManageActivity extends Activity {
	public static Handler handler;
	private final ArrayList<MediaTask> tasks = new ArrayList<MediaTask>();
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView list = new ListView(this);
		list.setAdapter(adapter);
		// A paused task is resumed (1106); any other is paused (1112).
		list.setOnItemClickListener((parent, view, position, id) -> send(tasks.get(position).state == 1 ? 1106 : 1112, position));
		list.setOnItemLongClickListener((parent, view, position, id) -> {
			send(1107, position);
			return true;
		});
		setContentView(list);
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			@SuppressWarnings("unchecked")
			public void handleMessage(Message msg) {
				if (msg.what == 1109) {
					show((ArrayList<MediaTask>) msg.obj);
				} else if (msg.what == 1108) {
					CMainActivity.mediaManager.handler.sendEmptyMessage(1110);
				}
			}
		};
		CMainActivity.mediaManager.handler.sendEmptyMessage(1110);
	}

	private void send(int what, int position) {
		Handler media = CMainActivity.mediaManager.handler;
		media.sendMessage(media.obtainMessage(what, Integer.valueOf(tasks.get(position).prefixNo)));
	}

	private void show(ArrayList<MediaTask> list) {
		tasks.clear();
		tasks.addAll(list);
		adapter.clear();
		for (MediaTask t : list) {
			String state = t.state == 1 ? "暂停" : t.state == 6 ? "失败" : "下载中";
			adapter.add(t.mediaName + "  " + t.downloadSize + "/" + t.size + "  " + state);
		}
	}

	@Override
	protected void onDestroy() {
		handler = null;
		super.onDestroy();
	}
}
