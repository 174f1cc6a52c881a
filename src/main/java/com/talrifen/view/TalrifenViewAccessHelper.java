/*
 * Presents a natively rendered surface to Android accessibility as a single virtual view that
 * holds whichever element the native side last reported. Native code calls parseAndExcute with an
 * event type and a JSON payload. Focus, click, text and clear events overwrite the shared
 * VirtualView, scroll events build and send a scroll AccessibilityEvent, and a debounced message
 * to NotifyEventHandler then announces the element. The helper base class calls back into the
 * populate methods, which read those same VirtualView fields. Element handles map to stable
 * integer ids, and mRestoreEditFocus holds back spoken descriptions until the next performed
 * action.
 */
package com.talrifen.view;

import android.annotation.TargetApi;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.talrifen.accessibility.ExploreByTouchHelper;
import com.talrifen.util.Log;
import com.talrifen.util.TalrifenElementUtils;
import com.talrifen.util.ThreadUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exposes a talrifen surface to accessibility services as virtual views. One VirtualView instance
 * is reused and overwritten for whichever element the native side last reported.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class TalrifenViewAccessHelper extends ExploreByTouchHelper
{
	private static final String LOG_TAG = "TalrifenViewAccessHelper";
	/**
	 * Message codes for NotifyEventHandler: SEND_NOTIFY carries a virtual view id in arg1, and
	 * SEND_RESET_SCROLL carries a text id in obj.
	 */
	private static final int SEND_NOTIFY = 0;
	private static final int SEND_RESET_SCROLL	  = 1;
	/**
	 * Static, so it is shared by every helper instance: only the first SEND_NOTIFY handled in the
	 * process also sends a host-level accessibility-focused event.
	 */
	private static boolean firstAccessibilityEvent = true;

    private final View mHost;
    private final VirtualView virtualView;
    
    /**
     * Maps a native element handle to the virtual view id it was first given, so that the same
     * element keeps the same id across updates.
     */
    private final Map<Long, Integer> virtualViewIdMap = new HashMap<Long, Integer>();
    
    private final NotifyEventHandler mHandler;
    /**
     * The handle last returned by the hit test. getVirtualViewIdAt compares against it so that
     * hover is reported only when the element under the pointer changes.
     */
    private long mHoverHandle;
    /**
     * While true, descriptions are left off events and nodes. performActionForVirtualViewId resets
     * it to false.
     */
    private boolean mRestoreEditFocus;
    
    private 
    class NotifyEventHandler extends Handler
    {
    	private final WeakReference<TalrifenViewAccessHelper> mActivity; 
    	public NotifyEventHandler(TalrifenViewAccessHelper activity) 
    	{
    		mActivity = new WeakReference<TalrifenViewAccessHelper>(activity);
    	}

    	@Override
    	public void handleMessage(Message msg) 
    	{
    		TalrifenView talrifenView = ((TalrifenView.TalrifenSurfaceView)mHost).getMainView();
    		TalrifenViewAccessHelper talrifenViewAccessible = mActivity.get();

    		switch(msg.what) 
    		{
    		case SEND_NOTIFY :
    			int virtualViewId = msg.arg1;
				// The host view gets its own focused event once, before the first virtual view
				// notification.
				if (firstAccessibilityEvent) {
					firstAccessibilityEvent = false;
					((TalrifenView.TalrifenSurfaceView)mHost).sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
				}
    			talrifenViewAccessible.notifyAccessibilityEvent(virtualViewId);
    			break;
    		case SEND_RESET_SCROLL :
    			// The text id was copied from virtualView.mTextId when the message was posted, so
    			// a later overwrite of the virtual view does not change which text is reset.
    			String textId = (String) msg.obj;
    			talrifenView.resetScroll(textId);
    			break;
    		}
    	};
    }
    
    public TalrifenViewAccessHelper(final View host)
    {
        super(host);
        mHost = host;
        mHandler = new NotifyEventHandler(this);
        virtualView = new VirtualView();
    }
    
    
    private 
    void scrollPositionChanged(String jsonData)
    {
		try {
			JSONObject json = new JSONObject(jsonData);
			int scrollLeft  		= (int) Math.round(json.getInt("x1") * TalrifenElementUtils.getNativeWindowScaleX());
			int scrollTop   		= (int) Math.round(json.getInt("y1") * TalrifenElementUtils.getNativeWindowScaleX());
			int scrollWidth 		= (int) Math.round(json.getInt("x2") * TalrifenElementUtils.getNativeWindowScaleX());
			int scrollHeight	    = (int) Math.round(json.getInt("y2") * TalrifenElementUtils.getNativeWindowScaleX());

			final AccessibilityEvent event  = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_SCROLLED);
			event.setAction(AccessibilityEvent.TYPE_VIEW_SCROLLED);
			event.setScrollable(true);
			event.setMaxScrollX(scrollWidth);
			event.setMaxScrollY(scrollHeight);
			event.setScrollX(scrollLeft);
			event.setScrollY(scrollTop);
			
			ThreadUtils.runOnUiThread(new Runnable() {
				public void run() {
					sendEventScrollChanged(event);
				}
			});
						
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Json String parsing error!");
		}
    }
    
    private 
    void syncVirtualViewBoundRect()
    {
    	if (virtualView.mRect != null) {
    		Rect viewRect = TalrifenElementUtils.getRealBoundRect(virtualView.mHandle);
    		virtualView.updateBoundRect(viewRect);
    	}
    }
    
    private 
    void updateVirtualView(String jsonData, int eventType)
    {
		try {
			JSONObject json = new JSONObject(jsonData);
			long handle  = json.getLong("handle");
			String id    = json.getString("elementId");			
			String name  = json.getString("name");
			String label = json.getString("label");
			String value = json.getString("value");
			String role  = json.getString("role");
			String status = json.getString("status");
			String inputText = json.getString("inputText");
			String description = json.getString("description");			
			
			Rect rect;
			// This maps native coordinates to view pixels by dividing by the scale. Left and top
			// are floored and right and bottom are ceiled, so the rect never shrinks below the
			// element. With scale 2, x1 = 5 gives 2 and x2 = 11 gives 6.
			int x1 = (int)Math.round(Math.floor(json.getInt("x1") * (1.0/TalrifenElementUtils.getNativeWindowScaleX())));
			int y1 = (int)Math.round(Math.floor(json.getInt("y1") * (1.0/TalrifenElementUtils.getNativeWindowScaleX())));
			int x2 = (int)Math.round(Math.ceil(json.getInt("x2") * (1.0/TalrifenElementUtils.getNativeWindowScaleX())));
			int y2 = (int)Math.round(Math.ceil(json.getInt("y2") * (1.0/TalrifenElementUtils.getNativeWindowScaleX())));
			rect = new Rect(x1, y1, x2, y2);

			int listMax = json.getInt("listMax");
			int listIndex = json.getInt("listIndex");
			int isReadOnly = json.getInt("isReadOnly");
			
			virtualView.updateValue(id, name, label, value, role, status, inputText, description, rect, handle, listMax, listIndex, isReadOnly, eventType);			
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Json String parsing error!");
		}    	
    }

	@Override
	protected int getVirtualViewIdAt(MotionEvent event, float x, float y)
	{
		TalrifenView talrifenView = ((TalrifenView.TalrifenSurfaceView)mHost).getMainView();
		int retValue = Integer.MIN_VALUE;
        Point point = new Point((int)x, (int)y);
		long currentHoverHandle = TalrifenElementUtils.hitTest(talrifenView.getHandle(), point);
		if(currentHoverHandle != mHoverHandle) {
			talrifenView.nativeAccessibilityHover(currentHoverHandle, point);
			mHoverHandle = currentHoverHandle;
			retValue = virtualView.mId;
		}
        if(event.getAction() == MotionEvent.ACTION_HOVER_EXIT){
        	// Clearing the stored handle on hover exit means the next hover counts as a change,
        	// even over the same element.
        	mHoverHandle = Integer.MIN_VALUE;
        	}
        return retValue;
	}

	@Override
	protected void getVisibleVirtualViewIds(List<Integer> virtualViewIds)
	{
        // Exactly one virtual view is ever exposed: the shared one.
        virtualViewIds.add(virtualView.mId);
	}
	
    public
	void parseAndExcute(int eventType, String common_handle) 
	{
		boolean notify = true;
		String status = null;
		switch(eventType) 
		{
			case AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED : case AccessibilityEvent.TYPE_VIEW_FOCUSED :
				updateVirtualView(common_handle, eventType);
				break;
				
			case AccessibilityEvent.TYPE_VIEW_CLICKED : 
				updateVirtualView(common_handle, eventType);
				status = virtualView.mStatus;
				// A click is announced only when the element's status reports focus. For example,
				// a status of "FOCUSED|CHECKED" notifies, and "CHECKED" alone does not.
				notify = (status != null && status.contains("FOCUSED"));
				break;
				
			case AccessibilityEvent.TYPE_VIEW_SCROLLED :
				// Scroll sends its own event, syncs the bounds of the focused element and
				// invalidates the node tree, and so it skips the notification below.
				scrollPositionChanged(common_handle);
				syncVirtualViewBoundRect();
				invalidateRoot();
				notify = false;				
				break;

			case AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED :
			// Event type 0 is handled like a text change or a cleared focus: the element is
			// updated and then announced.
			case 0 :
			case AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED :
				updateVirtualView(common_handle, eventType);
				break;

			default:
				notify = false;
				break;
		}
		
		if (notify) {			
			final int virtualViewId = virtualView.mId;			
			final Message sendMsg = new Message();
			sendMsg.what = SEND_NOTIFY;
			sendMsg.arg1 = virtualViewId;
			
			// Any pending notification is replaced, so several events arriving within 20 ms
			// produce one announcement for the id of the last one.
			if(mHandler.hasMessages(SEND_NOTIFY)) {
				mHandler.removeMessages(SEND_NOTIFY);
			}
			
			mHandler.sendMessageDelayed(sendMsg, 20);
		}  
	}
	
    @Override
    protected
    boolean performActionForVirtualViewId(int virtualViewId, int action, Bundle arguments)
    {
		boolean ret = false;
		String role = null;
		TalrifenView talrifenView = ((TalrifenView.TalrifenSurfaceView)mHost).getMainView();
		
        if (AccessibilityNodeInfoCompat.ACTION_PREVIOUS_HTML_ELEMENT == action) 
        {
            Log.d(LOG_TAG, "ACTION_PREVIOUS_HTML_ELEMENT");        	
            talrifenView.nativeAccessibilityGesture(0);
    		TalrifenWindowManager.getInstance().requestAccessibilityFocus(talrifenView.getHandle());
        } 
        else if (AccessibilityNodeInfoCompat.ACTION_NEXT_HTML_ELEMENT == action)
       	{
            Log.d(LOG_TAG, "ACTION_NEXT_HTML_ELEMENT");        	
            talrifenView.nativeAccessibilityGesture(1);
    		TalrifenWindowManager.getInstance().requestAccessibilityFocus(talrifenView.getHandle());
       	}
        else if (0 == action)
        {
        	role = virtualView.mRole;
        	if (role!=null && role.equals("BROWSER")) {
        		long handle = TalrifenElementUtils.nativeGetWrapperHandleFromControlNode(virtualView.mHandle);
        		if (handle!=0) TalrifenWindowManager.getInstance().requestAccessibilityFocus(handle);
        	}
        }        	
        
        mRestoreEditFocus = false;

        return ret;
    }

	@Override
	protected void populateEventForVirtualViewId(int virtualViewId, AccessibilityEvent event)
	{
        String description = null;

        if(mRestoreEditFocus) {
        	return;
        }
                
        description = virtualView.mDescription;
        if (description!=null && !description.equals("(null)")) {
        	event.setContentDescription(virtualView.mDescription);
        }
	}

	@Override
    protected
	void populateNodeForVirtualViewId(int virtualViewId, AccessibilityNodeInfoCompat node)
    {
        final VirtualView view = this.virtualView;
        TalrifenView window = ((TalrifenView.TalrifenSurfaceView)mHost).getMainView();

        if (view.mRole==null) {
        	return;
        }
        
        if (view.mLabel==null && view.mValue==null) {
        	return;
        }
        
        if (view.mRole.equals("EDITTEXT") && !window.isVisibleSoftInputKeypad()) {
            	return;
        }
        
        // The spoken name is the label followed directly by the name, with null or "(null)" parts
        // skipped. For example, label "Save" and name "File" give "SaveFile".
        String accName = "";
    	if (view.mLabel!=null && !view.mLabel.equals("(null)")) accName = view.mLabel; 
    	if (view.mName!=null && !view.mName.equals("(null)")) accName = accName + view.mName;
            
    	if (!mRestoreEditFocus) node.setContentDescription(accName);
    	    	
    	node.addAction(AccessibilityNodeInfoCompat.ACTION_CLICK);
    	node.addAction(AccessibilityNodeInfoCompat.ACTION_NEXT_HTML_ELEMENT);
    	node.addAction(AccessibilityNodeInfoCompat.ACTION_PREVIOUS_HTML_ELEMENT);
    	
    	// The role is mapped to a standard widget class so that services announce a familiar
    	// control type. Roles not listed here leave the class name as the helper set it.
    	if (virtualView.mRole.equals("PUSHBUTTON")) node.setClassName(Button.class.getName());
    	else if (virtualView.mRole.equals("RADIOBUTTON")) node.setClassName(RadioButton.class.getName());
    	else if (virtualView.mRole.equals("TEXT")) node.setClassName(EditText.class.getName());
    	else if (virtualView.mRole.equals("COMBOBOX")) node.setClassName(Spinner.class.getName());
    	else if (virtualView.mRole.equals("CHECKBUTTON")) node.setClassName(CheckBox.class.getName());
    	
    	if (node.getClassName().equals(RadioButton.class.getName()) || node.getClassName().equals(CheckBox.class.getName())) {
    		node.setEnabled(true);
    		node.setCheckable(true);
    		if (virtualView.mStatus.contains("CHECKED")) {
    			node.setChecked(true);
    		}
    		else {
    			node.setChecked(false);
    		}
    	}
    	
    	else if (virtualView.mRole.equals("LISTITEM")) {
    		// String resources are looked up by name in the host package, so these names must
    		// exist there. Each template's format arguments follow the order given to getString,
    		// here the list maximum, then the index, then the name.
    		int pId = 0;        	
    		
    		if (virtualView.mStatus.contains("SELECTED")) 
    			pId = mHost.getResources().getIdentifier("listitem_selected_description", "string", mHost.getContext().getPackageName());        		
        	else 
        		pId = mHost.getResources().getIdentifier("listitem_description", "string", mHost.getContext().getPackageName());
    		
        	String help = mHost.getContext().getString(pId, virtualView.mListMax, virtualView.mListIndex, accName);
        	node.setContentDescription(help);
    	}

    	else if (virtualView.mRole.equals("GRAPHIC")) {
    		int pId = mHost.getResources().getIdentifier("image_description", "string", mHost.getContext().getPackageName());
    		String help = mHost.getContext().getString(pId, accName);
    		node.setContentDescription(help);
    	}
    	
    	else if (virtualView.mRole.equals("LIST")) {
    		if (virtualView.mStatus.contains("FOCUSED")){
    			int pId = mHost.getResources().getIdentifier("list_description", "string", mHost.getContext().getPackageName());
        		String help = mHost.getContext().getString(pId, accName);
        		node.setContentDescription(help);
    		}
    	}
    	
    	else if (virtualView.mRole.equals("TEXT")) {    		
    		// In restore mode, a focused text field is given an empty class and a blank
    		// description so that nothing is spoken.
    		if(mRestoreEditFocus) {
            	node.setClassName("");
            	node.setContentDescription(" ");
        	}
        	else if(virtualView.mStatus.contains("FOCUSED") && virtualView.mIsReadOnly == 0) {
        		int pId = mHost.getResources().getIdentifier("editing_description", "string", mHost.getContext().getPackageName());
        		String help = mHost.getContext().getString(pId, accName);
        		node.setClassName("");
        		node.setContentDescription(help);
        	}
    	}
    	
    	else if (virtualView.mRole.equals("LINK")) {
    		int pId = mHost.getResources().getIdentifier("link_description", "string", mHost.getContext().getPackageName());   			    		
    		String help = mHost.getContext().getString(pId, accName);
    		node.setContentDescription(help);
    	}
    	
    	else if (virtualView.mRole.equals("EDITTEXT")) {
    		int pId = 0;
    		String keyString;
    		
    		// Only a status exactly equal to "DELETE" picks the delete template. Any other status
    		// is read as an insertion.
    		if (virtualView.mStatus.equals("DELETE"))         		
        		pId = mHost.getResources().getIdentifier("editing_delete_description", "string", mHost.getContext().getPackageName());
    		else pId = mHost.getResources().getIdentifier("editing_insert_description", "string", mHost.getContext().getPackageName());
    		
    		// A single space would be silent, so it is replaced by the spacebar resource text.
    		if (virtualView.mValue.equals(" ")) {
    			int spaceId = mHost.getResources().getIdentifier("spacebar", "string", mHost.getContext().getPackageName());
    			keyString = mHost.getContext().getString(spaceId);
    		}
    		else keyString = virtualView.mValue; 
    		    		
    		String help = mHost.getContext().getString(pId, keyString);
    		node.setClassName("");
    		node.setContentDescription(help);
    		// Marking the description as "(null)" stops populateEventForVirtualViewId from
    		// repeating it after the key announcement.
    		virtualView.mDescription = "(null)";
    	}

    	if (virtualView.mStatus.contains("UNAVAILABLE")) {
    		node.setEnabled(false);
    	}
    	
    	// Bounds are set last, from the rect parsed in native-to-view pixels.
    	node.setBoundsInParent(virtualView.mRect);
	}

    public
    class VirtualView
    {
    	public int mId;
    	public long mHandle;

    	public String mTextId;
    	public String mName;
    	public String mLabel;
    	public String mValue;
    	public String mRole;
    	public String mStatus;
    	public String mInputText;
    	public String mDescription;

    	public Rect mRect;
    	public int mEventType;

    	public int mListMax;
    	public int mListIndex;

    	public int mIsReadOnly;

    	public
		void updateBoundRect(Rect rect) {
    		// Copies the values into the existing rect, so any holder of the mRect reference sees
    		// the new bounds.
    		mRect.set(rect.left, rect.top, rect.right, rect.bottom);
    	}
    	
    	public
    	void updateValue(String _id, String _name, String _label, String _value, String _role, String _status, String _inputText, String _description, 
    					 Rect _rect, long _handle, final int _listMax, final int _listIndex, final int _isReadOnly, final int _eventType) 
    	{
    		mTextId = _id;
    		mName		= _name;
    		mLabel 		= _label;
    		mValue 		= _value;
    		mRole 			= _role;
    		mStatus 	= _status;
    		mInputText = _inputText;
    		mDescription = _description;

    		mRect 			= _rect;
    		mHandle 	= _handle;

    		mListMax = _listMax;
    		mListIndex = _listIndex;

    		mIsReadOnly = _isReadOnly;
    		mEventType	= _eventType;     		

    		// Fall back to the description when the label is blank
    		if (_label.equals("  ") || mLabel.equals("   ") || mLabel.isEmpty()){
    			if (!mDescription.equals("  ")) mLabel = mDescription;
    		}
    		
    		// Ids are given in the order handles are first seen, using the map size as the next
    		// id. For example, handles A, B, A get ids 0, 1, 0.
    		if (virtualViewIdMap.get(mHandle) == null) {
    			final int toId = virtualViewIdMap.size();
    			mId = toId;
    			virtualViewIdMap.put(mHandle, toId);
    		}
    		else mId = virtualViewIdMap.get(mHandle);
    	}
    }  

    public void requestAccessibilityFocus()
	{
    	ThreadUtils.runOnUiThread(new Runnable() {
	   		public void run() {
				notifyAccessibilityEvent(virtualView.mId);	
	   		}
    	});
	}

    public void requestAccessibilityFocusOnly()
	{
		// Blanking the label makes the node's spoken name come only from mName.
		virtualView.mLabel = "";
		ThreadUtils.runOnUiThread(new Runnable() {
			public void run() {
				notifyAccessibilityEvent(virtualView.mId);
			}
		});
	}
	
	public void resetScroll()
	{
		if (virtualView.mTextId==null) return;
		
		final Message sendMsg = new Message();
		sendMsg.what = SEND_RESET_SCROLL;
		sendMsg.obj		 = virtualView.mTextId;
		
		if(mHandler.hasMessages(SEND_RESET_SCROLL)) {
			mHandler.removeMessages(SEND_RESET_SCROLL);
		}
		
		mHandler.sendMessageDelayed(sendMsg, 200);
	}	
	
	public void setRestoreEditFocus(boolean value)
	{
		mRestoreEditFocus = value;
	}
}
