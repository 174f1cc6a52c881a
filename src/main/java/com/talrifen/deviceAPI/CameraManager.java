/*
 * Bridges engine requests to CameraListener and reports results back to the engine. callCamera and
 * callAlbum record the mode, register this object with the activity as its result receiver, and
 * hand the request to the listener, which starts the external app. The activity's result comes
 * back through onActivityResult and is passed straight to the listener. Outcomes go to the engine
 * as JSON through Native.SendDeviceEvent under objectId, as "_oncapture", "_onsuccess" or
 * "_onerror".
 */
package com.talrifen.deviceAPI;

import android.content.Context;
import android.content.Intent;

import com.talrifen.Native;
import com.talrifen.TalrifenActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraManager implements CameraListener.CameraSend
{

	private static Context m_Ctx;
	private String objectId;
	private CameraListener mCameraListener;
	/**
	 * Static, so the last callCamera or callAlbum on any instance decides which event getImageData
	 * and getImageFile send.
	 */
	private static boolean m_bAlbum = false;

	public CameraManager(Context ctx, String strObjId)
	{
		m_Ctx = ctx;
		objectId = strObjId;
		// The listener keeps this manager so it can call errorSend and getObjectId.
		mCameraListener = new CameraListener(ctx, this);
	}

	/**
	 * 카메라 호출
	 * 
	 * @param quality
	 * @param width
	 * @param height
	 * @param encodingtype
	 * @param getType
	 * @param useGallery
     *            갤러리 파일로 저장여부에 대한 플래그
	 */
	public void callCamera(String quality, String width, String height, String encodingtype, String getType, Boolean useGallery)
	{
		m_bAlbum = false;
		((TalrifenActivity) m_Ctx).setCameraSendInteface(this);
		mCameraListener.doTakePhotoAction(quality, width, height, encodingtype, getType, useGallery);
	}

	/**
	 * 앨범 호출
	 * 
	 * @param quality
	 * @param width
	 * @param height
	 * @param encodingtype
	 * @param getType
	 */
	public void callAlbum(String quality, String width, String height, String encodingtype, String getType)
	{
		m_bAlbum = true;
		((TalrifenActivity) m_Ctx).setCameraSendInteface(this);
		mCameraListener.doTakeAlbumAction(quality, width, height, encodingtype, getType);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Forwarded unfiltered; the listener branches on resultCode and requestCode.
		mCameraListener.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 이미지 데이터를 엔진으로 반환.
	 * 
	 * @param imageData
	 * @param imageWidth
	 * @param imageHeight
	 */
	public void getImageData(String imageData, int imageWidth, int imageHeight) {
		JSONObject jsonObj = new JSONObject();

		try {
			// Camera results carry reason and size, while album results carry only url and
			// imagedata.
			if (!m_bAlbum) {
				jsonObj.put("reason", "0");
				jsonObj.put("imagewidth", imageWidth);
				jsonObj.put("imageheight", imageHeight);
			}
			// Inline data leaves url empty; getImageFile does the reverse and leaves imagedata
			// empty.
			jsonObj.put("url", "");
			jsonObj.put("imagedata", imageData);
			if (m_bAlbum) {
				Native.SendDeviceEvent(objectId, "_onsuccess", jsonObj.toString());
			} else {
				Native.SendDeviceEvent(objectId, "_oncapture", jsonObj.toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 이미지 파일 경로를 엔진으로 반환.
	 * 
	 * @param imageFileUrl
	 * @param imageWidth
	 * @param imageHeight
	 */
	public void getImageFile(String imageFileUrl, int imageWidth, int imageHeight) {
		JSONObject jsonObj = new JSONObject();

		try {
			if (!m_bAlbum) {
				jsonObj.put("reason", "0");
				jsonObj.put("imagewidth", imageWidth);
				jsonObj.put("imageheight", imageHeight);
			}

			jsonObj.put("url", imageFileUrl);
			jsonObj.put("imagedata", "");
			if (m_bAlbum) {
				Native.SendDeviceEvent(objectId, "_onsuccess", jsonObj.toString());
			} else {
				Native.SendDeviceEvent(objectId, "_oncapture", jsonObj.toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Error발생시 Error Code 및 메세지를 반환.
	 * 
	 * @param errorCode
	 * @param errormsg
	 */
	public void errorSend(String errorCode, String errormsg)
	{
		JSONObject obj = new JSONObject();

		try
		{
			// putOpt skips a null value, so a null code or message leaves its key out.
			obj.putOpt("errorcode", errorCode);
			obj.putOpt("errormsg", errormsg);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		// Sent even when building the object failed, in which case it may lack fields.
		Native.SendDeviceEvent(objectId, "_onerror", obj.toString());
	}

	public void setObjectId(String objectId)
	{
		this.objectId = objectId;
	}

	public String getObjectId()
	{
		return objectId;
	}

}
