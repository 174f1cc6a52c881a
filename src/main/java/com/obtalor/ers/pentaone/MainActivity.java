/*
 * Entry activity built on the library's updater activity. The constructor sets the bootstrap and
 * project addresses from BaseApplication's static settings and names TalrifenActivityExt as the
 * startup class. onCreate creates the resource manager and sets it up. It lets intent extras
 * replace the addresses only when their scheme, host and port match a configured server. After
 * super.onCreate it requests the Firebase instance token and stores it in BaseApplication.
 */
package com.obtalor.ers.pentaone;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.talrifen.TalrifenConfig;
import com.talrifen.TalrifenResourceManager;
import com.talrifen.TalrifenUpdatorActivity;
import com.obtalor.ers.pentaone.utils.LogUtil;

public class MainActivity extends TalrifenUpdatorActivity {

    private static final String TAG = MainActivity.class.getName();

    public MainActivity() {
        // With isProd true this is serverUrl plus start_android.json; otherwise it is serverUrl
        // plus start_android_server.json.
        String startupUrl = BaseApplication.isProd ? (BaseApplication.serverUrl + "start_android.json") : (BaseApplication.serverUrl + "start_android_server.json");
        setBootstrapURL(startupUrl);
        setProjectURL(BaseApplication.serverUrl);
        setStartupClass(TalrifenActivityExt.class);
    }

    /**
     * @description  fcm 토큰값 확인
     */
    private void logFirebaseToken(Task<InstanceIdResult> task) {
        // On failure the token is only logged, and BaseApplication keeps whatever token it already
        // had.
        if (!task.isSuccessful()) {
            LogUtil.d(TAG, "### onComplete getInstanceId failed : " + task.getException());
        } else {
            String userToken = task.getResult().getToken();
            ((BaseApplication) getApplicationContext()).setUserToken(userToken);
            LogUtil.d(TAG, "#### onComplete token: " + userToken);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before the getInstance calls below.
        TalrifenResourceManager.createInstance(this);

        TalrifenConfig.UpdatorConfig updatorConfig = TalrifenResourceManager.getInstance().getConfig().getUpdatorConfig();
        // Makes the updater dialog impossible to cancel.
        updatorConfig.setCancelable(false);

        // Direct mode is on only when isProd is false.
        TalrifenResourceManager.getInstance().setDirect(BaseApplication.isProd ? false : true);
        Intent intent = getIntent();
        if (intent != null) {
            String bootstrapURL = intent.getStringExtra("bootstrapURL");
            String projectUrl = intent.getStringExtra("projectUrl");
            // Applies the extras only when the bootstrap address is known and the project address
            // is either absent or known. For example, a bootstrap on a configured host but with a
            // different port is rejected, and the constructor values stay.
            if (bootstrapURL != null && isKnownServerUrl(bootstrapURL)
                    && (projectUrl == null || isKnownServerUrl(projectUrl))) {
                setBootstrapURL(bootstrapURL);
                if (projectUrl != null) {
                    setProjectURL(projectUrl);
                }
            }
        }

        super.onCreate(savedInstanceState);

        //토큰값 로그로 출력
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(task -> {
            logFirebaseToken(task);
        });
    }

    /**
     * @description  앱에 설정된 서버 주소인지 확인
     */
    private boolean isKnownServerUrl(String url) {
        // Compares only scheme, host and port, so any path on a configured server passes.
        // Uri.getPort returns -1 when no port is written, so an address with an explicit default
        // port does not match one without a port.
        Uri target = Uri.parse(url);
        BaseApplication application = (BaseApplication) getApplication();
        String[] bases = {BaseApplication.serverUrl, application.getDevUrl(), application.getCloudDevUrl(), application.getCloudProdUrl()};
        for (String base : bases) {
            // Null or empty entries are skipped, so an address cleared through a setter accepts
            // nothing.
            if (base == null || base.isEmpty()) {
                continue;
            }
            Uri allowed = Uri.parse(base);
            if (allowed.getScheme() != null && allowed.getScheme().equalsIgnoreCase(target.getScheme())
                    && allowed.getHost() != null && allowed.getHost().equalsIgnoreCase(target.getHost())
                    && allowed.getPort() == target.getPort()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "####onDestroy!!!");
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.d(TAG, "####onPause!!!");
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.d(TAG, "####onResume!!!");
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        LogUtil.d(TAG, "####setContentView!!!");
    }

}
