/*
 * Shows the stored log entries in a list, with a back button and a clear button that deletes every
 * stored entry. A receiver registered in onCreate reloads the whole log table whenever a socket
 * connect or close broadcast arrives, and onDestroy unregisters it.
 */
package com.example.Study;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.Study.adapter.LogAdapter;
import com.example.Study.dao.LogInfoDao;
import com.example.Study.data.LogInfoCache;
import com.example.gicisky.HLKStudy.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 日志界面
 */
public class LogActivity extends BaseActivity implements OnClickListener {

	/**
	 * Replaced with a new list on each reload; the adapter is given the new reference through
	 * updateAdapter.
	 */
	private List<LogInfoCache> list = new ArrayList<LogInfoCache>();
	private LogAdapter adapter = null;
	private ListView m_lvLog = null;
	private TextView m_tvClear = null;
	private ImageView m_imgLeft = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_log);

		m_lvLog = findViewById(R.id.lvLog);
		m_tvClear = findViewById(R.id.tvClear);
		m_imgLeft = findViewById(R.id.img_left);

		m_imgLeft.setOnClickListener(this);
		m_tvClear.setOnClickListener(this);

		LogInfoDao logInfoDao = new LogInfoDao(this);
		list = logInfoDao.queryAllLog();
		logInfoDao.closeDb();

		adapter = new LogAdapter(list, this);
		m_lvLog.setAdapter(adapter);

		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("SOCKET_ON_CONNECTED");
		myIntentFilter.addAction("SOCKET_ON_COLSED");
		// On API 33 and later the receiver is not exported, so only broadcasts from inside the app
		// reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mBroadcastReceiver, myIntentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mBroadcastReceiver, myIntentFilter);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_left:
			finish();
			break;
		case R.id.tvClear:
			// The stored rows are deleted first, then the in-memory list is emptied and the
			// adapter is refreshed so that the screen matches the now-empty table.
			LogInfoDao logInfoDao = new LogInfoDao(this);
			logInfoDao.deleteAllData();
			logInfoDao.closeDb();
			list.clear();
			adapter.updateAdapter(list);
			break;
		}
	}

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Both socket actions reload the full log table in the same way and hand the result to
			// the adapter.
			if (action.equals("SOCKET_ON_CONNECTED")) {
				LogInfoDao logInfoDao = new LogInfoDao(LogActivity.this);
				list = logInfoDao.queryAllLog();
				logInfoDao.closeDb();
				adapter.updateAdapter(list);
			} else if (action.equals("SOCKET_ON_COLSED")) {
				LogInfoDao logInfoDao = new LogInfoDao(LogActivity.this);
				list = logInfoDao.queryAllLog();
				logInfoDao.closeDb();
				adapter.updateAdapter(list);
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mBroadcastReceiver);
	}
}
