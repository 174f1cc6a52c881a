/*
 * Wraps native calls that inspect a tree of engine elements addressed by long handles, and adds
 * Java helpers on top of them. The short node-type constants are bit patterns; the helpers test
 * them with masks and turn an exact value into a display name. getAccessibilityNodes and
 * getAccessibilityChildNodes walk the tree through the native getMainNodes and getChildNodes
 * calls. They collect every node whose type has the control bit set. The remaining helpers fill in
 * a default argument and forward to the native overloads.
 */
package com.talrifen.util;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public final class TalrifenElementUtils
{
    /**
     * BASE and FILTER_NONE are both 0, and CONTAINER and FILTER_CONTAINER are both 0x1000, so a
     * switch can list only one constant from each pair.
     */
    public static final short SGNODETYPE_BASE = 0x0000;
    public static final short SGNODETYPE_FILTER_NONE = 0x0000;
    public static final short SGNODETYPE_IMAGE = 0x0002;
    public static final short SGNODETYPE_INPUT = 0x0004;
    public static final short SGNODETYPE_TEXT = 0x0008;
    public static final short SGNODETYPE_FRAME = 0x0101;
    public static final short SGNODETYPE_CANVAS = 0x0020;
    public static final short SGNODETYPE_WRAPPER = 0x0040;
    public static final short SGNODETYPE_CONTROL = 0x1001;
    /**
     * Mask for the lowest bit. CONTROL (0x1001), TABLECONTROL (0x3001), TABLECELL (0x5001) and
     * FRAME (0x0101) all carry it; IMAGE, INPUT, TEXT, CANVAS, WRAPPER and the container types do
     * not.
     */
    public static final short SGNODETYPE_FILTER_CONTROL = 0x0001;
    public static final short SGNODETYPE_TABLECONTROL = 0x3001;
    public static final short SGNODETYPE_TABLECELL = 0x5001;
    public static final short SGNODETYPE_CONTAINER = 0x1000;
    public static final short SGNODETYPE_FILTER_CONTAINER = 0x1000;
    public static final short SGNODETYPE_SCROLLABLECONTAINER = 0x1010;
    /**
     * Mask for bit 0x0010, which SCROLLABLECONTAINER (0x1010) carries and CONTAINER (0x1000)
     * lacks.
     */
    public static final short SGNODETYPE_FILTER_SCROLLABLE = 0x0010;
    
    public static final String SGNODETYPE_BASE_NAME = new String("Base");
    public static final String SGNODETYPE_CONTROL_NAME = new String("Control");
    public static final String SGNODETYPE_TABLECONTROL_NAME = new String("TableControl");
    public static final String SGNODETYPE_TABLECELL_NAME = new String("TableCell");
    public static final String SGNODETYPE_IMAGE_NAME = new String("Image");
    public static final String SGNODETYPE_INPUT_NAME = new String("Input");
    public static final String SGNODETYPE_TEXT_NAME = new String("Text");
    public static final String SGNODETYPE_FRAME_NAME = new String("Frame");
    public static final String SGNODETYPE_CONTAINER_NAME = new String("Container");
    public static final String SGNODETYPE_SCROLLABLECONTAINER_NAME = new String("ScrollableContainer");
    public static final String SGNODETYPE_CANVAS_NAME = new String("Canvas");
    public static final String SGNODETYPE_WRAPPER_NAME = new String("Wrapper");
    
	private static final String LOG_TAG = "TalrifenElementUtils";

	public native static boolean canScrollHorizontally(long handle, int direction, boolean needScroll);

	public native static boolean canScrollVertically(long handle, int direction, boolean needScroll);
    
	public native static Bitmap copyWindowBitmap(long handle, Bitmap bitmap);
    
	public static List<Long> getAccessibilityChildNodes(long handle)
	{
		List<Long> handleList = new ArrayList<Long>();
		return getAccessibilityChildNodes(handle, handleList);
	}
	/**
	 * Walks depth-first in pre-order: each child is tested and added before its own descendants
	 * are visited, so a parent always comes before its children in handleList. The list is filled
	 * in place and returned. A null child list ends that branch, and the recursion depth follows
	 * the tree depth.
	 */
	public static List<Long> getAccessibilityChildNodes(long handle, List<Long> handleList)
	{
		List<Long> childHandles = getChildNodes(handle, SGNODETYPE_BASE);
		if (childHandles == null)
			return handleList;
		
		for (int i = 0; i < childHandles.size(); i++)
		{
			Long childHandle = childHandles.get(i);
			// Masking keeps only the control bit. FRAME gives 0x0101 & 0x0001 = 0x0001 and is
			// added. IMAGE gives 0x0002 & 0x0001 = 0 and is only descended into.
			if ((getNodeType(childHandle) & TalrifenElementUtils.SGNODETYPE_FILTER_CONTROL) == TalrifenElementUtils.SGNODETYPE_FILTER_CONTROL)
				handleList.add(childHandle);

			getAccessibilityChildNodes(childHandle, handleList);
		}
		
		return handleList;
	}

	public static List<Long> getAccessibilityNodes(long handle)
	{
		List<Long> handleList = new ArrayList<Long>();
		return getAccessibilityNodes(handle, handleList);
	}
	/**
	 * Same walk as getAccessibilityChildNodes, but the starting set comes from getMainNodes
	 * instead of getChildNodes. Each main node is filtered the same way, and its subtree is then
	 * added after it.
	 */
	public static List<Long> getAccessibilityNodes(long handle, List<Long> handleList)
	{
		List<Long> mainNodeHandles = getMainNodes(handle, SGNODETYPE_BASE);
		if (mainNodeHandles == null)
			return handleList;
		
		for (int i = 0; i < mainNodeHandles.size(); i++)
		{
			Long mainNode = mainNodeHandles.get(i);
			if ((getNodeType(mainNode) & TalrifenElementUtils.SGNODETYPE_FILTER_CONTROL) == TalrifenElementUtils.SGNODETYPE_FILTER_CONTROL)
				handleList.add(mainNode);
			
			getAccessibilityChildNodes(mainNode, handleList);
		}
		
		return handleList;
	}
	
	public native static int getAccessibilityStat(long handle);
    
	public native static Rect getBoundRect(long handle);
    
	public native static List<Long> getChildNodes(long handle, short nodeType);
	
	public native static Point getClientOffset(long handle);

	public native static Rect getClientRect(long handle);
	
	public native static Rect getClippedRectByParent(long handle);

	public native static String getElementId(long handle);

	public native static long getFocusedElementHandle(long handle);
	
	public native static List<Long> getMainNodes(long handle, short nodeType);

	public native static double getNativeWindowScaleX();
	
	public native static double getNativeWindowScaleY();

	public native static short getNodeType(long handle);
	
	public static String getNodeTypeName(long handle)
	{
		short nodeType = getNodeType(handle);
		return getNodeTypeName(nodeType);
	}
	/**
	 * Matches exact values only, so a combined or mask value falls to "Unknown". For example,
	 * FILTER_CONTROL (0x0001) and FILTER_SCROLLABLE (0x0010) give "Unknown", while FILTER_NONE
	 * gives "Base" because it equals BASE.
	 */
	public static String getNodeTypeName(short nodeType)
	{
		switch (nodeType)
		{
		case SGNODETYPE_BASE:
			return SGNODETYPE_BASE_NAME;

		case SGNODETYPE_CONTROL:
			return SGNODETYPE_CONTROL_NAME;

		case SGNODETYPE_TABLECONTROL:
			return SGNODETYPE_TABLECONTROL_NAME;

		case SGNODETYPE_TABLECELL:
			return SGNODETYPE_TABLECELL_NAME;
			
		case SGNODETYPE_IMAGE:
			return SGNODETYPE_IMAGE_NAME;
			
		case SGNODETYPE_INPUT:
			return SGNODETYPE_INPUT_NAME;

		case SGNODETYPE_TEXT:
			return SGNODETYPE_TEXT_NAME;

		case SGNODETYPE_FRAME:
			return SGNODETYPE_FRAME_NAME;

		case SGNODETYPE_CONTAINER:
			return SGNODETYPE_CONTAINER_NAME;

		case SGNODETYPE_CANVAS:
			return SGNODETYPE_CANVAS_NAME;

		case SGNODETYPE_WRAPPER:
			return SGNODETYPE_WRAPPER_NAME;
			
		case SGNODETYPE_SCROLLABLECONTAINER:
			return SGNODETYPE_SCROLLABLECONTAINER_NAME;
			
		default:
			// A new String is built on each call, so compare the result with equals rather than
			// ==.
			return new String("Unknown");
		}
	}
	
	public native static long getParentNode(long handle, short nodeType);
	
	public static Rect getRealBoundRect(long handle)
	{
		// Passes false for needCaptureRect.
		return getRealBoundRect(handle, false);
	}
	public native static Rect getRealBoundRect(long handle, boolean needCaptureRect);
	
	public native static Rect getRect(long handle);

	public native static int getScale(long handle);

	public native static double getScaleX();
	
	public native static double getScaleY();

	public native static Point getScrollOffset(long handle);

	public native static double getTargetScale();
		
	public static Rect getUpdateBoundRect(long handle)
	{
		return getRealBoundRect(handle);
	}
	public native static Rect getUpdateBoundRect(long handle, boolean needCaptureRect);
	
	public native static double getViewportInitScale(long handle);
	
	public native static double getViewportMaximumScale(long handle);
	
	public native static double getViewportMinimumScale(long handle);
	
	public native static boolean getViewportUserScalable(long handle);
    
	public native static Point getWindowBitmapSize(long handle);

	public native static long hitTest(long handle, long handleWrapper, Point point);
	
	public static long hitTest(long handle, Point point)
	{
		// Passes 0 as the wrapper handle.
		return hitTest(handle, 0, point);
	}

	public native static long hitTestByControl(long handle, long handleWrapper, Point point);
	
	public static long hitTestChild(long handle, Point point)
	{
		// Passes 0 as the z-order.
		return hitTestChild(handle, point, 0);
	}

	public native static long hitTestChild(long handle, Point point, int zorder);

	public native static boolean isEnable(long handle);
	
	public native static boolean isRealVisible(long handle);
	
	public native static boolean isVisible(long handle);
	
	public native static long nativeGetWrapperHandleFromControlNode(long handle);	
}
