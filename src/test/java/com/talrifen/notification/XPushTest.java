package com.talrifen.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obtalor.ers.pentaone.AppStart;
import com.obtalor.ers.pentaone.R;
import com.obtalor.ers.pentaone.TalrifenActivityExt;
import com.talrifen.view.TalrifenLayout;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The engine's push handles and topics, and the runtime's pause and resume of them. */
@RunWith(RobolectricTestRunner.class)
public class XPushTest {

	@Test
	public void handlesAreKeptAndReconnectedOnResume() {
		ActivityController<TalrifenActivityExt> runtime = AppStart.runtimeController();
		TalrifenLayout layout = runtime.get().findViewById(R.id.talrifen_layout);
		layout.SetHandlerToXPushNative(7);
		layout.SetConnectToXPushNative(7, "eng01", "secret");
		layout.SetAddfToXPushNative(7, "order", "R100");
		layout.SetAddfToXPushNative(7, "order", "R200");
		layout.SetDelfTpXPushNative(7, "order", "R200");
		XPushTopicInfo info = XPushHandler.getInstance().getHandlerList().get(0);
		assertEquals("eng01", info.getId());
		assertEquals(Collections.singleton("R100"), info.messageTypeMap.get("order"));

		AppStart.mark();
		runtime.pause();
		AppStart.engine("XPushNativeIsConnected 7");
		AppStart.mark();
		runtime.resume();
		AppStart.engine("XPushNativeConnect 7 eng01 secret");

		layout.SetDisconnectToXPushNative(7);
		assertTrue(info.messageTypeMap.isEmpty());
		layout.SetDeleteHandlerToXPushNative(7);
		assertTrue(XPushHandler.getInstance().getHandlerList().isEmpty());
	}
}
