/*
 * Drives the Player activity under Robolectric and checks it through shadows: launch state,
 * microphone recording into a WAV file, playback of that file, the move to Animals, and raw sound
 * clips for subclasses. Every test except the last starts the activity through launch. The tests
 * share one file, recording, on external storage. The record test writes it, the play test builds
 * its own copy first, and the first test creates it before relaunching. Audio is faked by feeding
 * constant bytes to ShadowAudioRecord and by capturing the bytes written to any ShadowAudioTrack.
 */
package com.km.voice.parrotgold.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.km.voice.parrotgold.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	/**
	 * An empty subclass, so the last test can build a Player subtype and call getAudioClip on it.
	 */
	static class Singer extends Player {
	}

	File recording = new File(Environment.getExternalStorageDirectory(), "parrottalk.wav");

	/**
	 * Asserts that the package's launch intent resolves to Player before building it; setup takes
	 * the activity through create, start and resume.
	 */
	ActivityController<Player> launch() {
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(Player.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(Player.class, intent).setup();
	}

	/**
	 * Returns the drawable resource id that the bitmap in bottomRightView was decoded from, so
	 * frames compare directly with R.drawable ids.
	 */
	static int frame(Player player) {
		ImageView view = player.findViewById(R.id.bottomRightView);
		return shadowOf(((BitmapDrawable) view.getDrawable()).getBitmap()).getCreatedFromResId();
	}

	@Test
	public void startShowsFirstFrameDisablesPlayAndHoldsWakeLockWhileVisible() throws Exception {
		ActivityController<Player> controller = launch();
		Player player = controller.get();
		assertEquals(R.drawable.parrot0, frame(player));
		assertFalse(player.findViewById(R.id.btnPlay).isEnabled());
		AudioManager am = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
		assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), am.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// Once stopped, the wake lock must be released and the timer cancelled, which is why
		// scheduling on it throws IllegalStateException.
		controller.stop();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertThrows(IllegalStateException.class, () -> player.timing.schedule(new TimerTask() {
			public void run() {
			}
		}, 0));

		// Creating the file before a second launch shows that Play is enabled when a recording
		// already exists.
		recording.createNewFile();
		assertTrue(launch().get().findViewById(R.id.btnPlay).isEnabled());
	}

	@Test
	public void recordSavesMicrophoneSamplesAsWav() throws Exception {
		CountDownLatch heard = new CountDownLatch(1);
		// Every read fills the buffer with 7s and opens the latch, so the test knows the recorder
		// loop is running before it clicks Stop.
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				Arrays.fill(data, offset, offset + size, (byte) 7);
				heard.countDown();
				return size;
			}
		});
		ActivityController<Player> controller = launch();
		Player player = controller.get();
		Button record = player.findViewById(R.id.btnRecord);
		record.performClick();
		assertEquals("Stop", record.getText().toString());
		// Without this wait the stop could land before any read, leaving a header-only file and
		// failing the wav.length > 44 check.
		assertTrue(heard.await(5, TimeUnit.SECONDS));
		record.performClick();
		assertEquals("Record", record.getText().toString());
		assertTrue(player.findViewById(R.id.btnPlay).isEnabled());

		byte[] wav = Files.readAllBytes(recording.toPath());
		assertEquals("RIFF", new String(wav, 0, 4));
		assertEquals("WAVEfmt ", new String(wav, 8, 8));
		// Offset 40 holds the little-endian data-chunk length, which must equal the bytes after
		// the 44-byte header.
		assertEquals(wav.length - 44, ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN).getInt(40));
		assertTrue(wav.length > 44);
		for (int i = 44; i < wav.length; i++)
			assertEquals(7, wav[i]);

		// A third click starts a new recording; tearing down the activity must stop and save it,
		// so the file deleted just before reappears.
		record.performClick();
		recording.delete();
		controller.pause().stop().destroy();
		assertTrue(recording.exists());
	}

	@Test
	public void playSendsSamplesAtGivenRateWhileParrotAnimates() throws Exception {
		// 8000 16-bit samples make a 16000-byte data chunk, behind a header that declares 8000 Hz.
		ByteBuffer wav = ByteBuffer.allocate(44 + 16000).order(ByteOrder.LITTLE_ENDIAN);
		wav.put("RIFF".getBytes()).putInt(36 + 16000).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
				.putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
				.put("data".getBytes()).putInt(16000);
		for (int i = 0; i < 8000; i++)
			wav.putShort((short) i);
		Files.write(recording.toPath(), wav.array());
		ByteArrayOutputStream played = new ByteArrayOutputStream();
		Set<Integer> rates = new HashSet<>();
		// The listener may be called off the test thread, so every access to played and rates is
		// synchronized.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			synchronized (played) {
				played.write(data, 0, data.length);
				rates.add(format.getSampleRate());
			}
		});
		Player player = launch().get();
		long start = System.currentTimeMillis();
		player.findViewById(R.id.btnPlay).performClick();
		Set<Integer> frames = new HashSet<>();
		while (played.size() < 16000 && System.currentTimeMillis() - start < 5000)
			Thread.sleep(10);
		// Idles the main looper so timer-posted frame changes run, collecting each frame shown
		// until parrotActive drops.
		while (Player.parrotActive && System.currentTimeMillis() - start < 5000) {
			shadowOf(Looper.getMainLooper()).idle();
			frames.add(frame(player));
			Thread.sleep(50);
		}
		long took = System.currentTimeMillis() - start;
		// Playback runs at 5500 Hz, not the header's 8000: 8000 samples * 1000 / 5500 ≈ 1454 ms,
		// hence the 1400 ms lower bound.
		assertTrue("played for " + took + " ms", took >= 1400 && took < 3000);
		assertTrue("frames " + frames, frames.size() >= 5);
		synchronized (played) {
			assertEquals(Set.of(5500), rates);
			// Only the bytes after the 44-byte header reach the track, unchanged and in order.
			assertArrayEquals(Arrays.copyOfRange(wav.array(), 44, 16044), played.toByteArray());
		}
		// Once playback ends, the frame must stop changing, so two reads 500 ms apart must match.
		shadowOf(Looper.getMainLooper()).idle();
		int rest = frame(player);
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(rest, frame(player));
	}

	@Test
	public void moreOpensAnimals() {
		Player player = launch().get();
		ArrayList<View> more = new ArrayList<>();
		// Finds the button by its visible text "More" rather than by id.
		player.getWindow().getDecorView().findViewsWithText(more, "More", View.FIND_VIEWS_WITH_TEXT);
		more.get(0).performClick();
		Intent next = shadowOf(player).getNextStartedActivity();
		assertEquals(Animals.class.getName(), next.getComponent().getClassName());
		Animals animals = Robolectric.buildActivity(Animals.class, next).setup().get();
		assertTrue(((ViewGroup) animals.findViewById(android.R.id.content)).getChildAt(0) instanceof FrameLayout);
	}

	@Test
	public void subclassGetsClipOfItsRawSound() {
		List<ShadowMediaPlayer> made = new ArrayList<>();
		// The listener keeps each ShadowMediaPlayer created; addMediaInfo registers the raw
		// resource URI with a 500 ms duration and no preparation delay, so create can prepare it.
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> made.add(shadow));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.km.voice.parrotgold/" + R.raw.dance),
				new ShadowMediaPlayer.MediaInfo(500, 0));
		Singer singer = Robolectric.buildActivity(Singer.class).create().get();
		assertNotNull(singer.getAudioClip(R.raw.dance));
		// Assumes the clip's player is the first MediaPlayer created after the listener was set.
		assertEquals(R.raw.dance, made.get(0).getSourceResId());
		assertEquals(ShadowMediaPlayer.State.PREPARED, made.get(0).getState());
	}
}
