package com.talrifen.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;
import android.view.WindowManager;

import com.obtalor.ers.pentaone.AppStart;
import com.obtalor.ers.pentaone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Native windows and the window snapshot, as the engine drives them through TalrifenLayout and TalrifenView. */
@RunWith(RobolectricTestRunner.class)
public class WindowsTest {

	static TalrifenLayout layout() {
		return AppStart.runtime().findViewById(R.id.talrifen_layout);
	}

	@Test
	public void childWindowIsCreatedPlacedDrawnAndDestroyed() throws Exception {
		TalrifenLayout layout = layout();
		AppStart.mark();
		TalrifenView child = layout.createPlatformView(5, 1, new Rect(10, 20, 110, 70), false);
		assertSame(layout, child.getParent());
		assertEquals(View.INVISIBLE, child.getVisibility());
		assertEquals(100, child.getLayoutParams().width);
		assertSame(child, TalrifenWindowManager.getInstance().getWindow(5));
		AppStart.engine("nativeSetSurface");

		layout.updateChildPosition(child, new Rect(0, 30, 200, 130));
		assertEquals(View.VISIBLE, child.getVisibility());
		assertEquals(30, ((android.widget.FrameLayout.LayoutParams) child.getLayoutParams()).topMargin);

		child.resize(new Rect(0, 0, 222, 111));
		AppStart.engine("sendViewSize 222 111");
		child.drawWindow(new Rect(1, 2, 3, 4));
		AppStart.engine("nativeDrawWindow Rect(1, 2 - 3, 4)");
		shadowOf(child).clearWasInvalidated();
		child.requestDraw(null);
		AppStart.idle();
		assertTrue(shadowOf(child).wasInvalidated());

		layout.destroyView(child);
		assertNull(child.getParent());
		assertNull(TalrifenWindowManager.getInstance().getWindow(5));
	}

	@Test
	public void zeroSizeResizeThrowsAndSendsNothing() {
		TalrifenView main = layout().getMainView();
		AppStart.mark();
		assertThrows(TalrifenWindowException.class, () -> main.resize(new Rect(0, 0, 0, 800)));
		AppStart.platform();
		assertFalse(AppStart.engine().stream().anyMatch(line -> line.startsWith("sendViewSize")));
	}

	@Test
	public void secureFlagFollowsTheEngine() {
		TalrifenLayout layout = layout();
		layout.setSecure(true);
		assertEquals(WindowManager.LayoutParams.FLAG_SECURE,
				AppStart.runtime().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
		layout.setSecure(false);
		assertEquals(0, AppStart.runtime().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
	}

	@Test
	public void windowSnapshotHasTheMainWindowSize() {
		TalrifenLayout layout = layout();
		AppStart.mark();
		layout.buildWindowBitmapCache();
		Bitmap bitmap = layout.getWindowBitmapCache();
		assertEquals(layout.getWidth(), bitmap.getWidth());
		assertEquals(layout.getHeight(), bitmap.getHeight());
		AppStart.engine("copyWindowBitmap 1");
	}
}
