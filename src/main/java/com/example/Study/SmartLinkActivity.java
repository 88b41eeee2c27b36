/*
 * Lets the user send the phone's current Wi-Fi SSID and a typed password to a module through
 * SmartLinkExportObject, while a UdpServer runs on its own thread. Both post messages to the one
 * Handler, and handleMessage reacts to an end code and a success code. The Config button opens a
 * loading dialog and starts the link. Stop, the back key, dialog dismissal and Delete all call
 * closeConnection and reset the buttons. On success a hint dialog is shown once, and confirming it
 * finishes the screen and broadcasts "BACK_SEARCH".
 */
package com.example.Study;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.example.Study.view.AreaAddWindowHint;
import com.example.Study.view.LoadingDialog;
import com.example.gicisky.HLKStudy.R;
import com.example.smartlink_android.helper.SmartLinkExportObject;
import com.example.smartlink_android.helper.UdpServer;

public class SmartLinkActivity extends Activity {
	private TextView m_tvSSID;
	private EditText m_edPwd;
	private Button m_btnConfig;
	private Button m_btnStop;

	/**
	 * Dismissing this dialog in any way, whether from the handler or from onDestroy, runs its
	 * listener, which resets the buttons and closes the link.
	 */
	private LoadingDialog dialog;
	private UdpServer udpServer = null;
	private SmartLinkExportObject smartLinkExportObject = null;

	private String SSID;
	private String PWD;
	/**
	 * Stops the success hint from opening more than once if the success code arrives repeatedly;
	 * starting, stopping, the back key and dismissal clear it again.
	 */
	private boolean isDialogShow = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_airkiss);

		// The listener reads smartLinkExportObject only when it runs, so it uses the object
		// assigned just below.
		dialog = new LoadingDialog(this, R.style.Dialog,
				new LoadingDialog.dialogdismissListener() {

					@Override
					public void onDismiss() {
						isDialogShow = false;
						m_btnConfig.setEnabled(true);
						m_btnStop.setEnabled(false);
						smartLinkExportObject.closeConnection();
					}
				});
		smartLinkExportObject = new SmartLinkExportObject(this);

		// The handler field is initialised when the object is constructed, before onCreate, so it
		// is non-null here and UdpServer messages arrive on the main thread.
		udpServer = new UdpServer(handler);
		Thread thread = new Thread(udpServer);
		thread.start();

		m_tvSSID = findViewById(R.id.tvSSID);
		m_edPwd = findViewById(R.id.edPwd);
		m_btnConfig = findViewById(R.id.tvConfig);
		m_btnStop = findViewById(R.id.tvStop);

		WifiManager wifiManager = (WifiManager) getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		
		Log.d("wifiInfo", wifiInfo.toString());
		String ssid = wifiInfo.getSSID();
		// When the SDK level is above 13, every double quote is stripped, so a name returned as
		// "Home" with quotes is shown as Home; quotes inside a name are removed too.
		if (getAndroidSDKVersion() > 13)
			ssid = ssid.replaceAll("\"", "");
		m_tvSSID.setText(ssid);
		m_btnConfig.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.show();
				dialog.updateStatusText("正在配置，请稍后...");
				// The SSID is read back from the label, so it is the quote-stripped value shown on
				// screen.
				SSID = m_tvSSID.getText().toString();
				PWD = m_edPwd.getText().toString();
				// Only one of Config and Stop is enabled at a time; the end message, Stop, back
				// and dismissal restore Config.
				m_btnConfig.setEnabled(false);
				m_btnStop.setEnabled(true);
				isDialogShow = false;
				smartLinkExportObject.connectWithSSID(SSID, PWD, handler);
			}
		});

		m_btnStop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				isDialogShow = false;
				m_btnConfig.setEnabled(true);
				m_btnStop.setEnabled(false);
				Toast.makeText(SmartLinkActivity.this, "Stop！", Toast.LENGTH_SHORT).show();
				smartLinkExportObject.closeConnection();
			}
		});

		findViewById(R.id.tvDelete).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				smartLinkExportObject.closeConnection();
				finish();
			}
		});
	}

	// Message codes posted by the smart link helper and the UDP server
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Message codes other than the two below are ignored.
			switch (msg.what) {
			case -654123:
				// dismiss also fires the dialog listener, which closes the link; the button resets
				// that follow repeat what the listener does.
				dialog.dismiss();
				m_btnConfig.setEnabled(true);
				m_btnStop.setEnabled(false);
				Toast.makeText(SmartLinkActivity.this, "配置结束！", Toast.LENGTH_SHORT)
						.show();
				break;
			// The toast shows on every success message, but the hint dialog is guarded by
			// isDialogShow.
			case 666888:
				Toast.makeText(SmartLinkActivity.this, "配置成功！！", Toast.LENGTH_SHORT)
						.show();
				smartLinkExportObject.closeConnection();
				if (!isDialogShow) {
					isDialogShow = true;
					returnDialog();
				}
				break;
			}
		};
	};

	/**
	 * The string passed to refreshListener is not used; the callback finishes this screen and
	 * broadcasts the BACK_SEARCH action to any receiver listening for it.
	 */
	private void returnDialog(){
		AreaAddWindowHint hintDialog = new AreaAddWindowHint(
				SmartLinkActivity.this, R.style.Dialogstyle, "系统提示",
				new AreaAddWindowHint.PeriodListener() {
					@Override
					public void refreshListener(String string) {
						finish();
						Intent intent = new Intent();
						intent.setAction("BACK_SEARCH");
						sendBroadcast(intent);
					}
				}, "模块配置成功！");
		hintDialog.show();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only ACTION_DOWN is handled, so the cleanup runs once per press. The event is still
		// passed to super, so default back handling continues.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			isDialogShow = false;
			m_btnConfig.setEnabled(true);
			m_btnStop.setEnabled(false);
			smartLinkExportObject.closeConnection();
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing the dialog ends a configuration still running (its callback closes the link)
		// while the screen's window is still there.
		dialog.dismiss();
		
		// The UDP server is stopped off the main thread. It sets the life flag false, then spins
		// until getLifeMsg() reports false.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				if (udpServer != null) {
					udpServer.setUdpLife(false);
					while (udpServer.getLifeMsg())
						;
				}
			}
		});
		thread.start();
	}

	/**
	 * Parses the SDK level from the string Build.VERSION.SDK. It returns 0 if parsing fails, and
	 * then the SSID quotes are not stripped.
	 */
	private int getAndroidSDKVersion() {
		int version = 0;
		try {
			version = Integer.valueOf(Build.VERSION.SDK);
		} catch (NumberFormatException e) {
		}
		return version;
	}
}
