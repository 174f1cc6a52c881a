package com.talrifen.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtalor.ers.pentaone.AppStart;

import java.lang.reflect.Method;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/** The engine's alert, confirm, loading messages, toasts and splash on TalrifenLayout. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

	/** Calls alert or confirm on the engine's own thread, as the engine does (they are private: only JNI calls them). */
	private static FutureTask<Object> onEngineThread(TalrifenLayout layout, String name, String... args) throws Exception {
		Class<?>[] types = new Class<?>[args.length];
		java.util.Arrays.fill(types, String.class);
		Method method = TalrifenLayout.class.getDeclaredMethod(name, types);
		method.setAccessible(true);
		FutureTask<Object> task = new FutureTask<>(() -> method.invoke(layout, (Object[]) args));
		new Thread(task).start();
		return task;
	}

	private static AlertDialog shownWith(String message) {
		AppStart.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), message);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static boolean shows(View view, String text) {
		if (view instanceof TextView) {
			return text.equals(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (shows(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void confirmReturnsTheButtonChosen() throws Exception {
		TalrifenLayout layout = WindowsTest.layout();
		FutureTask<Object> yes = onEngineThread(layout, "confirm", "Order", "Send it?", "question");
		shownWith("Send it?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppStart.waitFor(yes::isDone, "the answer");
		assertEquals(Boolean.TRUE, yes.get());

		FutureTask<Object> no = onEngineThread(layout, "confirm", "Order", "Delete it?", "warning");
		shownWith("Delete it?").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppStart.waitFor(no::isDone, "the answer");
		assertEquals(Boolean.FALSE, no.get());
	}

	@Test
	public void alertMessagesAndSplash() throws Exception {
		TalrifenLayout layout = WindowsTest.layout();
		FutureTask<Object> alert = onEngineThread(layout, "alert", "Notice", "Saved on the server");
		AlertDialog dialog = shownWith("Saved on the server");
		assertFalse(alert.isDone());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppStart.waitFor(alert::isDone, "the alert to return");

		layout.showMessage("Synced");
		assertEquals("Synced", ShadowToast.getTextOfLatestToast());

		// the app's settings choose the splash style with a progress dialog (style 100)
		layout.showSplash();
		View splash = layout.getChildAt(layout.getChildCount() - 1);
		assertTrue(String.valueOf(splash), splash instanceof TalrifenLayout.OldSplashView);
		layout.showLoadingDialog("Loading orders");
		AppStart.idle();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(shows(progress.getWindow().getDecorView(), "Loading orders"));
		layout.setLoadingMessage("Loading the map");
		AppStart.idle();
		assertTrue(shows(progress.getWindow().getDecorView(), "Loading the map"));
		layout.dismissLoadingDialog();
		AppStart.waitFor(() -> splash.getParent() == null, "the splash to close");
		assertFalse(progress.isShowing());

		layout.showSplash();
		View second = layout.getChildAt(layout.getChildCount() - 1);
		layout.closeSplash();
		AppStart.waitFor(() -> second.getParent() == null, "closeSplash");
	}
}
