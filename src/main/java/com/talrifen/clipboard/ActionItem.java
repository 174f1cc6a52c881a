package com.talrifen.clipboard;

import android.graphics.drawable.Drawable;

/**
 * One entry of a QuickAction popup: an action id with an optional title and icon.
 */
public class ActionItem {
	private final int actionId;
	private final String title;
	private final Drawable icon;

	public ActionItem(int actionId, String title, Drawable icon) {
		this.actionId = actionId;
		this.title = title;
		this.icon = icon;
	}

	public ActionItem(int actionId, String title) {
		this(actionId, title, null);
	}

	public ActionItem(int actionId, Drawable icon) {
		this(actionId, null, icon);
	}

	public int getActionId() {
		return actionId;
	}

	public String getTitle() {
		return title;
	}

	public Drawable getIcon() {
		return icon;
	}

	/**
	 * Items are not sticky: the popup closes after a click.
	 */
	public boolean isSticky() {
		return false;
	}
}
