/*
 * Static relay that logs each user notification and forwards it to one registered handler,
 * dropping it when none is set.
 */
package com.talrifen.event;

import android.util.Log;

public final class TalrifenEventManager
{
	private static TalrifenEventHandler eventhandler;

	protected TalrifenEventManager()
	{
	}

	public static void onUserNotify(int nNotifyID, String strMessage)
	{
		Log.d("TalrifenEventManager ", "onUserNotify nNotifyID : " + nNotifyID + " strMessage : " + strMessage);

		TalrifenEventHandler handler = eventhandler;
		if(handler != null)
			handler.onUserNotify(nNotifyID, strMessage);
	}

	public static void setEventhandler(TalrifenEventHandler eventHandler)
	{
		// Null is ignored, so this cannot clear a handler once set.
		if(eventHandler != null)
			eventhandler = eventHandler;
	}

}
