/*
 * Exception for permission failures. Only the Context constructor has a side effect: it shows the
 * message to the user as a long Toast the moment the exception is built, before anything catches
 * it.
 */
package com.talrifen.permission;

import android.content.Context;
import android.widget.Toast;

public class TalrifenPermissionException extends Exception {

	public TalrifenPermissionException() {}

	public TalrifenPermissionException(Context context, String message) {
		super(message);
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}
	
	public TalrifenPermissionException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public TalrifenPermissionException(Throwable cause) {
		super(cause);
	}
	
}
