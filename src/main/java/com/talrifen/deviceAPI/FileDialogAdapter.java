/*
 * Draws each entry of the file dialog's list as a CheckedTextView whose look depends on the open
 * mode fixed at construction. MULTILOAD uses checkbox rows, SELFOLDER uses radio buttons, and
 * other modes mark the selected row with blue text. Selection is read from the FileDialogActivity
 * on every getView call: getListNameArrayList for multi-load, getListName otherwise. The context
 * must be a FileDialogActivity, or the constructor's cast throws ClassCastException.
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

public class FileDialogAdapter extends ArrayAdapter<String> {
	private Context mCtx;
	private ArrayList<String> items;
	private FileDialogActivity fdact = null;
	private int openMode = 0;

	public FileDialogAdapter(Context context, int textViewResourceId, ArrayList<String> objects, int _openMode) {
		super(context, textViewResourceId, objects);
		mCtx = context;
		items = objects;
		openMode = _openMode;
		fdact = (FileDialogActivity)context;
	}

	/**
	 *  adapter의 각 항목별 view를 구성하는 객체.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		// Because openMode never changes for an adapter, a recycled row always has the layout and
		// holder this mode needs, so only fresh rows are inflated.
		View v = convertView;
		ViewHolder holder = null;

		if (v == null) {
			LayoutInflater vi = (LayoutInflater)mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			int adapter = android.R.layout.simple_list_item_single_choice;
			if(openMode  == FileDialog.MULTILOAD)
			{				
				adapter = android.R.layout.simple_list_item_multiple_choice;
			} 

			v = vi.inflate(adapter, null);

			holder = new ViewHolder();
			holder.ctvTitle = (CheckedTextView)v.findViewById(android.R.id.text1);
			holder.ctvTitle.setTextColor(Color.BLACK);

			if(openMode  == FileDialog.SELFOLDER)
			{
				holder.ctvTitle.setCheckMarkDrawable(android.R.drawable.radiobutton_off_background);
			}	
			else if(openMode  == FileDialog.MULTILOAD)
			{
				holder.ctvTitle.setCheckMarkDrawable(android.R.drawable.checkbox_off_background);
			}
			else
			{
				holder.ctvTitle.setCheckMarkDrawable(android.R.drawable.list_selector_background);
			}

			v.setBackgroundColor(Color.WHITE);
			v.setMinimumHeight(80);
			v.setTag(holder);
		}

		else
		{
			holder = (FileDialogAdapter.ViewHolder)v.getTag();
		}

		// Every branch below sets the drawable or color explicitly, because a recycled view still
		// shows the previous row's state.
		final String item = items.get(position);
		boolean isvalide = false;		
		// In multi-load an item is checked when it exactly equals any selected name, with the
		// first match ending the scan; an empty selection list leaves every checkbox off.
		if(openMode  == FileDialog.MULTILOAD)
		{
			if(fdact.getListNameArrayList().size() > 0)
			{				
				for(int i = 0; i<fdact.getListNameArrayList().size(); i++ )
				{		
					String listNames = fdact.getListNameArrayList().get(i);									
					if((listNames).equals(item))
					{
						isvalide = true;
						holder.ctvTitle.setCheckMarkDrawable(android.R.drawable.checkbox_on_background);						
						break;
					}							
				}

				if(!isvalide)
				{
					holder.ctvTitle.setCheckMarkDrawable(android.R.drawable.checkbox_off_background);
				}
			}
			else
			{					
				holder.ctvTitle.setCheckMarkDrawable(android.R.drawable.checkbox_off_background);
			}

		}
		else if(openMode  == FileDialog.SELFOLDER)
		{			
			if(fdact.getListName().equals(item))
			{
				holder.ctvTitle.setCheckMarkDrawable(android.R.drawable.radiobutton_on_background);
			}
			else
			{
				holder.ctvTitle.setCheckMarkDrawable(android.R.drawable.radiobutton_off_background);
			}

		}
		else
		{
			if(fdact.getListName().equals(item))
			{
				holder.ctvTitle.setTextColor(Color.BLUE);
			}
			else
			{
				holder.ctvTitle.setTextColor(Color.BLACK);
			}
		}

		holder.ctvTitle.setText(item);
		return v;
	}

	/**
	 * Caches the text view found once at inflation and stored as the row's tag.
	 */
	static class ViewHolder {
		CheckedTextView ctvTitle;
	}

}
