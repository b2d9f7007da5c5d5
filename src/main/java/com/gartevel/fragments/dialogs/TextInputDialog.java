/*
 * Dialog fragment showing an optional title and message above a text field, with two buttons that
 * appear only when a label has been set. newInstance stores the texts and callback in fields, and
 * the chainable setters store button labels; both must run before the dialog is shown. Once the
 * activity is created, updateView fills the views and wires each labelled button to report its key
 * and text to the callback, then close.
 */
package com.gartevel.fragments.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.gartevel.R;
import com.gartevel.androidlib.events.CallBack;

public class TextInputDialog extends DialogFragment{
	private TextView titleView, messageView;
	private EditText editText;
	private Button positiveButton, negativeButton;
	private String title;
	private String message;
	private String positiveLabel;
	private String negativeLabel;

	/**
	 * Keys passed to the callback; their values match DialogInterface.BUTTON_POSITIVE and
	 * BUTTON_NEGATIVE (-1 and -2).
	 */
	public static final int BUTTON_POSITIVE = -1;
	public static final int BUTTON_NEGATIVE = -2;
	
	/**
	 * Held only in this field and not saved in state, which is why a recreated dialog closes
	 * itself in onCreate.
	 */
	private CallBack<String> callBack;

	public static TextInputDialog newInstance(String title, String message, CallBack<String> callBack) {
		TextInputDialog dialog = new TextInputDialog();
		dialog.title = title;
		dialog.message = message;
		
		dialog.callBack = callBack;
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The system title is removed because the layout carries its own title view.
		setStyle(STYLE_NO_TITLE, 0);
		// Recreated by the system (rotation, restored process), it has lost its texts and the
		// caller's callback, which can't be saved, so it closes and the caller can open it again.
		if (savedInstanceState != null)
			dismiss();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_intput, container, false);
		titleView = (TextView) v.findViewById(R.id.title);
		messageView = (TextView) v.findViewById(R.id.message);
		editText = (EditText) v.findViewById(R.id.editText);
		positiveButton = (Button) v.findViewById(R.id.positiveButton);
		negativeButton = (Button) v.findViewById(R.id.negativeButton);
		
		// These listeners only close the dialog; updateView replaces them on any button that gets
		// a label.
		v.findViewById(R.id.negativeButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		v.findViewById(R.id.positiveButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		// Both buttons start hidden, so a dialog built without labels has no buttons and can only
		// be dismissed by the system.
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
		// A null or empty title or message hides its view instead of leaving a blank line.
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

		// A label counts only if set before onActivityCreated; a later setter call changes the
		// field but not the shown view.
		if (positiveLabel != null) {
			positiveButton.setVisibility(View.VISIBLE);
			positiveButton.setText(positiveLabel);

			positiveButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The entered text is passed as is and may be an empty string; the callback
					// runs before dismiss.
					if (callBack != null)
						callBack.call(BUTTON_POSITIVE, editText.getText().toString());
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
					// The negative key always comes with null text, whatever was typed.
					if (callBack != null)
						callBack.call(BUTTON_NEGATIVE, null);
					dismiss();
				}
			});
		}
	}

	public TextInputDialog setPositiveButton(String label) {
		this.positiveLabel = label;
		return this;
	}
	
	public TextInputDialog setNegativeButton(String label) {
		this.negativeLabel = label;
		return this;
	}
}
