/*
 * Builds a confirm dialog from the app's own layout: the Builder collects title, message and two
 * button texts with their click listeners, and create fills the layout and ties each button to its
 * listener. The dialog is returned unshown for the caller to show.
 */
package com.example.Study.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.example.gicisky.HLKStudy.R;

/**
 * A confirm dialog in the app's own look: a title, a message and two buttons.
 */
public class ExitAlertDialog extends Dialog {

	public ExitAlertDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {
		private final Context context;
		private String title;
		private String message;
		private String positiveText;
		private String negativeText;
		private DialogInterface.OnClickListener positiveListener;
		private DialogInterface.OnClickListener negativeListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			positiveText = text;
			positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
			negativeText = text;
			negativeListener = listener;
			return this;
		}

		public ExitAlertDialog create() {
			// Uses the app's Dialogstyle theme regardless of the Context passed in.
			final ExitAlertDialog dialog = new ExitAlertDialog(context, R.style.Dialogstyle);
			dialog.setContentView(R.layout.dialog_exit);
			((TextView) dialog.findViewById(R.id.tvExitTitle)).setText(title);
			((TextView) dialog.findViewById(R.id.tvExitMessage)).setText(message);
			// The OK view acts as the positive button and the cancel view as the negative,
			// matching the standard DialogInterface constants.
			bind(dialog, R.id.tvExitOk, positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE);
			bind(dialog, R.id.tvExitCancel, negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE);
			return dialog;
		}

		private void bind(final ExitAlertDialog dialog, int id, String text,
				final DialogInterface.OnClickListener listener, final int which) {
			// Each button is wired separately; create calls this for both, so both texts and
			// listeners should be set before create.
			TextView button = dialog.findViewById(id);
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The dialog is not dismissed here; the listener receives it and decides
					// whether to close it.
					listener.onClick(dialog, which);
				}
			});
		}
	}
}
