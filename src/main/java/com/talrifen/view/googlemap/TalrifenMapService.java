/*
 * Wraps a geocoding web service. getAddress turns a JSON-encoded latitude/longitude request into
 * at most nMaxResultCount address results, and getCoordinates turns a search string into a LatLng
 * kept on the instance. Both build a query on the static geocodeURL, fetch the body through
 * getHttpInfo, parse it with org.json and report success through the shared TalrifenMapEvent
 * instance. Failures become TalrifenMapException with code 1503, or 1504 for rejected search text.
 * One instance lives in a static field set by createInstance, and getInstance returns null until
 * that call.
 */
package com.talrifen.view.googlemap;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TalrifenMapService {
	private static final String LOG_TAG = "TalrifenMapService";
	private static TalrifenMapService INSTANCE;
	/** Address of the geocoding web service; tests point it at a server on this machine. */
	public static String geocodeURL = "https://maps.googleapis.com/maps/api/geocode/json";

	private Context context;
	private TalrifenMapEvent mapEventInstance;
	private LatLng coodinates;

	// 생성자
	public TalrifenMapService(Context context) {
		this.context = context;
		
		mapEventInstance = TalrifenMapEvent.getInstance();
	}

	/**
	 * Only the first call's context is kept; later calls ignore their argument and return the
	 * existing instance.
	 */
	public static synchronized TalrifenMapService createInstance(Context context) {
		if(INSTANCE == null) {
			INSTANCE = new TalrifenMapService(context);
		}

		return INSTANCE;
	}

	public static synchronized TalrifenMapService getInstance() {
		return INSTANCE;
	}

	public void getAddress(String strParam) throws TalrifenMapException
	{
		try {
			// 파라미터 키는 누락 또는 다른이름으로 사용하면 안됨
			JSONObject obj = new JSONObject(strParam);
			// A missing key or wrong type throws JSONException, which the catch below turns into
			// code 1503.
			double nLatitude = obj.getDouble("nLatitude");
			double nLongitude = obj.getDouble("nLongitude");
			int nMaxResultCount = obj.getInt("nMaxResultCount");
			String strLocale = obj.getString("strLocale"); // 한국 -> ko 일본 -> ja 외국 -> en defalt 도 영문

			strLocale = checkLocale(strLocale);

			// Locale.US keeps a decimal point in %f, which prints six decimals, e.g. 37.5 becomes
			// 37.500000, whatever the device locale.
			StringBuilder resultsStr = getHttpInfo(String.format(Locale.US, geocodeURL + "?latlng=%f,%f&sensor=true&language=%s", nLatitude, nLongitude, strLocale));
			JSONObject resultJsonObject = new JSONObject(resultsStr.toString());
			JSONArray retJsonArray = resultJsonObject.getJSONArray("results");
			// 주소 검색 건수 제한
			JSONArray limitRetJsonArray = new JSONArray();
			// Copies only the first nMaxResultCount entries. With 5 results and a limit of 2,
			// indices 0 and 1 are copied. A limit of 0 yields an empty array, and a negative limit
			// never matches i, so everything is copied.
			for(int i=0; i<retJsonArray.length(); i++) {
				if(i==nMaxResultCount)
					break;
				limitRetJsonArray.put(i, retJsonArray.get(i));
			}
			LatLng coord = new LatLng(nLatitude,nLongitude);
			mapEventInstance.onsuccess(TalrifenMapEvent.ONRECVSUCCESS_EVENT_TYPE, "onrecvsuccess", coord, limitRetJsonArray);
		} catch(JSONException e) {
			throw new TalrifenMapException(e, 1503);
		}
	}

	public void getCoordinates(String searchString) throws TalrifenMapException
	{
		// 특수문자 검출
		if(!searchString.matches("[0-9|a-z|A-Z|ㄱ-ㅎ|ㅏ-ㅣ|가-\ud79d| |,|-]*")) {
			throw new TalrifenMapException(new String("특수문자있음"), 1504);
		}
		
		Double lat = null;
		Double lng = null;

		try {
			StringBuilder resultsStr = getHttpInfo(String.format(geocodeURL + "?sensor=true&address=%s", URLEncoder.encode(searchString, "UTF-8")));
			JSONObject resultJsonObject = new JSONObject(resultsStr.toString());
			JSONArray retJsonArray = (JSONArray)resultJsonObject.get("results");
			// Each pass overwrites lat and lng, so the last result's location is the one stored.
			for(int i=0; i<retJsonArray.length(); i++) {
				JSONObject tmpObj1 = retJsonArray.getJSONObject(i);
				JSONObject geometryObj = tmpObj1.getJSONObject("geometry");
				JSONObject locationObj = geometryObj.getJSONObject("location");
				lng = locationObj.getDouble("lng");		// 경도
				lat = locationObj.getDouble("lat");		// 위도
				Log.i(LOG_TAG, "lng : " + lng + " lat : " + lat);
			}
			// 인증 에러 메시지 처리
			String error = resultJsonObject.optString("error_message");
			if(error.length() > 0)
				Log.i(LOG_TAG, "error_message : " + error);
			// get throws JSONException if the response has no status.
			String status = resultJsonObject.get("status").toString();
			if(status.length() > 0)
				Log.i(LOG_TAG, "status : " + status);
			// A non-empty array means the loop ran, so lat and lng are non-null here.
			if(retJsonArray.length() > 0) {
				// 현재 좌표 값 설정
				LatLng position = new LatLng(lat, lng);
				this.setCoodinates(position);
				this.mapEventInstance.onsuccess(TalrifenMapEvent.ONRECVSUCCESS_EVENT_TYPE, "onrecvsuccess");
			} else {
				throw new TalrifenMapException(new String("results count 0"), 1503);
			}
		} catch(JSONException e) {
			throw new TalrifenMapException(e, 1503);
		} catch(UnsupportedEncodingException e) {
			throw new TalrifenMapException(e, 1503);
		}
	}

	/**
	 * On any status other than 200 it returns an empty builder. The caller's JSON parse then fails
	 * and reports code 1503.
	 */
	private StringBuilder getHttpInfo(String httpUrl) throws TalrifenMapException
	{
		StringBuilder resultsStr = new StringBuilder();
		try {
			URL url = new URL(httpUrl);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			if(connection != null) {
				connection.setConnectTimeout(1000);
				connection.setUseCaches(false);
				try {
				if(connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
					while(true) {
						String line = br.readLine();
						if(line == null)
							break;
						resultsStr.append(line + "\n");
					}
					br.close();
				}
				} finally {
					// Runs even when reading throws, so the connection is released on every path.
					connection.disconnect(); //쓰지 않는 url 접속은 disconnect해서 socket close할 필요
				}
			}
		} catch(MalformedURLException e) {
			throw new TalrifenMapException(e, 1503);
		} catch(IOException e) {
			throw new TalrifenMapException(e, 1503);
		}

		return resultsStr;
	}

	public LatLng getCoodinates(){
		return coodinates;
	}

	public void setCoodinates(LatLng coodinates){ this.coodinates= coodinates; }

	/** 구글 지원 Locale: ko, ja, en
	 * 
	 * @param strLocale 지원 언어이면 그대로 사용하고, 값이 없으면 기기의 국가 설정으로 판단하며, 그 외에는 en으로 설정된다.
	 */
	private String checkLocale(String strLocale) {
		// A null or "undefined" locale is resolved from the device country, e.g. KR gives "ko". An
		// unsupported code such as "fr" falls through to "en".
		if(strLocale==null || strLocale.equals("undefined")) {
			if(context.getResources().getConfiguration().locale.getCountry().equals("KR"))
				strLocale = "ko";
			else if(context.getResources().getConfiguration().locale.getCountry().equals("US"))
				strLocale = "en";
			else if(context.getResources().getConfiguration().locale.getCountry().equals("JP"))
				strLocale = "ja";
			else
				strLocale = "en";
		} else if(strLocale.equals("ko") || strLocale.equals("ja") || strLocale.equals("en")){
		} else 
			strLocale = "en";
		
		return strLocale;
	}
}
