package com.talrifen;

import static org.junit.Assert.*;

import com.obtalor.ers.pentaone.ExampleHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J42: the packaged res/xml/talrifen_config.xml and errordefine.xml, as the resource manager reads them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFilesTest {

	@Test
	public void resourceManagerReadsPackagedSettings() {
		TalrifenResourceManager rm = TalrifenResourceManager.createInstance(RuntimeEnvironment.getApplication());

		TalrifenConfig config = rm.getConfig();
		assertTrue(config.enableNotification());
		assertEquals(ExampleHandler.class, config.getNotificationHandler().getClass());
		assertTrue(config.getUpdatorConfig().isForce());
		assertTrue(config.getUpdatorConfig().isCancelable());

		TalrifenErrorDefinition errors = rm.getErrorDefine();
		assertEquals(1000, errors.getErrorStart());
		assertEquals(2999, errors.getWarningEnd());
		assertEquals("The application could not be started.", errors.getErrorMessages().get(1000L));
	}
}
