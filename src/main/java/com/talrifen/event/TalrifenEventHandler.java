package com.talrifen.event;

/**
 * Receives the engine's user notifications passed on by TalrifenEventManager.
 */
public interface TalrifenEventHandler
{
	void onUserNotify(int nNotifyID, String strMessage);
}
