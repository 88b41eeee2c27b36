/*
 * A loading dialog with a status line; text given before the view exists is kept and applied in
 * onCreate. The optional listener hears each dismissal.
 */
package com.example.Study.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TextView;

import com.example.gicisky.HLKStudy.R;

/**
 * A spinner with a status text; the optional listener hears when it is dismissed.
 */
public class LoadingDialog extends Dialog {

	public interface dialogdismissListener {
		void onDismiss();
	}

	private TextView m_tvStatus;
	private String statusText = "";

	public LoadingDialog(Context context, int theme) {
		this(context, theme, null);
	}

	public LoadingDialog(Context context, int theme, final dialogdismissListener listener) {
		super(context, theme);
		// With no listener, no dismiss listener is set on the dialog.
		if (listener != null) {
			setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					listener.onDismiss();
				}
			});
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_loading);
		m_tvStatus = findViewById(R.id.tvLoadingText);
		// Applies text stored by an updateStatusText call made before the dialog was first shown.
		m_tvStatus.setText(statusText);
	}

	public void updateStatusText(String text) {
		statusText = text;
		// Before onCreate the view is null, so the text is only stored for later.
		if (m_tvStatus != null) {
			m_tvStatus.setText(text);
		}
	}
}
