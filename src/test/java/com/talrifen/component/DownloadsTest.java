package com.talrifen.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import com.obtalor.ers.pentaone.AppStart;
import com.obtalor.ers.pentaone.TalrifenActivityExt;
import com.talrifen.TalrifenAppHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;

/** The engine's downloads (DownloadManager and POST) and the upload file picker, through TalrifenAppHelper. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

	@Test
	public void downloadResultArrivesAfterPauseAndResume() {
		ActivityController<TalrifenActivityExt> runtime = AppStart.runtimeController();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		runtime.pause().resume();
		String url = AppStart.server().url() + "app.zip";
		AppStart.mark();
		TalrifenAppHelper.getInstance().fileUpDownload(url, null);
		DownloadManager manager = FileDownload.getInstance().getDownloadManager();
		long id = FileDownload.getInstance().getLastedId();
		DownloadManager.Request request = shadowOf(manager).getRequest(id);
		assertEquals(Uri.parse(url), shadowOf(request).getUri());
		assertEquals("app.zip", shadowOf(request).getTitle().toString());

		shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		runtime.get().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		AppStart.engine("SendFileUpDownEvent on_load 0 " + url);
	}

	@Test
	public void postDownloadIsAddedToTheDownloads() throws Exception {
		AppStart.runtime();
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
		assertEquals("month=2024-03", post("Content-Disposition: attachment; filename=\"report.pdf\"\r\n"));
		File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "report.pdf");
		assertEquals(3, saved.length());
	}

	@Test
	public void postDownloadOfNoNameIsAddedToo() throws Exception {
		AppStart.runtime();
		post("");
		assertEquals(3, new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "unknown").length());
	}

	/** Posts month=2024-03 through the engine's download to a server that answers with the header lines and 3 bytes; returns the body it got. */
	private static String post(String headers) throws Exception {
		Context context = TalrifenAppHelper.getInstance().getContext();
		// a server that answers one POST (raw, to send the header's name as servers do)
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		FutureTask<String> posted = new FutureTask<>(() -> {
			try (Socket socket = server.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				int length = 0;
				for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
					if (line.toLowerCase().startsWith("content-length:")) {
						length = Integer.parseInt(line.substring(15).trim());
					}
				}
				char[] body = new char[length];
				in.read(body);
				socket.getOutputStream().write(("HTTP/1.1 200 OK\r\n" + headers
						+ "Content-Length: 3\r\nConnection: close\r\n\r\nPDF").getBytes(StandardCharsets.UTF_8));
				return new String(body);
			}
		});
		new Thread(posted).start();
		try {
			TalrifenAppHelper.getInstance().fileUpDownload("http://127.0.0.1:" + server.getLocalPort() + "/report", "month=2024-03");
			ShadowDownloadManager downloads = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
			AppStart.waitFor(() -> downloads.getCompletedDownloadsCount() == 1, "the completed download");
		} finally {
			server.close();
		}
		return posted.get();
	}

	@Test
	public void chosenFileIsReportedToTheEngine() throws Exception {
		TalrifenActivityExt activity = AppStart.runtime();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		File file = new File(activity.getFilesDir(), "photo.jpg");
		Files.write(file.toPath(), new byte[] {1, 2, 3});
		AppStart.mark();
		TalrifenAppHelper.getInstance().findClick(false);
		AppStart.idle();
		ShadowActivity.IntentForResult chooser = shadowOf(activity).peekNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		String line = AppStart.engine("SendTalrifenEvent _file_changed ");
		assertTrue(line, line.endsWith("photo.jpg photo.jpg"));
		AppStart.engine("GetMimeType image/jpeg");
	}
}
