package com.talrifen.deviceAPI;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;

/** sendCall places the call (ACTION_CALL) or opens the dialer (ACTION_DIAL). */
public class CallTest extends DeviceApiTest {

	@Test
	public void sendCallPlacesOrDials() throws Exception {
		exec("c1", "Call", "constructor", "{}");
		exec("c1", "Call", "sendCall", "{\"telNo\":\"02-123#4\",\"bAuto\":true}");
		assertEquals("tel:" + Uri.encode("02-123#4"), started(Intent.ACTION_CALL).getDataString());

		exec("c1", "Call", "sendCall", "{\"telNo\":\"0212\",\"bAuto\":false}");
		assertEquals("tel:0212", started(Intent.ACTION_DIAL).getDataString());
	}
}
