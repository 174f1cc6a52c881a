/*
 * Shows an OK/Cancel confirm dialog built from the title, message and icon stored by the setters,
 * and blocks the calling thread until the user answers. setshowDialog creates a fresh
 * ConditionVariable, posts a Callrun to the UI thread to build and show the dialog, and then
 * waits. Every listener of that dialog stores the answer in confirmResult and only then opens the
 * variable. The answer is read afterwards through isConfirmResult.
 */
package com.talrifen.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.ConditionVariable;

import com.talrifen.util.ResourceUtils;

/**
 * ConfirmManager Class<br>
 * Platform system confirm messagebox creation management class.
 */
public class ConfirmManager extends Activity {
	private static final String LOG_TAG = "ConfirmManager";

	private ConditionVariable cv;
	/**
	 * Static, so each new ConfirmManager replaces the context used by the dialogs of every
	 * instance.
	 */
	private static Context _ctx = null;

	private String pMessage = null;
	private String pTitle = null;
	private String pIcon = null;

	private boolean confirmResult = false;

	/**
	 * Constructor
	 * @param context    Context
	 */
	public ConfirmManager(Context context) {
		_ctx = context;
	}

	/**
	 * Only its run method is used, as the Runnable posted to the UI thread; it is never started as
	 * a thread here.
	 */
	private class Callrun extends Thread {
		private String _msg = "";
		private String _title = "";
		private String _icon = "";

		public Callrun(String title, String message, String icon) {
			_title = title;
			_msg = message;
			_icon = icon;
		}

		@Override
		public void run() {

			AlertDialog.Builder b = new AlertDialog.Builder(_ctx);
			// The icon string must be non-null, since equals is called on it; unrecognised names
			// clear the icon.
			if(_icon.equals("error")) b.setIcon(android.R.drawable.ic_delete);
			else if(_icon.equals("question")) b.setIcon(android.R.drawable.ic_menu_help);
			else if(_icon.equals("warning")) b.setIcon(android.R.drawable.ic_dialog_alert);
			else if(_icon.equals("information")) b.setIcon(android.R.drawable.ic_dialog_info);
			else b.setIcon(null);
			
			b.setTitle(_title);
			b.setMessage(_msg);
			b.setPositiveButton(ResourceUtils.getInstance().getStringFromResourceName("ok"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					setConfirmResult(true);
					cv.open();
				}
			});
			b.setNegativeButton(ResourceUtils.getInstance().getStringFromResourceName("cancel"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					setConfirmResult(false);
					cv.open();
				}
			});			
			// The back key or any other cancel also releases the waiting thread, with false as the
			// answer.
			b.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancel reports the dialog as not confirmed.
					setConfirmResult(false);
					cv.open();
				}
			});			
			b.show();

			super.run();
		}
	}

	public void callrunUiThread(String title, String message, String icon) {
        runOnUiThread(new Callrun(title, message, icon));
    }

	/**
	 * getpIcon method
	 * @return String
	 */
	public String getpIcon() {
		return pIcon;
	}

	/**
	 * getpMessage method
	 * @return String
	 */
	public String getpMessage() {
		return pMessage;
	}

	/**
	 * getpTitle method
	 * @return String
	 */
	public String getpTitle() {
		return pTitle;
	}

	/**
	 * isConfirmResult method
	 * @return boolean
	 */
	public boolean isConfirmResult() {
		return confirmResult;
	}

	/**
	 * setConfirmResult method
	 * @param confirmResult    boolean
	 */
	public void setConfirmResult(boolean confirmResult) {
		this.confirmResult = confirmResult;
	}

	/**
	 * setpIcon method
	 * @param pIcon    String
	 */
	public void setpIcon(String pIcon) {
		this.pIcon = pIcon;
	}

	/**
	 * setpMessage method
	 * @param pMessage    String
	 */
	public void setpMessage(String pMessage) {
		this.pMessage = pMessage;
	}

	/**
	 * setpTitle method
	 * @param pTitle    String
	 */
	public void setpTitle(String pTitle) {
		this.pTitle = pTitle;
	}

	/**
	 * setshowDialog method
	 */
	public void setshowDialog() {
		// A new variable for each call, so a variable opened by an earlier dialog cannot release
		// this wait. The title, message and icon setters must be called first; values never set
		// are null.
		cv = new ConditionVariable();
		callrunUiThread(getpTitle(), getpMessage(), getpIcon());
		// Waits with no timeout until one of the dialog listeners opens cv.
		cv.block();
	}

}
