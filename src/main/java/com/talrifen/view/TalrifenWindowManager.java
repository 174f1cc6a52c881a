/*
 * Tracks the native windows and which of them holds input focus and accessibility focus, using
 * handle 0 to mean none. It is a process-wide instance that createInstance replaces and
 * getInstance returns, which is null until the first create.
 */
package com.talrifen.view;

import android.view.MotionEvent;

import java.util.ArrayList;

public class TalrifenWindowManager
{

	private static TalrifenWindowManager INSTANCE;
	private ArrayList<TalrifenWindow> windowList;
	private long lastFocusedWindowHandle;

	private static final String LOG_TAG = "TalrifenWindowManager";
	private long lastAccessibilityFocusedHandle;

	public TalrifenWindowManager()
	{
		windowList = new ArrayList<TalrifenWindow>();
		lastFocusedWindowHandle = 0;
		lastAccessibilityFocusedHandle = 0;
	}

	public synchronized static TalrifenWindowManager createInstance()
	{
		INSTANCE = new TalrifenWindowManager();
		return INSTANCE;
	}

	public synchronized static TalrifenWindowManager getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Clears focus on the first window that matches the handle. It does not change
	 * lastFocusedWindowHandle.
	 */
	private void removeFocus(long handle)
	{
		for (TalrifenWindow w : windowList)
		{
			if (w.getHandle() == handle)
			{
				w.setFocus(false, null);
				break;
			}
		}
	}

	public void addWindow(TalrifenWindow window)
	{
		windowList.add(window);
	}

	/**
	 * Returns the window matching the last focused handle. When no window has been focused yet,
	 * the first listed window is given focus and returned. An empty list gives null.
	 */
	public TalrifenWindow getFocusedWindow()
	{
		for (TalrifenWindow w : windowList)
		{
			if (w.getHandle() == lastFocusedWindowHandle)
			{
				return w;
			}
			else
			{
				if (lastFocusedWindowHandle == 0)
				{
					updateFocus(w, null);
					return w;
				}
			}
		}
		return null;
	}

	public TalrifenWindow getWindow(long handle)
	{
		for (TalrifenWindow w : windowList)
		{
			if (w.getHandle() == handle)
			{
				return w;
			}
		}
		return null;
	}

	public ArrayList<TalrifenWindow> getWindows()
	{
		return windowList;
	}

	public void removeWindow(long handle)
	{
		for (TalrifenWindow w : windowList)
		{
			// The break ends iteration right after the removal, so the for-each loop never
			// continues over the modified list.
			if (w.getHandle() == handle)
			{
				windowList.remove(w);
				break;
			}
		}
	}

	public void requestAccessibilityFocus(long handle)
	{
		if(handle != lastAccessibilityFocusedHandle)
		{

			TalrifenWindow nw = getWindow(lastAccessibilityFocusedHandle);
			if (nw!=null) nw.setAccessibilityFocus(false);

			nw = getWindow(handle);
			if (nw!=null) nw.setAccessibilityFocus(true);

			lastAccessibilityFocusedHandle = handle;
		}
	}

	public void updateFocus(TalrifenWindow window, MotionEvent e)
	{
		if (lastFocusedWindowHandle != 0)
		{
			if (lastFocusedWindowHandle == window.getHandle())
			{
				return;
			}
			removeFocus(lastFocusedWindowHandle);
		}
		window.setFocus(true, e);
		lastFocusedWindowHandle = window.getHandle();
	}
}
