/*
 * Persists first-run, engine-update, update-type, auto-update and runtime-permission flags in a
 * private SharedPreferences file, one key each. Getters fall back to defaults when a key is unset:
 * true for isFirstExe, "update" for the update type and false for the rest. Every setter commits
 * synchronously, so the value is stored when it returns.
 */
package com.talrifen.util;

import android.content.Context;
import android.content.SharedPreferences;

public class FirstExecution {
    private static final String NAME    = "com.talrifen.exe";
    private static final String KEY     = "com.talrifen.exe.key";
    private static final String UPDATE_ENGINE_KEY = "updateRuntimeEngine.key";
    private static final String UPDATED_ENGINE_KEY = "updatedRuntimeEngine.key";
    private static final String PERM_KEY = "updateRuntimePerm.key";
    private static final String PERMR_KEY = "retryRuntimePerm.key";
    private static final String UPDATE_KEY = "updateType.key";
    private static final String ENABLE_KEY = "enableautoUpdate.key";

    /**
     * These fields are static, so constructing any instance rebinds every instance to that
     * context's preferences, and no method may run before one has been constructed.
     */
    static SharedPreferences pref;
    static SharedPreferences.Editor edit;

    public FirstExecution(Context context){
        pref = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        edit = pref.edit();
    }

    public boolean getFirstExe_updateEngine() {
        return pref.getBoolean(UPDATE_ENGINE_KEY, false);
    };

    public String getFirstExe_updateType() {
        return pref.getString(UPDATE_KEY, "update");
    };

    public boolean isFirstExe_enableAutoUpdate() {
        return pref.getBoolean(ENABLE_KEY, false);
    };

    public boolean isFirstExe() {
        return pref.getBoolean(KEY, true);
    }

    public boolean isFirstExe_updatedEngine() {
        return pref.getBoolean(UPDATED_ENGINE_KEY, false);
    }

    public boolean isRuntimePermKey() {
        return pref.getBoolean(PERM_KEY, false);
    }

    public boolean isRuntimePermRetryKey() {
        return pref.getBoolean(PERMR_KEY, false);
    }

    /**
     * Removes every key, so afterwards isFirstExe is true again and every other getter returns its
     * default.
     */
    public void reset() {
        edit.clear();
        edit.commit();
    }

    public void reset_enableAutoUpdate() {
        edit.putBoolean(ENABLE_KEY, false);
        edit.commit();
    };

    public void setFirstExe(boolean value) {
        edit.putBoolean(KEY, value);
        edit.commit();
    }

    public void setFirstExe_enableAutoUpdate(boolean value) {
        edit.putBoolean(ENABLE_KEY, value);
        edit.commit();
    };

    public void setFirstExe_updateEngine(boolean value) {
        edit.putBoolean(UPDATE_ENGINE_KEY, value);
        edit.commit();
    };

    public void setFirstExe_updateType(String value) {
        edit.putString(UPDATE_KEY, value);
        edit.commit();
    };

    public void setFirstExe_updatedEngine(boolean value) {
        edit.putBoolean(UPDATED_ENGINE_KEY, value);
        edit.commit();
    };
    
    public void setRuntimePermKey(boolean value) {
        edit.putBoolean(PERM_KEY, value);
        edit.commit();
    };
    
    public void setRuntimePermRetryKey(boolean value) {
        edit.putBoolean(PERMR_KEY, value);
        edit.commit();
    };
}
