package com.talrifen.download;

/**
 * Progress and result of the update download run by DownloadAsyncManager.
 */
public interface OnDownloadResultListener
{
	void onStart(int number, int fileCount);

	/**
	 * @param stage "DOWNLOAD" or "DECOMPRESS"
	 */
	void onDownloading(int fileNumber, int rate, int fileCount, int maxCount, String stage);

	void onError(int number, int errCode);

	void onResult(int number);
}
