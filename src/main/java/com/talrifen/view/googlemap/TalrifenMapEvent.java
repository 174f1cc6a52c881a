/*
 * Builds JSON event payloads for the map plugin and passes each one, with the stored handle, to
 * Native.SendWapperEvent under the "_on_plugin_event" name and a "GoogleMap" tag. One shared
 * instance is created by the manager's constructor. The manager then supplies the native handle
 * through setHandle, and supplies the map view through setMapView once a map fragment exists.
 * Success events take an integer type, which chooses the fields written, and a string id, which is
 * copied into "eventid".
 */
package com.talrifen.view.googlemap;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.talrifen.Native;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TalrifenMapEvent 
{
	private static final String LOG_TAG = "TalrifenMapEvent";
	
	public static final String ONLOAD_EVENTID_TYPE 			= "onload";
	public static final String ONCENTERCHANGE_EVENTID_TYPE 	= "oncenterchanged";
	public static final String ONCLICIK_EVENTID_TYPE 		= "onclick";
	public static final String ONRECV_EVENT_TYPE_EVENTID_TYPE = "onrecvsuccess";
	public static final String ONMAPDRAG_EVENTID_TYPE 		= "onmapdrag";
	public static final String ONMAPDRAGSTART_EVENTID_TYPE 	= "onmapdragstart";
	public static final String ONMAPDRAGEND_EVENTID_TYPE 	= "onmapdragend";
	
	public static final int ONLOAD_EVENT_TYPE 			= 0;
	public static final int ONRECVSUCCESS_EVENT_TYPE 	= 1;
	public static final int ONCENTERCHANGE_EVENT_TYPE 	= 2;
	public static final int ONCLICIK_EVENT_TYPE 		= 3;
	public static final int ONDRAG_EVENT_TYPE 			= 4;

	/**
	 * Native handle sent with every event; it stays 0 until the manager calls setHandle.
	 */
	private long handle;

	/**
	 * Read only by load and center-change events, for the current view mode and zoom level, so
	 * those events need setMapView to have run first.
	 */
	private TalrifenMapView mapView;
	private Context context;

	private static TalrifenMapEvent INSTANCE = null;

	/**
	 * Only the first call's context is kept; later calls return the existing instance unchanged.
	 */
	public static synchronized TalrifenMapEvent createInstance(Context context)
	{
		if (INSTANCE == null)
			INSTANCE = new TalrifenMapEvent(context);
		return INSTANCE;
	}
	
	/**
	 * Returns null until createInstance has run.
	 */
	public static synchronized TalrifenMapEvent getInstance()
	{
		return INSTANCE;
	}

	public TalrifenMapEvent(Context context)
	{
		this.context = context;
	}

	public void onerror(int errorCode)
	{
		JSONObject jsonObject = new JSONObject();
		try
		{
			// Any code other than 1503 and 1504 leaves the object empty, and that empty object is
			// still sent.
			switch (errorCode)
			{
			case 1503:
				jsonObject.put("eventid", "onerror"); //$NON-NLS-1$
				jsonObject.put("errorcode", 1503); //$NON-NLS-1$
				jsonObject.put("errormsg", "Device provider disable"); //$NON-NLS-1$
				break;
			case 1504:
				jsonObject.put("eventid", "onerror"); //$NON-NLS-1$
				jsonObject.put("errorcode", 1504); //$NON-NLS-1$
				jsonObject.put("errormsg", "Irregular Expression error"); //$NON-NLS-1$
				break;
			}
		}
		catch (JSONException e1)
		{
			e1.printStackTrace();
		}
		
		Log.i(LOG_TAG, "jsonObject : " + jsonObject.toString());
		Native.SendWapperEvent(handle, "_on_plugin_event", "GoogleMap", jsonObject.toString());
	}
	
	public void onsuccess(int eventType, String eventID)
	{
		onsuccess(eventType, eventID, null, null);
	}
	public void onsuccess(int eventType, String eventID, LatLng latLng)
	{
		onsuccess(eventType, eventID, latLng, null);
	}
		
	/**
	 * A null latLng leaves location as an empty object. A null addressInfos makes org.json drop
	 * the addresses key instead of storing null.
	 */
	public void onsuccess(int eventType, String eventID, LatLng eventLatLng, JSONArray addressInfos)
	{
		JSONObject jsonObject = new JSONObject();
		JSONObject location = new JSONObject();
		JSONObject coordinates = new JSONObject();
		
		try
		{
			
			if (eventLatLng != null)
			{
				location.put("latitude", 	eventLatLng.latitude);
				location.put("longitude", 	eventLatLng.longitude);
			}
			
			// An eventType outside the five constants sends an empty object. ONDRAG_EVENT_TYPE
			// shares the click layout, so drag, drag-start and drag-end events differ only in
			// eventID.
			switch(eventType)
			{
			case ONLOAD_EVENT_TYPE:
			case ONCENTERCHANGE_EVENT_TYPE:
			{
				jsonObject.put("eventid", 		eventID); 
				jsonObject.put("centerlocation",location);
				jsonObject.put("coordinates",	coordinates);
				jsonObject.put("viewmode", 		mapView.GetViewMode());
				jsonObject.put("zoomlevel",		mapView.GetZoomLevel());
				jsonObject.put("addresses",		addressInfos);
			}
			break;
			
			case ONCLICIK_EVENT_TYPE:
			case ONDRAG_EVENT_TYPE:
			{
				jsonObject.put("eventid", 		eventID); 
				jsonObject.put("location",		location);
			}
			break;
			case	ONRECVSUCCESS_EVENT_TYPE:
			{
				// Coordinates come from the shared map service rather than from eventLatLng.
				// Viewmode and zoomlevel are sent as 0, so this branch does not need mapView.
				if(TalrifenMapService.getInstance().getCoodinates() != null)
				{
					coordinates.put("latitude", 	TalrifenMapService.getInstance().getCoodinates().latitude);
					coordinates.put("longitude",	TalrifenMapService.getInstance().getCoodinates().longitude);
				}
				
				jsonObject.put("eventid", 		eventID); 
				jsonObject.put("centerlocation",location);
				jsonObject.put("coordinates",	coordinates);
				jsonObject.put("viewmode", 		0);
				jsonObject.put("zoomlevel",		0);
				jsonObject.put("addresses",		addressInfos);
			}
			break;
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		Log.i(LOG_TAG, "jsonObject : " + jsonObject.toString());
		Native.SendWapperEvent(handle, "_on_plugin_event", "GoogleMap", jsonObject.toString());
	}

	public void setHandle(long handle)
	{
		this.handle = handle;
	}

	public void setMapView(TalrifenMapView mapView)
	{
		this.mapView = mapView;
	}
}
