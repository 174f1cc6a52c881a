/*
 * Updates an app's bundled web resources and its runtime engine. It works out which resources are
 * outdated, fetches or unpacks them into the app directory, rewrites the resource index and
 * reports progress. sync() fills the shared outdated list on a background task and tells a
 * callback whether anything needs installing; download(), update() or install() then walk that
 * list, while updateFromLocal() builds the list itself from a bootstrap file and a local folder. A
 * resource is an engine package saved to the external cache, a zip archive unpacked with its entry
 * paths confined to the target folder, or a plain file placed under its target path. After a
 * successful resource loop, each install path emits PROCESS events at 0, 10, 30, 60 and 100
 * percent around rebuilding the index, and one process-wide instance holds all this state.
 */
package com.talrifen;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.talrifen.TalrifenResourceManager.Resource;
import com.talrifen.TalrifenUpdateStateEvent.StateType;
import com.talrifen.util.Constant;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.xml.sax.SAXException;

public class TalrifenUpdateManager {
	/**
	 * Single shared instance, created lazily by createInstance or getInstance(Context) from the
	 * application context; it stays null until one of them runs.
	 */
	private static TalrifenUpdateManager INSTANCE;
	private static final String LOG_TAG = "TalrifenUpdateManager";

	private Context context;

	/**
	 * Resources found outdated by the last sync or chosen by updateFromLocal; it is a plain
	 * ArrayList, filled by the handler on the SyncTask worker thread and read later by index in
	 * the install methods.
	 */
	private List<TalrifenUpdateResource> outdatedResoures;
	/**
	 * Wrapped as a synchronized list; addUpdateStateListener, removeUpdateStateListener and
	 * fireUpdateState also lock the manager itself, so the indexed walk in fireUpdateState does
	 * not interleave with add or remove.
	 */
	private List<TalrifenUpdateStateListener> updateStateListeners;

	/**
	 * OS and model strings passed to TalrifenUpdateItem.lookup to pick the resources meant for
	 * this device.
	 */
	private String osType;
	private String deviceType;

	private TalrifenUpdateHandler updateHandler;

	/**
	 * Reset from the update item's autoupdate attribute each time getResources gets that far: true
	 * only for "auto", in any letter case.
	 */
	private boolean autoUpdate;
	/**
	 * Selects the sync and install strategy; the code compares it to "update", "local" and
	 * "server", and with "server" the install loops skip archives and plain files, so only engine
	 * packages are fetched.
	 */
	private String updateType;
	/**
	 * Records whether the last sync with firstExe_updateEngine set found its resources in the
	 * bundled assets or had to go to the server; no other path sets it.
	 */
	private UpdatedType updatedType;	
	/**
	 * Set by the caller; firstExe makes sync read from the bundled assets and makes install fall
	 * back to download when no bundled archive exists, while firstExe_updateEngine tries the
	 * assets first and the server second.
	 */
	private boolean firstExe, firstExe_updateEngine;

	private String errorMsg = null;
	private String confirmationMessage = null;

	/**
	 * Receives the sync outcome; it must be set before sync() because onPostExecute calls it
	 * without a null check.
	 */
	private OnCheckUpdateResourceFromServerCb syncCallback;

	/**
	 * Called once per sync on the main thread, with true when the caller should go on to install.
	 */
	interface OnCheckUpdateResourceFromServerCb {
		void onCheckUpdateResourceFromServer(boolean needToUpdate);
	}

	public enum UpdatedType {
		Asset, 
		Server 
	}

	/**
	 * Defaults are automatic updates, the "update" strategy, not a first run and the default
	 * handler; both factory methods pass the application context here.
	 */
	private TalrifenUpdateManager(Context context) {
		this.osType = "Android " + Build.VERSION.RELEASE;
		this.deviceType = Build.MODEL;

		this.autoUpdate = true;
		this.updateType = "update"; // default 
		this.firstExe = false;
		this.firstExe_updateEngine = false;
		this.context = context;
		this.updateHandler = new TalrifenDefaultUpdateHandler2();
		this.updateStateListeners = Collections.synchronizedList(new ArrayList<TalrifenUpdateStateListener>());
		this.outdatedResoures = new ArrayList<TalrifenUpdateResource>();
	}

	/**
	 * Moves a non-archived resource file from source into its target folder, by rename when
	 * possible, else by a byte copy followed by deleting the source; a missing source file is
	 * skipped without error.
	 */
	private void copy(Resource resource, TalrifenUpdateResource updateResource, String source) throws FileNotFoundException, IOException {
		TalrifenResourceManager resourceManager = TalrifenResourceManager.getInstance();
		String destination = resourceManager.getAppPath();
		String tmp = resourceManager.getTmpPath();

		// Theme resources get an extra folder named after the resource filename under their target
		// path; others go straight into the target path, both relative to the app path.
		destination = TalrifenUtils.completePath(destination, updateResource.isTheme() ? TalrifenUtils.completePath(updateResource.getTargetPath(), updateResource.getFilename()) : updateResource.getTargetPath());
		TalrifenUtils.createDirectory(destination);
		TalrifenUtils.changeFilePermission(destination);

		// The resource's file name is used both to find it in source and to name it at the
		// destination.
		final File archive = new File(source, updateResource.getFile());
		if (archive.exists()) {
			final File target = new File(destination, updateResource.getFile());
			// renameTo returns false when the move cannot be done in place, such as across file
			// systems, which is why a stream copy follows.
			if (!archive.renameTo(target)) {
				InputStream is = new FileInputStream(archive);
				OutputStream os = null;
				try {
					os = new FileOutputStream(target);
					TalrifenUtils.write(os, is, (int) archive.length());
				} finally {
					is.close();
					if (os != null)
						os.close();
				}
				// The source is deleted only after the copy finished; an exception from the copy
				// propagates after the finally and leaves it in place.
				archive.delete();
			}
		}

	}

	/**
	 * Returns the existing instance if there is one, so the passed context only matters on the
	 * first call.
	 */
	public static synchronized TalrifenUpdateManager createInstance(Context context) {
		if (INSTANCE == null)
			INSTANCE = new TalrifenUpdateManager(context.getApplicationContext());
		return INSTANCE;
	}

	/**
	 * Resolves a zip entry name under destination and rejects names whose canonical path escapes
	 * it; e.g. destination "/app/www" with entry "../x" canonicalises to "/app/x", which neither
	 * equals "/app/www" nor starts with "/app/www/", so an IOException aborts the extraction.
	 */
	private static File entryFile(String destination, String name) throws IOException {
		File file = new File(destination, name);
		String basePath = new File(destination).getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// Appending the separator stops a sibling such as "/app/www2/f" from passing the prefix
		// test against "/app/www".
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!filePath.equals(basePath) && !filePath.startsWith(prefix))
			throw new IOException("Zip entry is outside of the target directory: " + name);
		return file;
	}

	/**
	 * Unpacks an archive file from source by streaming it with ZipInputStream, without progress
	 * events; per-entry handling matches extract2.
	 */
	private void extract(Resource resource, TalrifenUpdateResource updateResource, String source) throws FileNotFoundException, IOException {
		TalrifenResourceManager resourceManager = TalrifenResourceManager.getInstance();
		String destination = resourceManager.getAppPath();
		String tmp = resourceManager.getTmpPath();

		destination = TalrifenUtils.completePath(destination, updateResource.isTheme() ? TalrifenUtils.completePath(updateResource.getTargetPath(), updateResource.getFilename())
				: updateResource.getTargetPath());
		TalrifenUtils.createDirectory(destination);
		TalrifenUtils.changeFilePermission(destination);

		FileOutputStream out = null;
		ZipInputStream in = null;
		try {
			in = new ZipInputStream(new FileInputStream(new File(source, updateResource.getFile())));
			// Each getNextEntry positions the stream at the next entry and read returns -1 at that
			// entry's end, so the inner copy loop writes exactly one entry.
			for (ZipEntry entry = null; (entry = in.getNextEntry()) != null;) {
				File file = entryFile(destination, entry.getName());
				if (entry.isDirectory()) {
					TalrifenUtils.createDirectory(file, true);
				} else {
					// Parent folders are created first because a zip file need not list directory
					// entries before the files inside them.
					TalrifenUtils.createDirectory(file.getParentFile(), true);
					try {
						out = new FileOutputStream(file);

						byte buffer[] = new byte[8192];
						int bytesRead;
						while ((bytesRead = in.read(buffer)) != -1)
							out.write(buffer, 0, bytesRead);
						out.flush();
					} finally {
						if (out != null) {
							out.flush();
							out.close();
						}
					}
					// Theme entries of a resource-type package are recorded in the index with
					// their size; otherwise a file named like the include list has its listed
					// names appended to the index, so an entry matching both rules is recorded
					// only as theme.
					if (updateResource.isTypeResource()
							&& entry.getName().contains(Constant.THEME_RESOURCE)) {
						resource.newThemeResourceFile(updateResource.getFile(),
								entry.getName(), file.length());
					}
					else if (file.getName().equalsIgnoreCase(Constant.INCLUDE_LIST_FILE)) {
						resource.appendAppFilesFromTextFile(
								updateResource.getFile(), file);
					}
				}
			}
		} finally {
			// Also reached when an entry path was rejected, so the stream is closed on every exit.
			if (in != null) {
				in.closeEntry();
				in.close();
			}
		}
	}	

	/**
	 * Unpacks an archive file from source with ZipFile, which knows the entry count in advance and
	 * can therefore report DECOMPRESS progress in percent.
	 */
	private void extract2(Resource resource, TalrifenUpdateResource updateResource, String source)
			throws FileNotFoundException, IOException {

		TalrifenResourceManager resourceManager = TalrifenResourceManager.getInstance();
		String destination = resourceManager.getAppPath();
		String tmp = resourceManager.getTmpPath();

		destination = TalrifenUtils.completePath(destination, updateResource.isTheme()
				? TalrifenUtils.completePath(updateResource.getTargetPath(), updateResource.getFilename())
				: updateResource.getTargetPath());
		TalrifenUtils.createDirectory(destination);
		TalrifenUtils.changeFilePermission(destination);

		InputStream is = null;
		OutputStream os = null;
		ZipFile file = null;
		try {
			file = new ZipFile(new File(source, updateResource.getFile()));
			int size = file.size();
			int counter = 0;
			// 진행 상태를 알릴 항목 간격
			int decompressUpdateFileCount;
			// Progress interval in entries; e.g. 5 entries give round(2.5) = 3, firing at entries
			// 0 and 3, and 25 entries give round(25 / 5.0) = 5, firing at 0, 20, 40, 60 and 80
			// percent. An empty archive skips the loop, so a zero interval is never used as a
			// divisor.
			if (size < 10) {
				decompressUpdateFileCount = Math.round(size / 2.0f);
			} else if (size < 10 && size >= 50) {
				if (size < 50 && size >= 100) {
					decompressUpdateFileCount = Math.round(size / 20.0f);
				} else {
					decompressUpdateFileCount = Math.round(size / 10.0f);
				}
			} else {
				decompressUpdateFileCount = Math.round(size / 5.0f);
			}
			{
				// Initial 0 percent event before any entry is written.
				fireUpdateState(new TalrifenUpdateStateEvent(this, StateType.DECOMPRESS, updateResource, 0));
			}
			int percent = 0;
			for (Enumeration<? extends ZipEntry> entries = file.entries(); entries.hasMoreElements();) {
				ZipEntry entry = (ZipEntry) entries.nextElement();
				// A rejected entry path throws out of the loop, and the outer finally still closes
				// the ZipFile.
				File outfile = entryFile(destination, entry.getName());
				if (entry.isDirectory()) {
					TalrifenUtils.createDirectory(outfile, true);
				} else {
					TalrifenUtils.createDirectory(outfile.getParentFile(), true);
					is = null;
					os = null;
					try {
						os = new BufferedOutputStream(new FileOutputStream(outfile), 8192);

						is = file.getInputStream(entry);
						byte buffer[] = new byte[8192];
						int bytesRead;
						while ((bytesRead = is.read(buffer)) != -1)
							os.write(buffer, 0, bytesRead);
					} finally {
						if (is != null)
							is.close();
						if (os != null) {
							os.flush();
							os.close();
						}
					}
					if (updateResource.isTypeResource()
							&& entry.getName().contains(Constant.THEME_RESOURCE)) {
						resource.newThemeResourceFile(updateResource.getFile(),
								entry.getName(), outfile.length());
					}
					else if (outfile.getName().equalsIgnoreCase(Constant.INCLUDE_LIST_FILE))
						resource.appendAppFilesFromTextFile(updateResource.getFile(), outfile);

				}
				// The counter also counts directory entries, so progress follows entries rather
				// than bytes; percent uses integer division, e.g. counter 5 of 25 gives 20.
				if (counter % decompressUpdateFileCount == 0) {
					percent = (counter * 100) / size;
					fireUpdateState(
							new TalrifenUpdateStateEvent(this, StateType.DECOMPRESS, updateResource, percent));
				}
				counter++;
			}
			// The counter stops at size - 1, so the in-loop percent stays below 100 and the
			// closing 100 event is sent here.
			if (percent < 100)
				fireUpdateState(new TalrifenUpdateStateEvent(this, StateType.DECOMPRESS, updateResource, 100));
		} finally {
			if (file != null)
				file.close();
		}		
	}

	/**
	 * Unpacks an archive bundled in the app assets under ASSETS_ARCHIVE_DIRNAME instead of a
	 * downloaded file; a stream gives no entry count, so only 0 and 100 percent are reported.
	 */
	private void extract3(Resource resource, TalrifenUpdateResource updateResource)
			throws FileNotFoundException, IOException {
		TalrifenResourceManager resourceManager = TalrifenResourceManager.getInstance();
		String destination = resourceManager.getAppPath();
		String tmp = resourceManager.getTmpPath();
		AssetManager assetManager = resourceManager.getAssetManager();

		destination = TalrifenUtils.completePath(destination, updateResource.isTheme()
				? TalrifenUtils.completePath(updateResource.getTargetPath(), updateResource.getFilename())
				: updateResource.getTargetPath());
		TalrifenUtils.createDirectory(destination);
		TalrifenUtils.changeFilePermission(destination);

		FileOutputStream out = null;
		ZipInputStream in = null;
		try {
			in = new ZipInputStream(
					assetManager.open(Constant.ASSETS_ARCHIVE_DIRNAME + "/" + updateResource.getFile()));
			fireUpdateState(new TalrifenUpdateStateEvent(this, StateType.DECOMPRESS, updateResource, 0));
			for (ZipEntry entry = null; (entry = in.getNextEntry()) != null;) {
				File file = entryFile(destination, entry.getName());
				if (entry.isDirectory()) {
					TalrifenUtils.createDirectory(file, true);
				} else {
					TalrifenUtils.createDirectory(file.getParentFile(), true);
					try {
						out = new FileOutputStream(file);

						byte buffer[] = new byte[8192];
						int bytesRead;
						while ((bytesRead = in.read(buffer)) != -1)
							out.write(buffer, 0, bytesRead);
						out.flush();
					} finally {
						if (out != null) {
							out.flush();
							out.close();
						}
					}
					if (updateResource.isTypeResource()
							&& entry.getName().contains(Constant.THEME_RESOURCE)) {
						resource.newThemeResourceFile(updateResource.getFile(),
								entry.getName(), file.length());
					} else if (file.getName().equalsIgnoreCase(Constant.INCLUDE_LIST_FILE))
						resource.appendAppFilesFromTextFile(updateResource.getFile(), file);

				}
			}
			fireUpdateState(new TalrifenUpdateStateEvent(this, StateType.DECOMPRESS, updateResource, 100));
		} finally {
			if (in != null) {
				in.closeEntry();
				in.close();
			}
		}
	}	

	/**
	 * Returns null until createInstance or getInstance(Context) has run.
	 */
	public static synchronized TalrifenUpdateManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Same lazy creation as createInstance, with the class lock taken inside the method instead of
	 * on it.
	 */
	public static TalrifenUpdateManager getInstance(Context context) {
		synchronized (TalrifenUpdateManager.class) {
			if (INSTANCE == null)
				INSTANCE = new TalrifenUpdateManager(context.getApplicationContext());
		}
		return INSTANCE;
	}

	/**
	 * Rewrites a text file with each LOCAL_PATH_MARK replaced by "./", writing to a "~"-prefixed
	 * sibling and then swapping it in; replaceAll treats the mark as a regular expression.
	 */
	private void modifyStartupFile(File file) throws IOException {
		File tmpFile = new File(file.getParent(), "~"+file.getName());
		BufferedReader reader = null;
		PrintWriter writer = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)), 8192);
			writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tmpFile))));
			for (String line = null; (line = reader.readLine()) != null; ) {
				// Empty lines are not copied, so the rewritten file can have fewer lines.
				if (line != null && line.length() > 0){
					if (line.indexOf(Constant.LOCAL_PATH_MARK) >= 0) {
						line = line.replaceAll(Constant.LOCAL_PATH_MARK, "./");
					}
					writer.println(line);
				}
			}
		} finally {
			if (reader != null)	reader.close();
			if (writer != null) {
				writer.flush();
				writer.close();
			}
		}
		// The original is removed first so the temporary file can take its name.
		TalrifenUtils.removeFile(file);
		tmpFile.renameTo(file);
	}

	public synchronized void addUpdateStateListener(TalrifenUpdateStateListener updateStateListener) {
		updateStateListeners.add(updateStateListener);
	}

	/**
	 * Applies the outdated list by downloading: engine packages go to the external cache, archives
	 * to the temporary folder and are then extracted, plain files go straight into their target
	 * folder. The strategy comes from the type definition's update item when there is one, else
	 * from updateType.
	 */
	public synchronized void download() throws TalrifenUpdateException {
		TalrifenResourceManager resourceManager = TalrifenResourceManager.getInstance();
		String destination = resourceManager.getAppPath();
		String tmp = resourceManager.getTmpPath();
		String cachePath = resourceManager.getContext().getExternalCacheDir().getAbsolutePath();

		File infoFile = new File(destination, Constant.RESOURCE_INFO_FILE);
		Resource resource;
		// A missing or unparsable resource index falls back to a new Resource from resourceManager
		// instead of failing the update.
		if (infoFile.exists()) {
			try {
				resource = resourceManager.parseResource(infoFile);
			} catch (Exception e) {
				e.printStackTrace();
				resource = resourceManager.newResource();
			}
		} else {
			resource = resourceManager.newResource();
		}

		// 엔진 업데이트
		TalrifenUpdateResource updateEngineResource = null;
		try {
			String _updateType;

			TalrifenUpdateItem updateItem = resourceManager.getTypeDefinition().getUpdateItem();
			if(updateItem != null) {
				_updateType = updateItem.getUpdatetype();
			} else {
				_updateType = this.getUpdateType();
			}

			// Only engine downloads are remembered; if several engine resources download, the last
			// one wins.
			for (int i = 0;i < outdatedResoures.size();i++) {
				TalrifenUpdateResource updateResource = outdatedResoures.get(i);
				if (updateResource.isEngine()) {
					if (updateHandler.download(updateResource, cachePath)) { // 엔진 다운로드 성공하면...
						updateEngineResource = updateResource;
					}
				}
				else if (updateResource.isArchived() && !_updateType.equals("server")) {
					// Extraction runs only when the handler reports the download succeeded; a
					// failed archive download still reaches success() below.
					if (updateHandler.download(updateResource, tmp)) {
						try {

							extract2(resource, updateResource, tmp);
						} catch (Exception e) {
							e.printStackTrace();
							// Any extraction failure, including a rejected entry path, ends the
							// loop; later resources in the list are not processed.
							throw new TalrifenUpdateException(e);
						}
					}
				}
				else {
					if (!_updateType.equals("server"))
						updateHandler.download(updateResource, TalrifenUtils.completePath(destination, updateResource.getTargetPath()));
				}
				// success is called for each resource reached, including ones skipped under
				// "server" and engine downloads that returned false.
				updateHandler.success(updateResource);
			}

			fireUpdateState(new TalrifenUpdateStateEvent(this, StateType.PROCESS, null, 0));

			// The bootstrap saved under a temporary name is promoted to the real name only once
			// the resources are in place.
			File tempBstJsonFile = new File(TalrifenResourceManager.getInstance().getAppPath(), Constant.BOOTSTRAP_TEMPORARY_FILENAME);
			if(tempBstJsonFile.exists())
			{
				// 임시 bootstrap 파일을 정식 파일명으로 변경한다.
				tempBstJsonFile.renameTo(new File(TalrifenResourceManager.getInstance().getAppPath(), Constant.BOOTSTRAP_FILENAME));
			}

			fireUpdateState(new TalrifenUpdateStateEvent(this, StateType.PROCESS, null, 10));
			// Steps run in a fixed order: bootstrap rename, script listing of archive files,
			// resource index, then ArchiveInfo.xml; the PROCESS percentages mark these steps, not
			// measured work.
			resource.buildJavaScript2(new File(destination, Constant.ARCHIVEFILES_JAVASCTIPT_FILE));
			fireUpdateState(new TalrifenUpdateStateEvent(this, StateType.PROCESS, null, 30));
			resource.writeTo(new File(destination, Constant.RESOURCE_INFO_FILE));
			fireUpdateState(new TalrifenUpdateStateEvent(this, StateType.PROCESS, null, 60));

			TalrifenResourceManager.getInstance().getTypeDefinition().writeTo(new File(TalrifenResourceManager.getInstance().getAppPath(), "ArchiveInfo.xml"));
			fireUpdateState(new TalrifenUpdateStateEvent(this, StateType.PROCESS, null, 100));


			// With an engine package, temp cleanup happens here before control passes to the
			// updater activity, and the finally block then skips it.
			if (updateEngineResource != null) { // 엔진 업데이트 처리
				TalrifenUtils.removeFile(tmp);
				TalrifenUtils.changeFilePermission(destination);
				TalrifenAppHelper.getInstance().getUpdatorActivity().updateRuntimeEngine(cachePath, updateEngineResource.getFile());
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new TalrifenUpdateException(e);
		} finally {
			// Without an engine package, the temporary folder is removed and permissions reset
			// whether the method succeeded or threw.
			if (updateEngineResource == null) {
				TalrifenUtils.removeFile(tmp);
				TalrifenUtils.changeFilePermission(destination);
			}
		}
	}	

	/**
	 * Calls each listener in registration order on the calling thread; holding the manager lock
	 * keeps add and remove out while the loop runs, and the install methods can call it because
	 * the lock is reentrant.
	 */
	public synchronized void fireUpdateState(TalrifenUpdateStateEvent event) {
		for (int i = 0; i < updateStateListeners.size(); i++)
			updateStateListeners.get(i).update(event);
	}
	
	public String getConfirmationMessage() {
		return confirmationMessage;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public String getErrorMsg() {
		return this.errorMsg;
	}

	public String getOsType() {
		return osType;
	}

	/**
	 * Returns the live list, not a copy, so changes by the caller affect the next install.
	 */
	public List<TalrifenUpdateResource> getOutdatedResources() {
		return outdatedResoures;
	}

	/**
	 * Reads the stored ArchiveInfo file and asks its update item for resources matching this OS
	 * and device, also refreshing autoUpdate. A load failure returns an empty list, while a file
	 * without an update item returns null, so callers must handle both.
	 */
	public List<TalrifenUpdateResource> getResources() {
		List<TalrifenUpdateResource> resources = new ArrayList<TalrifenUpdateResource>();

		TalrifenTypeDefinition typeDefinition = new TalrifenTypeDefinition();
		try {
			typeDefinition.load(new File(TalrifenResourceManager.getInstance().getArchiveInfoPath()));
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			return resources;
		} catch (SAXException e) {
			e.printStackTrace();
			return resources;
		} catch(IOException e){
			e.printStackTrace();
			return resources;
		}
		
		TalrifenUpdateItem updateItem = typeDefinition.getUpdateItem();
		if (updateItem == null)
			return null;
		resources = updateItem.lookup(osType, deviceType, resources);
		this.setAutoUpdate(updateItem.getAutoupdate().equalsIgnoreCase("auto"));
		return resources;
	}

	public TalrifenUpdateHandler getUpdateHandler() {
		return updateHandler;
	}

	/**
	 * Returns the live synchronized list.
	 */
	public List<TalrifenUpdateStateListener> getUpdateStateListeners() {
		return updateStateListeners;
	}

	public String getUpdateType() {
		return updateType;
	}

	public UpdatedType getUpdatedType() {
		return updatedType;
	}

	/**
	 * Installs archives bundled in the app instead of downloading them; engine packages and plain
	 * files still go through the handler. On a first run with no bundled archive the whole job is
	 * handed to download().
	 */
	public synchronized void install() throws TalrifenUpdateException {
		TalrifenResourceManager resourceManager = TalrifenResourceManager.getInstance();
		String destination = resourceManager.getAppPath();
		String tmp = resourceManager.getTmpPath();
		String cachePath = resourceManager.getContext().getExternalCacheDir().getAbsolutePath();

		// 처음 실행 시 내장 아카이브가 없으면 다운로드로 처리
		if (this.isFirstExe() && !resourceManager.isExistArchive()) {
			// download() takes the same lock, and Java monitors are reentrant, so this nested call
			// does not block.
			download();
			return;
		}

		File infoFile = new File(destination, Constant.RESOURCE_INFO_FILE);
		Resource resource;
		if (infoFile.exists()) {
			try {
				resource = resourceManager.parseResource(infoFile);
			} catch (Exception e) {
				e.printStackTrace();
				resource = resourceManager.newResource();
			}
		}
		else {
			resource = resourceManager.newResource();
		}

		// 엔진 업데이트 리소스 지정하기
		TalrifenUpdateResource updateEngineResource = null;

		try {
			// Unlike download(), the strategy here always comes from the updateType field.
			String _updateType = this.getUpdateType();
			for (int i = 0;i < outdatedResoures.size();i++) {
				TalrifenUpdateResource updateResource = outdatedResoures.get(i);
				if (updateResource.isEngine()) {
					if (updateHandler.download(updateResource, cachePath)) { // 엔진 다운로드 성공하면...
						updateEngineResource = updateResource;
					}
				}
				else if (updateResource.isArchived() && !_updateType.equals("server")) {
					try {
						// No download step: the archive is read straight from the app assets.
						extract3(resource, updateResource);
					} catch (Exception e) {
						e.printStackTrace();
						throw new TalrifenUpdateException(e);
					}
				}
				else {
					if (!_updateType.equals("server"))
						updateHandler.download(updateResource, TalrifenUtils.completePath(destination, updateResource.getTargetPath()));
				}
				updateHandler.success(updateResource);
			}

			fireUpdateState(new TalrifenUpdateStateEvent(this, StateType.PROCESS, null, 0));

			File tempBstJsonFile = new File(TalrifenResourceManager.getInstance().getAppPath(), Constant.BOOTSTRAP_TEMPORARY_FILENAME);
			if(tempBstJsonFile.exists())
			{
				// 임시 bootstrap 파일을 정식 파일명으로 변경한다.
				tempBstJsonFile.renameTo(new File(TalrifenResourceManager.getInstance().getAppPath(), Constant.BOOTSTRAP_FILENAME));
			}

			fireUpdateState(new TalrifenUpdateStateEvent(this, StateType.PROCESS, null, 10));
			resource.buildJavaScript2(new File(destination, Constant.ARCHIVEFILES_JAVASCTIPT_FILE));

			fireUpdateState(new TalrifenUpdateStateEvent(this, StateType.PROCESS, null, 30));
			resource.writeTo(new File(destination, Constant.RESOURCE_INFO_FILE));
			fireUpdateState(new TalrifenUpdateStateEvent(this, StateType.PROCESS, null, 60));

			TalrifenResourceManager.getInstance().getTypeDefinition().writeTo(new File(TalrifenResourceManager.getInstance().getAppPath(), "ArchiveInfo.xml"));
			fireUpdateState(new TalrifenUpdateStateEvent(this, StateType.PROCESS, null, 100));

			// Same hand-off to the updater activity as in download().
			if (updateEngineResource != null) { // 엔진 업데이트 처리
				TalrifenUtils.removeFile(tmp);
				TalrifenUtils.changeFilePermission(destination);

				TalrifenAppHelper.getInstance().getUpdatorActivity().updateRuntimeEngine(cachePath, updateEngineResource.getFile());
			}
		}
		catch (IOException e) {
			e.printStackTrace();
			throw new TalrifenUpdateException(e);
		} finally {
			if (updateEngineResource == null) {
				TalrifenUtils.removeFile(tmp);
				TalrifenUtils.changeFilePermission(destination);
			}
		}

	}

	public boolean isAutoUpdate() {
		return autoUpdate;
	}

	public boolean isFirstExe() {
		return firstExe;
	}
	
	public boolean isFirstExe_updateEngine() {
		return firstExe_updateEngine;
	}	

	public synchronized void removeUpdateStateListener(TalrifenUpdateStateListener updateStateListener) {
		updateStateListeners.remove(updateStateListener);
	}

	public void setAutoUpdate(boolean autoUpdate) {
		this.autoUpdate = autoUpdate;
	}

	public void setConfirmationMessage(String confirmationMessage) {
		this.confirmationMessage = confirmationMessage;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public void setFirstExe(boolean isFirst) {
		this.firstExe = isFirst;
	}
	
	public void setFirstExe_updateEngine(boolean firstExe_updateEngine) {
		this.firstExe_updateEngine = firstExe_updateEngine;
	}	

	public void setOnCheckUpdateServerCb(OnCheckUpdateResourceFromServerCb cb) {
		this.syncCallback = cb;
	}

	public void setUpdateHandler(TalrifenUpdateHandler updateHandler) {
		this.updateHandler = updateHandler;
	}

	public void setUpdateType(String type) {
		this.updateType = type;
	}
	
	public void setUpdatedType(UpdatedType type) {
		this.updatedType = type;
	}

	/**
	 * Empties the outdated list and starts SyncTask, returning at once; the outcome arrives later
	 * through the sync callback on the main thread, and AsyncTask.execute must be called from the
	 * main thread.
	 */
	public synchronized void sync() throws TalrifenUpdateException {
		outdatedResoures.clear();

		// 비동기로 동기화한다.
		new SyncTask().execute();
	}

	// Sync 비동기 처리를 위한 AsyncTask
	private class SyncTask extends AsyncTask<Void, Void, List<TalrifenUpdateResource>>{

		/**
		 * Runs on a worker thread and picks a sync source; the handler fills the shared outdated
		 * list and returns the resources to apply. It returns null when no branch matches, e.g.
		 * "local" with no bundled archive, or when the handler throws.
		 */
		@Override
		protected List<TalrifenUpdateResource> doInBackground(Void... params) {
			try {
				TalrifenResourceManager resourceManager = TalrifenResourceManager.getInstance();
				String url = resourceManager.getBootstrapURL();

				// Without a bootstrap URL, the handler syncs against the plain update URL,
				// whatever updateType says.
				if(url == null) {
					String updateUrl = resourceManager.getUpdateURL();
					return updateHandler.sync(updateUrl, outdatedResoures);
				} else {
					String updateType = getUpdateType();

					if(updateType.equalsIgnoreCase("update")) {
						// A first run with a bundled archive compares against the assets only.
						if(isFirstExe() && resourceManager.isExistArchive()) {
							return updateHandler.syncFromAsset(url, outdatedResoures);
						} else if(isFirstExe_updateEngine() && resourceManager.isExistArchive()) {
							List<TalrifenUpdateResource> _outdatedResoures = updateHandler.syncFromAsset(url, outdatedResoures);
							setUpdatedType(UpdatedType.Asset);
							if(_outdatedResoures.size() == 0) {
								_outdatedResoures = updateHandler.sync(url, outdatedResoures);
								setUpdatedType(UpdatedType.Server);
							}
							return _outdatedResoures;
						} 
						else {
							return updateHandler.sync(url, outdatedResoures);
						}
						
					} else if(updateType.equalsIgnoreCase("local") && resourceManager.isExistArchive()) {
						return updateHandler.syncFromAsset(url, outdatedResoures);

					} else if(updateType.equalsIgnoreCase("server")) {
						return updateHandler.sync(url, outdatedResoures);
					}
				}

			} catch (TalrifenUpdateException e) {
				e.printStackTrace();
			}

			return null;
		}

		/**
		 * Runs on the main thread after doInBackground, so the callback below is called there too.
		 */
		@Override
		protected void onPostExecute(List<TalrifenUpdateResource> result) {
			// 임시 bootstrap 파일을 정식 파일명으로 변경한다.
			if(result != null) {
				File tempBstJsonFile = new File(TalrifenResourceManager.getInstance().getAppPath(),
						Constant.BOOTSTRAP_TEMPORARY_FILENAME);
				if (tempBstJsonFile.exists()) {
					tempBstJsonFile.renameTo(
							new File(TalrifenResourceManager.getInstance().getAppPath(), Constant.BOOTSTRAP_FILENAME));
				}
			}

			// && binds before ||, so this is true when a result exists and either the strategy is
			// exactly "server" or the list is non-empty; e.g. an empty list under "update" gives
			// false, and the same empty list under "server" gives true.
			boolean needToUpadte = false;
			if (result != null && getUpdateType().equals("server") || 
					result != null && result.size() > 0)
			{
				needToUpadte = true;
			}

			syncCallback.onCheckUpdateResourceFromServer(needToUpadte);
		}
	}

	/**
	 * Same download-and-extract flow as download(), but the strategy always comes from updateType,
	 * never from the type definition's update item.
	 */
	public synchronized void update() throws TalrifenUpdateException {
		TalrifenResourceManager resourceManager = TalrifenResourceManager.getInstance();
		String destination = resourceManager.getAppPath();
		String tmp = resourceManager.getTmpPath();
		String cachePath = resourceManager.getContext().getExternalCacheDir().getAbsolutePath();

		File infoFile = new File(destination, Constant.RESOURCE_INFO_FILE);
		Resource resource;
		if (infoFile.exists()) {
			try {
				resource = resourceManager.parseResource(infoFile);
			} catch (Exception e) {
				e.printStackTrace();
				resource = resourceManager.newResource();
			}
		} else {
			resource = resourceManager.newResource();
		}

		TalrifenUpdateItem updateItem = resourceManager.getTypeDefinition().getUpdateItem();
		String _updateType;
		_updateType = this.getUpdateType();

		Log.d("TalrifenUpdateManager", "update :: updateType="+_updateType+", getUpdateType()="+getUpdateType());

		TalrifenUpdateResource updateEngineResource = null;		
		try {
			for (int i = 0; i < outdatedResoures.size(); i++) { 
				TalrifenUpdateResource updateResource = outdatedResoures.get(i);
				if (updateResource.isEngine()) {
					if (updateHandler.download(updateResource, cachePath)) 
						updateEngineResource = updateResource;
				} 
				else if (updateResource.isArchived() && !_updateType.equals("server")) {
					if (updateHandler.download(updateResource, tmp)) {
						try {
							extract2(resource, updateResource, tmp);
						} catch (Exception e) {
							e.printStackTrace();
							throw new TalrifenUpdateException(e);
						}
					}
				} 
				else {
					if (!_updateType.equals("server"))
						updateHandler.download(updateResource, TalrifenUtils.completePath(destination, updateResource.getTargetPath()));
				}
				updateHandler.success(updateResource);
			}

			fireUpdateState(new TalrifenUpdateStateEvent(this, StateType.PROCESS, null, 0));

			File tempBstJsonFile = new File(TalrifenResourceManager.getInstance().getAppPath(), Constant.BOOTSTRAP_TEMPORARY_FILENAME);
			if(tempBstJsonFile.exists())
			{
				// 임시 bootstrap 파일을 정식 파일명으로 변경한다.
				tempBstJsonFile.renameTo(new File(TalrifenResourceManager.getInstance().getAppPath(), Constant.BOOTSTRAP_FILENAME));
			}

			fireUpdateState(new TalrifenUpdateStateEvent(this, StateType.PROCESS, null, 10));
			resource.buildJavaScript2(new File(destination, Constant.ARCHIVEFILES_JAVASCTIPT_FILE));
			fireUpdateState(new TalrifenUpdateStateEvent(this, StateType.PROCESS, null, 30));
			resource.writeTo(new File(destination, Constant.RESOURCE_INFO_FILE));
			fireUpdateState(new TalrifenUpdateStateEvent(this, StateType.PROCESS, null, 60));

			TalrifenResourceManager.getInstance().getTypeDefinition().writeTo(new File(TalrifenResourceManager.getInstance().getAppPath(), "ArchiveInfo.xml"));
			fireUpdateState(new TalrifenUpdateStateEvent(this, StateType.PROCESS, null, 100));

			if (updateEngineResource != null) { // 엔진 업데이트 처리
				TalrifenUtils.removeFile(tmp);
				TalrifenUtils.changeFilePermission(destination);	

				TalrifenAppHelper.getInstance().getUpdatorActivity().updateRuntimeEngine(cachePath, updateEngineResource.getFile());
			}				

		} catch (IOException e) {
			e.printStackTrace();
			throw new TalrifenUpdateException(e);
		} finally {
			if (updateEngineResource == null) {
				TalrifenUtils.removeFile(tmp);
				TalrifenUtils.changeFilePermission(destination);
			}
		}

	}

	/**
	 * Installs from a local folder instead of the network: path holds the resource files and
	 * bootstrap is the JSON describing them. With userBootstrapHandler the handler builds the
	 * outdated list; otherwise it is rebuilt here from the bootstrap, keeping only resources whose
	 * file exists under path.
	 */
	public synchronized void updateFromLocal(String path, String bootstrap, boolean userBootstrapHandler) throws TalrifenUpdateException {
		TalrifenResourceManager resourceManager = TalrifenResourceManager.getInstance();
		String destination = resourceManager.getAppPath();
		String tmp = resourceManager.getTmpPath();

		File infoFile = new File(destination, Constant.RESOURCE_INFO_FILE);
		Resource resource;
		if (infoFile.exists()) {
			try {
				resource = resourceManager.parseResource(infoFile);
			} catch (Exception e) {
				e.printStackTrace();
				resource = resourceManager.newResource();
			}
		} else {
			resource = resourceManager.newResource();
		}

		if (userBootstrapHandler)
			updateHandler.syncFromLocal(bootstrap, outdatedResoures);

		else {
			outdatedResoures.clear();
			// This type definition parsed from the bootstrap serves only the lookup; the one later
			// written to ArchiveInfo.xml comes from resourceManager.
			TalrifenTypeDefinition typeDefinition = new TalrifenTypeDefinition();
			try {
				typeDefinition.fromBootstrap(new File(bootstrap));
			} catch (JSONException e) {
				e.printStackTrace();
				throw new TalrifenUpdateException(e);
			} catch(IOException e) {
				e.printStackTrace();
				throw new TalrifenUpdateException(e);
			}

			List<TalrifenUpdateResource> avaliableResources = new ArrayList<TalrifenUpdateResource>();
			TalrifenUpdateItem updateItem = typeDefinition.getUpdateItem();
			// If the bootstrap has no update item, the method returns with the outdated list
			// emptied, leaving path and the index untouched.
			if (updateItem == null)
				return;
			
			avaliableResources = updateItem.lookup(osType, deviceType, avaliableResources);

			// e.g. three resources listed but only two files present under path, so only those two
			// are applied.
			for (int i = 0; i < avaliableResources.size(); i++) {
				TalrifenUpdateResource updateResource = avaliableResources.get(i);
				final File archive = new File(path, updateResource.getFile());
				if (archive.exists())
					outdatedResoures.add(updateResource);
			}
		}

		try {
			for (int i = 0; i < outdatedResoures.size(); i++) {
				TalrifenUpdateResource updateResource = outdatedResoures.get(i);
				try {
					// Archives unpack into their target folder; other files are moved or copied
					// there by copy().
					if (updateResource.isArchived())
						extract2(resource, updateResource, path);
					else
						copy(resource, updateResource, path);									
				} catch (Exception e) {
					e.printStackTrace();
					throw new TalrifenUpdateException(e);
				}
				updateHandler.success(updateResource);
			}

			fireUpdateState(new TalrifenUpdateStateEvent(this, StateType.PROCESS, null, 0));
			File tempBootstrapFile = new File(bootstrap);
			// Here the bootstrap file passed in is moved into the app path under the standard
			// name, rather than a temporary one being renamed.
			if (tempBootstrapFile.exists())
				tempBootstrapFile.renameTo(new File(TalrifenResourceManager.getInstance().getAppPath(), Constant.BOOTSTRAP_FILENAME));
			fireUpdateState(new TalrifenUpdateStateEvent(this, StateType.PROCESS, null, 10));
			resource.buildJavaScript2(new File(destination, Constant.ARCHIVEFILES_JAVASCTIPT_FILE));
			fireUpdateState(new TalrifenUpdateStateEvent(this, StateType.PROCESS, null, 30));
			resource.writeTo(new File(destination, Constant.RESOURCE_INFO_FILE));
			fireUpdateState(new TalrifenUpdateStateEvent(this, StateType.PROCESS, null, 60));

			TalrifenResourceManager.getInstance().getTypeDefinition().writeTo(new File(TalrifenResourceManager.getInstance().getAppPath(), "ArchiveInfo.xml"));
			fireUpdateState(new TalrifenUpdateStateEvent(this, StateType.PROCESS, null, 100));

		} catch (IOException e) {
			e.printStackTrace();
			throw new TalrifenUpdateException(e);
		} finally {
			// The whole local source folder is removed after the run, on success or failure, so
			// callers should not pass a folder they need to keep.
			TalrifenUtils.removeFile(path);
			TalrifenUtils.changeFilePermission(destination);
		}
	}	
}
