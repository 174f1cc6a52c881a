package com.talrifen.view;

import android.graphics.Rect;
import android.view.MotionEvent;

/**
 * A native engine window shown by a view: its handle, focus, clipboard and IME actions, size,
 * and the map queries the engine makes on it.
 */
public interface TalrifenWindow
{
	long getHandle();

	void setup(long handle, long parentHandle);

	void setFocus(boolean focus, MotionEvent event);

	void setAccessibilityFocus(boolean focus);

	void childToParentNotify(boolean source, MotionEvent event, long childHandle);

	void clipboardAction(int command, long handle);

	void imeAction(int type, int keyCode, long data);

	void resize(Rect rect) throws TalrifenWindowException;

	int[] getCenterLocation() throws TalrifenWindowException;

	void setCenterLocation(int x, int y) throws TalrifenWindowException;

	int getMapViewMode() throws TalrifenWindowException;

	int getMapZoomLevel() throws TalrifenWindowException;

	boolean isMapShowCompass() throws TalrifenWindowException;

	boolean isMapShowNavigator() throws TalrifenWindowException;

	boolean isMapShowZoom() throws TalrifenWindowException;
}
