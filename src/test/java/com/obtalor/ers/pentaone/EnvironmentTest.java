package com.obtalor.ers.pentaone;

import static org.junit.Assert.*;

import android.content.pm.ActivityInfo;
import android.os.Environment;

import com.talrifen.TalrifenAppHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

/** The environment callbacks the engine calls on TalrifenAppHelper. */
@RunWith(RobolectricTestRunner.class)
public class EnvironmentTest {

	@Test
	public void callbacksAnswerFromTheDeviceAndReachTheEngine() throws Exception {
		TalrifenActivityExt runtime = AppStart.runtime();
		TalrifenAppHelper helper = TalrifenAppHelper.getInstance();

		assertEquals(runtime.getFilesDir().getPath(), call(helper, "getFilesPath"));
		assertEquals(35, call(helper, "getApiLevel"));
		assertEquals(runtime.getString(R.string.LoadingPleaseWait), helper.getResource(3, "string"));

		call(helper, "setOrientation", 3);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, runtime.getRequestedOrientation());

		AppStart.mark();
		call(helper, "getSDCardPath");
		AppStart.idle();
		assertTrue(AppStart.engine().contains("GetSDcardPath " + Environment.getExternalStorageDirectory().getAbsolutePath()));
	}

	/** Calls a callback as the engine does, through JNI's reflection-like access. */
	private static Object call(Object target, String name, Object... args) throws Exception {
		for (Method method : target.getClass().getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				method.setAccessible(true);
				return method.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}
}
