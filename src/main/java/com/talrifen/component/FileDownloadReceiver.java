/*
 * Reacts to DownloadManager broadcasts for the download that FileDownload queued last and reports
 * the outcome to native code. The constructor copies the FileDownload singleton into a static
 * field, so createInstance must run before this receiver is built; otherwise every broadcast is
 * ignored. Each matching broadcast reads that download's row. Success sends status 0 and failure
 * sends -1, each with the stored URL, while paused, pending and running states are only logged.
 */
package com.talrifen.component;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.util.Log;

import com.talrifen.Native;

public class FileDownloadReceiver extends BroadcastReceiver {

	private static Context context = null;
	private static FileDownload filedownload = null;

	private static final String LOG_TAG = "FileDownloadReceiver";

	public FileDownloadReceiver(Context context) {

		FileDownloadReceiver.context = context;
		filedownload = FileDownload.getInstance();
	}

	private void sendEvent(String status, String strUrl) {

		Native.SendFileUpDownEvent("on_load", status, strUrl);

	}

	@Override
	public void onReceive(Context context, Intent intent) {

		if (FileDownload.getInstance() == null)
			return;

		if (filedownload == null)
			return;

		long lastedid = filedownload.getLastedId();

		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(lastedid);

		long id;

		// A broadcast without the extra gives -1, which also equals lastedId before any enqueue.
		// The query for id -1 then finds no row, and the method returns at the moveToFirst check.
		id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);	
		Log.d(LOG_TAG, "id : " + id + " lastedId : " + lastedid);

		if (id != lastedid) {
			Log.e(LOG_TAG, "id not match");
			return;
		}
		
		Cursor cursor = filedownload.getDownloadManager().query(query);

		if (cursor != null) {
			try {
			if (!cursor.moveToFirst()) {
				Log.e(LOG_TAG, "no row for id : " + lastedid);
				return;
			}

			int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
			int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));

			Log.d(LOG_TAG, "download receive: status : " + status + " reason : " + reason);

			switch (status) {
			case DownloadManager.STATUS_PAUSED:
				Log.d(LOG_TAG, "Download Paused[id: " + lastedid + "], Reason: " + reason);
				break;
			case DownloadManager.STATUS_PENDING:
				Log.d(LOG_TAG, "Download Pending[id: " + lastedid + "], Reason: " + reason);
				break;
			case DownloadManager.STATUS_RUNNING:
				Log.d(LOG_TAG, "Download Running[id: " + lastedid + "], Reason: " + reason);
				break;
			case DownloadManager.STATUS_SUCCESSFUL:

				// The event is sent only when the row's reason is 0; any other reason on a
				// successful row sends nothing.
				if (reason == 0) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						String uri = filedownload.getDownloadManager().getUriForDownloadedFile(lastedid).toString();
						Log.d(LOG_TAG, "Download completed.  uri : " + uri);
					}

					sendEvent("0", filedownload.getUrl());
				}
				break;

			case DownloadManager.STATUS_FAILED:
				String cause = null;
				switch (reason) {
				case DownloadManager.ERROR_CANNOT_RESUME:
					cause = "ERROR_CANNOT_RESUME";
					break;
				case DownloadManager.ERROR_DEVICE_NOT_FOUND:
					cause = "ERROR_DEVICE_NOT_FOUND";
					break;
				case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
					cause = "ERROR_FILE_ALREADY_EXISTS";
					break;
				case DownloadManager.ERROR_FILE_ERROR:
					cause = "ERROR_FILE_ERROR";
					break;
				case DownloadManager.ERROR_HTTP_DATA_ERROR:
					cause = "ERROR_HTTP_DATA_ERROR";
					break;
				case DownloadManager.ERROR_INSUFFICIENT_SPACE:
					cause = "ERROR_INSUFFICIENT_SPACE";
					break;
				case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
					cause = "ERROR_TOO_MANY_REDIRECTS";
					break;
				case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
					cause = "ERROR_UNHANDLED_HTTP_CODE";
					break;
				case DownloadManager.ERROR_UNKNOWN:
					cause = "ERROR_UNKNOWN";
					break;
				// For failed downloads COLUMN_REASON can hold an HTTP status code, which is why
				// 404 is matched here alongside the ERROR_ constants. cause is only logged, and
				// the event carries -1 whatever the reason.
				case 404:
					cause = "ERROR_FIEL_NOT_FOUND";
					break;
				}

				sendEvent("-1", filedownload.getUrl());
				Log.d(LOG_TAG, "Download Failed[id: " + lastedid + "], Reason Errorcode : " + reason + " Errormsg : " + cause);
				break;
			}
			} finally {
				// Runs on every exit from the try, including the early return when no row exists.
				cursor.close();
			}

		}
	}

}
