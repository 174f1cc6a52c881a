package com.talrifen;

import android.os.Environment;

import com.talrifen.util.Log;

/**
 * Base for extended API objects. Subclasses need a public constructor taking the object id, which
 * the manager looks up by reflection.
 */
public abstract class TalrifenExtendedAPI implements TalrifenIExtendedAPI {
    private static final String LOG_TAG = "TalrifenExtendedAPI";
	/**
	 * Talrifen EXtendedAPI Object Id
	 */
	private String objectId;
	
	/**
	 * Native handle passed back to Native.SendExtendedAPIEvent on every callback.
	 */
	public long contextExtendedAPI;
	
	/**
	 * Talrifen EXtendedAPI Manager
	 */
	private TalrifenExtendedAPIManager manager;
	
	/**
	 * Talrifen EXtendedAPI Name
	 */
	private String extendedAPIName;
	
	/**
	 * @param objectId
	 */
	public TalrifenExtendedAPI(String objectId) {
		super();
		this.objectId = objectId;
		
		// The manager must already exist through createInstance. Otherwise this stores null, and
		// callback and getEnvironmentPath fail.
		manager = TalrifenExtendedAPIManager.getInstance();
		extendedAPIName = this.getClass().getSimpleName();
	}
	
	protected void callback(TalrifenExAPIVariantArray out) {
		manager.callback(this, out);
	}

	public abstract TalrifenExAPIVariantArray execute(
			TalrifenExAPIVariantArray in);

	public long getContextExtendedAPI() {
		return contextExtendedAPI;
	}
	
	/**
	 * "1" or "3" gives the files dir plus "/TALRIFEN/". "2" gives the external storage root with a
	 * trailing slash when it is mounted. Any other value, or unmounted storage, gives "". Type
	 * must not be null.
	 */
	public String getEnvironmentPath(String Type) {
		String result_str = "";
		
		if(Type.equals("1") || Type.equals("3")) // internal private storage
		{
			result_str = manager.getActivity().getFilesDir()+"/TALRIFEN/";
			Log.d("TalrifenPlugin", "1 or 3: "+result_str);
		}
		else if(Type.equals("2")) // external storage
		{
			String ext = Environment.getExternalStorageState();
			if (ext.equals(Environment.MEDIA_MOUNTED)) { 
				result_str = Environment.getExternalStorageDirectory().getAbsolutePath()+"/";  
				Log.d("TalrifenPlugin", "2 : "+result_str);
			}
			else
			{
				Log.d("TalrifenPlugin", "외장 sdcard 가 마운트되지 않았습니다.    : ");
			}
		}
		
		return result_str;
	}
	
	@Override
	public String getExtendedAPIName() {
		return extendedAPIName;
	}

	/**
	 * 네이티브 인터페이스 매니저 반환
	 * 
	 * @return 네이티브 인터페이스 매니저
	 */
	protected TalrifenExtendedAPIManager getManager() {
		return manager;
	}

	@Override
	public String getObjectId() {
		return objectId;
	}

    public abstract void init();

    /**
     * The result of execute is dropped here.
     */
    public void onPermissionGranted(TalrifenExAPIVariantArray in) {
        this.execute(in);
    }

	public abstract void release();
	
	protected void setContextExtendedAPI(long res) {
		contextExtendedAPI = res;
	}
	
	/**
	 * @param extendedAPIName
	 */
	protected void setExAPIContext(String extendedAPIName) {
		this.extendedAPIName = extendedAPIName;
	}

	/**
	 * @param extendedAPIName
	 */
	protected void setPluginName(String extendedAPIName) {
		this.extendedAPIName = extendedAPIName;
	}
}
