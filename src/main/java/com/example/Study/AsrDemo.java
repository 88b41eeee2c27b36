/*
 * Voice command screen for one device. The user stores a phrase and the hex data it sends, or
 * speaks. Saving writes the command to the CommandInfo table and broadcasts UPDATE_CMD so
 * listeners reload. Speaking runs Android's SpeechRecognizer in Chinese, and onResults gets the
 * candidate texts. The first candidate that contains a stored command's name has that command's
 * data broadcast as SEND_DATA. Recognition problems, including an empty result, become an error
 * toast.
 */
package com.example.Study;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.example.Study.dao.CommandInfoDao;
import com.example.Study.data.CommandInfoCache;
import com.example.Study.data.DeviceInfoCache;
import com.example.gicisky.HLKStudy.R;

import java.util.ArrayList;

/**
 * Voice commands: a phrase and the hex data it sends are stored with CommandInfoDao (the console
 * reloads on UPDATE_CMD); a recognised phrase naming a stored command is sent by the console
 * (SEND_DATA).
 */
public class AsrDemo extends BaseActivity implements RecognitionListener {

	/**
	 * The device passed as the "device" extra; new commands are saved with its MAC.
	 */
	private DeviceInfoCache device;
	/**
	 * Created on the first press of the speak button and reused after that; onDestroy destroys it.
	 */
	private SpeechRecognizer recognizer;
	private EditText m_etName, m_etData;
	private TextView m_tvResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_asr);
		device = (DeviceInfoCache) getIntent().getSerializableExtra("device");
		m_etName = findViewById(R.id.etName);
		m_etData = findViewById(R.id.etData);
		m_tvResult = findViewById(R.id.tvResult);
		if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			// Only asks for the permission; this screen has no onRequestPermissionsResult, so
			// listening without a grant ends in onError.
			requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, 1);
		}

		findViewById(R.id.tvBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.btnAdd).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = m_etName.getText().toString().trim();
				// Spaces are removed before the check, so "01 a2 FF" becomes "01a2FF" and passes,
				// while "1a2" (an odd digit count) or an empty field is rejected.
				String data = m_etData.getText().toString().replace(" ", "");
				if (name.isEmpty() || !data.matches("([0-9a-fA-F]{2})+")) {
					Toast.makeText(AsrDemo.this, R.string.field_empty, Toast.LENGTH_SHORT).show();
					return;
				}
				CommandInfoDao dao = new CommandInfoDao(AsrDemo.this);
				// The -1 id is never stored: insertData writes only name, MAC and data, and the
				// table assigns the id.
				dao.insertData(new CommandInfoCache(-1, name, device.getMac(), data));
				dao.closeDb();
				// setPackage keeps the broadcast inside this app, so only its own receivers hear
				// the reload request.
				sendBroadcast(new Intent("UPDATE_CMD").setPackage(getPackageName()));
				Toast.makeText(AsrDemo.this, R.string.cmd_saved, Toast.LENGTH_SHORT).show();
			}
		});
		findViewById(R.id.btnSpeak).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (recognizer == null) {
					// The recognizer is bound to this activity as its listener, so results and
					// errors come back to onResults and onError.
					recognizer = SpeechRecognizer.createSpeechRecognizer(AsrDemo.this);
					recognizer.setRecognitionListener(AsrDemo.this);
				}
				Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
				// Asks for Mandarin as spoken in mainland China, with free-form recognition rather
				// than web-search phrasing.
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN");
				recognizer.startListening(intent);
			}
		});
	}

	@Override
	public void onResults(Bundle results) {
		ArrayList<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
		// A missing or empty candidate list is reported through the same toast as a recognizer
		// error, with the no-match code.
		if (texts == null || texts.isEmpty()) {
			onError(SpeechRecognizer.ERROR_NO_MATCH);
			return;
		}
		m_tvResult.setText(texts.get(0));
		CommandInfoDao dao = new CommandInfoDao(this);
		// Reads every stored command, whatever MAC it was saved with.
		ArrayList<CommandInfoCache> cmds = dao.queryAllCommand();
		dao.closeDb();
		// Candidates are tried in the recognizer's order, and commands in table order within each
		// candidate, so the first substring hit wins. For example, with a stored command named
		// "light on", the heard text "turn light on please" contains it and that command's data is
		// sent.
		for (String text : texts) {
			for (CommandInfoCache cmd : cmds) {
				if (text.contains(cmd.getName())) {
					// Sends the stored hex string unchanged, restricted to this app's package.
					sendBroadcast(new Intent("SEND_DATA").putExtra("SEND_DATA_MSG", cmd.getData()).setPackage(getPackageName()));
					return;
				}
			}
		}
		// Reached only when no candidate contains any command name; the toast shows the top
		// candidate.
		Toast.makeText(this, getString(R.string.no_cmd) + texts.get(0), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onError(int error) {
		Toast.makeText(this, getString(R.string.voice_error) + " " + error, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (recognizer != null) {
			// Frees the recognizer service connection; it is null when the speak button was never
			// pressed.
			recognizer.destroy();
		}
	}

	public void onReadyForSpeech(Bundle params) {}
	public void onBeginningOfSpeech() {}
	public void onRmsChanged(float rmsdB) {}
	public void onBufferReceived(byte[] buffer) {}
	public void onEndOfSpeech() {}
	public void onPartialResults(Bundle partialResults) {}
	public void onEvent(int eventType, Bundle params) {}
}
