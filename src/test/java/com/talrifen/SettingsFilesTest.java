package com.talrifen;

import static org.junit.Assert.*;

import com.obtalor.ers.pentaone.AppStart;
import com.obtalor.ers.pentaone.ExampleHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The packaged res/xml/talrifen_config.xml and errordefine.xml, as the running app's resource manager read them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFilesTest {

	@Test
	public void resourceManagerReadsPackagedSettings() {
		AppStart.runtime();
		TalrifenResourceManager rm = TalrifenResourceManager.getInstance();

		TalrifenConfig config = rm.getConfig();
		assertTrue(config.enableNotification());
		assertEquals(ExampleHandler.class, config.getNotificationHandler().getClass());
		assertTrue(config.getUpdatorConfig().isForce());

		TalrifenErrorDefinition errors = rm.getErrorDefine();
		assertEquals(1000, errors.getErrorStart());
		assertEquals(2999, errors.getWarningEnd());
		assertEquals("The application could not be started.", errors.getErrorMessages().get(1000L));
	}
}
