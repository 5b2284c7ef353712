package com.km.common;

import android.content.Context;
import android.media.MediaPlayer;

public class AudioClip {
	private MediaPlayer mPlayer;

	/** Loads the raw sound resource id, ready to play. */
	public AudioClip(Context context, int id) {
		// MediaPlayer.create returns an already prepared player, or null if creation fails.
		mPlayer = MediaPlayer.create(context, id);
	}
}
