/*
 * Wraps a Google Maps SupportMapFragment so that a plugin can load a map, add markers, polygons,
 * polylines and circles from JSON strings, and receive map events through TalrifenMapEvent. Each
 * request passes through a handler method that schedules a 500 ms delayed message to the handler
 * field, which parses the JSON and either loads the map or adds an item. Loading stores the target
 * center and asks for the map asynchronously. onMapReady then applies zoom, map type and zoom
 * controls and connects the GoogleApiClient, and onConnected moves the camera and registers the
 * listeners. Added items are kept in per-kind lists of single-entry name maps, which removeItem
 * searches, and most getters and setters act on the stored GoogleMap, so they depend on onMapReady
 * having run.
 */
package com.talrifen.view.googlemap;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.talrifen.plugin.TalrifenPluginException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One object listens for API-client connection, map readiness, clicks, marker drags, map load and
 * camera changes. The center and zoom fields are written by the load path and by camera changes,
 * and they are read when the camera is moved and when onload is sent.
 */
public class TalrifenMapView implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, Cloneable, OnMapReadyCallback,
        GoogleMap.OnMarkerDragListener, GoogleMap.OnMapLongClickListener, GoogleMap.OnMapLoadedCallback, GoogleMap.OnMapClickListener,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnCameraChangeListener {

    /**
     * Map type as a plugin code: 0 normal, 1 satellite, 2 hybrid, 3 terrain, as mapped by
     * SetViewMode and GetViewMode.
     */
    int mViewMode = 0;
    /**
     * Current center. It is set from the load JSON or from the first location fix, and camera
     * changes keep it up to date after that.
     */
    double mLatitude = 0.0;
    double mlongitude = 0.0;
    /**
     * View mode and zoom from the last load message; onMapReady applies them once the map exists.
     */
    int mConstViewMode = 0;
    float mZoomlevel = 0.0f;
    boolean mShowMode = false;
    boolean mShowZoom = false;
    boolean mShowNavigator = false;
    boolean mShowMapScale = false;
    boolean mShowBuildings = false;
    boolean mShowIndoor = false;
    boolean mShowTraffic = false;
    boolean mShowRotateGestures = false;
    boolean mShowCompass = false;
    /**
     * Cached zoom, set by SetZoomLevel and by camera changes and used when onConnected moves the
     * camera. Only GetZoomLevel refreshes the min and max values.
     */
    float mCurrZoomLevel;
    float mMinZoomLevel;
    float mMaxZoomLevel;

    /**
     * Each holds the single-entry map built for the most recently added item of its kind; that
     * same map is also appended to the matching list below.
     */
    HashMap<String, Marker> MarkerItem;
    HashMap<String, Polygon> PolygonItem;
    HashMap<String, Polyline> PolylineItem;
    HashMap<String, Circle> CircleItem;


    private Marker marker;
    private Polygon polygon;
    private Polyline polyline;
    private Circle circle;

    /**
     * One single-entry name-to-item map per added item, in insertion order. Names may repeat, and
     * removeItem acts on the first match.
     */
    List<HashMap<String, Marker>> MarkerItemList = new ArrayList<HashMap<String, Marker>>();
    List<HashMap<String, Polygon>> PolygonItemList = new ArrayList<HashMap<String, Polygon>>();
    List<HashMap<String, Polyline>> PolylineItemList = new ArrayList<HashMap<String, Polyline>>();
    List<HashMap<String, Circle>> CircleItemList = new ArrayList<HashMap<String, Circle>>();

    private TalrifenMapManager mapManager = null;

    /**
     * Each mode constant serves both as the MapPostDelayed mode and as Message.what in the
     * handler.
     */
    private static final int LOAD_MODE = 0;
    private static final int ADDMARKER_MODE = 1;
    private static final int ADDPOLYGON_MODE = 2;
    private static final int ADDPOLYLINE_MODE = 3;
    private static final int ADDCIRCLE_MODE = 4;

    private static final String LOG_TAG = "TalrifenMapView";

    /**
     * Static, so all instances share it, and each new instance replaces it with its own activity.
     */
    private static Context mcontext;
    private GoogleMap googleMap;
    private SupportMapFragment mMapFragment;

    private GoogleApiClient mApiclient;

    /**
     * The marker and circle options are reused for every add, so each new item starts from the
     * values the previous one left. Polygon and polyline options are rebuilt on each add.
     */
    private MarkerOptions markeroption;
    private PolygonOptions polygonoption;
    private PolylineOptions polylineoption;
    private CircleOptions circleoption;

    private Location mLocation;
    private CameraPosition mCameraPosition;

    private TalrifenInfoWindowAdapter infoWindowAdapter;
    private Handler mHandler;
    private TalrifenMapEvent mapEventInstance;
    private LocationListener mLocationListener;

    /**
     * Builds the location-services client with this object as its callbacks, prepares the reusable
     * options and the info window adapter, and sets the manager INVISIBLE. Nothing connects and no
     * map is requested here; that starts with LoadHandler.
     */
    public TalrifenMapView(SupportMapFragment fragment, FragmentActivity fActivity, TalrifenMapManager mapManager) {
        super();
        mcontext = fActivity;
        mMapFragment = fragment;

        if (mApiclient == null) {
            mApiclient = new GoogleApiClient.Builder(mcontext)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        }

        markeroption = new MarkerOptions();
        polygonoption = new PolygonOptions();
        polylineoption = new PolylineOptions();
        circleoption = new CircleOptions();
        infoWindowAdapter = new TalrifenInfoWindowAdapter(mcontext, this);

        this.mapManager = mapManager;
        mapManager.setVisibility(View.INVISIBLE);
        mapEventInstance = TalrifenMapEvent.getInstance();
    }

    /**
     * Delays a JSON request by 500 ms and then hands it to the handler field with the mode as
     * Message.what. The handler methods call run directly instead of start, so no thread is
     * created and the code runs on the calling thread, which must have a Looper.
     */
    public class MapPostDelayed extends Thread {

        private int mode;
        private String value;

        public MapPostDelayed(int mode, String object) {
            this.mode = mode;
            this.value = object;
        }

        public void run() {
            // A Handler created with no arguments binds to the Looper of the thread running this
            // code. After 500 ms the message is forwarded to the outer handler, which belongs to
            // the thread that constructed TalrifenMapView.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    Message msg = TalrifenMapView.this.handler.obtainMessage();
                    // Copies the mode into what; an unknown mode sends nothing.
                    switch (mode) {
                        case LOAD_MODE:
                            msg.what = LOAD_MODE;
                            break;
                        case ADDMARKER_MODE:
                            msg.what = ADDMARKER_MODE;
                            break;
                        case ADDPOLYGON_MODE:
                            msg.what = ADDPOLYGON_MODE;
                            break;
                        case ADDPOLYLINE_MODE:
                            msg.what = ADDPOLYLINE_MODE;
                            break;
                        case ADDCIRCLE_MODE:
                            msg.what = ADDCIRCLE_MODE;
                            break;
                        default:
                            return;
                    }
                    msg.obj = value;
                    TalrifenMapView.this.handler.sendMessage(msg);
                }
            }, 500);
            // Thread.run does nothing here because no Runnable was passed to the Thread
            // constructor.
            super.run();
        }

    }

    /**
     * Replaces the map's camera listener with one that only updates the center fields, so from
     * then on camera moves no longer update the cached zoom or send oncenterchanged. When
     * my-location is on, it also starts the API client connection, which is asynchronous, so the
     * state logged right after may still be connecting. Without a map it prints a
     * TalrifenMapException with code 1503 instead of throwing. The result is null in every path.
     */
    public int[] GetCenterLocation() {

        if (googleMap != null) {
            googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                public void onCameraChange(CameraPosition cameraPosition) {
                    if (cameraPosition != null) {
                        mLatitude = cameraPosition.target.latitude;
                        mlongitude = cameraPosition.target.longitude;
                    }

                    Log.i(LOG_TAG, "setOnCameraChangeListener mLatitude : " + mLatitude);
                    Log.i(LOG_TAG, "setOnCameraChangeListener mlongitude : " + mlongitude);
                }
            });

            if (googleMap.isMyLocationEnabled()) {
                if (mApiclient != null) {
                    mApiclient.connect();

                    String connectionstatus = (mApiclient.isConnected()) ? "mApiclient is Connected" : (mApiclient.isConnecting()) ? "mApiclient is Connecting"
                        : "mApiclient is not Connect";
                    Log.i(LOG_TAG, connectionstatus);
                } else {
                    mApiclient.disconnect();
                }
            }
        } else {
            try {
                throw new TalrifenMapException(new String("googlemap is null"), 1503);
            } catch (TalrifenMapException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public void SetCenterLocation(LatLng center) {

    }

    /**
     * Refreshes the cached min and max zoom from the map, but returns the cached current zoom cast
     * to int, which drops the fraction: 15.7 gives 15.
     */
    public int GetZoomLevel() {

        if (googleMap != null) {
            mMaxZoomLevel = googleMap.getMaxZoomLevel();
            mMinZoomLevel = googleMap.getMinZoomLevel();
        }

        return (int) mCurrZoomLevel;
    }

    /**
     * Only caches the value; the camera uses it when onConnected calls newLatLngZoom.
     */
    public void SetZoomLevel(float zoomlevel) {
        this.mCurrZoomLevel = zoomlevel;
    }

    /**
     * The flag is stored even before the map is ready, and onMapReady applies the stored value
     * again.
     */
    public void SetShowZoom(boolean flag) {
        this.mShowZoom = flag;
        if (googleMap != null) {
            googleMap.getUiSettings().setZoomControlsEnabled(mShowZoom);
        }
    }

    /**
     * Reads the setting straight from the map, so onMapReady must have stored it first.
     */
    public boolean GetShowZoom() {
        mShowZoom = googleMap.getUiSettings().isZoomControlsEnabled();
        return mShowZoom;
    }

    public void SetShowMapScale() {

    }

    public void GetShowMapScale() {

    }

    public void SetShowMode() {

    }

    public void GetShowMode() {

    }

    /**
     * Maps plugin codes to Google map types: 0 normal, 1 satellite, 2 hybrid, 3 terrain, and any
     * other value none, so 7 hides the base map. mViewMode is not updated here; GetViewMode reads
     * the type back from the map, which must already be stored.
     */
    public void SetViewMode(int viewmode) {
        int googleMapType = GoogleMap.MAP_TYPE_NORMAL;

        switch (viewmode) {
            case 0:
                googleMapType = GoogleMap.MAP_TYPE_NORMAL;
                break;
            case 1:
                googleMapType = GoogleMap.MAP_TYPE_SATELLITE;
                break;
            case 2:
                googleMapType = GoogleMap.MAP_TYPE_HYBRID;
                break;
            case 3:
                googleMapType = GoogleMap.MAP_TYPE_TERRAIN;
                break;
            default:
                googleMapType = GoogleMap.MAP_TYPE_NONE;
                break;
        }

        googleMap.setMapType(googleMapType);
    }

    /**
     * Before the map exists, this returns the cached code, which starts at 0. Otherwise it
     * converts the map type back to a code. For MAP_TYPE_NONE the cache is left unchanged, so
     * SetViewMode(7) followed by GetViewMode returns the code from the previous call.
     */
    public int GetViewMode() {
        if (googleMap == null) {
            return mViewMode;
        }

        switch (googleMap.getMapType()) {
            case GoogleMap.MAP_TYPE_NONE:
                break;
            case GoogleMap.MAP_TYPE_NORMAL:
                mViewMode = 0;
                break;
            case GoogleMap.MAP_TYPE_SATELLITE:
                mViewMode = 1;
                break;
            case GoogleMap.MAP_TYPE_TERRAIN:
                mViewMode = 3;
                break;
            case GoogleMap.MAP_TYPE_HYBRID:
                mViewMode = 2;
                break;
        }

        return mViewMode;
    }

    public void SetShowTraffic(boolean flag) {
        // Like the other setters and getters below, this acts on the map directly and needs
        // onMapReady to have run.
        googleMap.setTrafficEnabled(flag);
    }

    public boolean GetShowTraffic() {
        mShowTraffic = googleMap.isTrafficEnabled();
        return mShowTraffic;
    }

    // 사용자의 모든 제스처 활성
    public void SetAllGesturesEnabled(boolean flag) {
        googleMap.getUiSettings().setAllGesturesEnabled(flag);
    }

    // 사용자가 지도를 스크롤(이동)할 수 있는지 여부를 설정합니다.
    public void SetScrollGesturesEnabled(boolean flag) {
        googleMap.getUiSettings().setScrollGesturesEnabled(flag);
    }

    // 사용자가 지도를 회전할 수 있는지 여부를 설정합니다.
    public void SetShowRotateGesture(boolean flag) {
        googleMap.getUiSettings().setRotateGesturesEnabled(flag);
    }

    // 사용자가 회전 제스처를 사용하여 지도를 회전할 수 있는지 여부를 반환합니다.
    public boolean GetShowRotateGesture() {
        mShowRotateGestures = googleMap.getUiSettings().isRotateGesturesEnabled();
        return mShowRotateGestures;
    }

    // 네비게이션바 표시여부 기본값은 모바일에서 보이지 않게한다
    public void SetShowNavigator(boolean flag) {
    }

    public boolean GetShowNavigator() {
        return false;
    }

    public void SetShowCompass(boolean flag) {
        googleMap.getUiSettings().setCompassEnabled(flag);
    }

    public boolean GetShowCompass() {
        mShowCompass = googleMap.getUiSettings().isCompassEnabled();
        return mShowCompass;
    }

    // 실내지도 설정
    public void SetShowIndoor(boolean flag) {
        googleMap.setIndoorEnabled(flag);
    }

    public boolean GetShowIndoor() {
        mShowIndoor = googleMap.isIndoorEnabled();
        return mShowIndoor;
    }

    // 마커 이동처리
    public void onMarkerDrag(Marker marker) {
        // All three drag callbacks send the marker's position with the ONDRAG type; the event name
        // tells start, move and end apart.
        mapEventInstance.onsuccess(TalrifenMapEvent.ONDRAG_EVENT_TYPE, "onmapdrag", marker.getPosition());
    }

    public void onMarkerDragEnd(Marker marker) {
        mapEventInstance.onsuccess(TalrifenMapEvent.ONDRAG_EVENT_TYPE, "onmapdragend", marker.getPosition());

    }

    public void onMarkerDragStart(Marker marker) {
        Log.i(LOG_TAG, "onMarkerDragStart() " + marker.getPosition().latitude + " " + marker.getPosition().longitude);
        mapEventInstance.onsuccess(TalrifenMapEvent.ONDRAG_EVENT_TYPE, "onmapdragstart", marker.getPosition());
    }

    // com.talrifen.packages.data.map 제어(onload) 메시지 핸들러
    public void LoadHandler(String object) {

        // Starts the load flow. After the delay, the handler reads the center, view mode, zoom and
        // bUseSensor, then either waits for a location fix or requests the map.
        MapPostDelayed mp = new MapPostDelayed(LOAD_MODE, object);
        mp.run();
    }

    // com.talrifen.packages.data.map addItem 메시지 핸들러
    public void MakerHandler(String object) {
        // The add methods call googleMap directly, so onMapReady must have stored the map before
        // the delayed message is handled.
        MapPostDelayed mp = new MapPostDelayed(ADDMARKER_MODE, object);
        mp.run();
    }

    // com.talrifen.packages.data.map addItem 메시지 핸들러
    public void PolygonHandler(String object) {
        // Same path as MakerHandler, with ADDPOLYGON_MODE.
        MapPostDelayed mp = new MapPostDelayed(ADDPOLYGON_MODE, object);
        mp.run();
    }

    // com.talrifen.packages.data.map addItem 메시지 핸들러
    public void PolylineHandler(String object) {
        // Same path as MakerHandler, with ADDPOLYLINE_MODE.
        MapPostDelayed mp = new MapPostDelayed(ADDPOLYLINE_MODE, object);
        mp.run();
    }

    // com.talrifen.packages.data.map addItem 메시지 핸들러
    public void CircleHandler(String object) {
        // Same path as MakerHandler, with ADDCIRCLE_MODE.
        MapPostDelayed mp = new MapPostDelayed(ADDCIRCLE_MODE, object);
        mp.run();
    }

    /**
     * Requests the map without changing the stored view mode or zoom.
     */
    private void connectGoogleServer() {
        mMapFragment.getMapAsync((OnMapReadyCallback) (TalrifenMapView) this);
    }

    /**
     * Stores the view mode and zoom that onMapReady will apply, then requests the map; the map
     * library calls onMapReady later on the main thread.
     */
    private void connectGoogleServer(int mode, float zoomlevel) {
        mConstViewMode = mode;
        mZoomlevel = zoomlevel;
        mMapFragment.getMapAsync((OnMapReadyCallback) (TalrifenMapView) this);
    }

    /**
     * Keeps the map even when Play services are not available. Only on SUCCESS does it apply zoom,
     * view mode and zoom controls, connect the client and possibly show the manager; otherwise
     * onConnected never runs, so the camera does not move and no listeners are registered.
     */
    public void onMapReady(GoogleMap googlemap) {

        if (googlemap != null) {
            this.googleMap = googlemap;

            int connectionResultNum = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mcontext);

            if (connectionResultNum == ConnectionResult.SUCCESS) {

                LocationRequest request = LocationRequest.create();
                request.setInterval(30*1000);
                request.setPriority(LocationRequest.PRIORITY_LOW_POWER);

                Log.i(LOG_TAG, "GooglePlayServicesUtil ConnectionResult : SUCCESS");
                // SetZoomLevel only caches here; the camera moves to this zoom in onConnected.
                SetZoomLevel(mZoomlevel);
                SetViewMode(mConstViewMode);
                SetShowZoom(mShowZoom);

                // Connecting leads to onConnected, which moves the camera and registers the
                // listeners. A client that is already connected gets no new onConnected, so those
                // steps do not run again for this load.
                if(mApiclient != null)
                    if(!mApiclient.isConnected())
                        mApiclient.connect();

                try {
                  if(mapManager.isVisible() == true)
                    mapManager.setVisibility(View.VISIBLE);
                }
                catch(TalrifenPluginException e) {
                  e.printStackTrace();
                }
            } else {
                Log.i(LOG_TAG, "GooglePlayServicesUtil ConnectionResult : FAIL = " + connectionResultNum);
            }
        } else {
            Log.i(LOG_TAG, "googleMap : " + googlemap);
        }
    }

    /**
     * Active only after onConnected registers this object as the click listener; each tap position
     * is sent as an onclick event.
     */
    public void onMapClick(LatLng latLng) {
        Log.i(LOG_TAG, "onMapClick() " + latLng.latitude + " " + latLng.longitude);
        mapEventInstance.onsuccess(TalrifenMapEvent.ONCLICIK_EVENT_TYPE, "onclick", latLng);
    }

    /**
     * Registered in onConnected, but it only logs and sends no event.
     */
    public void onMapLongClick(LatLng location) {
        Log.i(LOG_TAG, "onMapLongClick()");
    }

    /**
     * Returning false leaves the map's default marker handling in place, such as showing the info
     * window. After the first addMaker call the map uses the listener registered there instead of
     * this one.
     */
    public boolean onMarkerClick(Marker marker) {
        Log.i(LOG_TAG, "onMarkerClick()");

        return false;
    }

    /**
     * Asks the manager to update its position, then sends onload with the current center. A
     * manager error is printed and the event is still sent. It runs from the map-loaded callback
     * and, for satellite and hybrid maps, also directly from onConnected.
     */
    public void onMapLoaded() {
        Log.i(LOG_TAG, "onMapLoaded() " + "mLatitude : " + mLatitude + " mlongitude : " + mlongitude);
        try {
            mapManager.updatePosition();
        }
        catch (TalrifenPluginException e) {
          e.printStackTrace();
        }
        LatLng latLng = new LatLng(mLatitude, mlongitude);
        mapEventInstance.onsuccess(TalrifenMapEvent.ONLOAD_EVENT_TYPE, "onload", latLng);
    }

    // 전달된 JSON 문자열을 모드별로 읽어 지도 로드 및 항목 추가를 처리한다.
    // 읽기에 실패한 값은 기본값으로 남는다.
    private Handler handler = new Handler() {

        // Runs on the Looper of the thread that created this TalrifenMapView, because the Handler
        // was built with no arguments during field initialization.
        public void handleMessage(Message msg) {
            double nLatitude = 0.000000;
            double nLongitude = 0.000000;
            String itemName = null;

            switch (msg.what) {
                case LOAD_MODE:
                    String mobject = (String) msg.obj;
                    JSONObject jsonObjectLoad;

                    double loadLatitude = 0.0;
                    double loadLongitude = 0.0;
                    int constViewMode = 0;
                    float zoomlevel = 0;
                    boolean bUseSensor = false;
                    // All keys are read inside one try, so the first missing or wrong-typed key
                    // skips every key after it. For example, a load JSON without constViewMode
                    // leaves zoom at 0 and bUseSensor false, so the map loads at the JSON center
                    // with view mode 0.
                    try {
                        jsonObjectLoad = new JSONObject(mobject);

                        loadLatitude = jsonObjectLoad.getDouble("nLatitude");
                        loadLongitude = jsonObjectLoad.getDouble("nLongitude");
                        constViewMode = jsonObjectLoad.getInt("constViewMode");
                        // Read as an int and widened, so a JSON value of 12.5 becomes zoom 12.
                        zoomlevel = jsonObjectLoad.getInt("nZoomLevel");
                        bUseSensor = jsonObjectLoad.getBoolean("bUseSensor");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // With the sensor flag set, the JSON coordinates are ignored and the center
                    // comes from the first location fix.
                    if(bUseSensor == true) {
                        setLoadfromCurrentlocation(constViewMode, zoomlevel);
                    }
                    else {
                        mLatitude = loadLatitude;
                        mlongitude = loadLongitude;
                        connectGoogleServer(constViewMode, zoomlevel);
                    }
                    break;
                case ADDMARKER_MODE:
                    Log.d(LOG_TAG, "ADDMARKER_MODE ");
                    String object = (String) msg.obj;
                    JSONObject jsonObject;

                    String imageUrl = null;
                    String text = null;
                    boolean visible = true;
                    boolean draggable = false;
                    // Keys are read in order. A missing text leaves visible true, no image and not
                    // draggable; a missing itemName still adds a marker at 0,0 under a null name.
                    try {
                        jsonObject = new JSONObject(object);
                        itemName = jsonObject.getString("itemName");
                        nLatitude = jsonObject.getDouble("nLatitude");
                        nLongitude = jsonObject.getDouble("nLongitude");
                        text = jsonObject.getString("text");
                        visible = jsonObject.getBoolean("visible");
                        imageUrl = jsonObject.getString("imageurl");
                        draggable = jsonObject.getBoolean("draggable");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The marker is added even when parsing failed part way.
                    addMaker(itemName, nLatitude, nLongitude, text, visible, imageUrl, draggable);
                    break;
                case ADDPOLYGON_MODE:
                    Log.d(LOG_TAG, "ADDPOLYGON_MODE ");
                    // object is the variable declared in the marker case; all cases of a Java
                    // switch share one scope, so it is reassigned here.
                    object = (String) msg.obj;

                    ArrayList<LatLng> polygonLatLng = new ArrayList<LatLng>();
                    JSONObject polywonJsonObject;
                    JSONArray jsonArrLatitude;
                    JSONArray jsonArrLongitude;

                    String linecolor = null;
                    String fillbrushcolor = null;
                    int linecolorValue = 0;
                    int fillbrushcolorValue = 0;
                    int linewidth = 0;
                    visible = true;
                    try {
                        polywonJsonObject = new JSONObject(object);
                        itemName = polywonJsonObject.getString("itemName");

                        jsonArrLatitude = polywonJsonObject.getJSONArray("nLatitude");
                        jsonArrLongitude = polywonJsonObject.getJSONArray("nLongitude");

                        // Points are paired by index up to the latitude array's length. If the
                        // longitude array is shorter, getDouble throws and the loop stops with the
                        // points built so far. For example, 3 latitudes and 2 longitudes give 2
                        // points, visible true, width 0 and both colors 0.
                        for (int i = 0; i < jsonArrLatitude.length(); i++) {
                            nLatitude = jsonArrLatitude.getDouble(i);
                            nLongitude = jsonArrLongitude.getDouble(i);

                            polygonLatLng.add(new LatLng(nLatitude, nLongitude));
                        }

                        visible = polywonJsonObject.getBoolean("visible");
                        linecolor = polywonJsonObject.getString("linecolor");
                        linewidth = polywonJsonObject.getInt("linewidth");
                        fillbrushcolor = polywonJsonObject.getString("fillbrushcolor");
                        // parseColor accepts forms such as #RRGGBB or #AARRGGBB and some color
                        // names, and throws IllegalArgumentException otherwise. The line color is
                        // parsed first, so a bad fillbrushcolor keeps the line color and leaves
                        // the fill at 0, which is fully transparent.
                        linecolorValue = Color.parseColor(linecolor);
                        fillbrushcolorValue = Color.parseColor(fillbrushcolor);
                    } catch (JSONException | IllegalArgumentException e) {
                        e.printStackTrace();
                    }

                    // The polygon is added with whatever points were parsed, even none.
                    addPolygon(itemName, polygonLatLng, visible, linecolorValue, linewidth, fillbrushcolorValue);
                    polygonLatLng.clear();
                    break;
                case ADDPOLYLINE_MODE:
                    Log.d(LOG_TAG, "ADDPOLYLINE_MODE ");
                    object = (String) msg.obj;

                    ArrayList<LatLng> polylineLatLng = new ArrayList<LatLng>();
                    JSONObject polylineJsonObject;
                    JSONArray polylineLatitude;
                    JSONArray polylineLongitude;

                    linecolor = null;
                    linecolorValue = 0;
                    linewidth = 0;
                    visible = true;
                    try {
                        polylineJsonObject = new JSONObject(object);
                        itemName = polylineJsonObject.getString("itemName");

                        polylineLatitude = polylineJsonObject.getJSONArray("nLatitude");
                        polylineLongitude = polylineJsonObject.getJSONArray("nLongitude");

                        for (int i = 0; i < polylineLatitude.length(); i++) {
                            nLatitude = polylineLatitude.getDouble(i);
                            nLongitude = polylineLongitude.getDouble(i);

                            polylineLatLng.add(new LatLng(nLatitude, nLongitude));
                        }

                        visible = polylineJsonObject.getBoolean("visible");
                        linecolor = polylineJsonObject.getString("linecolor");
                        // The color is parsed before linewidth is read, so an unreadable color
                        // also leaves the width at 0.
                        linecolorValue = Color.parseColor(linecolor);
                        linewidth = polylineJsonObject.getInt("linewidth");
                    } catch (JSONException | IllegalArgumentException e) {
                        e.printStackTrace();
                    }

                    addPolyline(itemName, polylineLatLng, visible, linecolorValue, linewidth);
                    polylineLatLng.clear();
                    break;
                case ADDCIRCLE_MODE:
                    Log.d(LOG_TAG, "ADDCIRCLE_MODE ");
                    object = (String) msg.obj;

                    JSONObject circleJsonObject;
                    int radius = 0;
                    visible = true;
                    try {
                        circleJsonObject = new JSONObject(object);
                        itemName = circleJsonObject.getString("itemName");
                        nLatitude = circleJsonObject.getDouble("nLatitude");
                        nLongitude = circleJsonObject.getDouble("nLongitude");
                        // Read as an int and passed to Circle.setRadius, which takes meters.
                        radius = circleJsonObject.getInt("radius");
                        visible = circleJsonObject.getBoolean("visible");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // As with the other kinds, the circle is added even if a key failed. A missing
                    // nLatitude gives a circle at 0,0 with radius 0.
                    addCircle(itemName, nLatitude, nLongitude, radius, visible);
                    break;
                default:
                    break;
            }
            // The default Handler.handleMessage does nothing, so this call does not change the
            // outcome.
            super.handleMessage(msg);
        }
    };

    /**
     * Uses only providers that are enabled right now. With none enabled, no listener fires and the
     * map is never requested for this load. The view mode and zoom are captured as finals and
     * passed on when a fix arrives.
     */
    private void setLoadfromCurrentlocation(final int constViewMode, final float zoomlevel) {
        LocationManager mLocationManager = (LocationManager) mcontext.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = mLocationManager.getProviders(true);

        // One listener is registered for every provider, with a 1000 ms interval and a 0 m minimum
        // distance. The first fix removes it from all providers and requests the map once.
        mLocationListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                mLocationManager.removeUpdates(this);

                // The fix becomes the center that onConnected moves the camera to.
                mLatitude = location.getLatitude();
                mlongitude = location.getLongitude();

                connectGoogleServer(constViewMode, zoomlevel);
            }

            public void onProviderDisabled(String provider) {
            }

            public void onProviderEnabled(String provider) {
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
            }
        };
        // With no Looper argument, updates are delivered on the calling thread, here the handler's
        // thread.
        for (String provider : providers) {
            mLocationManager.requestLocationUpdates(provider, 1000, 0, mLocationListener);
        }

    }

    /**
     * Registered in onConnected, this keeps the cached center and zoom in step with the camera and
     * sends oncenterchanged for each change. A later onMapLoaded therefore reports where the
     * camera is now.
     */
    public void onCameraChange(CameraPosition cameraPosition) {
        if (cameraPosition != null) {
            mLatitude = cameraPosition.target.latitude;
            mlongitude = cameraPosition.target.longitude;
            LatLng latLng = cameraPosition.target;

            Log.i(LOG_TAG, "onCameraChange mLatitude : " + mLatitude + " mlongitude : " + mlongitude + " zoom : " + cameraPosition.zoom);

            SetZoomLevel(cameraPosition.zoom);
            mapEventInstance.onsuccess(TalrifenMapEvent.ONCENTERCHANGE_EVENT_TYPE, "oncenterchanged", latLng);
        }
    }

    /**
     * Only logs; without a connection, onConnected does not run, so the camera move and the
     * listeners it sets are skipped.
     */
    public void onConnectionFailed(ConnectionResult connectionResult) {
        String result = connectionResult.toString();
        int error = connectionResult.getErrorCode();
        Log.d(LOG_TAG, "onConnectionFailed : " + error + " " + result);
    }

    /**
     * Moves the camera to the cached center at the int zoom from GetZoomLevel, so a cached 14.6
     * gives zoom 14. It then registers this object for load, click, drag, long-click, marker-click
     * and camera events.
     */
    public void onConnected(Bundle connectionHint) {
        Log.e(LOG_TAG, "onConnected connectionHint " + connectionHint);

        LatLng initLatlng = new LatLng(mLatitude, mlongitude);
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(initLatlng, this.GetZoomLevel()));
        googleMap.setOnMapLoadedCallback(this);
        googleMap.setOnMapClickListener(this);
        googleMap.setOnMarkerDragListener(this);
        googleMap.setOnMapLongClickListener(this);
        googleMap.setOnMarkerClickListener(this);
        googleMap.setOnCameraChangeListener(this);

        // For these two map types the load steps run at once, in addition to any later map-loaded
        // callback.
        if(googleMap.getMapType() == GoogleMap.MAP_TYPE_SATELLITE || googleMap.getMapType() == GoogleMap.MAP_TYPE_HYBRID)
            onMapLoaded();
    }

    public void onConnectionSuspended(int cause) {
        Log.d(LOG_TAG, "onConnectionSuspended");
    }


    /**
     * Disconnects the client, removes location updates still pending from a sensor load, and
     * clears every shape from the map. The item lists and their entries are left as they are.
     */
    public void destroy() {
        if (mApiclient.isConnected()) {
            mApiclient.disconnect();
        }

        if (mLocationListener != null) {
            ((LocationManager) mcontext.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(mLocationListener);
        }

        if(googleMap != null) {
            googleMap.clear();
        }
    }

    /**
     * Any form other than the two prefixes is only logged and returns null, which makes addMaker
     * use the default marker.
     */
    private String urlPath(String urlPath) {
        String realPath = null;

        if (urlPath.startsWith("%USERAPP%") == true) {
            // Both prefixes are 9 characters long. For example, "%USERAPP%img/a.png" becomes the
            // app files directory + "/TALRIFEN/img/a.png".
            String temp = urlPath.substring(9, urlPath.length());
            realPath = mcontext.getFilesDir() + "/TALRIFEN/" + temp;
        } 
        else if(urlPath.startsWith("%SD_CARD%") == true) {
            String temp = urlPath.substring(9, urlPath.length());
            realPath = Environment.getExternalStorageDirectory().getAbsolutePath() +
                       "/TALRIFEN/" + temp;
        }
        else {
          Log.d(LOG_TAG, "imageurl :" + urlPath);
        }

        Log.d(LOG_TAG, "realPath :" + realPath);
        return realPath;
    }


    /**
     * Reuses markeroption and sets only position and draggable on it. Snippet, visibility and icon
     * are then set on the created marker, and the camera animates to its position. The snippet is
     * set only for non-empty text, so other markers have no snippet and the adapter leaves their
     * contents to the default.
     */
    private void addMaker(String itemName, double nLatitude, double nLongitude, String text, boolean bVisible, String imageUrl, boolean bDraggable) {
        Log.i(LOG_TAG, "addMarker itemName :" + itemName + " latitude : " + nLatitude + " longitude : " + nLongitude +
        " text : " + text + " visible : " + bVisible + " imageurl : " + imageUrl + " draggable : " + bDraggable);

        LatLng d = new LatLng(nLatitude, nLongitude);
        markeroption.position(d);
        markeroption.draggable(bDraggable);
        googleMap.animateCamera(CameraUpdateFactory.newLatLng(d));

        marker = googleMap.addMarker(markeroption);
        googleMap.setInfoWindowAdapter(infoWindowAdapter);

        if (text != null && text.isEmpty() != true)
            marker.setSnippet(text);

        marker.setVisible(bVisible);

        // Icon choice: no imageurl gives the default marker with hue 270. So does a path urlPath
        // cannot map or one that is not an existing file. Otherwise the image is loaded from that
        // file path.
        BitmapDescriptor iconDescriptor = null;
        if (imageUrl == null || imageUrl.isEmpty()) {
            iconDescriptor = BitmapDescriptorFactory.defaultMarker(270);
        } 
        else {
            File tmp;
            String str = urlPath(imageUrl);

            // 알 수 없는 경로 형식이면 기본 마커를 사용한다
            if (str != null) {
                tmp = new File(str);

                if(tmp.exists() == true && tmp.isFile() == true)
                  iconDescriptor = BitmapDescriptorFactory.fromPath(str);
            }
        }
        if (iconDescriptor == null){
            iconDescriptor = BitmapDescriptorFactory.defaultMarker(270);
        }
        marker.setIcon(iconDescriptor);

        // A new single-entry map per marker means two markers with the same name are both kept,
        // and removeItem finds the one added first.
        MarkerItem = new HashMap<String, Marker>();
        MarkerItem.put(itemName, marker);
        MarkerItemList.add(MarkerItem);

        // This replaces the marker-click listener that onConnected set to this object, so
        // onMarkerClick above is no longer called. The new listener only logs and returns false,
        // leaving default handling in place.
        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            // 마커를 클릭했을 때 이벤트를 처리하기 위한 Listener
            public boolean onMarkerClick(Marker marker) {
                LatLng latlng = marker.getPosition();
                String clickmarker = latlng.toString();
                Log.i(LOG_TAG, "addMarker onMarkerClick latLng.toString() : " + latlng.toString());

                return false;
            }
        });
    }


    private void addPolygon(String Itemname, ArrayList<LatLng> latlngData, boolean visible, int linecolor, int linewidth, int fillbrushcolor) {

        // Options are rebuilt from the given points. Visibility, stroke and fill are then applied
        // on the created polygon, not on the options.
        polygonoption = new PolygonOptions().addAll(latlngData);
        polygon = googleMap.addPolygon(polygonoption);

        polygon.setVisible(visible);
        polygon.setStrokeColor(linecolor);
        polygon.setStrokeWidth(linewidth);
        polygon.setFillColor(fillbrushcolor);

        // This moves to the second point, or to the only point when there is just one.
        if (!latlngData.isEmpty())
            googleMap.animateCamera(CameraUpdateFactory.newLatLng(latlngData.get(Math.min(1, latlngData.size() - 1))));

        // Stored like markers: one single-entry map per polygon in PolygonItemList.
        PolygonItem = new HashMap<String, Polygon>();
        PolygonItem.put(Itemname, polygon);
        PolygonItemList.add(PolygonItem);
    }

    /**
     * Same steps as addPolygon without a fill; the width is in screen pixels.
     */
    private void addPolyline(String Itemname, ArrayList<LatLng> latlngData, boolean visible, int linecolor, int linewidth) {

        polylineoption = new PolylineOptions().addAll(latlngData);
        polyline = googleMap.addPolyline(polylineoption);

        polyline.setVisible(visible);
        polyline.setWidth(linewidth);
        polyline.setColor(linecolor);

        // This moves to the second point, or to the only point when there is just one.
        if (!latlngData.isEmpty())
            googleMap.animateCamera(CameraUpdateFactory.newLatLng(latlngData.get(Math.min(1, latlngData.size() - 1))));

        PolylineItem = new HashMap<String, Polyline>();
        PolylineItem.put(Itemname, polyline);
        PolylineItemList.add(PolylineItem);
    }

    /**
     * Uses the shared circleoption with only the center set, then sets radius and visibility on
     * the created circle. Radius is in meters, so radius 500 draws a 500 m circle, and the camera
     * animates to its center.
     */
    private void addCircle(String itemName, double nLatitude, double nLongitude, int radius, boolean visible) {
        Log.i(LOG_TAG, "addCircle itemName :" + itemName + " latitude : " + nLatitude + " longitude : " + nLongitude +
                " radius : " + radius + " visible : " + visible);

        LatLng center = new LatLng(nLatitude, nLongitude);
        circleoption.center(center);
        circle = googleMap.addCircle(circleoption);

        circle.setCenter(center);
        circle.setRadius(radius);
        circle.setVisible(visible);
        googleMap.animateCamera(CameraUpdateFactory.newLatLng(center));

        CircleItem = new HashMap<String, Circle>();
        CircleItem.put(itemName, circle);
        CircleItemList.add(CircleItem);
    }

    /**
     * itemapi picks the list by the exact names marker, polygon, polyline or circle; any other
     * value does nothing. Each branch takes the first item stored under itemName, in insertion
     * order, off the map. A name with no match changes nothing, and emptied entries stay in the
     * list.
     */
    public void removeItem(String itemapi, String itemName) {
        Log.i(LOG_TAG, "removeItem item :" + itemapi + " itemName :" + itemName);
        if (itemapi.equals("marker") == true) {
            HashMap<String, Marker> tempitemlist = new HashMap<String, Marker>();
            Marker removeItem = null;
            for (int i = 0; i < MarkerItemList.size(); ++i) {
                tempitemlist = MarkerItemList.get(i);
                if (tempitemlist.containsKey(itemName) == true) {
                    removeItem = tempitemlist.get(itemName);
                    // remove takes the shape off the map; the matching entry is emptied only after
                    // the loop ends.
                    removeItem.remove();
                    Log.i(LOG_TAG, "removeItem itemName :" + itemName + " removeItem : " + removeItem);
                    break;
                }
            }
            // The matched map, if any, is emptied. Calling again with the same name therefore
            // removes the next item that was added under that name.
            if (removeItem != null)
                tempitemlist.clear();
        }
        else if (itemapi.equals("polygon") == true) {
            HashMap<String, Polygon> tempitemlist = new HashMap<String, Polygon>();
            Polygon removeItem = null;
            for (int i = 0; i < PolygonItemList.size(); ++i) {
                tempitemlist = PolygonItemList.get(i);
                if (tempitemlist.containsKey(itemName) == true) {
                    removeItem = tempitemlist.get(itemName);
                    removeItem.remove();
                    Log.i(LOG_TAG, "removeItem itemName :" + itemName + " removeItem : " + removeItem);
                    break;
                }
            }
            if (removeItem != null)
                tempitemlist.clear();
        }
        else if (itemapi.equals("polyline") == true) {
            HashMap<String, Polyline> tempitemlist = new HashMap<String, Polyline>();
            Polyline removeItem = null;
            for (int i = 0; i < PolylineItemList.size(); ++i) {
                tempitemlist = PolylineItemList.get(i);
                if (tempitemlist.containsKey(itemName) == true) {
                    removeItem = tempitemlist.get(itemName);
                    removeItem.remove();
                    Log.i(LOG_TAG, "removeItem itemName :" + itemName + " removeItem : " + removeItem);
                    break;
                }
            }
            if (removeItem != null)
                tempitemlist.clear();
        }
        else if (itemapi.equals("circle") == true) {
            HashMap<String, Circle> tempitemlist = new HashMap<String, Circle>();
            Circle removeItem = null;
            for (int i = 0; i < CircleItemList.size(); ++i) {
                tempitemlist = CircleItemList.get(i);
                if (tempitemlist.containsKey(itemName) == true) {
                    removeItem = tempitemlist.get(itemName);
                    removeItem.remove();
                    Log.i(LOG_TAG, "removeItem itemName :" + itemName + " removeItem : " + removeItem);
                    break;
                }
            }
            if (removeItem != null)
                tempitemlist.clear();
        }
    }

    /**
     * Supplies info-window contents for markers. getInfoWindow returns null, so the map draws its
     * default frame and asks getInfoContents for what goes inside.
     */
    public class TalrifenInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        private Context context;
        private TalrifenMapView talrifenMapView;
        private TextView view;

        public TalrifenInfoWindowAdapter(Context context, TalrifenMapView talrifenMapView) {
            this.context = context;
            this.talrifenMapView = talrifenMapView;
            this.view = null;
        }

        public View getInfoWindow(Marker marker) {
            return null;
        }

        public View getInfoContents(Marker marker) {
            // 텍스트가 없는 마커는 기본 정보창 처리에 맡긴다
            if (marker.getSnippet() == null)
                return null;
            // One TextView is created on first use and shared by all markers, with its text
            // replaced on each call.
            if (view == null)
                view = new TextView(context);
            view.setTextColor(Color.BLACK);
            view.setText(marker.getSnippet().toString());

            return view;
        }
    }
}
