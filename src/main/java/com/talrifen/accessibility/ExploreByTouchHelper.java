package com.talrifen.accessibility;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.core.view.accessibility.AccessibilityNodeProviderCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Exposes parts of one host view, drawn without views of their own, to accessibility services as
 * virtual views. Subclasses tell which virtual view lies under a point, which ones are visible,
 * and fill the events and nodes of each; this class builds the node tree, tracks hover and
 * accessibility focus, and routes actions back to the subclass.
 */
public abstract class ExploreByTouchHelper extends AccessibilityDelegateCompat {

	/** No virtual view. */
	public static final int INVALID_ID = Integer.MIN_VALUE;
	/** The host view itself. */
	public static final int HOST_ID = View.NO_ID;

	private static final String DEFAULT_CLASS_NAME = View.class.getName();
	private static final Rect UNSET_BOUNDS = new Rect(Integer.MAX_VALUE, Integer.MAX_VALUE,
			Integer.MIN_VALUE, Integer.MIN_VALUE);

	private final View mHost;
	private final AccessibilityManager mManager;
	private final NodeProvider mNodeProvider = new NodeProvider();

	private int mFocusedVirtualViewId = INVALID_ID;
	private int mHoveredVirtualViewId = INVALID_ID;

	public ExploreByTouchHelper(View host) {
		mHost = host;
		mManager = (AccessibilityManager) host.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
	}

	@Override
	public AccessibilityNodeProviderCompat getAccessibilityNodeProvider(View host) {
		return mNodeProvider;
	}

	/**
	 * Moves the hover to the virtual view under the pointer and sends hover enter/exit events.
	 * A hit that the subclass reports as INVALID_ID keeps the current hover.
	 */
	public boolean dispatchHoverEvent(MotionEvent event) {
		if (!mManager.isEnabled() || !mManager.isTouchExplorationEnabled()) {
			return false;
		}
		int virtualViewId = getVirtualViewIdAt(event, event.getX(), event.getY());
		switch (event.getAction()) {
			case MotionEvent.ACTION_HOVER_ENTER:
			case MotionEvent.ACTION_HOVER_MOVE:
				if (virtualViewId != INVALID_ID) {
					updateHoveredVirtualView(virtualViewId);
				}
				return mHoveredVirtualViewId != INVALID_ID;
			case MotionEvent.ACTION_HOVER_EXIT:
				if (mHoveredVirtualViewId != INVALID_ID) {
					updateHoveredVirtualView(INVALID_ID);
					return true;
				}
				return false;
			default:
				return false;
		}
	}

	/**
	 * Gives the virtual view accessibility focus and announces it with
	 * TYPE_VIEW_ACCESSIBILITY_FOCUSED, also when it already had the focus (its content may have
	 * changed).
	 */
	public boolean notifyAccessibilityEvent(int virtualViewId) {
		if (!mManager.isEnabled() || virtualViewId == INVALID_ID) {
			return false;
		}
		if (mFocusedVirtualViewId != virtualViewId && mFocusedVirtualViewId != INVALID_ID) {
			sendEventForVirtualView(mFocusedVirtualViewId,
					AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED);
		}
		mFocusedVirtualViewId = virtualViewId;
		mHost.invalidate();
		return sendEventForVirtualView(virtualViewId, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
	}

	/**
	 * Sends a prebuilt scroll event on behalf of the host.
	 */
	public boolean sendEventScrollChanged(AccessibilityEvent event) {
		ViewParent parent = mHost.getParent();
		if (!mManager.isEnabled() || parent == null) {
			return false;
		}
		event.setSource(mHost);
		event.setClassName(mHost.getClass().getName());
		event.setPackageName(mHost.getContext().getPackageName());
		return parent.requestSendAccessibilityEvent(mHost, event);
	}

	/**
	 * Tells the services that the host's virtual views changed, so they fetch the tree again.
	 */
	public void invalidateRoot() {
		ViewParent parent = mHost.getParent();
		if (!mManager.isEnabled() || parent == null) {
			return;
		}
		AccessibilityEvent event = createEvent(HOST_ID, AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
		event.setContentChangeTypes(AccessibilityEvent.CONTENT_CHANGE_TYPE_SUBTREE);
		parent.requestSendAccessibilityEvent(mHost, event);
	}

	protected abstract int getVirtualViewIdAt(MotionEvent event, float x, float y);

	protected abstract void getVisibleVirtualViewIds(List<Integer> virtualViewIds);

	protected abstract void populateEventForVirtualViewId(int virtualViewId, AccessibilityEvent event);

	protected abstract void populateNodeForVirtualViewId(int virtualViewId, AccessibilityNodeInfoCompat node);

	protected abstract boolean performActionForVirtualViewId(int virtualViewId, int action, Bundle arguments);

	private void updateHoveredVirtualView(int virtualViewId) {
		if (mHoveredVirtualViewId == virtualViewId) {
			return;
		}
		int previous = mHoveredVirtualViewId;
		mHoveredVirtualViewId = virtualViewId;
		if (virtualViewId != INVALID_ID) {
			sendEventForVirtualView(virtualViewId, AccessibilityEvent.TYPE_VIEW_HOVER_ENTER);
		}
		if (previous != INVALID_ID) {
			sendEventForVirtualView(previous, AccessibilityEvent.TYPE_VIEW_HOVER_EXIT);
		}
	}

	private boolean sendEventForVirtualView(int virtualViewId, int eventType) {
		ViewParent parent = mHost.getParent();
		if (!mManager.isEnabled() || parent == null) {
			return false;
		}
		return parent.requestSendAccessibilityEvent(mHost, createEvent(virtualViewId, eventType));
	}

	private AccessibilityEvent createEvent(int virtualViewId, int eventType) {
		AccessibilityEvent event = AccessibilityEvent.obtain(eventType);
		if (virtualViewId == HOST_ID) {
			mHost.onInitializeAccessibilityEvent(event);
			return event;
		}
		event.setEnabled(true);
		event.setClassName(DEFAULT_CLASS_NAME);
		populateEventForVirtualViewId(virtualViewId, event);
		event.setPackageName(mHost.getContext().getPackageName());
		event.setSource(mHost, virtualViewId);
		return event;
	}

	private AccessibilityNodeInfoCompat createNodeForHost() {
		AccessibilityNodeInfoCompat node = AccessibilityNodeInfoCompat.obtain(mHost);
		ViewCompat.onInitializeAccessibilityNodeInfo(mHost, node);
		List<Integer> ids = new ArrayList<Integer>();
		getVisibleVirtualViewIds(ids);
		for (Integer id : ids) {
			node.addChild(mHost, id);
		}
		return node;
	}

	private AccessibilityNodeInfoCompat createNodeForChild(int virtualViewId) {
		AccessibilityNodeInfoCompat node = AccessibilityNodeInfoCompat.obtain();
		node.setEnabled(true);
		node.setFocusable(true);
		node.setClassName(DEFAULT_CLASS_NAME);
		node.setBoundsInParent(UNSET_BOUNDS);

		populateNodeForVirtualViewId(virtualViewId, node);

		node.setPackageName(mHost.getContext().getPackageName());
		node.setSource(mHost, virtualViewId);
		node.setParent(mHost);

		if (mFocusedVirtualViewId == virtualViewId) {
			node.setAccessibilityFocused(true);
			node.addAction(AccessibilityNodeInfoCompat.ACTION_CLEAR_ACCESSIBILITY_FOCUS);
		} else {
			node.setAccessibilityFocused(false);
			node.addAction(AccessibilityNodeInfoCompat.ACTION_ACCESSIBILITY_FOCUS);
		}

		// The subclass may leave the bounds unset; such a node gets empty bounds.
		Rect bounds = new Rect();
		node.getBoundsInParent(bounds);
		if (bounds.equals(UNSET_BOUNDS)) {
			bounds.setEmpty();
			node.setBoundsInParent(bounds);
		}
		int[] location = new int[2];
		mHost.getLocationOnScreen(location);
		Rect screenBounds = new Rect(bounds);
		screenBounds.offset(location[0] - mHost.getScrollX(), location[1] - mHost.getScrollY());
		node.setBoundsInScreen(screenBounds);
		node.setVisibleToUser(!bounds.isEmpty() && mHost.isShown());
		return node;
	}

	private boolean performVirtualViewAction(int virtualViewId, int action, Bundle arguments) {
		switch (action) {
			case AccessibilityNodeInfoCompat.ACTION_ACCESSIBILITY_FOCUS:
				return notifyAccessibilityEvent(virtualViewId);
			case AccessibilityNodeInfoCompat.ACTION_CLEAR_ACCESSIBILITY_FOCUS:
				if (mFocusedVirtualViewId != virtualViewId) {
					return false;
				}
				mFocusedVirtualViewId = INVALID_ID;
				mHost.invalidate();
				sendEventForVirtualView(virtualViewId, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED);
				return true;
			default:
				return performActionForVirtualViewId(virtualViewId, action, arguments);
		}
	}

	private class NodeProvider extends AccessibilityNodeProviderCompat {
		@Override
		public AccessibilityNodeInfoCompat createAccessibilityNodeInfo(int virtualViewId) {
			if (virtualViewId == HOST_ID) {
				return createNodeForHost();
			}
			return createNodeForChild(virtualViewId);
		}

		@Override
		public boolean performAction(int virtualViewId, int action, Bundle arguments) {
			if (virtualViewId == HOST_ID) {
				return ViewCompat.performAccessibilityAction(mHost, action, arguments);
			}
			return performVirtualViewAction(virtualViewId, action, arguments);
		}

		@Override
		public AccessibilityNodeInfoCompat findFocus(int focus) {
			if (focus != AccessibilityNodeInfoCompat.FOCUS_ACCESSIBILITY || mFocusedVirtualViewId == INVALID_ID) {
				return null;
			}
			return createAccessibilityNodeInfo(mFocusedVirtualViewId);
		}
	}
}
