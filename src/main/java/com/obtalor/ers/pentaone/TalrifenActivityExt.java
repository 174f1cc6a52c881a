/*
 * Connects a host activity, whose script it calls on each resume, to native device features. It
 * launches camera, custom camera and gallery screens, turns each returned photo into a resized,
 * EXIF-rotated Base64 string plus capture time and coordinates, and hands the pipe-delimited
 * result to the plugin object stored by setPlugin. The open methods record state that the result
 * handlers read back later, such as viewerId, singlePhoto, isPhotoChanged, photoFile and imageUri,
 * so an open call must come before its result. From API 29 metadata is read from a content stream
 * with setRequireOriginal, and on older releases from the file path through getImageMetaData. The
 * activity also starts and stops a GPS service, listens for its broadcasts between onResume and
 * onPause, and releases the application's mp object when destroyed.
 */
package com.obtalor.ers.pentaone;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.content.FileProvider;

import com.talrifen.TalrifenActivity;
import com.obtalor.ers.pentaone.camera.CameraActivity;
import com.obtalor.ers.pentaone.customview.gallery.CustomGalleryActivity;
import com.obtalor.ers.pentaone.customview.gallery.CustomGalleryItem;
import com.obtalor.ers.pentaone.service.GpsService;
import com.obtalor.ers.pentaone.utils.CommonUtil;
import com.obtalor.ers.pentaone.utils.LogUtil;
import com.obtalor.ers.pentaone.utils.MediaScanner;
import com.skt.Tmap.TMapTapi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class TalrifenActivityExt extends TalrifenActivity {

	private static final String logTag = TalrifenActivityExt.class.getName();
	
	/**
	 * Assigned in onCreate and read back in onResume, which casts it to this class to run the host
	 * script.
	 */
	public static Context TalrifenActivityExtContext = null;
	/**
	 * Result codes passed as the first argument of standardObj.send; the photo handlers here send
	 * CODE_SUCCES with data or CODE_ERROR with an exception message.
	 */
	public static final int CODE_PERMISSION_ERROR		= -9;
	public static final int CODE_ERROR								= -1;
	public static final int CODE_SUCCES								= 0;
	
	/**
	 * Receiver of every photo result, set through setPlugin; while it is null the handlers do
	 * their work but deliver nothing.
	 */
	StandardObject standardObj = null;
	/**
	 * Content URI of the current capture, set by openCameraActivity or by the custom camera
	 * result; on API 29+ the camera paths replace it with its setRequireOriginal form after
	 * reading.
	 */
	private Uri imageUri = null;
	private File photoFile = null;

	/**
	 * The gubun of the last camera or single-gallery request, appended as the last pipe field of
	 * each single-photo result; openCustomGalleryActivity leaves it unchanged.
	 */
	private String viewerId = "";
	/**
	 * Passed to the gallery screen and sent as the first field of multi-photo results.
	 */
	private boolean isPhotoChanged = false;
	
	/**
	 * Intent of the last started GPS service, kept so stopGpsService can stop it; null when no
	 * service was started from here.
	 */
	private Intent serviceIntent = null;

	/**
	 * Chooses the result shape in setPhotoList: true (from openGallery) sends one photo with
	 * metadata, false (from openCustomGalleryActivity) sends the encoded list.
	 */
	private boolean singlePhoto = false;
	
	
	/**
	 * Registered in onResume and unregistered in onPause, so GPS broadcasts are seen only while
	 * the activity is in the foreground.
	 */
	private BroadcastReceiver gpsReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
             
            // matches takes a regular expression, but this one has no special characters, so only
            // this exact action string is accepted.
            if(action.matches("GPS_SERVICE_ACTION")){
            	// A missing rtn_cd defaults to 0, which counts as success, so nothing is logged
            	// for it.
            	int rtn_cd = intent.getIntExtra("rtn_cd", 0);
            	String type = intent.getStringExtra("type");
            	
            	LogUtil.d(logTag,"###onReceive rtn_cd : " + rtn_cd);
            	LogUtil.d(logTag,"###onReceive type : " + type);

            	if("gps_send".equals(type)) {
            		if(rtn_cd != 0) {
            			LogUtil.d(logTag,"#####gps 전송실패");
            		}
            	}
            }
        }
    };

    
	// String type의 GPS(위치정보)값을 Float 타입으로 변환하는 메서드
	private Float parseGpsCoordinate(String gpsData) {
	    // Expects three EXIF rationals "a/b,c/d,e/f" read as degrees, minutes and seconds, and
	    // returns degrees + minutes/60 + seconds/3600; e.g. "37/1,30/1,3600/100" gives 37 + 0.5 +
	    // 0.01 = 37.51. Fewer than three parts or a part without "/" throws
	    // ArrayIndexOutOfBoundsException, and a zero denominator yields Infinity or NaN.
	    final String[] tmp_split = gpsData.split(",", 3);
	    
	    String[] lat_tmp_split = tmp_split[0].split("/", 2);
   		Double lat_d1 = new Double(lat_tmp_split[0]);
   		Double lat_d2 = new Double(lat_tmp_split[1]);
   		Double lat = lat_d1 / lat_d2;
   		
   		String[] lon_tmp_split = tmp_split[1].split("/", 2);
   		Double lon_d1 = new Double(lon_tmp_split[0]);
   		Double lon_d2 = new Double(lon_tmp_split[1]);
   		Double lon = lon_d1 / lon_d2;
        
   		String[] time_tmp_split = tmp_split[2].split("/", 2);
   		Double time_d1 = new Double(time_tmp_split[0]);
   		Double time_d2 = new Double(time_tmp_split[1]);
   		Double time = time_d1 / time_d2;
   		
        // The result is always unsigned; getImageMetaData applies the sign from the reference tag.
        return new Float(lat + (lon/60) + (time/3600));
	}
	
	
	/**
	 * Decodes the full image at imageUri, rotates it by the EXIF of photoFile and returns the
	 * re-encoded bytes as an in-memory stream for saveImageToMediaStore, so both fields must
	 * already point at the captured photo.
	 */
	@RequiresApi(api = Build.VERSION_CODES.Q)
	private InputStream openRotatedImageStream() throws IOException {
		Bitmap bitmapImage = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
		// The File constructor of android.media.ExifInterface exists only from API 29, which the
		// annotation reflects.
		ExifInterface exif = new ExifInterface(photoFile.getAbsoluteFile());
		Bitmap rotatedBitmap = CommonUtil.rotateImage(exif, bitmapImage, 100);
		byte[] bytes = CommonUtil.bitmapToByteArray(rotatedBitmap);
		return new ByteArrayInputStream(bytes);
	}
	
	/**
	 * Builds "path$base64" for each readable item, joined by "^" with no trailing separator, e.g.
	 * "/a.jpg$AAA^/b.jpg$BBB". A null or empty list returns "".
	 */
	private String encodeGalleryItems(ArrayList<CustomGalleryItem> resultList) {

		String result = "";
		if(resultList != null && resultList.size() > 0) {
			int size = resultList.size();
			String resultTemp;
			
			for(int k=0; k<size; k++) {
				// Each item is decoded from its own file path and passed with 900 to
				// resizeBitmapImage before being rotated by that file's EXIF.
				Bitmap bitmapImage = BitmapFactory.decodeFile(resultList.get(k).getPath());
				Bitmap bmp = CommonUtil.resizeBitmapImage(bitmapImage, 900);
				
				try {
					// If reading the EXIF throws IOException the item is left out entirely,
					// because result is only extended once resultTemp is complete.
					resultTemp = resultList.get(k).getPath() + "$";
					
					ExifInterface exif = new ExifInterface(resultList.get(k).getPath());
					resultTemp = resultTemp + CommonUtil.encodeBase64Image(CommonUtil.rotateImage(exif, bmp, 100), 100);
					// The "^" goes only between entries, so the first item that succeeds starts
					// the string.
					if(result.length() > 0) {
						result = result + "^";
					}
					result = result + resultTemp;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return result;
	}

	/**
	 * Inserts a pending MediaStore entry named after photoFile on the primary external volume,
	 * writes the rotated bytes through a write descriptor, then clears IS_PENDING so the entry
	 * becomes visible; a write failure deletes the entry instead. Camera results on API 29+ use
	 * this in place of the media scanner.
	 */
	@RequiresApi(api = Build.VERSION_CODES.Q)
	private void saveImageToMediaStore() throws IOException {
		ContentValues values = new ContentValues();

		values.put(MediaStore.Images.Media.DISPLAY_NAME, photoFile.getName());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/*");
		// IS_PENDING 1 keeps the entry hidden from other apps until its bytes are complete.
		values.put(MediaStore.Images.Media.IS_PENDING, 1);

		ContentResolver resolver = getContentResolver();
		Uri muri = resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);

		try (ParcelFileDescriptor pfdescriptor = resolver.openFileDescriptor(muri, "w", null)) {
			if (pfdescriptor != null) {
				try (InputStream is = openRotatedImageStream();
						FileOutputStream fos = new FileOutputStream(pfdescriptor.getFileDescriptor())) {
					// The whole image is buffered in memory and written in one call.
					byte[] buf = getBytes(is);

					fos.write(buf);
				}

				// This update still carries IS_PENDING 1, so the entry stays hidden until the
				// final update below.
				resolver.update(muri, values, null, null);
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// Deletes the row created by insert so no empty pending entry is left behind.
			resolver.delete(muri, null, null);
			return;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			resolver.delete(muri, null, null);
			return;
		}

		// This runs after the try block, so the entry is un-pended only once writing succeeded.
		values.clear();
		values.put(MediaStore.Images.Media.IS_PENDING, 0);
		resolver.update(muri, values, null, null);
	}


	/**
	 * Reads the EXIF of the stream, closing the stream when that fails. On success the caller
	 * still owns the stream and must close it.
	 */
	private ExifInterface readExif(InputStream stream) throws IOException {
		try {
			return new ExifInterface(stream);
		} catch (IOException e) {
			stream.close();
			throw e;
		}
	}

	/**
	 * Copies the stream in 1024-byte chunks until read returns -1; an empty stream gives an empty
	 * array. The stream is not closed here, so the caller still owns it.
	 */
	public byte[] getBytes(InputStream inputStream) throws IOException {
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
		int bufferSize = 1024;
		byte[] buffer = new byte[bufferSize];
		int len = 0;
		while ((len = inputStream.read(buffer)) != -1) {
			byteBuffer.write(buffer, 0, len);
		}
		return byteBuffer.toByteArray();
	}
	
	
	/**
	 * Returns "date|latitude|longitude" from the file's EXIF and serves the path-based branches
	 * below API 29. On IOException it returns "||", three empty fields. An absent or unparsable
	 * date leaves the first field empty, and without all four GPS tags both coordinates stay the
	 * null Float, which string concatenation writes as "null".
	 */
	public String getImageMetaData(String imagePath) {

		ExifInterface exif = null;
		String result = "";

		try {
			exif = new ExifInterface(imagePath);
			LogUtil.d(logTag, "###filePath : " + imagePath);
			LogUtil.d(logTag, "###exif : " + exif);
		} catch (IOException e) {
			e.printStackTrace();
			return "||";
		}

		String attrDATETIME = exif.getAttribute(ExifInterface.TAG_DATETIME);
		String attrLATITUDE = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
		String attrLATITUDE_REF = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
		String attrLONGITUDE = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
		String attrLONGITUDE_REF = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
		
		LogUtil.d(logTag, "##exif  attrDATETIME : " + attrDATETIME);
		LogUtil.d(logTag, "##exif  attrLATITUDE : " + attrLATITUDE);
		LogUtil.d(logTag, "##exif  attrLONGITUDE : " + attrLONGITUDE);
		
		Float latitude = null;
		Float longitude = null;
		
		String newDate="";
		
		// date 포맷변경
		if(attrDATETIME != null && !"".equals(attrDATETIME)) {
			
			// EXIF stores the capture time as yyyy:MM:dd HH:mm:ss; only the date separators change
			// to dashes, and a parse failure leaves newDate empty.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
			try {
				Date date = sdf.parse(attrDATETIME);
				SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				newDate = sdf2.format(date);
				
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		
		// 위도, 경도 정보가 있을 경우 위도, 경도 값 구하는 로직
		if((attrLATITUDE != null) && (attrLATITUDE_REF != null) && (attrLONGITUDE != null) && (attrLONGITUDE_REF != null)) {
			// Only "N" and "E" keep the value positive; any other reference, lower case included,
			// negates it, so 37.51 with "S" becomes -37.51.
			if(attrLATITUDE_REF.equals("N")){
				latitude = parseGpsCoordinate(attrLATITUDE);
            } else{
                latitude = 0 - parseGpsCoordinate(attrLATITUDE);
            }

            if(attrLONGITUDE_REF.equals("E")){
                longitude = parseGpsCoordinate(attrLONGITUDE);
            } else{
                longitude = 0 - parseGpsCoordinate(attrLONGITUDE);
            }
            
            LogUtil.d(logTag, "##exif latitude : " + latitude);
            LogUtil.d(logTag, "##exif longitude : " + longitude);
			
		} else {
			LogUtil.d(logTag, "##exif 위치정보를 찾을 수 없음");
		}
		LogUtil.d(logTag, "###newDate : " + newDate);
		result = newDate + "|" + latitude + "|" + longitude;
		return result;
	}
	
	public StandardObject getStandardObj() {
		return standardObj;
	}
	
	
	/**
	 * Turns a photo returned for request 100 (system camera), 101 (system picker) or 102 (custom
	 * camera) into "base64|date|latitude|longitude|viewerId" and sends it with CODE_SUCCES, or
	 * sends CODE_ERROR with the message when reading fails. Cancelled results return early without
	 * sending anything, and other request codes, such as 103 from the gallery openers, pass
	 * through the switch untouched.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		LogUtil.d(logTag,"#### onActivityResult resultCode : " + resultCode);
		if (resultCode !=RESULT_OK) {
			return;
		}

		String cursorImagePath;	//갤러리폼을 통한 사진 선택시 필요
		Cursor cursor;			//갤러리폼을 통한 사진 선택시 필요
		
		String newDate = ""; //사진 촬영한 일시 포맷변경 위해 필요
		String result;

		switch(requestCode) {
			case 100: // 카메라 촬영 이벤트
				String base64ImageData = "";
	
				// Below API 29 the file the camera wrote is registered with the media scanner;
				// from 29 on a rotated copy is inserted into MediaStore. A failure in either is
				// only logged, and the result is still built from imageUri.
				if (Build.VERSION.SDK_INT < 29) {
					LogUtil.d(logTag, "#### 카메라로 사진 촬영후 마지막 저장된 사진 : "+CommonUtil.getLastCaptureImageUri(this));
	
					//미디어 갤러리에 사진 등록
					MediaScanner ms = MediaScanner.newInstance(this);
					try {
						LogUtil.d(logTag,"####photoFile.getAbsolutePath() : " + photoFile.getAbsolutePath());
						ms.mediaScanning(photoFile.getAbsolutePath());
					} catch (Exception e) {
						e.printStackTrace();
						LogUtil.d(logTag, "####mediaScanning Exception : " +e.getMessage());
					}
				} else {
					try {
						saveImageToMediaStore();
					} catch (IOException ioe) {
						ioe.printStackTrace();
					}
				}
	
				Bitmap bitmapImage;
				try {
					bitmapImage = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
					LogUtil.d(logTag,"[####REQUEST_CAMERA bitmapImage !! : " + bitmapImage);
					
					Bitmap bitmap  = bitmapImage;
					
					LogUtil.d(logTag,"[####bitmapImage  width  : " + bitmap.getWidth());
					LogUtil.d(logTag,"[####bitmapImage  getHeight  : " + bitmap.getHeight());
					// Logs the decoded size at 4 bytes per pixel, e.g. 1000 x 1000 pixels gives
					// 4,000,000 / 1024 = 3906 kb.
					LogUtil.d(logTag,"[####bitmap  size  : " + (bitmap.getHeight() * bitmap.getWidth() * 4)/1024 + "kb");
					
					// The bitmap is resized before rotation, while the EXIF orientation is still
					// read from the original file.
					bitmap = CommonUtil.resizeBitmapImage(bitmap, 900);
					
					
					// Bitmap 을 resize 한 후 회전 처리.
					ExifInterface exif = new ExifInterface(photoFile.getAbsolutePath());
					Bitmap rotateBitmapImage = CommonUtil.rotateImage(exif, bitmap, 100);
					
					LogUtil.d(logTag,"[####REQUEST_CAMERA rotateBitmapImage !! : " + rotateBitmapImage);
					
					LogUtil.d(logTag,"[####resize bitmap  width  : " + rotateBitmapImage.getWidth());
					LogUtil.d(logTag,"[####resize bitmap  getHeight  : " + rotateBitmapImage.getHeight());
					LogUtil.d(logTag,"[####resize bitmap  size  : " + (bitmap.getHeight() * bitmap.getWidth() * 4)/1024 + "kb");
					
					base64ImageData = CommonUtil.encodeBase64Image(rotateBitmapImage, 100);
					LogUtil.d(logTag,"[####REQUEST_CAMERA base64ImageData !! : " + base64ImageData);
					
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						float latlng[] = new float[2];
						String latitude = "";
						String longitude = "";

						// setRequireOriginal asks for the unredacted file so the location tags are
						// present; the imageUri field itself is replaced with this URI.
						imageUri = MediaStore.setRequireOriginal(imageUri);
						InputStream userImageStream = getContentResolver().openInputStream(imageUri);
	
						if (userImageStream != null) {
							// readExif closes the stream only when it fails, so this path closes
							// it after reading the tags.
							ExifInterface exifInterface = readExif(userImageStream);
				
							String attrDATETIME = exifInterface.getAttribute(ExifInterface.TAG_DATETIME);					
							if(attrDATETIME != null && !"".equals(attrDATETIME)) {
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
								try {
									Date date;
									date = sdf.parse(attrDATETIME);
									SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
									newDate = sdf2.format(date);
								} catch (ParseException e) {
									e.printStackTrace();
								}
							}
							LogUtil.d(logTag,"###newDate : " + newDate);
							
							// getLatLong fills latlng and returns false when the tags are absent,
							// leaving both fields as empty strings rather than the "null" text of
							// getImageMetaData.
							if(exifInterface.getLatLong(latlng)) {
								LogUtil.d(logTag,"[####REQUEST_CAMERA latlng[0] !! : " + latlng[0]);
								LogUtil.d(logTag,"[####REQUEST_CAMERA latlng[1] !! : " + latlng[1]);
								latitude = latlng[0] + "";
								longitude = latlng[1] + "";
							}
							userImageStream.close();
						}
				
						result = newDate + "|" + latitude + "|" + longitude;
						
					} else {
						result = getImageMetaData(photoFile.getAbsolutePath());
					}
					
	
					LogUtil.d(logTag,"[####onActivityResult imageMetaData : " + result);
	
					// Without a plugin object the image is still processed but nothing is
					// delivered.
					if(standardObj != null) {
						String resultData = base64ImageData + "|" + result + "|" + viewerId;
						standardObj.send(CODE_SUCCES, resultData);
					}
				} catch (IOException e) {
					e.printStackTrace();
					if(standardObj != null) {
						standardObj.send(CODE_ERROR, e.getMessage());
					}
				}
	
				break;
			case 101: //갤러리로 부터 사진선택
				Uri selectedImage = intent.getData();
				String[] filePathColumn = {MediaStore.Images.Media.DATA};
				// Looks up the picked item's file path through its DATA column, which the EXIF
				// reads below use.
				cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
				cursor.moveToFirst();
	
				cursorImagePath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
				cursor.close();
	
				try {
					bitmapImage = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImage);
	
					LogUtil.d(logTag,"[####bitmapImage  width  : " + bitmapImage.getWidth());
					LogUtil.d(logTag,"[####bitmapImage  getHeight  : " + bitmapImage.getHeight());
					LogUtil.d(logTag,"[####bitmap  size  : " + (bitmapImage.getHeight() * bitmapImage.getWidth() * 4)/1024 + "kb");
					
					bitmapImage = CommonUtil.resizeBitmapImage(bitmapImage, 900);
					
					LogUtil.d(logTag,"[####resize bitmap  width  : " + bitmapImage.getWidth());
					LogUtil.d(logTag,"[####resize bitmap  getHeight  : " + bitmapImage.getHeight());
					LogUtil.d(logTag,"[####resize bitmap  size  : " + (bitmapImage.getHeight() * bitmapImage.getWidth() * 4)/1024 + "kb");
					
					// Bitmap 을 resize 한 후 회전 처리.
					ExifInterface exif = new ExifInterface(cursorImagePath);
					Bitmap rotateBitmapImage = CommonUtil.rotateImage(exif, bitmapImage, 100);
					base64ImageData = CommonUtil.encodeBase64Image(rotateBitmapImage, 100);
					
	
					// 갤러리 선택된 사진에서 촬영 일시 및 위치정보 추출
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						float latlng[] = new float[2];
						String latitude = "";
						String longitude = "";
	
						// Android 10부터는 미디어 파일 메타데이터는 보안 문제를 막기 위해 의도적으로 숨겨져 있습니다.
						// 앱권한, 사진권한 등 이미지에 데이터를 저장하기 위해 필요한 권한을 가지도록 setRequiresOriginal(uri)를 추가하면
						// 사진의 실제 데이터가 들어 있는 byte[] 또는 ParcelFileDescriptor 를 가져와 ExifInterface를 이용합니다.
						Uri photoUri = MediaStore.setRequireOriginal(selectedImage);
						// A failure opening or reading the original stream is only logged, leaving
						// the date and coordinates empty while the image is still sent.
						try {
							InputStream userImageStream = getContentResolver().openInputStream(photoUri);
		
							if (userImageStream != null) {
								ExifInterface exifInterface = readExif(userImageStream);
		
								String attrDATETIME = exifInterface.getAttribute(ExifInterface.TAG_DATETIME);
								if(attrDATETIME != null && !"".equals(attrDATETIME)) {
									SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
									try {
										Date date;
										date = sdf.parse(attrDATETIME);
										SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
										newDate = sdf2.format(date);
									} catch (ParseException e) {
										e.printStackTrace();
									}
								}
								LogUtil.d(logTag,"###newDate : " + newDate);
								
								if(exifInterface.getLatLong(latlng)) {
									LogUtil.d(logTag,"[####REQUEST_CAMERA latlng[0] !! : " + latlng[0]);
									LogUtil.d(logTag,"[####REQUEST_CAMERA latlng[1] !! : " + latlng[1]);
									latitude = latlng[0] + "";
									longitude = latlng[1] + "";
								}
								userImageStream.close();
							}
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
	
						result = newDate + "|" + latitude + "|" + longitude;
					} else {
						result = getImageMetaData(cursorImagePath);
					}
	
					if(standardObj != null) {
						String resultData = base64ImageData + "|" + result + "|" + viewerId;
						standardObj.send(CODE_SUCCES, resultData);
					}
				} catch (IOException e) {
	
					e.printStackTrace();
					if(standardObj != null) {
						standardObj.send(CODE_ERROR, e.getMessage());
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(this, "e : " + e.getMessage(), Toast.LENGTH_LONG).show();
				}
	
				break;
	
			case 102: // 커스텀 카메라
				// The custom camera returns the saved path in the "filePath" extra; photoFile and
				// imageUri are rebuilt from it so the EXIF code below can use them.
				String imageFilePath = intent.getStringExtra("filePath");
				LogUtil.d(logTag,"###imageFilePath : " + imageFilePath);
				
				photoFile = new File(imageFilePath);
				LogUtil.d(logTag,"###photoFile : " + photoFile);
	
				// The authority must match the FileProvider declared for the app, otherwise
				// getUriForFile throws IllegalArgumentException.
				imageUri = FileProvider.getUriForFile(getBaseContext(), "com.obtalor.ers.pentaone.fileprovider", photoFile);
				LogUtil.d(logTag,"###imageUri : " + imageUri);
	
				try {
					// This branch decodes straight from the file instead of through the content
					// resolver.
					Bitmap bitmapImageF = BitmapFactory.decodeFile(imageFilePath);
					LogUtil.d(logTag,"###bitmapImage : " + bitmapImageF);
					
					Bitmap bmpF = CommonUtil.resizeBitmapImage(bitmapImageF, 900);
					
		
					// Bitmap 을 resize 한 후 회전 처리.
					ExifInterface exif = new ExifInterface(imageFilePath);
					Bitmap rotateBitmapImage = CommonUtil.rotateImage(exif, bmpF, 100);
					base64ImageData = CommonUtil.encodeBase64Image(rotateBitmapImage, 100);
					LogUtil.d(logTag,"[####REQUEST_CAMERA base64ImageData !! : " + base64ImageData);
					
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						float latlng[] = new float[2];
						String latitude = "";
						String longitude = "";
	
						imageUri = MediaStore.setRequireOriginal(imageUri);
						InputStream userImageStream = getContentResolver().openInputStream(imageUri);
	
						if (userImageStream != null) {
							ExifInterface exifInterface = readExif(userImageStream);
	
							String attrDATETIME = exifInterface.getAttribute(ExifInterface.TAG_DATETIME);
							if(attrDATETIME != null && !"".equals(attrDATETIME)) {
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
								try {
									Date date;
									date = sdf.parse(attrDATETIME);
									SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
									newDate = sdf2.format(date);
								} catch (ParseException e) {
									e.printStackTrace();
								}
							}
							LogUtil.d(logTag,"###newDate : " + newDate);
							
							if(exifInterface.getLatLong(latlng)) {
								LogUtil.d(logTag,"[####REQUEST_CAMERA latlng[0] !! : " + latlng[0]);
								LogUtil.d(logTag,"[####REQUEST_CAMERA latlng[1] !! : " + latlng[1]);
								latitude = latlng[0] + "";
								longitude = latlng[1] + "";
							}
							userImageStream.close();
						}
	
						result = newDate + "|" + latitude + "|" + longitude;
						
					} else {
						result = getImageMetaData(photoFile.getAbsolutePath());
					}
					LogUtil.d(logTag,"[####onActivityResult imageMetaData : " + result);
	
					if(standardObj != null) {
						String resultData = base64ImageData + "|" + result + "|" + viewerId;
						standardObj.send(CODE_SUCCES, resultData);
					}
				} catch (IOException e) {
					e.printStackTrace();
					if(standardObj != null) {
						standardObj.send(CODE_ERROR, e.getMessage());
					}
				}
	
				break;
		}
	}

	@Override
	public void onBackPressed() {
		LogUtil.d(logTag, "###onBackPressed");

		super.onBackPressed();
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the first onResume, which reads it to call the script.
        TalrifenActivityExtContext=this;
        getCurrentFocus();
		LogUtil.d(logTag,"##onCreate fucos : " + getCurrentFocus());
    }
	
	@Override
	public void onDestroy() {
		// Stops the GPS service only if this activity started it, then releases the application's
		// mp and clears the reference so later code sees null.
		stopGpsService();
		BaseApplication app = (BaseApplication)getApplicationContext();
		if (app.mp != null) {
			app.mp.release();
			app.setMp(null);
		}
		super.onDestroy();
		LogUtil.d(logTag, "####onDestroy!!!");
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}
		
	@Override
	public void onPause() {
		super.onPause();
		LogUtil.d(logTag, "####onPause!!!");
		// Must stay paired with registerReceiver in onResume; unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		unregisterReceiver(gpsReceiver);
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onResume() {
		super.onResume();
		LogUtil.d(logTag,"####onResume!!!");
		View view = getCurrentFocus();
		LogUtil.d(logTag,"###onResume  getCurrentFocus : " + view);
		 
		// send local broadcast 수신을 위한 BroadcastReceiver 설정
	    IntentFilter filter = new IntentFilter();
	    filter.addAction("GPS_SERVICE_ACTION"); //위치정보
         
        //등록
        registerReceiver(gpsReceiver, filter); 
        
        CommonUtil.removeNotification(this);
        
        // Calls the host script's resume handler on every resume; any exception is logged and
        // otherwise ignored.
        try {
        	((TalrifenActivityExt)TalrifenActivityExtContext).callScript("mainframe.childframe.form.fn_AppOnResume()");
        } catch (Exception e) {
			LogUtil.d(logTag,"####onResume naxacro call Exception : "+e.getMessage());
		}
		
	}

	/**
	 * 카메라 열기 함수
	 * @param prefix
	 */
	public void openCameraActivity(String prefix, String gubun) {

		// Records gubun for the result, creates the target file and passes its content URI as
		// EXTRA_OUTPUT, so the camera writes the full image there and case 100 of onActivityResult
		// reads photoFile and imageUri back. If creating the file fails, only a log line is
		// written.
		viewerId = gubun;

		try {
			photoFile = CommonUtil.createImageFile(this, prefix, "jpg");
		} catch (IOException e) {
			LogUtil.d(logTag, "### openCameraActivity IOException : "+e.getMessage());
		}

		if (photoFile != null) {
			LogUtil.d(logTag,"###photoFile getAbsolutePath : " + photoFile.getAbsolutePath());

			imageUri = FileProvider.getUriForFile(getBaseContext(), "com.obtalor.ers.pentaone.fileprovider", photoFile);
			LogUtil.d(logTag,"###photoFile imageUri : " + imageUri);

			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

			LogUtil.d(logTag,"###intent.resolveActivity(getPackageManager()) : " + intent.resolveActivity(getPackageManager()));

			// Without an app that handles ACTION_IMAGE_CAPTURE nothing is started and no result is
			// ever sent.
			if (intent.resolveActivity(getPackageManager()) != null) {
				startActivityForResult(intent, 100);
			}

		}
	}

	/**
	 * 커스텀 카메라 열기 함수
	 * @param rcpNo
	 */
	public void openCustomCamera(String rcpNo, String gubun) {

		// The result comes back as request 102 with the file path in an extra; rcpNo is simply
		// passed on to CameraActivity.
		viewerId = gubun;

		Intent intent = new Intent(TalrifenActivityExt.this, CameraActivity.class);
		intent.putExtra("rcpNo",rcpNo);
		
		startActivityForResult(intent, 102);
	}

	/**
	 * 커스텀 갤러리 열기 함수
	 * @param gubun
	 * @param isChanged
	 */
	public void openCustomGalleryActivity(String gubun, String isChanged) {

		singlePhoto = false;
		// Boolean.valueOf is true only for "true" in any letter case; null or any other text gives
		// false.
		isPhotoChanged = Boolean.valueOf(isChanged);

		// Starts the gallery with request code 103 after a 100 ms delay on a Timer thread; each
		// call creates a new Timer.
		TimerTask  timerTask =  new TimerTask () {
			@Override
			public void run() {
				Intent intent = new Intent(TalrifenActivityExt.this, CustomGalleryActivity.class);
				intent.putExtra("type",gubun);
				intent.putExtra("isPhotoChanged",isPhotoChanged);
				startActivityForResult(intent, 103);
			}
		};
		new Timer().schedule(timerTask, 100);
	}

	/**
	 * 갤러리 열기 함수
	 * @param gubun
	 */
	public void openGallery(String gubun) {

		viewerId = gubun;
		singlePhoto = true;
		isPhotoChanged = true; //삭제하고 추가는 이벤트 발생하니까 무조건 true

		TimerTask  timerTask =  new TimerTask () {
			@Override
			public void run() {
				Intent intent = new Intent(TalrifenActivityExt.this, CustomGalleryActivity.class);
				// The type is fixed to "Gallery" here, whereas openCustomGalleryActivity passes
				// its gubun through.
				intent.putExtra("type","Gallery");
				intent.putExtra("isPhotoChanged",isPhotoChanged);
				startActivityForResult(intent, 103);
			}
		};
		new Timer().schedule(timerTask, 100);
	}

	/**
	 * 티맵 자동차 탐색 API 실행 함수
	 * @param gubun
	 * @param endLongitude
	 * @param endLatitude
	 * @param endPointName
	 * @param tmapApi
	 */
	public void openTMap(String gubun, String endLongitude, String endLatitude, String endPointName, TMapTapi tmapApi) {

		// With the map app installed, gubun "0" just opens it and any other non-null gubun starts
		// navigation to the given point; a null gubun does nothing.
		if(tmapApi.isTmapApplicationInstalled()) {
			if (gubun != null) {
				if ("0".equals(gubun)) {
					tmapApi.invokeTmap();
				} else {
					if (endLongitude != null && !"".equals(endLongitude) && endLatitude != null && !"".equals(endLatitude)) {
						LogUtil.d(logTag, "###티맵 길찾기 실행");

						// Coordinates arrive as strings and are parsed with Float.valueOf, which
						// throws NumberFormatException for non-numeric text; latitude comes before
						// longitude in this call although the parameters are in the other order.
						tmapApi.invokeNavigate(endPointName, Float.valueOf(endLatitude), Float.valueOf(endLongitude), 0, true);
					} else {
						// Toasts are posted with runOnUiThread so they also show when this method
						// runs off the main thread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(TalrifenActivityExt.this, "위치 정보가 없습니다.", Toast.LENGTH_LONG).show();
							}
						});
					}
				}
			}
		} else {
			// Only the first download URL is used; a null entry shows a toast instead of opening a
			// link.
			String tMapdownUrl = tmapApi.getTMapDownUrl().get(0);
			LogUtil.d(logTag, "###티맵 다운로드 url : "+tMapdownUrl);
			if(tMapdownUrl == null) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(TalrifenActivityExt.this, "미개통 단말기 입니다..", Toast.LENGTH_LONG).show();
					}
				});
			} else {
				Uri uri = Uri.parse(tmapApi.getTMapDownUrl().get(0));
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			}
		}
	}
	
	/**
	 * Delivers gallery picks to the plugin: for singlePhoto, the first item as
	 * "base64|date|latitude|longitude|viewerId"; otherwise "isPhotoChanged|" followed by
	 * encodeGalleryItems, e.g. "true|/a.jpg$AAA^/b.jpg$BBB". Nothing happens while standardObj is
	 * null. In both cases the gallery activity is finished one second later through its static
	 * context.
	 */
	public void setPhotoList(Intent data) {

		if (standardObj != null) {

			String resultDataTemp = "";
			String imageFilePath;
			String result = "";

			// The "resultList" extra must hold an ArrayList of CustomGalleryItem; the single-photo
			// branch reads only index 0.
			ArrayList<CustomGalleryItem> resultList = (ArrayList<CustomGalleryItem>) data.getSerializableExtra("resultList");

			String base64ImageData = "";

			if(singlePhoto) { //resultList 한건
				imageFilePath = resultList.get(0).getPath();

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					try {
						float latlng[] = new float[2];
						String latitude = "";
						String longitude = "";
						String newDate = "";

						LogUtil.d(logTag, "####imageFilePath : " + imageFilePath);
						// The file path is turned back into a content URI so the EXIF can be read
						// through the content resolver on API 29+.
						imageUri = CommonUtil.getUriFromPath(imageFilePath, this.getBaseContext());

						LogUtil.d(logTag, "####imageUri : " + imageUri);

						InputStream userImageStream = getContentResolver().openInputStream(imageUri);
						if (userImageStream != null) {
							ExifInterface exifInterface = readExif(userImageStream);

							String attrDATETIME = exifInterface.getAttribute(ExifInterface.TAG_DATETIME);
							if (attrDATETIME != null && !"".equals(attrDATETIME)) {
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
								try {
									Date date;
									date = sdf.parse(attrDATETIME);
									SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
									newDate = sdf2.format(date);
								} catch (ParseException e) {
									e.printStackTrace();
								}
							}
							LogUtil.d(logTag, "###newDate : " + newDate);

							if (exifInterface.getLatLong(latlng)) {
								LogUtil.d(logTag, "[####REQUEST_CAMERA latlng[0] !! : " + latlng[0]);
								LogUtil.d(logTag, "[####REQUEST_CAMERA latlng[1] !! : " + latlng[1]);
								latitude = latlng[0] + "";
								longitude = latlng[1] + "";
							}
							userImageStream.close();
						}

						result = newDate + "|" + latitude + "|" + longitude;

					} catch (Exception e) {
						// 메타데이터를 읽지 못하면 빈 값으로 전송
						e.printStackTrace();
						// Any failure reading the metadata yields three empty fields while the
						// image is still sent.
						result = "||";
					}
				} else {
					result = getImageMetaData(imageFilePath);
				}

				LogUtil.d(logTag, "[####onActivityResult imageMetaData : " + result);


				if(standardObj != null) {
					Bitmap bitmapImage = BitmapFactory.decodeFile(imageFilePath);
					LogUtil.d(logTag,"###bitmapImage : " + bitmapImage);

					Bitmap bmp = CommonUtil.resizeBitmapImage(bitmapImage, 900);

					try {
						// If this EXIF read throws, resultDataTemp stays empty and that empty
						// string is sent with CODE_SUCCES.
						ExifInterface exif = new ExifInterface(imageFilePath);
						Bitmap rotateBitmapImage = CommonUtil.rotateImage(exif, bmp, 100);
						base64ImageData = CommonUtil.encodeBase64Image(rotateBitmapImage, 100);
						LogUtil.d(logTag,"[####REQUEST_CAMERA base64ImageData !! : " + base64ImageData);

						resultDataTemp = base64ImageData + "|" + result + "|" + viewerId;

						LogUtil.d(logTag, "[####onActivityResult imageMetaData : " + result);
						LogUtil.d(logTag, "[####onActivityResult imageViewerId : " + viewerId);
						LogUtil.d(logTag, "[####onActivityResult resultData : " + resultDataTemp);
					} catch (IOException e) {
						e.printStackTrace();
					}
					standardObj.send(CODE_SUCCES, resultDataTemp);
				}
			} else {
				result = "";
				resultDataTemp = isPhotoChanged+"|";
				// Every picked file is decoded and encoded here; items whose EXIF cannot be read
				// are left out of the list.
				result = resultDataTemp + encodeGalleryItems(resultList);
				standardObj.send(CODE_SUCCES, result);
			}

			TimerTask  timerTask =  new TimerTask () {
				@Override
				public void run() {
					((CustomGalleryActivity)CustomGalleryActivity.customGalleryActivityContext).finishActivity();
				}
			};
			// Runs on a Timer thread one second after the send and depends on
			// CustomGalleryActivity having set its static context.
			new Timer().schedule(timerTask, 1000);
		}
	}

	/**
	 * Must be called before a photo request for its result to be delivered; a later call replaces
	 * the receiver.
	 */
	public void setPlugin(StandardObject standardObject){
		this.standardObj = standardObject;
	}
	
	
	/**
	 * From API 26 startForegroundService is used, which requires the service to call
	 * startForeground soon after starting; older releases use startService. The intent is kept for
	 * stopGpsService.
	 */
	public void startGpsService() {
		serviceIntent = new Intent(this, GpsService.class);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {	
			startForegroundService(serviceIntent);
		} else {
		    startService(serviceIntent);
		}
	}
	
	public void startGpsService(String eventType) {
		serviceIntent = new Intent(this, GpsService.class);
        // eventType is attached only when non-empty; each call replaces serviceIntent, and
        // stopping by intent stops the GpsService component whatever extras it carries.
        if(eventType != null && !"".equals(eventType) ) {
        	serviceIntent.putExtra("eventType",eventType);
        }
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {	
			startForegroundService(serviceIntent);
		} else {
		    startService(serviceIntent);
		}
	}
	
	public void stopGpsService() {
		// Calling it again, or before any start, does nothing because the field is cleared after
		// stopping.
		if (serviceIntent !=null){
			stopService(serviceIntent);
			serviceIntent =null;
		}
	}
	
	public void stopPushSound() {
		BaseApplication app = (BaseApplication)getApplicationContext();
        // The player is stopped only while it is playing and is always released. The application's
        // reference is cleared in every case.
        if(app.getMp() != null) {
            if(app.getMp().isPlaying()) {
                app.getMp().stop();
            }
        	app.getMp().release();
        }
        app.setMp(null);
	}
}
