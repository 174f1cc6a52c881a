/*
 * Extends DatePickerDialog so that a button click first clears focus from the date picker and only
 * then runs the base click handling, which reports the picked date to the listener. Both
 * constructors pass their arguments straight to the base class.
 */
package com.talrifen.systemUI;

import android.annotation.TargetApi;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;

@TargetApi(11)
public class CustomDatePickerDialog extends DatePickerDialog {

	public CustomDatePickerDialog(Context context, int theme, OnDateSetListener listener, int year, int monthOfYear,
			int dayOfMonth) {
		super(context, theme, listener, year, monthOfYear, dayOfMonth);
	}

	public CustomDatePickerDialog(Context context, OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
		super(context, listener, year, monthOfYear, dayOfMonth);
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		DatePicker datePicker = getDatePicker();
		if (datePicker != null) {
			datePicker.clearFocus();
		}
		super.onClick(dialog, which);
	}
}
