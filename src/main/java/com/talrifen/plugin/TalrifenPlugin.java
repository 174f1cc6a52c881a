/*
 * Base class for plugin objects made by the plugin manager. Each instance keeps its object id, a
 * name that defaults to its class's simple name, and the manager singleton taken at construction.
 * Subclasses implement init, execute and release, and send results back with callback, which hands
 * this object to the manager as the source. A permission grant replays a request by calling
 * execute with the request's "method" key.
 */
package com.talrifen.plugin;

import android.os.Environment;

import com.talrifen.permission.TalrifenPermissionListener;
import com.talrifen.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class TalrifenPlugin implements TalrifenIPlugin, TalrifenPermissionListener {
    private TalrifenPluginManager manager;
    private String objectId;
    private String pluginName;

    /**
     * pluginName starts as the runtime subclass's simple name, not "TalrifenPlugin", and
     * setPluginName can replace it later.
     */
    public TalrifenPlugin(String objectId) {
        this.objectId = objectId;
        manager = TalrifenPluginManager.getInstance();
        this.pluginName = this.getClass().getSimpleName();
    }

    public abstract void init(JSONObject parameters);

    public abstract void execute(String method, JSONObject parameters);

    public abstract void release(JSONObject parameters);

    protected void callback(String method, String result) {
        manager.callback(this, method, result);
    }

    /**
     * Serializes obj with toString, so both callback forms reach the manager as a string.
     */
    protected void callback(String method, JSONObject obj) {
        manager.callback(this, method, obj.toString());
    }

    protected TalrifenPluginManager getManager() {
        return manager;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getPluginName() {
        return this.pluginName;
    }

    /**
     * Default for plugins without a view; a subclass that renders one overrides it.
     */
    public boolean isView() {
        return false;
    }

    // Talrifen Permission Implementation.
    @Override
    public void onPermissionGranted(JSONObject parameters) {
        String method = null;
        try {
            method = parameters.getString("method");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        execute(method, parameters);
    }

    protected void setPluginName(String name) {
        this.pluginName = name;

    }

    /**
     * "1" and "3" give the app files dir plus "/TALRIFEN/"; "2" gives the external storage root
     * with a trailing "/". Any other value, or unmounted storage, returns "". A null
     * classification throws.
     */
    public String getEnvironmentPath(String classification) {
        String path = "";

        if (classification.equals("1") || classification.equals("3")) {
            // getFilesDir() returns a File, and concatenation uses its path string, giving for
            // example <files dir>/TALRIFEN/.
            path = manager.getActivity().getFilesDir() + "/TALRIFEN/";
            Log.d("TalrifenPlugin", "1 or 3: " + path);
        } else if (classification.equals("2")) {
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                Log.d("TalrifenPlugin", "외장 sdcard 가 마운트되지 않았습니다.    : ");
                return path;
            }

            path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
            Log.d("TalrifenPlugin", "2 : " + path);
        }
        return path;
    }

}
