/*
 * Shows a hint with a title, a message and one confirm button; confirming dismisses the dialog and
 * hands the message back to the listener.
 */
package com.example.Study.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.example.gicisky.HLKStudy.R;

/**
 * A hint with a title, a message and a confirm button; confirming dismisses it and tells the listener.
 */
public class AreaAddWindowHint extends Dialog {

	public interface PeriodListener {
		void refreshListener(String string);
	}

	private final String title;
	private final String message;
	private final PeriodListener listener;

	public AreaAddWindowHint(Context context, int theme, String title, PeriodListener listener, String message) {
		super(context, theme);
		this.title = title;
		this.listener = listener;
		this.message = message;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_hint);
		((TextView) findViewById(R.id.tvHintTitle)).setText(title);
		((TextView) findViewById(R.id.tvHintMessage)).setText(message);
		// Dismisses first, so the listener can open another dialog without this one still on
		// screen.
		findViewById(R.id.btnHintConfirm).setOnClickListener(v -> {
			dismiss();
			listener.refreshListener(message);
		});
	}
}
