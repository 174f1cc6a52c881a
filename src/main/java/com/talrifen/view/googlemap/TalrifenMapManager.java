/*
 * Hosts a Google map as a plugin view inside the app's native window layer. callMethod and
 * setProperty take string names with JSON string arguments and route them to a TalrifenMapView,
 * which wraps a SupportMapFragment placed in this FrameLayout. That map view exists only after a
 * "load" call; before it, drawing calls and property setters log an error and do nothing. When
 * load asks for the device sensor, the permission manager is checked first, and loading can resume
 * through onPermissionGranted. setHandle passes the native handle on to the shared event sender.
 */
package com.talrifen.view.googlemap;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.location.LocationManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.talrifen.permission.TalrifenPermissionListener;
import com.talrifen.permission.TalrifenPermissionManager;
import com.talrifen.plugin.TalrifenPluginException;
import com.talrifen.plugin.TalrifenPluginView;
import com.talrifen.util.ImageDescription;
import com.talrifen.util.TalrifenElementUtils;
import com.talrifen.view.TalrifenView;
import com.talrifen.view.TalrifenWindow;
import com.talrifen.view.TalrifenWindowException;
import com.talrifen.view.TalrifenWindowManager;

import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

public class TalrifenMapManager extends FrameLayout implements TalrifenWindow, TalrifenPluginView, TalrifenPermissionListener
{
	private static final String LOG_TAG = "TalrifenMapManager";
	
	/**
	 * Shared by all managers and bumped before each fragment is added, so tags run MAP_COUNT1,
	 * MAP_COUNT2 and so on.
	 */
	private static int indexMapFragment = 0;
	/**
	 * Static, so it holds the context of the most recently built manager. InitMapFragment casts it
	 * to FragmentActivity, and any other context type fails with ClassCastException.
	 */
	private static Context mcontext;
	private long handle;
	private long parentHandle;
	
	// Plugin State
	private boolean visible = true;
	private boolean enable = true;

	private Bitmap bitmap = null;
	private ByteBuffer imageBuffer = null;
	private ImageDescription imageInfo = new ImageDescription();

	private TalrifenMapView talrifenMapView = null;

	/**
	 * Static counter used as this view's id and then incremented, so the first manager gets
	 * 10101010 and the next 10101011; the map fragment is added into the container that has this
	 * id.
	 */
	private static int CONTENT_VIEW_ID = 10101010;
	
	/**
	 * Shared permission manager; the constructor registers this manager with it so that a grant
	 * can call back onPermissionGranted.
	 */
	private TalrifenPermissionManager npm = null;

	public TalrifenMapManager(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public TalrifenMapManager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Only this constructor initializes the maps library and sets the id, the event and service
	 * singletons and the permission hookup; the two layout-inflation constructors do none of this.
	 */
	public TalrifenMapManager(Context context) throws GooglePlayServicesNotAvailableException
	{
		super(context);
		mcontext = context;
		MapsInitializer.initialize(context);
		setId(CONTENT_VIEW_ID);
		CONTENT_VIEW_ID++;
  
		setFocusableInTouchMode(false);
		clearFocus();

		// event
		TalrifenMapEvent.createInstance(mcontext);
		//service
		TalrifenMapService.createInstance(mcontext);
		
		npm = TalrifenPermissionManager.getInstance();
		npm.setMapManager(this);
		npm.setClazz(getClass());
		
	}
	
	/**
	 * Each call creates a new fragment and map view and points the shared event sender at the new
	 * view. commitAllowingStateLoss lets the commit proceed even after the activity has saved its
	 * state.
	 */
	private void InitMapFragment()
	{
		FragmentTransaction fragmentTransaction = ((FragmentActivity) mcontext).getSupportFragmentManager().beginTransaction();
		indexMapFragment++;
		final String MAP_FRAGMENT_TAG = "MAP_COUNT" + Integer.toString(indexMapFragment);
		
		SupportMapFragment mapFragment = SupportMapFragment.newInstance();
		talrifenMapView = new TalrifenMapView(mapFragment, (FragmentActivity)mcontext, this);
		
		TalrifenMapEvent.getInstance().setMapView(talrifenMapView);
		
		fragmentTransaction.add(getId(), mapFragment, MAP_FRAGMENT_TAG);
		fragmentTransaction.show(mapFragment);
		fragmentTransaction.commitAllowingStateLoss();
		Log.d(LOG_TAG, "fragmentTransaction commit!! MAP_FRAGMENT_TAG : " + MAP_FRAGMENT_TAG);
	}

	/**
	 * Returns true only when the parameters ask for the sensor and the GPS provider is off; a
	 * missing or non-boolean bUseSensor key counts as false. The 1503 exception is caught at once
	 * and its stack trace printed.
	 */
	private boolean IsOnUseSensorGPS(JSONObject param)
	{
		boolean bUseSensor = false;

		LocationManager locationManager = (LocationManager) mcontext.getSystemService(Context.LOCATION_SERVICE);

		try
		{
			bUseSensor = param.getBoolean("bUseSensor");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		if (bUseSensor && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
		{
			try
			{
					throw new TalrifenMapException(new String("GPS OFF"), 1503);
			}
			catch (TalrifenMapException e)
			{
				e.printStackTrace();
			}
			return true;
		}

		return false;
	}
	
	private void executeLoad(JSONObject param)
	{
		// A true result means GPS is required but off, so no fragment or map view is created.
		if(!IsOnUseSensorGPS(param))
		{
			InitMapFragment();
			
			if (talrifenMapView != null)
			{
				talrifenMapView.LoadHandler(param.toString());
			}
			else
			{
				Log.e(LOG_TAG, "talrifenMapView is null");
			}				
		}
	}

	/**
	 * Example: {"bUseSensor":true} with permissions missing asks for them on the UI thread and
	 * returns, leaving the load to onPermissionGranted. {"bUseSensor":false}, or JSON without that
	 * key, loads at once. Text that is not JSON loads nothing.
	 */
	private void setLoad(String param)
	{
		JSONObject settingMap = null;
		
		boolean bUseSensor = false;
		try
		{
			settingMap = new JSONObject(param);
			bUseSensor = settingMap.getBoolean("bUseSensor");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			// not JSON at all: there are no settings to load
			if (settingMap == null)
			{
				return;
			}
		}

		if(bUseSensor)
		{
			npm.execute(settingMap);
			if (!npm.hasPermissions())
			{
				npm.permissionrunUiThread();
				return;
			}
		}
		executeLoad(settingMap);
	}
	
	
	private void setPolyline(String param)
	{
		if (talrifenMapView != null)
		{
			talrifenMapView.PolylineHandler(param);
		}
		else
		{
			Log.e(LOG_TAG, "talrifenMapView is null");
		}		
	}

	private void setPolygon(String param)
	{
		if (talrifenMapView != null)
		{
			talrifenMapView.PolygonHandler(param);
		}
		else
		{
			Log.e(LOG_TAG, "talrifenMapView is null");
		}		
	}
	
	private void setCircle(String param)
	{
		if (talrifenMapView != null)
		{
			talrifenMapView.CircleHandler(param);
		}
		else
		{
			Log.e(LOG_TAG, "talrifenMapView is null");
		}		
	}
		
	private void setMarker(String param)
	{
		if (talrifenMapView != null)
		{
			talrifenMapView.MakerHandler(param);
		}
		else
		{
			Log.e(LOG_TAG, "talrifenMapView is null");
		}
	}

	/**
	 * Expects JSON with string keys item and itemname; if either is missing, the JSON error is
	 * printed and nothing is removed.
	 */
	private void removeItem(String param)
	{
		if (talrifenMapView != null)
		{
			try
			{
				JSONObject settingMap = new JSONObject(param);
				String itemData = settingMap.getString("item");
				String itemName = settingMap.getString("itemname");
				talrifenMapView.removeItem(itemData, itemName);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			Log.e(LOG_TAG, "talrifenMapView is null");
		}
	}
	
	/**
	 * Does nothing until the service singleton exists, which the constructor creates. Service
	 * errors are printed and not passed back to the caller.
	 */
	private void getCoordinates(String param)
	{
		if(TalrifenMapService.getInstance() != null)
		{
			try
			{
				TalrifenMapService.getInstance().getCoordinates(param);
			}
			catch(TalrifenMapException e)
			{
				e.printStackTrace();
			}
		}		
	}
	
	private void getAddress(String param)
	{
		if(TalrifenMapService.getInstance() != null)
		{
			try
			{
				TalrifenMapService.getInstance().getAddress(param);
			}
			catch(TalrifenMapException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Dispatches a plugin method call by its name.
	 */
	@Override
	public String callMethod(String pMethod, String pData) throws TalrifenPluginException 
	{
		// Names are matched case-sensitively, unknown names are ignored, and the result is always
		// null.
		Log.i(LOG_TAG, "callMethod name : " + pMethod + " args : " + pData);
		
		if (pMethod.equals("removeItem"))
		{
			removeItem(pData);
		}
		else if (pMethod.equals("getAddress"))
		{
			getAddress(pData);
		}
		else if (pMethod.equals("getCoordinates"))
		{
			getCoordinates(pData);
		}
		else if (pMethod.equals("Marker"))
		{
			setMarker(pData);
		}
		else if (pMethod.equals("Polyline"))
		{
			setPolyline(pData);
		}
		else if (pMethod.equals("Polygon"))
		{
			setPolygon(pData);
		}
		else if (pMethod.equals("Circle"))
		{
			setCircle(pData);
		}
		else if (pMethod.equals("load"))
		{
			setLoad(pData);
		}

		return null;
	}

	// VisibleChanged
	protected void dispatchVisibilityChanged(View changedView, int visibility)
	{
		super.dispatchVisibilityChanged(changedView, visibility);
	}

	@Override
	public void resize(Rect pParamData) throws TalrifenWindowException
	{
		
	}
	
	@Override
	public void beginBitmapDrawing() throws TalrifenPluginException {}

	
	@Override
	public void imeAction(int actionId, int platformNo, long pHandle)
	{
	}
	
	@Override
	public void endBitmapDrawing() throws TalrifenPluginException {}

	@Override
	public ImageDescription getBitmap() throws TalrifenPluginException 
	{
		return null;
	}

	/**
	 * Like the other map getters, this needs a map view created by load; before that
	 * talrifenMapView is null.
	 */
	@Override
	public int[] getCenterLocation() throws TalrifenWindowException 
	{
		return talrifenMapView.GetCenterLocation();
	}

	@Override
	public String getObjectId() 
	{
		return null;
	}

	@Override
	public String getPluginName() 
	{
		return null;
	}

	@Override
	public String getProperty(String pKey) throws TalrifenPluginException 
	{
		return null;
	}

	@Override
	public void show() throws TalrifenPluginException
	{
		setVisibility(View.VISIBLE);
		onVisibilityChanged(this, View.VISIBLE);
	}

	@Override
	public boolean isFocused()
	{
		return super.isFocused();
	}
	
	@Override
	public int getMapZoomLevel() throws TalrifenWindowException 
	{
		return talrifenMapView.GetZoomLevel();
	}

	@Override
	public int getMapViewMode() throws TalrifenWindowException 
	{
		return talrifenMapView.GetViewMode();
	}

	@Override
	public boolean isMapShowCompass() throws TalrifenWindowException 
	{
		return talrifenMapView.GetShowCompass();
	}

	@Override
	public boolean isMapShowNavigator() throws TalrifenWindowException 
	{
		return talrifenMapView.GetShowNavigator();
	}

	@Override
	public boolean isMapShowZoom() throws TalrifenWindowException 
	{
		return talrifenMapView.GetShowZoom();
	}

	@Override
	public boolean isView() 
	{
		return true;
	}

	@Override
	public boolean isVisible() throws TalrifenPluginException 
	{
		return visible;
	}

	@Override
	public void setEnable(boolean pEnable) throws TalrifenPluginException 
	{
		this.enable = pEnable;
		if (talrifenMapView != null)
		{
			// Both the scroll gestures and all other gestures follow the enable flag.
			talrifenMapView.SetScrollGesturesEnabled(pEnable);
			talrifenMapView.SetAllGesturesEnabled(pEnable);
		}
	}
	
	@Override
	public void init() {
	}

	@Override
	public void updatePosition() throws TalrifenPluginException 
	{
		// Takes the element's bounds for this handle from the native layout. A null result is
		// treated as an empty rect, which hides the view.
		Rect rectView = TalrifenElementUtils.getRealBoundRect(getHandle());
		if (rectView == null)
		{
			rectView = new Rect();
		}

		if (rectView.isEmpty())
		{
		  this.hide();
		}
		else
		{
		  Rect surfaceRect = new Rect(this.getLeft(), this.getTop(), this.getRight(), this.getBottom());

		  if (surfaceRect.equals(rectView))
		  {
		    Log.d(LOG_TAG, "rect equal!");
		  }
		}

		// When the parent is a TalrifenView, its renderer's vertical scroll is subtracted so the
		// map follows the scrolled content. For example, a bounds top of 500 with scrollY 200
		// places the map at top 300.
		int scrollTop = 0;
		if (this.getParent() instanceof TalrifenView)
		{
			TalrifenView wv = (TalrifenView) this.getParent();
			if(wv.getRenderer() != null)
			{
				scrollTop = wv.getRenderer().getScrollY();
			}
		}
		if(scrollTop != 0)
		{
		  rectView.offset(0, -scrollTop);
		}
		// The layout is applied even after hide(), so an empty rect gives a 0 by 0 layout. The
		// parent must be a FrameLayout for the cast below.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(rectView.width(), rectView.height());

		int mleft = rectView.left;
		int mtop = rectView.top;
		int mright = rectView.right;
		int mbottom = rectView.bottom;

		Log.i(LOG_TAG, "updatePosition run thread mleft : " + mleft + " mtop : " + mtop + " mright : " + mright + " mbottom : " + mbottom
				+ " width : " + rectView.width() + " height : " + rectView.height());
		lp.setMargins(mleft, mtop, mright, mbottom);
		// Under LEFT|TOP gravity, the left and top margins set the view's offset inside the
		// parent.
		lp.gravity = Gravity.LEFT | Gravity.TOP;
		FrameLayout vg = (FrameLayout) this.getParent();
		vg.updateViewLayout(this, lp);
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect)
	{
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
	}
	
	/**
	 * Called by the permission manager once the sensor permission is granted. It runs the same
	 * load path as setLoad, including the GPS check.
	 */
	@Override
	public void onPermissionGranted(JSONObject callMap)
	{
		executeLoad(callMap);
	}
	
	@Override
	protected void onVisibilityChanged(View changedView, int visibility)
	{
		super.onVisibilityChanged(changedView, visibility);
	}

	private native void sendWebviewEvent(int param);

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean retValue = false;
		// Lets the window manager update plugin focus before normal touch handling runs.
		TalrifenWindowManager.getInstance().updateFocus(this, event);
		retValue = super.onTouchEvent(event);

		return retValue;
	}

	@Override
	public void release() 
	{
		// Removes the fragment's views from this container before the map view is destroyed.
		// Before load, the null check skips destroy.
		this.removeAllViews();
		this.destroyDrawingCache();
		
		if (talrifenMapView != null)
		{
			talrifenMapView.destroy();
		}
	}

	@Override
	public void setFocus(boolean pBLocalFocus, MotionEvent pEvent) 
	{
		// Acts only on a change. Losing focus makes the view non-focusable and clears focus.
		// Gaining it makes the view focusable in touch mode and tells the parent window, if the
		// window manager knows it, through childToParentNotify.
		if (hasFocus() && pBLocalFocus == false)
		{
			Log.v(LOG_TAG, "TalrifenGoogleMap_Focus Kill - HandleID: " + this.getHandle());
			setFocusableInTouchMode(false);
			this.clearFocus();
		}
		else if (hasFocus() == false && pBLocalFocus)
		{
			Log.v(LOG_TAG, "TalrifenGoogleMap_Focus Set - HandleID: " + this.getHandle());
			setFocusableInTouchMode(true);
			TalrifenWindow nwParent = TalrifenWindowManager.getInstance().getWindow(this.getParentHandle());
			if(nwParent != null)
				nwParent.childToParentNotify(true, pEvent, this.getHandle());
		}

	}

	@Override
	public void clipboardAction(int pActionId, long pHandle) 
	{
	}
	
	@Override
	public void setup(long phandle, long pParentHandle) 
	{
	}

	@Override
	public void setHandle(long pHandle, long pParentHandle) 
	{
		this.handle = pHandle;
		this.parentHandle = pParentHandle;
		Log.d(LOG_TAG, "setHandle handle : " + pHandle + " parentHandle : " + pParentHandle);
		// The shared event sender gets this handle, so map events carry it; with several managers,
		// the last setHandle call wins.
		TalrifenMapEvent.getInstance().setHandle(pHandle);
	}
	
	@Override
	public long getHandle()
	{
		return this.handle;
	}
	
	@Override
	public long getParentHandle() 
	{
		return this.parentHandle;
	}
	
	@SuppressLint("NewApi")
	@Override
	public void hide() throws TalrifenPluginException
	{
		// setActivated exists from API 11 on, hence the check.
		if (android.os.Build.VERSION.SDK_INT >= 11)
		{
			setActivated(false);
		}
		
		setFocusable(false);
		
		setVisibility(View.INVISIBLE);
		onVisibilityChanged(this, View.INVISIBLE);
	}

	@SuppressLint("NewApi")
	@Override
	public void setVisible(boolean pVisible) throws TalrifenPluginException
	{
		// Only setVisible updates the visible flag. show and hide change the view's visibility
		// without touching it, so isVisible can differ from what is on screen.
		this.visible = pVisible;
		if (pVisible)
		{
			this.setVisibility(View.VISIBLE);

			onVisibilityChanged(this, View.VISIBLE);
		}
		else
		{
			if (android.os.Build.VERSION.SDK_INT >= 11)
			{
				this.setActivated(false);
			}
			
			this.setFocusable(false);
			
			this.setVisibility(View.INVISIBLE);
			onVisibilityChanged(this, View.INVISIBLE);
		}
	}
	
	@Override
	public void setAccessibilityFocus(boolean onfocus)
	{
	}

	@Override
	public void childToParentNotify(boolean pBLocalFocus, MotionEvent pDownEvent, long pChildHandle) {
		
	}
	
	@Override
	public void setObjectId(String pObjectId) 
	{
		
	}

	@Override
	public void setCenterLocation(int x, int y)throws TalrifenWindowException 
	{

		
	}
	
	@Override
	public void setPluginName(String pPluginName)
	{
		
	}
	
	public void setProperty(String key, String value) throws TalrifenPluginException 
	{
		// Keys are matched exactly. Each value is a JSON string whose "value" field holds an int
		// for zoomlevel and viewmode, for example {"value":12}, or a boolean for the show flags.
		// Unknown keys are ignored.
		Log.i(LOG_TAG, "setProperty name : " + key + " value : " + value);
		
			if (key.equals("zoomlevel"))
			{
				setMapZoomLevel(value);
			}
			else if (key.equals("viewmode"))
			{
				setMapViewMode(value);
			}
			else if (key.equals("showzoom"))
			{
				setMapShowZoom(value);
			}
			else if (key.equals("shownavigator"))
			{
				setMapShowNavigator(value);
			}
			else if (key.equals("showcompass"))
			{
				setMapShowCompass(value);
			}
	}

	public void setMapZoomLevel(String param)
	{
		if (talrifenMapView != null)
		{
			try
			{
				JSONObject properties = new JSONObject(param);
				int value = properties.getInt("value");

				talrifenMapView.SetZoomLevel(value);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			Log.e(LOG_TAG, "talrifenMapView is null");
		}
	}
	
	public void setMapViewMode(String param)
	{
		if (talrifenMapView != null)
		{
			try
			{
				JSONObject properties = new JSONObject(param);
				int value = properties.getInt("value");

				talrifenMapView.SetViewMode(value);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			Log.e(LOG_TAG, "talrifenMapView is null");
		}
	}
	
	public void setMapShowZoom(String param)
	{
		if (talrifenMapView != null)
		{
			try
			{
				JSONObject properties = new JSONObject(param);

				boolean value = properties.getBoolean("value");

				talrifenMapView.SetShowZoom(value);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			Log.e(LOG_TAG, "talrifenMapView is null");
		}
	}

	public void setMapShowNavigator(String param)
	{
		if (talrifenMapView != null)
		{
			try
			{
				JSONObject properties = new JSONObject(param);

				boolean value = properties.getBoolean("value");

				talrifenMapView.SetShowNavigator(value);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			Log.e(LOG_TAG, "talrifenMapView is null");
		}
	}

	public void setMapShowCompass(String param)
	{
		if (talrifenMapView != null)
		{
			try
			{
				JSONObject properties = new JSONObject(param);
				boolean value = properties.getBoolean("value");

				talrifenMapView.SetShowCompass(value);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			Log.e(LOG_TAG, "talrifenMapView is null");
		}
	}
}
