/*
 * Compares the resources listed in a newly obtained bootstrap definition with those in the stored
 * archive info, and appends the ones to download to the caller's list. sync fetches the bootstrap
 * over HTTP, writing it to a temporary file under the app path while also buffering it in memory
 * for parsing; syncFromLocal reads it from a given file. Both install the new definition in the
 * resource manager before choosing resources. Both fire a SYNCHRONIZE event at 0 on entry and at
 * 100 in finally, so listeners see it finish even when it fails. Checked failures are rethrown
 * wrapped in TalrifenUpdateException.
 */
package com.talrifen;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.talrifen.TalrifenUpdateStateEvent.StateType;
import com.talrifen.util.Constant;
import com.talrifen.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.xml.sax.SAXException;

public class TalrifenDefaultUpdateHandler2 extends TalrifenDefaultUpdateHandler {

	private static final String LOG_TAG = "NexacroDefaultUpdateHandler2";

	/**
	 * Returns the same list it was given, with the selected resources appended.
	 */
	@Override
	public List<TalrifenUpdateResource> sync(String nexacrodroid_url, List<TalrifenUpdateResource> resources) throws TalrifenUpdateException {
		URL url;
		HttpURLConnection conn = null;
		TalrifenTypeDefinition curType = new TalrifenTypeDefinition();
		TalrifenTypeDefinition newType = new TalrifenTypeDefinition();

		try {
			TalrifenUpdateManager.getInstance().fireUpdateState(new TalrifenUpdateStateEvent(this, StateType.SYNCHRONIZE, null, 0));

			// Without stored archive info, curType stays empty, so every non-engine resource
			// counts as new unless the update type is server.
			if (TalrifenResourceManager.getInstance().existArchiveInfo()){
				curType.load(new File(TalrifenResourceManager.getInstance().getArchiveInfoPath()));
			}

			if(curType.getUpdateItem() != null) {
				// Prefers the timeout of a "common" OS entry and falls back to the item-level
				// timeout. With no stored update item, the timeout stays at whatever value it
				// already had.
				setTimeout(curType.getUpdateItem().getUpdateOSs().containsKey("common") ? curType.getUpdateItem().getUpdateOSs().get("common").getTimeout() : curType.getUpdateItem().getTimeout());
			}

			// https URLs get an HttpsURLConnection with the default certificate and host name checks
			url = new URL(nexacrodroid_url);
			conn = (HttpURLConnection) url.openConnection();

			// The timeout is held in seconds: a value of 30 gives 30000 ms for both connecting and
			// reading.
			conn.setConnectTimeout(timeout * 1000);
			conn.setReadTimeout(timeout * 1000);
			conn.connect();
			InputStream is = conn.getInputStream();
			// The body goes to two places: the in-memory buffer is parsed below, and the file copy
			// is left on disk.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			File destDir = new File(TalrifenResourceManager.getInstance().getAppPath());

			if (!destDir.exists()) {
				// mkdir creates only the last directory, so this assumes the app path's parent
				// already exists.
				destDir.mkdir();
			}

			File tfile = new File(destDir, Constant.BOOTSTRAP_TEMPORARY_FILENAME);
			tfile.createNewFile();
			FileOutputStream fos = new FileOutputStream(tfile);
			byte[] buf = new byte[8 * 1024];
			int nRead = 0;

			try {
				while ((nRead = is.read(buf)) != -1) {
					baos.write(buf, 0, nRead);
					fos.write(buf, 0, nRead);
				}

				fos.flush();
			} finally {
				// Closing in finally releases both streams even when a read or write throws
				// mid-copy.
				fos.close();
				is.close();
			}

			// nexacrodroid.xml 파일에 대한 정보 메모리에 저장
			String info = new String(baos.toByteArray(), "utf-8");
			newType.fromBootstrap(info);
			// Disconnecting here is repeated in the outer finally, which also covers the failure
			// paths.
			conn.disconnect();

			// nexacrodroid.xml 파일에 대한 정보 갱신
			TalrifenResourceManager.getInstance().setTypeDefinition(newType);

			// 업데이트 대상 파일 추출
			List<TalrifenUpdateResource> currentResourceList = new ArrayList<TalrifenUpdateResource>();

			if (curType.getUpdateItem() != null) {
				// lookup narrows the item's resources to the current OS and device type, and its
				// result replaces the empty list.
				currentResourceList = curType.getUpdateItem().lookup(TalrifenUpdateManager.getInstance().getOsType(), TalrifenUpdateManager.getInstance().getDeviceType(), currentResourceList);
			}

			List<TalrifenUpdateResource> newResourceList = new ArrayList<TalrifenUpdateResource>();
			if (newType.getUpdateItem() != null) {
				newResourceList = newType.getUpdateItem().lookup(TalrifenUpdateManager.getInstance().getOsType(), TalrifenUpdateManager.getInstance().getDeviceType(), newResourceList);
			}

			/*
			 * 새 리소스이거나 Version이 큰 경우에만 다운로드 대상으로 선정
			 */
			if (newType.getUpdateItem() == null) {
				// Thrown as an IOException so the catch below wraps it in TalrifenUpdateException
				// like any other failure.
				throw new IOException("bootstrap has no update item");
			}
			String _updatetype = newType.getUpdateItem().getUpdatetype();
			Log.d("NexacroDefaultHandler2", "sync :: _updatetype=" + _updatetype);

			for (int i = 0; i < newResourceList.size(); i++) {
				TalrifenUpdateResource _newRes = newResourceList.get(i);
				TalrifenUpdateResource _currentRes = null;

				// Resources are matched by file name, and the first match wins.
				for (int j = 0; j < currentResourceList.size(); j++) {
					TalrifenUpdateResource typeInfo = currentResourceList.get(j);

					if (_newRes.getFile().equals(typeInfo.getFile())) {
						_currentRes = currentResourceList.get(j);
						Log.i(LOG_TAG, currentResourceList.get(j).getFile()
								+ " currentVersion = " + _currentRes.getVersion() + " newVersion = " + _newRes.getVersion());
						break;
					}
				}


				// Engine resources are compared against the installed app's versionName, not the
				// stored archive info. When there is no context, an empty string is compared
				// instead.
				if (_newRes.isEngine()) {
					String pkgVersion = "";
					Context context = TalrifenResourceManager.getInstance().getContext();
					if (context != null) {
						String pkg = context.getPackageName();
						PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(pkg, 0);
						pkgVersion = pkgInfo.versionName;
					}
					Log.d(LOG_TAG, "pkg.Version=" + pkgVersion + ", newRes.Version=" + _newRes.getVersion());

					if (isOutdated(pkgVersion, _newRes.getVersion())) {
						resources.add(_newRes);
					}
				} else {
					// With update type "server", non-engine resources are never queued. Otherwise
					// a matched resource is queued only when isOutdated returns true, and an
					// unmatched one is always queued.
					if (_currentRes != null || _updatetype.equals("server")) {
						if(_updatetype.equals("server")) {
							continue;
						} else if (isOutdated(_currentRes.getVersion(), _newRes.getVersion())) {
							resources.add(_newRes);
						}
					} else {
						resources.add(_newRes);
					}
				}
			}

			// Recorded only after a successful pass, because a throw skips this line.
			TalrifenUpdateManager.getInstance().setUpdateType(_updatetype);

		} catch (IOException e) {
			e.printStackTrace();
			throw new TalrifenUpdateException(e);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			throw new TalrifenUpdateException(e);
		} catch (SAXException e) {
			e.printStackTrace();
			throw new TalrifenUpdateException(e);
		} catch (JSONException e) {
			e.printStackTrace();
			throw new TalrifenUpdateException(e);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			throw new TalrifenUpdateException(e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
			// Runs on success and failure alike, after the connection is released.
			TalrifenUpdateManager.getInstance().fireUpdateState(new TalrifenUpdateStateEvent(this, StateType.SYNCHRONIZE, null, 100));
		}

		return resources;
	}

	@Override
	public List<TalrifenUpdateResource> syncFromLocal(String file_path, List<TalrifenUpdateResource> resources) throws TalrifenUpdateException {
		TalrifenTypeDefinition curType = new TalrifenTypeDefinition();
		TalrifenTypeDefinition newType = new TalrifenTypeDefinition();

		try {
			TalrifenUpdateManager.getInstance().fireUpdateState(new TalrifenUpdateStateEvent(this, StateType.SYNCHRONIZE, null, 0));

			if (TalrifenResourceManager.getInstance().existArchiveInfo()){
				curType.load(new File(TalrifenResourceManager.getInstance().getArchiveInfoPath()));
			}

			// 부트스트랩 파일의 정보를 읽어 메모리에 저장
			newType.fromBootstrap(new File(file_path));

			// nexacrodroid.xml 파일에 대한 정보 갱신
			TalrifenResourceManager.getInstance().setTypeDefinition(newType);

			// 업데이트 대상 파일 추출
			List<TalrifenUpdateResource> currentResourceList = new ArrayList<TalrifenUpdateResource>();
			if (curType.getUpdateItem() != null) {
				currentResourceList = curType.getUpdateItem().lookup(TalrifenUpdateManager.getInstance().getOsType(), TalrifenUpdateManager.getInstance().getDeviceType(), currentResourceList);
			}

			List<TalrifenUpdateResource> newResourceList = new ArrayList<TalrifenUpdateResource>();
			if (newType.getUpdateItem() != null) {
				newResourceList = newType.getUpdateItem().lookup(TalrifenUpdateManager.getInstance().getOsType(), TalrifenUpdateManager.getInstance().getDeviceType(), newResourceList);
			}

			for (int i = 0; i < newResourceList.size(); i++) {
				TalrifenUpdateResource _newRes = newResourceList.get(i);
				TalrifenUpdateResource _currentRes = null;

				for (int j = 0; j < currentResourceList.size(); j++) {
					TalrifenUpdateResource typeInfo = currentResourceList.get(j);

					if (_newRes.getFile().equals(typeInfo.getFile())) {
						_currentRes = currentResourceList.get(j);
						Log.i(LOG_TAG, currentResourceList.get(j).getFile()
								+ " currentVersion = " + _currentRes.getVersion() + " newVersion = " + _newRes.getVersion());
						break;
					}
				}

				// For example, a file missing from the current list is queued; a matched one is
				// queued only when isOutdated(current, new) is true.
				if (_currentRes == null || isOutdated(_currentRes.getVersion(), _newRes.getVersion())) {
					resources.add(_newRes);
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
			throw new TalrifenUpdateException(e);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			throw new TalrifenUpdateException(e);
		} catch (SAXException e) {
			e.printStackTrace();
			throw new TalrifenUpdateException(e);
		} catch (JSONException e) {
			e.printStackTrace();
			throw new TalrifenUpdateException(e);
		}  finally {
			// Fires the 100 event even when parsing throws, mirroring sync.
			TalrifenUpdateManager.getInstance().fireUpdateState(new TalrifenUpdateStateEvent(this, StateType.SYNCHRONIZE, null, 100));
		}
		return resources;
	}
}
