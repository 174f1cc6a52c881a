// Stand-in for the Google VR SDK's VrVideoView (com.google.vr:sdk-videowidget): not served on Maven Central, and it
// renders through native GL. This one plays the video with android.media.MediaPlayer and reports to its listener;
// there is no 360-degree rendering.
package com.google.vr.sdk.widgets.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;

import com.google.vr.sdk.widgets.common.VrWidgetView;

import java.io.IOException;

public class VrVideoView extends VrWidgetView {

    public static class Options {
        public static final int TYPE_MONO = 1;

        public int inputType = TYPE_MONO;
    }

    private VrVideoEventListener eventListener = new VrVideoEventListener();
    private MediaPlayer player;
    private boolean prepared;

    public VrVideoView(Context context) {
        super(context);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                eventListener.onClick();
            }
        });
    }

    public void setEventListener(VrVideoEventListener listener) {
        eventListener = listener != null ? listener : new VrVideoEventListener();
    }

    /** Prepares the video; playback starts once it is loaded, then onLoadSuccess, or onLoadError on failure. */
    public void loadVideo(Uri uri, Options options) throws IOException {
        releasePlayer();
        final MediaPlayer mediaPlayer = new MediaPlayer();
        player = mediaPlayer;
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (mp != player) {
                    return;
                }
                prepared = true;
                mp.start();
                eventListener.onLoadSuccess();
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (mp == player) {
                    releasePlayer();
                    eventListener.onLoadError("MediaPlayer error " + what + " (" + extra + ")");
                }
                return true;
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mp == player) {
                    eventListener.onCompletion();
                }
            }
        });
        try {
            mediaPlayer.setDataSource(getContext(), uri);
        } catch (IOException e) {
            releasePlayer();
            throw e;
        }
        mediaPlayer.prepareAsync();
    }

    public void playVideo() {
        if (prepared) {
            player.start();
        }
    }

    public void pauseVideo() {
        if (prepared && player.isPlaying()) {
            player.pause();
        }
    }

    /** Nothing is rendered, so pausing the rendering pauses the video. */
    public void pauseRendering() {
        pauseVideo();
    }

    public void shutdown() {
        releasePlayer();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }
}
