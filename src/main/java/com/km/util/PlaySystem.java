package com.km.util;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Plays the samples of a 16-bit mono WAV file through the speaker.
 */
public class PlaySystem {
	/**
	 * Canonical WAV header size, as RecordSystem writes it; the header's fields are never read.
	 */
	static final int HEADER = 44;
	String fileLocation;

	public PlaySystem(String fileLocation) {
		this.fileLocation = fileLocation;
	}

	/** Plays the file at sampleRate Hz and returns once it is played. */
	public void startPlay(int sampleRate) {
		File file = new File(fileLocation);
		try {
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			// Everything after the header counts as samples, so the file must be at least HEADER
			// bytes long.
			byte[] samples = new byte[(int) file.length() - HEADER];
			try {
				in.skipBytes(HEADER);
				in.readFully(samples);
			} finally {
				in.close();
			}
			int size = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
			AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
			// The voice lasts its sample count over the rate: wait that out, not the playback head.
			long end = System.currentTimeMillis() + samples.length / 2 * 1000L / sampleRate;
			track.play();
			// A stream-mode write blocks until all bytes are queued, which is why end is fixed
			// before play.
			track.write(samples, 0, samples.length);
			// 16000 bytes at 5500 Hz is 8000 samples, so 1454 ms; zero once the write has outrun
			// it.
			Thread.sleep(Math.max(0, end - System.currentTimeMillis()));
			track.stop();
			track.release();
		} catch (IOException | InterruptedException e) {
			Log.e("KM", "Could not play " + fileLocation, e);
		}
	}
}
