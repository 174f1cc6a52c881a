/*
 * Keeps one shared manager that builds extension objects from class names, stores them under
 * object names, and passes their callback data to native code on the UI thread. createInstance
 * must run first: getInstance returns null until then, and each TalrifenExtendedAPI constructor
 * stores what getInstance returns. Later createInstance calls return the first instance and ignore
 * their activity argument.
 */
package com.talrifen;

import android.app.Activity;

import com.talrifen.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class TalrifenExtendedAPIManager {
    private static final String LOG_TAG = "TalrifenExtendedAPIManager";
    public static TalrifenExtendedAPIManager INSTANCE = null;
	
	private Activity activity;
	
	private Map<String, TalrifenExtendedAPI> objects;
	
	private TalrifenExtendedAPIManager(Activity act) {
		super();
		
		activity = act;
		objects = Collections.synchronizedMap(new HashMap<String, TalrifenExtendedAPI>());
	}
	
	public static synchronized TalrifenExtendedAPIManager createInstance(Activity act) {
		if (INSTANCE == null) {
			INSTANCE = new TalrifenExtendedAPIManager(act);
		}
		
		return INSTANCE;
	}

	public static synchronized TalrifenExtendedAPIManager getInstance() {
		return INSTANCE;
	}

	public void callback(TalrifenExtendedAPI extendedAPI, TalrifenExAPIVariantArray out) {
		// runOnUiThread calls the Thread subclass's run method as a plain Runnable on the UI
		// thread, so no separate thread is started. Called from the UI thread, it runs at once.
		activity.runOnUiThread(new NativeCallbackThr(extendedAPI, out));
	}

	public Activity getActivity() {
		return activity;
	}

	public synchronized TalrifenExtendedAPI getExtendedAPIObject(String exObjName) {
		return objects.get(exObjName);
	}

	/**
	 * @param exObjName
	 * @param exAPIName
	 * @param context manager whose object table receives the new object
	 * @param res
	 * @return
	 * @throws TalrifenExtendedAPIException
	 */
	@SuppressWarnings("unchecked")
	public synchronized TalrifenExtendedAPI newExtendedAPIObject(String exObjName, String exAPIName, TalrifenExtendedAPIManager context, long res) throws TalrifenExtendedAPIException {
		// Loads exAPIName with the class loader of TalrifenExtendedAPI, calls its public
		// constructor that takes one String with exObjName, then hands it res. Reflection failures
		// are wrapped in TalrifenExtendedAPIException. An unknown class is only logged, so null is
		// returned and nothing is stored.
		TalrifenExtendedAPI extendedAPI = null;
		
		ClassLoader cl = TalrifenExtendedAPI.class.getClassLoader();

        Class extendedAPICls = null;
        try {
            extendedAPICls = cl.loadClass(exAPIName);
            
            @SuppressWarnings("rawtypes")
            Constructor extendedAPICstr = extendedAPICls.getConstructor(String.class);
            
            // A class that is not a TalrifenExtendedAPI throws ClassCastException, which is not
            // wrapped.
            extendedAPI = (TalrifenExtendedAPI)extendedAPICstr.newInstance(exObjName);
			
			extendedAPI.setContextExtendedAPI(res);
        } catch (NoSuchMethodException e) {
			throw new TalrifenExtendedAPIException(e);
		} catch (IllegalArgumentException e) {
			throw new TalrifenExtendedAPIException(e);
		} catch (InstantiationException e) {
			throw new TalrifenExtendedAPIException(e);
		} catch (IllegalAccessException e) {
			throw new TalrifenExtendedAPIException(e);
		} catch (InvocationTargetException e) {
			throw new TalrifenExtendedAPIException(e);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
            Log.e(LOG_TAG , "ExtnededAPI Adapter Not Found" , e);
        }

        if (extendedAPI != null) {
			// Stores the object in the context manager's table, replacing any earlier object with
			// the same name; that table is this manager's own when the shared instance is passed.
			context.objects.put(exObjName, extendedAPI);
		}
		
		return extendedAPI;
	}

	public synchronized void removeExtendedAPIObject(String exObjName) {
		if (objects.containsKey(exObjName)) {
			objects.remove(exObjName);
		}
	}

	
	public void removePluginObject(TalrifenExtendedAPI pObj) {
	}

	/**
	 * @param activity
	 */
	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	protected class NativeCallbackThr extends Thread {
		private TalrifenExtendedAPI extendedAPI;
		private TalrifenExAPIVariantArray eventInfoArray;
		
        public NativeCallbackThr(TalrifenExtendedAPI extendedAPI, TalrifenExAPIVariantArray out) {
            super();
			this.extendedAPI = extendedAPI;
            this.eventInfoArray = out;
        }
        
        @Override
        public void run() {

            // Sends the native context value set from res at creation, together with the event
            // data.
            Native.SendExtendedAPIEvent(extendedAPI.getContextExtendedAPI(), eventInfoArray);
        }
    }
}
