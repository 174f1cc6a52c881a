/*
 * Draws the file dialog's filter choices as single-choice rows. The entry equal to the activity's
 * current getStrFilterList value is shown in blue and all others in black. The context must be a
 * FileDialogActivity, or the constructor's cast throws ClassCastException.
 */
package com.talrifen.deviceAPI;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import java.util.ArrayList;

public class FileDialogFilterAdapter extends ArrayAdapter<String> {

	private Context mCtx;
	private ArrayList<String> items;
	private FileDialogActivity fdact = null;

	public FileDialogFilterAdapter(Context context, int textViewResourceId, ArrayList<String> objects) {
		super(context, textViewResourceId, objects);
		mCtx = context;
		items = objects;
		fdact = (FileDialogActivity)context;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder = null;

		if (v == null) {
			LayoutInflater vi = (LayoutInflater)mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			int adapter = android.R.layout.simple_list_item_single_choice;

			v = vi.inflate(adapter, null);

			holder = new ViewHolder();
			holder.ctvTitle = (CheckedTextView)v.findViewById(android.R.id.text1);
			holder.ctvTitle.setCheckMarkDrawable(android.R.drawable.list_selector_background);
			holder.ctvTitle.setTextColor(Color.BLACK);

			v.setBackgroundColor(Color.WHITE);
			v.setMinimumHeight(80);
			v.setTag(holder);
		}
		else
		{
			holder = (FileDialogFilterAdapter.ViewHolder)v.getTag();
		}

		final String item = items.get(position);
		// Both colors are set on every bind, because a recycled row keeps the color from the item
		// it showed before.
		if(fdact.getStrFilterList().equals(item))
		{
			holder.ctvTitle.setTextColor(Color.BLUE);
		}
		else
		{
			holder.ctvTitle.setTextColor(Color.BLACK);
		}

		holder.ctvTitle.setText(items.get(position));
		return v;
	}

	/**
	 * Holds the text view found once at inflation, kept as the row's tag so reuse skips
	 * findViewById.
	 */
	static class ViewHolder {
		CheckedTextView ctvTitle;
	}

}
