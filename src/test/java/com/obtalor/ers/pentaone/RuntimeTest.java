package com.obtalor.ers.pentaone;

import static org.junit.Assert.*;

import com.talrifen.util.ResourceUtils;
import com.talrifen.view.TalrifenLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** The runtime screen and the engine's life cycle, as the engine stand-in reports it. */
@RunWith(RobolectricTestRunner.class)
public class RuntimeTest {

	@Test
	public void engineComesUpInOrderAndFollowsTheActivity() {
		ActivityController<TalrifenActivityExt> controller = AppStart.runtimeController();
		List<String> engine = AppStart.engine();
		int startup = engine.indexOf("nativeStartupPlatform false");
		int initialize = indexOf(engine, "nativeInitializeApplication -K \"PentaOne\" -S \"file://");
		int load = engine.indexOf("nativeLoadApplication");
		assertTrue(engine.toString(), 0 <= startup && startup < initialize && initialize < load);
		assertTrue(engine.get(initialize).endsWith("-PJ \"" + AppStart.server().url() + "\" -THR 3"));
		TalrifenLayout layout = controller.get().findViewById(ResourceUtils.getInstance().getResourceID(4, "id"));
		for (int i = 0; i < layout.getChildCount(); i++) {
			assertFalse(layout.getChildAt(i) instanceof TalrifenLayout.SplashHandler);
		}

		AppStart.mark();
		controller.pause().resume();
		AppStart.idle();
		assertEquals("pausePlatform", AppStart.engine().get(0));
		assertTrue(AppStart.engine().contains("resumePlatform"));
		assertTrue(AppStart.engine().contains("SendTalrifenEvent _callscript"
				+ " (function() { talrifen.getApplication().mainframe.childframe.form.fn_AppOnResume(); })(); "));

		AppStart.mark();
		controller.pause().stop().destroy();
		AppStart.engine("nativeExit");
		assertEquals(List.of("nativeReleasePlatform", "nativeShutdownPlatform", "nativeExit"),
				AppStart.engine().subList(AppStart.engine().indexOf("nativeReleasePlatform"), AppStart.engine().size()));
	}

	private static int indexOf(List<String> lines, String prefix) {
		for (int i = 0; i < lines.size(); i++) {
			if (lines.get(i).startsWith(prefix)) {
				return i;
			}
		}
		return -1;
	}
}
