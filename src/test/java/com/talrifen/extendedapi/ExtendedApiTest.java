package com.talrifen.extendedapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obtalor.ers.pentaone.AppStart;
import com.obtalor.ers.pentaone.R;
import com.obtalor.ers.pentaone.TalrifenActivityExt;
import com.talrifen.TalrifenExAPIVariantArray;
import com.talrifen.TalrifenExtendedAPI;
import com.talrifen.view.TalrifenLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Extended-API objects the engine creates, runs and destroys through TalrifenLayout. */
@RunWith(RobolectricTestRunner.class)
public class ExtendedApiTest {

	/** An extended API of the kind an app supplies: answers at once and again through its callback. */
	public static class Echo extends TalrifenExtendedAPI {
		boolean started, released;

		public Echo(String objectId) {
			super(objectId);
		}

		@Override
		public void init() {
			started = true;
		}

		@Override
		public TalrifenExAPIVariantArray execute(TalrifenExAPIVariantArray in) {
			TalrifenExAPIVariantArray out = new TalrifenExAPIVariantArray();
			out.add("echo " + in.get(0));
			callback(out);
			return out;
		}

		@Override
		public void release() {
			released = true;
		}
	}

	@Test
	public void objectIsCreatedRunAndDestroyed() throws Exception {
		TalrifenActivityExt activity = AppStart.runtime();
		TalrifenLayout layout = activity.findViewById(R.id.talrifen_layout);
		AppStart.mark();
		Echo echo = (Echo) layout.createExtendedAPI("po1", Echo.class.getName(), 55);
		assertTrue(echo.started);
		assertEquals(activity.getFilesDir() + "/TALRIFEN/", echo.getEnvironmentPath("1"));

		TalrifenExAPIVariantArray in = new TalrifenExAPIVariantArray();
		in.add("ping");
		assertEquals("echo ping", layout.execExtendedAPI("po1", in).get(0));
		AppStart.engine("SendExtendedAPIEvent 55 ");

		layout.destroyExtendedAPI("po1");
		assertTrue(echo.released);
		assertNull(layout.execExtendedAPI("po1", in));
	}

	@Test
	public void unknownClassGivesNull() throws Exception {
		TalrifenLayout layout = AppStart.runtime().findViewById(R.id.talrifen_layout);
		assertNull(layout.createExtendedAPI("po2", "no.such.Class", 56));
	}
}
