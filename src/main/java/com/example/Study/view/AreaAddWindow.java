package com.example.Study.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.example.gicisky.HLKStudy.R;

/**
 * A dialog that asks for one value: a title, a text field filled with a first value, and, where
 * the demo option is shown, a box that marks the device as the demo board.
 */
public class AreaAddWindow extends Dialog {

	public interface PeriodListener {
		void refreshListener(String value, boolean isDemo);

		void cancelListener();
	}

	private final String title;
	private final PeriodListener listener;
	private final String value;
	private final boolean showDemo;

	/** With the demo option. */
	public AreaAddWindow(Context context, int theme, String title, PeriodListener listener, String value) {
		this(context, theme, title, listener, value, true);
	}

	public AreaAddWindow(Context context, int theme, String title, PeriodListener listener, String value,
			boolean showDemo) {
		super(context, theme);
		this.title = title;
		// listener must not be null; both buttons call it without a check.
		this.listener = listener;
		this.value = value;
		this.showDemo = showDemo;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_area_add);
		((TextView) findViewById(R.id.tvAddTitle)).setText(title);
		final EditText edValue = findViewById(R.id.edAddValue);
		// A null value shows an empty field.
		edValue.setText(value);
		final CheckBox cbDemo = findViewById(R.id.cbDemo);
		cbDemo.setVisibility(showDemo ? View.VISIBLE : View.GONE);
		findViewById(R.id.tvAddOk).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog closes before the listener hears the result.
				dismiss();
				// The value is trimmed; isDemo is false whenever the box is hidden, even if it was
				// checked.
				listener.refreshListener(edValue.getText().toString().trim(), showDemo && cbDemo.isChecked());
			}
		});
		findViewById(R.id.tvAddCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				listener.cancelListener();
			}
		});
	}
}
