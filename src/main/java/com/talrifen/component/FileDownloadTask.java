/*
 * Downloads a file with an HTTP POST and saves it in the public Downloads folder, showing its own
 * notification while it runs. Constructing the object starts a DownloadingTask. onPreExecute
 * builds the notification, and doInBackground sends postdata, names the file from
 * Content-Disposition and copies the response body to disk. onPostExecute then either hides the
 * notification and registers the file with DownloadManager, or marks the download failed. The fos
 * field doubles as the success flag: it stays non-null only when the copy finished without an
 * exception.
 */
package com.talrifen.component;

import android.app.DownloadManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.SystemClock;
import android.webkit.MimeTypeMap;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.talrifen.util.FileUtils;
import com.talrifen.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class FileDownloadTask {

	private static final String TAG = "FileDownloadTask";
	private Context context;
	private String downloadUrl = "", postdata = "";
	private DownloadFile downloadFile;
	private DownloadNotification notification;

	public FileDownloadTask(Context context, String downloadUrl, String postdata) {
		this.context = context;
		this.downloadUrl = downloadUrl;
		this.postdata = postdata;

		// AsyncTask.execute must be called on the main thread, so this constructor must be as
		// well.
		new DownloadingTask().execute();
	}

	private class DownloadFile {

		private File file;

		public DownloadFile(String fileName) {
			// A file with the same name is replaced, because the FileOutputStream opened on it
			// truncates it.
			file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);
		}

		public String getAbsolutePath() {
			return file.getAbsolutePath();
		}

		public File getFile() {
			return file;
		}

		public String getMimeType() {
			String extension = MimeTypeMap.getFileExtensionFromUrl(file.getAbsolutePath());
			return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		}

		public String getName() {
			return file.getName();
		}

		public long getSize() {
			return file.isFile() ? file.length() : 0;
		}
	}

	private class DownloadingTask extends AsyncTask<Void, Void, Void> {

		FileOutputStream fos = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			notification = new DownloadNotification();
		}

		@Override
		protected Void doInBackground(Void... voids) {
			HttpURLConnection connection = null;
			InputStream inputStream = null;
			try {
				URL url = new URL(downloadUrl);
				connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("POST");
				connection.setDoInput(true);
				connection.setDoOutput(true);

				// Send post parameter
				OutputStream os = connection.getOutputStream();
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
				writer.write(postdata);
				writer.flush();
				writer.close();
				os.close();

				// A non-200 status is only logged. For 4xx and 5xx responses getInputStream throws
				// below, and the catch path reports the failure.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					Log.e(TAG, "Server returned HTTP " + connection.getResponseCode() + " "
							+ connection.getResponseMessage());
				}

				downloadFile = new DownloadFile(getDownloadFileName(connection));
				// First display of the notification: the file name as title, with the
				// indeterminate bar set in the constructor.
				notification.update(downloadFile.getName(), null, false);

				fos = new FileOutputStream(downloadFile.getFile());
				inputStream = connection.getInputStream();

				byte[] buffer = new byte[1024];
				int len = 0;

				while ((len = inputStream.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
				}

				// fos is closed but not cleared, so onPostExecute reads it as success.
				fos.close();
				inputStream.close();

			} catch (final Exception e) {
				e.printStackTrace();
				FileUtils.closeQuietly(fos);
				FileUtils.closeQuietly(inputStream);
				if (connection != null) {
					connection.disconnect();
				}
				// Clearing fos makes onPostExecute report failure as well, repeating the same
				// failed notification.
				fos = null;
				Log.e(TAG, "Download Error Exception " + e.getMessage());
				notification.update("Download Failed", null, true);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				if (fos != null) {
					Log.v(TAG, "Download Completed");
					notification.hide();
					completeDownload();
				} else {
					Log.e(TAG, "Download Failed");
					notification.update("Download Failed", null, true);
				}
			} catch (Exception e) {
				e.printStackTrace();

				Log.e(TAG, "Download Failed with Exception - " + e.getLocalizedMessage());
				notification.update("Download Failed", null, true);
			}

			super.onPostExecute(result);
		}
	}

	private class DownloadNotification {

		private int notificationId = makeNotificationId();
		private NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(context).setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle("").setContentText("").setPriority(NotificationCompat.PRIORITY_DEFAULT);

		public DownloadNotification() {
			notifyBuilder.setProgress(100, 0, true);
		}

		private int makeNotificationId() {
			// Uses uptime in milliseconds cast to int, so tasks started at different moments
			// usually get separate notifications.
			return (int) SystemClock.uptimeMillis();
		}

		public void hide() {
			NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
			notificationManager.cancel(notificationId);
		}

		public void show() {
			NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
			notificationManager.notify(notificationId, notifyBuilder.build());
		}

		/**
		 * A null title or text keeps the previous value. done switches to the finished icon and a
		 * full, determinate bar. The context parameter is the notification text and shadows the
		 * outer Context. Each call reposts under the same id, replacing the notification already
		 * shown.
		 */
		public void update(String title, String context, boolean done) {
			if (title != null) {
				notifyBuilder.setContentTitle(title);
			}

			if (context != null) {
				notifyBuilder.setContentText(context);
			}

			if (done) {
				notifyBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
				notifyBuilder.setProgress(100, 100, false);
			}

			show();
		}
	}

	private String getDownloadFileName(HttpURLConnection connection) {
		String fileName = "unknown";
		Map<String, List<String>> headerMap = connection.getHeaderFields();

		if (headerMap.get("Content-Disposition") != null) {
			// The header's value list is turned into text with its brackets. So [attachment;
			// filename="a.pdf"] splits at = into a second part "a.pdf"], and removing the quotes
			// and ] leaves a.pdf.
			String disposition = headerMap.get("Content-Disposition").toString();
			if (disposition != null) {
				// extracts file name from header field
				if (disposition.indexOf("=") != -1) {
					String[] nameArr = disposition.split("=");
					fileName = nameArr[1].replaceAll("\"", "").replaceAll("]", "");
				}
			}
		}

		// Keeps only the last path component, so ../x.pdf is saved as x.pdf. An empty name, . or
		// .. falls back to unknown.
		String baseName = new File(fileName).getName();
		if (baseName.isEmpty() || baseName.equals(".") || baseName.equals("..")) {
			return "unknown";
		}

		return baseName;
	}

	/**
	 * Adds the finished file to DownloadManager with a system notification, using the name as both
	 * title and description. mimeType is application/octet-stream when the extension is unknown.
	 */
	private void completeDownload() {
		String name = downloadFile.getName();
		String description = downloadFile.getName();
		String mimeType = downloadFile.getMimeType() != null ? downloadFile.getMimeType() : "application/octet-stream";
		String path = downloadFile.getAbsolutePath();
		long length = downloadFile.getSize();
		boolean showNotification = true;

		DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		// The false argument keeps the media scanner from scanning the file.
		downloadManager.addCompletedDownload(name, description, false, mimeType, path, length, showNotification);
	}
}
