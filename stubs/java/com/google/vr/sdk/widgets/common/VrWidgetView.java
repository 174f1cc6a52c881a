// Stand-in for the Google VR SDK's VrWidgetView (com.google.vr:sdk-common): not served on Maven Central, and it
// renders through native GL. This one keeps the button and display-mode settings as state; nothing is rendered.
package com.google.vr.sdk.widgets.common;

import android.content.Context;
import android.widget.FrameLayout;

public abstract class VrWidgetView extends FrameLayout {

    public static class DisplayMode {
        public static final int EMBEDDED = 1;
        public static final int FULLSCREEN_MONO = 2;
        public static final int FULLSCREEN_STEREO = 3;
    }

    private int displayMode = DisplayMode.EMBEDDED;
    private boolean fullscreenButtonEnabled = true;
    private boolean stereoModeButtonEnabled = true;
    private boolean infoButtonEnabled = true;
    private boolean touchTrackingEnabled = true;
    private boolean transitionViewEnabled = true;

    public VrWidgetView(Context context) {
        super(context);
    }

    public void setDisplayMode(int mode) {
        displayMode = mode;
    }

    public void setFullscreenButtonEnabled(boolean enabled) {
        fullscreenButtonEnabled = enabled;
    }

    public void setStereoModeButtonEnabled(boolean enabled) {
        stereoModeButtonEnabled = enabled;
    }

    public void setInfoButtonEnabled(boolean enabled) {
        infoButtonEnabled = enabled;
    }

    public void setTouchTrackingEnabled(boolean enabled) {
        touchTrackingEnabled = enabled;
    }

    public void setTransitionViewEnabled(boolean enabled) {
        transitionViewEnabled = enabled;
    }
}
