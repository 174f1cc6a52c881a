/*
 * Lets the user pick one or more files through a system chooser and reports their local filesystem
 * paths, file names and MIME types to native code. findClick checks permissions through the
 * permission manager. Once they are held, either at once or later through onPermissionGranted,
 * executeFindClick opens an ACTION_GET_CONTENT chooser on the main activity. The returned Intent
 * reaches onActivityResult, which hands it to ExecuteMulti or Execute. Both turn each URI into a
 * path through getPath, which branches on SDK level and on the document provider's authority.
 * createInstance must run first, because getInstance returns null until then and lookups use the
 * Context it stores.
 */
package com.talrifen.component;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.talrifen.Native;
import com.talrifen.TalrifenAppHelper;
import com.talrifen.permission.TalrifenPermissionListener;
import com.talrifen.permission.TalrifenPermissionManager;
import com.talrifen.util.FileUtils;
import com.talrifen.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class FileUpload implements TalrifenPermissionListener {
    private static final String LOG_TAG = "FileUpload";

    /**
     * Replaced by every createInstance call, so the last Context passed in is the one path lookups
     * use.
     */
    private static FileUpload INSTANCE;
	private Context context = null;
    /**
     * Static and overwritten by each onActivityResult call, so it reflects only the most recent
     * result.
     */
    private static boolean bMulti;

	private FileUpload(Context context) {
		this.context = context;
	}

	public synchronized static FileUpload createInstance(Context context) {
		INSTANCE = new FileUpload(context);
		return INSTANCE;
	}

	public synchronized static FileUpload getInstance() {
		return INSTANCE;
	}

    public boolean isGooglePhotosUri(Uri uri) {
        return "com.google.android.apps.photos.content".equals(uri.getAuthority());
    }

    public boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }
    public boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

	/**
	 * Queries the provider for the "_data" column and reads only the first row. It returns null
	 * when the cursor is null or empty. If the provider lacks that column, getColumnIndexOrThrow
	 * throws IllegalArgumentException to the caller. The cursor is closed in finally on every
	 * path.
	 */
	public String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        final String column = "_data";
        final String[] projection = { column };
        String selectedFilePath = null;

        try {
            cursor = context.getContentResolver().query(
                    uri, projection, selection, selectionArgs,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndexOrThrow(column);
                Log.e(LOG_TAG,"");
                selectedFilePath = cursor.getString(column_index);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return selectedFilePath;
    }

    /**
     * Path lookup used before KitKat and as the fallback for non-document URIs. For a content URI
     * from Google Photos, the last path segment is taken as the path, and other content URIs are
     * resolved through "_data". A file URI yields its own path, and any other scheme yields null.
     */
    private String getPathJ(Context context, Uri uri) {
        String path = null;
        if("content".equalsIgnoreCase(uri.getScheme())) {
            if(isGooglePhotosUri(uri)) {
                path = uri.getLastPathSegment();
            }else {
                path = getDataColumn(context, uri, null, null);
            }
        }else if("file".equalsIgnoreCase(uri.getScheme())) {
            path = uri.getPath();
        }

        return path;
    }

    @TargetApi(19)
    private String getPathK(Context context, Uri uri) {
    	String path = null;
        Uri contentUri = null;

        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            //android N version
            ContentResolver resolver = context.getContentResolver();
            ParcelFileDescriptor parcelFileDescriptor = null;
            try {
                parcelFileDescriptor = resolver.openFileDescriptor(uri,"r");
                path = FileUtils.getPath(parcelFileDescriptor);
            } catch (FileNotFoundException e) {
                Log.e(LOG_TAG, "file not found. (" + uri.toString() + ")", e);
            } finally {
                if(parcelFileDescriptor!=null){
                    try {
                        parcelFileDescriptor.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }else if (DocumentsContract.isDocumentUri(context, uri)) {
            if (isExternalStorageDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                final String type = split[0];

                if ("primary".equalsIgnoreCase(type)) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
                // Volumes other than "primary" fall back to the plain content lookup.
                path = getPathJ(context, uri);
            }else if(isDownloadsDocument(uri)){
                final String id = DocumentsContract.getDocumentId(uri);
                final String[] contentUris = {
                        "content://downloads/public_downloads",
                        "content://downloads/my_downloads",
                        "content://downloads/all_downloads"
                };

                for (String item : contentUris) {
                    // Long.valueOf sits outside the try, so only query failures are swallowed and
                    // the loop moves on to the next URI.
                    contentUri = ContentUris.withAppendedId(Uri.parse(item), Long.valueOf(id));
                    try{
                        path = getDataColumn(context, contentUri, null, null);
                        if(path != null) {
                            Log.d(LOG_TAG, "getPathK: path -> " + path);
                            break;
                        }
                    }catch(Exception e){
                        // try the next downloads provider
                    }
                }
            }else if (isMediaDocument(uri)) {
                // A media id such as "image:1234" becomes a query on the external Images table
                // with _id = 1234. Types other than image, video and audio leave contentUri null.
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                final String type = split[0];
                contentUri = null;

                if ("image".equals(type)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }

                final String selection = "_id=?";
                final String[] selectionArgs = new String[] {
                        split[1]
                };

                path = getDataColumn(context, contentUri, selection, selectionArgs);
            }else{
                path = getPathJ(context, uri);
            }
        }else{
            path = getPathJ(context, uri);
        }
        return path;
    }

    /**
     * Entry point for path lookup, used by both result handlers. It picks the KitKat-aware
     * resolver when it is available.
     */
    public String getPath(Context context, Uri uri) {
        String path = null;
        
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
    		path = getPathK(context, uri);
        } else {
        	path = getPathJ(context, uri);
        }
        
    	return path;
    }
    
    /**
     * Takes the text from the last dot and looks it up in MimeTypeMap. For example,
     * "/sdcard/doc.pdf" gives ".pdf", then "pdf", then "application/pdf". No dot, or a dot only at
     * index 0, and unknown extensions all fall back to "application/octet-stream".
     */
    public String getMimeType(String path) {
		int nDot = path.lastIndexOf(".");
		
		if(nDot <= 0){
			return "application/octet-stream";
		}
		
		String extension = path.substring(nDot);
		extension = MimeTypeMap.getFileExtensionFromUrl(extension);
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		
		return (mimeType != null) ? mimeType : "application/octet-stream";
    }

	/**
	 * The flag is packed into JSON so the same object can be replayed by onPermissionGranted when
	 * permission is granted later. The manager is given this class, presumably so it knows whom to
	 * call back.
	 */
	public void findClick(boolean _bMulti) {
		JSONObject joParam = new JSONObject();
		try {
			joParam.put("bMulti", _bMulti);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		TalrifenPermissionManager permission = TalrifenPermissionManager.getInstance();
		permission.setClazz(this.getClass());
		permission.execute(joParam);

		if (!permission.hasPermissions()) {
			permission.permissionrunUiThread();
		} else {
			executeFindClick(joParam);
		}
	}

	private void executeFindClick(JSONObject joParam) {
		boolean bParam_Multi = false;
		try {
			bParam_Multi = joParam.getBoolean("bMulti");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");

		// Request codes 1004 (multi) and 1005 (single) let the activity that receives the result
		// tell the two kinds of pick apart.
		int nRequestCode = 1005;

		Activity activity = TalrifenAppHelper.getInstance().getMainActivity();
		if (activity != null) {
			if (bParam_Multi) {
				// The extra is set on the inner GET_CONTENT intent before it is wrapped in the
				// chooser.
				intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
				intent = Intent.createChooser(intent, "File Chooser");
				nRequestCode = 1004;
			} else {
				intent = Intent.createChooser(intent, "File Chooser");
				nRequestCode = 1005;
			}
			activity.startActivityForResult(intent, nRequestCode);
		} else {
			Log.e(LOG_TAG, "main activity is null.");
		}
	}

	/**
	 * The multi-file branch runs whenever at least one clip item came back in multi mode. A pick
	 * in single mode goes through Execute and its getData URI.
	 */
	public void onActivityResult(Intent data, boolean bActivityResult_Multi) {
		bMulti = bActivityResult_Multi;
		ClipData clipData = data.getClipData();

		// Multi mode with no clip data, which happens when the picker returns one file, falls
		// through to Execute, so getData must then carry the URI.
		if (bMulti && clipData != null && clipData.getItemCount() > 0
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			ExecuteMulti(data);
		} else {
			Execute(data);
		}

	}

    @Override
    public void onPermissionGranted(JSONObject joParam) {
		executeFindClick(joParam);
    }

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void ExecuteMulti(Intent intent) {
		ClipData clipData = intent.getClipData();

		String paths = "";
		String filenames = "";
		String mimetypes = "";
		String uri2 = "";

		for (int i = 0; i < clipData.getItemCount(); i++) {
			Uri uri = clipData.getItemAt(i).getUri();

			String path = getPath(context, uri);
			if (path == null) {
				uri2 = uri.toString();
				Log.d(LOG_TAG, "ExecuteMulti uri2 : " + uri2 + " path File : " + path + " getPath() null");
				return;
			}

			String filename = getFileName(path);
			String mimetype = getMimeType(path);

			Log.d(LOG_TAG, "ExecuteMulti path File : " + path + " filename : " + filename + " mimetype : " + mimetype);

			paths = setDelimiter(paths, path, i);
			mimetypes = setDelimiter(mimetypes, mimetype, i);
			filenames = setDelimiter(filenames, filename, i);
		}

		// Paths and names go out together in one event, while the MIME type list is passed in a
		// separate native call.
		Native.SendTalrifenEvent("_file_changed", paths, filenames);
		Native.GetMimeType(mimetypes);
	}

	/**
	 * Single-file result: uses only getData, and when no path resolves it logs and sends nothing.
	 */
	private void Execute(Intent intent) {
		Uri uri = intent.getData();
		String path = getPath(context, uri);
		String filename = "";

        if (path == null) {
            Log.d(LOG_TAG, "Execute uri : " + uri.toString() + " path File : " + path + " getPath() null");
            return;
        }

		filename = getFileName(path);
		String mimetype = getMimeType(path);

		Native.SendTalrifenEvent("_file_changed", path, filename);
		Native.GetMimeType(mimetype);

		Log.d(LOG_TAG, "Chooser One File : " + path + " filename : " + filename + " getMimeType(path) : " + getMimeType(path));
	}

    /**
     * FLAG is the item index, and only index 0 skips the leading comma. For example, ("a", "b", 1)
     * gives "a,b", and ("", "a", 0) gives "a".
     */
    private String setDelimiter(String INPUTSTR, String VALUE, int FLAG) {
        INPUTSTR = ((FLAG == 0) ? INPUTSTR : INPUTSTR + ",") + VALUE;
        return INPUTSTR;
    }

    /**
     * With no slash, lastIndexOf returns -1, so the whole path is returned.
     */
    private String getFileName(String path) {
        return path.substring(path.lastIndexOf("/") + 1);
    }

    private String setJSONStr(String path) {
        JSONObject joParam = new JSONObject();
        try {
            joParam.put("path", path);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return path;
    }

    private String getFilePathFromUri(Uri uri) {
        String path = getPath(context, uri);
        Log.i(LOG_TAG, "path : " + path);
        return path;
    }

}
