/*
 * Drives one device, passed in as the "device" extra, from a screen that shows its name and MAC,
 * its online state, a running log, and a list of commands. The command list holds the stored
 * commands followed by eight built-in ones. Tapping a command sends its data through GlinkAgent
 * and posts a log line to the handler. String pipe broadcasts for this device's MAC are appended
 * to the log and checked against the open rules in the static CmdListenerList, and each match
 * sends a reply. Other broadcasts update the state label, reload the command list or send data on
 * behalf of other screens. The receiver is registered in onCreate and removed in onDestroy, which
 * also empties CmdListenerList.
 */
package com.example.Study;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.Study.adapter.CmdListAdapter;
import com.example.Study.dao.CmdListenerInfoDao;
import com.example.Study.dao.CommandInfoDao;
import com.example.Study.data.CmdListenerInfoCache;
import com.example.Study.data.CommandInfoCache;
import com.example.Study.data.DeviceInfoCache;
import com.example.Study.interFace.GDevice;
import com.example.Study.interFace.MessageEntity;
import com.example.Study.interFace.QueryDeviceStateListener;
import com.example.Study.interFace.SendPipeListener;
import com.example.Study.service.GlinkAgent;
import com.example.gicisky.HLKStudy.R;

import java.util.ArrayList;
import java.util.List;

public class ControlDeviceActivity extends BaseActivity implements OnClickListener {

	/**
	 * Holds the device from the intent; its MAC filters every incoming broadcast and addresses
	 * every send from this screen.
	 */
	private DeviceInfoCache newDevice;

	private LinearLayout m_llParent = null;

	private TextView m_tvName = null;
	private TextView m_tvState = null;
	private TextView m_tvInfo = null;
	private ScrollView mScrollView;

	private CmdListAdapter adapter;
	/**
	 * Backs the command list, so the item listeners use the ListView position directly as an index
	 * into it; entries with id -1 are the built-in commands added in onCreate.
	 */
	private ArrayList<CommandInfoCache> cmdBeans = new ArrayList<CommandInfoCache>();
	private ListView cmd_Listview;

	/**
	 * Any message with this code has its obj string appended to the log view by the handler.
	 */
	protected static final int UPDATEUI = 98;// 接收到消息，更新UI

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_control_log);

		reciverBand();
		newDevice = (DeviceInfoCache) getIntent().getSerializableExtra("device");
		
		// The listener rules are loaded into the static CmdListenerList once here; the UPDATE_CMD
		// branch reloads commands but not these rules.
		CmdListenerInfoDao cmdListenerInfoDao = new CmdListenerInfoDao(this);
		CmdListenerList = cmdListenerInfoDao.queryAllListener();
		cmdListenerInfoDao.closeDb();

		m_llParent = findViewById(R.id.llParent);
		m_tvName = findViewById(R.id.tvName);
		m_tvState = findViewById(R.id.tvState);
		m_tvInfo = findViewById(R.id.tvInfo);
		mScrollView = findViewById(R.id.main_scroll);

		findViewById(R.id.tvDelete).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.tvClear).setOnClickListener(this);

		m_tvInfo.setMovementMethod(ScrollingMovementMethod.getInstance());
		m_tvState.setOnClickListener(this);

		// The caller must put a DeviceInfoCache under "device"; without it newDevice is null and
		// this line throws.
		m_tvName.setText(newDevice.getName() + "(" + newDevice.getMac() + ")");

		// Stored commands are loaded first and the built-ins are appended after them, so the
		// built-ins always sit at the end of the list.
		CommandInfoDao commandInfoDao = new CommandInfoDao(this);
		cmdBeans = commandInfoDao.queryAllCommand();
		commandInfoDao.closeDb();

		// Built-in commands get id -1 to mark them as not stored; the UPDATE_CMD branch relies on
		// that id to carry them over after a reload.
		cmdBeans.add(new CommandInfoCache(-1, "灯1开", newDevice.getMac(), "aa01000100ff0000ff0000ff0000ff000064f5bb"));
		cmdBeans.add(new CommandInfoCache(-1, "灯1关", newDevice.getMac(), "aa01000101ff0000ff0000ff0000ff000064f4bb"));
		cmdBeans.add(new CommandInfoCache(-1, "灯2开", newDevice.getMac(), "aa01010100ff0000ff0000ff0000ff000064f4bb"));
		cmdBeans.add(new CommandInfoCache(-1, "灯2关", newDevice.getMac(), "aa01010101ff0000ff0000ff0000ff000064f3bb"));
		cmdBeans.add(new CommandInfoCache(-1, "灯3开", newDevice.getMac(), "aa01020100ff0000ff0000ff0000ff000064f3bb"));
		cmdBeans.add(new CommandInfoCache(-1, "灯3关", newDevice.getMac(), "aa01020101ff0000ff0000ff0000ff000064f2bb"));
		cmdBeans.add(new CommandInfoCache(-1, "全开", newDevice.getMac(), "aa01000100010100020100000000000000646bbb"));
		cmdBeans.add(new CommandInfoCache(-1, "全关", newDevice.getMac(), "aa01000101010101020101000000000000646ebb"));

		adapter = new CmdListAdapter(this, cmdBeans);
		cmd_Listview = findViewById(R.id.cmd_list);
		cmd_Listview.setAdapter(adapter);

		cmd_Listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String data = cmdBeans.get(position).getData();
				// Wraps the command data with the fixed "000000" field and this device's MAC; the
				// send result arrives later at sendPipeListener.
				MessageEntity msg1 = new MessageEntity(data, "000000", newDevice.getMac());
				GlinkAgent.getInstance().sendPipeData(newDevice.getGDevice(), msg1, sendPipeListener);

				String bjTime = BaseVolume.getTime();
				String textStr = bjTime + getResources().getString(R.string.fasong) + data + "\r\n";

				// The "sent" line is posted through the handler rather than written to the view
				// here, so it is appended in the same order as the other queued log lines.
				Message msgUpdateUI = new Message();
				msgUpdateUI.what = UPDATEUI;
				msgUpdateUI.obj = textStr;
				handler.sendMessage(msgUpdateUI);
			}
		});

		cmd_Listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ControlDeviceActivity.this);
				builder.setMessage(getResources().getString(R.string.jianting_shan));
				builder.setTitle(getResources().getString(R.string.xitong));
				builder.setPositiveButton(getResources().getString(R.string.queding), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The database row is deleted using the list entry before that entry is
						// removed from cmdBeans, and only then is the adapter refreshed; swapping
						// these steps would delete the wrong row.
						CommandInfoDao commandInfoDao = new CommandInfoDao(ControlDeviceActivity.this);
						commandInfoDao.deleteData(cmdBeans.get(position));
						commandInfoDao.closeDb();
						cmdBeans.remove(position);
						adapter.setCmds(cmdBeans);
					}
				});
				builder.setNegativeButton(getResources().getString(R.string.quxiao), null);
				builder.show();
				return true;
			}
		});

		findViewById(R.id.btn_cmd).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ControlDeviceActivity.this, CmdListenerActivity.class).putExtra("device", newDevice));
			}
		});
		
		findViewById(R.id.tvYuYin).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ControlDeviceActivity.this, AsrDemo.class).putExtra("device", newDevice));
			}
		});
	}

	/**
	 * Builds the filter for every action that mReceiver handles and registers the receiver for it.
	 */
	private void reciverBand() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("SOCKET_ON_CONNECTED");
		myIntentFilter.addAction("SOCKET_ON_COLSED");
		myIntentFilter.addAction("BROADCAST_RECVPIPE_STRING_WAN");
		myIntentFilter.addAction("BROADCAST_RECVPIPE_STRING_LAN");
		myIntentFilter.addAction("BROADCAST_RECVPIPE_BYTE_WAN");
		myIntentFilter.addAction("BROADCAST_RECVPIPE_BYTE_LAN");
		myIntentFilter.addAction("DEVICE_STATUS");
		myIntentFilter.addAction("UPDATE_CMD");
		myIntentFilter.addAction("SEND_DATA");

		// Unregistering first keeps a repeated call from registering the receiver twice; on the
		// first call nothing is registered yet, so the exception is caught and only printed.
		try {
			unregisterReceiver(mBroadcastReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// On API 33 and later the receiver is registered as not exported, so other apps cannot
		// deliver these actions to it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mBroadcastReceiver, myIntentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mBroadcastReceiver, myIntentFilter);
		}
	}

	@Override
	public void onClick(View v) {
		// Only tvClear and tvState reach this method; tvDelete and the other buttons have their
		// own listeners.
		switch (v.getId()) {
		case R.id.tvClear:
			// Empties the log view only; nothing stored is touched.
			m_tvInfo.setText("");
			break;
		case R.id.tvState:
			startActivity(new Intent(this, LogActivity.class));
			break;
		default:
			break;
		}
	}

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// After the socket reconnects, the device state is queried again only while the label
			// still reads 离线. The query covers this one device, using its MAC and password, and
			// the reply arrives at onConnectDeviceListener.
			if (action.equals("SOCKET_ON_CONNECTED")) {
				if (m_tvState.getText().equals("离线")) {
					List<GDevice> list = new ArrayList<GDevice>();
					GDevice device = new GDevice();
					device.setMacAdress(newDevice.getMac());
					device.setDevicePswd(newDevice.getPwd());
					list.add(device);
					GlinkAgent.getInstance().queryDeviceState(list, onConnectDeviceListener);
				}
			} else if (action.equals("SOCKET_ON_COLSED")) {
				m_tvState.setText("离线");
			} else if (action.equals("BROADCAST_RECVPIPE_STRING_WAN")) {
				String result_data = intent.getStringExtra("result_data");
				String result_mac = intent.getStringExtra("result_mac");

				// The MAC is compared without regard to case, and data for any other device is
				// ignored.
				if (result_mac.equalsIgnoreCase(newDevice.getMac())) {
					String bjTime = BaseVolume.getTime();
					// Builds the whole log text again rather than appending: the old text, then
					// the WAN receive label, the time, the data, a carriage return, and finally
					// the MAC.
					String msg = m_tvInfo.getText().toString() + getResources().getString(R.string.jieshou_wan) + bjTime + "\r\n" + result_data + "\r" + " MAC:"
							+ result_mac + "\r\n";
					m_tvInfo.setText(msg);
					mScrollView.fullScroll(ScrollView.FOCUS_DOWN);

					// Auto replies run after the received line is logged, and their "sent" lines
					// go through the handler, so they appear below it.
					AutoReply(result_data);
				}
			} else if (action.equals("BROADCAST_RECVPIPE_STRING_LAN")) {
				String result_data = intent.getStringExtra("result_data");
				String result_mac = intent.getStringExtra("result_mac");

				if (result_mac.equalsIgnoreCase(newDevice.getMac())) {
					String bjTime = BaseVolume.getTime();
					// Same as the WAN branch, except that it uses the LAN receive label.
					String msg = m_tvInfo.getText().toString() + getResources().getString(R.string.jieshou_lan) + bjTime + "\r\n" + result_data + "\r" + " MAC:"
							+ result_mac + "\r\n";
					m_tvInfo.setText(msg);
					mScrollView.fullScroll(ScrollView.FOCUS_DOWN);

					AutoReply(result_data);
				}
			} else if (action.equals("BROADCAST_RECVPIPE_BYTE_WAN")) {

			} else if (action.equals("BROADCAST_RECVPIPE_BYTE_LAN")) {

			} else if (action.equals("DEVICE_STATUS")) {
				String recMac = intent.getStringExtra("DEVICE_MAC");

				if (recMac.equalsIgnoreCase(newDevice.getMac())) {
					// A missing status extra falls back to 2, so the label shows 在线 only when the
					// status is exactly 1 and 离线 in every other case.
					if (intent.getIntExtra("DEVICE_STATUS", 2) == 1) {
						m_tvState.setText("在线");
					} else {
						m_tvState.setText("离线");
					}
				}
			} else if (action.equals("UPDATE_CMD")) {
				CommandInfoDao commandInfoDao = new CommandInfoDao(ControlDeviceActivity.this);
				// The old list is kept so that its id -1 built-ins can be appended after the
				// freshly loaded stored commands, in their original order.
				ArrayList<CommandInfoCache> oldBeans = cmdBeans;
				cmdBeans = commandInfoDao.queryAllCommand();
				commandInfoDao.closeDb();
				// 内置命令（id为-1）不在数据库中，照旧接在后面
				for (CommandInfoCache cmd : oldBeans) {
					if (cmd.getId() == -1) {
						cmdBeans.add(cmd);
					}
				}

				// A new adapter is created over the new cmdBeans object, so the item listeners and
				// the adapter again index the same list.
				adapter = new CmdListAdapter(ControlDeviceActivity.this, cmdBeans);
				cmd_Listview = findViewById(R.id.cmd_list);
				cmd_Listview.setAdapter(adapter);
			} else if (action.equals("SEND_DATA")) {
				// Lets another screen send data to this device by broadcasting SEND_DATA with the
				// payload in SEND_DATA_MSG; it follows the same path as tapping a command.
				String data = intent.getStringExtra("SEND_DATA_MSG");
				MessageEntity msg1 = new MessageEntity(data, "000000", newDevice.getMac());
				GlinkAgent.getInstance().sendPipeData(newDevice.getGDevice(), msg1, sendPipeListener);

				String bjTime = BaseVolume.getTime();
				String textStr = bjTime + getResources().getString(R.string.fasong) + data + "\r\n";

				Message msgUpdateUI = new Message();
				msgUpdateUI.what = UPDATEUI;
				msgUpdateUI.obj = textStr;
				handler.sendMessage(msgUpdateUI);
			}
		}
	};

	/**
	 * Counters shown in the popup text by showFind, next to the popup views, which are created
	 * lazily.
	 */
	private int MaxCount = 0;
	private int sendError = 0;
	private int sendCount = 0;
	private View popupWindowWifi = null;
	private TextView popupText = null;
	private LinearLayout m_llPopupBlank = null;
	private PopupWindow m_pwWifiSelect = null;

	private static final int UPDATA_TIMING_SHOW = 111;// 更新查找设备框
	private static final int UPDATA_TIMING_DISMISS = 222;// 更新查找设备框

	private SendPipeListener sendPipeListener = new SendPipeListener() {
		@Override
		public void onSendLocalPipeData(MessageEntity msg, final int code, String error) throws RemoteException {
			String s;
			if (code == 0) {
				s = "成功";
			} else {
				s = "失败";
			}
			String sendMsgContent = "";

			String bjTime = BaseVolume.getTime();
			String textStr = bjTime + " 发送：" + sendMsgContent + s + "\r\n";

			// 向handler发送消息
			Message msgUpdateUI = new Message();
			msgUpdateUI.what = UPDATEUI;
			msgUpdateUI.obj = textStr;
			handler.sendMessage(msgUpdateUI);
		}

		@Override
		public IBinder asBinder() {
			return null;
		}
	};

	QueryDeviceStateListener onConnectDeviceListener = new QueryDeviceStateListener() {

		@Override
		public IBinder asBinder() {
			return null;
		}

		@Override
		public void onQueryDeviceState(List<GDevice> deviceList, int code) throws RemoteException {

			// A code of -2 means the request as a whole failed, so only a toast is shown and no
			// per-device status is read.
			if (code == -2) {
				Toast.makeText(ControlDeviceActivity.this, getResources().getString(R.string.qingqiu_error), Toast.LENGTH_SHORT).show();
			} else {
				for (GDevice gDevice : deviceList) {
					// Status 3 sets the label to 在线, while -2, -1, 4 and 5 set it to 离线. Statuses
					// 0, 1 and 2 only show a toast and leave the label as it is.
					switch (gDevice.getDeviceStatus()) {

					case -2:
						Toast.makeText(ControlDeviceActivity.this, getResources().getString(R.string.intent_error), Toast.LENGTH_SHORT).show();
						m_tvState.setText("离线");
						break;
					case -1:
						Toast.makeText(ControlDeviceActivity.this, "密码错误！", Toast.LENGTH_SHORT).show();
						m_tvState.setText("离线");
						break;
					case 0:
						Toast.makeText(ControlDeviceActivity.this, "设备不存在！", Toast.LENGTH_SHORT).show();
						break;
					case 1:
						Toast.makeText(ControlDeviceActivity.this, "激活绑定成功！", Toast.LENGTH_SHORT).show();
						break;
					case 2:
						Toast.makeText(ControlDeviceActivity.this, "激活绑定失败！", Toast.LENGTH_SHORT).show();
						break;
					case 3:
						Toast.makeText(ControlDeviceActivity.this, getResources().getString(R.string.zaixian), Toast.LENGTH_SHORT).show();
						m_tvState.setText("在线");
						break;
					case 4:
						Toast.makeText(ControlDeviceActivity.this, getResources().getString(R.string.lixian), Toast.LENGTH_SHORT).show();
						m_tvState.setText("离线");
						break;
					case 5:
						Toast.makeText(ControlDeviceActivity.this, "设备密码错误！", Toast.LENGTH_SHORT).show();
						m_tvState.setText("离线");
						break;

					default:
						break;
					}
				}
			}
		}
	};

	/**
	 * Created with the no-argument constructor while the activity is being built, so it is bound
	 * to that thread's looper and every view change here runs there.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case UPDATEUI:
				// 接收数据并更新主界面UI的一些内容。
				String textStr = (String) msg.obj;
				m_tvInfo.append(textStr);
				mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
				break;
			case UPDATA_TIMING_SHOW:
				showFind();
				break;
			case UPDATA_TIMING_DISMISS:
				// This code must follow an UPDATA_TIMING_SHOW, because m_pwWifiSelect is only
				// created inside showFind.
				m_pwWifiSelect.dismiss();
				break;
			}
		}
	};

	/**
	 * Inflates the layout and creates the popup only on the first call, and later calls reuse
	 * them. Each call refreshes the counts, so with MaxCount 10, sendCount 7 and sendError 1 the
	 * text reports a total of 10, 7 sent and 1 failed.
	 */
	private void showFind() {
		if (popupWindowWifi == null) {
			popupWindowWifi = LayoutInflater.from(this).inflate(R.layout.popup_window_finddevice, null);
			popupText = popupWindowWifi.findViewById(R.id.tvFindDeviceText);
			m_llPopupBlank = popupWindowWifi.findViewById(R.id.llPopupBlank);
		}

		if (m_pwWifiSelect == null) {
			m_pwWifiSelect = new PopupWindow(popupWindowWifi, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			// Tapping the blank area of the full-screen popup closes it.
			m_llPopupBlank.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					m_pwWifiSelect.dismiss();
				}
			});
		}
		popupText.setText("发送总数：" + MaxCount + "条，已发：" + sendCount + "条；\n失败：" + sendError + "条。");

		// Making the popup focusable lets it take touches and the back key while it is shown.
		m_pwWifiSelect.setFocusable(true);
		m_pwWifiSelect.showAtLocation(m_llParent, Gravity.CENTER, 0, 0);
	}

	/**
	 * Static, so it is shared by every instance of this activity; it is filled in onCreate and
	 * cleared in onDestroy.
	 */
	public static ArrayList<CmdListenerInfoCache> CmdListenerList = new ArrayList<CmdListenerInfoCache>();
	private void AutoReply(String getData) {
		// Spaces are removed before matching, so received "AB CD" matches a rule whose data is
		// "abcd", since the comparison ignores case.
		String s = getData.replace(" ", "");
		for (CmdListenerInfoCache cmdListener : CmdListenerList) {
			// Only rules whose state is exactly "LISTENER_STATE_OPEN" are checked, and every
			// matching rule fires, so two matching rules send two replies.
			if (cmdListener.getListenerState().equals("LISTENER_STATE_OPEN") && cmdListener.getListenerData().equalsIgnoreCase(s)) {

				String sendData = cmdListener.getSendData();
				MessageEntity msg1 = new MessageEntity(sendData, "000000", newDevice.getMac());
				GlinkAgent.getInstance().sendPipeData(newDevice.getGDevice(), msg1, sendPipeListener);

				String bjTime = BaseVolume.getTime();
				String textStr = bjTime + getResources().getString(R.string.fasong) + sendData + "\r\n";

				Message msgUpdateUI = new Message();
				msgUpdateUI.what = UPDATEUI;
				msgUpdateUI.obj = textStr;
				handler.sendMessage(msgUpdateUI);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the shared rule list here means the next instance's onCreate starts from the
		// rules freshly loaded from the database.
		CmdListenerList.clear();
		unregisterReceiver(mBroadcastReceiver);
	}
}
