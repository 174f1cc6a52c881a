package com.talrifen;

import java.util.EventListener;

/**
 * Receives the progress of an update, fired by TalrifenUpdateManager.
 */
public interface TalrifenUpdateStateListener extends EventListener {
	void update(TalrifenUpdateStateEvent event);
}
