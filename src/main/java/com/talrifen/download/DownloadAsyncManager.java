/*
 * Runs an update manager's install or update on an AsyncTask background thread and relays
 * per-resource progress to an OnDownloadResultListener on the UI thread. The constructor reads the
 * outdated-resource total and starts the task, so onPreExecute reports the start with that total.
 * An update-state listener registered in doInBackground forwards download status and finished
 * decompressions through publishProgress. onPostExecute then reports success, or an error via
 * onCancelled when install or update threw.
 */
package com.talrifen.download;

import android.content.Context;
import android.os.AsyncTask;

import com.talrifen.TalrifenUpdateException;
import com.talrifen.TalrifenUpdateManager;
import com.talrifen.TalrifenUpdateResource;
import com.talrifen.TalrifenUpdateStateEvent;
import com.talrifen.TalrifenUpdateStateListener;
import com.talrifen.util.FirstExecution;
import com.talrifen.util.Log;

public class DownloadAsyncManager extends AsyncTask<TalrifenUpdateManager, Object, Void>
{
	private static final String LOG_TAG = "DownloadAsyncManager";
	private OnDownloadResultListener mListener;
	/**
	 * 1-based index of the resource being processed; it advances only after a decompression
	 * reaches 100, so later download events carry the next index.
	 */
	private int count = 1;			// 압축 해제 count
	private final int resourceCount;
	private TalrifenUpdateManager mUpdateManager;
	private Context mContext;
	private boolean bError;

	public DownloadAsyncManager(Context context, TalrifenUpdateManager updateManager, OnDownloadResultListener listener)
	{
		mListener = listener;
		mUpdateManager = updateManager;
		mContext = context;
		bError = false;

		resourceCount = updateManager.getOutdatedResources().size();
		
		Log.e(LOG_TAG, "resourceCount : " + resourceCount);
		
		// execute must come after every field is set, because onPreExecute runs during this call
		// and uses mListener and resourceCount.
		this.execute(mUpdateManager);
	}
	  

	@Override
	protected Void doInBackground(TalrifenUpdateManager... params)
	{
		Log.e(LOG_TAG, "doInBackground");

		// Registered before install or update so their events are relayed; publishProgress hands
		// each one to onProgressUpdate on the UI thread.
		mUpdateManager.addUpdateStateListener(new TalrifenUpdateStateListener()
		{
			public void update(TalrifenUpdateStateEvent event)
			{
				TalrifenUpdateResource res = event.getResource();
				TalrifenUpdateStateEvent.StateType type = event.getType();
				int status = event.getStatus();
				
				switch (type)
				{
					case DOWNLOAD :      // DOWNLOAD
						Log.d(LOG_TAG, "download (" + res.getURL() + "), status = " + status);
						// 한 리소스(=파일)의 다운로드 state
						publishProgress(status, count, "DOWNLOAD");
						break;
					case DECOMPRESS :    // DECOMPRESS
						Log.d(LOG_TAG, "decompress (" + res.getURL() + "), status = " + status);
						// 한 리소스(=파일)의 압축해제 state
						if (status == 100)	publishProgress(status, count++, "DECOMPRESS");
						break;
					case SYNCHRONIZE :   // SYNCHRONIZE
						Log.d(LOG_TAG, "synchronize , status = " + status);
						break;
					case PROCESS :       // PROGRESS
						Log.d(LOG_TAG, "progress, status = " + status);
						break;
				}
			}
		});

		try
		{
			FirstExecution firstExecution = new FirstExecution(mContext);
			
			// Full install on the first execution, or on the update engine's first run when the
			// updated type is Asset; otherwise an update.
			if(firstExecution.isFirstExe() == true  ||  ((firstExecution.getFirstExe_updateEngine() == true)  &&  (mUpdateManager.getUpdatedType() == TalrifenUpdateManager.UpdatedType.Asset)))
			{
				mUpdateManager.install();
			}
			else
			{
				mUpdateManager.update();
			}
		}
		catch (TalrifenUpdateException e)
		{
			e.printStackTrace();
			
			// Read on the UI thread by onPostExecute and onProgressUpdate to report onError
			// instead of progress or a result.
			bError = true;
		}
		
		return null;
	}
	
	@Override
	protected void onCancelled()
	{
		super.onCancelled();
		mListener.onError(0, 0);
	}
	
	@Override
	protected void onPostExecute(Void result)
	{
		Log.e(LOG_TAG, "onPostExecute");
		
		super.onPostExecute(result);
		
		if(bError == true)
			this.onCancelled();
		else 
			mListener.onResult(0);
	}
	
	@Override
	protected void onPreExecute()
	{
		Log.e(LOG_TAG, "onPreExecute");
		
		super.onPreExecute();
		
		mListener.onStart(0, resourceCount);
	}


	@Override
	protected void onProgressUpdate(Object... values)
	{
		Log.e(LOG_TAG, "onProgressUpdate");
		
		super.onProgressUpdate(values);
		
		if(bError == true)
			this.onCancelled();
		else
		{
			// Order matches publishProgress (status, count, label); the label "DOWNLOAD" or
			// "DECOMPRESS" is passed as fileName.
			int status = (Integer)values[0];
			int count = (Integer)values[1];
			String fileName = (String)values[2];
			mListener.onDownloading(0, status, count, resourceCount, fileName);
		}
	}

}
