package com.obtalor.ers.pentaone.utils.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.obtalor.ers.pentaone.R;

/**
 * Modal dialog with a title, a message and one button. The button calls the listener with this
 * dialog and then dismisses it. Back and a tap outside do not close it, so the screen behind
 * always goes on through the listener.
 */
public class SingleButtonDialog extends Dialog {

	public SingleButtonDialog(Context context, String title, String content, String buttonText,
			DialogInterface.OnClickListener listener) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_single_button);
		setCancelable(false);
		setCanceledOnTouchOutside(false);

		((TextView) findViewById(R.id.tv_dialog_title)).setText(title);
		((TextView) findViewById(R.id.tv_dialog_content)).setText(content);
		Button button = findViewById(R.id.btn_dialog_confirm);
		button.setText(buttonText);
		button.setOnClickListener(v -> {
			listener.onClick(SingleButtonDialog.this, DialogInterface.BUTTON_POSITIVE);
			dismiss();
		});
	}

	@Override
	public void show() {
		super.show();
		if (getWindow() != null) {
			getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}
}
