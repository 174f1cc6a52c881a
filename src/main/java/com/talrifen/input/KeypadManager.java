/*
 * Keeps a single shared manager that sets up and toggles the soft keyboard for a linked view.
 * showSoftInputKeypad first turns a keypad type and option bits into an input type, then posts a
 * delayed show or hide message. The handler later calls toggleKeypad, which restarts input so the
 * keyboard asks again through createInputConnection. That call applies the stored input type and
 * hands back one reused connection, which the composition getters read from.
 */
package com.talrifen.input;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import com.talrifen.view.TalrifenView;

import java.lang.ref.WeakReference;

public class KeypadManager
{
	/**
	 * Set by each constructor call, so the most recently built manager wins; it stays null until
	 * one is built.
	 */
	private static KeypadManager INSTANCE = null;

	private static final String LOG_TAG = "KeypadManager";

	private static int KEYPAD_SHOW_MESSAGE = 0;
	private static int KEYPAD_HIDE_MESSAGE = 1;
	private static int MESSAGE_DELAY = 100;

	/**
	 * Static, so it is shared by every instance. It is set as soon as a show or hide is asked for,
	 * before the delayed message runs.
	 */
	private static boolean bToggle = false;

	private TalrifenView linkedView = null;
	private Context context = null;
	private CustomBaseInputConnection customBaseInputConnection = null;
	/**
	 * Input type built by setKeypadProperty and read by createInputConnection when the keyboard
	 * reconnects.
	 */
	private int keypadProperty = 0;

	public KeypadManager(Context context, TalrifenView linkedView)
	{
		this.context = context;
		this.linkedView = linkedView;

		INSTANCE = this;
	}

	public static KeypadManager getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Function Name: getKeypadName 
	 * Functionality: 
	 * Parameter : none 
	 * return String : 기본 입력기(IME) 이름
	 */
	private String getKeypadName()
	{	
		String strKeyboardName = Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);

		Log.d(LOG_TAG, "Keyboard name: " + strKeyboardName);		

		return strKeyboardName;
	}

	/**
	 * Function Name: getKeypadProperty 
	 * Functionality: 
	 * Parameter : none 
	 * return int : Keypad inputType 값
	 */
	private int getKeypadProperty()
	{	
		return keypadProperty;
	}

	/**
	 * Function Name: setKeypadProperty 
	 * Functionality: 
	 * Parameter : int keypadType 
	 *             int textlimit 
	 * return void 
	 */
	private void setKeypadProperty(int keypadType, int textlimit)
	{	
		// The type starts as plain text on every call, so nothing is carried over from an earlier
		// call.
		keypadProperty = EditorInfo.TYPE_CLASS_TEXT;

		if((keypadType == 2) ||
				(keypadType == 3) ||
				keypadType == 10)
		{ //hidden

			keypadProperty = EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD;
		}

		if(keypadType == 10)
		{	
			linkedView.getClipboardContextMenu().setPassword(true);
		}	
		else
		{	
			linkedView.getClipboardContextMenu().setPassword(false);
		}

		// Bit 2 replaces whatever was built above with the phone class, dropping the password
		// variation that types 2, 3 and 10 set.
		boolean singleLine = (textlimit & 2)>0;

		if(singleLine == true)
		{	
			keypadProperty = EditorInfo.TYPE_CLASS_PHONE;
		}	

		boolean dropDown = (textlimit & 4)>0;

		if(dropDown == true)
		{	
			// Bit 4 adds the text password variation to a text class, and both password variations
			// to any other class.
			if((keypadProperty & EditorInfo.TYPE_MASK_CLASS) == EditorInfo.TYPE_CLASS_TEXT)
			{
				keypadProperty |= EditorInfo.TYPE_TEXT_VARIATION_PASSWORD;
			}
			else
			{
				keypadProperty |= EditorInfo.TYPE_TEXT_VARIATION_PASSWORD | EditorInfo.TYPE_NUMBER_VARIATION_PASSWORD;
			}
		}

		// Example: type 2 with option 6 gives 0x81, then phone 0x3, then 0x3|0x80|0x10 = 0x93,
		// then 0x80093 after this line.
		keypadProperty |= EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
	}

	/**
	 * Function Name: clearEditable 
	 * Functionality: 
	 * Parameter : none
	 * return void  
	 */
	public void clearEditable()
	{
		InputMethodManager mgr =  (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.restartInput(linkedView);
	}

	/**
	 * Function Name: completeCompositeChar 
	 * Functionality: 
	 * Parameter : none 
	 * return void  
	 */
	public void completeCompositeChar()
	{
		customBaseInputConnection.completeCompositeChar();
	}

	/**
	 * Function Name: createInputConnection 
	 * Functionality: 
	 * Parameter : EditorInfo editorInfo 
	 * return InputConnection 
	 */
	public CustomBaseInputConnection createInputConnection(EditorInfo editorInfo)
	{
		String keyboardName = getKeypadName();

		// Throws if the secure setting returns null, because equals is called on the result.
		if(keyboardName.equals("com.android.hsm.sip/.SIPSoftKeyboard"))
		{
			// For this input method the type is forced to TYPE_CLASS_PHONE, ignoring the
			// stored keypad property.
			editorInfo.inputType = EditorInfo.TYPE_CLASS_PHONE;
		}
		else
		{
			editorInfo.inputType = getKeypadProperty();
		}

		// IME_MASK_ACTION sets all of the action bits.
		editorInfo.imeOptions = EditorInfo.IME_MASK_ACTION | EditorInfo.IME_FLAG_NO_EXTRACT_UI;

		// Built only once and then reused, so its composition state lasts across reconnects until
		// reset is called.
		if(customBaseInputConnection == null)
		{
			customBaseInputConnection = new CustomBaseInputConnection(linkedView, false);
		}

		return customBaseInputConnection;
	}

	/**
	 * Function Name: endComposing 
	 * Functionality: 
	 * Parameter : none 
	 * return void  
	 */
	public void endComposing()
	{
		customBaseInputConnection.finishComposingText();
	}

	public void forceFinishIfComposing()
	{
		// The composition is finished first, then reset clears the connection state and restarts
		// input.
		if(isComposing() == true)
		{
			endComposing();
			resetSoftInputKeyboard();
		}
	}

	public int[] getCompAttr()
	{
		return customBaseInputConnection.getCompAttr();
	}

	public String getCompStr()
	{
		return customBaseInputConnection.getCompStr();
	}

	public int getCursorPos()
	{
		return customBaseInputConnection.getCursorPos();
	}

	public String getResultStr()
	{
		return customBaseInputConnection.getResultStr();
	}

	public boolean getToggle()
	{
		return bToggle;
	}

	/**
	 * Function Name: isComposing 
	 * Functionality: composing mode check
	 * Parameter : none
	 * return boolean 
	 */
	public boolean isComposing()
	{	
		if(customBaseInputConnection != null)
		{	
			if(customBaseInputConnection.getStatus() == CustomBaseInputConnection.Status.SetComposingText)
			{	
				return true;
			}		
		}

		return false;
	}

	/**
	 * Function Name: isVisible 
	 * Functionality: Keypad visible check
	 * Parameter : none
	 * return boolean  
	 */
	public boolean isVisible()
	{
		int screenHeight = linkedView.getRootView().getHeight();
		// r will be populated with the coordinates of your view that area still visible.
		Rect r = new Rect();
		// Example: a root height of 1000 with a visible frame of 700 leaves 300, which is above
		// 200, so the keyboard counts as shown.
		linkedView.getWindowVisibleDisplayFrame(r);

		if(screenHeight - r.height() > screenHeight * 0.2)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public void resetSoftInputKeyboard()
	{
		// reset composing state
		if(customBaseInputConnection != null)
		{
			customBaseInputConnection.reset();
		}

		InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.restartInput(linkedView);
	}

	public void setKeypadName()
	{
		if(customBaseInputConnection != null)
		{
			customBaseInputConnection.setKeyboardName(getKeypadName());
		}
	}

	public void setToggle(boolean isToggle)
	{
		bToggle = isToggle;
	}

	public void showSoftInputKeypad(boolean isVisible, int inType, int option)
	{
		showSoftInputKeypad(isVisible, inType, option, isVisible);
	}

	public void showSoftInputKeypad(boolean isVisible, int inType, int option, boolean forceShow)
	{
		// Sets the property now, so the input type is already in place when the delayed message
		// restarts input.
		setKeypadProperty(inType, option);

		Message message = new Message();

		if(isVisible)
		{
			bToggle = true;
			message.what = KEYPAD_SHOW_MESSAGE;
			message.arg1 = forceShow ? 1 : 0;

			// A show request cancels any pending hide, and a hide request cancels any pending
			// show. Requests of the same kind are not removed, so repeated shows each run.
			if(mHandler.hasMessages(KEYPAD_HIDE_MESSAGE))
			{
				mHandler.removeMessages(KEYPAD_HIDE_MESSAGE);
			}

			mHandler.sendMessageDelayed(message, MESSAGE_DELAY);
		}
		else
		{
			bToggle = false;
			message.what = KEYPAD_HIDE_MESSAGE;
			message.arg1 = forceShow ? 1 : 0;

			if(mHandler.hasMessages(KEYPAD_SHOW_MESSAGE))
			{
				mHandler.removeMessages(KEYPAD_SHOW_MESSAGE);
			}

			mHandler.sendMessageDelayed(message, MESSAGE_DELAY);
			// Runs at once, before the delayed hide message is handled.
			resetSoftInputKeyboard();
		}
	}

	/**
	 * Holds only a weak reference, so a queued message does not keep the manager alive. A message
	 * that arrives after the manager is collected is dropped.
	 */
	private static class KeypadToggleHandler extends Handler
	{
		private final WeakReference<KeypadManager> mActivity;

		public KeypadToggleHandler(KeypadManager keypadManager)
		{
			// The no-argument Handler binds to the looper of the constructing thread, so the
			// manager must be built on a thread that has one.
			super();

			mActivity = new WeakReference<KeypadManager>(keypadManager);
		}

		@Override
		public void handleMessage(Message msg)
		{
			KeypadManager activity = mActivity.get();

			if(activity == null)
			{
				return;
			}

			if(msg.what == KEYPAD_SHOW_MESSAGE)
			{
				activity.toggleKeypad(true, msg.arg1 == 1 ? true : false);
			}
			else if(msg.what == KEYPAD_HIDE_MESSAGE)
			{
				activity.toggleKeypad(false, false);
			}									
		}
	};

	/**
	 * Field initializers run before the constructor body, so the handler exists before any method
	 * can post to it.
	 */
	private final KeypadToggleHandler mHandler = new KeypadToggleHandler(this);

	/**
	 * Function Name: toggleKeypad 
	 * Functionality: Keypad 열고 닫기를 처리
	 * Parameter : boolean isOpen 
	 * return void  
	 */
	private void toggleKeypad(boolean isOpen, boolean alwaysOpen)
	{	
		InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

		if(isOpen)
		{	
			if(customBaseInputConnection != null)
			{	
				customBaseInputConnection.setKeyboardName(getKeypadName());	
			}		

			// Restarting input makes the keyboard call createInputConnection again and pick up the
			// newly set input type.
			mgr.restartInput(linkedView);

			// Only a forced open shows the keyboard. An open without the flag restarts input and
			// then falls through to the hide below.
			if(alwaysOpen)
			{
				mgr.showSoftInput(linkedView, 0);
				return;
			}
		}
		else
		{
			if(customBaseInputConnection != null)
			{
				customBaseInputConnection.close();
			}			
		}

		mgr.hideSoftInputFromWindow(linkedView.getWindowToken(), 0);
	}
}
