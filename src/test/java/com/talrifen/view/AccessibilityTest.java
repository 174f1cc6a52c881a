package com.talrifen.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.core.view.accessibility.AccessibilityNodeProviderCompat;

import com.obtalor.ers.pentaone.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Engine-drawn elements as virtual accessibility nodes, and the screen reader's gestures and hover. */
@RunWith(RobolectricTestRunner.class)
public class AccessibilityTest {

	private static final String BUTTON = "{\"handle\":77,\"elementId\":\"btnSave\",\"name\":\"Save\",\"label\":\"Order \","
			+ "\"value\":\"(null)\",\"role\":\"PUSHBUTTON\",\"status\":\"FOCUSED\",\"inputText\":\"(null)\","
			+ "\"description\":\"Saves the order\",\"x1\":10,\"y1\":20,\"x2\":110,\"y2\":60,\"listMax\":0,\"listIndex\":0,\"isReadOnly\":0}";

	private static MotionEvent hover(int action) {
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, 50, 40, 0);
	}

	@Test
	public void virtualNodeGesturesAndHover() {
		TalrifenView main = WindowsTest.layout().getMainView();
		AccessibilityManager manager = RuntimeEnvironment.getApplication().getSystemService(AccessibilityManager.class);
		shadowOf(manager).setTouchExplorationEnabled(true);
		shadowOf(manager).setEnabled(true);
		AppStart.idle();
		TalrifenViewAccessHelper helper = main.getTalrifenViewAccessHelper();
		AppStart.mark();

		main.notifyAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED, BUTTON);
		AccessibilityNodeProviderCompat provider = helper.getAccessibilityNodeProvider(main.getRenderer().getSurfaceView());
		AccessibilityNodeInfoCompat node = provider.createAccessibilityNodeInfo(0);
		assertEquals("Order Save", node.getContentDescription().toString());
		assertEquals(Button.class.getName(), node.getClassName().toString());
		assertTrue(node.getActionList().stream().anyMatch(a -> a.getId() == AccessibilityNodeInfoCompat.ACTION_NEXT_HTML_ELEMENT));
		android.graphics.Rect bounds = new android.graphics.Rect();
		node.getBoundsInParent(bounds);
		assertEquals(new android.graphics.Rect(10, 20, 110, 60), bounds);

		provider.performAction(0, AccessibilityNodeInfoCompat.ACTION_NEXT_HTML_ELEMENT, null);
		AppStart.engine("nativeAccessibilityGesture 1");
		provider.performAction(0, AccessibilityNodeInfoCompat.ACTION_PREVIOUS_HTML_ELEMENT, null);
		AppStart.engine("nativeAccessibilityGesture 0");

		// the engine's hit test finds no element (0), so a hover is reported after the pointer left and came back
		TalrifenView.TalrifenContainer container = main.getRenderer().container;
		container.dispatchHoverEvent(hover(MotionEvent.ACTION_HOVER_ENTER));
		container.dispatchHoverEvent(hover(MotionEvent.ACTION_HOVER_EXIT));
		container.dispatchHoverEvent(hover(MotionEvent.ACTION_HOVER_ENTER));
		AppStart.engine("nativeAccessibilityHover 0 Point(50, 40)");
	}
}
