/*
 * Translates Android soft-keyboard callbacks into numeric imeAction messages on a TalrifenView,
 * overriding the BaseInputConnection methods so each edit also reaches the view. A single status
 * field records which callback ran last, and sendKeyEvent reads it to choose how the next key
 * event is translated: flush a pending deletion, finish a composition, replay committed text, or
 * map a plain key. setComposingText, commitText, deleteSurroundingText and setComposingRegion fill
 * composingText, resultText, commitText and deleteCount for later messages and getters to consume.
 * The view reads the composition through getCompStr and getCompAttr and takes finished text once
 * through getResultStr. Some branches apply only when the keyboard name from setKeyboardName or
 * the device product type matches specific strings.
 */
package com.talrifen.input;

import android.os.Build;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;

import com.talrifen.common.SystemManager;
import com.talrifen.util.Log;
import com.talrifen.view.TalrifenView;

import java.util.HashMap;

// imeAction() takes Win32-style message ids: 256 key down, 257 key up, 258 char,
// 269 composition start, 271 composition update.
public class CustomBaseInputConnection extends BaseInputConnection
{
    private static final String LOG_TAG = "CustomBaseInputConnection";
    /**
     * Gates every DebugLog call in this class; while false nothing is logged, though printStatus
     * still builds its message.
     */
    private static boolean bDebug = false;

    /**
     * Maps punctuation, digits and space to the key value sent with messages 256 and 257; both
     * characters of a shifted pair share one value, so ';' and ':' both give 186, and '!' gives 49
     * like '1'.
     */
    private static final HashMap<Character, Integer> keycodeMap = new HashMap<Character, Integer>()
    {
        {
            put(';', 186);
            put(':', 186);
            put('=', 187);
            put('+', 187);
            put('~', 192);
            put('!', 49);
            put('@', 50);
            put('#', 51);
            put('$', 52);
            put('%', 53);
            put('^', 54);
            put('&', 55);
            put('*', 56);
            put('(', 57);
            put(')', 48);
            put('_', 189);
            put('<', 188);
            put('-', 189);
            put('>', 190);
            put('/', 191);
            put('?', 191);
            put('`', 192);
            put('[', 219);
            put('{', 219);
            put('\\', 220);
            put('|', 220);
            put(']', 221);
            put('}', 221);
            put('"', 222);
            put('\'', 222);
            put(',', 188);
            put('.', 190);
            put('0', 48);
            put('1', 49);
            put('2', 50);
            put('3', 51);
            put('4', 52);
            put('5', 53);
            put('6', 54);
            put('7', 55);
            put('8', 56);
            put('9', 57);
            put(' ', 32);
        }
    };

    /**
     * Records the last callback that changed input state; sendKeyEvent branches on it, so each
     * setter below must leave the value the next key event expects.
     */
    public enum Status {
        CommitText,
        SendKeyEvent,
        SetComposingText,
        FinishComposingText,
        DeleteSurroundingText,
        ComposingRegion,
        NONE
    }

    Status status = Status.NONE;
    /**
     * Compared against fixed input method ids to switch on keyboard-specific behaviour; the
     * default empty string matches none of them.
     */
    private String keyboardName = "";
    /**
     * Finished text waiting for the view; getResultStr hands it out once and clears it.
     */
    private String resultText = "";
    /**
     * Current composition string; getCompStr and getCompAttr report it, and sendKeyEvent clears it
     * after handling a key.
     */
    private String composingText = "";
    /**
     * Last text committed outside a composition or deletion; sendKeyEvent derives key values and
     * characters from it while status is CommitText.
     */
    private String commitText = "";

    private TalrifenView targetView = null;
    /**
     * Character count passed as the second argument of message 271; set by deleteSurroundingText
     * or setComposingRegion, and reset to zero once sent.
     */
    private int deleteCount = 0;
    /**
     * Key code of the previous sendKeyEvent call, used to keep status unchanged on the key-up that
     * follows a left shift.
     */
    private int lastPrevSendkeycode = 0;
    /**
     * Composition sent by the last setComposingText call; after setComposingRegion its length is
     * added to deleteCount so the replaced text is removed.
     */
    private String lastComposingText = "";
    /**
     * Set by setComposingRegion and cleared at the end of setComposingText, except on its early
     * return for empty input.
     */
    private boolean enterComposingRegion = false;


    /**
     * Keeps the view as targetView because every translated message goes to its imeAction method.
     */
    CustomBaseInputConnection(TalrifenView targetView, boolean fullEditor)
    {
        super(targetView, fullEditor);
        this.targetView = targetView;
    }

    /**
     * Maps the four D-pad keys to 37 (left), 38 (up), 39 (right) and 40 (down); any other key code
     * gives 0.
     */
    private int arrowkey2keycode(int keycode){
        if (keycode == KeyEvent.KEYCODE_DPAD_LEFT){
            return 37;
        }
        if (keycode == KeyEvent.KEYCODE_DPAD_RIGHT){
            return 39;
        }
        if (keycode == KeyEvent.KEYCODE_DPAD_UP){
            return 38;
        }
        if (keycode == KeyEvent.KEYCODE_DPAD_DOWN){
            return 40;
        }
        return 0;
    }

    /**
     * Upper case letters keep their code, lower case ones drop 32 so 'q' (113) becomes 81 like
     * 'Q', and other characters come from keycodeMap.
     */
    public static int ascii2keycode(Character character)
    {
        int keycode;
        if (character >= 'A' && character <= 'Z')   // 65 ~ 90
            keycode = character;
        else if (character >= 'a' && character <= 'z')  // 97 ~ 122
            keycode = character - 32;
        else if (keycodeMap.get(character) != null)
            keycode = keycodeMap.get(character);
        else
            keycode = 0;

        // Characters neither lettered nor in the table, such as 'é', fall back to 229, so the
        // result is never 0.
        if(keycode == 0)
            keycode = 229;

        return keycode;
    }

    /**
     * Reads the editable buffer on every call, even when logging is off.
     */
    private void printStatus(String method, String text) {
        String editable = "";
        if (getEditable().length() > 0) {
            editable = getEditable().toString();
        }

        DebugLog(bDebug, "method: " + method + " text: [" + text + "] editable: [" + editable + "]");
    }

    /**
     * Empty text sends nothing; a single character is turned into key events through the view's
     * key map or, if that is null, the virtual keyboard map.
     */
    private void sendCurrentText(String text)
    {
        int textlen = text.length();
        if (textlen == 0)
            return;

        if (textlen == 1) {
            KeyCharacterMap kcm = targetView.getKeyMap();
            if (kcm == null) {
                kcm = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
            }
            KeyEvent[] events = kcm.getEvents(text.toCharArray());
            if (events != null) {
                for (int i = 0; i < events.length; i++) {
                    // Goes through this class's sendKeyEvent, so the events pass through the
                    // status dispatch rather than straight to the base class.
                    sendKeyEvent(events[i]);
                }
                return;
            }
        }
        // Reached for longer text or a character the map cannot type; this constructor builds one
        // ACTION_MULTIPLE event with KEYCODE_UNKNOWN, which sendKeyEvent replays character by
        // character from commitText.
        KeyEvent event;
        event = new KeyEvent(SystemClock.uptimeMillis(), text, KeyCharacterMap.VIRTUAL_KEYBOARD, 0);
        this.sendKeyEvent(event);
    }


    public void DebugLog(boolean debug, String logstr) {
        if (debug)
            Log.d(LOG_TAG, logstr);
    }

    /**
     * Sends the 271 message with flags 2048 to end an open composition; unlike reset, status is
     * left as it is when nothing was being composed.
     */
    public void close()
    {
        DebugLog(bDebug, "Enter close()");
        if(status == Status.SetComposingText) {
            targetView.imeAction(271, 0, 2048L);
            status = Status.NONE;
        }
    }

    /**
     * While composing, the committed text becomes both composition and result; an empty commit
     * sends the 256, 271, 257 sequence with flags 24 and ends composing.
     */
    @Override
    public boolean commitText(CharSequence text, int newCursorPosition) {
        boolean rst = false;

        if(status == Status.SetComposingText) {
            composingText = text.toString();
            resultText = composingText;
            if(text.length() < 1) {
                targetView.imeAction(256, 229, 0);
                targetView.imeAction(271, 0, 24L);
                targetView.imeAction(257, 229, 0);
                status = Status.NONE;
            }
        }
        else if(status == Status.DeleteSurroundingText) {
            // After a deletion only resultText changes, so status stays DeleteSurroundingText and
            // the next key event still flushes deleteCount.
            resultText = text.toString();
        }
        else {
            // Any other state records the text and switches to CommitText, which sendKeyEvent uses
            // to pick key values.
            commitText = text.toString();
            status = Status.CommitText;
        }

        // display status
		printStatus("1commitText", text.toString());

        try {

            // The stored commitText is checked only when the else branch above refreshed it. On
            // API 24+ a newline goes out as key events so it reaches the Enter handling in
            // sendKeyEvent.
            if (Build.VERSION.SDK_INT >= 24 && status == Status.CommitText && commitText.equals("\n")){

                sendCurrentText(commitText);
                rst = true;

            }else{
                rst = super.commitText(text, newCursorPosition);
            }

        }
        catch (IndexOutOfBoundsException e) {
            // A failing base edit makes the call report false while the status changes above
            // remain in place.
            Log.e("CustomBaseInputConnection", "IndexOutOfBoundsException!!!");
            rst = false;
        }

        // display status
		printStatus("2commitText", text.toString());

		return rst;
	}

	/**
	 * Ends composing locally without sending any message, and clears the shared editable through
	 * KeypadManager.
	 */
	public void completeCompositeChar()
	{
		DebugLog(bDebug, "completeCompositeChar");
		status = Status.NONE;
		KeypadManager.getInstance().clearEditable();
	}

	/**
	 * Delete the specified number of characters before the cursor, plus an
	 * additional number of characters after the cursor.
	 *
	 * @param beforeLength The number of characters before the cursor to delete
	 * @param afterLength The number of characters after the cursor to delete
	 * @return the result of the default deletion, or false for the Latin IME keyboards.
	 */
    @Override
	public boolean deleteSurroundingText(int beforeLength, int afterLength) {
		DebugLog(bDebug, "deleteSurroundingText [beforeLength: " + beforeLength + ", afterLength: " + afterLength + "]");

		boolean rst = false;
		try {
			rst = super.deleteSurroundingText(beforeLength, afterLength);
		}
		catch (IndexOutOfBoundsException e) {
			Log.e("CustomBaseInputConnection", "IndexOutOfBoundsException!!!");
			rst = false;
		}

		// Net characters for the view to delete, for example beforeLength 2 and afterLength 0 give
		// 2; a larger afterLength makes it negative.
		deleteCount = (beforeLength - afterLength);
		
		status = Status.DeleteSurroundingText;
		
		if (Build.VERSION.SDK_INT >= 14) 
		{    
			// Latin IME keyboards: send the deletion as a backspace key press
			if (keyboardName.equals("com.google.android.inputmethod.latin/com.android.inputmethod.latin.LatinIME") || keyboardName.equals("com.android.inputmethod.latin/.LatinIME"))
			{
				// For these two keyboards the count is dropped and a full backspace (down, char,
				// up with 8) is sent instead, so the next key event's 271 message deletes nothing.
				deleteCount = 0;
				targetView.imeAction(256, 8, 0);
				targetView.imeAction(258, 8, 0);
				targetView.imeAction(257, 8, 0);
				rst = false;
			}		
		}

		return rst;
	}
	
	@Override
	public boolean finishComposingText()
	{	
		DebugLog(bDebug, "finishComposingText: composingText = " + composingText + ", resultText = " + resultText + ", commitText = " + commitText);
		
		// Keeps the composition as the result, but status is not changed, so a later key event
		// still sees SetComposingText.
		if(status == Status.SetComposingText) {
			resultText = composingText;
		}
		
		deleteCount = 0;
		return super.finishComposingText();
	}

	/**
	 * Start and end are both the composition length, so the reported range is empty and sits at
	 * the end of the text.
	 */
	public int[] getCompAttr() {
		int[] values = new int[2];
		values[0] = composingText.length();
		values[1] = composingText.length();

		DebugLog(bDebug, "getCompAttr() Start : " + values[0] + " End : " + values[1]);
		
		return values;
	}
	
	// get ime composite string
	public String getCompStr() {		
		DebugLog(bDebug, "getCompStr: " + composingText);
		return composingText;
	}
	
	/**
	 * Always reports position 0, whatever the editable holds.
	 */
	public int getCursorPos() {
		return 0;
	}
	
	// get ime result string
	public String getResultStr() {
		// Read-and-clear: a second call without new input returns an empty string.
		String ret = resultText;
		resultText = "";
		return ret;
	}

	public CustomBaseInputConnection.Status getStatus() {
		return status;
	}

	/**
	 * Reset the input connection from an internal cause.
	 */
	public void reset() {
		DebugLog(bDebug, "Enter reset()");
		deleteCount = 0;
		// An open composition is ended with the 271 message before status returns to NONE, so the
		// view is not left composing.
		if (status == Status.SetComposingText) {
			targetView.imeAction(271, 0, 2048L);
		}
		status = Status.NONE;
	}

    /**
     * Translates one key event by the current status into 256 (down), 258 (character) and 257 (up)
     * messages; it always returns true, so the base class never handles the event itself.
     */
    @Override
	public boolean sendKeyEvent(KeyEvent event)
    {
		int keycode = event.getKeyCode();
		DebugLog(bDebug, "sendKeyEvent: composingText = " + composingText + ", resultText = " + resultText + ", commitText = " + commitText);
		DebugLog(bDebug, "sendKeyEvent keycode: " + keycode + " status: " + status + " editable: " + getEditable().toString() + " commitText: \"" + commitText + "\"");

		// The first key event after setComposingRegion is swallowed and only moves status on; the
		// status update and Enter handling at the end are skipped.
		if ( status == Status.ComposingRegion ) {
			status = Status.SendKeyEvent;
			return true;
		}
		else if (status == Status.SetComposingText) {
			// Bit 1 of the meta state is shift; a shifted non-shift key pressed during composition
			// ends it and keeps the composition as the result.
			if ( ((event.getMetaState() & 1) > 0) || keycode == KeyEvent.KEYCODE_SHIFT_LEFT) {			
				if (keycode != KeyEvent.KEYCODE_SHIFT_LEFT && keycode != KeyEvent.KEYCODE_SHIFT_RIGHT) {
					if ( event.getAction() == KeyEvent.ACTION_DOWN ) {
						if ( status == Status.SetComposingText ) {
							resultText = composingText;
							targetView.imeAction(271, 0, 2048L);
						}
						else {
							targetView.imeAction(256, ascii2keycode(commitText.charAt(0)), 0);
							targetView.imeAction(258, commitText.codePointAt(0), 0);
						}
					}
					else if ( event.getAction() == KeyEvent.ACTION_UP ) {
						if ( status != Status.SetComposingText ) {
							targetView.imeAction(257, ascii2keycode(commitText.charAt(0)), 0);
						}
					}
				}
			}
			else {			
				// Only compositions whose first character lies in the Basic Multilingual Plane are
				// finished here; the digit fallback runs otherwise.
				if (composingText.length() > 0 && composingText.codePointAt(0) < 65536) {
					resultText = composingText;
					targetView.imeAction(271, 0, 2048L);
				}
				else	{
					// number keys 0-9 are sent as their character codes
					if ((keycode >= KeyEvent.KEYCODE_0) && (keycode <= KeyEvent.KEYCODE_9)) {
						if (event.getAction() == KeyEvent.ACTION_DOWN) {
							// The digit key codes run from 7 to 16, so adding 41 gives the
							// character code, for example KEYCODE_5 (12) plus 41 is 53, the code
							// of '5'.
							targetView.imeAction(256, keycode+41, 0);
							targetView.imeAction(258, keycode+41, 0);
						}
						else if (event.getAction() == KeyEvent.ACTION_UP) {
							targetView.imeAction(257, keycode+41, 0);
						}
					}
					else if (composingText.equals("\u119e") || composingText.equals("\u11a2")) {
						KeypadManager.getInstance().resetSoftInputKeyboard();
					}
				}

				if(keycode == KeyEvent.KEYCODE_ENTER) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						targetView.imeAction(256, 13, 0);
						targetView.imeAction(258, 13, 0);
					}
					else if (event.getAction() == KeyEvent.ACTION_UP) {
						targetView.imeAction(257, 13, 0);
					}
				}

				// On the matching product types and keyboard, digit key-downs get a further down
				// and char message pair even after the branch above.
				if ((SystemManager.getProductType().contains("LG-F240") || SystemManager.getProductType().contains("LG-F320")) && keyboardName.equals("com.lge.ime/.LgeImeImpl") && (keycode >= KeyEvent.KEYCODE_0) && (keycode <= KeyEvent.KEYCODE_9)) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						targetView.imeAction(256, keycode + 41, 0);
						targetView.imeAction(258, keycode+41, 0);
					}
				}

				// Any unshifted key ends composing locally, so later keys take the plain mapping
				// path.
				status = Status.SendKeyEvent;
				composingText = "";
			}
		}
		else if (status == Status.CommitText) {
			// After a commit, delete, forward delete, enter and tab map to 8, 46, 13 and 9;
			// forward delete sends no character message.
			if ( keycode == KeyEvent.KEYCODE_DEL ) {
				if ( event.getAction() == KeyEvent.ACTION_DOWN ) {
					targetView.imeAction(256, 8, 0);
					targetView.imeAction(258, 8, 0);
				}
				else if ( event.getAction() == KeyEvent.ACTION_UP ) {
					targetView.imeAction(257, 8, 0);
				}
			}
			else if ( keycode == KeyEvent.KEYCODE_FORWARD_DEL ) {
				if ( event.getAction() == KeyEvent.ACTION_DOWN ) {
					targetView.imeAction(256, 46, 0);
				}
				else if ( event.getAction() == KeyEvent.ACTION_UP ) {
					targetView.imeAction(257, 46, 0);
				}
			}
			else if ( keycode == KeyEvent.KEYCODE_ENTER ) {
				if ( event.getAction() == KeyEvent.ACTION_DOWN ) {
					targetView.imeAction(256, 13, 0);
					targetView.imeAction(258, 13, 0);
				}
				else if ( event.getAction() == KeyEvent.ACTION_UP ) {
					targetView.imeAction(257, 13, 0);
				}
			}
			else if ( keycode == KeyEvent.KEYCODE_TAB ) {
				if ( event.getAction() == KeyEvent.ACTION_DOWN ) {
					targetView.imeAction(256, 9, 0);
					targetView.imeAction(258, 9, 0);
				}
				else if ( event.getAction() == KeyEvent.ACTION_UP ) {
					targetView.imeAction(257, 9, 0);
				}
			}
			else if ( keycode != KeyEvent.KEYCODE_SHIFT_LEFT && keycode != KeyEvent.KEYCODE_SHIFT_RIGHT ) {
				if ( keycode == KeyEvent.KEYCODE_UNKNOWN ) {
					// An ACTION_MULTIPLE event, as built by sendCurrentText, replays every
					// character of commitText as down and char pairs with no key-up messages.
					if ( event.getAction() == KeyEvent.ACTION_MULTIPLE ) {
						if (commitText.length() > 0 && commitText.codePointAt(0) < 65536) {
							for (int i = 0; i < commitText.length(); i++) {
								targetView.imeAction(256, ascii2keycode(commitText.charAt(i)), 0);
								targetView.imeAction(258, (commitText.length() > 0) ? commitText.codePointAt(i) : keycode, 0);
							}
						}
						status = Status.SendKeyEvent;
					}
					else {
						// Other unknown key events make commitText the result and wrap its first
						// character's key value in a start and update of composition.
						resultText = commitText;
						if (commitText.length() > 0 && commitText.codePointAt(0) < 65536) {
							targetView.imeAction(256, ascii2keycode(commitText.charAt(0)), 0);
							targetView.imeAction(269, 0, 0);
							targetView.imeAction(271, 0, 2048L);
						}
						status = Status.SendKeyEvent;
					}
				}
				else if (event.getAction() == KeyEvent.ACTION_DOWN) {
					// Ordinary keys take their values from the first committed character, falling
					// back to the event's own key code when nothing was committed.
					targetView.imeAction(256, (commitText.length() > 0) ? ascii2keycode(commitText.charAt(0)) : keycode, 0);
					targetView.imeAction(258, (commitText.length() > 0) ? commitText.codePointAt(0) : keycode, 0);
				}
				else if (event.getAction() == KeyEvent.ACTION_UP) {
					targetView.imeAction(257, (commitText.length() > 0) ? ascii2keycode(commitText.charAt(0)) : keycode, 0);
				}
			}
		}
		else if (status == Status.DeleteSurroundingText) {
			// Any key event flushes a pending deletion: 512 is added to flag 0x800 only for a
			// positive count, so deleting 2 sends 271 with count 2 and flags 2560.
			long flags = (deleteCount > 0 ? 512L : 0L) | 0x800L;
			targetView.imeAction(269, 0, 0);
			targetView.imeAction(271, deleteCount, flags);
			deleteCount = 0;
			status = Status.SendKeyEvent;
		}
		else {
			// NONE and SendKeyEvent fail this test, so those states always take the plain mapping
			// below.
			if ( status != Status.NONE && status != Status.SendKeyEvent && (((event.getMetaState() & 1) > 0) || keycode == KeyEvent.KEYCODE_SHIFT_LEFT)) {			
				if (keycode != KeyEvent.KEYCODE_SHIFT_LEFT && keycode != KeyEvent.KEYCODE_SHIFT_RIGHT) {
					if ( event.getAction() == KeyEvent.ACTION_DOWN ) {
						if ( commitText.length() > 0 ) {
							targetView.imeAction(256, ascii2keycode(commitText.charAt(0)), 0);
							targetView.imeAction(258, commitText.codePointAt(0), 0);
						}
						else {
							int unicodeChar = event.getUnicodeChar();
							if (unicodeChar != 0) {
								if (event.getAction() == KeyEvent.ACTION_DOWN) {
									targetView.imeAction(256, unicodeChar, 0);
									targetView.imeAction(258, unicodeChar, 0);
								}
								else if (event.getAction() == KeyEvent.ACTION_UP) {
									targetView.imeAction(257, unicodeChar, 0);
								}
							}
						}
					}
					else if ( event.getAction() == KeyEvent.ACTION_UP ) {
						if ( status != Status.SetComposingText && commitText.length() > 0 ) {
							targetView.imeAction(257, ascii2keycode(commitText.charAt(0)), 0);
						}
					}
				}
			}
			else {
				// Delete and forward delete are forwarded only when nothing is being composed, so
				// they do not reach the view while a composition is pending.
				if ( keycode == KeyEvent.KEYCODE_DEL && composingText.length() == 0 ) {
					if ( event.getAction() == KeyEvent.ACTION_DOWN ) {
						targetView.imeAction(256, 8, 0);
						targetView.imeAction(258, 8, 0);
					}
					else if ( event.getAction() == KeyEvent.ACTION_UP ) {
						targetView.imeAction(257, 8, 0);
					}
				}
				else if ( keycode == KeyEvent.KEYCODE_FORWARD_DEL && composingText.length() == 0 ) {
					if ( event.getAction() == KeyEvent.ACTION_DOWN ) {
						targetView.imeAction(256, 46, 0);
					}
					else if ( event.getAction() == KeyEvent.ACTION_UP ) {
						targetView.imeAction(257, 46, 0);
					}
				}
				else if ( keycode == KeyEvent.KEYCODE_ENTER ) {
					if ( event.getAction() == KeyEvent.ACTION_DOWN ) {
						targetView.imeAction(256, 13, 0);
						targetView.imeAction(258, 13, 0);
					}
					else if ( event.getAction() == KeyEvent.ACTION_UP ) {
						targetView.imeAction(257, 13, 0);
					}
				}
				else if ( keycode == KeyEvent.KEYCODE_SPACE) {
					if ( event.getAction() == KeyEvent.ACTION_DOWN ) {
						targetView.imeAction(256, 32, 0);
						targetView.imeAction(258, 32, 0);
					}
					else if ( event.getAction() == KeyEvent.ACTION_UP ) {
						targetView.imeAction(257, 32, 0);
					}
				}
				else if ((keycode == KeyEvent.KEYCODE_DPAD_RIGHT) || 
						(keycode == KeyEvent.KEYCODE_DPAD_LEFT) ||
						(keycode == KeyEvent.KEYCODE_DPAD_UP) ||
						(keycode == KeyEvent.KEYCODE_DPAD_DOWN)) {
				
					// A pending result resets the soft keyboard through KeypadManager before the
					// arrow key is sent.
					if (resultText.length() > 0) {
						KeypadManager.getInstance().resetSoftInputKeyboard();
					}

					int arrowKeycode = arrowkey2keycode(keycode);
					if ( event.getAction() == KeyEvent.ACTION_DOWN ) {
						targetView.imeAction(256, arrowKeycode, 0);				
					}
					else if ( event.getAction() == KeyEvent.ACTION_UP ) {
						targetView.imeAction(257, arrowKeycode, 0);				
					}
				}
				else {
					int unicodeChar = event.getUnicodeChar();
					if (unicodeChar != 0) {
						if (event.getAction() == KeyEvent.ACTION_DOWN) {
							targetView.imeAction(256, unicodeChar, 0);
							// The character message is left out only when both the product type
							// and keyboard name match, leaving down and up alone.
							if (!SystemManager.getProductType().contains("SHV-E330S") || !keyboardName.equals("com.sec.android.inputmethod/.SamsungKeypad")) {
								targetView.imeAction(258, unicodeChar, 0);
							}
						}
						else if (event.getAction() == KeyEvent.ACTION_UP) {
							targetView.imeAction(257, unicodeChar, 0);
						}

						// On the matching product types and keyboard, the editable is cleared
						// after each character key so it does not build up text.
						if ((SystemManager.getProductType().contains("LG-F240") || SystemManager.getProductType().contains("LG-F320")) && keyboardName.equals("com.lge.ime/.LgeImeImpl") && getEditable().length() > 0) {
							KeypadManager.getInstance().clearEditable();
						}
					}
				}

				composingText = "";
			}
		}

		// A key-up without shift, not directly after a left shift press, sets SendKeyEvent, so a
		// shift press keeps the current status for the next key.
		if (lastPrevSendkeycode != KeyEvent.KEYCODE_SHIFT_LEFT && !event.isShiftPressed() && event.getAction() == KeyEvent.ACTION_UP) {
			status = Status.SendKeyEvent;
		}

		lastPrevSendkeycode = keycode;

		// Enter's key-up clears the shared editable so the next line starts from an empty buffer.
		if(keycode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
			KeypadManager.getInstance().clearEditable();
		}

		return true;
    }

	/**
	 * Returning false leaves the base class's composing region untouched; only local state and
	 * messages change here.
	 */
	@Override
	public boolean setComposingRegion(int start, int end) {
		DebugLog(bDebug, "setComposingRegion [" + start + " " + end + "]");
		enterComposingRegion = true;

		// An open composition is finished and kept as the result before the region is taken over.
		if (status == Status.SetComposingText) {
			resultText = composingText;
			composingText = "";
			targetView.imeAction(271, 0, 2048L);
		}
		else if (status == Status.SendKeyEvent) {
			// After a key event the region length becomes the deletion count, so region 3 to 5
			// makes the next setComposingText delete 2 characters.
			lastComposingText = "";
			deleteCount = end - start;
		}

		status = Status.ComposingRegion;
		return false;
	}

	/**
	 * Sends one composition update per call: 256 with 229, a start message only when not already
	 * composing, 271 with the deletion count and flags, then 257 with 229.
	 */
	@Override
	public boolean setComposingText(CharSequence text, int newCursorPosition) {
		// Editable length before the base update, used to detect input that neither had nor
		// produced text.
		int prevLength = getEditable().length();

		// display status
		printStatus("1setComposingText", text.toString());

		boolean rst;
		try {
			rst = super.setComposingText(text, newCursorPosition);
		}
		catch (IndexOutOfBoundsException e) {
			Log.e("CustomBaseInputConnection", "IndexOutOfBoundsException!!!");
			rst = false;
		}

		// display status
		printStatus("2setComposingText", text.toString());

		// Nothing changed in the buffer, so no composition is sent; for one keyboard a backspace
		// is sent instead.
		if (prevLength == 0 && getEditable().length() == 0) {
			if (keyboardName.equals("com.google.android.inputmethod.korean/.KoreanIme")) {
				targetView.imeAction(256, 8, 0);
				targetView.imeAction(258, 8, 0);
				targetView.imeAction(257, 8, 0);
				status = Status.NONE;
			}
			return rst;
		}

		// After setComposingRegion the previous composition's length is added, so that text is
		// deleted before the new one is shown.
		if (enterComposingRegion) {
			deleteCount += lastComposingText.length();
		}

		// Flags are 24 without deletion and 536 (24 plus 512) when characters are to be deleted
		// first.
		long flags = 24L;
		if (deleteCount > 0) {
			flags = 536L;
		}

		composingText = text.toString();
		targetView.imeAction(256, 229, 0);
		if (status != Status.SetComposingText) {
			targetView.imeAction(269, 0, 0);
		}
		targetView.imeAction(271, deleteCount, flags);
		targetView.imeAction(257, 229, 0);

		// An empty composition ends composing, so the next call sends a fresh start message.
		if (composingText.length() > 0) {
			status = Status.SetComposingText;
		}
		else {
			status = Status.NONE;
		}

		// Per-call state is reset so a later update deletes nothing unless a new deletion or
		// region sets it.
		deleteCount = 0;
		lastComposingText = composingText;
		enterComposingRegion = false;
		return rst;
	}

	/**
	 * Must be called with the active input method's id before the keyboard-specific branches can
	 * match.
	 */
	public void setKeyboardName(String keyboardName)
	{
		this.keyboardName = keyboardName;
	}

}
