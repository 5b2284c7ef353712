package com.km.util;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Records 16-bit mono PCM from the microphone and saves it as a WAV file.
 */
public class RecordSystem {
	/**
	 * Written into the header; PlaySystem takes its rate from its caller instead.
	 */
	static final int RATE = 8000;
	String fileLocation;
	// Recordings begun, stopped and saved; the n-th stop ends the n-th start, even one
	// whose thread has not begun yet.
	int started, saved;
	/**
	 * The recording loop reads this without the lock, so it must stay volatile.
	 */
	volatile int stopped;

	public RecordSystem(String fileLocation) {
		this.fileLocation = fileLocation;
	}

	/** Records until stopRecord is called, then writes the WAV file. */
	public void startRecord() {
		int mine;
		synchronized (this) {
			mine = started++;
		}
		try {
			int size = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
			ByteArrayOutputStream pcm = new ByteArrayOutputStream();
			byte[] buffer = new byte[size];
			recorder.startRecording();
			// A stop counted before this point ends this recording at once, leaving a header-only
			// file.
			while (stopped <= mine) {
				int read = recorder.read(buffer, 0, size);
				if (read > 0)
					pcm.write(buffer, 0, read);
			}
			recorder.stop();
			recorder.release();
			writeWav(pcm.toByteArray());
		} catch (IOException e) {
			Log.e("KM", "Could not save " + fileLocation, e);
		} finally {
			// stopRecord waits for this, even when the recorder failed.
			synchronized (this) {
				saved = mine + 1;
				notifyAll();
			}
		}
	}

	/** Ends the recording and returns once its file is written. */
	public synchronized void stopRecord() {
		stopped++;
		try {
			// wait frees the lock for the recording's finally block; an interrupt returns before
			// the file is written.
			while (saved < stopped)
				wait();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private void writeWav(byte[] data) throws IOException {
		DataOutputStream out = new DataOutputStream(new FileOutputStream(fileLocation));
		try {
			// WAV fields are little-endian and DataOutputStream writes big-endian, hence every
			// reverseBytes.
			out.writeBytes("RIFF");
			// The RIFF size leaves out its first 8 bytes: 44 - 8 = 36, plus the data.
			out.writeInt(Integer.reverseBytes(36 + data.length));
			out.writeBytes("WAVEfmt ");
			out.writeInt(Integer.reverseBytes(16));
			out.writeShort(Short.reverseBytes((short) 1)); // PCM
			out.writeShort(Short.reverseBytes((short) 1)); // mono
			out.writeInt(Integer.reverseBytes(RATE));
			out.writeInt(Integer.reverseBytes(RATE * 2)); // bytes a second
			out.writeShort(Short.reverseBytes((short) 2)); // bytes a frame
			out.writeShort(Short.reverseBytes((short) 16)); // bits a sample
			out.writeBytes("data");
			out.writeInt(Integer.reverseBytes(data.length));
			out.write(data);
		} finally {
			out.close();
		}
	}
}
