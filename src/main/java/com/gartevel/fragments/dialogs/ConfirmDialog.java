/*
 * Builds a dialog in stages. newInstance stores the title, message and listener in fields, and
 * setPositiveButton and setNegativeButton add labels in a chain. onCreateView inflates the layout
 * with both buttons hidden, then onActivityCreated applies the fields, so labels must be set
 * before the fragment reaches onActivityCreated in order to appear.
 */
package com.gartevel.fragments.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.gartevel.R;

/**
 * Dialog with a title, a message and up to two buttons. The listener gets BUTTON_POSITIVE or
 * BUTTON_NEGATIVE, then the dialog dismisses.
 */
public class ConfirmDialog extends DialogFragment{
	private TextView titleView, messageView;
	private Button positiveButton, negativeButton;
	private String title;
	private String message;
	private String positiveLabel;
	private String negativeLabel;

	private DialogInterface.OnClickListener listener;

	public static ConfirmDialog newInstance(String title, String message, DialogInterface.OnClickListener listener) {
		ConfirmDialog dialog = new ConfirmDialog();
		dialog.title = title;
		dialog.message = message;

		dialog.listener = listener;
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Removes the platform title bar, since the layout's own title view is used instead.
		setStyle(STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_confirm, container, false);
		titleView = (TextView) v.findViewById(R.id.title);
		messageView = (TextView) v.findViewById(R.id.message);
		positiveButton = (Button) v.findViewById(R.id.positiveButton);
		negativeButton = (Button) v.findViewById(R.id.negativeButton);

		// Both buttons start hidden, and updateView shows only the ones that were given a label.
		positiveButton.setVisibility(View.GONE);
		negativeButton.setVisibility(View.GONE);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		updateView();
	}

	private void updateView() {
		// A null or empty title hides its view rather than leaving a blank line, and the message
		// follows the same rule.
		if (title != null && title.length() > 0) {
			titleView.setText(title);
		} else {
			titleView.setVisibility(View.GONE);
		}

		if (message != null && message.length() > 0) {
			messageView.setText(message);
		} else {
			messageView.setVisibility(View.GONE);
		}

		// Only a null label hides a button, so an empty label still shows one.
		if (positiveLabel != null) {
			positiveButton.setVisibility(View.VISIBLE);
			positiveButton.setText(positiveLabel);

			positiveButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The listener is called before dismiss, and with a null listener the button
					// just closes the dialog.
					if (listener != null)
						listener.onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
					dismiss();
				}
			});
		}

		if (negativeLabel != null) {
			negativeButton.setVisibility(View.VISIBLE);
			negativeButton.setText(negativeLabel);
			negativeButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (listener != null)
						listener.onClick(getDialog(), DialogInterface.BUTTON_NEGATIVE);
					dismiss();
				}
			});
		}
	}

	/**
	 * Returns this so that calls can chain after newInstance, but the label takes effect only if
	 * it is set before onActivityCreated runs updateView.
	 */
	public ConfirmDialog setPositiveButton(String label) {
		this.positiveLabel = label;
		return this;
	}

	public ConfirmDialog setNegativeButton(String label) {
		this.negativeLabel = label;
		return this;
	}
}
