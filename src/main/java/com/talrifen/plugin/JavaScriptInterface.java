/*
 * Dispatches JSON requests from the web layer to plugin objects. exec parses the request, reads
 * its id, div and method, and routes it: "constructor" makes and initializes an object through the
 * plugin manager, "destroy" releases and unregisters it, and any other method goes through the
 * permission manager and then the plugin manager. A registered div with no matching object is
 * served directly only for "Browser", and an unregistered div only for "Update".
 */
package com.talrifen.plugin;

import android.content.Context;

import com.talrifen.deviceAPI.Browser;
import com.talrifen.permission.TalrifenPermissionManager;
import com.talrifen.util.FirstExecution;
import com.talrifen.util.Log;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class JavaScriptInterface {
    private final static String LOG_TAG = "JavaScriptInterface";

    public JavaScriptInterface() {
        super();
    }

    /**
     * A malformed request makes the JSONObject constructor throw JSONException out of exec, so no
     * routing happens.
     */
    public void exec(String request, Context context) throws JSONException, IOException {
        String div = "", id = "", method = "";

        JSONObject parameters = new JSONObject(request);

        // All three reads share one try and getString throws on a missing key, so if "id" is
        // absent, div and method stay "" even when present, and routing goes on with those empty
        // strings.
        try {
            id = parameters.getString("id");
            div = parameters.getString("div");
            method = parameters.getString("method");
        } catch (JSONException e) {
            Log.i(LOG_TAG, "div/method parsing error [" + e.toString() + "]" + e);
        }

        TalrifenPluginManager pm = TalrifenPluginManager.getInstance();
        TalrifenPermissionManager pmm = TalrifenPermissionManager.getInstance();

        // div picks the plugin type only at construction; existing objects are looked up by id
        // alone.
        if (pm.containsPlugin(div)) {
            if (method.equals("constructor")) {
                try {
                    TalrifenPlugin plugin = pm.newPluginObject(div, id);
                    // init receives the whole request object, including its id, div and method
                    // keys.
                    plugin.init(parameters);
                } catch (TalrifenPluginException e) {
                    Log.e(LOG_TAG, "Failed create PO[" + id + "@" + div + "]" + e);
                }
            } else if (method.equals("destroy")) {
                TalrifenPlugin plugin = pm.getPluginObject(id);
                if (plugin != null) {
                    // release runs before removePluginObject, so the object is still registered
                    // while it cleans up.
                    plugin.release(parameters);
                    pm.removePluginObject(id);
                } else {
                    Log.w(LOG_TAG, "Not found PO[" + id + "@" + div + "]");
                }
                Log.e(LOG_TAG, "Hash Map Destroy!!!!!!");
            } else {
                TalrifenPlugin plugin = pm.getPluginObject(id);
                if (plugin != null) {
                    try {
                        // For every ordinary method, the permission manager sees the call before
                        // the plugin manager does. It keeps its own copy for the replay after a
                        // grant, because the worker strips the queued request once it has run.
                        pmm.execute(plugin, new JSONObject(request));
                        pm.execute(plugin, method, parameters);
                    } catch (TalrifenPluginException e) {
                        e.printStackTrace();
                    }

                } else {
                    // A fresh Browser is built on each such call, so no instance is reused across
                    // requests.
                    if (div.equals("Browser")) {
                        Browser browser = new Browser(context);
                        browser.execute(method,parameters);
                    } else {
                        Log.w(LOG_TAG, "Not found PO[" + id + "@" + div + "]");
                    }
                }
            }
        } else if (div.equals("Update")) {
            if (method.equals("enableAutoUpdate")) {
                FirstExecution firstExe = new FirstExecution(context);
                firstExe.setFirstExe_enableAutoUpdate(true);
            } else {
                Log.w(LOG_TAG, "Not found PO[" + id + "@" + div + "]");
            }
        } else {
            Log.e(LOG_TAG, "NOT MATCH DIV!!!!!");
        }
    }
}
