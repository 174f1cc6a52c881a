/*
 * Runs at application start to bring downloaded resources up to date and then launch the runtime
 * activity. onCreate creates the singletons and a progress view chosen by the configured style.
 * The first pre-draw after onResume posts a delayed message whose handler calls updateProcess,
 * which asks the update manager to sync. Through a callback, that sync either downloads outdated
 * files, asks the user first, or starts the runtime. Download progress returns through the
 * OnDownloadResultListener methods, which drive the view through the UpdatorStatusHandler
 * interface, and onResult picks the final step. The willExit and willStop flags, cleared by
 * download and set by updateRuntimeEngine, let an engine package install override that step.
 */
package com.talrifen;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.snackbar.Snackbar;
import com.talrifen.download.DownloadAsyncManager;
import com.talrifen.download.OnDownloadResultListener;
import com.talrifen.util.FileLog;
import com.talrifen.util.FirstExecution;
import com.talrifen.util.ResourceUtils;
import com.talrifen.util.ThreadUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.text.NumberFormat;
import java.util.Timer;
import java.util.TimerTask;

/**
 * <i>TalrifenUpdator</i> checks whether there is an update at the application start time
 * and then runs the application.<br />
 *
 */
@SuppressWarnings("deprecation")
public class TalrifenUpdatorActivity extends Activity implements OnDownloadResultListener
{

    private static final String LOG_TAG = "TalrifenUpdatorActivity";

	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog; they
	 * only need to differ from each other.
	 */
	private final int UPDATE = 0x1000;
	private final int DOWNLOAD_FAIL = 0x1001;
	private final int NO_EXIST_RUN_FILE = 0x1002;
	private final int FORCE_CLOSE = 0x1003;

	/**
	 * Root content view from createUpdatorView; every view it can return implements
	 * UpdatorStatusHandler, which the casts throughout this class rely on.
	 */
	private View updatorView;

	/**
	 * Assigned from the singleton in updateProcess, and earlier in onCreate only when the
	 * engine-update flag reads true.
	 */
	private TalrifenUpdateManager updateManager = null;

	private TalrifenResourceManager resourceManager = null;
	/**
	 * Assigned only by checkWifi, which writes the Wi-Fi MAC address string into it.
	 */
	private SharedPreferences preferences = null;

	/**
	 * Persistent first-run, update-type and permission flags; created in onCreate and read by
	 * updateProcess, onResult, the dialogs and the permission paths.
	 */
	private FirstExecution firstExecution = null;
	private ResourceUtils resourceUtils = null;

	private String updateURL = null;

	/**
	 * Launch parameters set through the public setters and copied into the runtime Intent extras
	 * by startRuntime.
	 */
	private String startupURL = null;
	private String projectURL = null;
	private String startupFilename = null;
	private String bootstrapURL = null;
	private String script = null;

	/**
	 * Activity started by startRuntime; stays TalrifenActivity unless setStartupClass is called
	 * with another class.
	 */
	private Class<? extends Activity>
			startupClass = TalrifenActivity.class;

	/**
	 * True until the first pre-draw after onResume posts the start message, so later resumes do
	 * not schedule a second update.
	 */
	private boolean mFirstDraw = true;
	/**
	 * Percent scale per file: each file contributes 0 to 100 steps of the progress bar.
	 */
	private final int MAX_PERCENT = 100;

	/**
	 * Message code checked by UpdateStartHandler; this class never assigns it, so it holds the int
	 * default 0.
	 */
	private static int UPDATA_START;

	/**
	 * Set by updateRuntimeEngine: willExit once the package installer is opened, so onResult only
	 * finishes; willStop when install permission is missing, so onResult does nothing. download
	 * clears both.
	 */
	private boolean willExit = false;
	private boolean willStop = false;

	/**
	 * Posts UPDATA_START with a 1000 ms delay from onResume and holds the activity only weakly.
	 */
	private final UpdateStartHandler mHandler = new UpdateStartHandler(this);
	/**
	 * Request code matched in onRequestPermissionsResult to recognise the storage permission
	 * request.
	 */
	private static final int REQUEST_APPDOWNLOAD = 200;
	private static final String[] AppDownloadManiPermission = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
	/**
	 * Texts used by the snackbars and toasts: permissionError when the update ends for lack of
	 * permission, permissionRationaleError when asking again, permissionSetting when pointing to
	 * the app settings screen.
	 */
	private static final String permissionError = "엔진 업데이트 권한거부로 종료합니다.";
	private static final String permissionRationaleError = "엔진 업데이트의 정상적인 기능을 위해 해당 권한이 반드시 필요하니 권한을 허용하세요.";
	private static final String permissionSetting = "어플리케이션 설정의 앱 권한에서 *저장공간* 권한을 허용하세요.";
	/**
	 * Requests WRITE_EXTERNAL_STORAGE on API 23 and above before updating. If it is already
	 * granted, updateProcess runs at once. If the system says a rationale is due, the progress
	 * dialog is hidden and an indefinite snackbar offers OK to request again. Otherwise the
	 * permission is requested directly and the first-request key is set. Below API 23 the method
	 * does nothing, so updateProcess is not started from here.
	 */
	private void checkAppDownloadPermission() {
		// 권한이 있으면 업데이트를 진행하고, 없으면 권한을 요청
		if (Build.VERSION.SDK_INT >= 23 ) {
			if( !hasPermission( AppDownloadManiPermission[0] ) ) {
				if (ActivityCompat.shouldShowRequestPermissionRationale(this, AppDownloadManiPermission[0])) {
					Log.d(LOG_TAG, "checkAppDownloadPermission :: shouldShowRequestPermissionRationale called ~~");

					((UpdatorStatusHandler) updatorView).hideDialog();

					// LENGTH_INDEFINITE keeps the rationale on screen until the user acts on it or
					// it is dismissed.
					Snackbar snackbar = Snackbar.make(updatorView, permissionRationaleError, Snackbar.LENGTH_INDEFINITE);
					snackbar.setCallback(new Snackbar.Callback() {
						@Override
						public void onDismissed(Snackbar snackbar, int event) {
							super.onDismissed(snackbar, event);

							Log.d(LOG_TAG, "checkAppDownloadPermission :: setCallback.onDismissed ~~ event=" + event);

							// Any dismissal event other than 1 shows the denial toast and
							// schedules finish 200 ms later.
							if( event != 1 ) {
								Toast.makeText(TalrifenUpdatorActivity.this, permissionError, Toast.LENGTH_LONG).show();

								TimerTask task = new TimerTask() {
									@Override
									public void run() {
										finish();
									}
								};

								// The timer task runs finish on the Timer's own background thread,
								// not on the UI thread.
								Timer timer = new Timer();
								timer.schedule(task, 200);
							}
						}
					});
					snackbar.setAction("OK", new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							((UpdatorStatusHandler) updatorView).showDialog();
							Log.d(LOG_TAG, "checkAppDownloadPermission :: setAction.onClick ~~");

							// Clears the first-request key and sets the retry key, so a denial of
							// this request takes the plain exit branch in
							// onRequestPermissionsResult.
							firstExecution.setRuntimePermKey(false);
							firstExecution.setRuntimePermRetryKey(true);

							ActivityCompat.requestPermissions(TalrifenUpdatorActivity.this, AppDownloadManiPermission, REQUEST_APPDOWNLOAD);
						}
					});
					snackbar.show();
				} else {
					Log.d(LOG_TAG, "checkAppDownloadPermission :: requestPermissions called ~~");

					// Marks a direct request; if the retry key is still set from an earlier
					// rationale, a denial now leads to the settings snackbar instead of the exit
					// one.
					firstExecution.setRuntimePermKey(true);
					ActivityCompat.requestPermissions(this, AppDownloadManiPermission, REQUEST_APPDOWNLOAD);
				}
			} else {
				// 이미 권한이 있는 경우 바로 업데이트 진행
				Log.d(LOG_TAG, "checkAppDownloadPermission :: onResume 이미권한이 있는 경우 ~~  mFirstDraw=" + mFirstDraw);
				updateProcess();
			}
		}
	}

	/**
	 * Stores the Wi-Fi MAC address string under "uniqueID" in the "macPre" preferences, which also
	 * become the preferences field. commit writes synchronously. A SecurityException from the
	 * Wi-Fi service is printed, and the stored value is left unchanged because it is thrown before
	 * the edit.
	 */
	private void checkWifi() 
	{
		preferences = getSharedPreferences("macPre", Context.MODE_PRIVATE);

		getSharedPreferences("macPref", Context.MODE_PRIVATE);
		
    	try
    	{
    		WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			String uid = wifiManager.getConnectionInfo().getMacAddress();

			SharedPreferences.Editor editorPrefs = preferences.edit();
			editorPrefs.putString("uniqueID", uid);
			editorPrefs.commit();
    	}
    	catch (SecurityException e) {
    		e.printStackTrace();
    	}
	}

	/**
	 * Progress contract the activity drives during an update. updateStyle creates or switches the
	 * indicator, and each implementation ignores updateMessage and updateStatus output until that
	 * indicator exists, keeping only the values. updateStatus treats count as 1-based: progress =
	 * (count - 1) * 100 + the current file's percent, on a bar of max * 100.
	 */
	public interface UpdatorStatusHandler
	{
		void hideDialog();
		void showDialog();

		void updateEnd();
		void updateMessage(String message);
		void updateStatus(int count, int max, int status);
		void updateStyle(boolean indeterminate);
	}

	@SuppressLint("ViewConstructor")
	protected class OldUpdatorView extends FrameLayout implements UpdatorStatusHandler
	{
		private int max = 0;
		private int current = 0;
		private int status = 0;

		private LoadingDialog loadingDialog;
		private String message;

		private ImageView backgroundView;
		private int portraitImageId;
		private int landscapeImageId;

		public OldUpdatorView(Context context, @Nullable AttributeSet attrs) {
			super(context, attrs);
			setup();
		}

		public OldUpdatorView(Context context) {
			super(context);
			setup();
		}

		@Override
		public void hideDialog() {
			if( loadingDialog != null ) 
				loadingDialog.hide();
		}

		/**
		 * Swaps the background between the portrait and landscape images; reads the current
		 * resource configuration rather than newConfig.
		 */
		@Override
		public void onConfigurationChanged(Configuration newConfig) {
			backgroundView.setImageResource(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? portraitImageId : landscapeImageId);
		}

		/**
		 * Called from both constructors, so resourceUtils must already be set before any updator
		 * view is built.
		 */
		protected void setup() {
			message = resourceUtils.getStringFromResourceName("BeingUpdated");
			
			portraitImageId = resourceUtils.getResourceID(5, "drawable");
			landscapeImageId = resourceUtils.getResourceID(6, "drawable");
			
			backgroundView = new ImageView(getContext());
			backgroundView.setImageResource(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? portraitImageId : landscapeImageId);
			backgroundView.setAdjustViewBounds(false);
			backgroundView.setScaleType(ImageView.ScaleType.FIT_XY);

			addView(backgroundView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}

		@Override
		public void showDialog() {
			if( loadingDialog != null ) {
				loadingDialog.show();
			}
		}

		@Override
		public void updateEnd() {
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
		}

		@Override
		public void updateMessage(String message) {
			this.message = message;
			if( loadingDialog == null )
				return;

			loadingDialog.setUpdateTxt(message);
		}

		@Override
		public void updateStatus(int _count, int _max, int _status) {

			this.current = _count;
			this.max = _max;
			this.status = _status;

			if( loadingDialog == null )
				return;

			// The bar spans max * 100 so each file gets its own 100 steps; 4 files give a maximum
			// of 400.
			if(loadingDialog.mProgressBar.getMax() != max * 100){
				loadingDialog.mProgressBar.setMax(max * 100);	// Total file Max = update file Max * 100 (percent)
			}
			// Overall percent across all files: count 2 of max 4 with the current file at 50 gives
			// ((2 - 1) * 100 + 50) / 4 = 37 by integer division, while the bar itself is set to
			// 150.
			int nOverallStatus = ((_count - 1) * MAX_PERCENT + status) / max;
			loadingDialog.setCount(_count, _max,  nOverallStatus);	// current file count/total file Max, overall status
			loadingDialog.mProgressBar.setProgress((_count - 1) * MAX_PERCENT + status);
		}

		@Override
		public void updateStyle(boolean indeterminate) {
			TalrifenResourceManager resMan = TalrifenResourceManager.getInstance();
			// In quiet mode no dialog is ever created, so the other methods of this view only
			// store their values.
			if( resMan.getConfig().getUpdatorConfig().isQuiet() ) 
				return;

			// The first call always builds mode 0, whatever indeterminate is. Later calls rebuild
			// the dialog only when mode 0 no longer matches the requested style, using mode 0 for
			// indeterminate and 1 for determinate.
			if (loadingDialog == null) {
				loadingDialog = new LoadingDialog(getContext());
				loadingDialog.createWaitDialog(0);
			} else if( (loadingDialog.mMode == 0) != indeterminate ) {
				loadingDialog.dismiss();
				loadingDialog = null;

				loadingDialog = new LoadingDialog(getContext());

				if (indeterminate)
					loadingDialog.createWaitDialog(0);
				else
					loadingDialog.createWaitDialog(1);
			}
		}
	}

	@SuppressLint("ViewConstructor")
	protected class OldUpdatorView2 extends FrameLayout implements UpdatorStatusHandler
	{
		private int max = 0;
		private int current = 0;
		private int status = 0;

		private ProgressDialog progressDialog;
		private String message;

		private ImageView backgroundView;
		private int portraitImageId;
		private int landscapeImageId;

		public OldUpdatorView2(Context context, @Nullable AttributeSet attrs) {
			super(context, attrs);
			setup();
		}

		public OldUpdatorView2(Context context) {
			super(context);
			setup();
		}

		@Override
		public void hideDialog() {
			if( progressDialog != null ) {
				progressDialog.hide();
			}
		}

		@Override
		public void onConfigurationChanged(Configuration newConfig) {
			backgroundView.setImageResource(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? portraitImageId : landscapeImageId);
		}

		protected void setup() {
			message = resourceUtils.getStringFromResourceName("BeingUpdated");
			
			portraitImageId = resourceUtils.getResourceID(5, "drawable");
			landscapeImageId	= resourceUtils.getResourceID(6, "drawable");
			
			backgroundView = new ImageView(getContext());
			backgroundView.setImageResource(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? portraitImageId : landscapeImageId);
			backgroundView.setAdjustViewBounds(false);
			backgroundView.setScaleType(ImageView.ScaleType.FIT_XY);

			addView(backgroundView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}

		@Override
		public void showDialog() {
			if( progressDialog != null ) {
				progressDialog.show();
			}
		}

		@Override
		public void updateEnd() {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}

		@Override
		public void updateMessage(String message) {
			this.message = message;
			if( progressDialog == null )
				return;

			progressDialog.setMessage(message);
		}

		@Override
		public void updateStatus(int _count, int _max, int _status) {
			
			current = _count;
			max = _max;
			status = _status;

			if( progressDialog == null )
				return;

			// Three files make a maximum of 300; file 3 at 40 percent then sets progress to (3 -
			// 1) * 100 + 40 = 240.
			if(progressDialog.getMax() != max * 100){
				progressDialog.setMax(max * 100);	// Total file Max = update file Max * 100 (percent)
			}

			progressDialog.setProgress( (current-1) * 100 + status );

			if (Build.VERSION.SDK_INT > 11) {
				// Count text such as "2/4"; the call is made only on API levels above 11.
				progressDialog.setProgressNumberFormat(current + "/" + max);	// current file count/total file Max
			}

		}

		@Override
		public void updateStyle(boolean indeterminate) {
			TalrifenResourceManager resMan = TalrifenResourceManager.getInstance();
			if( resMan.getConfig().getUpdatorConfig().isQuiet() ) 
				return;

			// The dialog is created on the first call and recreated only when the spinner or
			// horizontal style has to change. A call that changes nothing returns before show, so
			// show runs only on those two paths.
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(getContext());
				progressDialog.setProgressStyle(indeterminate ? ProgressDialog.STYLE_SPINNER : ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setIndeterminate(indeterminate);
				progressDialog.setCancelable(false);
				progressDialog.setMessage(message);

				if (Build.VERSION.SDK_INT > 11) {
                    progressDialog.setProgressNumberFormat("0/0");
                }

				Window progressDialogWindow = null;

				int position = resMan.getConfig().getApplicationConfig().getDialogPosition();

				switch( position ) {
					// TOP and BOTTOM keep centre gravity and shift the window by y. On a display
					// 1920 pixels high, TOP gives -640 and BOTTOM gives +480.
					case TalrifenConfig.APPLICATION_DIALOGPOSITION_TOP: 
						progressDialog.getWindow().setGravity(Gravity.CENTER);
						progressDialogWindow = progressDialog.getWindow();
						WindowManager.LayoutParams wmlpTop = progressDialogWindow.getAttributes();
						wmlpTop.width = WindowManager.LayoutParams.WRAP_CONTENT;
						wmlpTop.height = WindowManager.LayoutParams.WRAP_CONTENT;
						wmlpTop.y = -getResources().getDisplayMetrics().heightPixels / 3;
						break;
					case TalrifenConfig.APPLICATION_DIALOGPOSITION_BOTTOM: 
						progressDialog.getWindow().setGravity(Gravity.CENTER);
						progressDialogWindow = progressDialog.getWindow();
						WindowManager.LayoutParams wmlpBottom = progressDialogWindow.getAttributes();
						wmlpBottom.width = WindowManager.LayoutParams.WRAP_CONTENT;
						wmlpBottom.height = WindowManager.LayoutParams.WRAP_CONTENT;
						wmlpBottom.y = getResources().getDisplayMetrics().heightPixels / 4;
						break;
					case TalrifenConfig.APPLICATION_DIALOGPOSITION_CENTER: 
					default: 
						progressDialog.getWindow().setGravity(Gravity.CENTER);
						progressDialogWindow = progressDialog.getWindow();
						WindowManager.LayoutParams wmlpCenter = progressDialogWindow.getAttributes();
						wmlpCenter.width = WindowManager.LayoutParams.WRAP_CONTENT;
						wmlpCenter.height = WindowManager.LayoutParams.WRAP_CONTENT;
						break;
				}

			} else if( progressDialog.isIndeterminate() != indeterminate ) {
				progressDialog.dismiss();
				progressDialog = null;

				progressDialog = new ProgressDialog(getContext());
				progressDialog.setProgressStyle(indeterminate ? ProgressDialog.STYLE_SPINNER : ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setIndeterminate(indeterminate);
				progressDialog.setCancelable(false);
				progressDialog.setMessage(message);

				if (Build.VERSION.SDK_INT > 11) {
                    progressDialog.setProgressNumberFormat("0/0");
                }

				Window progressDialogWindow = null;

				int position = resMan.getConfig().getApplicationConfig().getDialogPosition();

				switch( position ) {
					case TalrifenConfig.APPLICATION_DIALOGPOSITION_TOP: 
						progressDialog.getWindow().setGravity(Gravity.CENTER);
						progressDialogWindow = progressDialog.getWindow();
						WindowManager.LayoutParams wmlpTop = progressDialogWindow.getAttributes();
						wmlpTop.y = -getResources().getDisplayMetrics().heightPixels / 3;
						break;
					case TalrifenConfig.APPLICATION_DIALOGPOSITION_BOTTOM: 
						progressDialog.getWindow().setGravity(Gravity.CENTER);
						progressDialogWindow = progressDialog.getWindow();
						WindowManager.LayoutParams wmlpBottom = progressDialogWindow.getAttributes();
						wmlpBottom.y = getResources().getDisplayMetrics().heightPixels / 4;
						break;
					case TalrifenConfig.APPLICATION_DIALOGPOSITION_CENTER: 
					default: 
						progressDialog.getWindow().setGravity(Gravity.CENTER);
						break;
				}

			} else {
				return;
			}

			progressDialog.show();
		}
	}

	@SuppressLint("ViewConstructor")
	protected class UpdatorView extends FrameLayout implements UpdatorStatusHandler
	{
		private int max = 0;
		private int current = 0;
		private int status = 0;
		private StatusView statusView;
		private String message;
		private NumberFormat percentFormat;

		private ImageView backgroundView;
		private int portraitImageId;
		private int landscapeImageId;

		public UpdatorView(Context context, @Nullable AttributeSet attrs) {
			super(context, attrs);
			setup();
		}

		public UpdatorView(Context context) {
			super(context);
			setup();
		}

		@Override
		public void hideDialog() {

		}

		@Override
		public void onConfigurationChanged(Configuration newConfig) {
			backgroundView.setImageResource(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? portraitImageId : landscapeImageId);
		}

		protected void setup() {
			// Whole-number percent format for the caption under the bar.
			percentFormat = NumberFormat.getPercentInstance();
			percentFormat.setMaximumFractionDigits(0);

			message = resourceUtils.getStringFromResourceName("BeingUpdated");
			
			portraitImageId = resourceUtils.getResourceID(5, "drawable");
			landscapeImageId = resourceUtils.getResourceID(6, "drawable");
			
			backgroundView = new ImageView(getContext());
			backgroundView.setImageResource(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? portraitImageId : landscapeImageId);
			backgroundView.setAdjustViewBounds(false);
			backgroundView.setScaleType(ImageView.ScaleType.FIT_XY);

			addView(backgroundView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}

		@Override
		public void showDialog() {

		}

		@Override
		public void updateEnd() {
			// Removing the overlay drops the bar and caption with it; the background stays.
			if (statusView != null) {
				removeView(statusView);
			}
		}

		@Override
		public void updateMessage(String message) {
			this.message = message;
			if( statusView == null )
				return;

			if( statusView.messageView != null ) {
				statusView.messageView.setText(message);
				statusView.messageView.setGravity(Gravity.CENTER_HORIZONTAL);
			}
		}

		@Override
		public void updateStatus(int _count, int _max, int _status) {

			current = _count;
			max = _max;
			status = _status;

			if( statusView == null )
				return;

			if( statusView.progressView != null ) {
				// The bar length follows the current total: max files times 100 steps.
				if(statusView.progressView.getMax() != max * 100){
					statusView.progressView.setMax(max * 100);
				}
				statusView.progressView.setProgress((current-1) * 100 + status);
			}

			// The caption reads the bar back. With 4 files and file 2 at 50, 150 / 400 = 0.375 is
			// formatted as 38%, giving the message, then "38% (2/4)" on the next line.
			if( statusView.messageView != null && statusView.progressView.getMax() > 0 ) {
				double percent = (double) statusView.progressView.getProgress() / statusView.progressView.getMax();
				statusView.messageView.setText(message
								+ "\n" + percentFormat.format(percent)
								+ " (" + current + "/" + max + ")"
							  );
			}
		}

		@Override
		public void updateStyle(boolean indeterminate) {
			// The first call builds and attaches the StatusView. Later calls only switch the bar's
			// indeterminate mode, compared against the flag stored by setup.
			if( statusView == null ) {
				statusView = new StatusView(getContext());
				statusView.setup(indeterminate, message);
				addView(statusView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

			} else if( statusView.indeterminate != indeterminate ) {
				statusView.progressView.setIndeterminate(indeterminate);
			}
		}

		/**
		 * Vertical block holding the bar and, unless quiet, a small light-grey caption. It sits
		 * between two equal-weight spacers, so it is centred horizontally, below a weighted top
		 * spacer.
		 */
		protected class StatusView extends LinearLayout
		{
			protected boolean indeterminate = true;
			protected ProgressBar progressView;
			protected TextView messageView;

			public StatusView(Context context, @Nullable AttributeSet attrs) {
				super(context, attrs);
			}

			public StatusView(Context context) {
				super(context);
			}

			protected void setup(boolean indeterminate, String message) {
				this.indeterminate = indeterminate;

				// In quiet mode messageView stays null, which is why UpdatorView null-checks it
				// before writing text.
				boolean quiet = TalrifenResourceManager.getInstance().getConfig().getUpdatorConfig().isQuiet();

				setOrientation(LinearLayout.VERTICAL);

				LinearLayout contents = new LinearLayout(getContext());
				contents.setOrientation(LinearLayout.VERTICAL);
				contents.setBackgroundColor(Color.TRANSPARENT);{

					progressView = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
					progressView.setIndeterminate(indeterminate);
					progressView.setBackgroundColor(Color.TRANSPARENT);
					contents.addView(progressView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

					if( !quiet ) {
						messageView = new TextView(getContext());
						messageView.setText(message);
						messageView.setTextColor(Color.LTGRAY);
						messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
						messageView.setGravity(Gravity.CENTER_HORIZONTAL);
						messageView.setBackgroundColor(Color.TRANSPARENT);
						contents.addView(messageView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					}
				}

				LinearLayout holder = new LinearLayout(getContext());
				holder.setOrientation(LinearLayout.HORIZONTAL);
				holder.setBackgroundColor(Color.TRANSPARENT);
				{
					View leftPadding = new View(getContext());
					holder.addView(leftPadding, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));

					holder.addView(contents, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0.8f));

					View rightPadding = new View(getContext());
					holder.addView(rightPadding, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
				}

				View topPadding = new View(getContext());
				addView(topPadding, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0.2f));

				addView(holder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
			}
		}
	}

	/**
	 * OLD style gives OldUpdatorView2; DEFAULT and any unknown style value give UpdatorView.
	 * TalrifenResourceManager and resourceUtils must be ready first, since both views read them
	 * while being built.
	 */
	public View createUpdatorView() {
		View updatorView = null;

		TalrifenResourceManager resMan = TalrifenResourceManager.getInstance();
		int style = resMan.getConfig().getApplicationConfig().getStyle();

		switch( style ) {
			case TalrifenConfig.APPLICATION_STYLE_OLD:
				updatorView = new OldUpdatorView2(this);
				break;
			case TalrifenConfig.APPLICATION_STYLE_DEFAULT:
			default:
				updatorView = new UpdatorView(this);
		}

		return updatorView;
	}

	/**
	 * Refreshes the stored MAC address, then hands the update manager and this listener to a new
	 * DownloadAsyncManager. willExit and willStop are cleared first, so onResult takes its normal
	 * path unless updateRuntimeEngine sets them again.
	 */
	private void download()
	{
		checkWifi();
		
		Log.i(LOG_TAG, "=========download Start=========");
		this.willExit = false;
		this.willStop = false;

		new DownloadAsyncManager(this, updateManager, this);
	}

	/**
	 * Below API 23 runtime permissions do not apply, so this reports true.
	 */
	private boolean hasPermission(String permission) {
		if (Build.VERSION.SDK_INT >= 23) {
			if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_DENIED) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Order matters here. The managers and ResourceUtils are created before createUpdatorView,
	 * whose views read resourceUtils and the resource configuration. The window flags and theme
	 * are applied before setContentView. The update itself is started from onResume, not here.
	 */
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		TalrifenAppHelper.createInstance(this).setUpdatorActivity(this);

		if (Build.VERSION.SDK_INT >= 24) {
	        try {
		        // Looked up by reflection; if the lookup or call fails, the exception is printed
		        // and startup continues.
		        Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");

		        m.invoke(null);

	        } catch(Exception e) {
		        e.printStackTrace();
	        }
	    }

		FileLog.getInstance(this);
		Log.e(LOG_TAG, "TalrifenUpdatorActivity onCreate");

		TalrifenUpdateManager.createInstance(this);
		TalrifenResourceManager.createInstance(this);

		// Lifts every StrictMode thread check for the main thread.
		StrictMode.setThreadPolicy( new StrictMode.ThreadPolicy.Builder().permitAll().build());

		ResourceUtils.createInstance(this);
		this.resourceUtils = ResourceUtils.getInstance();

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

		firstExecution = new FirstExecution(TalrifenUpdatorActivity.this);
		// The engine-update flag is written false before it is read back by the branch below.
		firstExecution.setFirstExe_updateEngine(false);

		if(firstExecution.getFirstExe_updateEngine() ){
			updateManager = TalrifenUpdateManager.getInstance();
			updateManager.setFirstExe_updateEngine(true);
		}

		updatorView = createUpdatorView();

		// createInstance is called again here, and its result is kept for the URL settings and the
		// theme choice.
		resourceManager = TalrifenResourceManager.createInstance(this);

		// URLs stored before onCreate are pushed into the resource manager now that it exists.
		if(projectURL != null) resourceManager.setProjectURL(projectURL);
		if(bootstrapURL != null) resourceManager.setBootstrapURL(bootstrapURL, resourceManager.isDirect());

		setStartupClass(startupClass);

		// Theme 1 picks the dark platform theme for the API level and theme 2 the light one; any
		// other value leaves the manifest theme in place.
		if (resourceManager.getConfig().getApplicationConfig().getTheme() == 1) {
			int theme = android.R.style.Theme_Holo;

			if (Build.VERSION.SDK_INT >= 21) {
				theme = android.R.style.Theme_Material;
			} else if (Build.VERSION.SDK_INT >= 11) {
				theme = android.R.style.Theme_Holo;
			} else {
				theme = android.R.style.Theme_Black;
			}

			setTheme(theme);

		} else if (resourceManager.getConfig().getApplicationConfig().getTheme() == 2) {
			int theme = android.R.style.Theme_Holo_Light;

			if (Build.VERSION. SDK_INT >= 21) {
				theme = android.R.style.Theme_Material_Light;
			} else if (Build.VERSION.SDK_INT >= 11) {
				theme = android.R.style.Theme_Holo_Light;
			} else {
				theme = android.R.style.Theme_Light;
			}

			setTheme(theme);
		}

		setContentView(updatorView);

	}

	protected void onResume()
	{
		super.onResume();

		// 첫 화면이 그려질 때 업데이트 시작 메시지를 보냄
		updatorView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener(){
			// The listener removes itself on its first call, and mFirstDraw stops later resumes
			// from posting again. updateProcess is therefore scheduled once per activity instance,
			// 1000 ms after the first frame is about to draw.
			public boolean onPreDraw(){
				updatorView.getViewTreeObserver().removeOnPreDrawListener(this);
				if (mFirstDraw) {
					Message msg = new Message();
					msg.what = UPDATA_START;
					mHandler.sendMessageDelayed(msg, 1000);
					mFirstDraw = false;
				}
				return true;
			}
		});

		Log.e(LOG_TAG, "TalrifenUpdatorActivity onResume");

	}

	/**
	 * The weak reference stops a pending delayed message from keeping a finished activity alive;
	 * if the activity has been collected, the message is dropped.
	 */
	private static class UpdateStartHandler extends Handler {
		private final WeakReference<TalrifenUpdatorActivity> mActivity;

		@SuppressLint("HandlerLeak")
		public UpdateStartHandler(TalrifenUpdatorActivity activity) {
			mActivity = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			TalrifenUpdatorActivity activity = mActivity.get();
			if(activity != null && msg.what == UPDATA_START) {
				activity.updateProcess();
			}
		}
	}


	protected void onStart()
	{
		super.onStart();

		Log.e(LOG_TAG, "TalrifenUpdatorActivity onStart");

	}

	/**
	 * Launches the startup class with FLAG_ACTIVITY_CLEAR_TOP and the five launch values as
	 * extras; the callers finish this activity right after.
	 */
	protected void startRuntime(){

		Intent intent = new Intent(this, getStartupClass());
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		Log.i(LOG_TAG, "startupURL : " + startupURL);
		Log.i(LOG_TAG, "projectURL : " + projectURL);
		Log.i(LOG_TAG, "startupFilename : " + startupFilename);
		Log.i(LOG_TAG, "bootstrapURL : " + bootstrapURL);
		Log.i(LOG_TAG, "startupClass : " + getStartupClass().toString());
		
		intent.putExtra("StartupURL", getStartupURL());
		intent.putExtra("ProjectURL", getProjectURL());
		intent.putExtra("StartupFilename", getStartupFilename());
		intent.putExtra("BootstrapURL", getBootstrapURL());
		intent.putExtra("script", getScript());
		startActivity(intent);

	}

	/**
	 * Sets the stored update type and shows an indeterminate indicator, then follows one of three
	 * paths. On a first run, a successful sync always downloads and a failed one shows
	 * DOWNLOAD_FAIL. With auto-update, or without it when the enable-auto-update flag is set,
	 * outdated files trigger the confirmation or a forced download, and otherwise the runtime
	 * starts after 200 ms. In the remaining case the runtime starts at once. A
	 * TalrifenUpdateException from sync is only printed.
	 */
	private void updateProcess(){
		//Get TalrifenUpdateManager
		updateManager = TalrifenUpdateManager.getInstance();
		updateManager.setUpdateType( firstExecution.getFirstExe_updateType() );

		((UpdatorStatusHandler)updatorView).updateStyle(true);

		/**
		 *  최초 실행이면 서버에서 리소스 정보를 확인한 뒤 다운로드
		 */
		if (firstExecution.isFirstExe()) {
			//Case of First Execution
			updateManager.setFirstExe(true);

			TalrifenUpdateManager.OnCheckUpdateResourceFromServerCb
								checkUpdateServerCb = new TalrifenUpdateManager.OnCheckUpdateResourceFromServerCb()
			{
				@Override
				public void onCheckUpdateResourceFromServer(boolean isSuccess) {
					String nowUpdateType = updateManager.getUpdateType();
					TalrifenTypeDefinition nexaTypeDef = TalrifenResourceManager.getInstance().getTypeDefinition();

					// type definition 과 update item 이 있을 때만 update type 저장
					if(isSuccess && nexaTypeDef != null && nexaTypeDef.getUpdateItem() != null){
						firstExecution.setFirstExe_updateType(nowUpdateType);
					}

					if (isSuccess) {
						//Download the files that need to be updated.
						download();
					} else {
						showDialog(DOWNLOAD_FAIL);
					}

				}
			};

			// The callback is registered before sync is called, and each path replaces the
			// previous one.
			updateManager.setOnCheckUpdateServerCb(checkUpdateServerCb);

			try {
				((UpdatorStatusHandler)updatorView).updateMessage(resourceUtils.getStringFromResourceName("checkforupdates"));
				updateManager.sync();
			} catch (TalrifenUpdateException e) {
				e.printStackTrace();
			}

			// AutoUpdate
		} else {

			//Get files in Update Manager
			updateManager.getResources();
			updateManager.setFirstExe(false);

			// 1. auto-update="true"
			if (updateManager.isAutoUpdate()) {

				TalrifenUpdateManager.OnCheckUpdateResourceFromServerCb
									checkUpdateServerCb = new TalrifenUpdateManager.OnCheckUpdateResourceFromServerCb()
				{
					@Override
					public void onCheckUpdateResourceFromServer(boolean isSuccess) {
						String nowUpdateType = updateManager.getUpdateType();
						TalrifenTypeDefinition nexaTypeDef = TalrifenResourceManager.getInstance().getTypeDefinition();

						if(isSuccess && nexaTypeDef != null && nexaTypeDef.getUpdateItem() != null){
							firstExecution.setFirstExe_updateType(nowUpdateType);
						}

						if (isSuccess && updateManager.getOutdatedResources().size() > 0) {

							//Download the files that need to be updated.
							Log.i(LOG_TAG, "AutoUpdate 서버에 update된 파일이 [" + updateManager.getOutdatedResources().size() + "] 개 있습니다.");

							// Without force the UPDATE confirmation decides; with force the
							// download starts without asking.
							if (!TalrifenResourceManager.getInstance().getConfig().getUpdatorConfig().isForce()) {
								showDialog(UPDATE);
							} else {
								download();
							}

						} else {
							// Nothing outdated, or the check failed: the runtime starts after 200
							// ms from a Timer thread.
							setTimerUpdate(200);
						}
					}
				};

				updateManager.setOnCheckUpdateServerCb(checkUpdateServerCb);

				try {
					((UpdatorStatusHandler)updatorView).updateMessage(resourceUtils.getStringFromResourceName("checkforupdates"));
					updateManager.sync();
				} catch (TalrifenUpdateException e) {
					e.printStackTrace();
				}

				// 2. auto-update="false"
			} else if( !updateManager.isAutoUpdate() ){

				// 3. 자동 업데이트가 활성화되지 않았으면 바로 실행
				if (!firstExecution.isFirstExe_enableAutoUpdate()) {
					Log.i(LOG_TAG, "fe.isFirstExe_enableAutoUpdate() : " + firstExecution.isFirstExe_enableAutoUpdate());
					// Auto-update is off and not enabled, so the runtime starts with no server
					// check at all.
					startRuntime();
					finish();

				} else {
					Log.i(LOG_TAG, "fe.isFirstExe_enableAutoUpdate() : " + firstExecution.isFirstExe_enableAutoUpdate() );

					TalrifenUpdateManager.OnCheckUpdateResourceFromServerCb
										checkUpdateServerCb = new TalrifenUpdateManager.OnCheckUpdateResourceFromServerCb()
					{
						@Override
						public void onCheckUpdateResourceFromServer(boolean isSuccess) {
							String nowUpdateType = updateManager.getUpdateType();
							TalrifenTypeDefinition nexaTypeDef = TalrifenResourceManager.getInstance().getTypeDefinition();

							if(isSuccess && nexaTypeDef != null && nexaTypeDef.getUpdateItem() != null){
								firstExecution.setFirstExe_updateType(nowUpdateType);
							}

							if (isSuccess && updateManager.getOutdatedResources().size() > 0) {
								Log.i(LOG_TAG, "AutoUpdate 서버에 update된 파일이 [" + updateManager.getOutdatedResources().size() + "] 개 있습니다.");
								if (!TalrifenResourceManager.getInstance().getConfig().getUpdatorConfig().isForce()) {
									showDialog(UPDATE);
								} else {
									download();
								}
							} else {
								setTimerUpdate(200);
							}

						}
					};

					updateManager.setOnCheckUpdateServerCb(checkUpdateServerCb);

					try {
						((UpdatorStatusHandler) updatorView).updateMessage(resourceUtils.getStringFromResourceName("checkforupdates"));
						updateManager.sync();
					} catch (TalrifenUpdateException e) {
						e.printStackTrace();
					}
				}
			}

		}
	}

	/**
	 * Starts the runtime and finishes after the delay; the task runs on a new Timer's background
	 * thread, not on the UI thread.
	 */
	private void setTimerUpdate(long delayMilliSecond){
		// 업데이트가 없을 때 지연 후 런타임을 시작
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				startRuntime();
				finish();
			}
		};

		Timer timer = new Timer();
		timer.schedule(task, delayMilliSecond);
	}

    /**
     * Installs the downloaded package at filePath/fileName. It first marks the engine-update flag.
     * On API 26 and above, if the app may not request package installs, it shows a snackbar whose
     * OK opens the unknown-sources settings for this package and finishes, and it sets willStop so
     * onResult does nothing. Otherwise it opens the installer and sets willExit so onResult only
     * finishes.
     */
    public void updateRuntimeEngine(final String filePath, final String fileName ) {

		Log.d(LOG_TAG, "engineProcess apk=file://"+ filePath +"/"+fileName);

		firstExecution.setFirstExe_updateEngine(true);

		boolean isCanStartInstall = true;

		// OREO 버전 이상에서만 설치 권한을 확인
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {

			boolean isCanInstall = getPackageManager().canRequestPackageInstalls();

			if(!isCanInstall) {
                // The snackbar is built on the UI thread through ThreadUtils.
                ThreadUtils.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						((UpdatorStatusHandler) updatorView).hideDialog();

						Snackbar snackbar = Snackbar.make(updatorView, permissionRationaleError, Snackbar.LENGTH_INDEFINITE);
						snackbar.setCallback(new Snackbar.Callback() {
							@Override
							public void onDismissed(Snackbar snackbar, int event) {
								super.onDismissed(snackbar, event);

								// Any dismissal other than the action shows the denial toast and
								// finishes 200 ms later.
								if (event != DISMISS_EVENT_ACTION) {
									Toast.makeText(TalrifenUpdatorActivity.this, "엔진 업데이트 권한거부로 종료합니다.", Toast.LENGTH_LONG).show();

									TimerTask task = new TimerTask() {
										@Override
										public void run() {
											finish();
										}
									};

									Timer timer = new Timer();
									timer.schedule(task, 200);
								}
							}
						});
						snackbar.setAction("OK", new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// Opens the per-app unknown-sources screen and finishes, so the
								// install has to be started again on a later launch.
								Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName()));
								startActivity(intent);

								finish();
							}
						});
						snackbar.show();
					}
				});
				isCanStartInstall = false;
				willStop = true;
			}

		}

		if (Build.VERSION.SDK_INT >= 24) {
			try {
				Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");

				m.invoke(null);

			} catch(Exception e) {
				e.printStackTrace();
			}
		}

		// Engine image Download 후 -> overwrite 설치.
		if( isCanStartInstall ) {
			final Intent intent = new Intent(Intent.ACTION_VIEW);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				// The authority is the package name plus ".fileprovider", which must match a
				// FileProvider declared for this app; FLAG_GRANT_READ_URI_PERMISSION lets the
				// installer read the content URI.
				Uri apkFile = FileProvider.getUriForFile(this, resourceManager.getContext().getPackageName() + ".fileprovider", new File(filePath + File.separator + fileName));
				intent.setDataAndType(apkFile, "application/vnd.android.package-archive");
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			} else {
				// Below API 24 a plain file URI is passed to the installer.
				intent.setDataAndType(Uri.parse("file://" + filePath + File.separator + fileName), "application/vnd.android.package-archive");
			}

			willExit = true;
			startActivity(intent);
		}

    }

	public String getBootstrapURL() {
		return bootstrapURL;
	}

	public String getProjectURL() {
		return projectURL;
	}

	public String getScript() {
		return script;
	}

	public Class<? extends Activity> getStartupClass() {
		return startupClass;
	}
	
	public String getStartupFilename() {
		return startupFilename;
	}

	public String getStartupURL() {
		return startupURL;
	}

	/**
	 * Stores the URL and forwards it to the resource manager only when the URL is non-null and the
	 * manager exists; a null URL is kept only locally.
	 */
	public void setBootstrapURL(String url) {
		this.bootstrapURL = url;
		if(this.bootstrapURL != null && TalrifenResourceManager.getInstance() != null) TalrifenResourceManager.getInstance().setBootstrapURL(this.bootstrapURL, TalrifenResourceManager.getInstance().isDirect());
	}

	public void setProjectURL(String url) {
		this.projectURL = url;
		if(this.projectURL != null && TalrifenResourceManager.getInstance() != null) TalrifenResourceManager.getInstance().setProjectURL(this.projectURL);
	}

	public void setScript(String script) {
		this.script = script;
	}

	public void setStartupClass(Class<? extends Activity> startupClass) {
		this.startupClass = startupClass;
	}

	public void setStartupFilename(String filename) {
		this.startupFilename = filename;
		if(this.startupFilename != null && TalrifenResourceManager.getInstance() != null) TalrifenResourceManager.getInstance().setStartupFilename(this.startupFilename);
	}

	public void setStartupURL(String url) {
		this.startupURL = url;	
		if(this.startupURL != null && TalrifenResourceManager.getInstance() != null) TalrifenResourceManager.getInstance().setStartupURL(this.startupURL);
	}

	/**
	 * Builds each dialog id once; the platform reuses that dialog on later showDialog calls with
	 * the same id, which is why onPrepareDialog refreshes the UPDATE message.
	 */
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id) {

			case UPDATE:
				Log.e(LOG_TAG, "TalrifenUpdatorActivity onCreateDialog UPDATE");

				String smsg = null;
				TalrifenUpdateManager updateMan = TalrifenUpdateManager.getInstance();
				// The manager's confirmation text, if any, replaces the default "needupdate"
				// string.
				if( updateMan != null ) smsg = updateMan.getConfirmationMessage();

				TalrifenResourceManager resMan = TalrifenResourceManager.getInstance();
				// A missing resource manager counts as cancelable. When cancelable, the Cancel
				// button, Back and the cancel listener all start the runtime without updating.
				// Otherwise the negative button is Exit and only finishes.
				if( resMan != null ? resMan.getConfig().getUpdatorConfig().isCancelable() : true ) {
					dialog = new AlertDialog.Builder(this)
							.setMessage( smsg == null ? resourceUtils.getStringFromResourceName("needupdate"): smsg )
							.setPositiveButton(resourceUtils.getStringFromResourceName("ok"), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									download();
								}
							})
							.setNegativeButton(resourceUtils.getStringFromResourceName("cancel"), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									startRuntime();
									finish();
								}
							})
							.setCancelable(true)
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									startRuntime();
									finish();
								}
							})
							.create();

					dialog.setCanceledOnTouchOutside(false);
					dialog.setCancelable(true);
				} else {
					dialog = new AlertDialog.Builder(this)
							.setMessage( smsg == null ? resourceUtils.getStringFromResourceName("needupdate"): smsg )
							.setPositiveButton(resourceUtils.getStringFromResourceName("ok"), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									download();
								}
							})
							.setNegativeButton(resourceUtils.getStringFromResourceName("exit", "Exit"), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									finish();
								}
							})
							.setCancelable(false)
							.create();
					dialog.setCanceledOnTouchOutside(false);
					dialog.setCancelable(false);
				}

				break;

			case DOWNLOAD_FAIL:
				// First runs report a loading failure and later runs an update failure; the
				// manager's error text is appended only when errormsg is configured.
				String message1 = firstExecution.isFirstExe() ? resourceUtils.getStringFromResourceName("loadingFail"): resourceUtils.getStringFromResourceName("updateFail");

				if(TalrifenResourceManager.getInstance().getConfig().getUpdatorConfig().isErrormsg()) {
					dialog = new AlertDialog.Builder(this).setMessage(message1 + updateManager.getErrorMsg()).setPositiveButton(resourceUtils.getStringFromResourceName("ok"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
						}
					}).create();
				} else {
					dialog = new AlertDialog.Builder(this).setMessage(message1).setPositiveButton(resourceUtils.getStringFromResourceName("ok"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
						}
					}).create();
				}

				dialog.setCanceledOnTouchOutside(false);
				dialog.setCancelable(false);

				break;

			case NO_EXIST_RUN_FILE:
				String message2 = resourceUtils.getStringFromResourceName("notexist");

				// The remaining dialogs are not cancelable, so OK and its finish are the only way
				// out.
				dialog = new AlertDialog.Builder(this).setMessage(message2).setPositiveButton(resourceUtils.getStringFromResourceName("ok"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				}).create();

				dialog.setCanceledOnTouchOutside(false);
				dialog.setCancelable(false);

				break;
			case FORCE_CLOSE:
					String message3 = resourceUtils.getStringFromResourceName("force_close");

					dialog = new AlertDialog.Builder(this).setMessage(message3).setPositiveButton(resourceUtils.getStringFromResourceName("ok"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
						}
					}).create();

					dialog.setCanceledOnTouchOutside(false);
					dialog.setCancelable(false);

					break;

			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;

	}

	/**
	 * Each time UPDATE is shown again it takes the current confirmation message, falling back to
	 * "needupdate" when the manager has none; the second setMessage call is the one that stays.
	 */
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		switch (id) {
			case UPDATE:
				String smsg = null;
				TalrifenUpdateManager updateMan = TalrifenUpdateManager.getInstance();
				if( updateMan != null ) smsg = updateMan.getConfirmationMessage();

				AlertDialog confirm = (AlertDialog) dialog;
				confirm.setMessage(resourceUtils.getStringFromResourceName("needupdate"));
				confirm.setMessage( smsg == null ? resourceUtils.getStringFromResourceName("needupdate"): smsg );
				super.onPrepareDialog(id, confirm);
				break;
			default:
				super.onPrepareDialog(id, dialog);
		}
	}

	/**
	 * Maps stage "DOWNLOAD" and "DECOMPRESS" to their messages and leaves the text unchanged for
	 * any other stage. It then forces the determinate style and passes fileCount as the 1-based
	 * count, maxCount as the total and rate as the current file's percent; fileNumber is only
	 * logged.
	 */
	public void onDownloading(int fileNumber, final int rate, final int fileCount, final int maxCount, String stage)
	{
		Log.i(LOG_TAG, "[Download] onDownloading: " + fileNumber + ", Count: " + fileCount + ", Status="+rate);

		if (stage.equals("DOWNLOAD"))
			((UpdatorStatusHandler) updatorView).updateMessage(resourceUtils.getStringFromResourceName("downloadingforupdates"));
		else if (stage.equals("DECOMPRESS"))
			((UpdatorStatusHandler) updatorView).updateMessage(resourceUtils.getStringFromResourceName("installforupdates"));

		((UpdatorStatusHandler) updatorView).updateStyle(false);
		((UpdatorStatusHandler) updatorView).updateStatus(fileCount, maxCount, rate);
	}

	/**
	 * A failure that arrives while the activity is already finishing is only logged.
	 */
	public void onError(int number, final int errCode) {
		Log.i(LOG_TAG, "[Download] onError: " + number + ", ErrorCode: " + errCode);

		if( !isFinishing() ) {
			showDialog(DOWNLOAD_FAIL);
		}
	}

	/**
	 * Download start: switches to the determinate bar and reports count 0 of fileCount with no
	 * progress.
	 */
	public void onStart(int number, final int fileCount) {
		((UpdatorStatusHandler) updatorView).updateStyle(false);
		((UpdatorStatusHandler) updatorView).updateStatus(0, fileCount, 0);
	}

	/**
	 * Chooses the last step of a download. willStop returns at once and willExit only finishes. An
	 * engine update not yet marked done is marked and finishes. A restart-required update on a
	 * non-first run shows FORCE_CLOSE. Anything else starts the runtime. Only those last three
	 * clear the first-run flag and reset the enable-auto-update flag.
	 */
	public void onResult(int number) {
		boolean needRestart = TalrifenResourceManager.getInstance().getConfig().getUpdatorConfig().isRestart();
		Log.d(LOG_TAG, "onResult :: needRestart=" + needRestart + ", " +
												"fe.isFirstExe()=" + firstExecution.isFirstExe() + ", " +
												"fe.getFirstExe_updateRuntimeEngine()=" + firstExecution.getFirstExe_updateEngine() );

		if( willStop ) {
			return;

		} else if(willExit){
			finish();
			return;

		} else if( firstExecution.getFirstExe_updateEngine() && !firstExecution.isFirstExe_updatedEngine() ){
			firstExecution.setFirstExe_updatedEngine(true);
			finish();

		} else if( needRestart && !firstExecution.isFirstExe() ){
			Log.i(LOG_TAG, "=========update..=========");
			showDialog(FORCE_CLOSE);

		} else {
			startRuntime();
			finish();
		}

		firstExecution.setFirstExe(false);
		firstExecution.reset_enableAutoUpdate();
	}

	protected void onPause()
	{
		super.onPause();

		Log.e(LOG_TAG, "TalrifenUpdatorActivity onPause");

	}

	protected void onDestroy()
	{
		super.onDestroy();

		// Dismisses the dialog or removes the status overlay when the activity is destroyed.
		if( updatorView != null )((UpdatorStatusHandler) updatorView).updateEnd();

		Log.e(LOG_TAG, "TalrifenUpdatorActivity onDestroy");
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onRequestPermissionsResult(int, java.lang.String[], int[])
	 * 권한요청에 대한 결과를 처리하는 부분
	 */
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Only a single granted result for REQUEST_APPDOWNLOAD restarts updateProcess; any other
		// result for that code, including an empty array, falls through to the denial snackbars.
		boolean isHandledforPermissionCallback = false;

		// APP FILE DOWNLOAD / 권한처리 ================================
		if (requestCode == REQUEST_APPDOWNLOAD) {
			// 저장공간 사용 권한요청에 대한 처리.

			// 결과 배열의 길이까지 확인.
			if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				isHandledforPermissionCallback = true;

				Log.d(LOG_TAG, "onRequestPermissionsResult SUCC ~~ grantResults[0]=" + grantResults[0] + ", mFirstDraw=" + mFirstDraw);
				updateProcess();
			}
		}

		if (requestCode == REQUEST_APPDOWNLOAD && !isHandledforPermissionCallback) {
			Log.d(LOG_TAG, "onRequestPermissionsResult FAIL ~~ ==> grantResults[0]=" + (grantResults.length > 0 ? grantResults[0] : -1) + ", ==> fe.isRuntimePermKey()=" + firstExecution.isRuntimePermKey() + ", ==> fe.isRuntimePermRetryKey()=" + firstExecution.isRuntimePermRetryKey());

			Snackbar snackbar ;

			// Both keys set means a direct request came after an earlier rationale retry, so the
			// user is sent to the app settings; finish is called before the settings screen opens.
			if( firstExecution.isRuntimePermRetryKey() && firstExecution.isRuntimePermKey() ) {

				// 다시 요청한 뒤에도 거절된 경우 => 어플 설정화면으로 이동하여 권한설정 유도.
				((UpdatorStatusHandler) updatorView).hideDialog();
				snackbar = Snackbar.make(updatorView, permissionSetting, Snackbar.LENGTH_INDEFINITE);
				snackbar.setAction("OK", new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Log.d(LOG_TAG, "onRequestPermissionsResult :: setAction.onClick finish() called ~~");

						finish();

						Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.parse("package:" + getPackageName()));
						startActivity(intent);
					}
				});

			} else {
				// 1. requestPermission()한 후 최초 거절
				// 2. No Ask again 으로 설정했을 때.

				((UpdatorStatusHandler) updatorView).hideDialog();
				snackbar = Snackbar.make(updatorView, permissionError, Snackbar.LENGTH_INDEFINITE);
				snackbar.setAction("OK", new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Log.d(LOG_TAG, "onRequestPermissionsResult :: setAction.onClick finish() called ~~");

						finish();
					}
				});

			}

			// Both denial snackbars are indefinite, so they stay until OK is pressed.
			snackbar.show();
		}

	}
}
