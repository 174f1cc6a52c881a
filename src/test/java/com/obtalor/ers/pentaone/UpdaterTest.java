package com.obtalor.ers.pentaone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import com.talrifen.TalrifenConfig;
import com.talrifen.TalrifenResourceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The updater, MainActivity, against the server stand-in; and the update settings and errors it rests on. */
@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {

	@Test
	public void updaterUnpacksArchiveAndStartsRuntime() throws IOException {
		IntroActivity intro = AppStart.launch();
		AppStart.answerPermissions(intro, true);
		MainActivity main = AppStart.next(intro, MainActivity.class).get();
		TalrifenActivityExt runtime = AppStart.next(main, TalrifenActivityExt.class).get();

		File appPath = new File(main.getFilesDir(), "TALRIFEN");
		assertTrue(new File(appPath, "index.html").isFile());
		assertTrue(Files.readString(new File(appPath, "ArchiveInfo.xml").toPath()).contains("file=\"app.zip\""));
		Bundle extras = runtime.getIntent().getExtras();
		assertEquals(AppStart.server().url() + "start_android.json", extras.getString("BootstrapURL"));
		assertEquals(AppStart.server().url(), extras.getString("ProjectURL"));
		assertTrue(main.isFinishing());
		assertFalse(((BaseApplication) main.getApplication()).getUserToken().isEmpty());
	}

	@Test
	public void serverDownShowsLoadingFail() throws IOException {
		IntroActivity intro = AppStart.launch();
		AppStart.answerPermissions(intro, true);
		try (ServerSocket closed = new ServerSocket(0)) {
			BaseApplication.serverUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/";
		}
		MainActivity main = AppStart.next(intro, MainActivity.class).get();

		AppStart.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, "the failure dialog");
		assertEquals(main.getString(R.string.loadingFail), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void resourceIndexReadsBack() throws Exception {
		TalrifenResourceManager rm = TalrifenResourceManager.createInstance(RuntimeEnvironment.getApplication());
		TalrifenResourceManager.Resource index = rm.newResource();
		index.newAppResourceFile("app.zip", "form/Main.xfdl.js", "Main.xfdl");
		index.newThemeResourceFile("app.zip", "_resource_/_theme_/blue/a.png", 12);
		File file = new File(rm.getAppPath(), "ResourceInfo.xml");
		file.getParentFile().mkdirs();
		index.writeTo(file);

		TalrifenResourceManager.Resource read = rm.parseResource(file);
		assertTrue(read.getAppFiles().get("app.zip").containsKey("form/Main.xfdl.js"));
		assertEquals(1, read.getThemeFiles().size());
	}

	@Test
	public void restartTrueTurnsRestartOn() throws Exception {
		TalrifenConfig config = new TalrifenConfig();
		config.load(new ByteArrayInputStream("<config><updator restart=\"true\"/></config>".getBytes(StandardCharsets.UTF_8)));
		assertTrue(config.getUpdatorConfig().isRestart());
	}
}
