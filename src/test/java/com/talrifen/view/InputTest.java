package com.talrifen.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.DialogFragment;

import com.obtalor.ers.pentaone.AppStart;
import com.obtalor.ers.pentaone.TalrifenActivityExt;
import com.talrifen.util.ThreadUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Input, the clipboard menu and the date picker on the main TalrifenView. */
@RunWith(RobolectricTestRunner.class)
public class InputTest {

	private static MotionEvent touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, x, y, 0);
	}

	@Test
	public void touchesGesturesAndKeysReachTheEngine() {
		TalrifenView main = WindowsTest.layout().getMainView();
		AppStart.mark();
		main.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 30, 40));
		String down = AppStart.engine("nativeSendMotionEvent");
		assertTrue(down, down.contains("action=ACTION_DOWN") && down.contains("x[0]=30.0") && down.contains("y[0]=40.0"));
		// held past the long-press timeout
		assertTrue(AppStart.engine("nativeSendGestureEvent").endsWith(" 4354"));

		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		String key = AppStart.engine("nativeSendKeyEvent");
		assertTrue(key, key.contains("keyCode=" + KeyEvent.KEYCODE_BACK + ","));
		main.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		AppStart.engine("nativeSendKeypadEvent 256 13 0");
		main.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		AppStart.engine("nativeSendKeypadEvent 258 97 0");
		AppStart.engine("updateKeyState KeyEvent { action=ACTION_DOWN, keyCode=" + KeyEvent.KEYCODE_A + ",");
	}

	@Test
	public void theEngineReadsTheTouchItWasSent() throws Exception {
		TalrifenView main = WindowsTest.layout().getMainView();
		AppStart.mark();
		CountDownLatch busy = new CountDownLatch(1);
		ThreadUtils.postToPlatformThread(() -> {
			try {
				busy.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		main.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 30, 40));
		// events obtained meanwhile must not overwrite the copy waiting for the platform thread
		List<MotionEvent> others = new ArrayList<>();
		for (int i = 0; i < 10; i++) {
			others.add(touch(MotionEvent.ACTION_MOVE, 99, 99));
		}
		busy.countDown();
		String line = AppStart.engine("nativeSendMotionEvent");
		assertTrue(line, line.contains("action=ACTION_DOWN") && line.contains("x[0]=30.0"));
	}

	@Test
	public void keypadImeAndSelectionHandles() {
		TalrifenActivityExt activity = AppStart.runtime();
		TalrifenView main = WindowsTest.layout().getMainView();
		AppStart.mark();
		main.showSoftInputKeypad(true, 0, 0);
		AppStart.idle();
		assertTrue(shadowOf(activity.getSystemService(InputMethodManager.class)).isSoftInputVisible());
		InputConnection connection = main.onCreateInputConnection(new EditorInfo());
		connection.commitText("b", 1);
		AppStart.engine("nativeSendKeypadEvent 258 98 0");
		main.showSoftInputKeypad(true, 2, 4); // a password field
		AppStart.idle();
		EditorInfo password = new EditorInfo();
		main.onCreateInputConnection(password);
		assertEquals(EditorInfo.TYPE_TEXT_VARIATION_PASSWORD, password.inputType & EditorInfo.TYPE_MASK_VARIATION);

		main.selectionInfoNotification(40, 60, 140, 60, 20, false);
		AppStart.idle();
		assertEquals(View.VISIBLE, main.getSelectionHandleLeft().getVisibility());
		assertEquals(View.VISIBLE, main.getSelectionHandleRight().getVisibility());
		main.getSelectionHandleLeft().dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 5));
		main.getSelectionHandleLeft().dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 15, 5));
		assertTrue(AppStart.engine("sendSelectionHandleMovedPos").endsWith(" 1"));
		main.hideSelectionHandles(3);
		AppStart.idle();
		assertEquals(View.GONE, main.getSelectionHandleLeft().getVisibility());
	}

	@Test
	public void clipboardMenuSendsTheChosenCommand() {
		TalrifenView main = WindowsTest.layout().getMainView();
		main.setClipboard("copied text");
		assertEquals("copied text", main.getClipboard());
		int[] commands = {40005, 40004, 40006, 40008};
		for (int item = 0; item < commands.length; item++) {
			AppStart.mark();
			main.showClipboard(true, false);
			AppStart.waitFor(main::isVisibleClipboard, "the clipboard menu");
			ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
			assertEquals(4, menu.getItems().length);
			menu.clickOnItem(item);
			AppStart.engine("sendOnCommand " + commands[item] + " 0");
		}
	}

	@Test
	public void datePickerSendsTheChosenDate() {
		TalrifenActivityExt activity = AppStart.runtime();
		TalrifenView main = WindowsTest.layout().getMainView();
		AppStart.mark();
		main.showCalendar("20240305");
		AppStart.idle();
		DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("datePicker");
		((DatePickerDialog) picker.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppStart.engine("SendSystemUIEvent _setValue 20240305");

		main.showCalendar(null);
		AppStart.idle();
		main.dismissCalendar();
		AppStart.idle();
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("datePicker"));
	}
}
