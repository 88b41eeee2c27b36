/*
 * Shows one device's three lights with buttons to switch them, and for one fixed device MAC it
 * also shows a live camera preview. Button taps send fixed hex commands through GlinkAgent; pipe
 * data comes back as broadcasts, is joined into 40-character frames by getData, and updates the
 * light images and their Boolean tags. For the camera, initVideoParam gets the CFile, CameraMgr
 * and Net singletons, and initPlayCamera reuses or creates a Net object, starts the FFmpeg decoder
 * and adds a PlayerView. Net and FFmpeg post to handler, which redraws the view or passes status
 * records to cameraStatus. cameraStatus posts to playHandler, which starts the PlayerView polling
 * thread once the camera reports it can stream; onDestroy clears threadRun to end that loop.
 */
package com.example.Study;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.example.Study.data.DeviceInfoCache;
import com.example.Study.data.Video;
import com.example.Study.interFace.MessageEntity;
import com.example.Study.service.GlinkAgent;
import com.example.Study.view.LoadingDialog;
import com.example.gicisky.HLKStudy.R;

import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.GregorianCalendar;

import www.glinkwin.com.netcamera.CFile;
import www.glinkwin.com.netcamera.CameraMgr;
import www.glinkwin.com.netcamera.FFmpeg;
import www.glinkwin.com.netcamera.Net;

public class ControlLightActivity extends BaseActivity implements View.OnClickListener {
	private ImageView m_imgLeft, m_imgOne, m_imgTwo, m_imgThree;
	private TextView m_tvName, m_tvState, m_tvAllClose, m_tvAllOpen;
	private DeviceInfoCache newDevice;
	/**
	 * Set to 1, 2 or 3 by the light buttons in onClick.
	 */
	private int controlNumber = -1;
	private LinearLayout m_llParent;

	private Context context;
	//视频配置
	private LoadingDialog loading = null;
	/**
	 * Holds the preview camera's name, id, password and status text; cameraStatus rewrites the
	 * status on each status record.
	 */
	private Video video = new Video();
	/**
	 * Matched against the ids stored in CameraMgr to choose selectedIndex, and used to look up an
	 * existing Net object.
	 */
	private String CAM_ID = "Z0VYUWE39I0003K2";
	private int video_fps = 12;
	/**
	 * Passed to CameraMgr.getInstance and built into every SharedPreferences key in
	 * getSetVideoSeting.
	 */
	private String nameSN = "123";
	private int vga_mode = 0;
	private boolean isRoate = false;
	private boolean isSound = false;
	/**
	 * Time of the last view adjustment sent from onTouchEvent; used to allow at most one
	 * adjustment per 100 ms.
	 */
	private long touchSpeedTimes = 0;
	private CameraMgr camMgr;
	private Net net = null;
	private FFmpeg ff;
	private CFile cfile;

	private int videoMode;

	private PlayerView playerView;
	private float touchX, touchY; // 触摸屏幕
	private RelativeLayout rlvideo;
	/**
	 * Handle from Net; 0 means Net has no object for CAM_ID yet. playHandler overwrites it with
	 * the object carried in the status message.
	 */
	private int camObj;
	/**
	 * Shared by the UI thread and the PlayerView thread; the polling loop in run keeps going while
	 * this is true.
	 */
	private boolean threadRun;
	private int clienth;
	private int clientw;
	/**
	 * Stays 0 when no stored camera id matches CAM_ID.
	 */
	int selectedIndex = 0; /* 当前选择摄像头 */
	private boolean objexist = false;
	private CameraSet mCameraSet = null;
	private int PLAY_MODE = 1;
	/**
	 * With a value above 1, run skips the whole alarm section.
	 */
	private int objGroup = 1;
	private boolean photoFlash = false;
	/**
	 * These four are copied from the decoder on each pass of the PlayerView polling loop.
	 */
	private int minCloudTimes;
	private int maxCloudTimes;
	private int cloudTimes;
	private int playTimes;
	String savedCID;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_control_light);
		context = this;
		reciverBand();
		loading = new LoadingDialog(this, R.style.LoadingDialogStyle);
		rlvideo = findViewById(R.id.viewVideo); //视频预览控件
		m_llParent = findViewById(R.id.llParent);
		m_tvName = findViewById(R.id.tvName);
		m_tvState = findViewById(R.id.tvState);
		m_tvAllClose = findViewById(R.id.tvAllClose);
		m_tvAllOpen = findViewById(R.id.tvAllOpen);
		m_imgLeft = findViewById(R.id.img_left);
		m_imgOne = findViewById(R.id.imgLightOne);
		m_imgTwo = findViewById(R.id.imgLightTwo);
		m_imgThree = findViewById(R.id.imgLightThree);
		// The activity must be started with a DeviceInfoCache under "device"; the next line
		// dereferences it directly.
		newDevice = (DeviceInfoCache) getIntent().getSerializableExtra("device");
		m_tvName.setText(newDevice.getName() + "(" + newDevice.getMac() + ")");
		// A tag of true means the light is shown as on. onClick reads the tags; only getData and
		// AnalysisData change them.
		m_imgOne.setTag(false);
		m_imgTwo.setTag(false);
		m_imgThree.setTag(false);
		m_imgLeft.setOnClickListener(this);
		m_tvAllClose.setOnClickListener(this);
		m_tvAllOpen.setOnClickListener(this);
		m_imgOne.setOnClickListener(this);
		m_imgTwo.setOnClickListener(this);
		m_imgThree.setOnClickListener(this);
		// Sends a fixed pipe command as soon as the screen opens. Any pipe data that comes back
		// reaches getData through mBroadcastReceiver.
		MessageEntity msg = new MessageEntity("aa01000200010200020200ff0000ff000064ebbb", "000000", newDevice.getMac());
		GlinkAgent.getInstance().sendPipeData(newDevice.getGDevice(), msg, null);
		//视频预览参数设置
		DisplayMetrics dm = new DisplayMetrics();
		this. getWindowManager().getDefaultDisplay().getMetrics(dm);
		clientw = dm.widthPixels;
		clienth = dm.heightPixels;
		// The camera is set up only for this one MAC. For every other device rlvideo stays empty,
		// and camMgr, net and ff stay null.
		if (newDevice.getMac().equalsIgnoreCase("20f41b16aefc")){
			//初始化摄像头数据
			initVideoParam();
			//初始化摄像头相关参数
			video.setName("摄像头");
			video.setCamId(CAM_ID);
			video.setPassword("12345678");
			video.setStatus("未连接");
			//添加预览的摄像头信息
			getSetVideoSeting(false, CAM_ID);
			camMgr.CameraAdd(video.getName(), video.getCamId(), video.getPassword());
			loading.show();
			loading.updateStatusText("获取图像...");
			//初始化预览视频
			initPlayCamera(video);

		}

	}

	// 获取摄像头信息
	public void getSetVideoSeting(boolean set, String cameraId) {
		// Each key is a prefix, then nameSN, then "_" and the camera id; for example, "FPS" +
		// "123" + "_" + id.
		SharedPreferences cidset = context.getSharedPreferences("VIDEOSETING", context.MODE_PRIVATE);
		if (set == false) {
			// When nothing is saved, the defaults apply: video_fps becomes 0 and replaces its
			// initial 12, vga_mode becomes 0, and both flags become false.
			video_fps = cidset.getInt("FPS" + nameSN + "_" + cameraId, 0);
			vga_mode = cidset.getInt("VGA" + nameSN + "_" + cameraId, 0);
			isRoate = cidset.getBoolean("ROATE" + nameSN + "_" + cameraId, false);
			isSound = cidset.getBoolean("SOUND" + nameSN + "_" + cameraId, false);

		} else {
			SharedPreferences.Editor edit = cidset.edit();
			edit.putInt("FPS" + nameSN + "_" + cameraId, video_fps);
			edit.putInt("VGA" + nameSN + "_" + cameraId, vga_mode);
			edit.putBoolean("ROATE" + nameSN + "_" + cameraId, isRoate);
			edit.putBoolean("SOUND" + nameSN + "_" + cameraId, isSound);
			// commit writes synchronously on the calling thread.
			edit.commit();
		}
		Log.e("ControlLightActivity", "****isRoate****" + isRoate);
	}
	private void initVideoParam() {
		// If a SocketException is thrown, only the stack trace is printed, and the rest of the try
		// block is skipped; for example, setActivity is not called if netInit throws.
		try {
			cfile = CFile.getInstance();
			camMgr = CameraMgr.getInstance(this, nameSN);
			net = Net.getInstance();
			net.netInit(this);
			net.setActivity(handler);
		} catch (SocketException e) {
			e.printStackTrace();
		}
	}
	// 播放预览
	public void initPlayCamera(Video baseVideo) {
		// 判断传递的cid与已保存cid是否一致
		for (int i = 0; i < camMgr.CameraNumber(); i++) {
			// Linear scan; the first stored id equal to CAM_ID wins. With no match, selectedIndex
			// keeps its previous value.
			savedCID = camMgr.CameraCid(i);
			Log.e("******", "---savedCID---" + savedCID);
			if (savedCID.equals(CAM_ID)) {
				selectedIndex = i;
				break;
			}
		}
		// A nonzero handle means Net already holds an object for this id and it is reused.
		// Otherwise a new object is built from CameraMgr's entry at selectedIndex and started.
		camObj = net.CObjGet(CAM_ID);
		if (camObj != 0) {
			objexist = true;
		}
		if (objexist == false) {
			camObj = net.CObjNew(camMgr.CObjGet(selectedIndex));
			net.CObjRuning(camObj);
		}
		net.CObjUpdateSts(camObj);
		Log.e("***clienth*****", "--clienth--" + clienth);
		// The FFmpeg instance must exist before PlayerView is built, because the PlayerView
		// constructor calls viewNewSize, which reads ff.bitmap.
		ff = new FFmpeg(camObj, selectedIndex);
		ff.setActivity(handler);
		// mCameraSet must exist before the first onDraw, which reads its rotate field. That field
		// stays 0 until readSet runs at the end of this method.
		mCameraSet = new CameraSet(selectedIndex);
		videoMode = PLAY_MODE;
		playerView = new PlayerView(context, selectedIndex, objGroup);
		rlvideo.addView(playerView);
		ff.DecoderStart();
		mCameraSet.readSet();
	}
	/**
	 * The outer check passes whenever at least one camera is registered. A
	 * linksts with no case leaves strmsg null, and then no message is posted.
	 */
	private void cameraStatus(int linksts, int devsts, int remoteport, int obj) {
		String strmsg = null;
		int cnt = camMgr.CameraNumber();
			if (cnt != 0) {
				switch (linksts) {
					case Net.LKSTS_IDLE:
						strmsg = "未连接";
						break;
					case Net.LKSTS_LINKING:
						// While linking, a value above 240 from the record's offset-16 field is
						// shown as offline instead of connecting.
						if (remoteport>240)
							strmsg = "离线";
						else
							strmsg = "正在连接";
						break;
					case Net.LKSTS_P2P_LINKING:
						strmsg = "正在连接";
						break;
					case Net.LKSTS_P2P_IDFING:
						strmsg = "在线:身份验证中";
						break;
				}
				// From IDFOK upward the devsts bits are checked in a fixed priority: busy, then
				// card missing, then time not synced, then file-system error, then ready. For
				// example, CARD_IN set but SYNC_TIMES clear gives the time-sync message.
				if (linksts >= Net.LKSTS_P2P_IDFOK) {
					if ((devsts & Net.HOST_STAUS_NET_BUSY) == Net.HOST_STAUS_NET_BUSY)
						strmsg = "在线:占线";
					else if ((devsts & Net.HOST_STAUS_CARD_IN) != Net.HOST_STAUS_CARD_IN)
						strmsg = "在线:无内存卡";
					else if ((devsts & Net.HOST_STAUS_SYNC_TIMES) != Net.HOST_STAUS_SYNC_TIMES)
						strmsg = "在线:长按可同步本机时间";
					else if ((devsts & Net.HOST_STAUS_FS_OK) != Net.HOST_STAUS_FS_OK)
						strmsg = "在线:内存卡错误";
					else
						strmsg = "在线:可视频";
				}
				if (strmsg != null && video != null) {
					Log.e("*****strmsg****", "当前连接的状态 ：" + strmsg);
					video.setStatus(strmsg);
					// Only the ready state posts what=1 with the object handle, which can start
					// playback. Every other state posts what=2, which playHandler only logs.
					if (strmsg.contains("在线:可视频")) {
						Message message = new Message();
						message.obj = obj;
						message.what = 1;
						playHandler.sendMessage(message);
					}else {
						Message message = new Message();
						message.what = 2;
						playHandler.sendMessage(message);

					}
				}		
			}
		
	}
	// 接收视频库回调的消息
	Handler handler = new Handler() {
		long seconds = 0;
		GregorianCalendar gc = new GregorianCalendar();
		SimpleDateFormat ft = new SimpleDateFormat("  HH:mm:ss \nyyyy-MM-dd");

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_GETSTS:
					playerView.postInvalidate();
					break;
				case MSG_BITMAP:
					playerView.postInvalidate();
					break;
				// A new JPEG frame may change the bitmap size, so the scale is recomputed as well
				// as redrawn.
				case MSG_PLAY_JPEG_DATA:
					playerView.postInvalidate();
					playerView.viewNewSize();
					break;
				case MSG_CAM_STS: {
					// 状态数据：0 类型，4 对象，8 连接状态，12 设备状态，16 登录时间
					byte[] msgbyte = msg.getData().getByteArray(String.format("%x", msg.arg1));
					if (Net.byteArrayToInt(msgbyte, 0) != 1) {
						cameraStatus(Net.byteArrayToInt(msgbyte, 8), Net.byteArrayToInt(msgbyte, 12),
								Net.byteArrayToInt(msgbyte, 16), Net.byteArrayToInt(msgbyte, 4));
					}
					break;
				}
			}
		}
	};
	// 设备连接状态改变后回调
	Handler playHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					// The loading dialog closes and the polling thread starts only if CObjCmd
					// returns 1 for this object.
					camObj = (Integer) msg.obj;
					if (net.CObjCmd(camObj, 1) == 1) {
						loading.dismiss();
						Log.e("ControlLightActivity", "===========开始播放=====");
						playerView.play(videoMode);
					}

					break;
				case 2:
					Log.e("ControlLightActivity", "连接状态：：："+video.getStatus());
					break;
			}
		}


	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (CAM_ID != null) {
			// The DOWN position is the anchor from which each MOVE delta is measured.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				this.touchX = event.getX();
				this.touchY = event.getY();
			}
			if (event.getAction() == MotionEvent.ACTION_UP) {
				float nowtouchY = event.getY();
				int loc[] = new int[2];
				if (nowtouchY + 150 > loc[1]) {
				}
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				float nowtouchX = event.getX();
				float nowtouchY = event.getY();
				float movx, movy;
				movx = nowtouchX - this.touchX;
				movy = nowtouchY - this.touchY;
				// 有摄像头时，滑动超过阈值且距上次调整超过100ms时，调整摄像头视角
				if (net != null && ((Math.abs(movx) > 5.0) || (Math.abs(movy) > 5.0))
						&& (System.currentTimeMillis() - touchSpeedTimes) > 100) {
					Log.i("videoview ", String.format("mov:%d", (int) movx));
					// Only the larger axis is sent, and it is negated. For example, moving from
					// x=100 to x=130 while y changes by 10 gives movx = 30 and sends
					// CObjAdjView(camObj, -30, 0). The anchor then moves to the current point, so
					// the next delta is relative.
					if (Math.abs(movx) > Math.abs(movy))
						net.CObjAdjView(camObj, (int) -movx, 0);
					else
						net.CObjAdjView(camObj, 0, (int) -movy);				
					this.touchX = nowtouchX;
					this.touchY = nowtouchY;
					touchSpeedTimes = System.currentTimeMillis();
				}
			}
			return super.onTouchEvent(event);
		}
		return false;
	}

	/*播放器view*/
	class PlayerView extends View implements Runnable {
		/**
		 * clientw and clienth here shadow the activity's fields of the same names.
		 */
		private int rotate;
		private float scalew, scaleh;
		private int x, y;
		private int w, h;
		int video_w, video_h, screenw, screenh;
		private int clientw;
		private int clienth;
		private int cloudPlayPos;

		private int playerid;
		private Paint p = new Paint();

		private Thread thread;
		private int grps;
		private int photoFlashCnt = 0;

		public PlayerView(Context context, int id, int group) {
			super(context);
			playerid = id;
			grps = group;
			viewNewSize();
			p.setAntiAlias(true);

		}

		@SuppressWarnings("deprecation")
		public void viewNewSize() {
			/* 获取窗口尺寸 */
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			clientw = dm.widthPixels;
			clienth = dm.heightPixels;
			if (ff.bitmap != null) {
				video_w = ff.bitmap.getWidth();
				video_h = ff.bitmap.getHeight();
			} else {
				video_w = 320;
				video_h = 240;
			}
			if (((float) clientw / clienth) < ((float) video_w / video_h)) {
				scaleh = scalew = (clientw / (float) video_w);
			} else {
				scalew = scaleh = (clienth / (float) video_h);
			}
			x = (int) (((clientw - video_w * scalew) / 2.0f) / scalew);
			y = (int) (((clienth - video_h * scaleh) / 2.0f) / scaleh);
			y = 10;
		}

		public void setContext(VideoView Activity) {
		}

		/* 播放视频 */
		public void play(int mode) {
			// Each call starts a new thread running the loop in run, which lasts until threadRun
			// is cleared.
			threadRun = true;
			thread = new Thread(this);
			thread.start();
		}

		@Override
		public void onDraw(Canvas canvas)
		{
			super.onDraw(canvas);
			// Nothing is drawn while the decoder has no bitmap.
			if (ff.bitmap == null)
				return;
			// The scale is applied first, so the 180-degree rotation below uses the bitmap's own
			// center in unscaled coordinates.
			canvas.scale(scalew, scaleh);
			if(mCameraSet.rotate==1)
			{
				canvas.rotate(180,ff.bitmap.getWidth()/2,ff.bitmap.getHeight()/2);
			}
			canvas.drawBitmap(ff.bitmap, 0, 0, p);
			canvas.save();
		}


		@Override
		public void run() {
			// Polls about every 500 ms and posts to handler only when a decoder value has changed
			// since the last pass.
			int oldcldt=0, oldplaytimes = 0;
			int alarmsecond = 10;
			int alarmok = 0;
			while (threadRun) {
				// While photoFlash is set, the first three passes only redraw and skip the sleep.
				// After that the flag and counter are reset and MSG_PHOTO is posted.
				if (photoFlash) {
					photoFlashCnt++;
					if (photoFlashCnt <= 3) {
						playerView.postInvalidate();
						continue;
					} else {
						photoFlashCnt = 0;
						photoFlash = false;
					}
					handler.sendMessage(handler.obtainMessage(MSG_PHOTO));
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				minCloudTimes = ff.minCloudTimes;
				maxCloudTimes = ff.maxCloudTimes;
				playTimes = ff.playTimes;
				// cloudTimes is updated only when the range is positive. For example, max 1000 and
				// min 400 give (1000-400)/10 = 60. Otherwise it keeps its last value.
				if(maxCloudTimes > minCloudTimes)
					cloudTimes = (maxCloudTimes - minCloudTimes)/10;
				if (null != handler) {
					if (cloudTimes != oldcldt) {
						oldcldt = cloudTimes;
						if(cloudTimes > 0) {
						}
						if(cloudPlayPos == 0&&cloudTimes>0) {
						}
						Message message = new Message();
						message.what = 4;
						handler.sendMessage(message);
					}
					if (oldplaytimes != playTimes) {
						oldplaytimes = playTimes;
						Message msg = new Message();
						msg.what = 6;
						msg.arg1 = playTimes;
						handler.sendMessage(msg);
					}
				}
				if ((objGroup > 1) || (Net.alarmEnable() != 1))
					continue;
				// alarmok limits MSG_ALARM_PARAM to once for each thread.
				if ((Net.alarmCnt > 0) && (alarmok == 0)) {
					alarmok = 1;
					Message msg = new Message();
					msg.what = MSG_ALARM_PARAM;
					msg.arg1 = 1;
					handler.sendMessage(msg);										
				}
				// 报警获取间隔
				alarmsecond--;
				if ((alarmsecond > 0) && ((alarmsecond & 0x03) == 0x03)) {
					// The loop runs objGroup times but checks the same camidx and fetches for the
					// same camObj on every pass.
					for (int i = 0; i < objGroup; i++) {
						if(camMgr.CameraAlarmEn(mCameraSet.camidx) == 1)
							net.CObjGetAlarmList(camObj);
					}
				}
				if (alarmsecond < -20)
					alarmsecond = 4;
			}
		}
	}
	/** 摄像头设置 **/
	public class CameraSet {
		/**
		 * Mirrors CameraMgr's six-int video setting array in this index order: quality, fps,
		 * video_mode, rotate, mt, mtcnt.
		 */
		int fps;
		int quality;
		int video_mode;
		int rotate;
		int mt;
		int mtcnt;
		public int camidx;
		int param[] = new int[6];

		CameraSet(int idx) {
			camidx = idx;
			Log.e("ControlLightActivity", "|+++++camidx+++++" + camidx);
		}

		public void readSet() {
			camMgr.CameraGetVideoSet(camidx, param);
			Log.e("ControlLightActivity", "****readSet****" + Arrays.toString(param) + "------camidx----" + camidx);
			quality = param[0];
			fps = param[1];
			video_mode = param[2];
			rotate = param[3];
			mt = param[4];
			mtcnt = param[5];
		}

		/**
		 * Writes the fields into param and then reads the stored values back into param for the
		 * log. The fields themselves are not refreshed from that read-back.
		 */
		public void wirteSet() {
			param[0] = quality;
			param[1] = fps;
			param[2] = video_mode;
			param[3] = rotate;
			param[4] = mt;
			param[5] = mtcnt;
			camMgr.CameraSetVideoSet(camidx, param);
			Log.e("ControlLightActivity", "****wirteSet****" + Arrays.toString(param) + "------camidx----" + camidx);
			camMgr.CameraGetVideoSet(camidx, param);
			Log.e("ControlLightActivity", "****wirteSet**readSet**" + Arrays.toString(param) + "------camidx----" + camidx);

		}
	}


	/**
	 * The what codes that handler switches on, plus MSG_PHOTO and MSG_ALARM_PARAM, which run posts
	 * but handler has no case for.
	 */
	private static final int MSG_CAM_STS = 0x98;
	private static final int MSG_GETSTS = 0x02;
	private static final int MSG_BITMAP = 0x03;
	private static final int MSG_PLAY_JPEG_DATA = 9;
	private static final int MSG_PHOTO = 0x07;
	private static final int MSG_ALARM_PARAM = 0x80;
	// 广播接收者，收到广播后进行相应的操作
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// 收到连接成功的消息
			if (action.equals("SOCKET_ON_CONNECTED")) {
				// 收到断开连接的消息
			} else if (action.equals("SOCKET_ON_COLSED")) {
				m_tvState.setText("离线");
				// 收到UDP数据的消息
			} else if (action.equals("BROADCAST_RECVPIPE_STRING_WAN")) {
				// Spaces are removed before framing. Only data from this screen's device MAC is
				// buffered.
				String result_data = intent.getStringExtra("result_data");
				String result_mac = intent.getStringExtra("result_mac");
				result_data = result_data.replace(" ", "");
				if(result_mac.equalsIgnoreCase(newDevice.getMac())) {
					getData(result_data);
				}
			} else if (action.equals("BROADCAST_RECVPIPE_STRING_LAN")) {
			} else if (action.equals("BROADCAST_RECVPIPE_BYTE_WAN")) {
			} else if (action.equals("BROADCAST_RECVPIPE_BYTE_LAN")) {
				// 用来监听设备状态(在线、离线)
			} else if (action.equals("DEVICE_STATUS")) {
				String device_mac = intent.getStringExtra("DEVICE_MAC");
				if (device_mac.equalsIgnoreCase(newDevice.getMac())) {
					// A missing extra defaults to 2 and is shown as offline; only 1 shows online.
					int status = intent.getIntExtra("DEVICE_STATUS", 2);
					if (status == 1) {
						m_tvState.setText("在线");
					} else {
						m_tvState.setText("离线");
					}
				}
			}
		}
	};
	/**
	 * Hex characters received but not yet used up by getData; kept across broadcasts so a frame
	 * split over two broadcasts can be joined.
	 */
	private String oldData = "";
	//动态注册广播
	private void reciverBand() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("SOCKET_ON_CONNECTED");
		myIntentFilter.addAction("SOCKET_ON_COLSED");
		myIntentFilter.addAction("BROADCAST_RECVPIPE_STRING_WAN");
		myIntentFilter.addAction("BROADCAST_RECVPIPE_STRING_LAN");
		myIntentFilter.addAction("BROADCAST_RECVPIPE_BYTE_WAN");
		myIntentFilter.addAction("BROADCAST_RECVPIPE_BYTE_LAN");
		myIntentFilter.addAction("DEVICE_STATUS");
		// From Android 13 a runtime receiver must declare whether it is exported.
		// RECEIVER_NOT_EXPORTED accepts broadcasts only from this app and the system.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mBroadcastReceiver, myIntentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mBroadcastReceiver, myIntentFilter);
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 离开时停止播放轮询线程并注销广播
		threadRun = false;
		unregisterReceiver(mBroadcastReceiver);
	}
	//按钮点击事件
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.img_left:
				finish();
				break;
			case R.id.tvAllClose://全关
				MessageEntity msg = new MessageEntity("aa01000101010101020101000000000000646ebb", "000000", newDevice.getMac());
				GlinkAgent.getInstance().sendPipeData(newDevice.getGDevice(), msg, null);
				break;
			case R.id.tvAllOpen://全开
				MessageEntity msg1 = new MessageEntity("aa01000100010100020100000000000000646bbb", "000000", newDevice.getMac());
				GlinkAgent.getInstance().sendPipeData(newDevice.getGDevice(), msg1, null);
				break;
			case R.id.imgLightOne://第一灯开关
				controlNumber = 1;
				// The tag decides which of the two fixed commands is sent. The tag and image
				// change only when a matching frame comes back through getData.
				if ((boolean) m_imgOne.getTag()) {
					MessageEntity msg2 = new MessageEntity("aa01000101ff0000ff0000ff0000ff000064f4bb", "000000", newDevice.getMac());
					GlinkAgent.getInstance().sendPipeData(newDevice.getGDevice(), msg2, null);
				} else {
					MessageEntity msg2 = new MessageEntity("aa01000100ff0000ff0000ff0000ff000064f5bb", "000000", newDevice.getMac());
					GlinkAgent.getInstance().sendPipeData(newDevice.getGDevice(), msg2, null);
				}
				break;
			case R.id.imgLightTwo://第二灯开关
				controlNumber = 2;
				if ((boolean) m_imgTwo.getTag()) {
					MessageEntity msg2 = new MessageEntity("aa01010101ff0000ff0000ff0000ff000064f3bb", "000000", newDevice.getMac());
					GlinkAgent.getInstance().sendPipeData(newDevice.getGDevice(), msg2, null);
				} else {
					MessageEntity msg2 = new MessageEntity("aa01010100ff0000ff0000ff0000ff000064f4bb", "000000", newDevice.getMac());
					GlinkAgent.getInstance().sendPipeData(newDevice.getGDevice(), msg2, null);
				}
				break;
			case R.id.imgLightThree://第三灯开关
				controlNumber = 3;
				if ((boolean) m_imgThree.getTag()){
					MessageEntity msg2 = new MessageEntity("aa01020101ff0000ff0000ff0000ff000064f2bb", "000000", newDevice.getMac());
					GlinkAgent.getInstance().sendPipeData(newDevice.getGDevice(), msg2, null);
				} else {
					MessageEntity msg2 = new MessageEntity("aa01020100ff0000ff0000ff0000ff000064f3bb", "000000", newDevice.getMac());
					GlinkAgent.getInstance().sendPipeData(newDevice.getGDevice(), msg2, null);
					break;
				}
		}
	}
	//黏包的处理：将这边的数据进行处理
	private void getData(String nowData) {
		// The new data is appended to what is left over, so a partial frame from an earlier
		// broadcast is completed here.
		oldData = oldData + nowData;
		String data = "";
		// Walks the buffer one byte (two hex characters) at a time, adding each byte to data until
		// a frame ends or the start is thrown away.
		for (int i = 0; i < (oldData.length() / 2); i++) {
			data = data + oldData.substring((i * 2), (i + 1) * 2);
			// A frame is complete when the current byte is "DD", data starts with "CC", and data
			// holds 40 characters (20 bytes). These checks are case-sensitive, so only uppercase
			// frames are found, while the matches below ignore case.
			if ((oldData.substring((i * 2), (i + 1) * 2).equals("DD")) && data.substring(0, 2).equals("CC") && data.length() == 40) {
				Log.e("完整数据", "完整数据：：："+data);
				// Six fixed frames set one light directly. Any other complete frame goes to
				// AnalysisData.
				if (data.equalsIgnoreCase("cc01000101ff0100ff0100ffffffffffff6400dd")) {
					m_imgOne.setImageResource(R.drawable.define_close);
					m_imgOne.setTag(false);
				} else if (data.equalsIgnoreCase("cc01000100ff0100ff0100ffffffffffff6400dd")) {
					m_imgOne.setImageResource(R.drawable.define_open);
					m_imgOne.setTag(true);
				} else if (data.equalsIgnoreCase("cc01010101ff0100ff0100ffffffffffff6400dd")) {
					m_imgTwo.setImageResource(R.drawable.define_close);
					m_imgTwo.setTag(false);
				} else if (data.equalsIgnoreCase("cc01010100ff0100ff0100ffffffffffff6400dd")) {
					m_imgTwo.setImageResource(R.drawable.define_open);
					m_imgTwo.setTag(true);
				} else if (data.equalsIgnoreCase("cc01020101ff0100ff0100ffffffffffff6400dd")) {
					m_imgThree.setImageResource(R.drawable.define_close);
					m_imgThree.setTag(false);
				} else if (data.equalsIgnoreCase("cc01020100ff0100ff0100ffffffffffff6400dd")) {
					m_imgThree.setImageResource(R.drawable.define_open);
					m_imgThree.setTag(true);
				} else {
					AnalysisData(data);
				}
				data = "";
				// Drops everything up to and including the frame's "DD" byte, so a partial frame
				// that follows is kept for the next call; the scan starts again at the next frame.
				oldData = oldData.substring((i + 1) * 2);
				i = -1;
			} else if (!data.startsWith("CC") || data.length() == 40) {
				// 不是帧头，或20字节内没有完整帧：丢掉第一个字节，从下一字节重新找帧头
				data = "";
				// For example, with "00CC..." the first byte "00" is not a header and is dropped,
				// and the scan restarts at "CC". A trailing partial frame, or a lone odd
				// character, stays in oldData.
				oldData = oldData.substring(2);
				i = -1;
			}
		}
	}
	/**
	 * Acts only on frames whose second byte (characters 2 to 4) is "01". It reads three 3-byte
	 * groups at characters 4-10, 10-16 and 16-22, one for each light.
	 */
	private void AnalysisData(String goodData) {
		if (goodData.substring(2, 4).equals("01")) {
			String lingOne = goodData.substring(4, 10);
			String lingTwo = goodData.substring(10, 16);
			String lingThree = goodData.substring(16, 22);
			// A group whose first byte is uppercase "FF" leaves that light unchanged. Otherwise a
			// last byte of "00" shows it on with tag true, and any other value shows it off with
			// tag false. For example, "000100" is shown as on.
			if (!lingOne.substring(0, 2).equals("FF")) {
				if (lingOne.substring(lingOne.length() - 2).equals("00")) {
					m_imgOne.setImageResource(R.drawable.define_open);
					m_imgOne.setTag(true);
				} else {
					m_imgOne.setImageResource(R.drawable.define_close);
					m_imgOne.setTag(false);
				}
			}
			if (!lingTwo.substring(0, 2).equals("FF")) {
				if (lingTwo.substring(lingTwo.length() - 2).equals("00")) {
					m_imgTwo.setImageResource(R.drawable.define_open);
					m_imgTwo.setTag(true);
				} else {
					m_imgTwo.setImageResource(R.drawable.define_close);
					m_imgTwo.setTag(false);
				}
			}
			if (!lingThree.substring(0, 2).equals("FF")) {
				if (lingThree.substring(lingThree.length() - 2).equals("00")) {
					m_imgThree.setImageResource(R.drawable.define_open);
					m_imgThree.setTag(true);
				} else {
					m_imgThree.setImageResource(R.drawable.define_close);
					m_imgThree.setTag(false);
				}
			}
		}
	}
}
