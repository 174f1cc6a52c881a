/*
 * Holds app-wide settings in a single shared instance: storage paths, start-up URLs saved in
 * SharedPreferences, device traits, and the config, error and type definitions loaded from XML.
 * The constructor runs once, through getInstance or createInstance. It fixes the paths, reads the
 * saved preferences, and flags whether the bundled archive asset folder holds a .json file. It
 * then copies the ICU data assets into the app folder and loads the errordefine and
 * talrifen_config XML resources when they exist. Setters write non-null start-up, project and
 * update values back to preferences, and getParameterString turns the current state into an
 * argument string. The inner Resource class keeps per-archive maps of app and theme files, which
 * it reads from XML and writes out as XML or JavaScript.
 */
package com.talrifen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.ViewConfiguration;

import com.talrifen.util.Constant;
import com.talrifen.util.ResourceUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PushbackInputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONException;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;
import org.xmlpull.v1.XmlPullParserException;

public class TalrifenResourceManager {

	private static final String LOG_TAG = new String("NXResourceManager");

	private static final String SHAREDPREFERENCES_ID = new String("Talrifen_SharedPreferences");

	/**
	 * Keys for the values kept in the private preferences file named above; the constructor reads
	 * each one once, and the matching setters write them back.
	 */
	private static final String PROPERTY_STARTUP_URL = new String("startup_url");
	private static final String PROPERTY_PROJECT_URL = new String("project_url");
	private static final String PROPERTY_STARTUP_FILENAME = new String("startup_filename");
	private static final String PROPERTY_UPDATE_URL = new String("update_url");
	private static final String PROPERTY_BOOTSTRAP_URL = new String("bootstrap_url");

	
	/**
	 * The one shared instance. It is set once by getInstance(Context) or createInstance and is
	 * never reset here.
	 */
	private static TalrifenResourceManager INSTANCE;

	
	private String adlURL;
	/**
	 * Base URL of the contents. setBootstrapURL fills it from the bootstrap URL, but only while it
	 * is null or empty.
	 */
	private String contentsURL;
	
	private String startupURL;
	private String projectURL;
	private String startupFilename;
	
	private String updateURL;
	
	/**
	 * When no value was saved, the constructor sets this to the bootstrap filename combined with
	 * appPath by TalrifenUtils.completePath. getParameterString picks its -S form whenever this is
	 * non-empty.
	 */
	private String bootstrapURL;
	
	
	private AssetManager assetManager;

	
	
	/**
	 * Boxed so that null means "not yet computed". Each is filled on the first call of its getter
	 * and then cached for the life of the instance.
	 */
	private Boolean isLargeTablet;
	private Boolean isSmallTablet;
	private Boolean isTelevision;

	/**
	 * Cached the same way as the screen flags above; hasMenuButton decides its value on first use.
	 */
	private Boolean hasMenuButton;
	
	
	
	
	

	private TalrifenConfig config;	
	private TalrifenErrorDefinition errorDefine;

	/**
	 * True when the archive asset folder held at least one .json file at construction time.
	 */
	private boolean existArchive = false;

	/**
	 * When true, fromBootstrap() and getParameterString() use the stored bootstrap URL instead of
	 * the bootstrap file under appPath.
	 */
	private boolean direct = false;
	/**
	 * Worker count passed as -THR. setThreadCount only accepts values from 3 to 10, so it stays in
	 * that range.
	 */
	private int threadCount = 3; 
	
	private Context context;

	private int targetSdkVersion;
	private String appPath;
	private String cachePath, tmpPath;
	private String externalStoragePath;
	private String keyName;
	private String frameworkPath;
	private String screenid;

	private TalrifenTypeDefinition typeDefinition;

	/**
	 * Private so that instances come only from the synchronized factory methods. It receives the
	 * application context from them.
	 */
	private TalrifenResourceManager(Context context) {

		final String TAG = "TalrifenResourceManager";

		this.context = context;

		config = new TalrifenConfig();

		typeDefinition = new TalrifenTypeDefinition();
		errorDefine = new TalrifenErrorDefinition();

		
		
		// KITKAT stays in place when the package lookup fails, so the field always holds a level.
		targetSdkVersion = Build.VERSION_CODES.KITKAT; 
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			targetSdkVersion = pInfo.applicationInfo.targetSdkVersion;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(LOG_TAG, e.getMessage());
		}

		// Root for app files. frameworkPath, the default bootstrap URL, the ArchiveInfo path and
		// the local start-up URL are all built from it.
		appPath = context.getFilesDir().getAbsolutePath() + "/TALRIFEN/";
		
		cachePath = context.getCacheDir().getAbsolutePath() + "/";
		// Scratch folder inside the cache directory; it ends with a slash like cachePath.
		tmpPath = cachePath + "tmp/";
		externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();

		SharedPreferences prefs = context.getSharedPreferences(SHAREDPREFERENCES_ID, Context.MODE_PRIVATE);

		int labelId = context.getApplicationInfo().labelRes;
		// labelRes is 0 when the label is not a string resource, and "talrifen" is used then.
		keyName = labelId != 0 ? context.getString(labelId) : "talrifen";
		// Computed once here. A later setAppPath does not change it.
		frameworkPath = this.appPath + "talrifen17lib/framework";
		
		
		// startupURL and startupFilename default to null and projectURL to empty. A null
		// startupURL makes getStartupURL fall back to a file under appPath.
		startupURL = prefs.getString(PROPERTY_STARTUP_URL, null);
		projectURL = prefs.getString(PROPERTY_PROJECT_URL, "");
		startupFilename = prefs.getString(PROPERTY_STARTUP_FILENAME, null);		
		
		updateURL = prefs.getString(PROPERTY_UPDATE_URL, null);

		bootstrapURL = prefs.getString(PROPERTY_BOOTSTRAP_URL, TalrifenUtils.completePath(appPath, Constant.BOOTSTRAP_FILENAME));		
		
		
		int resId;

		try {
			if (context.getResources().getAssets() != null) {
				Log.d(TAG, ">>>>>>>>>>>>>>> context.getResources().getAssets() != null ");
				this.assetManager = context.getResources().getAssets();

				// Any .json name in the archive folder marks a bundled archive, and the loop stops
				// at the first match. A folder with no .json files leaves existArchive false.
				String[] contentsFilenames = assetManager.list(Constant.ASSETS_ARCHIVE_DIRNAME);
				if (contentsFilenames != null) {
					int length = contentsFilenames.length;
					for (int i = 0; i < length; i++) {
						
						if (contentsFilenames[i].endsWith(".json")) {
							this.setExistArchive(true);
							break;
						}
					}
				}
			}

			// ICU data is copied before the XML resources are read. Its own errors are logged
			// inside copyAssets and never reach the catch below.
			copyAssets();
			
			// getIdentifier returns 0 when no such resource exists, so the matching load is
			// skipped without error when the XML is absent.
			resId = context.getResources().getIdentifier("errordefine", "xml", context.getPackageName());
			if (0 < resId) {
				loadErrorDefine(context.getResources().getXml(resId));
			}
			
			// Both loads share one try block, so an exception while reading the error definitions
			// also skips the config load.
			resId = context.getResources().getIdentifier("talrifen_config", "xml", context.getPackageName());
			if (0 < resId) {
				loadConfig(context.getResources().getXml(resId));

			}

		} catch (XmlPullParserException | IOException e) {
			e.printStackTrace();
			Log.e(LOG_TAG, "TalrifenResourceManager error", e);
		}
	}

	/**
	 * Copies each file listed under the icu_data asset folder into appPath under the same name. It
	 * returns as soon as it meets a target that already exists, so files listed after that one are
	 * not copied in that call. A failure on one file is logged and the loop goes on with the next.
	 */
	private void copyAssets() {
		
		final String TAG = "copyAssets";
		
		
		String outFileName  = appPath + "" + File.separator + "icudtl.dat";
		
		
		AssetManager assetManager = context.getResources().getAssets();
		String[] files = null;
		try {
			// A listing failure leaves files null, and the loop below is then skipped.
			files = assetManager.list("icu_data");
		} catch (IOException e) {
			Log.e(TAG, "Failed to get asset file list.", e);
		}

		if (files != null)
		for (String filename : files) {
		    InputStream in = null;
		    OutputStream out = null;
		    try {
		        in = assetManager.open("icu_data"+File.separator+filename);
		        File outFile = new File(appPath, filename);

		        // an existing file means the assets were already copied
		        if(outFile.exists()) return;

		        Log.e("TalrifenResourceManager", "filename="+filename+", appPath=" + appPath + ", outFile="+ outFile.toString());
	        	// Creates appPath itself if it is missing, since the first run may find no folder
	        	// yet.
	        	outFile.getParentFile().mkdirs();
	            out = new FileOutputStream(outFile);
		        copyFile(in, out);
		    } catch(IOException e) {
		        Log.e(TAG, "Failed to copy asset file: " + filename, e);
		    }       
		    finally {
		        if (in != null) {
		            try {
		                in.close();
		            } catch (IOException e) {
		                // NOOP
		            }
		        }
		        if (out != null) {
		            try {
		                out.close();
		            } catch (IOException e) {
		                // NOOP
		            }
		        }
		    }  
		}		
		
	}

	/**
	 * Copies until end of stream in 1024-byte chunks, writing only the bytes each read returned.
	 * It leaves both streams open for the caller to close.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException {
	    byte[] buffer = new byte[1024];
	    int read;
	    while((read = in.read(buffer)) != -1){
	      out.write(buffer, 0, read);
	    }
	}

	/**
	 * Builds the instance from the application context rather than the given one, so a short-lived
	 * context passed in is not kept. Synchronized so two threads cannot build two instances.
	 */
	public static synchronized TalrifenResourceManager getInstance(Context context) {
		if (INSTANCE == null) {
			INSTANCE=new TalrifenResourceManager(context.getApplicationContext());
		}
		return INSTANCE;
	}

	/**
	 * Returns null until getInstance(Context) or createInstance has run once.
	 */
	public static synchronized TalrifenResourceManager getInstance() {
		return  INSTANCE;
	}

	/**
	 * Behaves like getInstance(Context): once an instance exists, later calls return it and ignore
	 * their argument.
	 */
	public static synchronized TalrifenResourceManager createInstance(Context context) {
		if (INSTANCE == null) {
			INSTANCE = new TalrifenResourceManager(context.getApplicationContext());
		}
		return  INSTANCE;
	}


	private void setExistArchive(boolean existArchive) {
		this.existArchive = existArchive;
	}

	
	
	
	
	
	/**
	 * Each store method writes one key and calls commit, which saves synchronously before
	 * returning.
	 */
	private void storeBootstrapURL(String url) {

		SharedPreferences prefs = context.getSharedPreferences(SHAREDPREFERENCES_ID, Context.MODE_PRIVATE);

		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putString(PROPERTY_BOOTSTRAP_URL, url);
		prefsEditor.commit();
	}

	private void storeProjectURL(String url) {

		SharedPreferences prefs = context.getSharedPreferences(SHAREDPREFERENCES_ID, Context.MODE_PRIVATE);

		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putString(PROPERTY_PROJECT_URL, url);
		prefsEditor.commit();
	}

	private void storeStartupFilename(String filename) {

		SharedPreferences prefs = context.getSharedPreferences(SHAREDPREFERENCES_ID, Context.MODE_PRIVATE);

		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putString(PROPERTY_STARTUP_FILENAME, filename);
		prefsEditor.commit();
	}

	private void storeStartupURL(String url) {

		SharedPreferences prefs = context.getSharedPreferences(SHAREDPREFERENCES_ID, Context.MODE_PRIVATE);

		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putString(PROPERTY_STARTUP_URL, url);
		prefsEditor.commit();
	}

	private void storeUpdateURL(String url) {

		SharedPreferences prefs = context.getSharedPreferences(SHAREDPREFERENCES_ID, Context.MODE_PRIVATE);

		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putString(PROPERTY_UPDATE_URL, url);
		prefsEditor.commit();
	}

	
	
	/**
	 * Checks the same ArchiveInfo.xml under appPath that loadTypeDefinition() without arguments
	 * reads.
	 */
	public boolean existArchiveInfo() {
		boolean bRet = false;

		File archiveInfoFile = new File(getArchiveInfoPath());
		if (archiveInfoFile.exists()) {
			bRet = true;
		}

		return bRet;
	}


	public void fromBootstrap() throws JSONException, IOException {
		String assetPath = TalrifenUtils.completePath("file://", appPath);
		String _bootstrapURL = TalrifenUtils.completePath(assetPath, Constant.BOOTSTRAP_FILENAME);
		
		
		if (isDirect()) {
			typeDefinition.fromBootstrap(new URL(getBootstrapURL()));
			
		} else {
			typeDefinition.fromBootstrap(new URL(_bootstrapURL));
			
		}
		
	}

	public void fromBootstrap(File file) throws JSONException, IOException {
		typeDefinition.fromBootstrap(file);
	}

	public void fromBootstrap(InputStream in) throws JSONException, IOException {
		typeDefinition.fromBootstrap(in);
	}

	public void fromBootstrap(URL url, int retry) throws JSONException, IOException {
		typeDefinition.fromBootstrap(url, retry);
	}


	public String getAdlURL() {
		return adlURL;
	}

	public String getAppPath() {
		return appPath;
	}

	public String getArchiveInfoPath() {
		return TalrifenUtils.completePath(getAppPath(), "ArchiveInfo.xml");
	}

	public AssetManager getAssetManager() {
		return assetManager;
	}

	public String getBootstrapURL() {
		return bootstrapURL;
	}

	public String getCachePath() {
		return cachePath;
	}

	public TalrifenConfig getConfig() {
		return config;
	}

	public String getContentsURL() {
		return contentsURL;
	}

	public Context getContext() {
		return context;
	}

	public TalrifenErrorDefinition getErrorDefine() {
		return errorDefine;
	}

	public String getExternalStoragePath() {
		return externalStoragePath;
	}

	public String getFrameworkPath() {
		return frameworkPath;
	}
	
	public String getKeyName() {
		return keyName;
	}

	/**
	 * Uses the local form when not in direct mode, so the -S value then points at the bootstrap
	 * file under appPath.
	 */
	public String getParameterString() {
		return getParameterString(!direct);
	}

	/**
	 * Example: keyName talrifen, threadCount 3, a non-empty bootstrap URL, an empty project URL
	 * and no screen id give -K "talrifen" -S "<bootstrap>" -THR 3. With a null or empty bootstrap
	 * URL, the string switches to -FJ with the framework path and -X with getStartupURL, which may
	 * scan appPath.
	 */
	public String getParameterString(boolean local) {
		String ret = "";

		if (bootstrapURL != null && !bootstrapURL.isEmpty()) {
			String _bootstrapURL = null;
			if (local) {
				String assetPath = TalrifenUtils.completePath("file://", appPath);
				_bootstrapURL = TalrifenUtils.completePath(assetPath, Constant.BOOTSTRAP_FILENAME);
			}
			else {
				_bootstrapURL = getBootstrapURL();
			}

			if (projectURL != null && !projectURL.isEmpty()) {
				// -PJ is only added when a project URL is set, so the empty preference default
				// leaves it out.
				ret = String.format("-K \"%s\" -S \"%s\" -PJ \"%s\" -THR %d", getKeyName(), _bootstrapURL, getProjectURL(), getThreadCount());
			}
			else {
				ret = String.format("-K \"%s\" -S \"%s\" -THR %d", getKeyName(), _bootstrapURL, getThreadCount());
			}
			
			// -SCR is added only in the bootstrap form, and its value is not quoted.
			if (getScreenid()!=null && !getScreenid().isEmpty()) {
				ret = ret.concat(" -SCR ").concat(getScreenid());
			}

		} else {
			if (projectURL != null && !projectURL.isEmpty()) {
				ret = String.format("-K \"%s\" -FJ \"%s\" -X \"%s\" -PJ \"%s\" -THR %d", getKeyName(), getFrameworkPath(), getStartupURL(), getProjectURL(), getThreadCount());
			}
			else {
				ret = String.format("-K \"%s\" -FJ \"%s\" -X \"%s\" -THR %d", getKeyName(), getFrameworkPath(), getStartupURL(), getThreadCount());
			}
		}

		return ret;
	}

	public String getProjectURL() {
		return projectURL;
	}

	public int getResourceID(int type, String name) {

		ResourceUtils resUtils = ResourceUtils.createInstance(context);

		return resUtils.getResourceID(type, name);
	}

	public String getScreenid() {
		return screenid;
	}

	public String getStartupFilename() {
		return startupFilename;
	}
	
	/**
	 * A saved start-up URL wins. Otherwise, when no filename is known, the first name in appPath
	 * that contains .xadl.js after its first character is taken. That name is kept in the field,
	 * not in preferences. File.list gives no fixed order, so with several matches any one may be
	 * picked. With no match the filename stays as it was and is still passed to completePath.
	 */
	public String getStartupURL() {

		if (startupURL != null) return startupURL;
		
		if (null == startupFilename || 0 >= startupFilename.length()) {
			
			File dir = new File(appPath);
			if (dir.isDirectory()) {
				String[] files = dir.list(new FilenameFilter() {
					public boolean accept(File dir, String name) {
						// indexOf above zero rejects names without .xadl.js and names that start
						// with it. For example, Main.xadl.js matches and .xadl.js does not.
						return 0 < name.indexOf(".xadl.js");
					}
				});

				if (null != files && 0 < files.length) {
					startupFilename = files[0];
				}
			}
		}
		return TalrifenUtils.completePath(TalrifenUtils.completePath("file://", appPath), startupFilename);
	}

	public int getTargetSdkVersion() {
		return targetSdkVersion;
	}
	
	public int getThreadCount() {
		return threadCount;
	}
	
	public String getTmpPath() {
		return tmpPath;
	}

	public TalrifenTypeDefinition getTypeDefinition() {
		return typeDefinition;
	}

	public String getUpdateURL() {
		return updateURL;
	}

	/**
	 * Below Honeycomb the answer is true, and from Honeycomb up to before Ice Cream Sandwich it is
	 * false. From Ice Cream Sandwich on, the device's ViewConfiguration decides. The result is
	 * cached after the first call.
	 */
	@SuppressLint("NewApi")
	public boolean hasMenuButton() {

		if (hasMenuButton == null) {
			
			hasMenuButton = true;
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				
				hasMenuButton = false;
			}

			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				hasMenuButton = ViewConfiguration.get(context).hasPermanentMenuKey();
			}
		}

		return hasMenuButton;
	}

	public boolean isDirect() {
		return direct;
	}

	public boolean isExistArchive() {
		return existArchive;
	}

	public boolean isLargeTablet() {

		if (isLargeTablet == null) {

			// Masks screenLayout down to its size bits. xlarge counts as a large tablet here,
			// while isSmallTablet matches large, so a device is never both.
			int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

			isLargeTablet = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && (screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE);
		}

		return isLargeTablet;
	}

	public boolean isSmallTablet() {

		if (isSmallTablet == null) {
			
			int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

			isSmallTablet = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE);
		}

		return isSmallTablet;
	}

	/**
	 * True for large or xlarge screens on Honeycomb or later. Small and normal screens, or older
	 * versions, give false.
	 */
	public boolean isTablet() {

		return isLargeTablet() || isSmallTablet();
	}
	
	@SuppressLint("InlinedApi")
	public boolean isTelevision() {

		if (isTelevision == null) {
			
			// Cached after the first lookup, like the screen flags.
			isTelevision = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEVISION);
		}

		return isTelevision;
	}

	public void loadConfig(XmlResourceParser parser) throws XmlPullParserException, IOException {
		config.load(parser);
	}

	public void loadConfig(File file) throws ParserConfigurationException, SAXException, IOException {
		config.load(file);
	}

	public void loadConfig(InputStream in) throws ParserConfigurationException, SAXException, IOException {
		config.load(in);
	}

	public void loadConfig(String uri) throws ParserConfigurationException, SAXException, IOException {
		config.load(uri);
	}

	public void loadConfig(InputSource source) throws ParserConfigurationException, SAXException, IOException {
		config.load(source);
	}

	public void loadErrorDefine(XmlResourceParser parser) throws XmlPullParserException, IOException {

		errorDefine.load(parser);
	}

	public void loadErrorDefine(File file) throws ParserConfigurationException, SAXException, IOException {

		errorDefine.load(file);
	}

	public void loadErrorDefine(InputStream in) throws ParserConfigurationException, SAXException, IOException {

		errorDefine.load(in);
	}

	public void loadErrorDefine(String uri) throws ParserConfigurationException, SAXException, IOException {

		errorDefine.load(uri);
	}

	public void loadErrorDefine(InputSource source) throws ParserConfigurationException, SAXException, IOException {
		errorDefine.load(source);
	}

	/**
	 * Reads the ArchiveInfo.xml under appPath that existArchiveInfo checks for. The path follows
	 * the current appPath.
	 */
	public void loadTypeDefinition() throws ParserConfigurationException, SAXException, IOException {
		typeDefinition.load(new File(getArchiveInfoPath()));
	}

	public void loadTypeDefinition(XmlResourceParser parser) throws XmlPullParserException, IOException {

		typeDefinition.load(parser);
	}

	public void loadTypeDefinition(File file) throws ParserConfigurationException, SAXException, IOException {

		typeDefinition.load(file);
	}

	public void loadTypeDefinition(InputStream in) throws ParserConfigurationException, SAXException, IOException {

		typeDefinition.load(in);
	}

	public void loadTypeDefinition(String uri) throws ParserConfigurationException, SAXException, IOException {

		typeDefinition.load(uri);
	}

	public void loadTypeDefinition(InputSource source) throws ParserConfigurationException, SAXException, IOException {

		typeDefinition.load(source);
	}

	/**
	 * Resource is an inner class, so each one is bound to this manager instance.
	 */
	public Resource newResource() {
		return new Resource();
	}

	/**
	 * Returns a Resource filled from the XML file. Parser errors propagate, and no partly filled
	 * Resource is returned.
	 */
	public Resource parseResource(File file) throws ParserConfigurationException, SAXException, IOException {

		Resource resource = new Resource();
		resource.parse(file);
		return resource;
	}

	public void setAdlURL(String adlURL) {
		this.adlURL = adlURL;
	}

	/**
	 * Changes only the field. The framework path and the default bootstrap URL were built from the
	 * earlier value and are not recomputed.
	 */
	public void setAppPath(String appPath) {
		this.appPath = appPath;
	}
	
	public void setAssetManager(AssetManager assetManager) {
		this.assetManager = assetManager;
	}

	public void setBootstrapURL(String bootstrapURL) {
		setBootstrapURL(bootstrapURL, false);
	}

	public void setBootstrapURL(String bootstrapURL, boolean direct) {

		this.bootstrapURL = bootstrapURL;
		
		
		String contentsURL = getContentsURL();
		if (contentsURL==null || contentsURL.length()<=0) {
			int pos = bootstrapURL.lastIndexOf('/');

			if (0<pos) {
				setContentsURL(bootstrapURL.substring(0, pos));
			}
		}

		setDirect(direct);

	}

	public void setCachePath(String cachePath) {
		this.cachePath = cachePath;
	}

	public void setConfig(TalrifenConfig config) {
		this.config = config;
	}

	public void setContentsURL(String contentsURL) {
		this.contentsURL = contentsURL;
	}

	public void setDirect(boolean direct) {
		this.direct = direct;
	}

	public void setErrorDefine(TalrifenErrorDefinition errorDefine) {
		this.errorDefine = errorDefine;
	}

	public void setFrameworkPath(String frameworkPath) {
		this.frameworkPath = frameworkPath;
	}

	public void setKeyName(String keyName) {
		this.keyName = keyName;
	}

	/**
	 * A null value clears the field for this run but leaves the saved value, which the next
	 * construction reads back.
	 */
	public void setProjectURL(String projectURL) {

		this.projectURL = projectURL;

		if (projectURL != null) {
			storeProjectURL(projectURL);
		}

	}

	public void setScreenid(String screenid) {
		this.screenid = screenid;
	}
	
	/**
	 * Non-null names are saved. Passing null makes getStartupURL scan appPath again when no
	 * start-up URL is set.
	 */
	public void setStartupFilename(String startupFilename) {
		this.startupFilename = startupFilename;

		if (startupFilename != null) {
			storeStartupFilename(startupFilename);
		}
	}
	
	/**
	 * Once saved, a non-null URL takes priority over any start-up filename in getStartupURL, now
	 * and after a restart.
	 */
	public void setStartupURL(String startupURL) {

		this.startupURL = startupURL;

		if (startupURL != null) {
			storeStartupURL(startupURL);
		}

	}

	/**
	 * Values outside 3 to 10 are ignored and the previous count stays. For example, 12 leaves 3 in
	 * place on a fresh instance.
	 */
	public void setThreadCount(int threadCount) {
		if (3 <= threadCount && 10 >= threadCount) {
			this.threadCount = threadCount;
		}
	}

	public void setTmpPath(String tmpPath) {
		this.tmpPath = tmpPath;
	}

	public void setTypeDefinition(TalrifenTypeDefinition typeDefinition) {
		this.typeDefinition = typeDefinition;
	}

	/**
	 * As with the other persisted setters, null clears the field only in memory.
	 */
	public void setUpdateURL(String updateURL) {

		this.updateURL = updateURL;

		if (updateURL != null) {
			storeUpdateURL(updateURL);
		}
	}

	
	
	/**
	 * Collects app files and theme files grouped by archive or theme name, each group mapping a
	 * path to its ResourceFile. Entries come from the XML parser, from a comma-separated text
	 * file, or from the newAppResourceFile and newThemeResourceFile calls. They leave through
	 * writeTo, print and the two JavaScript builders.
	 */
	public class Resource {
		private SAXParserFactory parserFactory;
		private Map<String, Map<String, ResourceFile>> appFiles;
		private Map<String, Map<String, ResourceFile>> themeFiles;

		public Resource() {
			parserFactory = SAXParserFactory.newInstance();
			appFiles = new HashMap<>();
			
			themeFiles = new HashMap<>();
		}

		
		/**
		 * Reads each line as filename,path. For example, "Form1.xfdl, forms/Form1.xfdl" adds path
		 * forms/Form1.xfdl with xfdl Form1.xfdl under the given archive. Lines without exactly two
		 * comma fields are skipped. split drops trailing empty fields, so a line ending in a comma
		 * has one field and is skipped too.
		 */
		public void appendAppFilesFromTextFile(String archiveFileName, File file) throws IOException {

			BufferedReader reader = null;

			try {
				// skip a UTF-8 byte order mark if present
				byte[] bom = new byte[3];
				PushbackInputStream pis = new PushbackInputStream(new FileInputStream(file), bom.length );
				pis.read( bom, 0, bom.length );
				if( bom[ 0 ] != (byte)0xEF || bom[ 1 ] != (byte)0xBB || bom[ 2 ] != (byte)0xBF )
				{
					pis.unread( bom, 0, bom.length );
				}
				// InputStreamReader uses the platform default charset here. The marker check above
				// only removes the UTF-8 byte order mark.
				reader = new BufferedReader(new InputStreamReader(pis));

				String line;
				while ((line = reader.readLine()) != null) {
					if (line != null && line.length() > 0) {
						String[] names = line.split(",");
						if (2 != names.length) continue;
						
						newAppResourceFile(archiveFileName, names[1].trim(), names[0].trim());
					}
				}

			} finally {
				if (null != reader) {
					reader.close();
				}
			}
		}

		
		/**
		 * Both globals are first set to empty arrays and then replaced by object literals when
		 * there is data, so the script defines them even for an empty Resource. App entries map
		 * resource name to path, such as "Form1.xfdl":"forms/Form1.xfdl". Theme entries map path
		 * to size written as a string, such as "img/a.png":"2048". HashMap iteration decides the
		 * order of entries.
		 */
		public void buildJavaScript(File file) throws IOException {

			OutputStreamWriter writer = null;

			try {
				writer = new OutputStreamWriter(new FileOutputStream(file), "utf-8");

				writer.write("application.files = new Array();\n");
				writer.write("application.theme = new Array();\n");
				
				if (0 < appFiles.size()) {
					writer.write("application.files = {\n");

					Iterator<String> archiveItr = appFiles.keySet().iterator();
					while (archiveItr.hasNext()) {
						String archiveFileName = archiveItr.next();

						Map<String, ResourceFile> files = appFiles.get(archiveFileName);

						
						Iterator<String> fileItr = files.keySet().iterator();
						while (fileItr.hasNext()) {
							String path = fileItr.next();

							String resourceName = files.get(path).getTalrifenResourceName();

							if (resourceName != null && resourceName.length() > 0) {
								// The comma is dropped only when both the archive and file
								// iterators are exhausted, which marks the last entry of the whole
								// object.
								if (!(archiveItr.hasNext()) && !(fileItr.hasNext())) {
									writer.write("\"" + resourceName + "\":\"" + path + "\"\n");
								} else {
									writer.write("\"" + resourceName + "\":\"" + path + "\",\n");
								}

							}
						}
					}

					writer.write("};\n");
				}
				
				
				if (0 < themeFiles.size()) {

					writer.write("application.theme = {\n");
					Iterator<String> archiveItr = themeFiles.keySet().iterator();

					
					while ( archiveItr.hasNext()) {

						String archiveFileName = archiveItr.next();
						Map<String, ResourceFile> themeResFiles = themeFiles.get(archiveFileName);

						Iterator<String> themes = themeResFiles.keySet().iterator();
						while ( themes.hasNext()) {

							String resPath = themes.next();
							ResourceFile rf = themeResFiles.get(resPath);


							if (!(archiveItr.hasNext()) && !(themes.hasNext())) {
								writer.write("\"" + resPath + "\":\"" + rf.getSize() + "\"\n");
							} else {
								writer.write("\"" + resPath + "\":\"" + rf.getSize() + "\",\n");
							}

						}

					}
					writer.write("};\n");
				}
				
				
				
			} finally {
				if (null != writer) {
					writer.flush();
					writer.close();
				}
			}
		}
		
		
		/**
		 * Writes a self-invoking script that registers every app resource name, every theme
		 * archive name and every theme file path with talrifen._addLocalCacheUrl. The block runs
		 * only when talrifen is defined.
		 */
		public void buildJavaScript2(File file) throws IOException {

			// The IIFE wraps the registrations so they run only inside the talrifen check.
			OutputStreamWriter writer = null;

			try {
				writer = new OutputStreamWriter(new FileOutputStream(file), "utf-8");

				writer.write("(function() {\n");
				writer.write("if (talrifen) {\n");
				
				if (0 < appFiles.size()) {

					Iterator<String> archiveItr = appFiles.keySet().iterator();
					while (archiveItr.hasNext()) {
						String archiveFileName = archiveItr.next();

						Map<String, ResourceFile> files = appFiles.get(archiveFileName);

						
						Iterator<String> fileItr = files.keySet().iterator();
						while (fileItr.hasNext()) {
							String path = fileItr.next();

							String resourceName = files.get(path).getTalrifenResourceName();

							// Only app files with a resource name are registered; entries with
							// both xfdl and xadl empty are skipped.
							if (resourceName != null && resourceName.length() > 0) {
								writer.write("\ttalrifen._addLocalCacheUrl(\"" + resourceName + "\");\n");

							}
						}
					}
				}
				
				
				if (0 < themeFiles.size()) {

					Iterator<String> archiveItr = themeFiles.keySet().iterator();
					
					while ( archiveItr.hasNext()) {

						String path="";
						String archiveFileName = archiveItr.next();
						Map<String, ResourceFile> themeResFiles = themeFiles.get(archiveFileName);
						// The archive name is cut at its first dot unless that dot is the first
						// character, so default.xtheme is registered as default.
						if(archiveFileName.indexOf('.') > 0)
							archiveFileName = archiveFileName.substring(0, archiveFileName.indexOf('.'));
						writer.write("\ttalrifen._addLocalCacheUrl(\"" + archiveFileName + "\");\n");
												
						Iterator<String> themes = themeResFiles.keySet().iterator();
						while ( themes.hasNext()) {

							String resPath = themes.next();
							ResourceFile rf = themeResFiles.get(resPath);
							path = rf.getPath();
							if(null != path && path.length() > 0)
								writer.write("\ttalrifen._addLocalCacheUrl(\"theme://" + path + "\");\n");

						}

					}
					
				}
				// This image URL is registered in every generated script, even when both maps are
				// empty.
				writer.write("\ttalrifen._addLocalCacheUrl(\"./talrifen17lib/resources/images/waitimage.gif\");\n");
				writer.write("}\n");
				writer.write("})();\n");
				
				
				
			} finally {
				if (null != writer) {
					writer.flush();
					writer.close();
				}
			}
		}

		/**
		 * Returns the live maps rather than copies; the parser handler adds entries through them.
		 */
		public Map<String, Map<String, ResourceFile>> getAppFiles() {
			return appFiles;
		}

		public Map<String, Map<String, ResourceFile>> getThemeFiles() {
			return themeFiles;
		}

		
		public void load(File file) throws ParserConfigurationException, SAXException, IOException {
			parse(file);
		}

		
		public void load(InputStream in) throws ParserConfigurationException, SAXException, IOException {
			parse(in);
		}

		
		public void load(String uri) throws ParserConfigurationException, SAXException, IOException {
			parse(uri);
		}

		
		public void load(InputSource source) throws ParserConfigurationException, SAXException, IOException {
			parse(source);
		}

		/**
		 * Picks the slot from the filename's extension. Main.XADL goes to xadl because the match
		 * ignores case, while Form1.xfdl or a name without extension such as README goes to xfdl.
		 * A dot at index 0 counts as no extension. Returns null if any argument is null.
		 */
		public ResourceFile newAppResourceFile(String archiveFileName, String path, String filename) {
			ResourceFile file = null;

			if (archiveFileName != null && path != null && filename != null) {

				String ext = null;
				int index = filename.lastIndexOf(".");

				if (0 < index) {
					ext = filename.substring(index + 1);
				}

				boolean isXadl = (ext != null && ext.equalsIgnoreCase("xadl")) ? true : false;

				file = newAppResourceFile(archiveFileName, path, isXadl ? filename : null, isXadl ? null : filename);
			}

			return file;
		}
		
		
		

		/**
		 * Needs an archive name, a path and at least one of xadl or xfdl; otherwise it returns
		 * null and adds nothing. The archive's map is created on first use, and an entry with the
		 * same path replaces the earlier one.
		 */
		public ResourceFile newAppResourceFile(String archiveFileName, String path, String xadl, String xfdl) {
			ResourceFile resourceFile = null;

			
			if (archiveFileName  != null && path != null && (xadl != null || xfdl != null)) {
				resourceFile = new ResourceFile(path);

				resourceFile.setXadl(xadl);
				resourceFile.setXfdl(xfdl);

				Map<String, ResourceFile> files = appFiles.get(archiveFileName);
				if (files != null) {
					files.put(path, resourceFile);
				} else {
					files = new HashMap<String, ResourceFile>();
					files.put(path, resourceFile);
					appFiles.put(archiveFileName, files);
				}
			}

			return resourceFile;
		}

		/**
		 * The theme name is the text after Constant.THEME_RESOURCE up to the next slash, and the
		 * map key is the rest. For a path of the form <prefix><key>blue/img/a.png, the file lands
		 * in theme blue under img/a.png with the given size. archiveFileName is only checked for
		 * null.
		 */
		public ResourceFile newThemeResourceFile(String archiveFileName, String path, long size) {
			ResourceFile resourceFile = null;

			if (archiveFileName  != null && path != null) {


				String key = Constant.THEME_RESOURCE;
				// The path is expected to hold the key with a slash somewhere after it, so that
				// the two offsets bound the theme folder name.
				int offset = path.indexOf(key) + key.length();
				int offset2 = path.indexOf('/', offset);
				String theme = path.substring(offset, offset2);
				String resPath = path.substring(offset2 + 1);

				resourceFile = new ResourceFile(resPath);
				resourceFile.setSize(size);

				// Groups are keyed by the theme name taken from the path; a repeated resource path
				// in the same theme replaces the earlier entry.
				Map<String, ResourceFile> files = themeFiles.get(theme);
				if (files != null) {
					files.put(resPath, resourceFile);
				} else {
					files = new HashMap<String, ResourceFile>();
					files.put(resPath, resourceFile);
					themeFiles.put(theme, files);
				}

			}

			return resourceFile;
		}

		
		/**
		 * Each parse makes a new SAX parser and handler, so one Resource can read several sources.
		 * A parsed group replaces any group of the same name, and other groups stay.
		 */
		protected void parse(File file) throws ParserConfigurationException, SAXException, IOException {
			SAXParser parser = parserFactory.newSAXParser();

			parser.parse(file, new ResourceDefaultHandler(this));
		}

		
		protected void parse(InputStream in) throws ParserConfigurationException, SAXException, IOException {
			SAXParser parser = parserFactory.newSAXParser();

			parser.parse(in, new ResourceDefaultHandler(this));
		}

		
		protected void parse(String uri) throws ParserConfigurationException, SAXException, IOException {
			SAXParser parser = parserFactory.newSAXParser();

			parser.parse(uri, new ResourceDefaultHandler(this));
		}

		
		protected void parse(InputSource source) throws ParserConfigurationException, SAXException, IOException {
			SAXParser parser = parserFactory.newSAXParser();

			parser.parse(source, new ResourceDefaultHandler(this));
		}

		
		/**
		 * Debug dump that prints path and resource name for app files, and path and size for theme
		 * files.
		 */
		protected void print(PrintStream out) {

			out.println("=== Resource");

			
			if (0 < appFiles.size()) {

				out.println("--- app files");

				Iterator<String> iter = appFiles.keySet().iterator();
				while (iter.hasNext()) {
					String archiveFileName = iter.next();

					Map<String, ResourceFile> files = appFiles.get(archiveFileName);

					out.println("   --- " + archiveFileName);

					Iterator<String> iterFiles = files.keySet().iterator();
					while (iterFiles.hasNext()) {
						String path = iterFiles.next();

						out.println("   \"" + path + "\", \"" + files.get(path).getTalrifenResourceName() + "\"");
					}
				}
			}

			
			if (0 < themeFiles.size()) {

				out.println("--- theme files");

				Iterator<String> iterThemes = themeFiles.keySet().iterator();
				while (iterThemes.hasNext()) {
					String theme = iterThemes.next();

					Map<String, ResourceFile> files = themeFiles.get(theme);

					out.println("   --- " + theme);

					Iterator<String> iterFiles = files.keySet().iterator();
					while (iterFiles.hasNext()) {
						String path = iterFiles.next();

						out.println("   \"" + path + "\" : " + files.get(path).getSize());
					}
				}
			}

		}

		public void setAppFiles(Map<String, Map<String, ResourceFile>> appFiles) {
			this.appFiles = appFiles;
		}

		public void setThemeFiles(Map<String, Map<String, ResourceFile>> themeFiles) {
			this.themeFiles = themeFiles;
		}

		/**
		 * Writes the maps as XML under a resource root, with app-files and theme-files groups
		 * keyed by archive-filename. Each app file gets its xfdl attribute when that is non-empty,
		 * otherwise its xadl; a file with neither is left out. Theme files carry their size.
		 */
		public void writeTo(File file) throws IOException {
			OutputStreamWriter writer = null;

			try {
				writer = new OutputStreamWriter(new FileOutputStream(file), "utf-8");

				writer.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");

				writer.write("<resource>\n");

				
				if (0 < appFiles.size()) {

					Iterator<String> iter = appFiles.keySet().iterator();
					while (iter.hasNext()) {
						String archiveFileName = iter.next();

						Map<String, ResourceFile> files = appFiles.get(archiveFileName);

						writer.write("<app-files archive-filename=\"" + archiveFileName + "\">\n");

						Iterator<String> iterFiles = files.keySet().iterator();
						while (iterFiles.hasNext()) {
							String path = iterFiles.next();

							ResourceFile file2 = files.get(path);
							String xfdl = file2.getXfdl();
							if (xfdl != null && xfdl.length() > 0) {
								writer.write("<file path=\"" + path + "\" xfdl=\"" + xfdl + "\"/>\n");
							} else {
								String xadl = file2.getXadl();
								if (xadl != null && xadl.length() > 0) {
									writer.write("<file path=\"" + path + "\" xadl=\"" + xadl + "\"/>\n");
								}
							}
						}

						writer.write("</app-files>\n");
					}
				}

				
				if (0 < themeFiles.size()) {

					Iterator<String> iterThemes = themeFiles.keySet().iterator();
					while (iterThemes.hasNext()) {
						String theme = iterThemes.next();

						Map<String, ResourceFile> files = themeFiles.get(theme);

						writer.write("<theme-files archive-filename=\"" + theme + "\">\n");

						Iterator<String> iterFiles = files.keySet().iterator();
						while (iterFiles.hasNext()) {
							String path = iterFiles.next();

							writer.write("<file path=\"" + path + "\" size=\"" + files.get(path).getSize() + "\"/>\n");
						}

						writer.write("</theme-files>\n");
					}
				}

				writer.write("</resource>\n");

			} finally {
				if (null != writer) {
					writer.flush();
					writer.close();
				}
			}
		}

		
		/**
		 * Tracks nesting with flags. Nothing is read until the resource element opens. Then
		 * app-files or theme-files opens a group named by its archive-filename attribute, with a
		 * fresh map. Each file element inside adds one ResourceFile to that map. Element names are
		 * matched to the Constant values ignoring case.
		 */
		protected class ResourceDefaultHandler extends DefaultHandler2 {

			private Resource resource;

			private boolean startedAppFiles;
			private boolean startedThemeFiles;
			private boolean startedResource;
			private boolean startedFile;

			
			private String archiveFileName;

			public ResourceDefaultHandler(Resource resource) {
				this.resource = resource;
			}

			@Override
			public void endDocument() throws SAXException {
			}

			
			@Override
			public void endElement(String uri, String localName, String qName) throws SAXException {

				if (startedResource) {

					if (startedAppFiles) {
						// Closing a file element only clears startedFile. Closing the group clears
						// the group flag and its archive name, so later file elements outside any
						// group are ignored.
						if (startedFile && (qName.compareToIgnoreCase(Constant.FILE) == 0)) {
							startedFile = false;
						} else if (qName.compareToIgnoreCase(Constant.APP_FILES) == 0) {
							startedAppFiles = false;
							archiveFileName = null;
						}

					} else if (startedThemeFiles) {
						if (startedFile && (qName.compareToIgnoreCase(Constant.FILE) == 0)) {
							startedFile = false;
						} else if (qName.compareToIgnoreCase(Constant.THEME_FILES) == 0) {
							startedThemeFiles = false;
							archiveFileName = null;
						}
					} else if (qName.compareToIgnoreCase(Constant.RESOURCE) == 0) {
						
						startedResource = true;
					}
				}
			}

			public Resource getResource() {
				return resource;
			}

			// external entities are never resolved
			@Override
			public InputSource resolveEntity(String name, String publicId, String baseURI, String systemId) throws SAXException, IOException {
				return new InputSource(new StringReader(""));
			}

			@Override
			public void startDocument() throws SAXException {
				// Resets every flag so the handler starts each document from the outermost level.
				startedResource = false;
				startedAppFiles = false;
				startedThemeFiles = false;
				startedFile = false;
			}

			
			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

				if (startedResource) {

					if (startedAppFiles) {
						// startedFile stops a file element nested inside another from being read
						// as a second entry.
						if (!startedFile && (qName.compareToIgnoreCase(Constant.FILE) == 0)) {

							String path = attributes.getValue(Constant.PATH);

							String xfdl = attributes.getValue(Constant.XFDL);
							
							String xadl = attributes.getValue(Constant.XADL);

							// A file counts only when its group had a non-empty archive-filename.
							// Empty xfdl or xadl attributes leave those fields null.
							if(archiveFileName != null && archiveFileName.length()>0) {
								startedFile = true;
								
								ResourceFile file = new ResourceFile(path);
								if (xfdl != null && xfdl.length() > 0) {
									file.setXfdl(xfdl);
								}
								if (xadl != null && xadl.length() > 0) {
									file.setXadl(xadl);
								}
								
								Map<String, ResourceFile> files = resource.getAppFiles().get(archiveFileName);
								if (files != null) {
									files.put(path, file);
								} 
							}
						}
					} else if (startedThemeFiles) {
						if (!startedFile && (qName.compareToIgnoreCase(Constant.FILE) == 0)) {

							String path = attributes.getValue(Constant.PATH);
							String strSize = attributes.getValue(Constant.SIZE);

							if (archiveFileName != null && archiveFileName.length() > 0) {
								startedFile = true;

								ResourceFile file = new ResourceFile(path);
								if (strSize != null && strSize.length() > 0) {
									// Long.parseLong throws NumberFormatException for a size that
									// is not a decimal number; an absent size leaves 0.
									file.setSize(Long.parseLong(strSize));
								}

								Map<String, ResourceFile> files = resource.getThemeFiles().get(archiveFileName);
								if (files != null) {
									files.put(path, file);
								}
							}
						}
					} else if (!startedAppFiles && (qName.compareToIgnoreCase(Constant.APP_FILES) == 0)) {
						startedAppFiles = true;

						archiveFileName = attributes.getValue(Constant.ARCHIVE_FILENAME);
						// A group with the same name as an existing one replaces it with an empty
						// map.
						resource.getAppFiles().put(archiveFileName, new HashMap<String, ResourceFile>());

					} else if (!startedThemeFiles && (qName.compareToIgnoreCase(Constant.THEME_FILES) == 0)) {
						startedThemeFiles = true;

						archiveFileName = attributes.getValue(Constant.ARCHIVE_FILENAME);
						resource.getThemeFiles().put(archiveFileName, new HashMap<String, ResourceFile>());
					}
				} else if (!startedResource && (qName.compareToIgnoreCase(Constant.RESOURCE) == 0)) {
					
					startedResource = true;
				}
			}

		}
	}

	
	/**
	 * One file entry. App files fill xfdl or xadl, and theme files fill size, which stays 0 when
	 * never set.
	 */
	public class ResourceFile {

		
		/**
		 * Key within its group; for theme entries it is the path after the theme folder.
		 */
		private String path;

		
		private String xfdl;

		
		private String xadl;

		
		private long size;

		public ResourceFile(String path) {
			this.path = path;
		}

		/**
		 * Prefers a non-empty xfdl and otherwise returns xadl, which may itself be null or empty.
		 * The JavaScript builders skip entries where the result is empty.
		 */
		public String getTalrifenResourceName() {
			String resourceName = null;
			if (xfdl != null && xfdl.length() > 0) {
				resourceName = xfdl;
			} else {
				resourceName = xadl;
			}

			return resourceName;
		}

		public String getPath() {
			return path;
		}

		public long getSize() {
			return size;
		}

		public String getXadl() {
			return xadl;
		}

		public String getXfdl() {
			return xfdl;
		}

		public void setPath(String path) {
			this.path = path;
		}

		public void setSize(long size) {
			this.size = size;
		}

		public void setXadl(String xadl) {
			this.xadl = xadl;
		}

		public void setXfdl(String xfdl) {
			this.xfdl = xfdl;
		}

	}
}
