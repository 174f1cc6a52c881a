package com.obtalor.ers.pentaone.utils;

import android.content.Context;
import android.media.MediaScannerConnection;

/**
 * Asks the media scanner to look at one path, so MediaStore adds a new file or drops a deleted
 * one.
 */
public class MediaScanner {

	private static final String TAG = MediaScanner.class.getName();

	private final Context context;

	private MediaScanner(Context context) {
		this.context = context.getApplicationContext();
	}

	public static MediaScanner newInstance(Context context) {
		return new MediaScanner(context);
	}

	public void mediaScanning(String path) {
		MediaScannerConnection.scanFile(context, new String[] { path }, null,
				(scannedPath, uri) -> LogUtil.d(TAG, "###scan completed : " + scannedPath + " -> " + uri));
	}
}
