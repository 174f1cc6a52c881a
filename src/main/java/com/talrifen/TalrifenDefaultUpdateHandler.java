/*
 * Works out which update resources a device needs and downloads them. Each sync method loads the
 * stored archive info as the current type definition and loads a new definition from an HTTP URL,
 * a local file, or the bundled bootstrap asset. It registers the new definition with the resource
 * manager, filters both definitions by the manager's OS and device type, and appends each new or
 * outdated resource to the caller's list. Download fetches one resource into a directory with
 * retries and progress events. The timeout field is in seconds and is used only by sync, which
 * first overwrites it from the stored archive info.
 */
package com.talrifen;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.talrifen.TalrifenUpdateStateEvent.StateType;
import com.talrifen.util.Constant;
import com.talrifen.util.FileUtils;
import com.talrifen.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.xml.sax.SAXException;

public class TalrifenDefaultUpdateHandler implements TalrifenUpdateHandler {
    private static final String LOG_TAG = "TalrifenDefaultUpdateHandler";

    /**
     * Connection and read timeout in seconds for sync; it is multiplied by 1000 for
     * HttpURLConnection, so 30 becomes 30000 ms.
     */
    protected int timeout = 30;
    protected TalrifenTypeDefinition currentTypeDefinition;
    protected TalrifenTypeDefinition newTypeDefinition;

    public TalrifenDefaultUpdateHandler() {
    }

    /**
     * Fetches the new type definition over HTTP and returns the same result list it was given,
     * with each new or outdated resource appended; entries already in the list stay.
     */
    @Override
    public List<TalrifenUpdateResource> sync(String path, List<TalrifenUpdateResource> result) throws TalrifenUpdateException {
        TalrifenTypeDefinition currentTypeDefinition = new TalrifenTypeDefinition();
        TalrifenTypeDefinition newTypeDefinition = new TalrifenTypeDefinition();

        HttpURLConnection con = null;

        try {
            // Progress 0 is sent before any work, and the finally block sends 100 even when a step
            // throws, so listeners always see both ends.
            TalrifenUpdateManager.getInstance().fireUpdateState(new TalrifenUpdateStateEvent(this, StateType.SYNCHRONIZE, null, 0));

            // With no archive info the current definition stays empty, its update item stays null,
            // and every resource of the new definition counts as new.
            if(TalrifenResourceManager.getInstance().existArchiveInfo()) {
                currentTypeDefinition.load(new File(TalrifenResourceManager.getInstance().getArchiveInfoPath()));
            }

            // The timeout stored in the previous archive info governs this request, so a changed
            // timeout only takes effect on the sync after it is saved.
            if(currentTypeDefinition.getUpdateItem() != null) {
                setTimeout(currentTypeDefinition.getUpdateItem().getTimeout());
            }

            URL url = new URL(path);
            con = (HttpURLConnection) url.openConnection();

            con.setConnectTimeout(timeout * 1000);
            con.setReadTimeout(timeout * 1000);

            con.connect();

            // Parsing errors surface as ParserConfigurationException or SAXException and are
            // wrapped below like I/O errors.
            newTypeDefinition.load(con.getInputStream());
            con.disconnect();

            // The new definition is registered before the comparison, whether or not any resource
            // turns out to need an update.
            TalrifenResourceManager.getInstance().setTypeDefinition(newTypeDefinition);

            List<TalrifenUpdateResource> currentResultList = new ArrayList<TalrifenUpdateResource>();

            // lookup selects the entries for this OS and device type; the result is assigned back,
            // so the list it returns is the one used.
            if(currentTypeDefinition.getUpdateItem() != null) {
                currentResultList = currentTypeDefinition.getUpdateItem().lookup(
                        TalrifenUpdateManager.getInstance().getOsType(),
                        TalrifenUpdateManager.getInstance().getDeviceType(),
                        currentResultList);
            }

            List<TalrifenUpdateResource> newResultList = new ArrayList<TalrifenUpdateResource>();

            if(newTypeDefinition.getUpdateItem() != null) {
                newResultList = newTypeDefinition.getUpdateItem().lookup(
                        TalrifenUpdateManager.getInstance().getOsType(),
                        TalrifenUpdateManager.getInstance().getDeviceType(),
                        newResultList);
            }

            // Resources are matched by file name with a linear scan, and the first match wins. A
            // resource absent from the current list is always added.
            for(int i=0; i<newResultList.size(); ++i) {
                TalrifenUpdateResource newResource = newResultList.get(i);

                TalrifenUpdateResource currentResource = null;
                for(int j=0; j<currentResultList.size(); ++j) {
                    if(newResource.getFile().equals(currentResultList.get(j).getFile())) {
                        currentResource = currentResultList.get(j);
                        Log.i(LOG_TAG, currentResultList.get(j).getFile()
                                + " currentVersion = " + currentResource.getVersion()
                                + " newVersion = " + newResource.getVersion());
                        break;
                    }
                }

                // For example current 1.2 and new 1.10 compare 2 against 10 in the second part, so
                // the resource is added; equal versions are not.
                if(currentResource == null || isOutdated(currentResource.getVersion(), newResource.getVersion())) {
                    result.add(newResource);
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
        } finally {
            // The finally block disconnects as well, so the connection is released when loading or
            // comparing throws.
            if(con != null) {
                con.disconnect();
            }
            TalrifenUpdateManager.getInstance().fireUpdateState(new TalrifenUpdateStateEvent(this, StateType.SYNCHRONIZE, null, 100));
        }

        return result;
    }

    /**
     * Same comparison as sync, but the new definition is read from a file path, so no connection
     * is made and the timeout is not used.
     */
    @Override
    public List<TalrifenUpdateResource> syncFromLocal(String path, List<TalrifenUpdateResource> result) throws TalrifenUpdateException {
        TalrifenTypeDefinition _currentTypeDefinition = new TalrifenTypeDefinition();
        TalrifenTypeDefinition _newTypeDefinition = new TalrifenTypeDefinition();

        try {
            TalrifenUpdateManager.getInstance().fireUpdateState(new TalrifenUpdateStateEvent(this, StateType.SYNCHRONIZE, null, 0));

            if(TalrifenResourceManager.getInstance().existArchiveInfo()) {
                _currentTypeDefinition.load(new File(TalrifenResourceManager.getInstance().getArchiveInfoPath()));
            }

            // A missing or unreadable file surfaces as IOException and becomes
            // TalrifenUpdateException.
            _newTypeDefinition.load(new File(path));

            TalrifenResourceManager.getInstance().setTypeDefinition(_newTypeDefinition);

            List<TalrifenUpdateResource> currentResultList = new ArrayList<TalrifenUpdateResource>();

            if(_currentTypeDefinition.getUpdateItem() != null) {
                currentResultList = _currentTypeDefinition.getUpdateItem().lookup(
                        TalrifenUpdateManager.getInstance().getOsType(),
                        TalrifenUpdateManager.getInstance().getDeviceType(),
                        currentResultList);
            }

            List<TalrifenUpdateResource> newResultList = new ArrayList<TalrifenUpdateResource>();

            if(_newTypeDefinition.getUpdateItem() != null) {
                newResultList = _newTypeDefinition.getUpdateItem().lookup(
                        TalrifenUpdateManager.getInstance().getOsType(),
                        TalrifenUpdateManager.getInstance().getDeviceType(),
                        newResultList);
            }

            for(int i=0; i<newResultList.size(); ++i) {
                TalrifenUpdateResource newResource = newResultList.get(i);

                TalrifenUpdateResource currentResource = null;
                for(int j=0; j<currentResultList.size(); ++j) {
                    if(newResource.getFile().equals(currentResultList.get(j).getFile())) {
                        currentResource = currentResultList.get(j);
                        Log.i(LOG_TAG, currentResultList.get(j).getFile()
                                + " currentVersion = " + currentResource.getVersion()
                                + " newVersion = " + newResource.getVersion());
                        break;
                    }
                }

                if(currentResource == null || isOutdated(currentResource.getVersion(), newResource.getVersion())) {
                    result.add(newResource);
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
        } finally {
            TalrifenUpdateManager.getInstance().fireUpdateState(new TalrifenUpdateStateEvent(this, StateType.SYNCHRONIZE, null, 100));
        }

        return result;
    }

    /**
     * Reads the bootstrap from the app assets, keeps it in memory and also writes a copy to the
     * app path under the temporary bootstrap name, and parses it as a string. Engine resources are
     * compared with the installed package version and other resources with the archive info. It
     * then records the bootstrap's update type in the update manager.
     */
    @Override
    public List<TalrifenUpdateResource> syncFromAsset(String path, List<TalrifenUpdateResource> result) throws TalrifenUpdateException {

        TalrifenTypeDefinition _currentTypeDefinition = new TalrifenTypeDefinition();
        TalrifenTypeDefinition _newTypeDefinition = new TalrifenTypeDefinition();
        InputStream in = null;
        FileOutputStream fos = null;

        try {
            // Phase1. archive info가 있다면 읽어와서 current typedefinition에 정의한다.
            TalrifenUpdateManager.getInstance().fireUpdateState(new TalrifenUpdateStateEvent(this, StateType.SYNCHRONIZE, null, 0));

            if(TalrifenResourceManager.getInstance().existArchiveInfo()) {
                _currentTypeDefinition.load(new File(TalrifenResourceManager.getInstance().getArchiveInfoPath()));
            }

            // Phase2. asset에서 bootstrap 읽어와서(자동으로 file 에 저장) new typedefinition 에 정의한다.
            in = TalrifenResourceManager.getInstance().getAssetManager().open("archive/" + Constant.BOOTSTRAP_ANDROID_FILENAME);
            // The in-memory copy feeds fromBootstrap, while the file copy stays on disk for later
            // use.
            ByteArrayOutputStream byout = new ByteArrayOutputStream();

            File downloadDir = new File(TalrifenResourceManager.getInstance().getAppPath());

            if(!downloadDir.exists()) {
                // mkdir creates only the last directory level, so the parent of the app path must
                // already exist.
                downloadDir.mkdir();
            }

            File file = new File(downloadDir, Constant.BOOTSTRAP_TEMPORARY_FILENAME);
            // If the file already exists, createNewFile leaves it alone and FileOutputStream
            // truncates it, so each call writes a fresh copy.
            file.createNewFile();

            fos = new FileOutputStream(file);

            byte[] buf = new byte[8192];
            int res;

            // Each chunk goes to both the buffer and the file, so the two copies stay identical.
            while((res = in.read(buf)) != -1 ) {
                byout.write(buf, 0, res);
                fos.write(buf, 0, res);
            }

            fos.flush();
            // The stream is closed here so the file is complete before parsing; the quiet close in
            // finally covers an earlier failure.
            fos.close();

            // The bytes are decoded as UTF-8, and a malformed bootstrap surfaces as JSONException.
            _newTypeDefinition.fromBootstrap(new String(byout.toByteArray(), "utf-8"));
            TalrifenResourceManager.getInstance().setTypeDefinition(_newTypeDefinition);

            // Phase3. 두개의 타입 정의를 비교하여 current version 이 낮거나 존재하지 않는 리소스들을 모아
            // 결과 리스트에 담는다.
            List<TalrifenUpdateResource> currentResultList = new ArrayList<TalrifenUpdateResource>();

            if(_currentTypeDefinition.getUpdateItem() != null) {
                currentResultList = _currentTypeDefinition.getUpdateItem().lookup(
                        TalrifenUpdateManager.getInstance().getOsType(),
                        TalrifenUpdateManager.getInstance().getDeviceType(),
                        currentResultList);
            }

            List<TalrifenUpdateResource> newResultList = new ArrayList<TalrifenUpdateResource>();

            if(_newTypeDefinition.getUpdateItem() != null) {
                newResultList = _newTypeDefinition.getUpdateItem().lookup(
                        TalrifenUpdateManager.getInstance().getOsType(),
                        TalrifenUpdateManager.getInstance().getDeviceType(),
                        newResultList);
            }

            // An empty bootstrap has no way to give the update type, so it fails the whole sync as
            // an IOException.
            if(_newTypeDefinition.getUpdateItem() == null) {
                throw new IOException("bootstrap has no update item");
            }
            String _updatetype = _newTypeDefinition.getUpdateItem().getUpdatetype();
            Log.d("NexacroDefaultHandler2", "syncFromAsset :: _updatetype=" + _updatetype);

            for(int i=0; i<newResultList.size(); ++i) {
                TalrifenUpdateResource newResource = newResultList.get(i);

                TalrifenUpdateResource currentResource = null;
                for(int j=0; j<currentResultList.size(); ++j) {
                    if(newResource.getFile().equals(currentResultList.get(j).getFile())) {
                        currentResource = currentResultList.get(j);
                        Log.i(LOG_TAG, currentResultList.get(j).getFile()
                                + " currentVersion = " + currentResource.getVersion()
                                + " newVersion = " + newResource.getVersion());
                        break;
                    }
                }

                // Engine resources are compared against the installed package version
                if(newResource.isEngine()) {
                    // If the context is null the version stays empty. "" splits into one empty
                    // part that counts as 0, so new version 1.0 is outdated against it and 0.0 is
                    // not.
                    String pkgversion = "";
                    Context ctx = TalrifenResourceManager.getInstance().getContext();
                    if(ctx != null)
                    {
                        String n = ctx.getPackageName();
                        // Flags 0 request only the basic package info; NameNotFoundException is
                        // wrapped below.
                        PackageInfo pkginfo = ctx.getPackageManager().getPackageInfo(n, 0);
                        pkgversion = pkginfo.versionName;
                    }
                    Log.d("TalrifenDefaultUpdateHandler", "pkg.Version="+pkgversion+", newRes.Version="+newResource.getVersion());

                    // Engine resources follow the package version alone, and the update type does
                    // not filter them.
                    if(isOutdated(pkgversion, newResource.getVersion()))
                    {
                        result.add(newResource);
                    }
                }
                else {
                    // With the "server" update type nothing is taken from the assets
                    if(!_updatetype.equals("server") && (currentResource == null || isOutdated(currentResource.getVersion(), newResource.getVersion()))) {
                        result.add(newResource);
                    }
                }
            }
            // The update type is stored only after every resource has been compared, so a failed
            // sync leaves the previous type in place.
            TalrifenUpdateManager.getInstance().setUpdateType(_updatetype);
        } catch (IOException e) {
            e.printStackTrace();
            throw new TalrifenUpdateException(e);
        }catch (ParserConfigurationException e) {
            e.printStackTrace();
            throw new TalrifenUpdateException(e);
        }catch (SAXException e) {
            e.printStackTrace();
            throw new TalrifenUpdateException(e);
        }catch (JSONException e) {
            e.printStackTrace();
            throw new TalrifenUpdateException(e);
        }catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            throw new TalrifenUpdateException(e);
        } finally {
            // Both streams are closed quietly here so that a close failure cannot hide the
            // original exception.
            FileUtils.closeQuietly(fos);
            FileUtils.closeQuietly(in);
            TalrifenUpdateManager.getInstance().fireUpdateState(new TalrifenUpdateStateEvent(this, StateType.SYNCHRONIZE, null, 100));
        }

        return result;
    }

    /**
     * Retries come from the resource's OS entry. With retry 2, passes i = 0, 1 and 2 run, the
     * first success returns, and only the failure on the last pass is thrown. A retry of 0 or less
     * means exactly one attempt.
     */
    @Override
    public boolean download(TalrifenUpdateResource resource, String path) throws TalrifenUpdateException {
        int retry = resource.getUpdateOS().getRetry();

        if(retry > 0) {
            for(int i=0; i<retry + 1; ++i) {
                try {
                    return this.download_internal(resource, path);
                } catch (TalrifenUpdateException e) {
                    if(i == retry) {
                        throw e;
                    }
                }
            }

        } else {
            return this.download_internal(resource, path);
        }

        // Java needs a return after the loop, but every pass either returns or, on the last one,
        // rethrows.
        return false;
    }

	/**
	 * Downloads one resource with a GET request using its OS entry's timeout and writes it to the
	 * file path, firing DOWNLOAD progress events. It checks the byte count against the content
	 * length.
	 */
	private boolean download_internal(TalrifenUpdateResource resource, String path) throws TalrifenUpdateException {
        InputStream in = null;
        HttpURLConnection con = null;
        RandomAccessFile raf = null;

        try {
            TalrifenUpdateManager.getInstance().fireUpdateState(new TalrifenUpdateStateEvent(this, StateType.DOWNLOAD, resource, 0));

            URL url = new URL(resource.getURL());
            con = (HttpURLConnection)url.openConnection();

            con.setRequestMethod("GET");
            con.setConnectTimeout(resource.getUpdateOS().getTimeout() * 1000);
            con.setReadTimeout(resource.getUpdateOS().getTimeout() * 1000);
            con.connect();

            in = con.getInputStream();

            //콘텐츠의 사이즈를 구한다.
            //콘텐츠의 사이즈와 구하고자 하는 progress 사이즈를 나눠서 갯수를 구한다.
            //그런다음 1/100 으로 나눠서 갯수를 구한다.
            int fileSize = con.getContentLength();
            // getContentLength returns -1 when the length is unknown or too large for an int, and
            // that selects the unknown-length branch in the loop.
            con.getHeaderFields();
            long limit = -1;

            // limit is the byte step between progress events. Under 100,000 bytes there are two
            // steps, under 500,000 five, and under 1,000,000 ten. Above that, steps are about
            // 102,400 bytes: 1,500,000 gives 14 steps, so limit is 1,500,000 / 14 = 107,143.
            if(fileSize > 0) {
                if(fileSize < (100 * 1000)) {
                    limit = Math.round(fileSize / 2.0);
                } else if(fileSize >= (100 * 1000) && fileSize < (500 * 1000)) {
                    limit = Math.round(fileSize / 5.0);
                } else if(fileSize >= (500 * 1000) && fileSize < (1000 * 1000)) {
                    limit = Math.round(fileSize / 10.0);
                } else {
                    int progressSize = 1024 * 100;
                    int progressCount;

                    progressCount = fileSize / progressSize;
                    limit = Math.round((double)fileSize / progressCount);
                }
            }

            int readBufferSize = 1024 * 8;

            byte[] readBuf = new byte[readBufferSize];
            long totalSize = 0;
            long interval = 0;
            int progress = 0;
            int numRead = -1;

            TalrifenUtils.createDirectory(path, true);

            File file = new File(path, resource.getFile());
            // Canonical paths resolve segments such as ".." in the resource name, so a name
            // escaping the download directory is rejected before anything is written.
            if(!isInsideDirectory(new File(path), file)) {
                throw new IOException("Resource file is outside of the download directory: " + resource.getFile());
            }
            // RandomAccessFile in rw mode does not truncate an existing file, so the old file is
            // removed first to avoid keeping the tail of a longer earlier copy.
            TalrifenUtils.removeFile(file);

            raf = new RandomAccessFile(file, "rw");
            raf.seek(0);

            while((numRead = in.read(readBuf)) != -1) {
                totalSize += numRead;
                raf.write(readBuf, 0, numRead);

                if(limit > 0) {
                    // An event fires each time the total crosses another multiple of limit. With
                    // 60,000 bytes and limit 30,000, the first fires at 32,768 bytes (54%) and the
                    // second at 60,000 (100%).
                    if(totalSize / limit > interval) {
                        interval++;

                        // The multiplication is done in long, so totalSize * 100 does not overflow
                        // for large files.
                        progress = (int)(totalSize * 100 / fileSize);

                        TalrifenUpdateManager.getInstance().fireUpdateState(new TalrifenUpdateStateEvent(this, StateType.DOWNLOAD, resource, progress));
                    }
                } else {
                    // Without a length, each chunk read raises interval by one and fires it as the
                    // progress value, up to 100. The value counts chunks, not a true percentage.
                    if(totalSize > interval && interval < 100) {
                        interval++;
                        TalrifenUpdateManager.getInstance().fireUpdateState(new TalrifenUpdateStateEvent(this, StateType.DOWNLOAD, resource, (int)interval));
                    }
                    // Without a known content length the read size becomes the file size
                    fileSize = (int)totalSize;
                }
            }

            // In the unknown-length branch progress stays 0, so the final 100 event always fires
            // there; with a known length it fires only if no step reached 100.
            if(progress < 100) {
                TalrifenUpdateManager.getInstance().fireUpdateState(new TalrifenUpdateStateEvent(this, StateType.DOWNLOAD, resource, 100));
            }

            // Closing before the size check flushes the file; the quiet close in finally covers
            // exceptions thrown earlier.
            raf.close();

            // Fewer bytes than the announced length means a cut-off transfer and throws. Receiving
            // more than announced still counts as success.
            if(fileSize == totalSize) {
                // 다운로드 성공
                Log.d("LO", "완료파일 : " + file.getName());
            } else if(fileSize > totalSize) {
                throw new IOException("Download ended at " + totalSize + " of " + fileSize + " bytes: " + file.getName());
            }
            return true;

        } catch (MalformedURLException e) {
            e.printStackTrace();
            throw new TalrifenUpdateException(e);
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            throw new TalrifenUpdateException(e);
        } catch (IOException e) {
            e.printStackTrace();
            throw new TalrifenUpdateException(e);
        } finally {
            // The file, stream and connection are each released here, whether the download
            // succeeded or failed.
            FileUtils.closeQuietly(raf);
            if(in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(con != null) {
                con.disconnect();
            }

        }
    }

    /**
     * Does nothing after a successful download; subclasses can override it.
     */
    @Override
    public void success(TalrifenUpdateResource resource) throws TalrifenUpdateException {
    }

    /**
     * Appending the separator to the base stops a sibling such as /data/app2 from matching a base
     * of /data/app. The base directory itself does not count as inside.
     */
    private static boolean isInsideDirectory(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.startsWith(basePrefix);
    }

    /**
     * Compares dotted versions part by part as integers and returns true when the new version is
     * higher. A null current version always counts as outdated, and a null new version never does.
     */
    protected boolean isOutdated(String currentVersion, String newVersion) {
        if(currentVersion == null) return true;

        if(newVersion == null) return false;

        String[] currentVerParts = currentVersion.split("\\.");
        String[] newVerParts = newVersion.split("\\.");

        int currentIndex = 0;
        int newIndex = 0;

        while(currentIndex < currentVerParts.length && newIndex < newVerParts.length) {
            String currentToken = currentVerParts[currentIndex].toString();
            String newToken = newVerParts[newIndex].toString();

            int currentVerPart = 0;
            int newVerPart = 0;

            // A part that is not an integer counts as 0, so 1.beta and 1.0 compare equal.
            try {
                currentVerPart = Integer.parseInt(currentToken);
            } catch(NumberFormatException e) {
            }

            try {
                newVerPart = Integer.parseInt(newToken);
            } catch(NumberFormatException e) {
            }

            // The first differing part decides: 2.0 against 1.9 returns false at the first part
            // without looking further.
            if(newVerPart > currentVerPart) {
                return true;
            } else if(newVerPart < currentVerPart) {
                return false;
            }

            currentIndex++;
            newIndex++;
        }

        /**
         * 현재 버전 4.2
         * 신규 버전 4.2.0.1
         * 위와 같은 버전을 비교할 수 있게 하기 위해
         **/
        if(newVerParts.length > currentVerParts.length) {
            while(newIndex < newVerParts.length) {
                String newToken = newVerParts[newIndex].toString();

                int newVerPart = 0;

                try {
                    newVerPart = Integer.parseInt(newToken);
                } catch(NumberFormatException e) {
                }

                if(newVerPart > 0) {
                    return true;
                }

                newIndex++;
            }

            return false;
        }

        // Equal versions, or a current version with more parts, such as 4.2.1 against 4.2, are not
        // outdated.
        return false;
    }

    /**
     * The value is in seconds; sync may overwrite it from the archive info before connecting.
     */
    @Override
    public void setTimeout(int second) {
        this.timeout = second;
    }
}
