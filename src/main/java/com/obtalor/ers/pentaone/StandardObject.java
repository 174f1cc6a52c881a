/*
 * Serves as the native side of a bridge that web-page code calls into. `execute` reads a service
 * id from the request and branches to one action: local SQLite entries, SMS, phone, browser and T
 * map intents, camera and gallery screens, file deletion, hashing and encoding, stored push data,
 * login state, and GPS tracking. Each action reports back through `send`, which wraps the status
 * code and value in JSON for the `_oncallback` callback. The shared `serviceId` field is set at
 * the start of a request, read by `send` as the `svcid`, and then cleared. `sendPermissionResult`
 * and `sendResume` push events through their own callback names.
 */
package com.obtalor.ers.pentaone;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.widget.Toast;

import com.talrifen.TalrifenActivity;
import com.talrifen.plugin.TalrifenPlugin;
import com.talrifen.util.Log;
import com.obtalor.ers.pentaone.sqlite.SqliteAdapter;
import com.obtalor.ers.pentaone.utils.CommonUtil;
import com.obtalor.ers.pentaone.utils.LogUtil;
import com.obtalor.ers.pentaone.utils.MediaScanner;
import com.obtalor.ers.pentaone.utils.Prefs;
import com.skt.Tmap.TMapTapi;

import java.io.File;

import org.json.JSONObject;

/**
 * 웹화면에서 기본코드 실행시 호출되는 객체
 */
public class StandardObject extends TalrifenPlugin {
	/**
	 * Tag for `LogUtil` output, taken from the runtime class name so that subclasses log under
	 * their own name.
	 */
	private final String logTag = getClass().getSimpleName();

    /**
     * Status codes placed in the `reason` field of each reply; `CODE_SUCCES` is 0 and `CODE_ERROR`
     * is -1.
     */
    public static final int CODE_SUCCES = 0;
    public static final int CODE_ERROR = -1;
    public static final int CODE_PERMISSION_ERROR = -9;

    /**
     * The running activity, cast to the extended type because the branches call its helpers
     * (camera, gallery, T map, GPS, push sound).
     */
    private TalrifenActivityExt activity = null;

    /**
     * Written only by the `resumeInput` branch, which then sends it back.
     */
    private String inputValue = null;

    /**
     * Id of the request being handled. `execute` resets it to "" and then fills it from the
     * params; `send` copies it into the reply and then nulls it.
     */
    private String serviceId = "";
    /**
     * Holds the string form of the most recent value passed to `send`.
     */
    private String lastSentValue = "";
    /**
     * Created lazily on the first T map route request and reused after that, so authentication
     * setup runs once per plugin instance.
     */
    private TMapTapi tmapApi = null;

    /**
     * Application object that holds session state: engineer and partner data, user token, last
     * location, and go-ready and order numbers.
     */
    private BaseApplication app = null;

    /**
     * Requires `TalrifenActivity.getInstance()` to already return a `TalrifenActivityExt`;
     * otherwise the cast throws and no plugin is built.
     */
    public StandardObject(String id)
    {
        super(id);
        activity = (TalrifenActivityExt)(TalrifenActivity.getInstance());

        // Registers this plugin with the activity, so the activity can reach it (for example for
        // the resume and permission events below).
        activity.setPlugin(this);
        app = (BaseApplication) activity.getApplicationContext();

    }

    /**
     * Handles one request from the web page. Only the `callMethod` command is acted on; any other
     * command returns without a reply. The request must carry `params.serviceid`, and most
     * branches read their arguments from `params.param`. An unknown service id matches no branch
     * and sends nothing.
     */
    @Override
    public void execute(String command, JSONObject input) {
        String returnValue = "";
        // Clearing first means a failure before the id is read is reported with an empty `svcid`
        // instead of the previous request's id.
        serviceId = "";
        if(command.equals("callMethod")) {
            JSONObject params = null;
        	try {
                // A missing `params` object or `serviceid` throws `JSONException`, which the outer
                // catch turns into a `CODE_ERROR` reply.
                params = input.getJSONObject("params");
                serviceId = params.getString("serviceid");

                // Echoes `param.sValue` back as a success. A missing key throws and ends in the
                // outer catch.
                if(serviceId.equals("callMethodTest")) {
                	String sValue = params.getJSONObject("param").getString("sValue");
					Log.d("TalrifenActivity", "call!!!");
					if(sValue != null) {
						send(CODE_SUCCES, sValue);
					} else {
						send(CODE_ERROR, returnValue);
					}
                } else if (serviceId.equals("resumeInput")) {
                    // Replies with a fixed constant; no input is read for this service.
                    inputValue = "blutoothInputVal";
					Log.d("TalrifenActivity", "call222!!!");
					if(inputValue != null) {
						send(CODE_SUCCES, inputValue);
					} else {
						send(CODE_ERROR, returnValue);
					}
                } else if (serviceId.equals("callMethodSelectSygList")) {
					// Reads every row from `getAllSygEntries` and joins them into one string. Rows
					// are separated by "|" and fields by a single backslash. The third column is
					// inverted into a flag: "y" becomes "false" and anything else becomes "true".
					// For example, rows (1, A, y) and (2, B, n) give `1\A\false|2\B\true`. With no
					// rows, an empty string is sent as a success.
					SqliteAdapter mDbHelper = null;
					Cursor cursor = null;
					try {
						LogUtil.d(logTag, "###callMethodSelectSygList");
						mDbHelper = new SqliteAdapter(this.activity.getBaseContext());
						mDbHelper.open();
						String resultList = "";

						cursor = mDbHelper.getAllSygEntries();
						LogUtil.d(logTag, "###getAllSygEntries cursor.getCount() : "+cursor.getCount());

						if(cursor != null) {
							if(cursor.getCount() != 0){
								cursor.moveToFirst();
								do {
									LogUtil.d(logTag, "###cursor.getString(0): "+cursor.getString(0));
									LogUtil.d(logTag, "###cursor.getString(1): "+cursor.getString(1));
									LogUtil.d(logTag, "###cursor.getString(2): "+cursor.getString(2));
									// The separator goes in before every row except the first, so
									// the string has no leading or trailing "|".
									if(!"".equals(resultList)){
										resultList += "|";
									}
									// The Java literal "\\" is a single backslash character in the
									// output.
									resultList += cursor.getString(0)+"\\";
									resultList += cursor.getString(1)+"\\";
									// Throws if the third column is null; the catch below then
									// sends `CODE_ERROR` with the message.
									if(cursor.getString(2).equals("y")){
										resultList += "false";
									} else {
										resultList += "true";
									}
									// Closes the cursor and the helper once the last row has been
									// read. The finally block checks `isClosed` so it does not
									// close them a second time.
									if(cursor.isLast()){
										cursor.close();
										mDbHelper.close();
									}
								} while (cursor.moveToNext());
								LogUtil.d(logTag, "###resultList : "+resultList);
								send(CODE_SUCCES, resultList);
							} else {
								send(CODE_SUCCES, resultList);
							}
						}
					} catch (Exception e) {
						returnValue = "callMethod:" + e.getMessage();
						send(CODE_ERROR, returnValue);
					} finally {
						// Closes both objects on the paths where the loop did not close them: an
						// exception, an empty result, or a null cursor (in which case only the
						// helper is closed).
						if(cursor == null || !cursor.isClosed()) {
							if(cursor != null) {
								cursor.close();
							}
							if(mDbHelper != null) {
								mDbHelper.close();
							}
						}
					}

                } else if (serviceId.equals("callMethodSaveSyg")) {
                	// Inserts `param.sValue` as a new entry and replies "save"; an exception from
                	// open or insert skips `close` and goes to the catch.
                	LogUtil.d(logTag, "##callMethodSaveSyg call params : "+params);
                	try {
                		String sValue = params.getJSONObject("param").getString("sValue");
                		LogUtil.d(logTag, "##callMethodSaveSyg call value : "+sValue);

						SqliteAdapter mDbHelper = new SqliteAdapter(this.activity.getBaseContext());
						mDbHelper.open();
						mDbHelper.insertSyg(sValue);
						mDbHelper.close();

						send(CODE_SUCCES, "save");

                	} catch (Exception e) {
                		returnValue = "callMethod:" + e.getMessage();
                		send(CODE_ERROR, returnValue);
                	}
                } else if (serviceId.equals("callMethodDeleteSyg")) {
					try {
						LogUtil.d(logTag, "##callMethodDeleteSyg call params : "+params);
						String sValue = params.getJSONObject("param").getString("sId");

						// A missing key throws, but an empty `sId` skips the delete and sends no
						// reply. A non-numeric id makes `parseInt` throw `NumberFormatException`,
						// which is reported as `CODE_ERROR`.
						if(sValue != null && !"".equals(sValue)){

							LogUtil.d(logTag, "##callMethodDeleteSyg call id : "+sValue);
							SqliteAdapter mDbHelper = new SqliteAdapter(this.activity.getBaseContext());
							mDbHelper.open();
							mDbHelper.delSyg(Integer.parseInt(sValue));
							mDbHelper.close();

							send(CODE_SUCCES, "delete");

						}
					} catch (Exception e) {
						returnValue = "callMethod:" + e.getMessage();
						send(CODE_ERROR, returnValue);
					}
				} else if (serviceId.equals("callMethodIntentSms")) {
					try {
						LogUtil.d(logTag, "##callMethodIntentSms param : "+params);

						JSONObject param = params.getJSONObject("param");
						LogUtil.d(logTag, "##callMethodIntentSms param data : "+param.toString());

						String value = param.getString("sValue");
						String number = param.getString("sNumber");
						LogUtil.d(logTag, "##selectSygList call value : "+value);
						// Opens the messaging app with the `sms:` number and the body prefilled;
						// nothing is sent automatically. A success sends no reply, so the page
						// only hears back when an exception occurs.
						if(number != null && !"".equals(number)) {
							Uri uri = Uri.parse("sms:" + number);
							Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
							intent.putExtra("sms_body", value);

							LogUtil.d(logTag, "##uri : "+uri);
							LogUtil.d(logTag, "##nexaobj.getParent() : "+activity.getParent());
							activity.startActivity(intent);
						}

					} catch (Exception e) {
						returnValue = "callMethod:" + e.getMessage();
						send(CODE_ERROR, returnValue);
					}
                } else if (serviceId.equals("callMethodIntentTmapRoute")) {
					try {

						LogUtil.d(logTag, "##callMethodIntentTmapRoute param : "+params);
						JSONObject param = params.getJSONObject("param");
						LogUtil.d(logTag, "##callMethodIntentTmapRoute param data : "+param.toString());

						String	type = "";
						String latitude  = "";
						String longitude = "";
						String address = "";


						type = param.getString("sType");
						LogUtil.d(logTag, "##callMethodIntentTmapRoute type : "+type);
						// Coordinates and address are read only when `sType` is non-empty;
						// otherwise all three stay "" and are passed to `openTMap` as "".
						if(type != null && !"".equals(type))
						{
							latitude  = param.getString("sLat");
							longitude = param.getString("sLng");
							address   = param.getString("sAddress");
						}

						LogUtil.d(logTag, "##callMethodIntentTmapRoute call type : "+type);
						LogUtil.d(logTag, "##callMethodIntentTmapRoute call lat : "+latitude);
						LogUtil.d(logTag, "##callMethodIntentTmapRoute call lng : "+longitude);
						LogUtil.d(logTag, "##callMethodIntentTmapRoute call address : "+address);

						// Final copies are needed because the anonymous listener below captures
						// them.
						final String finalType = type;
						final String finalLatitude = latitude;
						final String finalLongitude = longitude;
						final String finalAddress = address;

						try{

							// On the first call, the key is set and the map is opened from the
							// authentication-success callback. Later calls skip authentication and
							// open the map directly.
							if(tmapApi == null) {
								tmapApi = new TMapTapi(activity);
								LogUtil.d(logTag, "##tmaptapi : "+tmapApi);
								LogUtil.d(logTag, "##baseApplication.TMAP_API_KEY : "+BaseApplication.TMAP_API_KEY);
								tmapApi.setSKTMapAuthentication(BaseApplication.TMAP_API_KEY);

								// 인증 성공 후 티맵을 연다
								tmapApi.setOnAuthenticationListener(new TMapTapi.OnAuthenticationListenerCallback() {
									@Override
									public void SKTMapApikeySucceed() {
										LogUtil.d(logTag, "##SKTMapApikeySucceed 인증됨");
										// The listener is registered once, so it opens the map
										// with the values captured from the first request.
										activity.openTMap(finalType, finalLatitude, finalLongitude, finalAddress, tmapApi);
									}

									@Override
									public void SKTMapApikeyFailed(String error) {
										LogUtil.d(logTag, "##SKTMapApikeyFailed 인증안됨");
										// The toast is posted to the UI thread because a Toast
										// must be shown from the main looper.
										activity.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												Toast.makeText(activity, "티맵 사용 인증에 실패하였습니다.", Toast.LENGTH_LONG).show();
											}
										});

									}
								});
							} else {
								// Reuses the existing `TMapTapi` without registering a listener
								// again.
								activity.openTMap(finalType, finalLatitude, finalLongitude, finalAddress, tmapApi);
							}

						} catch (Exception e){
							// T map failures are only logged; no error reply is sent to the page.
							LogUtil.d(logTag, "##tmap call Exception : "+e.getMessage());
						}



					} catch (Exception e) {
						returnValue = "callMethod:" + e.getMessage();
						send(CODE_ERROR, returnValue);
					}
				} else if (serviceId.equals("callMethodIsPushPopup")) {
					try {
						LogUtil.d(logTag, "##callMethodIsPushpPopup call");

						Prefs prefs = new Prefs(activity.getBaseContext());

						// Sends the stored boolean as the text "true" or "false".
						send(CODE_SUCCES, prefs.getBooleanPref("CONFIG", "IS_PUSH_POPUP")+"");

					} catch (Exception e) {
						returnValue = "callMethod:" + e.getMessage();
						send(CODE_ERROR, returnValue);
					}
				} else if (serviceId.equals("callMethodGetPushParm")) {
					try {
						LogUtil.d(logTag, "##callMethodGetPushParm call");

						Prefs prefs = new Prefs(activity.getBaseContext());

						String pushTitle = prefs.getStringPref("CONFIG", "PUSH_PARAM_TITLE");
						String pushMsg = prefs.getStringPref("CONFIG", "PUSH_PARAM_MSG");
						String pushKey = prefs.getStringPref("CONFIG", "PUSH_PARAM_KEY");
						String pushType = prefs.getStringPref("CONFIG", "PUSH_PARAM_TYPE");
						String pushBody = prefs.getStringPref("CONFIG", "PUSH_PARAM_BODY");

						LogUtil.d(logTag, "###baseApplication.getEngineerCode() : "+app.getEngineerCode());
						// Reply layout: `0|type|key|title|body|msg|engineerCode`. Any pref value
						// that contains "|" will shift the fields the page reads.
						String sendParam = "0|"+pushType+"|"+pushKey+"|"+pushTitle+"|"+pushBody+"|"+pushMsg+"|"+app.getEngineerCode();
						LogUtil.d(logTag, "##callMethodGetPushParm sendParam : "+sendParam);
						send(CODE_SUCCES, sendParam);


					} catch (Exception e) {
						returnValue = "callMethod:" + e.getMessage();
						send(CODE_ERROR, returnValue);
					}
				} else if (serviceId.equals("callMethodClearPushParm")) {
					try {
						LogUtil.d(logTag, "##callMethodClearPushParm call");

						Prefs prefs = new Prefs(activity.getBaseContext());

						// Clears the popup flag and blanks all five push fields, so a later
						// `callMethodGetPushParm` returns empty fields.
						prefs.setBooleanPref("CONFIG", "IS_PUSH_POPUP", false);
						prefs.setStringPref("CONFIG", "PUSH_PARAM_TITLE","");
						prefs.setStringPref("CONFIG", "PUSH_PARAM_MSG","");
						prefs.setStringPref("CONFIG", "PUSH_PARAM_KEY","");
						prefs.setStringPref("CONFIG", "PUSH_PARAM_TYPE","");
						prefs.setStringPref("CONFIG", "PUSH_PARAM_BODY","");

						LogUtil.d(logTag, "###IS_PUSH_POPUP? " + prefs.getBooleanPref("CONFIG", "IS_PUSH_POPUP"));
						send(CODE_SUCCES, "succes");


					} catch (Exception e) {
						returnValue = "callMethod:" + e.getMessage();
						send(CODE_ERROR, returnValue);
					}
				} else if (serviceId.equals("callMethodCamera")) {

					LogUtil.d(logTag, "##callMethodCamera param : "+params);
					// These reads sit outside the inner try, so a missing key is reported by the
					// outer catch; the reply format is the same either way.
					JSONObject param = params.getJSONObject("param");
					LogUtil.d(logTag, "##callMethodCamera param data : "+param.toString());
					String	sRcpNo = param.getString("sRcpNo");
					LogUtil.d(logTag, "##callMethodCamera sRcpNo: "+sRcpNo);

					String	imageViewerId = param.getString("sImageViewerId");
					LogUtil.d(logTag, "##callMethodPhotoMultiSelector call imageViewerId : "+imageViewerId);

					try {
						LogUtil.d(logTag, "##callMethodPhotoMultiSelector call");
						activity.openCameraActivity(sRcpNo, imageViewerId);
					} catch (Exception e) {
						returnValue = "callMethod:" + e.getMessage();
						send(CODE_ERROR, returnValue);
					}

				} else if (serviceId.equals("callMethodGallery")) {
					try {
						LogUtil.d(logTag, "##callMethodGallery param : "+params);
						JSONObject param = params.getJSONObject("param");
						LogUtil.d(logTag, "##callMethodGallery param data : "+param.toString());

						String	imageViewerId = param.getString("sImageViewerId");
						LogUtil.d(logTag, "##callMethodGallery call imageViewerId : "+imageViewerId);

						// Only launches the gallery; a success sends no reply from here.
						activity.openGallery(imageViewerId);
					} catch (Exception e) {
						returnValue = "callMethod:" + e.getMessage();
						send(CODE_ERROR, returnValue);
					}
				} else if (serviceId.equals("callMethodCustomCamera")) {
					try {
						LogUtil.d(logTag, "##callMethodCustomCamera call");
						JSONObject param = params.getJSONObject("param");
						LogUtil.d(logTag, "##callMethodCustomCamera param data : "+param.toString());
						String	sRcpNo = param.getString("sRcpNo");
						LogUtil.d(logTag, "##callMethodCustomCamera sRcpNo: "+sRcpNo);

						String	imageViewerId = param.getString("sImageViewerId");
						LogUtil.d(logTag, "##callMethodGallery call imageViewerId : "+imageViewerId);
						activity.openCustomCamera(sRcpNo, imageViewerId);

					} catch (Exception e) {
						returnValue = "callMethod:" + e.getMessage();
						send(CODE_ERROR, returnValue);
					}
				} else if (serviceId.equals("callMethodWebBrowser")) {
					try {
						LogUtil.d(logTag, "##callMethodWebBrowser call");
						JSONObject param = params.getJSONObject("param");
						LogUtil.d(logTag, "##callMethodWebBrowser param data : "+param.toString());
						String	sUrl = param.getString("sUrl");

						// Any URI string is handed to `ACTION_VIEW`; with no app to handle it,
						// `startActivity` throws and `CODE_ERROR` is sent.
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(sUrl));
						activity.startActivity(intent);
					} catch (Exception e) {
						returnValue = "callMethod:" + e.getMessage();
						send(CODE_ERROR, returnValue);
					}
				} else if (serviceId.equals("callMethodPhotoMultiSelector")) {

					LogUtil.d(logTag, "##callMethodPhotoMultiSelector param : "+params);
					JSONObject param = params.getJSONObject("param");
					LogUtil.d(logTag, "##callMethodPhotoMultiSelector param data : "+param.toString());
					String	sType = param.getString("sType");
					LogUtil.d(logTag, "##callMethodPhotoMultiSelector sType: "+sType);

					String	sIsPhotoChanged = param.getString("sIsPhotoChanged");
					LogUtil.d(logTag, "##callMethodPhotoMultiSelector sIsPhotoChanged: "+sIsPhotoChanged);

					try {
						activity.openCustomGalleryActivity(sType, sIsPhotoChanged);
					} catch (Exception e) {
						returnValue = "callMethod:" + e.getMessage();
						send(CODE_ERROR, returnValue);
					}
				} else if (serviceId.equals("callMethodIsGetPhoneNumber")) {
					try {
						LogUtil.d(logTag, "##callMethodIsGetPhoneNumber call");

						LogUtil.d(logTag, "##baseApplication.getUserToken() : "+app.getUserToken());
						LogUtil.d(logTag, "##CommonUtil.getPhoneNumber(nexaobj) : "+ CommonUtil.getPhoneNumber(activity));
						// Reply layout: `phoneNumber|userToken`. `getPhoneNumber` is called twice,
						// once for the log and once for the reply.
						send(CODE_SUCCES, CommonUtil.getPhoneNumber(activity)+"|"+app.getUserToken());

					} catch (Exception e) {
						returnValue = "callMethod:" + e.getMessage();
						send(CODE_ERROR, returnValue);
					}
				} else if (serviceId.equals("callMethodDeleteAndroidFile")) {
					try {
						LogUtil.d(logTag, "##callMethodDeleteAndroidFile param : "+params);
						JSONObject param = params.getJSONObject("param");
						LogUtil.d(logTag, "##callMethodDeleteAndroidFile param data : "+param.toString());
						String	sPath = param.getString("sPath");
						LogUtil.d(logTag, "###sPath : "+sPath);

						// Deletes each path in a "|"-joined list. Each delete result is only
						// logged, and a success sends no reply.
						if(sPath != null && !"".equals(sPath)){
							// The "|" is escaped because `split` takes a regex, where a bare "|"
							// means alternation. For example, "a.jpg|b.jpg" yields two paths.
							String [] filePathArr = sPath.split("\\|");
							LogUtil.d(logTag, "###filePathArr : "+ filePathArr.toString());
							for(int j=0; j<filePathArr.length; j++) {
								File file = new File(filePathArr[j]);
								LogUtil.d(logTag, "###filePathArr[i] : "+filePathArr[j]);
								boolean result = file.delete();
								LogUtil.d(logTag, "###result : "+result);

								//삭제한 파일 경로로 미디어 스캔을 해줍니다.

								MediaScanner ms = MediaScanner.newInstance(activity);
								// A scan failure is printed and the loop moves on to the next
								// path.
								try{
									ms.mediaScanning(filePathArr[j]);
								} catch (Exception e){
									e.printStackTrace();
									System.out.println(":::: Media Scan ERROR:::: = " + e);
								}
							}
						}
					} catch (Exception e) {
						returnValue = "callMethod:" + e.getMessage();
						send(CODE_ERROR, returnValue);
					}

				} else if (serviceId.equals("callMethodGetSha256")) {
					try {
						LogUtil.d(logTag, "##callMethodGetSha256 call");
						JSONObject param = params.getJSONObject("param");
						LogUtil.d(logTag, "##callMethodGetSha256 param data : "+param.toString());
						String sTargetValue = param.getString("sTargetValue");
						String sCallBackId = param.getString("sCallBackId");
						LogUtil.d(logTag, "###sTargetValue : "+sTargetValue);

						// Reply layout: `callbackId|hash`. The id comes back so the page can match
						// the reply to its request.
						send(CODE_SUCCES, sCallBackId+"|"+CommonUtil.sha256(sTargetValue));

					} catch (Exception e) {
						returnValue = "callMethod:" + e.getMessage();
						send(CODE_ERROR, returnValue);
					}
				} else if (serviceId.equals("callMethodEncodeStr")) {
					try {
						LogUtil.d(logTag, "##callMethodEncodeStr call");
						JSONObject param = params.getJSONObject("param");
						LogUtil.d(logTag, "##callMethodEncodeStr param data : "+param.toString());
						String sTargetValue = param.getString("sTargetValue");
						String sEnc = param.getString("sEnc");
						String sCallBackId = param.getString("sCallBackId");
						LogUtil.d(logTag, "###sTargetValue : "+sTargetValue);
						LogUtil.d(logTag, "###sEnc : "+sEnc);
						// Same `callbackId|result` layout as the SHA-256 branch, with `sEnc`
						// passed through to `encodeStr`.
						send(CODE_SUCCES, sCallBackId+"|"+CommonUtil.encodeStr(sTargetValue,sEnc));

					} catch (Exception e) {
						returnValue = "callMethod:" + e.getMessage();
						send(CODE_ERROR, returnValue);
					}
				} else if (serviceId.equals("callMethodGetLastLocation")) {
					try {
						LogUtil.d(logTag, "##callMethodGetLastLocation call");
						// Replies "latitude|longitude" from the stored location, or an empty
						// string as a success when none is stored.
						if(app.getBeforeLocation() != null) {
							returnValue = app.getBeforeLocation().getLatitude() + "|" + app.getBeforeLocation().getLongitude();
						}
						LogUtil.d(logTag, "##callMethodGetLastLocation returnValue : "+returnValue);
						send(CODE_SUCCES, returnValue);
					} catch (Exception e) {
						returnValue = "callMethod:" + e.getMessage();
						send(CODE_ERROR, returnValue);
					}
				} else if (serviceId.equals("callMethodSetLogin")) {
					try {
						LogUtil.d(logTag, "##callMethodSetLogin call");
						JSONObject param = params.getJSONObject("param");
						LogUtil.d(logTag, "##callMethodSetLogin param data : "+param.toString());
						String sEngineerCode = param.getString("sEngineerCode");
						String sEngineerName = param.getString("sEngineerName");
						String sPartnerCode = param.getString("sPartnerCode");
						String sPartnerName = param.getString("sPartnerName");

						LogUtil.d(logTag, "###sEngineerCode : "+sEngineerCode);
						LogUtil.d(logTag, "###sEngineerName : "+sEngineerName);
						LogUtil.d(logTag, "###sPartnerCode : "+sPartnerCode);
						LogUtil.d(logTag, "###sPartnerName : "+sPartnerName);

						// The engineer code is saved to preferences as well as to the application
						// object, while name and partner data go only to the application.
						Prefs prefs = new Prefs(activity);
						prefs.setStringPref("CONFIG", "ENGINEER_CODE",sEngineerCode);

						app.setEngineerCode(sEngineerCode);
						app.setEngineerName(sEngineerName);
						app.setPartnerCode(sPartnerCode);
						app.setPartnerName(sPartnerName);
						// GPS tracking starts only after the session fields are set.
						activity.startGpsService();
						send(CODE_SUCCES, "succes");

					} catch (Exception e) {
						returnValue = "callMethod:" + e.getMessage();
						send(CODE_ERROR, returnValue);
					}
				} else if (serviceId.equals("callMethodSetLogOut")) {
					try {
						LogUtil.d(logTag, "##callMethodSetLogOut call");
						// Clears the session in the application and stops GPS tracking.
						app.setLogout();
						activity.stopGpsService();
						send(CODE_SUCCES, "succes");
					} catch (Exception e) {
						returnValue = "callMethod:" + e.getMessage();
						send(CODE_ERROR, returnValue);
					}
				} else if (serviceId.equals("callMethodSetIsGoReady")) {
					try {
						JSONObject param = params.getJSONObject("param");
						LogUtil.d(logTag, "##callMethodSetIsGoReady param data : "+param.toString());
						String sIsGoReady = param.getString("sIsGoReady");
						LogUtil.d(logTag, "###sIsGoReady : "+sIsGoReady);

						boolean isReady = false;
						// A missing or empty value gives false. `parseBoolean` is true only for
						// "true" in any letter case, so "TRUE" gives true and "yes" gives false.
						if(sIsGoReady != null && !"".equals(sIsGoReady)){
							isReady = Boolean.parseBoolean(sIsGoReady);
						}
						app.setGoReady(isReady);

						send(CODE_SUCCES, "succes");

					} catch (Exception e) {
						returnValue = "callMethod:" + e.getMessage();
						send(CODE_ERROR, returnValue);
					}
				} else if (serviceId.equals("callMethodStartGoOrder")) {
					try {
						JSONObject param = params.getJSONObject("param");
						LogUtil.d(logTag, "##callMethodStartGoOrder param data : "+param.toString());
						String sReceptionNumber = param.getString("sReceptionNumber");
						String sGoOrderNumber = param.getString("sGoOrderNumber");
						LogUtil.d(logTag, "###sReceptionNumber : "+sReceptionNumber);
						LogUtil.d(logTag, "###sGoOrderNumber : "+sGoOrderNumber);

						// Start, arrive and finish store the same two numbers before calling
						// `startGpsService`; the three branches differ only in the "START",
						// "ARRIVE" or "FINISH" argument.
						app.setNowReceptionNumber(sReceptionNumber);
						app.setNowGoOrderNumber(sGoOrderNumber);
						activity.startGpsService("START");
						send(CODE_SUCCES, "succes");

					} catch (Exception e) {
						returnValue = "callMethod:" + e.getMessage();
						send(CODE_ERROR, returnValue);
					}
				} else if (serviceId.equals("callMethodArriveGoOrder")) {
					try {
						JSONObject param = params.getJSONObject("param");
						LogUtil.d(logTag, "##callMethodArriveGoOrder param data : "+param.toString());
						String sReceptionNumber = param.getString("sReceptionNumber");
						String sGoOrderNumber = param.getString("sGoOrderNumber");
						LogUtil.d(logTag, "###sReceptionNumber : "+sReceptionNumber);
						LogUtil.d(logTag, "###sGoOrderNumber : "+sGoOrderNumber);

						app.setNowReceptionNumber(sReceptionNumber);
						app.setNowGoOrderNumber(sGoOrderNumber);
						activity.startGpsService("ARRIVE");
						send(CODE_SUCCES, "succes");

					} catch (Exception e) {
						returnValue = "callMethod:" + e.getMessage();
						send(CODE_ERROR, returnValue);
					}
				} else if (serviceId.equals("callMethodFinishGoOrder")) {
					try {
						JSONObject param = params.getJSONObject("param");
						LogUtil.d(logTag, "##callMethodFinishGoOrder param data : "+param.toString());
						String sReceptionNumber = param.getString("sReceptionNumber");
						String sGoOrderNumber = param.getString("sGoOrderNumber");
						LogUtil.d(logTag, "###sReceptionNumber : "+sReceptionNumber);
						LogUtil.d(logTag, "###sGoOrderNumber : "+sGoOrderNumber);

						app.setNowReceptionNumber(sReceptionNumber);
						app.setNowGoOrderNumber(sGoOrderNumber);
						activity.startGpsService("FINISH");
						send(CODE_SUCCES, "succes");

					} catch (Exception e) {
						returnValue = "callMethod:" + e.getMessage();
						send(CODE_ERROR, returnValue);
					}
				} else if (serviceId.equals("callMethodCallPhone")) {
					try {
						LogUtil.d(logTag, "##callMethodCallPhone param : "+params);
						JSONObject param = params.getJSONObject("param");
						LogUtil.d(logTag, "##callMethodCallPhone param data : "+param.toString());

						String sValue = param.getString("sNumber");
						LogUtil.d(logTag, "##callMethodCallPhone call value : "+sValue);
						if(sValue != null && !"".equals(sValue)) {
							// `ACTION_CALL` dials immediately and needs the `CALL_PHONE` runtime
							// permission; without it, a toast asks the user to restart and grant
							// it, and no reply is sent.
							if (activity.checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
								activity.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+sValue)));
							} else {
								CommonUtil.showToastMsg(activity, "전화걸기 권한이 허용되어 있지 않습니다.\n앱을 다시 실행 후 표시되는 권한에 동의해주세요.");
							}
						}
					} catch (Exception e) {
						returnValue = "callMethod:" + e.getMessage();
						send(CODE_ERROR, returnValue);
					}
				} else if (serviceId.equals("callMethodStopPushSound")) {
					try {
						LogUtil.d(logTag, "####callMethodStopPushSound");
						// Stops the push sound through the activity; only a failure produces a
						// reply.
						activity.stopPushSound();
					} catch (Exception e) {
						returnValue = "callMethod:" + e.getMessage();
						send(CODE_ERROR, returnValue);
					}
				}
        	} catch (Exception e) {
        		e.printStackTrace();
				// Catches JSON and parsing failures not handled inside a branch and replies
				// `CODE_ERROR` with "callMethod:" plus the message.
				send(CODE_ERROR, "callMethod:"+e.getMessage());
        	}
    	}
    }

    /**
     * Setup and teardown hooks of the plugin; nothing is done in either.
     */
    @Override
    public void init(JSONObject initData) {}

    @Override
    public void release(JSONObject releaseData) {}

    /**
     * Sends one reply to the page as `{svcid, reason, returnvalue}` via `_oncallback`. Because
     * `serviceId` is nulled afterwards, a second send in the same request would carry a null
     * `svcid`. A null `statusObj` throws inside the try, and that exception is swallowed, so no
     * callback is made. The return value is always true.
     */
    public boolean send(int statusCode, Object statusObj) {
        JSONObject resultObj = new JSONObject();
        try {
            String statusVal = statusObj.toString();
            lastSentValue = statusVal;

            Log.d("TalrifenActivity", statusVal);

            resultObj.put("svcid", serviceId);
            resultObj.put("reason", statusCode);
            // The original object is stored rather than its string form, so the JSON value keeps
            // its own type.
            resultObj.put("returnvalue", statusObj);

            callback("_oncallback", resultObj);
        } catch (Exception e) {
        } finally {
            // Runs even when building or sending the reply fails, so no stale id can leak into a
            // later reply.
            serviceId = null;
        }

        return true;
    }

    /**
     * Reports a permission outcome under the fixed `svcid` "onPermissionResult" via
     * `_onpermissionresult`. It leaves `serviceId` and `lastSentValue` untouched, and errors while
     * building the JSON are swallowed.
     */
    public boolean sendPermissionResult(String svcid, int statusCode, Object statusObj) {
        JSONObject resultObj = new JSONObject();
        try {
            resultObj.put("svcid", "onPermissionResult");
            resultObj.put("reason", statusCode);
            resultObj.put("returnvalue", statusObj);

            callback("_onpermissionresult", resultObj);
        } catch (Exception e) {
        }

        return true;
    }

    /**
     * Notifies the page of a resume with reason 0 and an empty value via `_onresume`; like the
     * other senders, it always returns true.
     */
    public boolean sendResume() {
        JSONObject resultObj = new JSONObject();
        try {
			Log.d("sendResume", "sendResume");

            resultObj.put("svcid", "onResume");
            resultObj.put("reason", 0);
            resultObj.put("returnvalue", "");

            callback("_onresume", resultObj);
        } catch (Exception e) {
        }

        return true;
    }

}
