/*
 * Starts downloads through the system DownloadManager from one shared instance. download wraps the
 * URL in a JSON object and passes it to TalrifenPermissionManager. If permissions are already
 * held, excuteDownload runs at once; otherwise it runs later from onPermissionGranted.
 * excuteDownload picks a file name, queues a request into the public Downloads folder and stores
 * the queued id, URL and manager, which FileDownloadReceiver reads through the getters.
 * getInstance returns null until createInstance has run, and a separate pair of methods adds and
 * removes a receiver for clicks on the download notification.
 */
package com.talrifen.component;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.webkit.URLUtil;

import com.talrifen.permission.TalrifenPermissionListener;
import com.talrifen.permission.TalrifenPermissionManager;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class FileDownload implements TalrifenPermissionListener {
    private static final String LOG_TAG = "FileDownload";
    private static FileDownload INSTANCE;
    private Uri urlToDownload;
    private String url = null;
    private String fileName = null;
    List<String> fileNames = null;
    private DownloadManager downloadManager;
    private DownloadManager.Request downloadRequest;
    private Context context;
    /**
     * Id returned by the most recent enqueue, or -1 before any. Each new download replaces it, so
     * only the latest download is matched by the receivers.
     */
    private long lastedId = -1;
    private BroadcastReceiver completeReceiver = null;
    private BroadcastReceiver notificationclickReceiver = null;

    private FileDownload(Context context) {
        this.context = context;
    }

    private static String URLEncoder(String url) {
        URI myuri = null;
        String rs = null;
        StringBuffer newurl = new StringBuffer();
        try {
            // Only this constructor throws URISyntaxException, so for an unparsable URL the buffer
            // is still empty and an empty string is returned.
            myuri = new URI(url);

            if (myuri.getScheme() != null) {
                newurl.append(myuri.getScheme());
                newurl.append(":");
            }
            if (myuri.getHost() != null) {
                if (myuri.getScheme() != null) {
                    newurl.append("//");
                }
                if (myuri.getUserInfo() != null) {
                    newurl.append(myuri.getUserInfo());
                    newurl.append('@');
                }
            }
            newurl.append(myuri.getHost());
            if (myuri.getPort() != -1) {
                newurl.append(':');
                newurl.append(myuri.getPort());
            }

            if (myuri.getPath() != null) {
                StringTokenizer st = new StringTokenizer(myuri.getPath(), "/");
                String encodepath = "";
                while (st.hasMoreTokens()) {
                    String temp = st.nextToken();
                    try {
                        encodepath += "/" + URLEncoder.encode(temp, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                newurl.append(encodepath);
            }

            if (myuri.getQuery() != null) {
                newurl.append('?');
                newurl.append(myuri.getQuery());
            }

            if (myuri.getFragment() != null) {
                newurl.append('#');
                newurl.append(myuri.getFragment());
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        rs = newurl.toString();

        return rs;
    }

    /**
     * Later calls return the existing instance and ignore their Context. Being synchronized stops
     * two concurrent first calls from each creating an instance.
     */
    public synchronized static FileDownload createInstance(Context context) {
        if (INSTANCE == null)
            INSTANCE = new FileDownload(context);

        return INSTANCE;
    }

    private void excuteDownload(JSONObject data) {
        String strUrl = null;
        String destPath = null;

        try {
            strUrl = data.getString("strUrl");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d(LOG_TAG, "strUrl : " + strUrl + " destPath : " + destPath);
        if (strUrl != null && !strUrl.isEmpty()) //$NON-NLS-1$
        {
            urlToDownload = Uri.parse(strUrl);
            // The file name is tried from three sources in order: the server's Content-Disposition
            // header, then the URL's last path segment, then URLUtil.guessFileName. toBaseName
            // turns each of the first two into a bare name or null, and null moves on to the next
            // source. The first step opens a connection to the server on the calling thread.
            fileName = toBaseName(getFilenameFromUri(strUrl, null));

            if (fileName == null)
                fileName = toBaseName(urlToDownload.getLastPathSegment());

            if (fileName == null)
                fileName = URLUtil.guessFileName(strUrl, null, null);

            Log.d(LOG_TAG, "fileName :" + fileName);

            downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            downloadRequest = new DownloadManager.Request(urlToDownload);

            downloadRequest.setDescription("File Downloader");
            downloadRequest.setTitle(fileName);
            downloadRequest.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
            downloadRequest.setAllowedOverRoaming(false);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                downloadRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            } else {
                downloadRequest.setShowRunningNotification(true);
            }
            // fileName becomes the target name inside the public Downloads folder, which is why it
            // was reduced to a base name above.
            downloadRequest.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();

            // enqueue returns the id that DownloadManager broadcasts carry. Storing it lets
            // FileDownloadReceiver ignore broadcasts for other downloads.
            lastedId = downloadManager.enqueue(downloadRequest);
            setDownloadManager(downloadManager);
            setUrl(strUrl);
            setLastedId(lastedId);
        }
    }

    /**
     * Strips any directory part and rejects names that cannot be a file. For example,
     * a/b/report.pdf gives report.pdf and ../x.apk gives x.apk, while an empty name, . or .. give
     * null.
     */
    private static String toBaseName(String name) {
        if (name == null)
            return null;
        String baseName = new File(name).getName();
        if (baseName.isEmpty() || baseName.equals(".") || baseName.equals(".."))
            return null;
        return baseName;
    }

    /**
     * Asks the server for its Content-Disposition file name. Returns null when the header is
     * absent, has no filename= part, or the URL or connection fails. A non-null cookie is sent as
     * the Cookie header.
     */
    protected static String getFilenameFromUri(String uri, String cookie) {
        String fileName = null;
        try {
            URL url = new URL(uri);
            HttpURLConnection conn;
            String method;
            // https URLs are probed with GET and others with HEAD. Redirects are not followed, so
            // a redirect response normally carries no file name and null comes back.
            if (url.getProtocol().toLowerCase().equals("https")) {
                conn = (HttpsURLConnection) url.openConnection();
                method = "GET";
            } else {
                conn = (HttpURLConnection) url.openConnection();
                method = "HEAD";
            }
            conn.setRequestMethod(method);
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);

            if (cookie != null)
                conn.setRequestProperty("Cookie", cookie);

            conn.connect();
            String contentDisposition = conn.getHeaderField("Content-Disposition");

            if (contentDisposition != null) {
                // Takes everything after the first filename= and removes the quotes, so
                // attachment; filename="report.pdf" yields report.pdf.
                String[] sArray = contentDisposition.split("filename=");
                if (sArray.length > 1)
                    fileName = sArray[1].replace("filename=", "").replace("\"", "").trim();
            }

            String charSet = "UTF-8";

            String contentType = conn.getHeaderField("Content-Type");

            if (contentType != null) {
                String[] sArray = contentType.split("charset=");
                if (sArray.length > 1)
                    charSet = sArray[1].replace("charset=", "").replace("\"", "").trim();
            }

            // The name's characters are turned back into bytes and re-read as UTF-8. Below API 21
            // those bytes are taken as ISO-8859-1, otherwise in the charset from Content-Type,
            // which defaults to UTF-8. The result is then URL-decoded, so my%20file.pdf becomes my
            // file.pdf. An unsupported charset throws UnsupportedEncodingException, caught below
            // as an IOException, and the undecoded name is returned.
            if (fileName != null && Build.VERSION.SDK_INT < 21) {
                fileName = new String(fileName.getBytes("ISO-8859-1"), "UTF-8");
                fileName = URLDecoder.decode(fileName, "UTF-8");
            } else if (fileName != null) {
                fileName = new String(fileName.getBytes(charSet), "UTF-8");
                fileName = URLDecoder.decode(fileName, "UTF-8");
            }
            conn.disconnect();

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return fileName;

    }

    public synchronized static FileDownload getInstance() {
        return INSTANCE;
    }

    // Collects the parameter names of the URI query
    public static Set<String> getQueryParameterNames(Uri uri) {
        String query = uri.getQuery();
        List<String> keys = new ArrayList<String>();

        String[] Querys = query.split("&");

        for (String q : Querys) {
            String key = q.split("=")[0];
            keys.add(key);
        }

        return new HashSet<String>(keys);
    }

    @SuppressLint("NewApi")
    public void download(String strUrl, String cookie) {
        JSONObject data = new JSONObject();
        try {
            data.put("strUrl", strUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        TalrifenPermissionManager permissionManager = TalrifenPermissionManager.getInstance();
        permissionManager.setClazz(getClass());
        permissionManager.execute(data);

        if (!permissionManager.hasPermissions()) {
            permissionManager.permissionrunUiThread();

        } else {
            excuteDownload(data);
        }
    }

    public DownloadManager getDownloadManager() {
        return downloadManager;
    }

    public void setDownloadManager(DownloadManager manager) {
        this.downloadManager = manager;
    }

    public long getLastedId() {
        return lastedId;
    }

    public void setLastedId(long id) {
        this.lastedId = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }


    //Notification 클릭 리시버 등록
    public void notificationClick_registerReceiver() {
        // Removes itself once a click arrives whose ids include the latest download id, so it
        // handles at most one such click. Clicks on other downloads leave it registered.
        notificationclickReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.e(LOG_TAG, "onReceive  ACTION_NOTIFICATION_CLICKED ");
                long[] extra = intent.getLongArrayExtra("extra_click_download_ids");
                for (long id : extra) {
                    if (id == lastedId) {
                        context.unregisterReceiver(notificationclickReceiver);
                        notificationclickReceiver = null;
                        break;
                    }
                }

            }
        };
        context.registerReceiver(notificationclickReceiver,
                new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));
    }

    //Notification 클릭 리시버 해제
    public void notificationClick_unregisterReceiver() {
        // The null check makes repeat calls harmless, since unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered.
        if (notificationclickReceiver == null)
            return;

        context.unregisterReceiver(notificationclickReceiver);
        notificationclickReceiver = null;
    }

    @Override
    public void onPermissionGranted (JSONObject args)
    {
        Log.d(LOG_TAG, "onPermissionGranted()");
        excuteDownload(args);
    }
}
