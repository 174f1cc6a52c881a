package com.talrifen.deviceAPI;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.talrifen.Native;
import com.talrifen.TalrifenUtils;
import com.talrifen.util.BitmapUtils;
import com.talrifen.util.FileUtils;
import com.talrifen.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 카메라 촬영 및 앨범 이미지 처리 기능만을 위한 Class임
 */
public class CameraListener
{

	public static final String LOG_TAG = "CameraListener";
	public static final int PICK_FROM_ALBUM = 2;
	public static final int CROP_FROM_CAMERA = 3;

	/**
	 * All state here is static and shared by every instance. The last doTakePhotoAction or
	 * doTakeAlbumAction call sets the mode that onActivityResult, the error codes and the event
	 * name rely on.
	 */
	private static AsyncTask<Void, Integer, Void> m_Task;
	private static Context m_Ctx;
	private static Uri m_ImageCaptureUri;
	private static boolean m_bCameraEnable = false;
	private static boolean m_bAlbumEnable = false;

	/*
	 * 갤러리 파일로 저장여부에 대한 플래그. 갤러리에 저장하면 미디어 스캔으로 갤러리를 갱신하고,
	 * 그렇지 않으면 임시 파일을 삭제함. Default 는 'yes' 로 저장함.
	 */
	private static boolean m_bUseGallery = true;

	private static int m_nWidth;
	private static int m_nHeight;
	private static int m_nQuality;
	private static String m_strFileName = "";
	private static String m_strSaveImage = "";
	private static String m_strGetType = "url";
	private static String m_strEncodingType = "";

	private CameraManager m_ClassCameraManager;

	CameraListener(Context context, CameraManager classCameraManager)
	{
		m_Ctx = context;
		m_ClassCameraManager = classCameraManager;
	}

	/**
	 * 카메라로 이미지 촬영 요청 이벤트
	 * 
	 * @param quality
	 * @param width
	 * @param height
	 * @param encodingType
	 * @param getType
	 * @param useGallery
	 *            갤러리 파일로 저장여부에 대한 플래그
	 */
	public void doTakePhotoAction(String quality, String width, String height, String encodingType, String getType, Boolean useGallery)
	{
		m_bCameraEnable = true;
		m_bAlbumEnable = false;
		// Integer.valueOf throws NumberFormatException on a null or non-numeric string, and this
		// happens before any activity starts. A value of 0 leaves that side free in
		// imageProcessing.
		m_nWidth = Integer.valueOf(width);
		m_nHeight = Integer.valueOf(height);
		m_nQuality = Integer.valueOf(quality);
		m_strEncodingType = encodingType;
		m_strGetType = getType;
		m_bUseGallery = useGallery;

		// 카메라 인텐트 실행.
		final Intent intent = new Intent();
		intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);

		// 사진저장 주소를 설정. 인텐트를 통해 파일을 전달하기 위함.
		// URL 에 사용할 파일명에 시간을 넣어서 유일성을 유지한다.

		if (m_bUseGallery)
			m_strFileName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/" + String.valueOf(System.currentTimeMillis()) + ".jpg" ;
		else
		{
			// If external storage is not mounted, the capture goes to the app's private files
			// directory instead of external storage.
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			{
				m_strFileName = m_Ctx.getFilesDir() + "/tmp_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
			}
			else
			{
				m_strFileName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/tmp_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
			}
		}

		// The camera app writes to this file URI. It may then return a null Intent, which is why
		// onActivityResult falls back to m_strFileName.
		m_ImageCaptureUri = Uri.fromFile(new File(m_strFileName));

		intent.putExtra(MediaStore.EXTRA_OUTPUT, m_ImageCaptureUri);

		((Activity) m_Ctx).startActivityForResult(intent, CROP_FROM_CAMERA);
	}

	/**
	 * 외부 이미지 Application 호출 요청 이벤트
	 * 
	 * @param quality
	 * @param width
	 * @param height
	 * @param encodingType
	 * @param getType
	 */
	public void doTakeAlbumAction(String quality, String width, String height, String encodingType, String getType)
	{
		m_bCameraEnable = false;
		m_bAlbumEnable = true;
		m_nWidth = Integer.valueOf(width);
		m_nHeight = Integer.valueOf(height);
		m_nQuality = Integer.valueOf(quality);
		m_strEncodingType = encodingType;
		m_strGetType = getType;
		final Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		((Activity) m_Ctx).startActivityForResult(intent, PICK_FROM_ALBUM);
	}

	/**
	 * Activity 이벤트 콜백 처리
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	protected void onActivityResult(final int requestCode, int resultCode, final Intent data)
	{
		if (resultCode == Activity.RESULT_OK)
		{
			// 이미지 처리는 백그라운드 Thread 에서 수행함.
			m_Task = new AsyncTask<Void, Integer, Void>()
			{

				@Override
				protected Void doInBackground(Void... params)
				{
					String filePath = null;
					Uri uri = null;
					// A null Intent only happens after a camera capture into EXTRA_OUTPUT, so the
					// stored path is the image.
					if (data == null)
					{
						imageProcessing(m_strFileName);
					}
					else
					{
						uri = data.getData();
						if (uri != null)
							filePath = getFileNameByUri(uri);
						else
							filePath = m_strFileName;

						// 특정 단말에서는 카메라 촬영 시 저장한 파일 경로를 사용
						String devMode = android.os.Build.MODEL;
						// On these two models a camera result carries data, but the image is read
						// from the path stored before launch.
						if (devMode.equals("SH-02E") || devMode.equals("N-01D"))
						{
							if (m_bCameraEnable)
							{
								// 카메라 => 촬영시 저장한 파일 경로
								imageProcessing(m_strFileName);
							}
							else if (m_bAlbumEnable)
							{
								// 앨범 => 갤러리 선택 파일 경로
								imageProcessing(filePath);
							}
							else
							{
								imageProcessing(filePath);
							}
						}
						else
						{
							imageProcessing(filePath);
						}
					}

					//구글포토에서 선택한경우 임시 파일 삭제
					if( uri != null && m_bAlbumEnable && isGooglePhotosUri(uri) ){
						// A Google Photos pick was copied into MediaStore by getFileNameByUri, and
						// this removes that copy once it has been processed.
						tempFileDelete(filePath);
					}

					//카메라 이미지 PATH갤러리에서 보이게 하거나 임시파일 삭제
					if(m_bCameraEnable && m_ImageCaptureUri != null) {

						// This runs after imageProcessing has already written its own copy under
						// the files directory. The capture file is then either scanned into the
						// gallery or deleted.
						if (m_bUseGallery)
							MediaScannerConnection.scanFile(m_Ctx, new String[]{m_ImageCaptureUri.getPath()}, new String[]{"image/jpeg", "image/png"}, null);
						else {
							tempFileDelete(m_ImageCaptureUri.getPath());
						}
					}

					return null;
				}

				@Override
				protected void onCancelled()
				{
				}

				@Override
				protected void onPostExecute(Void result)
				{

				}
			};
			m_Task.execute();
		}
		else if (resultCode == Activity.RESULT_CANCELED)
		{
			String errormsg = null;
			String errorcode = null;
			// Only these two request codes produce a cancel error (8001 for the camera, 1301 for
			// the album). Any other result code is ignored.
			if (requestCode == CROP_FROM_CAMERA)
			{
				errormsg = "Camera Application Cancel";
				errorcode = "8001";
				m_ClassCameraManager.errorSend(errorcode, errormsg);
			}
			else if (requestCode == PICK_FROM_ALBUM)
			{
				errormsg = "Image Picker Application Cancel";
				errorcode = "1301";
				m_ClassCameraManager.errorSend(errorcode, errormsg);
			}
		}
	}

	/**
	 * m_Task is null until a RESULT_OK has started a task. cancel(false) does not interrupt
	 * doInBackground; it only suppresses onPostExecute.
	 */
	public void AsynctaskCanel()
	{

		m_Task.cancel(false);

	}

	/**
	 * 이미지 처리 처리
	 * 
	 * @param filePath
	 */
	private void imageProcessing(final String filePath)
	{
		String strImageData = null;

		// 실제 경로에 대한 exif 정보 읽어오기.
		int degree = getExifOrientation(filePath);
		boolean bResize = false;
		boolean bError = false;
		int nWidth = 0;
		int nHeight = 0;
		Matrix matrix = new Matrix();

		// 사용자가 회전시켰다면 반대로 변경해서 대입 해줘야함.
		if (degree != 0)
		{
			// Any nonzero rotation forces a new bitmap and swaps the target sides in the static
			// fields. Example: 640x480 with degree 90 becomes m_nWidth 480, m_nHeight 640.
			matrix.setRotate(degree);
			bResize = true;
			nWidth = m_nWidth;
			nHeight = m_nHeight;

			m_nWidth = nHeight;
			m_nHeight = nWidth;
		}

		// Stream을 하나 생성
		InputStream stream = FileUtils.getInputStream(filePath);
		if (stream == null)
		{
			imageProcessingMemoryError();
			return;
		}

		int nCnt = 1;
		// 전체 이미지 읽어오기.
		Bitmap bmplmage = null;

		bmplmage = BitmapUtils.decodeStream(stream);
		FileUtils.closeInputStream(stream);
		// 읽기에 실패하면 샘플링 크기를 늘려가며 재시도
		while (bmplmage == null)
		{
			// Retries use inSampleSize 2, 4, 8 and 16 (nCnt 1 to 4), then give up. Example: a
			// 4000x3000 image at sample 4 decodes to 1000x750.
			if (nCnt == 5)
			{

				imageProcessingMemoryError();
				return;
			}

			stream = FileUtils.getInputStream(filePath);

			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = (int) Math.pow(2, nCnt);
			bmplmage = BitmapUtils.decodeStream(stream, opts);
			FileUtils.closeInputStream(stream);
			nCnt++;
		}

		// 현재 이미지 크기 구함.
		int nImageWidth = bmplmage.getWidth();
		int nImageHeight = bmplmage.getHeight();

		// Scaling happens only if at least one target side is positive and the other is not
		// negative. If one side is 0, the aspect ratio is kept. Example: a 4000x3000 image with
		// width 0 and height 600 gives a factor of 0.2, so 800x600.
		if ((m_nWidth > 0 && m_nHeight > 0) || (m_nWidth == 0 && m_nHeight > 0) || (m_nWidth > 0 && m_nHeight == 0))
		{
			float scaleWidth, scaleHeight;

			scaleWidth = scaleHeight = 1f;

			if (m_nWidth > 0 && m_nHeight > 0)
			{
				bResize = true;
				scaleWidth = (float) m_nWidth / nImageWidth;
				scaleHeight = (float) m_nHeight / nImageHeight;
			}
			else if (m_nWidth == 0 && m_nHeight > 0)
			{
				bResize = true;
				scaleWidth = scaleHeight = (float) m_nHeight / nImageHeight;
			}
			else if (m_nWidth > 0 && m_nHeight == 0)
			{
				bResize = true;
				scaleWidth = scaleHeight = (float) m_nWidth / nImageWidth;
			}

			// 회전 처리 상황
			if (degree != 0)
			{
				// 반대로 대입
				float scaleTemp;
				scaleTemp = scaleWidth;
				scaleWidth = scaleHeight;
				scaleHeight = scaleTemp;
			}
			Log.i(LOG_TAG, "scaleWidth value: " + scaleWidth + "scaleHeight value: " + scaleHeight);
			matrix.postScale(scaleWidth, scaleHeight);
		}

		// 회전이나 사이즈 변경이 있으면 새로 받아옴.
		Bitmap bmpOutImage = null;
		if (bResize)
		{
			bmpOutImage = BitmapUtils.createBitmap(bmplmage, matrix);		
			// 로드 처리
			nCnt = 1;
			// Each retry decodes the file again at a larger sample size and applies the same
			// matrix built above.
			while (bmpOutImage == null)
			{
				if (nCnt == 5)
				{
					bError = true;
					break;
				}

				stream = FileUtils.getInputStream(filePath);

				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inSampleSize = (int) Math.pow(2, nCnt);
				bmplmage = BitmapUtils.decodeStream(stream, opts);
				FileUtils.closeInputStream(stream);
				if (bmplmage != null)
				{
					bmpOutImage = BitmapUtils.createBitmap(bmplmage, matrix);
					bmplmage.recycle();
				}

				bmplmage = null;
				nCnt++;

			}

			if (bError)
			{

				imageProcessingMemoryError();
				return;
			}
			// fileNameMake overwrites m_strFileName and m_strSaveImage with the saved file's
			// paths. Its return value is not checked.
			fileNameMake(bmpOutImage);
			nImageWidth = bmpOutImage.getWidth();
			nImageHeight = bmpOutImage.getHeight();
		}
		else
		{
			fileNameMake(bmplmage);
		}

		if (bError)
		{
			imageProcessingMemoryError();
			bmplmage.recycle();
			return;
		}
		Log.d(LOG_TAG, "output bitmap w: " + nImageWidth + ", h: " + nImageHeight);

		JSONObject jsonObj = new JSONObject();

		// Any getType other than "url" reads back the file just saved and Base64-encodes it
		// through reflection. If the class is missing, the error path is taken.
		if (!m_strGetType.equals("url"))
		{
			File file = new File(m_strFileName);
			try
			{
				/* NOTE: Base64 encoding/decoding is not natively supported sometimes on Android devices, therefore relying on an Apache dependency. */
				Class<?> base64Class = Class.forName("org.apache.commons.codec.binary.Base64");
				byte[] bytes = (byte[]) base64Class.getMethod("encodeBase64", new Class[] { byte[].class }).invoke(base64Class, new Object[] { getBytesFromFile(file) });
				strImageData = new String(bytes);
			}
			catch (OutOfMemoryError e)
			{
				bError = true;
				e.printStackTrace();
			}
			catch (Exception e)
			{
				bError = true;
				e.printStackTrace();
			}
		}
		if (bmplmage != null)
			bmplmage.recycle();
		if (bmpOutImage != null)
			bmpOutImage.recycle();

		bmplmage = null;
		bmpOutImage = null;

		if (bError)
		{
			imageProcessingMemoryError();
			return;
		}
		try
		{
			// Only camera results carry reason and size. Album results get the url, the optional
			// imagedata and the file list.
			if (m_bCameraEnable)
			{
				jsonObj.put("reason", "0");
				jsonObj.put("imagewidth", nImageWidth);
				jsonObj.put("imageheight", nImageHeight);
			}
			jsonObj.put("url", m_strSaveImage);
			if (strImageData != null)
			{
				jsonObj.put("imagedata", strImageData);
			}

			JSONArray jsonArray = new JSONArray();
			JSONObject imageObj = new JSONObject();
			String path = m_strSaveImage;
			// m_strSaveImage always begins with "%USERAPP%", which is 9 characters, so "path" is
			// exactly that prefix. Example: "%USERAPP%_resource_/_devicepics_/123.JPEG" gives
			// filename "123.JPEG".
			int indexLastSpaceLocation = path.lastIndexOf("/");
			String liPath = path.substring(0, indexLastSpaceLocation);
			String liFileName = path.substring(indexLastSpaceLocation + 1, path.length());

			imageObj.put("filename", liFileName);
			imageObj.put("fullpath", path);
			imageObj.put("path", path.substring(0, 9));

			jsonArray.put(imageObj);
			jsonObj.put("imagefile", jsonArray);

			String strJson = jsonToString(jsonObj);
			if (strJson != null) {
				// An album pick is reported as _onsuccess and a camera capture as _oncapture.
				if (m_bAlbumEnable)
					Native.SendDeviceEvent(m_ClassCameraManager.getObjectId(), "_onsuccess", strJson);
				else
					Native.SendDeviceEvent(m_ClassCameraManager.getObjectId(), "_oncapture", strJson);
			} else
				imageProcessingMemoryError();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		finally
		{
			System.gc();
		}
	}

	/**
	 * 이미지 처리 시 메모리 에러 반환 처리
	 */
	private void imageProcessingMemoryError()
	{
		String errormsg = null;
		String errorcode = null;
		// The error code depends on the mode. With neither mode set, nothing is sent.
		if (m_bCameraEnable)
		{
			errorcode = "8003";
			errormsg = "IO Exception File Memory Error";
		}
		else if (m_bAlbumEnable)
		{
			errorcode = "1303";
			errormsg = "IO Exception File Memory Error";
		}
		else
		{
			return;
		}
		m_ClassCameraManager.errorSend(errorcode, errormsg);
	}

	/**
	 * 이미지 파일을 실제 파일로 생성해서 저장.
	 * 
	 * @param bmpImage
	 *            이미지 데이터
	 */
	private boolean fileNameMake(Bitmap bmpImage)
	{
		boolean bState = true;
		// A true result (jpg, JPG, jpeg or JPEG) gives the ".JPEG" extension and JPEG compression.
		// Any other value gives ".PNG", and a null type throws.
		boolean isPng = setEncodingtype(m_strEncodingType);

		// URL 에 사용할 파일명에 시간을 넣어서 유일성을 유지한다.
		String strCurTime = String.valueOf(System.currentTimeMillis());

		// 우선 폴더가 생성되어 있으면 안에 파일을 사용해야 하기 때문에 폴더 생성 체크를 해야 한다.
		String strFolderName = m_Ctx.getFilesDir().getAbsolutePath() + "/TALRIFEN/_resource_/_devicepics_/";
		// The engine reaches this directory through the "%USERAPP%" prefix set in m_strSaveImage
		// below.
		TalrifenUtils.createDirectory(strFolderName);

		// 이미지를 생성하기 위한 FileName.
		m_strFileName = strFolderName;

		if (isPng)
		{
			m_strFileName += strCurTime + ".JPEG";
		}
		else
		{
			m_strFileName += strCurTime + ".PNG";
		}

		// 엔진에 전달할 이미지 경로 설정.
		m_strSaveImage = "%USERAPP%_resource_/_devicepics_/";
		if (isPng)
		{
			m_strSaveImage += strCurTime + ".JPEG";
		}
		else
		{
			m_strSaveImage += strCurTime + ".PNG";
		}

		// 파일 존재 여부 체크
		bState = filePathCheck(m_strFileName);
		// If a file with this name already exists, an error is sent and nothing is written, yet
		// this method still returns true.
		if (bState == true)
		{
			// 파일 저장.
			fileSave(bmpImage, isPng);
		}

		Log.w(LOG_TAG, "m_strFileName : " + m_strFileName + " m_strSaveImage : " + m_strSaveImage);
		return true;
	}

	/**
	 * 파일 존재여부 체크
	 * 
	 * @param strPath
	 * @return
	 */
	private boolean filePathCheck(String strPath)
	{
		File file;
		file = new File(strPath);
		// An existing regular file sends error 8002 (camera) or 1302 (album) and returns false.
		if (file.exists() && file.isFile())
		{
			String errormsg = null;
			String errorcode = null;
			if (m_bCameraEnable)
			{
				errorcode = "8002";
				errormsg = "IO Exception File does not exist";
				m_ClassCameraManager.errorSend(errorcode, errormsg);
			}
			else if (m_bAlbumEnable)
			{
				errorcode = "1302";
				errormsg = "IO Exception File does not exist";
				m_ClassCameraManager.errorSend(errorcode, errormsg);
			}
			else
			{
				return false;
			}
			return false;
		}
		return true;
	}

	/**
	 * 파일을 저장.
	 * 
	 * @param bmpImage
	 * @param isPng
	 *            true 이면 JPEG, false 이면 PNG 로 저장
	 */
	private boolean fileSave(Bitmap bmpImage, boolean isPng)
	{
		// 파일 객체 생성
		File file = new File(m_strFileName);

		try
		{
			// 자동으로 빈 파일을 생성
			file.createNewFile();

			// 파일 스트림 생성
			OutputStream out = null;
			out = new FileOutputStream(file);

			if (isPng)
			{
				// JPEG uses the quality value (0 to 100). PNG compression is lossless and ignores
				// it.
				bmpImage.compress(Bitmap.CompressFormat.JPEG, m_nQuality, out);
			}
			else
			{
				bmpImage.compress(Bitmap.CompressFormat.PNG, m_nQuality, out);
			}

			out.close();
		}
		catch (Exception e)
		{
			imageProcessingMemoryError();
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * exif 정보 얻어오기
	 * 
	 * @param filePath
	 * @return
	 */
	private static int getExifOrientation(String filePath)
	{
		int degree = 0;
		ExifInterface exif = null;

		try
		{
			exif = new ExifInterface(filePath);
		}
		catch (IOException e)
		{
			Log.e(LOG_TAG, "cannot read exif");
		}

		if (exif != null)
		{
			// -1 means the tag is absent. Only 90, 180 and 270 map to a rotation; mirrored and
			// other values stay 0.
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
			if (orientation != -1)
			{
				// We only recognize a subset of orientation tag values
				Log.e(LOG_TAG, "orientation not -1: " + orientation);
				switch (orientation)
				{
				case ExifInterface.ORIENTATION_ROTATE_90:
					degree = 90;
					break;

				case ExifInterface.ORIENTATION_ROTATE_180:
					degree = 180;
					break;

				case ExifInterface.ORIENTATION_ROTATE_270:
					degree = 270;
					break;
				}

			}

		}
		Log.i(LOG_TAG, "degree: " + degree);
		return degree;
	}

	/**
	 * Uri 의 이미지를 읽어 MediaStore 에 저장하고 그 Uri 문자열을 반환하는 함수
	 * 
	 * @param uri
	 * @param selection
	 * @param selectionArgs
	 * @return
	 */
	private static String getDataColumnWithAuthority(Uri uri, String selection,
	                                                 String[] selectionArgs) {
		// This decodes the whole stream and inserts it into MediaStore, then returns the new
		// content Uri string. A null authority, a stream that cannot be opened or a failed insert
		// returns null.
		String authority = uri.getAuthority();
		if (authority != null) {
			InputStream is = null;
			String retUri = null;
			try {
				is = m_Ctx.getContentResolver().openInputStream(uri);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return null;
			}
			Bitmap originalBitmap = BitmapFactory.decodeStream(is);
			Uri imageUri = getImageUri(originalBitmap);
			if (imageUri != null) {
				retUri = imageUri.toString();
			}

			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			originalBitmap.recycle();


			return retUri;
		}
		return null;
	}

	/**
	 * 앨범 선택 시 가져오는 Uri 를 통해 처리받는 부분이 모호한 점이 있기때문에
	 * uri 에 content:// , file:// 이 있기때문에 해당 부분으로 확장자를 분류해서 분류
	 * 별로 파일경로를 구했다.
	 * 
	 * @param contentUri
	 * @return
	 */
	private static String getFileNameByUri(Uri contentUri)
	{

		Uri uri = null;
		// From KitKat on, a Google Photos content Uri is first copied into MediaStore so that a
		// DATA column can be queried.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && "content".equalsIgnoreCase(contentUri.getScheme()) && isGooglePhotosUri(contentUri) ){
			String copyUri = getDataColumnWithAuthority(contentUri, null, null);
			// No copy: the unknown path makes imageProcessing report the error.
			if (copyUri == null) {
				return "unknown";
			}
			uri = Uri.parse(copyUri);
		}
		else{
			uri = contentUri;
		}

		String absolutePath = "unknown";
		// The scheme is taken from the incoming Uri, but the query uses the possibly copied one. A
		// "file" Uri yields its path, and an empty cursor leaves "unknown".
		if( contentUri.getScheme().toString().compareTo("content") == 0)
		{
			Cursor cursor = m_Ctx.getContentResolver().query(uri, null, null, null, null);
			if (cursor.moveToFirst())
			{
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				absolutePath = cursor.getString(column_index);
			}
		}
		else if(contentUri.getScheme().compareTo("file") == 0)
		{
			absolutePath = uri.getPath();
		}
		else
			absolutePath = "unknown_" + uri.getLastPathSegment().toString();

		Log.i(LOG_TAG, "URI path: " + contentUri.toString() + " Real path: " + absolutePath );

		return absolutePath;
	}

	/**
	 * Bitmap을 Uri로 변경하기 위한 함수
	 * 
	 * @param bitmap
	 * @return
	 */
	private static Uri getImageUri(Bitmap bitmap)
	{
		Uri uri = null;
		String path = null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		// insertImage returns a content Uri string, or null if the insert fails.
		path = MediaStore.Images.Media.insertImage(m_Ctx.getContentResolver(), bitmap, "Title", null);
		bitmap.recycle();
		bitmap = null;
		try
		{
			out.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		if (path != null)
		{
			uri = Uri.parse(path);
		}
		return uri;
	}

	public static byte[] decodeBase64(byte[] fileData)
	{
		byte[] decodedFile = null;

		try
		{
			/* NOTE: Base64 encoding/decoding is not natively supported sometimes on Android devices, therefore relying on an Apache dependency. */
			Class<?> base64Class = Class.forName("org.apache.commons.codec.binary.Base64");
			decodedFile = (byte[]) base64Class.getMethod("decodeBase64", new Class[] { byte[].class }).invoke(base64Class, new Object[] { fileData });
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return decodedFile;
	}

	public static byte[] encodeBase64(byte[] fileData)
	{
		byte[] encodedFile = null;

		try
		{
			/* NOTE: Base64 encoding/decoding is not natively supported sometimes on Android devices, therefore relying on an Apache dependency. */
			Class<?> base64Class = Class.forName("org.apache.commons.codec.binary.Base64");
			encodedFile = (byte[]) base64Class.getMethod("encodeBase64", new Class[] { byte[].class }).invoke(base64Class, new Object[] { fileData });
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return encodedFile;
	}

	/**
	 * 파일을 읽어서 byte array로 반환.
	 * 
	 * @param file
	 * @return
	 * @throws IOException
	 */
	public static byte[] getBytesFromFile(File file) throws IOException
	{
		InputStream is = new FileInputStream(file);

		// Get the size of the file
		long length = file.length();

		// Create the byte array to hold the data
		byte[] bytes = new byte[(int) length];

		// Read in the bytes
		int offset = 0;
		int numRead = 0;
		// read returns -1 at end of stream. A shorter read ends the loop with offset below the
		// length, which throws below.
		while (offset < bytes.length && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0)
		{
			offset += numRead;
		}

		// Ensure all the bytes have been read in
		if (offset < bytes.length)
		{
			throw new IOException("Could not completely read file " + file.getName());
		}

		// Close the input stream and return bytes
		is.close();
		return bytes;
	}

	/**
	 * 구글포토 content provider 에서 온 Uri 인지 확인하는 함수
	 */
	private static boolean isGooglePhotosUri(Uri uri) {
		return "com.google.android.apps.photos.contentprovider".equals(uri.getAuthority());
	}

	/**
	 * Json 객체를 String 으로 변환하는 부분에 대한 예외처리
	 * 
	 * @param jsonMakeObj
	 * @return
	 */
	private String jsonToString(JSONObject jsonMakeObj)
	{
		String response = null;
		try
		{
			// A large Base64 payload can run out of memory here. A null result makes the caller
			// send the memory error.
			response = jsonMakeObj.toString();
		}
		catch (OutOfMemoryError E)
		{
			Log.e(LOG_TAG, "jsonToString() OOM!");
		}
		return response;
	}

	/**
	 * 저장되는 파일 확장자를 변경
	 * 
	 * @param str
	 * @return JPEG 계열이면 true, 그 외에는 false
	 */
	private boolean setEncodingtype(String str)
	{
		boolean state = false;

		if (str.equals("jpg"))
		{
			state = true;
		}
		else if (str.equals("JPG"))
		{
			state = true;
		}
		else if (str.equals("jpeg"))
		{
			state = true;
		}
		else if (str.equals("JPEG"))
		{
			state = true;
		}
		else if (str.equals("PNG"))
		{
			state = false;
		}
		else if (str.equals("png"))
		{
			state = false;
		}

		return state;
	}

	/**
	 * 임시파일이있다면... 삭제처리
	 */
	private void tempFileDelete(String strPath)
	{
		boolean bState = false;
		String strPathCorti = strPath;
		File file;
		file = new File(strPath);
		if (file.exists())
		{
			// After the file is deleted, its MediaStore row is removed by matching the DATA path,
			// so the gallery does not list a missing file.
			bState = file.delete();
			if (bState) {

				String strSelection = MediaStore.Images.Media.DATA + " =?";
				String strSelectionArgs[] = {strPath};
				Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				int nDeleteCount =  m_Ctx.getContentResolver().delete(uri, strSelection, strSelectionArgs);

				Log.i(LOG_TAG, "Delete temp image file path: " + strPathCorti + " provider delete count : " + nDeleteCount );
			}
		}

	}

	/**
	 * 리스너 Activity와 통신
	 *
	 */
	public interface CameraSend
	{
		/**
		 * Implemented by CameraManager, which the activity calls back with its results.
		 */
		public void onActivityResult(int requestCode, int resultCode, Intent data);
	}

}
