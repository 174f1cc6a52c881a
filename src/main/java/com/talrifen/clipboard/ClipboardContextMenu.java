/*
 * Builds and shows an edit menu of copy, cut, paste and select-all for a linked TalrifenView, and
 * reads and writes the system clipboard. show() stores the selection and password flags, then
 * picks the popup path or the dialog path. Each path builds its items from those flags and from
 * getClipdata(), so paste appears only when the clipboard yields non-empty text. A chosen item is
 * forwarded to linkedView.clipboardAction with a fixed code. Every close path shown here resets
 * isShow, so the next show() call is accepted.
 */
package com.talrifen.clipboard;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;

import com.talrifen.common.SystemManager;
import com.talrifen.util.ResourceUtils;
import com.talrifen.view.TalrifenView;
import com.talrifen.view.TalrifenWindowManager;

import java.util.ArrayList;

/**
 * Shows the clipboard menu for a TalrifenView. It uses a QuickAction popup when the app packages a
 * "clipboard_view" layout, and an AlertDialog list otherwise. isShow tracks whether a menu is
 * open, and show() calls are ignored while it is set.
 */
public class ClipboardContextMenu {
	/**
	 * Action ids for the popup items, matched in the popup click listener; the dialog path matches
	 * item titles instead.
	 */
	private static final int ID_COPY = 1;
	private static final int ID_CUT  = 2;
	private static final int ID_PASTE = 3;
	private static final int ID_SELECTALL = 4;	
		
	/**
	 * The context passed to this menu's constructor.
	 */
	private Context mContext;
	private final TalrifenView linkedView;
	
	/**
	 * Holds the last text given to setClipdata; reset to empty when a menu item is chosen or the
	 * popup is dismissed.
	 */
	private String mSelectedText = "";
	/**
	 * Popup kept so close() can dismiss it; null when none is held.
	 */
	private QuickAction mQuickAction;
	private boolean isShow = false;
	private boolean isPassword = false;
	private boolean isSelected = false;
	/**
	 * Set only by the three-argument show(); while true, copy and cut are left out. It keeps its
	 * value across later two-argument show() calls.
	 */
	private boolean isPreventClipboard = false;
	
	public ClipboardContextMenu( Context context, final TalrifenView linkedView ) {		
		mContext = context;
		this.linkedView = linkedView;		
	}	
    
    /**
     * Places the popup above the left selection handle when that handle is visible, otherwise
     * above the center handle, allowing for the caret height and 1.2 item heights. Example: handle
     * top 500, caret 40, item height 50 gives offset 60; with scroll 100 the result is
     * 500-40-60-100 = 300. If that is not greater than the taskbar size, it uses the handle's
     * bottom plus offset instead.
     */
    private int calcPositionY(QuickAction quickAction) {
    	int offset = (int)(quickAction.getHeight() * 1.2);
    	int scrollY = linkedView.getRenderer().getScrollY();
    	int resultPosY = 0;

    	// get control top-bottom position 
    	int caretHeight = linkedView.getSelectionHandles().getCaretHeight();
    	int taskbarSize = SystemManager.getTaskBarSize();
    	int ctrlPosY = 0;
    	
    	if( linkedView.getSelectionHandleLeft().getVisibility() == View.VISIBLE ) {
	    	ctrlPosY = linkedView.getSelectionHandleLeft().getTop();    		
		}else {
			ctrlPosY = linkedView.getSelectionHandleCenter().getTop();
		}
    	
    	ctrlPosY = ctrlPosY - caretHeight;    	
    	resultPosY = ctrlPosY - offset - scrollY;     
         
        if( resultPosY > taskbarSize ) {            	
    		return resultPosY;
    	}
        
        if( linkedView.getSelectionHandleLeft().getVisibility() == View.VISIBLE ) {
    	    resultPosY = linkedView.getSelectionHandleLeft().getBottom() + offset - scrollY;    		
    	}
        else {
        	resultPosY = linkedView.getSelectionHandleCenter().getBottom() + offset - scrollY;
        }
    	
    	return resultPosY;
	}
	
    /**
     * Items come in a fixed order: copy and cut need a non-password field with a selection and no
     * prevent flag, paste needs clipboard text, and select-all is always added, so the list is
     * never empty.
     */
    private ArrayList<ActionItem> getClipboardActionItem(){
    	ArrayList<ActionItem> items = new ArrayList<ActionItem>();    	
    	ResourceUtils resourceUtils = ResourceUtils.getInstance(); 
    	
    	if( !isPreventClipboard ) {
	    	if( !isPassword && isSelected ) {
	    		items.add( new ActionItem( ID_COPY, resourceUtils.getStringFromResourceName( "copy" )));
	    		items.add( new ActionItem( ID_CUT, resourceUtils.getStringFromResourceName( "cut" )));
	    	}
    	}
    	
    	String clipData = getClipdata();
    	if( clipData.length() > 0 ) {
    		items.add( new ActionItem( ID_PASTE, resourceUtils.getStringFromResourceName( "paste" ))); 
    	}    	
    	
    	items.add( new ActionItem( ID_SELECTALL, resourceUtils.getStringFromResourceName( "selectall" )));

    	return items;
    }
    
    /**
     * Dialog variant of the same list.
     */
    private ArrayList<String> getClipboardStringItem(){
    	// Applies the same rules as the popup list but yields localized titles, because the dialog
    	// click handler finds the chosen action by comparing these strings.
    	ArrayList<String> items = new ArrayList<String>();    	
    	ResourceUtils resourceUtils = ResourceUtils.getInstance(); 
    	
    	if( !isPreventClipboard && !isPassword && isSelected ) {
    		items.add( resourceUtils.getStringFromResourceName( "copy" ));    		
    		items.add( resourceUtils.getStringFromResourceName( "cut" ));    		
    	}
    	
    	String clipData = getClipdata();
    	if( clipData.length() > 0 ) {
    		items.add( resourceUtils.getStringFromResourceName( "paste" ));    		
    	}    	
    	
    	items.add( resourceUtils.getStringFromResourceName( "selectall" ));
    	
    	return items;
    }
    
    private void showContextMenuUI() {    	
    	final String[] items = getClipboardStringItem().toArray(new String[getClipboardStringItem().size()]);  
    	
        AlertDialog.Builder b = new AlertDialog.Builder(mContext);          
        b.setItems(items, new DialogInterface.OnClickListener() {  
            public void onClick(DialogInterface dialog, int item) {  
            	
            	// The clicked title is matched case-insensitively against the same resource
            	// strings used to build the list.
            	if( items[item].equalsIgnoreCase(ResourceUtils.getInstance().getStringFromResourceName( "copy" )) ) {            		
            		linkedView.clipboardAction(40005, 0);
				}else if( items[item].equalsIgnoreCase(ResourceUtils.getInstance().getStringFromResourceName( "paste" )) ) {
					linkedView.clipboardAction(40006, 0);					
				}else if( items[item].equalsIgnoreCase(ResourceUtils.getInstance().getStringFromResourceName( "cut" )) ) {
					linkedView.clipboardAction(40004, 0);					
				}else if( items[item].equalsIgnoreCase(ResourceUtils.getInstance().getStringFromResourceName( "selectall" )) ) {					
					linkedView.clipboardAction(40008, 0);				
				}   
            	
            	mSelectedText = "";
            	isShow = false;
            }  
        });

        b.setOnKeyListener(new DialogInterface.OnKeyListener() {			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {				
				// Acts on key release only when the press was not canceled, so one press closes
				// the dialog once; returning true consumes the event.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
						&& !event.isCanceled()) {
					isShow = false;
					dialog.dismiss();
					return true;
				}
				return false;
			}
		});

        // Handles cancellation that does not go through the key listener, so isShow is reset there
        // too.
        b.setOnCancelListener(new DialogInterface.OnCancelListener() {			
			@Override
			public void onCancel( DialogInterface dialog ) {				
				dialog.dismiss();
				isShow = false;
			}
		});
        
        b.create();
        b.show();
        isShow = true;
    }
    
    private void showQuickactionUI() {    	
    	QuickAction quickAction = new QuickAction( mContext );
    	
    	ArrayList<ActionItem> actionItems = getClipboardActionItem();
    	
    	for( ActionItem item : actionItems ) {
    		quickAction.addActionItem( item );
    	}
    	    			
    	quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener(){
			
			@Override
			public void onItemClick( QuickAction source, int pos, int actionId) {
				// Copy also cancels the text selection after forwarding; the other actions leave
				// the selection as it is.
				switch(actionId){
				case ID_COPY:
	            	linkedView.clipboardAction(40005, 0);
					linkedView.nativeCancelSelectionText();
					break;
				case ID_SELECTALL:
					linkedView.clipboardAction(40008, 0);
					break;
				case ID_CUT:
					linkedView.clipboardAction(40004, 0);
					break;
				case ID_PASTE:
					linkedView.clipboardAction(40006, 0);
					break;
				}
				
				mSelectedText = "";
            	isShow = false;
			}
		});
    	
    	// QuickAction calls this only when the popup closes without an item action.
    	quickAction.setOnDismissListener(new QuickAction.OnDismissListener() {
			
			@Override
			public void onDismiss() {				
            	mSelectedText = "";
            	isShow = false;
			}
		});
    	
    	// A popup still marked open is dismissed first, so the one held in mQuickAction is
    	// replaced.
    	if( isShow ) close();
    	
    	calcPositionY(quickAction);
    	
    	quickAction.show((View)TalrifenWindowManager.getInstance().getFocusedWindow());
    	
    	mQuickAction = quickAction;
    	isShow = true;
    }

	/**
	 * Does nothing when no popup is held, and does not change isShow itself.
	 */
	public void close() {
		if (mQuickAction == null)
			return;
		mQuickAction.dismiss();
		mQuickAction = null;
	}
	
	/**
	 * Returns the first item of the primary clip as a string, or empty when there is none. On API
	 * 11 and up it tries text, then URI, then intent, then HTML (API 16 and up). Older releases
	 * read the legacy text clipboard.
	 */
	public String getClipdata() {			
		String outData = "";
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
			android.content.ClipboardManager clipManager = (android.content.ClipboardManager) mContext.getSystemService( Context.CLIPBOARD_SERVICE );
			android.content.ClipData clipData = clipManager.getPrimaryClip();			
			if( clipData!= null ) {
				ClipData.Item item  = clipData.getItemAt(0);				
				if( item.getText() != null ) {
					outData = item.getText().toString();
				}else if( item.getUri() != null ) {
					outData = item.getUri().toString();
				}			
				else if( item.getIntent() != null ) {
					outData = item.getIntent().toString();
				}
				else if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
					if( item.getHtmlText() != null )
						outData = item.getHtmlText();
				}		
			}
		}else {
			android.text.ClipboardManager clipManager = (android.text.ClipboardManager) mContext.getSystemService( Context.CLIPBOARD_SERVICE );

			if( clipManager.getText() != null ) {
				outData = clipManager.getText().toString();
			}								
		}	
		
		return outData;
	}
	
	public boolean isPassword() {
		return isPassword;
	}
	
	public boolean isVisible() {
		return isShow;
	}
	
	/**
	 * Puts the text on the clipboard as plain text labeled text, using the framework or the legacy
	 * manager depending on the API level.
	 */
	public void setClipdata( String clipdata ) {
		mSelectedText = clipdata;		
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
			ClipboardManager clipboard = (ClipboardManager)mContext.getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("text", mSelectedText);
			clipboard.setPrimaryClip(clip);
		}
		else {
			android.text.ClipboardManager clipManager = (android.text.ClipboardManager) mContext.getSystemService( Context.CLIPBOARD_SERVICE );
			clipManager.setText(mSelectedText);
		}		
	}
	
	public void setPassword( boolean isPassword ) {
		this.isPassword = isPassword;
	}
	
	/**
	 * Does nothing while a menu is open. The flags are stored before the UI is built because both
	 * item builders read them.
	 */
	public void show(boolean isselected, boolean ispassword) {
		if( isVisible() )
			return;

		isPassword = ispassword;
		isSelected = isselected;

		// getIdentifier returns 0 when the app has no clipboard_view layout, and that case selects
		// the dialog.
		int resId = mContext.getResources().getIdentifier("clipboard_view", "layout", mContext.getPackageName());
		
		if( resId != 0 )
			showQuickactionUI();
		else
			showContextMenuUI();
	}
	
	
	/**
	 * Visibility is checked first, so a call made while a menu is open leaves the prevent flag
	 * unchanged.
	 */
	public void show( boolean isselected, boolean ispassword, boolean isPreventClipboardTag) {
		if( isVisible() )
			return;

		isPreventClipboard = isPreventClipboardTag;
		
		show( isselected, ispassword );
	}
}
