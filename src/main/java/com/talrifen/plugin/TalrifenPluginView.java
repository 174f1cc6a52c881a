package com.talrifen.plugin;

import com.talrifen.util.ImageDescription;

/**
 * Operations a plugin view provides. The methods that throw TalrifenPluginException are the ones
 * TalrifenPluginUtils wraps. It calls them either on the caller's thread or on the UI thread
 * through PluginTask.
 */
public abstract interface TalrifenPluginView extends TalrifenIPlugin
{
	public abstract void beginBitmapDrawing() throws TalrifenPluginException;

	public abstract String callMethod(String methodName, String parameters) throws TalrifenPluginException;

	public abstract void endBitmapDrawing() throws TalrifenPluginException;

	public abstract ImageDescription getBitmap() throws TalrifenPluginException;

	public abstract long getHandle();

	public abstract long getParentHandle();

	public abstract String getProperty(String name) throws TalrifenPluginException;

	public abstract void hide() throws TalrifenPluginException;

	public abstract void init();

	public abstract boolean isVisible() throws TalrifenPluginException;

	public abstract void release();

	public abstract void setEnable(boolean enable) throws TalrifenPluginException;

	public abstract void setHandle(long handle, long parentHandle);

	public abstract void setObjectId(String objectId);

	public abstract void setPluginName(String pluginName);

	public abstract void setProperty(String name, String value) throws TalrifenPluginException;

	public abstract void setVisible(boolean visible) throws TalrifenPluginException;

	public abstract void show() throws TalrifenPluginException;

	public abstract void updatePosition() throws TalrifenPluginException;
}
