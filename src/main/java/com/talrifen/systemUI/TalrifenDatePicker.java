/*
 * Shows a date picker dialog seeded from an eight-digit year-month-day string, or from today's
 * date when that string is missing or a placeholder, and sends the picked date to native code in
 * the same shape. The string constructor parses the parts into fields. onCreateDialog converts
 * them for the picker, and onDateSet rebuilds the string through setReverseDate before calling
 * Native.SendSystemUIEvent.
 */
package com.talrifen.systemUI;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import com.talrifen.Native;
import com.talrifen.util.Log;

import java.util.Calendar;

public class TalrifenDatePicker extends DialogFragment implements DatePickerDialog.OnDateSetListener
{
	private static final String LOG_TAG = "TalrifenDatePicker";

	private String dateValue = null;
	private int year = 0;
	private int month = 0;
	private int day = 0;

	public TalrifenDatePicker()
	{
	}

	public TalrifenDatePicker(String dateValue)
	{
		this.dateValue = dateValue;
		Log.d(LOG_TAG, "TalrifenDatePicker dateValue : " + dateValue);
		if (this.isDefaultValue(dateValue)) {

			this.setDate(dateValue);
		}
	}

	/**
	 * True only when the stored dateValue is non-null, non-empty and neither "undefined" nor
	 * "null" in any letter case.
	 */
	private boolean isDefaultValue(String defaultValue)
	{
		return this.dateValue != null && !this.dateValue.equalsIgnoreCase("undefined")
				&& !this.dateValue.equals("") && !this.dateValue.equalsIgnoreCase("null");
	}

	/**
	 * Takes characters 0-3 as year, 4-5 as month and 6-7 as day. A short or non-numeric string is
	 * logged, and the field that failed and any after it keep their value of 0.
	 */
	private void setDate(String defaultValue) {
		try {
			String strYear = defaultValue.substring(0, 4);
			String strMonth = defaultValue.substring(4, 6);
			String strDay = defaultValue.substring(6, 8);

			this.year = Integer.parseInt(strYear);
			this.month= Integer.parseInt(strMonth);
			this.day= Integer.parseInt(strDay);
		}
		catch (NumberFormatException e) {
			e.printStackTrace();
		}
		catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shifts the picker's zero-based month to one-based and pads month and day to two digits after
	 * the year, so month index 8 and day 7 append "09" and "07".
	 */
	private String setReverseDate(int select_year, int select_month, int select_day)
	{
		StringBuilder sb = new StringBuilder();

		sb.append(String.valueOf(select_year));

		select_month++;
		if (select_month < 10) {
			sb.append("0" + String.valueOf(select_month));
		} else {
			sb.append(String.valueOf(select_month));
		}

		if (select_day < 10) {
			sb.append("0" + String.valueOf(select_day));
		} else {
			sb.append(String.valueOf(select_day));
		}
		return sb.toString();
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		Log.d(LOG_TAG, "onCancel");
		
		super.onCancel(dialog);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final Calendar c = Calendar.getInstance();
		int mYear = 0;
		int mMonth = 0;
		int mDay = 0;
		
		if (!isDefaultValue(dateValue)) {
		      mYear = c.get(Calendar.YEAR);
		      mMonth = c.get(Calendar.MONTH);
		      mDay = c.get(Calendar.DAY_OF_MONTH);
		} else {
			mYear = year;
			// The picker's months are zero-based, so a parsed 1-12 becomes 0-11; a month left at 0
			// by failed parsing stays 0 instead of becoming -1.
			mMonth = month > 0 ? month - 1 : month;
			mDay = day;
		}
		
		Log.d(LOG_TAG, "onCreateDialog mYear : " + mYear + " mMonth : " + mMonth + " mDay : " + mDay);
		
		try {
			DatePickerDialog mDlg = new DatePickerDialog(getActivity(), 3, this, mYear, mMonth, mDay);
			
			return mDlg;
		} catch (IllegalArgumentException e) {
			Log.e(LOG_TAG, "DatePickerDialog error", e);
			
			// fall back to today's date when the given date is rejected
			DatePickerDialog mDlg = new DatePickerDialog(getActivity(), 3, this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
			return mDlg;
		}
	}

	@Override
	public void onDateSet(DatePicker view, int select_year, int monthOfYear, int select_day)
	{
		Log.d(LOG_TAG, "onDateSet year : " + select_year + " monthOfYear : " + monthOfYear + " dayOfMonth : " + select_day);

		Native.SendSystemUIEvent("_setValue", this.setReverseDate(select_year, monthOfYear, select_day));
	}
}
