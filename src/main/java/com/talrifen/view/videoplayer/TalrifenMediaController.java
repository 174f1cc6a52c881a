package com.talrifen.view.videoplayer;

import android.content.Context;
import android.widget.MediaController;

/**
 * Playback controls of the video plugin.
 */
public class TalrifenMediaController extends MediaController {

	public TalrifenMediaController(Context context) {
		super(context);
	}
}
