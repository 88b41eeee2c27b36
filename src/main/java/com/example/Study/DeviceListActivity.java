/*
 * Keeps a device list in step with a local database, the cloud list of bound devices and each
 * device's live state, and lets the user add, rename, share, unbind and open devices. onCreate
 * wires the views, registers a broadcast receiver and initialises GlinkAgent. An
 * INIT_SERVER_RESULT broadcast starts login or registration, and a successful login starts the TCP
 * connection. A SOCKET_ON_CONNECTED broadcast then reloads devices from the database and asks for
 * the bound list, retrying through handler; the merged list is queried for state, and each result
 * sets a device's online code, which decides what a tap does. deviceList is the shared state that
 * the listeners, receiver and handlers read and change, and each change is pushed to the adapter
 * with updateList.
 */
package com.example.Study;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.baozi.Zxing.camera.CaptureActivity;
import com.baozi.Zxing.camera.ShareDeviceActivity;
import com.example.Study.adapter.DeviceAdapter;
import com.example.Study.dao.DeviceInfoDao;
import com.example.Study.data.DeviceInfoCache;
import com.example.Study.http.HttpUtl;
import com.example.Study.interFace.AddDeviceServerListener;
import com.example.Study.interFace.GDevice;
import com.example.Study.interFace.GetBindDeviceListListener;
import com.example.Study.interFace.LoginListener;
import com.example.Study.interFace.MessageEntity;
import com.example.Study.interFace.QueryDeviceStateListener;
import com.example.Study.interFace.RegisterListener;
import com.example.Study.interFace.SubDeviceListener;
import com.example.Study.interFace.UnBindDeviceListener;
import com.example.Study.service.GlinkAgent;
import com.example.Study.service.GlinkTcpService;
import com.example.Study.view.AreaAddWindow;
import com.example.Study.view.AreaAddWindow.PeriodListener;
import com.example.Study.view.ExitAlertDialog;
import com.example.Study.view.LoadingDialog;
import com.example.gicisky.HLKStudy.R;
import com.example.smartlink_android.helper.FindDeviceInfohlk2;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class DeviceListActivity extends BaseActivity {
	private TextView m_tvSaoM;
	private ImageView  m_tvMenu,m_imgEdit;
 	private ListView m_lvDevice;
 	private LinearLayout m_llParent;
	/**
	 * These two values are mHandler message codes; the receiver maps the broadcast actions with
	 * the same names onto them.
	 */
	protected static final int SOCKET_ON_CONNECTED = 0;
	protected static final int SOCKET_ON_COLSED = 1;
    private DeviceAdapter deviceAdapter;
    /**
     * initData replaces this reference with a fresh database query, so any list object captured
     * before that call no longer matches what the callbacks change.
     */
    private List<DeviceInfoCache> deviceList = new ArrayList<DeviceInfoCache>();
    /**
     * Set on long press and read by the rename, share and delete actions and by
     * unBindDeviceListener, so it always refers to the device last long-pressed.
     */
    private DeviceInfoCache selectDevice = null;
    private PopupWindow mPopupWindow;
    /**
     * findRunnable calls this helper every 500 ms with handler; handler treats a -123654 message
     * with a DEVIEC_MAC bundle entry as a found module.
     */
    private FindDeviceInfohlk2 findDevice = new FindDeviceInfohlk2();
    private LoadingDialog loading = null;
    /**
     * Set while the server-add dialog from addDeviceToServerDialog is open; both of its buttons
     * clear it.
     */
    private boolean isShowAddDeviceDialog = false;
	/**
	 * Attached to the four edge views of the full-screen long-press popup, so a tap anywhere
	 * around the menu closes it.
	 */
	private OnClickListener hidePop = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(m_popupWindowLong!=null&&m_popupWindowLong.isShowing()){
				m_popupWindowLong.dismiss();
	         }
		}
	};
    private OnClickListener reName = new OnClickListener() {

		@Override
		public void onClick(View v) {
			m_popupWindowLong.dismiss();
			AreaAddWindow areaAddDialog = new AreaAddWindow(DeviceListActivity.this,
					R.style.Dialogstyle,getResources().getString(R.string.rename), 
					new PeriodListener() {
				    public void cancelListener() {
				    }
				    
				    @Override
					public void refreshListener(String newValue, boolean isDemo) {
				    	// Only an exactly empty name is rejected; there is no trimming, so a name
				    	// of spaces is accepted.
				    	if(newValue.equals("")){
				    		Toast.makeText(DeviceListActivity.this, getResources().getString(R.string.name_not_null), Toast.LENGTH_SHORT).show();
				    	}else{
				    		selectDevice.setName(newValue);
				    		
				    		// Each write opens a DAO, uses it and closes it at once; the same
				    		// pattern is used for every database change in this class.
				    		DeviceInfoDao deviceInfoDao = new DeviceInfoDao(DeviceListActivity.this);
				            deviceInfoDao.updateData(selectDevice);
				            deviceInfoDao.closeDb();
				    		// Every list entry whose MAC matches exactly (case-sensitive) is
				    		// renamed, so the row in memory changes even when selectDevice is no
				    		// longer the same object as the list entry.
				    		for(DeviceInfoCache device : deviceList){
				    			if(device.getMac().equals(selectDevice.getMac())){
				    				device.setName(newValue);
				    			}
				    		}
                            deviceAdapter.updateList(deviceList);
                            
				    	}
				   }
			},selectDevice.getName(),false);
			areaAddDialog.show();
		}
     };
     private OnClickListener shareDevice = new OnClickListener() {

		@Override
		public void onClick(View v) {
			m_popupWindowLong.dismiss();
			Intent intent = new Intent(DeviceListActivity.this, ShareDeviceActivity.class);
			// The whole cache object goes into the intent, so DeviceInfoCache has to be
			// Serializable or Parcelable for this putExtra overload to compile.
			intent.putExtra("DEVICE", selectDevice);
			startActivity(intent);
		}
     	
     };
     private OnClickListener deleteDevice = new OnClickListener() {

		@Override
		public void onClick(View v) {
			m_popupWindowLong.dismiss();
			AlertDialog.Builder builder = new AlertDialog.Builder(DeviceListActivity.this);
            builder.setMessage(getResources().getString(R.string.delete_device));
            builder.setTitle(getResources().getString(R.string.xitong));
            builder.setPositiveButton(getResources().getString(R.string.queding), 
                    new DialogInterface.OnClickListener(){
                        // Only the cloud unbind is requested here; the local row and list entry
                        // are removed later in unBindDeviceListener, and only when it reports code
                        // 1.
                        public void onClick(DialogInterface dialog, int which){
                        	//解绑设备
                            GlinkAgent.getInstance().unBindDevice(
                            		selectDevice.getMac(), unBindDeviceListener);
                        }});
            builder.setNegativeButton(getResources().getString(R.string.quxiao), null);
            builder.show();
		}
     	
     };
	private GlinkTcpService controlService = null;
	private ServiceConnection conn = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
			controlService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.e("socket通信", "服务绑定成功！");
		}
	};
    protected static final int UPDATEUI = 98;
    /**
     * Shows the loading dialog, starts the repeating search at once and schedules FIND_STOP 5000
     * ms later, which hides the dialog and stops the search; the BACK_SEARCH broadcast runs the
     * same steps.
     */
    private OnClickListener RefreshState = new OnClickListener() {
        @Override
        public void onClick(View v) {
			loading.show();
			loading.updateStatusText("正在搜索...");
			handler.post(findRunnable);
			handler.sendEmptyMessageDelayed(FIND_STOP, 5000);
        } 	
    };
    private final int FIND_STOP = 111;
    /**
     * Retry counter for the bound-list query, -1 until initData resets it to 0. Trace: initData
     * sends 666, so the count becomes 1 and the first query runs; each code-2 reply posts 666
     * after 1000 ms, giving counts 2 and 3 and two more queries; at 4 the count is above 3 and
     * only the failure toast is shown, so there are three attempts in all.
     */
    private int HttpQueryDeviceCount = -1;
    /**
     * Created in a field initialiser on the UI thread, so it runs on the main looper and can touch
     * views and deviceList directly.
     */
    Handler handler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		switch (msg.what) {
			case FIND_STOP:{
				loading.dismiss();
				// Removing the pending callbacks ends findRunnable's self-reposting loop; without
				// this the search would keep running every 500 ms.
				handler.removeCallbacks(findRunnable);
				break;
			}
			case -123654:{
				Bundle bundle = (Bundle) msg.obj;
				String newMac = bundle.getString("DEVIEC_MAC");
				// The found MAC is uppercased, matching how scanned and typed MACs are stored, and
				// is compared case-insensitively against the list so a known device is not added
				// twice.
				newMac = newMac.toUpperCase();
				boolean isHave = false;
				for(DeviceInfoCache device : deviceList){
					if(device.getMac().equalsIgnoreCase(newMac)){
						isHave = true;
						break;
					}
				}
				if(!isHave){
					Toast.makeText(DeviceListActivity.this, "找到新设备：" + newMac, Toast.LENGTH_SHORT).show();
					DeviceInfoDao deviceInfoDao = new DeviceInfoDao(DeviceListActivity.this);
					String type = "TYPE_DEFAULT";
    				DeviceInfoCache deviceInfoCache = new DeviceInfoCache("", 
    						getResources().getString(R.string.device), "888888", newMac, type);
	                deviceInfoDao.insertSingleData(deviceInfoCache);
	                deviceInfoDao.closeDb();
    				// Code 3 puts the new entry in the tap branch that sends a single-device state
    				// query.
    				deviceInfoCache.setOnLine(3);
    				
					deviceList.add(deviceInfoCache);
	                deviceAdapter.updateList(deviceList);
				}
				break;
			}
			case 666:{
				// The counter is raised before the check, so the comparison with 3 counts the
				// query about to be sent.
				HttpQueryDeviceCount++;
				if(HttpQueryDeviceCount > 3){
					//获取设备列表失败
					Toast.makeText(DeviceListActivity.this, "设备列表获取失败，请重新打开APP！", Toast.LENGTH_SHORT).show();
				}else{
					GlinkAgent.getInstance().getBindDeviceList(getBindDeviceListener);
				}
				break;
			}
			}
    	}
    };
    /**
     * 模块搜索 runnable
     */
    Runnable findRunnable = new Runnable() {
        @Override
        public void run() {
        	findDevice.startFindCommand(DeviceListActivity.this,handler);
        	// Reposts itself, so one post from RefreshState or BACK_SEARCH keeps the search going
        	// until FIND_STOP removes it.
        	handler.postDelayed(this, 500);
        }
    };
	AdapterView.OnItemClickListener deviceListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			final DeviceInfoCache cache = deviceList.get(position);
			// The online code chooses the action: 1 opens the control screen (ShowDemoActivity for
			// TYPE_DEMO, otherwise ControlLightActivity); 2 or 3 sends a state query for this
			// device; 4 or 0 requests a subscription. Any other code, including -1, does nothing,
			// so taps while a request is pending send nothing more.
			if(cache.getOnLine() == 1){
                Intent intent = new Intent(DeviceListActivity.this, cache.getType().equals("TYPE_DEMO") ? ShowDemoActivity.class : ControlLightActivity.class);
                intent.putExtra("device", cache);
				startActivity(intent);
			}else if(cache.getOnLine() == 2||cache.getOnLine() == 3){
				//此处发消息给硬件模块，询问是否在线
				cache.setOnLine(-1);
                deviceAdapter.updateList(deviceList);
				List<GDevice> list = new ArrayList<GDevice>();
				GDevice gdevice = new GDevice();
				gdevice.setMacAdress(cache.getMac());
				gdevice.setDevicePswd(cache.getPwd());
				list.add(gdevice);
				GlinkAgent.getInstance().queryDeviceState(list, onQueryDeviceStateListener);
			}else if(cache.getOnLine() == 4||cache.getOnLine() == 0){
				cache.setOnLine(-1);
                deviceAdapter.updateList(deviceList);
				GlinkAgent.getInstance().gotoSubDevice(cache.getMac(), subDeviceListener);
			}
		}
	};
	View.OnClickListener AddListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			initPopupWindow();  
			// The menu is built on first use and shown below the button, shifted 300 px to the
			// left.
			mPopupWindow.showAsDropDown(v,-300,0);
		}
	};
    private View popupWindowViewLong;
    private PopupWindow m_popupWindowLong;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
    	// Created first because the refresh button, receiver and login callbacks all call show or
    	// dismiss on it.
    	loading = new LoadingDialog(this, R.style.LoadingDialogStyle);
		m_tvSaoM = findViewById(R.id.tvDelete);
        m_tvMenu = findViewById(R.id.img_top_right_Add);
        m_imgEdit = findViewById(R.id.img_top_right_edit);
        m_lvDevice = findViewById(R.id.lvDevice);
        m_llParent = findViewById(R.id.llParent);
		m_tvSaoM.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {	
				Intent intent = new Intent(DeviceListActivity.this,
						CaptureActivity.class);
				// The scan result is read in onActivityResult, which parses the "result" extra of
				// the returned intent.
				startActivityForResult(intent, 100);
			}
		});
        // The adapter starts over deviceList; initData and the bound-list callback later swap in
        // new adapters.
        deviceAdapter = new DeviceAdapter(deviceList,this);
        m_lvDevice.setAdapter(deviceAdapter);
        m_tvMenu.setOnClickListener(AddListener);
        m_imgEdit.setOnClickListener(RefreshState);
        m_lvDevice.setOnItemClickListener(deviceListener);
        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // activity.
        reciverBand();
        
        m_lvDevice.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				selectDevice = deviceList.get(position);
				showEditDevice();
				return true;
			}
		});
        
        //连续点击标题计数
        findViewById(R.id.tvTitleName).setOnClickListener(new OnClickListener() {
        	// The five timestamps form a sliding window of the most recent clicks.
        	static final int COUNTS = 5;// 点击次数
            static final long DURATION = 3 * 1000;// 规定有效时间
            long[] mHits = new long[COUNTS];
			@Override
			public void onClick(View v) {
		        // Shift left and append the current uptime; if the oldest of the five is within
		        // 3000 ms of now, five clicks fell within 3 s. Example: clicks at 1000, 1500,
		        // 2000, 2500 and 3200 ms leave mHits[0] = 1000, which is at least 3200 - 3000 =
		        // 200, so the check passes.
		        System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
	            //实现左移，然后最后一个位置更新距离开机的时间，如果最后一个时间和最开始时间小于DURATION，即连续5次点击     
	            mHits[mHits.length - 1] = SystemClock.uptimeMillis();
	            if (mHits[0] >= (SystemClock.uptimeMillis() - DURATION)) {
	                String tips = "您已在[" + DURATION + "]ms内连续点击【" + mHits.length + "】次了！！！";
	                Log.e("DeviceListActivity", tips);
	                if(!isShowAddDeviceDialog){
	                }
	            }
			}
		});
        
      	// Must run before any GlinkAgent.getInstance() call in this class; the application is then
      	// added as the agent's listener.
      	GlinkAgent.init(this);
    	GlinkAgent.getInstance().addXlinkListener(BaseApplication.getInstance());
    }
    //服务器测试接口，添加设备到服务器
    public void addDeviceToServerDialog(){
    	isShowAddDeviceDialog = true;
		AreaAddWindow areaAddDialog = new AreaAddWindow(DeviceListActivity.this,
				R.style.Dialogstyle,"添加设备到后台", new PeriodListener() {
			    public void cancelListener() {
			    	isShowAddDeviceDialog = false;
			   }
			    @Override
				public void refreshListener(String newValue, boolean isDemo) {
			    	isShowAddDeviceDialog = false;
			    	// The text must be exactly 12 characters, with no check that they are hex
			    	// digits; this path lowercases the MAC before sending it, while the other add
			    	// paths uppercase it.
			    	if(newValue.length() != 12){
			    		Toast.makeText(DeviceListActivity.this, getResources().getString(R.string.edit_devicemac), Toast.LENGTH_SHORT).show();
			    	}else{
			    		String s = newValue.toLowerCase();
			    		HttpUtl httpMessageUtil = new HttpUtl();
			    		httpMessageUtil.addDeviceToServer(s, new AddDeviceServerListener() {
							@Override
							public IBinder asBinder() {
								return null;
							}
							@Override
							public void onAddDevice(String deviceMac, int code,String errorCode) throws RemoteException {
								// The result toast shows the returned MAC and error string
								// whatever the code is.
								Toast.makeText(DeviceListActivity.this, "添加设备：" + deviceMac + "，" + errorCode, Toast.LENGTH_SHORT).show();
							}
						});
			    	}
			   }
		},"", false);
		areaAddDialog.setCancelable(false);
		areaAddDialog.show();
	}
	//长按设备，出现的设备编辑对话框
	private void showEditDevice() {
		// The popup view is inflated and wired once, and the PopupWindow is built once; later long
		// presses reuse both and only show them again.
		if(popupWindowViewLong==null){
			popupWindowViewLong = LayoutInflater.from(this).inflate(R.layout.popupwindo_device_long, null);
			popupWindowViewLong.findViewById(R.id.vLeft).setOnClickListener(hidePop);
			popupWindowViewLong.findViewById(R.id.vRight).setOnClickListener(hidePop);
			popupWindowViewLong.findViewById(R.id.vTop).setOnClickListener(hidePop);
			popupWindowViewLong.findViewById(R.id.vBottom).setOnClickListener(hidePop);

			popupWindowViewLong.findViewById(R.id.tvReName).setOnClickListener(reName);
			popupWindowViewLong.findViewById(R.id.tvShare).setOnClickListener(shareDevice);
			popupWindowViewLong.findViewById(R.id.tvDelete).setOnClickListener(deleteDevice);
		}
		if(m_popupWindowLong==null){
			// The window fills the screen, which is why the edge views around the menu catch taps
			// to close it.
			m_popupWindowLong = new PopupWindow(popupWindowViewLong,LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		}
		m_popupWindowLong.setFocusable(true);//获取焦点 
		m_popupWindowLong.showAtLocation(m_llParent, Gravity.CENTER, 0, 0);
	}
	private void reciverBand() {
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("SOCKET_ON_CONNECTED");
        myIntentFilter.addAction("SOCKET_ON_COLSED");
        myIntentFilter.addAction("BROADCAST_RECVPIPE_STRING_WAN");
        myIntentFilter.addAction("BROADCAST_RECVPIPE_STRING_LAN");
        myIntentFilter.addAction("BROADCAST_RECVPIPE_BYTE_WAN");
        myIntentFilter.addAction("BROADCAST_RECVPIPE_BYTE_LAN");
        myIntentFilter.addAction("UPDATE_PWD");
        myIntentFilter.addAction("DEVICE_STATUS");
        myIntentFilter.addAction("INIT_SERVER_RESULT");
        myIntentFilter.addAction("BACK_SEARCH");
        // 注册广播
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mBroadcastReceiver, myIntentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mBroadcastReceiver, myIntentFilter);
        }
	}

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	
            String action = intent.getAction();
            // Checked apart from the else-if chain below and starts the same timed search as the
            // refresh button.
            if(action.equals("BACK_SEARCH")){
    			loading.show();
    			loading.updateStatusText("正在搜索...");
    			handler.post(findRunnable);
    			handler.sendEmptyMessageDelayed(FIND_STOP, 5000);
            }
            if (action.equals("SOCKET_ON_CONNECTED")) {
                //TCP连接成功
                mHandler.sendEmptyMessage(SOCKET_ON_CONNECTED);
            } else if (action.equals("SOCKET_ON_COLSED")) {
                Message msg = new Message();
                msg.what = SOCKET_ON_COLSED;
                // The msgStr extra travels in msg.obj, but the SOCKET_ON_COLSED case of mHandler
                // does not read it.
                msg.obj = intent.getStringExtra("msgStr");
                mHandler.sendMessage(msg);
            } else if (action.equals("BROADCAST_RECVPIPE_STRING_WAN")
            		||action.equals("BROADCAST_RECVPIPE_STRING_LAN")
            		||action.equals("BROADCAST_RECVPIPE_BYTE_WAN")
            		||action.equals("BROADCAST_RECVPIPE_BYTE_LAN")) {
                //透传数据在此不处理
            }else if(action.equals("UPDATE_PWD")){
            	// Only the in-memory password changes here; no DAO call is made.
            	String mac = intent.getStringExtra("DEVICE_MAC");
            	String pwd = intent.getStringExtra("DEVICE_PWD");
				for(DeviceInfoCache de : deviceList){
					if(de.getMac().equalsIgnoreCase(mac)){
						de.setPwd(pwd);
					}
				}
	            deviceAdapter.updateList(deviceList);
            }else if(action.equals("DEVICE_STATUS")){
            	String mac = intent.getStringExtra("DEVICE_MAC");
            	// A missing status extra gives -1, which the tap handler treats as a pending
            	// request.
            	int status = intent.getIntExtra("DEVICE_STATUS",-1);
				for(DeviceInfoCache de : deviceList){
					if(de.getMac().equalsIgnoreCase(mac)){
						de.setOnLine(status);
					}
				}
				deviceAdapter.updateList(deviceList);
            }else if(action.equals("INIT_SERVER_RESULT")){
            	// Starts the login or registration chain once the server is ready.
            	getUserID();
            }
        }
    };

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SOCKET_ON_CONNECTED:{//Tcp通信连接成功
				// This is the end of the startup chain: getUserID showed the loading dialog, and
				// it is dismissed only once the TCP link is up.
				loading.dismiss();
				Toast.makeText(DeviceListActivity.this, getResources().getString(R.string.lianjie_ok), Toast.LENGTH_SHORT).show();
				initData();
				break;
			}
			case SOCKET_ON_COLSED:{//Tcp 掉线
				for(DeviceInfoCache de : deviceList){
					// Only devices marked online (1) drop to 2 when the link closes; pending,
					// unreachable and other codes stay as they are.
					if(de.getOnLine() == 1){
						de.setOnLine(2);
					}
				}
                deviceAdapter.updateList(deviceList);
				break;
			}
			case -1:{//Tcp 连接失败
				Toast.makeText(DeviceListActivity.this, getResources().getString(R.string.intent_error), Toast.LENGTH_SHORT).show();
				break;
			}
			case 2:{//显示收到的JSON
				JSONObject json = (JSONObject)msg.obj;
				Toast.makeText(DeviceListActivity.this, json.toString(), Toast.LENGTH_SHORT).show();
				break;
			}
            default:
                break;
			}
		}
	};

	GetBindDeviceListListener getBindDeviceListener = new GetBindDeviceListListener() {
		@Override
		public IBinder asBinder() {
			return null;
		}
		@Override
		public void onGetBindDeviceList(List<GDevice> gDeviceList, int code) throws RemoteException {
			// Code 2 schedules another attempt after 1000 ms through handler's 666 case; any other
			// code is treated as a usable list.
			if(code == 2){
				handler.sendEmptyMessageDelayed(666, 1000);
			}else{
				//先删除云端没有，本地有的设备
				for (int i = 0; i < deviceList.size(); i++) {
					boolean isHave = false;
					for (GDevice gDevice : gDeviceList) {
						if(deviceList.get(i).getMac().equalsIgnoreCase(gDevice.getMacAdress())){
							isHave = true;
						}
					}
					if(!isHave){
						deviceList.remove(i);
						i--;
					}
				}
				//先添加云端添加的到本地
	    		DeviceInfoDao mDeviceInfoDao = new DeviceInfoDao(DeviceListActivity.this);
				for (GDevice gDevice : gDeviceList) {
					boolean isHave = false;
					for (DeviceInfoCache device : deviceList) {
						if(device.getMac().equalsIgnoreCase(gDevice.getMacAdress())){
							isHave = true;
						}
					}
					// A cloud device missing locally is stored with the default name, password
					// "888888", TYPE_DEFAULT and code 2, so it joins the state query below.
					if(!isHave){
						DeviceInfoCache newDevice = new DeviceInfoCache("",
    							 getResources().getString(R.string.device),"888888",gDevice.getMacAdress(),"TYPE_DEFAULT");
						mDeviceInfoDao.insertSingleData(newDevice);
						newDevice.setOnLine(2);
						deviceList.add(newDevice);
					}
				}
				mDeviceInfoDao.closeDb();
	            // initData left an adapter over an empty list, so this new adapter is where the
	            // merged list first appears.
	            deviceAdapter = new DeviceAdapter(deviceList,DeviceListActivity.this);
	            m_lvDevice.setAdapter(deviceAdapter);
				List<GDevice> list = new ArrayList<GDevice>();
				// All devices still at 2 (those loaded by initData and those just added) go to -1
				// and into one batched state query that uses each stored password.
				for(DeviceInfoCache de:deviceList){
					if(de.getOnLine() == 2){
						de.setOnLine(-1);
						GDevice device = new GDevice();
						device.setMacAdress(de.getMac());
						device.setDevicePswd(de.getPwd());
						list.add(device);
					}
				}
				if(list.size()>0){
					GlinkAgent.getInstance().queryDeviceState(list, onQueryDeviceStateListener);
                    deviceAdapter.updateList(deviceList);
				}
			}
		}
	};
	QueryDeviceStateListener onQueryDeviceStateListener = new QueryDeviceStateListener() {
		
		@Override
		public IBinder asBinder() {
			return null;
		}
		@Override
		public void onQueryDeviceState(List<GDevice> gDeviceList, int code) throws RemoteException {
			// Code -2 means the whole request failed, so every pending (-1) entry falls back to 2
			// and can be queried again by tapping.
			if(code == -2){
				Toast.makeText(DeviceListActivity.this, getResources().getString(R.string.qingqiu_error), Toast.LENGTH_SHORT).show();
				for(DeviceInfoCache deviceInfoCache : deviceList){
					if(deviceInfoCache.getOnLine() == -1){
						deviceInfoCache.setOnLine(2);
					}
				}
	            deviceAdapter.updateList(deviceList);
			}else{
				for (GDevice gDevice : gDeviceList) {
					Log.e("DeviceListActivity", "QueryDeviceStateListener："+
					    		gDevice.getMacAdress() + "，status：" + gDevice.getDeviceStatus());
					// Returned status maps to the stored code: -1 and 5 give 2 and clear the
					// password in memory and in the database; 1, 3 and 4 keep the status, copy the
					// returned password and save; -2, 0 and 2 only update memory, and -2 also
					// shows a toast. Statuses outside -2..5 leave the entry unchanged.
					switch (gDevice.getDeviceStatus()) {
					case -2:{
						Toast.makeText(DeviceListActivity.this, gDevice.getMacAdress() + 
								getResources().getString(R.string.intent_error), Toast.LENGTH_SHORT).show();
						 for(DeviceInfoCache deviceInfoCache : deviceList){
						    	if(deviceInfoCache.getMac().equalsIgnoreCase(gDevice.getMacAdress())){
						    		deviceInfoCache.setOnLine(2);
						    		deviceInfoCache.setGDevice(gDevice);
						    	}
						 }
						break;
					}
					case -1:{
			    		DeviceInfoDao deviceInfoDao = new DeviceInfoDao(DeviceListActivity.this);
					    for(DeviceInfoCache deviceInfoCache : deviceList){
					    	if(deviceInfoCache.getMac().equalsIgnoreCase(gDevice.getMacAdress())){
					    		deviceInfoCache.setOnLine(2);
					    		deviceInfoCache.setGDevice(gDevice);
					    		deviceInfoCache.setPwd("");
					    		deviceInfoDao.updateData(deviceInfoCache);
					    	}
					    }
				        deviceInfoDao.closeDb();
						break;
					}
					case 0:{
						 for(DeviceInfoCache deviceInfoCache : deviceList){
						    	if(deviceInfoCache.getMac().equalsIgnoreCase(gDevice.getMacAdress())){
						    		deviceInfoCache.setOnLine(0);
						    		deviceInfoCache.setGDevice(gDevice);
						    	}
						 }
					    break;
					}
					case 1:{
						    for(DeviceInfoCache deviceInfoCache : deviceList){
						    	if(deviceInfoCache.getMac().equalsIgnoreCase(gDevice.getMacAdress())){
						    		deviceInfoCache.setOnLine(1);
						    		deviceInfoCache.setGDevice(gDevice);
						    		deviceInfoCache.setPwd(gDevice.getDevicePswd());

						    		//更新本地设备信息
							    	DeviceInfoDao deviceInfoDao = new DeviceInfoDao(DeviceListActivity.this);
							        deviceInfoDao.updateData(deviceInfoCache);
							        deviceInfoDao.closeDb();
						    	}
						    }
						break;
					}
					case 2:{
						 for(DeviceInfoCache deviceInfoCache : deviceList){
						    	if(deviceInfoCache.getMac().equalsIgnoreCase(gDevice.getMacAdress())){
						    		deviceInfoCache.setOnLine(2);
						    		deviceInfoCache.setGDevice(gDevice);
						    	}
						 }
						break;
					}
					case 3:{
					    for(DeviceInfoCache deviceInfoCache : deviceList){
					    	if(deviceInfoCache.getMac().equalsIgnoreCase(gDevice.getMacAdress())){
					    		deviceInfoCache.setOnLine(3);
					    		deviceInfoCache.setGDevice(gDevice);
					    		deviceInfoCache.setPwd(gDevice.getDevicePswd());
					    		
					    		//更新本地设备信息
						    	DeviceInfoDao deviceInfoDao = new DeviceInfoDao(DeviceListActivity.this);
						        deviceInfoDao.updateData(deviceInfoCache);
						        deviceInfoDao.closeDb();
					    	}
					    }
						break;
					}
					case 4:{
					    for(DeviceInfoCache deviceInfoCache : deviceList){
					    	if(deviceInfoCache.getMac().equalsIgnoreCase(gDevice.getMacAdress())){
					    		deviceInfoCache.setOnLine(4);
					    		deviceInfoCache.setGDevice(gDevice);
					    		deviceInfoCache.setPwd(gDevice.getDevicePswd());

					    		//更新本地设备信息
						    	DeviceInfoDao deviceInfoDao = new DeviceInfoDao(DeviceListActivity.this);
						        deviceInfoDao.updateData(deviceInfoCache);
						        deviceInfoDao.closeDb();
					    	}
					    }					
					    break;
					}
					case 5:{
			    		DeviceInfoDao deviceInfoDao = new DeviceInfoDao(DeviceListActivity.this);
					    for(DeviceInfoCache deviceInfoCache : deviceList){
					    	if(deviceInfoCache.getMac().equalsIgnoreCase(gDevice.getMacAdress())){
					    		deviceInfoCache.setOnLine(2);
					    		deviceInfoCache.setGDevice(gDevice);
					    		deviceInfoCache.setPwd("");
						        deviceInfoDao.updateData(deviceInfoCache);
					    	}
					    }
				        deviceInfoDao.closeDb();
						break;
					}
					}
				}
	            deviceAdapter.updateList(deviceList);
			}
		}
	};

	private void initData() {
    	// The database is the source at connect time; every device is reset to 2 before the cloud
    	// list and state queries set real values.
    	DeviceInfoDao mDeviceInfoDao = new DeviceInfoDao(this);
        deviceList = mDeviceInfoDao.queryAllDevice();
        mDeviceInfoDao.closeDb();
		for(int i = 0 ;i<deviceList.size();i++){
			deviceList.get(i).setOnLine(2);
		}
		List<DeviceInfoCache> li = new ArrayList<DeviceInfoCache>();
        // The list view shows an empty adapter until the bound-list callback sets one over the
        // merged list.
        deviceAdapter = new DeviceAdapter(li,DeviceListActivity.this);
        m_lvDevice.setAdapter(deviceAdapter);
        //查询设备列表
        HttpQueryDeviceCount = 0;
		handler.sendEmptyMessage(666);
	}
    SubDeviceListener subDeviceListener = new SubDeviceListener() {
		@Override
		public IBinder asBinder() {
			return null;
		}
		@Override
		public void onSubDevice(String deviceMac, int code,int errorCode) throws RemoteException {
			// On success the MAC is uppercased; if the database has it, each matching entry is
			// deleted and reinserted from memory, and then a state query is sent with password
			// "888888" instead of the stored one.
			if(code == 1){
				String s = deviceMac.toUpperCase();
				// 判断设备是否在数据库中
				DeviceInfoDao deviceInfoDao = new DeviceInfoDao(DeviceListActivity.this);
				if(deviceInfoDao.isDeviceExist(s)) {
					for(int i = 0 ;i<deviceList.size();i++){
						if(deviceList.get(i).getMac().equalsIgnoreCase(s)){
				            deviceInfoDao.deleteData(deviceList.get(i));
				            deviceInfoDao.insertSingleData(deviceList.get(i));
						}
					}
				}
				deviceInfoDao.closeDb();
				List<GDevice> list = new ArrayList<GDevice>();
				GDevice gDevice = new GDevice();
				gDevice.setMacAdress(s);
				gDevice.setDevicePswd("888888");
				list.add(gDevice);
				GlinkAgent.getInstance().queryDeviceState(list, onQueryDeviceStateListener);
			}else{
				for(DeviceInfoCache de : deviceList){
					if(de.getMac().equalsIgnoreCase(deviceMac)){
						// On failure, errorCode 119 gives code 0 and anything else gives 4; both
						// codes send the next tap back to gotoSubDevice.
						if(errorCode == 119){
							de.setOnLine(0);
						}else{
							de.setOnLine(4);
						}
					}
				}
                deviceAdapter.updateList(deviceList);
			}
		}
	};
    private UnBindDeviceListener unBindDeviceListener = new UnBindDeviceListener() {
		@Override
		public IBinder asBinder() {
			return null;
		}
		@Override
		public void onUnBindDevice(String deviceMac, int code) throws RemoteException {
			// On code 1 the database row of selectDevice is deleted and list entries whose MAC
			// equals deviceMac exactly are removed; any other code only shows the request-error
			// toast.
			if(code == 1){
	    		DeviceInfoDao deviceInfoDao = new DeviceInfoDao(DeviceListActivity.this);
		        deviceInfoDao.deleteData(selectDevice);
		        deviceInfoDao.closeDb();

		        for(int i = 0 ;i<deviceList.size();i++){
		        	if(deviceList.get(i).getMac().equals(deviceMac)){
		        		deviceList.remove(i);
		        	}
		        }
                deviceAdapter.updateList(deviceList);
			}else{
				Toast.makeText(DeviceListActivity.this, getResources().getString(R.string.qingqiu_error), Toast.LENGTH_SHORT).show();
			}
		}
	};
    public void addDeviceDialog(){
		AreaAddWindow areaAddDialog = new AreaAddWindow(DeviceListActivity.this,
				R.style.Dialogstyle,getResources().getString(R.string.edit_devicemac), 
				new PeriodListener() {
			    public void cancelListener() {
			   }
			    @Override
				public void refreshListener(String newValue, boolean isDemo) {
			    	// The typed MAC must be exactly 12 characters; it is uppercased, and the demo
			    	// flag from the dialog selects TYPE_DEMO.
			    	if(newValue.length() != 12){
			    		Toast.makeText(DeviceListActivity.this, getResources().getString(R.string.edit_devicemac), Toast.LENGTH_SHORT).show();
			    	}else{
			    		String s = newValue.toUpperCase();
			    		String type = "TYPE_DEFAULT";
			    		if(isDemo){
			    			type = "TYPE_DEMO";
			    		}
	    				DeviceInfoCache deviceInfoCache = new DeviceInfoCache("", 
		    					getResources().getString(R.string.device), "888888", s, type);
	    				// The entry is added to memory as pending but not written to the database
	    				// here; subDeviceListener rewrites only rows that already exist.
	    				deviceInfoCache.setOnLine(-1);
	    				deviceList.add(deviceInfoCache);
	                    deviceAdapter.updateList(deviceList);
						GlinkAgent.getInstance().gotoSubDevice(deviceInfoCache.getMac(), subDeviceListener);
			    	}
			   }
		},"cae494a7a21e");
		areaAddDialog.setCancelable(false);
		areaAddDialog.show();
	}
	
    private void initPopupWindow() {  
		// The popup is built once; the inflated view has not been measured, so its width and
		// height read 0 and the real size comes from setWindowLayoutMode with WRAP_CONTENT.
		if (mPopupWindow == null) {
			View myview = LayoutInflater.from(this).inflate(  
					R.layout.config_popup, null);  
			mPopupWindow = new PopupWindow(myview, myview.getWidth(),  
					myview.getHeight()); 
	       
	          myview.findViewById(R.id.tvModeOne).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(DeviceListActivity.this, SmartLinkActivity.class));
					mPopupWindow.dismiss();
				}
			});
	          myview.findViewById(R.id.tvModeTwo).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					addDeviceDialog();
					mPopupWindow.dismiss();
				}
			});
	          myview.findViewById(R.id.tvModeThree).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(DeviceListActivity.this, AboutUsActivity.class));
					mPopupWindow.dismiss();
				}
			});
	          myview.findViewById(R.id.tvModeBind).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(DeviceListActivity.this, ModeBindActivity.class));
					mPopupWindow.dismiss();
				}
			});
			
			mPopupWindow.setWindowLayoutMode(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			mPopupWindow.setFocusable(true);
			mPopupWindow.setOutsideTouchable(true);
			// A background drawable is set together with outside-touchable so that touches outside
			// close the popup.
			mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
			mPopupWindow.setTouchable(true);
		}
	}
    @Override  
    public boolean dispatchKeyEvent(KeyEvent event) {  
        // Only the key-down half of a back press opens the dialog, so one press shows it once; the
        // event is still passed to super.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK  
                && event.getAction() == KeyEvent.ACTION_DOWN) {  
        	exitAlert();
        }  
        return super.dispatchKeyEvent(event);   
    } 
    //退出程序
    private void exitAlert() {
		ExitAlertDialog.Builder builder = new ExitAlertDialog.Builder(this);
        String alert = getResources().getString(R.string.exit_app);
        builder.setMessage(alert);
        builder.setTitle(getResources().getString(R.string.xitong));
        builder.setPositiveButton(getResources().getString(R.string.queding), 
                new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which){
                        dialog.dismiss();
                    	// The TCP link is stopped before the activity finishes.
                    	GlinkAgent.getInstance().stopTcpConnect();
                        DeviceListActivity.this.finish();
                    }});
        builder.setNegativeButton(getResources().getString(R.string.quxiao),
                new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which){
                        dialog.dismiss();
                    }});
        builder.create().show();
    }
    @Override  
    public void onActivityResult(int requestCode, int resultCode, Intent data){
    	super.onActivityResult(requestCode, resultCode, data);  
		// Only a non-null result intent is handled; the request and result codes are not checked.
		if (data != null) {
			String sData = data.getStringExtra("result");
			// The scanned text must contain the marker text; it is split on '&', field 0 is the
			// MAC and field 3, when present, the type. Example: "aabbccddeeff&p&q&TYPE_DEMO"
			// containing the marker gives MAC AABBCCDDEEFF and type TYPE_DEMO; with three or fewer
			// fields the type stays TYPE_DEFAULT.
			if(sData.indexOf("HiLink") < 0){
				Toast.makeText(this, "请扫描有效二维码", Toast.LENGTH_SHORT).show();
			}else{
				String[] strData = sData.split("&");
				String mac = strData[0];
				String type = "TYPE_DEFAULT";
				if(strData.length > 3){
					type = strData[3];
				}
				mac = mac.toUpperCase();
	    		DeviceInfoDao mDeviceInfoDao = new DeviceInfoDao(this);
	    		boolean isFind = mDeviceInfoDao.isDeviceExist(mac);
	    		// A MAC already in the database only shows a toast; otherwise it is stored, marked
	    		// pending and sent for subscription.
	    		if(isFind){
	    			mDeviceInfoDao.closeDb();
	    			Toast.makeText(this, getResources().getString(R.string.device_haved), Toast.LENGTH_SHORT).show();
	    		}else{
	    			DeviceInfoCache deviceInfoCache = new DeviceInfoCache("", 
	    					getResources().getString(R.string.device), "888888", mac, type);
	                mDeviceInfoDao.insertSingleData(deviceInfoCache);
	                mDeviceInfoDao.closeDb();
	    			deviceInfoCache.setOnLine(-1);
	    			deviceList.add(deviceInfoCache);
                    deviceAdapter.updateList(deviceList);
					GlinkAgent.getInstance().gotoSubDevice(deviceInfoCache.getMac(), subDeviceListener);
	    		}
			}
		}
    }
	private String strUser;
	private TelephonyManager tm;
    /**
     * Chooses the stored password if there is one; otherwise a random one for a new account, or
     * "888888" when an account name is already stored.
     */
    private void getUserID() {
    	loading.show();
    	SharedPreferences sharedPref = getSharedPreferences("MySmartHome",Context.MODE_PRIVATE);
		strUser = sharedPref.getString("SharedPreferencesUser", "");
		// 首次注册用本机随机密码；旧版已存账号、未存密码的仍用"888888"
		String pwd = sharedPref.getString("SharedPreferencesPwd",
				strUser.equals("") ? String.format("%016x", new SecureRandom().nextLong()) : "888888");
	    if(strUser.equals("")){
			tm=(TelephonyManager) DeviceListActivity.this.getSystemService(TELEPHONY_SERVICE);
			// The account name is the last 8 characters of the device id, or of ANDROID_ID when
			// that is null, plus a fixed suffix; for "1234567890ABCDEF" that is "90ABCDEF". The id
			// needs at least 8 characters, or substring throws StringIndexOutOfBoundsException.
			strUser = tm.getDeviceId();
			if(strUser == null){
				strUser = Settings.Secure.getString(DeviceListActivity.this.getContentResolver(), Settings.Secure.ANDROID_ID);
			}
			strUser = strUser.substring(strUser.length()-8)+"@qq.com";
			// The password is saved before registering so later launches reuse it; the user name
			// is saved only after login succeeds.
			sharedPref.edit().putString("SharedPreferencesPwd", pwd).commit();
	    	startRegisterUser(strUser, pwd);
	    }else{
	    	startLogin(strUser, pwd);
	    }
    }
    
	private void startRegisterUser(final String strUser,String pwd) {
		// 创建账号
		GlinkAgent.getInstance().registerUser(strUser, pwd, new RegisterListener() {

			@Override
			public IBinder asBinder() {
				return null;
			}

			@Override
			public void onRegisterUser(MessageEntity msg, int code, String error) throws RemoteException{
				// Code 1, or an error text meaning the user already exists, moves on to login; any
				// other error stops the loading dialog and shows the error.
				if(code == 1){
					startLogin(strUser, pwd);
				}else if(error.equals("用户已存在")){
					startLogin(strUser, pwd);
				}else{
					loading.dismiss();
					Toast.makeText(DeviceListActivity.this, error, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	private void startLogin(final String strUser, final String pwd) {
		// 用戶登錄
		GlinkAgent.getInstance().loginUser(strUser, pwd, new LoginListener() {
			@Override
			public IBinder asBinder() {
				return null;
			}
			@Override
			public void onLoginUser(MessageEntity messageEntity, int code, String error) throws RemoteException {
				if (code == 2) {
					// An error meaning the user does not exist sends the flow back to
					// registration; other code-2 errors end the chain with a toast.
					if(error.equals("用户不存在")){
						startRegisterUser(strUser, pwd);
					}else{
						Log.e("", "HTTP，登录接口，访问异常："+error);
						loading.dismiss();
						Toast.makeText(DeviceListActivity.this, "HTTP，登录接口，访问异常："+error, Toast.LENGTH_SHORT).show();
					}
				}else{
					// Any code other than 2 counts as success: the user name is saved, handed to
					// GlinkTcpService and the TCP connection starts; the loading dialog stays
					// until SOCKET_ON_CONNECTED dismisses it.
					SharedPreferences sharedPref = getSharedPreferences("MySmartHome",Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sharedPref.edit();
				    editor.putString("SharedPreferencesUser", strUser);
				    editor.commit();
				    GlinkTcpService.strLoginUser = strUser;
		            Toast.makeText(DeviceListActivity.this, "HTTP登录成功！", Toast.LENGTH_SHORT).show();
		            GlinkAgent.getInstance().startTcpConnect();
				}
			}
        });
    }
	@Override
	protected void onDestroy() {
		super.onDestroy();
        // Matches the registration in reciverBand called from onCreate.
        unregisterReceiver(mBroadcastReceiver);
   }
}
