// Stand-in for the Google VR SDK's VrVideoEventListener (com.google.vr:sdk-videowidget): not served on Maven
// Central, and the widget renders through native GL. The callbacks the VrVideoView stand-in reports; all do nothing here.
package com.google.vr.sdk.widgets.video;

public class VrVideoEventListener {
    public void onLoadSuccess() {
    }

    public void onLoadError(String errorMessage) {
    }

    public void onClick() {
    }

    public void onDisplayModeChanged(int newDisplayMode) {
    }

    public void onNewFrame() {
    }

    public void onCompletion() {
    }
}
