/*
 * An activity that builds its whole layout in code and lets the user browse two roots: a folder
 * under the app's private files directory, shown as "/home/", and external storage, shown as
 * "/sd_card/". In it the user picks one file, several files, a folder, or a name to save under.
 * init reads the mode, start folder, filter string and object id from the launching intent.
 * getFile lists a folder into two parallel lists, and filterStart then drops files that match no
 * extension. The path label holds the shown form of the current folder, and PathChangeReal turns
 * it back into a real path on OK or Up. Each confirmed choice or cancel reports to native code
 * with Native.SendDeviceEvent as an "_onclose" event carrying a JSON object with reason, path and
 * virtualfiles, then closes.
 */
package com.talrifen.deviceAPI;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.talrifen.Native;
import com.talrifen.util.AndroidDisplayUtils;
import com.talrifen.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick serves the OK, Cancel, Up, SD card and home buttons; the filter button and the file
 * list have their own listeners.
 */
public class FileDialogActivity extends Activity implements OnClickListener {
	private static final String LOG_TAG = "FileDialogActivity";
	
	private LinearLayout m_rootLiLayout;
	private TextView m_tvTitle;					
	private LinearLayout m_linearTop;
	private Button m_btSend;
	private Button m_btCanel;
	private TextView m_tvMoveLabel;
	private Button m_btFolderup;
	private Button m_btSdcard;
	private Button m_btUserapp;
	private LinearLayout m_linearMovelabel;
	private TextView m_tvPathLabel;
	private LinearLayout m_linearCenter;
	private LinearLayout m_linearPathlabel;
	private ListView     m_fileListView;
	private TextView	 m_tvFilterLabel;
	private Button 		 m_btFilter;
	private LinearLayout m_filterLinear;
	private EditText 	 m_edtFilter;
	private LinearLayout m_editboxLinear;
	
	/**
	 * Set only in SELFOLDER mode; it makes getFile leave out plain files and makes OK send the
	 * folder shown in the path label.
	 */
	private boolean selFolder = false;
	/**
	 * Written by the touch listener just before each list click; true means the touch landed near
	 * the right screen edge, which selects a folder instead of opening it.
	 */
	private boolean bCheck    = false;

	/**
	 * Row layout handed to FileDialogAdapter; init replaces the default per mode.
	 */
	private int listViewMode = android.R.layout.simple_list_item_1;

	/**
	 * Real path of the folder now listed; each getFile call overwrites it, and filterStart("*")
	 * and the filter popup relist it.
	 */
	private String filePath;
	/**
	 * Real path of the file to save; OK rebuilds it from the path label and the edit box before it
	 * is sent.
	 */
	private String fileEditPath;
	/**
	 * Text of the last row chosen through selList or a multi-select click; in SAVE mode a typed
	 * name equal to it triggers the replace question.
	 */
	private String strListName = "";
	private String strFilterList= "";
	private String filter;
	private int filterindex;
	private boolean defaultextension;
	/**
	 * Static object id from the intent, passed to every Native.SendDeviceEvent call.
	 */
	public static String _id;
	/**
	 * Extension pattern now applied, as produced by setFilter (the part after "*."), or "*" for
	 * all files.
	 */
	private String saveFilter = "";
	private String saveFileName = "";
		
	/**
	 * In MULTILOAD mode, names toggled by each file click; every navigation and every report
	 * clears it.
	 */
	private ArrayList<String> listNameArrayList = new ArrayList<String>();
	
	public String getListName() {
		return strListName;
	}

	public ArrayList<String> getListNameArrayList() {
		return listNameArrayList;
	}

	public String getStrFilterList() {
		return strFilterList;
	}

	/**
	 * Extension part of each filter pair; filterArrayListCopy holds the matching labels at the
	 * same index, so an index picked in the popup reads both.
	 */
	private ArrayList<String> filterArrayList = new ArrayList<String>();
	private ArrayList<String> filterArrayListCopy = new ArrayList<String>();	
    /**
     * Display names of the current folder, folders with a trailing "/"; filelistPath holds the
     * real path at the same index, and clicks and sendJson index filelistPath by row position, so
     * the two lists must change together.
     */
    private ArrayList<String> fileListArray = new ArrayList<String>();
	private ArrayList<String> filelistPath = new ArrayList<String>();
	
	private FileDialogAdapter m_fileda;
	private FileDialogFilterAdapter m_filedafilter;
	
	/**
	 * Compared against FileDialog.LOAD, SAVE, MULTILOAD and SELFOLDER; 0 is the default when the
	 * intent has no value.
	 */
	private int constOpenMode = 0;
	private PopupWindow FilterPopup;
	
	/**
	 * Set true in SAVE mode; while true each list click copies the clicked path into fileEditPath.
	 * Being static, it is shared by all instances.
	 */
	private static boolean textviewEditMode;
	
	
	
	// Converts a shown path ("/home/..." or "/sd_card/...") back to the real file system path
	private String PathChangeReal(String path){
		String changePath = "";
		String strtemp = "";
		// Callers pass the path label text, which comes from Pathchange(..., true) and so starts
		// with "/home/" or "/sd_card/"; 6 and 9 are those prefix lengths. Example:
		// "/sd_card/Music" gives the external storage root plus "/Music".
		if(path.startsWith("/home/")){
			strtemp = path.substring(6, path.length());
			changePath = getFilesDir()+"/TALRIFEN/" + strtemp;
		}else{
			strtemp = path.substring(9, path.length());
			
			changePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + strtemp;
		}
		
		return changePath;
	}
	
	// Converts a real path to a shown path (addexten) or to a virtual "%USERAPP%"/"%SD_CARD%" path
	private String Pathchange(String Fullpath, boolean addexten) {	        
		// A path starting with "/data/" is measured against the private folder root, any other
		// against the external storage root.
		boolean home_flag = true;
		String backpath = "";
		String add_extension,rootPath;
		
		if(Fullpath.startsWith("/data/")){
			rootPath = getFilesDir()+"/TALRIFEN"; 
			home_flag = true;
		}else{
			rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			home_flag = false;
		}
		
        // true gives the label form with "/home/" or "/sd_card/"; false gives the
        // "%USERAPP%"/"%SD_CARD%" form reported to native code. Longer paths skip the slash after
        // the root with +1, so root + "/docs" becomes "/home/docs" or "%USERAPP%docs", and the
        // root itself becomes "/home/" or "%USERAPP%".
        if(addexten){
			if (Fullpath.length() > rootPath.length()) {
				if (home_flag) {
					add_extension = "/home/";
					backpath = add_extension + Fullpath.substring((rootPath.length()) + 1, Fullpath.length());
				} else {
					add_extension = "/sd_card/";
					backpath = add_extension + Fullpath.substring((rootPath.length()) + 1, Fullpath.length());
				}

			} else {
				if (home_flag) {
					add_extension = "/home/";
					backpath = add_extension + Fullpath.substring(rootPath.length(),Fullpath.length());
					
				} else {
					add_extension = "/sd_card/";
					backpath = add_extension + Fullpath.substring(rootPath.length(),Fullpath.length());
					}
			}
        }else{
			if (Fullpath.length() > rootPath.length()) {
				if (home_flag) {
					add_extension = "%USERAPP%";
					backpath = add_extension + Fullpath.substring((rootPath.length()) + 1, Fullpath.length());
				} else {
					add_extension = "%SD_CARD%";
					backpath = add_extension + Fullpath.substring((rootPath.length()) + 1, Fullpath.length());
				}

			} else {
				if (home_flag) {
					add_extension = "%USERAPP%";
					backpath = add_extension	+ Fullpath.substring(rootPath.length(),Fullpath.length());
				} else {
					add_extension = "%SD_CARD%";
					backpath = add_extension + Fullpath.substring(rootPath.length(),Fullpath.length());
				}
			}
        }
        return backpath;
        
	}
	
	/**
	 * Builds a fresh single-choice list of filter labels on each press of the filter button and
	 * shows it as a drop-down anchored to that button.
	 */
	private void Popup_menu(){	    
        m_filedafilter = new FileDialogFilterAdapter(this, android.R.layout.simple_list_item_single_choice, filterArrayListCopy);

		ListView m_popListView = new ListView(this);
		m_popListView.setAdapter(m_filedafilter);
		m_popListView.setCacheColorHint(Color.BLACK);
		m_popListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		m_popListView.setBackgroundColor(Color.WHITE);
		m_popListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id){
			    CheckedTextView checkedtextview = (CheckedTextView) view;
			    	// The folder is relisted unfiltered first, so the new extension prunes a
			    	// complete listing and not one already cut down by the old filter.
			    	getFile(filePath, false); 
			  		String tempstr = filterArrayList.get(position);
			  		String tempstr1 = filterArrayListCopy.get(position);
			  		m_tvFilterLabel.setText(tempstr1);
					filterStart(tempstr);
					strFilterList=checkedtextview.getText().toString();
			    FilterPopup.dismiss();
			    // Stored so that a save-mode OK appends the extension of this filter; the
			    // multi-selection is dropped because the rows changed.
			    filterindex = position;
			    listNameArrayList.clear();
			    strListName = "";
			}
		});

		FilterPopup = new PopupWindow(this);
		FilterPopup.setTouchable(true);
		FilterPopup.setFocusable(true);
		FilterPopup.setOutsideTouchable(true);
		FilterPopup.setWidth(LayoutParams.MATCH_PARENT);
		FilterPopup.setHeight(AndroidDisplayUtils.dipToPixel(this, 240));
		FilterPopup.setContentView(m_popListView);
		FilterPopup.showAsDropDown(m_btFilter, 0, -240);
	}
	
    /**
     * Shows a short toast on the application context.
     */
    public void ToastShow(String str)
    {
        Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT).show();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // layoutStart must create every view before setContentView, and init needs those views and
        // fills the list, so the order is fixed; the no-title feature is requested before content
        // is set, as Android requires.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        layoutStart();
        setContentView(m_rootLiLayout);
        init();

    }
    
	// The filter string holds pairs of "label|*.ext" entries
	private void setFilter(String filter, int filterindex){
		int n = 0;
		if (filter.indexOf("|") >=0){
			String[] s = filter.split("\\|");		
			for(int i=0; i<s.length; i = n + 1){
				filterArrayListCopy.add(s[i]);
				n = i + 1;
				int k = 0;
				k  = s[n].indexOf("*.");
				String tempS = s[n].substring(k+2, s[n].length());
				
				if (i/2 == filterindex) {
					m_tvFilterLabel.setText(filterArrayListCopy.get(filterindex));
					strFilterList=filterArrayListCopy.get(filterindex);			
					saveFilter = tempS;
				}
				filterArrayList.add(tempS);		
			}
		}
	}     
	
   /**
    * Reads the intent, adapts widgets to the mode, then calls setFilter, getFile and filterStart
    * in that order: setFilter sets saveFilter, and filterStart prunes the list getFile has just
    * built.
    */
   private void init(){
    	
       	m_rootLiLayout.setFocusable(true);
		m_rootLiLayout.setFocusableInTouchMode(true);
		
		m_btSend.setOnClickListener(this);
		m_btCanel.setOnClickListener(this);
		m_btFolderup.setOnClickListener(this);
		m_btSdcard.setOnClickListener(this);
		m_btUserapp.setOnClickListener(this);
		m_btFilter.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				
				Popup_menu();
			}
		});
		
		m_edtFilter.setFocusable(true);
		
		Intent pintent = getIntent();		
		m_tvTitle.setText(pintent.getStringExtra("title"));
		
		filePath = pintent.getStringExtra("filePath");
		defaultextension = pintent.getBooleanExtra("defaultextension", true);
		filter = pintent.getStringExtra("filter");
		filterindex = pintent.getIntExtra("filterindex", 0);
		constOpenMode = pintent.getIntExtra("constOpenMode", 0);
		saveFileName =  pintent.getStringExtra("saveFileName");
		_id = pintent.getStringExtra("objectid");

		
		String pathlable = Pathchange(filePath, true);
		m_tvPathLabel.setText(pathlable);

		// LOAD and SELFOLDER use single choice, MULTILOAD multiple choice; only SAVE keeps the
		// name box visible, and SELFOLDER also hides the filter bar.
		if(constOpenMode == FileDialog.LOAD){			
			listViewMode = android.R.layout.simple_list_item_single_choice;
			m_editboxLinear.setVisibility(View.GONE);
		}else if(constOpenMode == FileDialog.SAVE){
			m_edtFilter.setFocusable(true);
			m_edtFilter.setText(saveFileName);
			fileEditPath = filePath+saveFileName;
			textviewEditMode = true;
			
		    listViewMode = android.R.layout.simple_list_item_single_choice;
		}
		else if(constOpenMode == FileDialog.MULTILOAD)
		{
			m_fileListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			listViewMode = android.R.layout.simple_list_item_multiple_choice;
			m_editboxLinear.setVisibility(View.GONE);
		}else if(constOpenMode == FileDialog.SELFOLDER){
			listViewMode = android.R.layout.simple_list_item_single_choice;
			selFolder = true;
			m_editboxLinear.setVisibility(View.GONE);
			m_filterLinear.setVisibility(View.GONE);
		}

    	m_fileda = new FileDialogAdapter(this, listViewMode, fileListArray, constOpenMode);
    	
    	m_fileListView.setAdapter(m_fileda);
		setFilter(filter, filterindex);
		getFile(filePath,false);
		filterStart(saveFilter);
		// Up starts disabled; a click that opens a folder other than a root enables it.
		m_btFolderup.setEnabled(false);
		
	}
   
   /**
    * True when the folder holds at least one subfolder; false when it is empty, has only files, or
    * listFiles returns null.
    */
   private boolean isDir_subFolder(File path) {

		boolean flag = false;
		File[] files = path.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					flag = true;
				}
			}
		}
		return flag;
	}
   
	// In folder selection mode, a touch near the right edge marks the row's check area
	View.OnTouchListener fileClickOnTouchListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int x = (int) event.getX();
			@SuppressWarnings("unused")
			int y = (int) event.getY();
	    	int width = 0;

			if (constOpenMode == FileDialog.SELFOLDER) {
				// API levels above 11 read the width through getSize; older ones use the
				// deprecated getWidth.
				if(11 < android.os.Build.VERSION.SDK_INT){
		        	Point size = new Point();
		            getWindowManager().getDefaultDisplay().getSize(size);
		            width = size.x;		           
		        }else{
		        	@SuppressWarnings("deprecation")
					int height = getWindowManager().getDefaultDisplay().getHeight();
			    	@SuppressWarnings("deprecation")
					int p_width = getWindowManager().getDefaultDisplay().getWidth();
			        width = p_width;
		        }		
					
				if ((x > (width-50)) && (x < (width+10))) {
					bCheck = true;
				} else {
					bCheck = false;
				}
			}
			return false;
		}
	};
	
	/**
	 * Only the back key acts: it drops the multi-selection and calls onBackPressed. True is
	 * returned for every key code, so no key reaches the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		int reason = 0;
		JSONObject sendObj = new JSONObject();
		try
		{
			sendObj.put("reason", reason);
			sendObj.put("path", "");
			sendObj.put("virtualfiles", "");

		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		if(keyCode == KeyEvent.KEYCODE_BACK){

			listNameArrayList.clear();
			strListName="";
			onBackPressed();
		}
		
		return true;
	}
	
	AdapterView.OnItemClickListener fileClickListener = new OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long l) {
			// pos indexes filelistPath, which getFile and filterStart keep aligned with the rows.
			String fileName = filelistPath.get(pos);
		    CheckedTextView checkedtextview = (CheckedTextView) view;
			
			m_fileda.notifyDataSetChanged();		
			
			if(textviewEditMode){
				fileEditPath = fileName;
			}
		    
		    File sel = new File(fileName);
			Log.i(LOG_TAG, "filepath => " + fileName + "fileEditPath => " + fileEditPath);
			// Clicks on paths under "/mnt/sdcard" are ignored while external storage is not
			// mounted.
			if (fileName.startsWith("/mnt/sdcard") && !availableSDCard()) {
				Log.i(LOG_TAG,"unmounted!!!");
				return;
			}

			if ( sel.isDirectory() ) {
				
				// In SELFOLDER mode a folder without subfolders is selected, not opened: its row
				// is checked and the label shows it. The block at the end of this method then puts
				// its name in the edit box and returns without relisting.
				if ((isDir_subFolder(sel) == false)&&(constOpenMode == FileDialog.SELFOLDER)) {
					String cut = filelistPath.get(selList(checkedtextview.getText().toString()));
					String temp = Pathchange(cut, true);
					Log.i(LOG_TAG, "temp=>" + temp);
					m_tvPathLabel.setText(temp);
					// Up is enabled unless the new label is one of the two roots.
					if(temp.equals("/home/")||temp.equals("/sd_card/")){
					} else m_btFolderup.setEnabled(true);
				} else {
					// A normal tap shows the clicked folder in the label and clears the choices;
					// it is listed further down. A right-edge tap (bCheck) only selects the
					// folder.
					if(!bCheck){
				    	listNameArrayList.clear();
						String temp = Pathchange(fileName, true);
						Log.i(LOG_TAG, "temp=>" + temp);
						m_tvPathLabel.setText(temp);		
						if(temp.equals("/home/")||temp.equals("/sd_card/")){
						} else m_btFolderup.setEnabled(true);
						m_fileListView.clearChoices();
					}else{
						String cut = filelistPath.get(selList(checkedtextview.getText().toString()));
						String temp = Pathchange(cut, true);
						Log.i(LOG_TAG, "temp=>" + temp);
						m_tvPathLabel.setText(temp);
						if(temp.equals("/home/")||temp.equals("/sd_card/")){
						} else m_btFolderup.setEnabled(true);
					}
				}
			} else if (sel.isFile()&&(constOpenMode != FileDialog.MULTILOAD)){

				selList(checkedtextview.getText().toString());
			}else if(sel.isFile()&&(constOpenMode == FileDialog.MULTILOAD)){				
				strListName = checkedtextview.getText().toString();
				if(listNameArrayList.size()>0){  
						boolean result = false;  
						for(int ret =0; ret < listNameArrayList.size(); ret++){ 
								if(strListName.equals(listNameArrayList.get(ret))){ 
										Log.e(LOG_TAG, "선택한 아이템 해제....");
										listNameArrayList.remove(ret); 
										result = true; 
										break;
								} 
						} 							 					 
						if(!result){ 
								listNameArrayList.add(strListName); 
						}  				 
				}else{ 
						listNameArrayList.add(strListName); 
				}
			}
			// SELFOLDER opens a folder only if it has subfolders and the tap was not at the right
			// edge; any other click puts the last path segment in the edit box and stops.
			if(constOpenMode == FileDialog.SELFOLDER){
				if (isDir_subFolder(sel) == true&&!bCheck ) {
					if(selFolder){
						m_edtFilter.setText(fileName);
					}else{
						m_edtFilter.setText(checkedtextview.getText());
					}					
					// getParent is null only for the file system root.
					if (sel.getParent() == null)
						return;
					getFile(fileName, false);
					// With "*" getFile already shows everything, so the final filterStart is
					// skipped; otherwise it reapplies the current extension to the new listing.
					if(saveFilter.equals("*")) return;	
				}else{
					String tempstr = fileName.substring(fileName.lastIndexOf("/") + 1, fileName.length());
					m_edtFilter.setText(tempstr);
					return;
				}
			}else{
				if(sel.isDirectory()){					
					if (sel.getParent() == null)
						return;
					getFile(fileName, false);
					if(saveFilter.equals("*")) return;	
				}else{
					String tempstr = fileName.substring(fileName.lastIndexOf("/") + 1, fileName.length());
					m_edtFilter.setText(tempstr);
					return;
				}		
			}			
			filterStart(saveFilter);
		}
	};
	
    
    // Removes the files that match none of the ";" separated extensions; folders stay
    private void filterStart(String Filter){
        saveFilter = Filter;
        
        if(!Filter.equals("*")){
			 for (int i = fileListArray.size()-1; i >= 0; i--)
			 {
				 String strFile = fileListArray.get(i);				 
				 String[] filEx = Filter.split(";");

				 int index = strFile.lastIndexOf("/");
				 boolean flag = false;
				 boolean flag2 = false;
				 for (int k=0; k<filEx.length; k++){
					 int s = 0;
					 s = filEx[k].indexOf("*.");
					 if(s <0){
						 if(strFile.endsWith(filEx[k])||(strFile.equals("../"))){
							 flag = false;
						 }else{
							 if(filEx.length == 1){
								 flag = true;
								 flag2 = true;								 
							 }else{
								 flag = true;
							 }
						 }
					 }else{
						 String tempS1 = filEx[k].substring(s+2, filEx[k].length());
						 if(strFile.endsWith(tempS1)||(strFile.equals("../"))){
							 flag = false;
						 }else{
							 flag2 = true;
						 }
					 }
				 }
				 if ((index <= 0)&&(flag == true)&&(flag2 == true)) {
				     fileListArray.remove(i);
				     filelistPath.remove(i);
				 }				 
			 }
			 m_fileda.notifyDataSetChanged();
        }else if(Filter.equals("*")){
        	// "*" means no filtering, so the current folder is relisted in full.
        	getFile(filePath, false);
        }
    }
    
	

	
  /**
   * Empties both lists, then fills them from select; when listFiles returns null the list is just
   * shown empty. Folders get a trailing "/", and plain files are left out in folder-selection
   * mode.
   */
  private void getFile(String select,boolean backPath){

        filePath = select;

        fileListArray.clear();
        filelistPath.clear();

	    File path = new File(select);	    
	    if(path.listFiles() ==null){
	    	m_fileda.notifyDataSetChanged();
		   	return;    	
	    }else {		
			if (path.exists()) {
				if (path.isDirectory()) {
					File[] files = path.listFiles();
					for(int i=0;i<files.length;i++)
					{
						if(files[i].isDirectory()){
							fileListArray.add(files[i].getName()+"/");
						}else {
							if(!selFolder){
								if(files[i].isFile()){												
									fileListArray.add(files[i].getName());
								}
							}
						}
					}
		
				} else {
					fileListArray.add(path.getName());
					if(backPath){
						getFile(path.getParent(),true);
					}
				}
			} else {
				m_edtFilter.setFocusable(true);
				
			}
	    
			// Clears check marks on the visible rows, so a new listing does not inherit the old
			// checks.
			for(int i=0; i<m_fileListView.getChildCount(); i++){
				m_fileListView.setItemChecked(i, false);
			}
	    
			// Sorted by String order, so upper-case names come before lower-case ones. The real
			// paths are built only after sorting, so both lists share one order; e.g. select
			// "/x/docs" and entry "pics/" give "/x/docs/pics".
			Collections.sort(fileListArray);
			for(Iterator<String> it= fileListArray.iterator(); it.hasNext();)
			{
				String str = select + "/" + it.next().replaceAll("/", "");
				File c = new File(str);
				filelistPath.add(c.getPath());
			}
			m_fileda.notifyDataSetChanged();		
		}
    }  

    /**
     * Takes the row the ListView just checked, unchecks the visible rows, re-checks that one and
     * records its text; callers use the returned position to index filelistPath.
     */
    private int selList(String strTemp){
    	int position = m_fileListView.getCheckedItemPosition();
    	
    	for(int i=0; i<m_fileListView.getChildCount(); i++){
			m_fileListView.setItemChecked(i, false);
		}
    		
    	m_fileListView.setItemChecked(position, true);
    	strListName = strTemp;
    	
    	return position;
    }
    
	/**
	 * Creates every view in code. Button and label texts are looked up by resource name with
	 * getIdentifier, so the app must define those string resources.
	 */
	private void layoutStart() {
		// lpall spans the full width; lpall2 has weight 1, so title and labels take the space left
		// beside fixed-width buttons.
		LayoutParams lpall = new LayoutParams( LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams lpall2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,	LayoutParams.WRAP_CONTENT, 1);

		m_tvTitle = new TextView(this);
		m_tvTitle.setPaintFlags(m_tvTitle.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
		m_tvTitle.setTextColor(Color.BLACK);
		m_tvTitle.setGravity(Gravity.CENTER);
		m_tvTitle.setLayoutParams(lpall2);
		

		m_btSend = new Button(this);
		m_btSend.setText(getResources().getIdentifier("fd_ok", "string", getPackageName()));
		m_btSend.setTextSize(13);
		m_btSend.setWidth(100);

		m_btCanel = new Button(this);
		m_btCanel.setText(getResources().getIdentifier("fd_cancel", "string", getPackageName()));
		m_btCanel.setTextSize(13);
		m_btCanel.setWidth(100);
		
		m_linearTop = new LinearLayout(this);
		m_linearTop.setLayoutParams(lpall);
		m_linearTop.setBackgroundColor(Color.parseColor("#808080"));
		m_linearTop.setGravity(Gravity.CENTER);
		
		m_linearTop.addView(m_btCanel);
		m_linearTop.addView(m_tvTitle);
		m_linearTop.addView(m_btSend);
		
		m_tvMoveLabel = new TextView(this);
		m_tvMoveLabel.setPaintFlags(m_tvMoveLabel.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
		m_tvMoveLabel.setText(getResources().getIdentifier("move", "string", getPackageName()));
		m_tvMoveLabel.setTextColor(Color.BLACK);
		m_tvMoveLabel.setGravity(Gravity.CENTER);
		m_tvMoveLabel.setLayoutParams(lpall2);

		m_btFolderup = new Button(this);
		m_btFolderup.setText(getResources().getIdentifier("upper", "string", getPackageName()));
		m_btFolderup.setTextSize(13);
		m_btFolderup.setWidth(130);		
				
		m_btUserapp = new Button(this);
		m_btUserapp.setText(getResources().getIdentifier("home", "string", getPackageName()));
		m_btUserapp.setTextSize(13);
		m_btUserapp.setWidth(130);

		m_btSdcard = new Button(this);
		m_btSdcard.setText("SD_CARD");

		m_btSdcard.setTextSize(13);
		m_btSdcard.setWidth(130);
		
		m_linearMovelabel = new LinearLayout(this);
		m_linearMovelabel.setLayoutParams(lpall);
		m_linearMovelabel.setBackgroundColor(Color.parseColor("#A0A0A0"));
		m_linearMovelabel.setGravity(Gravity.CENTER);
		
		m_linearMovelabel.addView(m_tvMoveLabel);
		m_linearMovelabel.addView(m_btFolderup);
		m_linearMovelabel.addView(m_btUserapp);
		m_linearMovelabel.addView(m_btSdcard);	
		
		m_tvPathLabel = new TextView(this);
		m_tvPathLabel.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		m_tvPathLabel.setSingleLine(true);
		// A MARQUEE ellipsis only scrolls while the view is selected, hence setSelected(true) here
		// and on the filter label.
		m_tvPathLabel.setSelected(true);
		m_tvPathLabel.setTextSize(14);
		m_tvPathLabel.setTextColor(Color.BLACK);
		m_tvPathLabel.setGravity(Gravity.LEFT);
		m_tvPathLabel.setLayoutParams(lpall2);
		
		m_linearPathlabel = new LinearLayout(this);
		m_linearPathlabel.setLayoutParams(lpall);
		m_linearPathlabel.setBackgroundColor(Color.parseColor("#BEBEBE"));
		m_linearPathlabel.addView(m_tvPathLabel);
		
		m_linearCenter = new LinearLayout(this);
		// Weight 3 gives the list most of the vertical space left by the bars.
		LinearLayout.LayoutParams lpall3 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT, 3);
		m_linearCenter.setLayoutParams(lpall3);
		
		m_fileListView = new ListView(this);
		m_fileListView.setLayoutParams(lpall);
		m_fileListView.setItemsCanFocus(false);		
		m_fileListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);	
		m_fileListView.setOnItemClickListener(fileClickListener);
		// The touch listener runs before the item click and sets bCheck for it.
		m_fileListView.setOnTouchListener(fileClickOnTouchListener);
		m_linearCenter.addView(m_fileListView);
		
		m_tvFilterLabel = new TextView(this);
		m_tvFilterLabel.setTextSize(20);
		m_tvFilterLabel.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		m_tvFilterLabel.setSingleLine(true);
		m_tvFilterLabel.setSelected(true);
		m_tvFilterLabel.setTextColor(Color.BLACK);
		m_tvFilterLabel.setGravity(Gravity.CENTER);
		
		m_tvFilterLabel.setLayoutParams(lpall2);
		m_btFilter = new Button(this);
		m_btFilter.setText(getResources().getIdentifier("filter", "string", getPackageName()));
		m_btFilter.setGravity(Gravity.CENTER);

		m_btFilter.setTextSize(13);
		m_btFilter.setWidth(120);

	
		m_filterLinear = new LinearLayout(this);
		m_filterLinear.setLayoutParams(lpall);
		m_filterLinear.setBackgroundColor(Color.parseColor("#808080"));
		m_filterLinear.setGravity(Gravity.CENTER);
				
		m_filterLinear.addView(m_tvFilterLabel);
		m_filterLinear.addView(m_btFilter);		
		
		m_edtFilter = new EditText(this);
		m_edtFilter.setSingleLine(true);
		m_edtFilter.setSelected(true);
		m_edtFilter.setTextSize(13);
		m_edtFilter.setTextColor(Color.BLACK);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
		m_edtFilter.setLayoutParams(params);
		m_edtFilter.setHint("Save Filename");
		
		m_editboxLinear = new LinearLayout(this);
		m_editboxLinear.setLayoutParams(lpall);
		m_editboxLinear.addView(m_edtFilter);
		
		m_rootLiLayout = new LinearLayout(this);
		m_rootLiLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
		m_rootLiLayout.setBackgroundColor(Color.WHITE);
		m_rootLiLayout.setOrientation(LinearLayout.VERTICAL);
		m_rootLiLayout.addView(m_linearTop);
		m_rootLiLayout.addView(m_linearMovelabel);
		m_rootLiLayout.addView(m_linearPathlabel);
		m_rootLiLayout.addView(m_linearCenter);
		m_rootLiLayout.addView(m_filterLinear);
		m_rootLiLayout.addView(m_editboxLinear);
	}

	
	@Override
	public void onClick(View v) {

		// Every button first strips whitespace from the edit box; check is the last "." in the
		// text as typed.
		String text = m_edtFilter.getText().toString();
		String noSpaceText = text.replaceAll("\\p{Space}", "");
		m_edtFilter.setText(noSpaceText);		
		int check = text.lastIndexOf(".");
		if (v == m_btSend) {
			if(constOpenMode == FileDialog.SAVE){ 				
				if(m_edtFilter.getText().toString().replaceAll("\\p{Space}", "").length() == 0){
					AlertDialog.Builder NoFileSaveNameAlert = new AlertDialog.Builder(this);
					NoFileSaveNameAlert.setMessage(getResources().getIdentifier("nofilename", "string", getPackageName()));
					NoFileSaveNameAlert.setPositiveButton(getResources().getIdentifier("ok", "string", getPackageName()), 
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
					NoFileSaveNameAlert.show();
					return;
				}
				// Default extension: with filter "txt", "report" becomes "report.txt" and
				// "report." also becomes "report.txt"; "report.doc" and any name under "*" are
				// left as they are.
				if(defaultextension && filterindex < filterArrayList.size() && ((check == -1) || ((check+1) == text.length())))
				{
					String strTemp = filterArrayList.get(filterindex);
					
					if(!strTemp.equals("*") && (check+1)==text.length())
					{
						m_edtFilter.setText(noSpaceText+filterArrayList.get(filterindex));
					}
					else if(!strTemp.equals("*"))
					{
						m_edtFilter.setText(noSpaceText+"."+filterArrayList.get(filterindex));
					}
				}

				String strTemp = m_edtFilter.getText().toString();
				if( !strTemp.equals("") ){
					// A name equal to the last chosen row asks before replacing; only the dialog's
					// OK builds the path and reports.
					if(strTemp.equals(strListName)){
						AlertDialog.Builder b = new AlertDialog.Builder(this);
						b.setMessage(getResources().getIdentifier("wantreplace", "string", getPackageName()));
						b.setPositiveButton(getResources().getIdentifier("ok", "string", getPackageName()),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										dialog.dismiss();
										String tempsrtpath = PathChangeReal(m_tvPathLabel.getText().toString());
										if (tempsrtpath.endsWith("/")) tempsrtpath = tempsrtpath.substring(0, tempsrtpath.length() - 1);
										fileEditPath = tempsrtpath + "/" + m_edtFilter.getText().toString();
										sendJson(constOpenMode, fileEditPath);
									}
								});
						b.setNegativeButton(getResources().getIdentifier("cancel", "string", getPackageName()),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,	int whichButton) {
										dialog.dismiss();
									}
								});
						b.show();
						return;
					}
					// Example: label "/home/docs/" gives the real folder with its trailing "/"
					// trimmed, then "/report.txt" is appended.
					String realDir = PathChangeReal(m_tvPathLabel.getText().toString());
					if (realDir.endsWith("/")) realDir = realDir.substring(0, realDir.length() - 1);
					String pp = realDir + "/" + strTemp;
		            fileEditPath = pp;
		            sendJson(constOpenMode, fileEditPath);
				}
			}
			
			// Folder mode reports the real form of the folder in the path label.
			if(selFolder){
				String tempstr = PathChangeReal(m_tvPathLabel.getText().toString());
				if(m_fileListView.getChildCount()>=0){
					sendJson(constOpenMode, tempstr);
				}
				return;
			}
			else if(constOpenMode == FileDialog.MULTILOAD || constOpenMode == FileDialog.LOAD) 		
			{
				// sendJson uses each returned id as an index into filelistPath.
				long[] checkItemIds=m_fileListView.getCheckItemIds();
				Log.d(LOG_TAG, "checkID.length : " + checkItemIds.length);
				if(checkItemIds.length>0) {					
					sendJson(constOpenMode, checkItemIds, null);
				}
				else {
					Log.d(LOG_TAG, "선택한 아이템이 없음..");
				}
				return;
			}
			else
				return;
		} else if (v == m_btCanel) {
			sendJsonNoItem();
			return;
		} else if (v == m_btFolderup) {
			m_fileListView.clearChoices();
			strListName="";
			listNameArrayList.clear();
			String currentPath = m_tvPathLabel.getText().toString();
			if(currentPath.equals("/home/")||currentPath.equals("/sd_card/"))	
			{
				Toast.makeText(getApplicationContext(), "접근할 수 없습니다", Toast.LENGTH_SHORT).show();
			}
			else{
				currentPath = PathChangeReal(currentPath);
				File path = new File(currentPath);
				String temp = Pathchange(path.getParent(), true);
				if(temp.equals("/home/")||temp.equals("/sd_card/")){
					m_btFolderup.setEnabled(false);
				}
				m_tvPathLabel.setText(temp);					
				getFile(path.getParent(),false);
				if(!saveFilter.equals("*"))
					filterStart(saveFilter);
			}	
			if(constOpenMode == FileDialog.SAVE){
				m_edtFilter.setText(saveFileName);
			}
			return;
		} else if (v == m_btSdcard) {
			// Does nothing unless external storage is mounted.
			if (availableSDCard() == false) return;
			
			if(constOpenMode == FileDialog.SAVE){
				m_edtFilter.setText(saveFileName);
			}			
			m_fileListView.clearChoices();
			strListName="";
			listNameArrayList.clear();
	
            String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath();			
			Log.i(LOG_TAG, "sdcard path=>[" + dirPath + "]");
			String temp = Pathchange(dirPath, true);
			m_tvPathLabel.setText(temp);
			m_btFolderup.setEnabled(false);
			getFile(dirPath,false);
			filterStart(saveFilter);			
		} else if (v == m_btUserapp) {
			if(constOpenMode == FileDialog.SAVE){
				m_edtFilter.setText(saveFileName);
			}
			m_fileListView.clearChoices();
			strListName="";
			listNameArrayList.clear();
			
			// Same steps as the SD card button, rooted in the private files folder.
			String dirPath = getFilesDir()+"/TALRIFEN"; 
			String temp = Pathchange(dirPath, true);
			m_tvPathLabel.setText(temp);
			m_btFolderup.setEnabled(false);
			getFile(dirPath,false);								
			filterStart(saveFilter);
		} 
	}
   
    /**
     * For each checked id it adds {filename, fullpath, path} in virtual form: "<sd
     * root>/Music/a.mp3" gives "a.mp3", "%SD_CARD%Music/a.mp3" and "%SD_CARD%Music". "path" is
     * "undefined" outside SELFOLDER. After the event it clears the selection and finishes; a
     * JSONException is only printed and the activity stays open.
     */
    private void sendJson(int f, long[] index, String fullpath){
    	  	
    	JSONObject sendObj = new JSONObject();
		JSONArray jfiles = new JSONArray();

		try {
			sendObj.put("reason", f);
			if(index != null)
			{
				String tmpPath = "";
				for (long idx : index) 
				{ 
					fullpath = filelistPath.get((int)idx);
					int end = fullpath.lastIndexOf("/");
					tmpPath = fullpath.substring(0,end);
					String filename = fullpath.substring(end+1, fullpath.length());
										
					JSONObject jfile = new JSONObject();
					jfile.put("filename", filename);
					jfile.put("fullpath",Pathchange(fullpath,false));
					jfile.put("path", Pathchange(tmpPath,false));
					jfiles.put(jfile);
				}
				fullpath = tmpPath;
			}
			else if(fullpath != null && f == FileDialog.SAVE)
			{
				int end = fullpath.lastIndexOf("/");
				String tmpPath = fullpath.substring(0,end);
				String filename = fullpath.substring(end+1, fullpath.length());
				JSONObject jfile = new JSONObject();
				jfile.put("filename", filename);
				jfile.put("fullpath",Pathchange(fullpath,false));
				jfile.put("path", Pathchange(tmpPath,false));
				jfiles.put(jfile);
				fullpath = tmpPath;
			}
			else if(fullpath != null && f == FileDialog.SELFOLDER)
			{
				// the selected folder path is sent as it is
			}
			else fullpath = "";
			// The virtual form of fullpath is used only as "path" in SELFOLDER mode.
			String pathLabel = Pathchange(fullpath, false);
			if(f == FileDialog.SELFOLDER)
			{
				sendObj.put("virtualfiles", ""); 
			}
			else
				sendObj.put("virtualfiles", jfiles);  
			if(f==FileDialog.SELFOLDER)
			{
			sendObj.put("path",pathLabel);
			}
			else
			{
				sendObj.put("path","undefined");
			}

			Native.SendDeviceEvent(_id, "_onclose", sendObj.toString());
			strListName = "";
			listNameArrayList.clear();
			finish();
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	
    }
    
	/**
	 * Cancel reports reason 0 with empty path and file list, then leaves through onBackPressed.
	 */
	private void sendJsonNoItem() {
		JSONObject sendObj = new JSONObject();
		try {
			sendObj.put("reason", 0);
			sendObj.put("virtualfiles","");
			sendObj.put("path","");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Native.SendDeviceEvent(_id, "_onclose", sendObj.toString());
		listNameArrayList.clear();
		strListName = "";
		onBackPressed();
	}
					  
    /**
     * Same JSON shape for a single path: SAVE splits it into one file entry, while SELFOLDER sends
     * only "path", e.g. "<sd root>/Pictures" as "%SD_CARD%Pictures".
     */
    private void sendJson(int f, String fullpath){
  	  	JSONObject sendObj = new JSONObject();
		JSONArray jfiles = new JSONArray();
  		
      	JSONObject jfile = new JSONObject();
		try {
			sendObj.put("reason", f);
			if(fullpath != null && f == FileDialog.SAVE)
			{
				int end = fullpath.lastIndexOf("/");
				String tmpPath = fullpath.substring(0,end);
				String filename = fullpath.substring(end+1, fullpath.length());
				jfile.put("filename", filename);
				jfile.put("fullpath",Pathchange(fullpath,false));
				jfile.put("path", Pathchange(tmpPath,false));
				jfiles.put(jfile);
				fullpath = tmpPath;
			}
			else if(fullpath != null && f == FileDialog.SELFOLDER)
			{
				// the selected folder path is sent as it is
			}
			else fullpath = "";
			String pathLabel = Pathchange(fullpath, false);
			if(f == FileDialog.SELFOLDER)
			{
				sendObj.put("virtualfiles", ""); 
			}
			else
				sendObj.put("virtualfiles", jfiles);  
			if(f==FileDialog.SELFOLDER)
			{
			sendObj.put("path",pathLabel);
			}
			else
			{
				sendObj.put("path","undefined");
			}

			Native.SendDeviceEvent(_id, "_onclose", sendObj.toString());
			strListName = "";
			listNameArrayList.clear();
			finish();
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
  	}

  /**
   * "mounted" is the state for readable and writable storage; a read-only mount counts as
   * unavailable.
   */
  private boolean availableSDCard() { return Environment.getExternalStorageState().contentEquals("mounted");  }
}
