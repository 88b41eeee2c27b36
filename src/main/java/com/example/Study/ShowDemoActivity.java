/*
 * Drives a four-page control screen for one device received as the "device" extra: a power switch
 * with temperature, humidity and light readings, an RGB light with brightness, an infrared
 * obstacle alarm, and a forward/reverse/stop motor with speed. Every command is a 24-hex-character
 * frame starting "aa" and ending "bb", which SendData passes to GlinkAgent only while the device's
 * online flag is 1. Replies arrive as broadcasts and are rebuilt into 24-character frames starting
 * "cc" and ending "dd". dataAnalysis routes each frame by its type byte to update the views. A
 * repeating handler message polls environment data every 3 seconds, and the `stop` and `zanting`
 * flags, changed by broadcasts and clicks, decide which controls send.
 */
package com.example.Study;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.example.Study.adapter.MyPagerAdapter;
import com.example.Study.data.DeviceInfoCache;
import com.example.Study.interFace.MessageEntity;
import com.example.Study.interFace.SendPipeListener;
import com.example.Study.service.GlinkAgent;
import com.example.Study.view.ColorPickerView;
import com.example.Study.view.NoScrollViewPager;
import com.example.gicisky.HLKStudy.R;

import java.util.ArrayList;
import java.util.List;

public class ShowDemoActivity extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {

    private RadioButton m_rb_kg, m_rb_dg, m_rb_hw, m_rb_cl;
    private TextView m_titleName, m_tvName,m_tvWen, m_tvShi, m_tvGuang, m_tvJieMa, m_tvZhangAi, m_tvNowValue, m_tvR, m_tvG, m_tvB, m_Address, m_tvTanCe;
    private View m_view1, m_view2, m_view3, m_view4;
    private Button m_btn_kg;
    private ToggleButton m_tgbtn;
    private NoScrollViewPager m_show_pager;
    private SeekBar m_seekBar, m_sbPwm;
    private RelativeLayout m_Color, m_rlmb;
    private RadioButton m_btnZheng, m_btnFan, m_btnStop;
    private ColorPickerView colorPickerView;
    private ImageView m_hw_logo, m_cl_bg;
    private List<View> views;
    /**
     * The device passed in by the caller. SendData reads its online flag and the connection and
     * status broadcasts rewrite it. Its name is used for the title and its MAC to filter replies.
     */
    private DeviceInfoCache nowDevice;
    /**
     * Last colour chosen in the picker. If the brightness slider is released before any colour is
     * picked, these starting values are the ones sent.
     */
    private int iRed = 110;
    private int iGreen = 0;
    private int iBlue = 255;

    /**
     * True while the device is treated as reachable, and the power toggle sends commands and
     * switches the alarm only while it is true. It is set true on connect or online status, and
     * false on close, offline status or a send attempt while offline.
     */
    private boolean stop=true;
    /**
     * True while the motor is stopped, and while true, releasing the speed slider sends nothing.
     * The forward and reverse buttons clear it and the stop button sets it again.
     */
    private boolean zanting=true;

    /**
     * Started in onCreate with the options from setLocationOption; each result reaches
     * MyLocationListenner.
     */
    public LocationClient mLocationClient = null;
    public MyLocationListenner myListener = new MyLocationListenner();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_showdemo);
        // Expected non-null: initUI, the receiver and every send use it without a check.
        nowDevice=(DeviceInfoCache) getIntent().getSerializableExtra("device");
        // initUI must run before the receiver is registered and the poll starts, because broadcast
        // handling and the poll use the views it looks up.
        initUI();
        reciverBand();
        mLocationClient = new LocationClient(this);
        mLocationClient.registerLocationListener(myListener);
        setLocationOption();
        mLocationClient.start();

        // The first run happens on this new thread, but it then posts itself to the main-thread
        // handler, so every later run happens there every 3 seconds. Each run queues message 222,
        // which sends the environment poll frame, and only onDestroy's removeCallbacksAndMessages
        // ends the loop.
        new Thread(){
            @Override
            public void run() {
                handler.sendEmptyMessage(222);
                handler.postDelayed(this, 3000);
            }
        }.start();

    }

    /**
     * The four pages are inflated by hand, so their child views are looked up on each page view
     * rather than on the activity, and every listener is attached here once.
     */
    private void initUI() {
        m_view1 = View.inflate(this, R.layout.show_view1, null);
        m_view2 = View.inflate(this, R.layout.show_view2, null);
        m_view3 = View.inflate(this, R.layout.show_view3, null);
        m_view4 = View.inflate(this, R.layout.show_view4, null);
        views = new ArrayList<View>();
        views.add(m_view1);
        views.add(m_view2);
        views.add(m_view3);
        views.add(m_view4);

        m_show_pager = findViewById(R.id.show_pager);
        PagerAdapter adapter = new MyPagerAdapter(views);
        m_show_pager.setAdapter(adapter);
        m_show_pager.setOnPageChangeListener(this);
        // Swiping is turned off, so the four tab radio buttons handled in onClick are the only way
        // to change page.
        m_show_pager.setNoScroll(true);

        findViewById(R.id.tvDelete).setOnClickListener(this);
        m_tvName = findViewById(R.id.tvName);
        m_titleName = findViewById(R.id.titleName);
        m_rlmb=findViewById(R.id.rl_mb);
        m_rb_kg = findViewById(R.id.rb_kg);
        m_rb_dg = findViewById(R.id.rb_dg);
        m_rb_hw = findViewById(R.id.rb_hw);
        m_rb_cl = findViewById(R.id.rb_cl);
        m_Address = findViewById(R.id.Address);
        // 添加控制点击事件
        findViewById(R.id.tv_tc).setOnClickListener(this);
        m_rb_kg.setOnClickListener(this);
        m_rb_dg.setOnClickListener(this);
        m_rb_hw.setOnClickListener(this);
        m_rb_cl.setOnClickListener(this);

        /* view1 */
        m_tvWen = m_view1.findViewById(R.id.tvWen);
        m_tvShi = m_view1.findViewById(R.id.tvShi);
        m_tvGuang = m_view1.findViewById(R.id.tvGuang);
        m_tgbtn = m_view1.findViewById(R.id.mTogBtn);
        m_btn_kg = m_view1.findViewById(R.id.btn_kg);
        m_btn_kg.setOnClickListener(this);

        /* view2 */
        m_tvNowValue = m_view2.findViewById(R.id.tvNowValue);
        m_tvR = m_view2.findViewById(R.id.tv_R);
        m_tvG = m_view2.findViewById(R.id.tv_G);
        m_tvB = m_view2.findViewById(R.id.tv_B);

        m_seekBar = m_view2.findViewById(R.id.seekBar);
        m_Color = m_view2.findViewById(R.id.rl_Color);

        // Posted so it runs after layout, when m_Color has a real width. The picker is a square
        // 80% of that width: for example, a 1000 px container gives an 800 by 800 picker placed 20
        // px below the top.
        m_Color.post(new Runnable() {
            @Override
            public void run() {
                int viewWidth = (int) (m_Color.getWidth() * 0.8);
                int viewHeight = viewWidth;
                RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp1.addRule(RelativeLayout.CENTER_HORIZONTAL);
                lp1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                lp1.topMargin = 20;
                colorPickerView = new ColorPickerView(ShowDemoActivity.this,
                        viewWidth, viewHeight);
                colorPickerView.setLayoutParams(lp1);
                colorPickerView.setColorChangedListener(new ColorPickerView.OnColorChangedListener() {
                    @Override
                    public void onColorChanged(int alpha, int red, int green, int blue) {
                        m_tvR.setText(red + "");
                        m_tvG.setText(green + "");
                        m_tvB.setText(blue + "");

                        iRed = red;
                        iGreen = green;
                        iBlue = blue;

                        // Colour frame: aa05, then red, green, blue and brightness as two hex
                        // digits each, then padding up to 24 characters. Red 110, green 0, blue
                        // 255 and brightness 5 give aa056e00ff050000000000bb, and each value is
                        // expected to be 0–255 so it fits two digits.
                        String data = "aa05";
                        String sR = Integer.toHexString(iRed);
                        // toHexString gives no leading zero, so a one-digit result such as "0" is
                        // padded to "00" to keep every field two characters wide.
                        if (sR.length() < 2) {
                            sR = "0" + sR;
                        }

                        String sG = Integer.toHexString(iGreen);
                        if (sG.length() < 2) {
                            sG = "0" + sG;
                        }

                        String sB = Integer.toHexString(iBlue);
                        if (sB.length() < 2) {
                            sB = "0" + sB;
                        }

                        // Brightness is taken from the slider's current position, so each colour
                        // change also resends the present brightness.
                        String sL = Integer.toHexString(m_seekBar.getProgress());
                        if (sL.length() < 2) {
                            sL = "0" + sL;
                        }

                        data += sR + sG + sB + sL;
                        data += "0000000000bb";
                        SendData(data);
                    }
                });
                m_Color.addView(colorPickerView);
            }
        });

        /* view3 */
        m_tvJieMa = m_view3.findViewById(R.id.tvJieMa);
        m_tvZhangAi = m_view3.findViewById(R.id.tvZhangAi);
        m_tvTanCe = m_view3.findViewById(R.id.tv_TanCe);
        m_hw_logo = m_view3.findViewById(R.id.iv_hw_logo);

        /* view4 */
        m_btnZheng = m_view4.findViewById(R.id.btnZheng);
        m_btnFan = m_view4.findViewById(R.id.btnFan);
        m_btnStop = m_view4.findViewById(R.id.btnStop);
        m_sbPwm = m_view4.findViewById(R.id.seekBar);
        m_cl_bg = m_view4.findViewById(R.id.cl_bg);

        m_btnZheng.setOnClickListener(this);
        m_btnFan.setOnClickListener(this);
        m_btnStop.setOnClickListener(this);

        m_tgbtn
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // While `stop` is false, the toggle still flips on screen, but nothing is
                        // sent and the alarm and overlay stay as they were.
                        if (stop) {
                            if (isChecked) {
                                // A checked toggle sends command 00 with state 00, switches the
                                // alarm display on and hides the m_rlmb overlay. An unchecked
                                // toggle sends state 01, switches the alarm off and shows the
                                // overlay.
                                StartAlarm(true);
                                SendData("aa00000000000000000000bb");
                                m_rlmb.setVisibility(View.GONE);
                            } else {
                                StartAlarm(false);
                                SendData("aa00010000000000000001bb");
                                m_rlmb.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                });

        // A brightness frame is sent only when the finger lifts, so one drag sends one frame,
        // while onProgressChanged just updates the shown number.
        m_seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Same layout as the picker's frame, with the colour taken from the last picked
                // values in iRed, iGreen and iBlue.
                String data = "aa05";
                String sR = Integer.toHexString(iRed);
                if (sR.length() < 2) {
                    sR = "0" + sR;
                }

                String sG = Integer.toHexString(iGreen);
                if (sG.length() < 2) {
                    sG = "0" + sG;
                }

                String sB = Integer.toHexString(iBlue);
                if (sB.length() < 2) {
                    sB = "0" + sB;
                }

                String sL = Integer.toHexString(seekBar.getProgress());
                if (sL.length() < 2) {
                    sL = "0" + sL;
                }

                data += sR + sG + sB + sL;
                data += "0000000000bb";
                SendData(data);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                m_tvNowValue.setText(progress + "");
            }
        });
        // The title starts marked online, and broadcasts later switch it to offline or back.
        m_tvName.setText(nowDevice.getName()+"(在线)");
        m_sbPwm.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Speed is sent only while the motor runs, using the last direction the device
                // reported, held in NowDianState.
                if(!zanting) {
                    String data = "aa01" + NowDianState;

                    // Slider progress is offset by 50 before sending, so progress 0 sends 0x32 and
                    // progress 100 sends 0x96. dataAnalysis subtracts the 50 again when the device
                    // reports its speed.
                    String pwm = Integer.toHexString(seekBar.getProgress() + 50);
                    if (pwm.length() < 2) {
                        pwm = "0" + pwm;
                    }

                    data += pwm;
                    data += "00000000000000bb";
                    SendData(data);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });

    }

    /**
     * Clears all three motor buttons, so only the one checked right afterwards stays checked.
     */
    private void newRbtype() {
        m_btnZheng.setChecked(false);
        m_btnFan.setChecked(false);
        m_btnStop.setChecked(false);
    }

    /**
     * Must run after mLocationClient is created and before start(), because it writes the options
     * into that client.
     */
    private void setLocationOption() {
        // 初始化定位
        LocationClientOption option = new LocationClientOption();
        // 设定打开高精度定位的GPS开关。
        option.setOpenGps(true);
        // 设置定位服务的版本
        option.setServiceName("com.baidu.location.service_v2.9");
        // 设定定位数据包含的信息，例如地址信息、位置语义化等。
        option.setAddrType("all");
        // 设置定位优先级，后一次设置生效
        option.setPriority(2);
        option.setPriority(1);
        option.disableCache(true);// 禁止启用缓存定位
        mLocationClient.setLocOption(option);
    }

    private void reciverBand() {
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("SOCKET_ON_CONNECTED");
        myIntentFilter.addAction("SOCKET_ON_COLSED");
        myIntentFilter.addAction("BROADCAST_RECVPIPE_STRING_WAN");
        myIntentFilter.addAction("BROADCAST_RECVPIPE_STRING_LAN");
        myIntentFilter.addAction("BROADCAST_RECVPIPE_BYTE_WAN");
        myIntentFilter.addAction("BROADCAST_RECVPIPE_BYTE_LAN");
        myIntentFilter.addAction("DEVICE_STATUS");

        // From Android 13 a runtime receiver must state whether it is exported. Registered as not
        // exported, it cannot receive broadcasts from other apps.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mBroadcastReceiver, myIntentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mBroadcastReceiver, myIntentFilter);
        }
    }

    /**
     * Runs on the main thread, so it can update views directly, and all reply handling and
     * online-state changes pass through it.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A reconnect re-enables the power toggle but leaves the title and the device's online
            // flag unchanged.
            if (action.equals("SOCKET_ON_CONNECTED")) {
                stop = true;
            }
            else if (action.equals("SOCKET_ON_COLSED")) {
                m_tvName.setText(nowDevice.getName() + "(离线)");
                stop = false;
                // Online value 2 makes SendData refuse every command until a DEVICE_STATUS
                // broadcast sets the flag back to 1.
                nowDevice.setOnLine(2);
            } else if (action.equals("BROADCAST_RECVPIPE_STRING_WAN")) {
                // Spaces are stripped so the data can be read as a plain run of hex pairs.
                String result_data = intent.getStringExtra("result_data").replace(" ", "");
                String result_mac = intent.getStringExtra("result_mac");
                // Replies for other devices are ignored, matching the MAC without regard to case.
                if (result_mac.equalsIgnoreCase(nowDevice.getMac())) {
                    // oldDataWan persists between broadcasts, so a frame split across several
                    // broadcasts is rebuilt byte by byte, with a frame check after each appended
                    // pair. Example: a stray byte 11 arrives before a 12-byte frame. Adding the
                    // frame's last byte makes 26 characters, the 11 is dropped, and the remaining
                    // cc…dd frame is analysed.
                    while (result_data.length() >= 2) {
                        oldDataWan= oldDataWan+result_data.substring(0, 2);
                        result_data=result_data.substring(2);
                        // 超过一帧（12字节）时丢掉最前一字节，错位或残帧后仍能对上下一帧
                        if (oldDataWan.length() > 24) {
                            oldDataWan = oldDataWan.substring(2);
                        }
                        if (oldDataWan.substring(0, 2).equalsIgnoreCase("cc")&&oldDataWan.length()==24 &&
                                oldDataWan.substring(22).equalsIgnoreCase("dd")) {
                            // After a full frame is handled the buffer is emptied, so its bytes
                            // cannot count toward the next frame.
                            dataAnalysis(oldDataWan);
                            oldDataWan = "";
                        }
                    }
                }
            } else if (action.equals("BROADCAST_RECVPIPE_STRING_LAN")) {
                String result_data = intent.getStringExtra("result_data");
                String result_mac = intent.getStringExtra("result_mac");
                if (result_mac.equalsIgnoreCase(nowDevice.getMac())) {

                }
            } else if (action.equals("BROADCAST_RECVPIPE_BYTE_WAN")) {

            } else if (action.equals("BROADCAST_RECVPIPE_BYTE_LAN")) {

            }else if(action.equals("DEVICE_STATUS")){
                // The status is read with default -1 for storing, but compared with 1 using
                // default 2, so a missing extra is shown as offline.
                if (intent.getStringExtra("DEVICE_MAC").equalsIgnoreCase(nowDevice.getMac())) {
                    int status = intent.getIntExtra("DEVICE_STATUS", -1);
                    if (intent.getIntExtra("DEVICE_STATUS", 2) == 1) {
                        m_tvName.setText(nowDevice.getName() + "(在线)");
                        stop = true;
                    } else {
                        m_tvName.setText(nowDevice.getName() + "(离线)");
                        stop = false;
                    }
                    // SendData checks this stored flag, so only status 1 lets commands through.
                    nowDevice.setOnLine(status);
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        // A tab button changes page only if the page differs, and onPageSelected then sets the
        // title and checks the matching tab.
        switch (v.getId()) {
            case R.id.rb_kg:
                if (m_show_pager.getCurrentItem() != 0) {
                    m_show_pager.setCurrentItem(0);
                }
                break;
            case R.id.rb_dg:
                if (m_show_pager.getCurrentItem() != 1) {
                    m_show_pager.setCurrentItem(1);
                }
                break;
            case R.id.rb_hw:
                if (m_show_pager.getCurrentItem() != 2) {
                    m_show_pager.setCurrentItem(2);
                }
                break;
            case R.id.rb_cl:
                if (m_show_pager.getCurrentItem() != 3) {
                    m_show_pager.setCurrentItem(3);
                }
                break;
            // Forward sends direction 00 and reverse sends 01, each with the current speed offset
            // by 50. Both clear `zanting`, so later slider releases send speed.
            case R.id.btnZheng:
                newRbtype();
                m_btnZheng.setChecked(true);
                m_cl_bg.setImageResource(R.drawable.cl_bg_off);
                zanting=false;
                String data = "aa0100";
                String pwm = Integer.toHexString(m_sbPwm.getProgress() + 50);
                if (pwm.length() < 2) {
                    pwm = "0" + pwm;
                }
                data += pwm;
                data += "00000000000000bb";
                SendData(data);
                break;
            case R.id.btnFan:
                newRbtype();
                m_btnFan.setChecked(true);
                zanting=false;
                m_cl_bg.setImageResource(R.drawable.cl_bg_on);
                String data1 = "aa0101";
                String pwm1 = Integer.toHexString(m_sbPwm.getProgress() + 50);
                if (pwm1.length() < 2) {
                    pwm1 = "0" + pwm1;
                }
                data1 += pwm1;
                data1 += "00000000000000bb";
                SendData(data1);
                break;
            // Stop sends direction 02 with speed 00 and sets `zanting`, so the speed slider stops
            // sending.
            case R.id.btnStop:
                newRbtype();
                m_btnStop.setChecked(true);
                zanting=true;
                String data2 = "aa0102";
                String pwm2 = "00";
                data2 += pwm2;
                data2 += "00000000000000bb";
                SendData(data2);
                break;
            case R.id.btn_kg:
                 // Flipping the toggle fires its change listener, which sends the power command,
                 // so this button and the toggle share one path.
                 if(m_tgbtn.isChecked()){
                  m_tgbtn.setChecked(false);
                 }else{
                  m_tgbtn.setChecked(true);
                 }
                break;
            case R.id.tvDelete:
                finish();
                break;
            case R.id.tv_tc:
                // Hands the same device object on to ControlDeviceActivity.
                Intent intent=new Intent(this,ControlDeviceActivity.class);
                intent.putExtra("device",nowDevice);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the title and the checked tab in step with the page index 0–3 after each page
        // change.
        switch (position) {
            case 0:
                m_titleName.setText("电盒开关");
                m_rb_kg.setChecked(true);
                break;
            case 1:
                m_titleName.setText("灯光控制");
                m_rb_dg.setChecked(true);
                break;
            case 2:
                m_titleName.setText("红外检测");
                m_rb_hw.setChecked(true);
                break;
            case 3:
                m_titleName.setText("窗帘控制");
                m_rb_cl.setChecked(true);
                break;
            default:
                break;
        }
    }

    /**
     * Blink phase for the infrared logo, flipped by startRun and read when message 111 is handled.
     */
    private boolean IsRed = false;
    //报警控制红够闪烁
    Runnable startRun = new Runnable() {
        @Override
        public void run() {
            if (IsRed) {
                IsRed = false;
            } else {
                IsRed = true;
            }
            handler.sendEmptyMessage(111);
            handler.postDelayed(this, 500);
        }
    };

    /**
     * Created on the main thread, so its messages and posted runnables run where views may be
     * changed. Message 111 applies the blink phase and 222 sends the environment poll frame,
     * command 02.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 111:
                    if (IsRed) {
                        m_hw_logo.setVisibility(View.GONE);
                    } else {
                        m_hw_logo.setVisibility(View.VISIBLE);
                    }
                    break;
                case 222:
                    SendData("aa02000000000000000002bb");
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Removing startRun before posting it keeps only one blink loop alive, so calling this twice
     * with true does not double the blink rate.
     */
    private void StartAlarm(boolean isAlarm) {
        if (isAlarm) {
            handler.removeCallbacks(startRun);
            m_tvZhangAi.setText("有障碍物！");
            m_tvZhangAi.setTextColor(0xff0af8a7);
            m_tvTanCe.setTextColor(0xff0af8a7);
            m_hw_logo.setVisibility(View.VISIBLE);
            handler.post(startRun);
        } else {
            handler.removeCallbacks(startRun);
            m_tvZhangAi.setText("无障碍物");
            m_tvZhangAi.setTextColor(0xffffffff);
            m_tvTanCe.setTextColor(0xffffffff);
            m_hw_logo.setVisibility(View.GONE);
        }
    }

    /**
     * A frame is dropped with a toast unless the online flag is exactly 1. The offline path also
     * clears `stop`, which disables the power toggle's sends until a connect or online-status
     * broadcast.
     */
    private void SendData(String data) {
        if(nowDevice.getOnLine()!=1){
            stop=false;
            Toast.makeText(this, "设备已离线",Toast.LENGTH_SHORT).show();
        }else {
            // Each frame is wrapped with the device's MAC and handed to the shared GlinkAgent
            // instance for the device's GDevice.
            MessageEntity msg1 = new MessageEntity(data, "000000",
                    nowDevice.getMac());
            GlinkAgent.getInstance().sendPipeData(nowDevice.getGDevice(), msg1,
                    sendPipeListener);
        }
    }

    /**
     * The callbacks for sent frames do nothing, so send results are not shown.
     */
    private SendPipeListener sendPipeListener=new SendPipeListener() {

        @Override
        public void onSendLocalPipeData(MessageEntity msg, int code, String error)
                throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    };

    /**
     * Reassembly buffer for incoming frames, holding at most 24 hex characters.
     */
    private String oldDataWan="";
    /**
     * Last motor direction reported by the device, never 02, placed before the speed in speed
     * frames.
     */
    private String NowDianState = "00";
    //大数据解析
    private void dataAnalysis(String data){
        /* 判断当前发送的事什么功能 */
        String type = data.substring(2, 4);

        // The second byte selects the handler, and by the time this runs the frame is 24
        // characters, starts with cc and ends with dd.
        if(type.equals("00")){
            /* 电盒反馈 */
            String state = data.substring(4,6);
            boolean value=true;
            if(state.equalsIgnoreCase("00")){
                value=true;
            }else{
                value=false;
            }
        }else if(type.equals("01")){
            /* 灯光反馈 */
            String state = data.substring(4,6);
            // Speed is reported offset by 50, so a reported 0x96 (150) puts the slider at 100. A
            // stop report (02) leaves both the slider and the stored direction unchanged.
            int value=Integer.parseInt(data.substring(6,8),16);
            if(!state.equals("02")) {
                m_sbPwm.setProgress(value - 50);
                NowDianState=state;
            }
        }else if(type.equals("02")){
            /* 环境监测反馈 */
            int shiLeft = Integer.parseInt(data.substring(4,6),16);
            // Bytes 3 to 6 are humidity whole and fraction, then temperature whole and fraction,
            // so cc023c051903… shows 60.5% and 25.3℃. Each such report triggers request 06, whose
            // reply fills the light value, so one poll updates both.
            int shiRight = Integer.parseInt(data.substring(6,8),16);
            int temperLeft = Integer.parseInt(data.substring(8,10),16);
            int temperRight = Integer.parseInt(data.substring(10,12),16);
            m_tvWen.setText("温度：" + temperLeft + "." + temperRight + "℃");
            m_tvShi.setText(shiLeft + "." + shiRight + "%");
            SendData("aa06000000000000000006bb");
        }else if(type.equals("03")){
            /* 红外检测反馈 */
            boolean isAlarm = data.substring(4,6).equalsIgnoreCase("02");
            // Status byte 02 turns the alarm on, and any other value turns it off.
            StartAlarm(isAlarm);
        }else if(type.equals("04")){
            String jama="";
            /* 二维码发送 */
            String value=data.substring(6,16);
            // Reads five bytes, hex characters 6 to 15. Zero bytes are skipped, and each other
            // byte is passed to NetworkUtils.convertHexToString with the result appended.
            for(int i=0;i<5;i++) {
                String iStr = value.substring(i*2,(i+1)*2);
                if(iStr.equals("00")){
                    continue;
                }else {
                    jama+=NetworkUtils.convertHexToString(iStr);
                }
            }
            m_tvJieMa.setText(jama);
        }else if(type.equals("05")){
            /* 彩色灯光 */
        }else if(type.equals("06")){
            /* 获取设备的当前状态 */
            int value = Integer.parseInt(data.substring(4,6),16);
            // The light value is the third byte, read as an unsigned number from 0 to 255.
            m_tvGuang.setText(value + "cd");
        }
    }

    @Override
    protected void onDestroy() {
        // Removing all callbacks and messages ends both the 3-second poll and the blink loop, and
        // unregistering stops reply handling once the screen is gone.
        super.onDestroy();
        unregisterReceiver(mBroadcastReceiver);
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * 实现实位回调监听
     */
    class MyLocationListenner implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // Shows the city from each location result.
            m_Address.setText(location.getCity());
        }
    }
}
