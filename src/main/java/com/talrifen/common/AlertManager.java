/*
 * Shows alert dialogs and OK/Cancel confirm dialogs on the UI thread. When called from another
 * thread, it blocks the caller until the user answers. The public alert and confirm methods wrap
 * their arguments in a handler, build the dialog on the UI thread through alert_ or confirm_, and
 * then wait on the handler's ConditionVariable. The handler is the dialog's click and cancel
 * listener, so closing the dialog opens that lock, records a confirm answer and hands
 * accessibility focus back through restoreAccessibilityFocus. createInstance must run before
 * getInstance returns anything but null.
 */
package com.talrifen.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.ConditionVariable;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import com.talrifen.util.ResourceUtils;
import com.talrifen.util.ThreadUtils;
import com.talrifen.view.TalrifenView;
import com.talrifen.view.TalrifenWindow;
import com.talrifen.view.TalrifenWindowManager;

public class AlertManager {
	private static final String LOG_TAG = "AlertManager";
	
	/**
	 * Set by createInstance, and each call replaces it with a new object; getInstance returns null
	 * until the first call.
	 */
	private static AlertManager INSTANCE;

	private AlertManager() {
		// hidden constructor
	}
	
	/**
	 * Moves accessibility focus back into the focused window after a dialog closes. This only runs
	 * on API 16+ while touch exploration is on, and it assumes the focused window is a
	 * TalrifenView.
	 */
	private final void restoreAccessibilityFocus()
	{
	    // Reads the SystemManager singleton, so SystemManager.createInstance must have run before
	    // any dialog closes.
	    if (SystemManager.getAccessbilityStatus() && Build.VERSION.SDK_INT >= 16)
	    {
	        TalrifenWindowManager windowManager = TalrifenWindowManager.getInstance();
	        TalrifenWindow window = windowManager.getFocusedWindow(); 

	        if (window != null)
	        {
	        	TalrifenView talrifenView = (TalrifenView)window;       	
	        	
	            talrifenView.getTalrifenViewAccessHelper().requestAccessibilityFocus();
	        }
	    }
	}

	private void alert_(final AlertHandler handler) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(handler.getContext());
	    
	    // A null or empty title leaves the dialog without a title area.
	    if (handler.getTitle() != null && handler.getTitle().length() > 0)
	    	builder.setTitle(handler.getTitle());
	    
	    builder.setMessage(handler.getMessage());
	    // The handler is both the OK listener and the cancel listener, so either way of closing
	    // the dialog releases a waiting caller.
	    builder.setPositiveButton(ResourceUtils.getInstance().getStringFromResourceName("ok"), handler);
	    builder.setOnCancelListener(handler);
	    
	    final AlertDialog alertDialog = builder.create();
	    // Once the dialog is visible, sends a hover-enter event from its message view so an
	    // accessibility service reads the message; if that view is not found, nothing is sent.
	    alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface di) {
				TextView titleTextView = (TextView)alertDialog.findViewById(android.R.id.message);
				if (titleTextView == null) return;
				titleTextView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_HOVER_ENTER);
			}
		});
	    
	    alertDialog.show();
	}
	
	private void confirm_(final ConfirmHandler handler) {
	    AlertDialog.Builder b = new AlertDialog.Builder(handler.getContext());
	    
	    // The icon must not be null, since equals is called on it; any string other than the four
	    // known names clears the icon.
	    String icon = handler.getIcon();
	    if(icon.equals("error")) b.setIcon(android.R.drawable.ic_delete);
	    else if(icon.equals("question")) b.setIcon(android.R.drawable.ic_menu_help);
	    else if(icon.equals("warning")) b.setIcon(android.R.drawable.ic_dialog_alert);
	    else if(icon.equals("information")) b.setIcon(android.R.drawable.ic_dialog_info);
	    else b.setIcon(null);
	    
	    if (handler.getTitle() != null && handler.getTitle().length() > 0)
	    	b.setTitle(handler.getTitle());
	    b.setMessage(handler.getMessage());
	    b.setPositiveButton(ResourceUtils.getInstance().getStringFromResourceName("ok"), handler);
		// One handler receives both buttons and tells them apart by the which argument of onClick.
		b.setNegativeButton(ResourceUtils.getInstance().getStringFromResourceName("cancel"), handler);
	    b.setOnCancelListener(handler);

	    final AlertDialog alertDialog = b.create();
	    alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface di) {
				TextView titleTextView = (TextView)alertDialog.findViewById(android.R.id.message);
				if (titleTextView == null) return;
				titleTextView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_HOVER_ENTER);
			}
		});
	    
	    alertDialog.show();
	}
	
	public static synchronized AlertManager createInstance() {
		// Unlike SystemManager.createInstance, this always builds a new object, so callers that
		// kept an earlier instance still hold the old one.
		INSTANCE = new AlertManager();

		return INSTANCE;
	}

	public static synchronized AlertManager getInstance() {
		return INSTANCE;
	}

	
	public void alert(Context context, String title, String message) {
		final AlertHandler handler = new AlertHandler(context, title, message);
		// On the UI thread the dialog is shown directly and the call returns at once without
		// waiting, since blocking that thread would keep the dialog from ever being drawn.
		if(ThreadUtils.isUiThread()) {
			alert_(handler);
		}
		else {
			ThreadUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					alert_(handler);
				}
			});
			// Blocks this worker thread with no timeout until onClick or onCancel opens the lock.
			ConditionVariable lock = handler.getLock();
			lock.block();
		}
	}
	
	public boolean confirm(Context context, String title, String message, String icon) {
	    final ConfirmHandler handler = new ConfirmHandler(context, title, message, icon);
	    if(ThreadUtils.isUiThread()) {
	    	confirm_(handler);
	    }
	    else {
	    	ThreadUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					confirm_(handler);
				}
			});
	    	ConditionVariable lock = handler.getLock();
	    	lock.block();
	    }
        // After a blocking wait this is the user's answer; when called on the UI thread it is
        // whatever the handler holds at return time, which starts as false.
        return handler.isResult();
	}
	
	final protected class AlertHandler implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

		private Context context;
		private String title;
		private String message;
		
		/**
		 * Starts closed and is opened once when the dialog closes; it is never closed again, so it
		 * serves exactly one wait per handler.
		 */
		private ConditionVariable lock;
		
		AlertHandler(Context context, String title, String message) {
			super();
			this.context = context;
			this.title = title;
			this.message = message;
			this.lock = new ConditionVariable();
		}

		public Context getContext() {
			return context;
		}
		
		public ConditionVariable getLock() {
			return lock;
		}

		public String getMessage() {
			return this.message;
		}

		public String getTitle() {
			return this.title;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			Log.i(LOG_TAG, "<alert> onCancel");
			// Opening the lock before the focus work frees the waiting thread before anything else
			// runs in this callback.
			lock.open();
						
			restoreAccessibilityFocus();
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			Log.i(LOG_TAG, "<alert> onClick");
			
			lock.open();
			
			restoreAccessibilityFocus();
		}
	}	

	protected final class ConfirmHandler implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

		private Context context;
		private String title;
		private String message;
		private String icon;
		
		/**
		 * False until a button or cancel sets it; confirm reads it after the lock opens.
		 */
		protected boolean result;
		private ConditionVariable lock;
		
		public ConfirmHandler(Context context, String title, String message, String icon) {
			super();
			this.context = context;
			this.title = title;
			this.message = message;
			this.icon = icon;
			this.lock = new ConditionVariable();
			
			this.result = false;
		}
		
		public Context getContext() {
			return context;
		}
		
		public String getIcon() {
			return this.icon;
		}
		
		public ConditionVariable getLock() {
			return lock;
		}

		public String getMessage() {
			return this.message;
		}

		public String getTitle() {
			return this.title;
		}
		
		public boolean isResult() {
			return result;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			Log.i(LOG_TAG, "<confirm> onCancel");
			
			setResult(false);
			lock.open();
			
		    restoreAccessibilityFocus();
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			Log.i(LOG_TAG, "<confirm> onClick which = " + which);
			// Only the OK button (BUTTON_POSITIVE, -1) yields true, and Cancel (BUTTON_NEGATIVE,
			// -2) yields false. The result is written before the lock opens so the released thread
			// reads the final answer.
			setResult(which == DialogInterface.BUTTON_POSITIVE);
			lock.open();
			
		    restoreAccessibilityFocus();
		}
		
		public void setResult(boolean result) {
			this.result = result;
		}
	}	
}
