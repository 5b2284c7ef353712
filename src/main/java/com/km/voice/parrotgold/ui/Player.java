package com.km.voice.parrotgold.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.km.common.AudioClip;
import com.km.util.PlaySystem;
import com.km.util.RecordSystem;
import com.km.voice.parrotgold.R;

import java.io.File;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class Player extends Activity {
	private static final String TAG = "KM";
	private PowerManager.WakeLock mWakeLock;
	PlaySystem ps;
	RecordSystem rs;
	ImageView bottomImgView;
	Button playButton;
	
		
	int[] bottomAni = new int[] {
		R.drawable.parrot0, R.drawable.parrot1, R.drawable.parrot2,
		R.drawable.parrot3, R.drawable.parrot4, R.drawable.parrot5, 
		R.drawable.parrot6
	};
  
	
	int currentBottom = 0;
	
	public static boolean parrotActive = false;
	
	int times = 0; // number of completed animation cycles
	boolean recording = false;
	
	Timer timing,     // timer that advances the animation frames
	      soundPoler;
	
	Handler handler = null; //handler used to signal redraw
	String fileLocation = null;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player);
		
		bottomImgView = findViewById(R.id.bottomRightView);
		
		bottomImgView.setImageBitmap(BitmapFactory.decodeResource(getResources(), bottomAni[currentBottom]));
		
		
		bottomImgView.invalidate();
		
		// recording is stored on external storage as parrottalk.wav
		fileLocation = Environment.getExternalStorageDirectory().getAbsolutePath() + "/parrottalk.wav";
		
		rs = new RecordSystem(fileLocation);
		ps = new PlaySystem(fileLocation);
		
		try {
			File temp = new File(fileLocation);
			playButton = findViewById(R.id.btnPlay);
			// Play stays disabled until a recording file exists; onRecord enables it once a
			// recording stops.
			if(!temp.exists()) {
				playButton.setEnabled(false);
			}
			
			AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			// Raises music playback to the maximum volume without showing the volume UI.
			am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
		} catch (Throwable t) {
	}
		
		// used to signal the animation
		handler = new Handler() {
			@Override
			public void handleMessage (Message msg) {
				// Messages may still arrive while the flag is off, so redraw only while it is set.
				if (parrotActive) {
					bottomImgView.setImageBitmap(BitmapFactory.decodeResource(getResources(), bottomAni[currentBottom]));
					bottomImgView.invalidate();
					
				}
			}
		};
		
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Talking Gold Parrot");
	}
	
	// allows sub classes to use this
	protected AudioClip getAudioClip(int id) {
		return new AudioClip(this, id);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// A new Timer is made on every start because onStop cancels the old one, and a cancelled
		// Timer cannot schedule again.
		timing = new Timer();
		// Fires immediately and then every 200 ms, so a full seven-frame cycle takes 1.4 seconds.
		timing.schedule(new Updater(), new Date(), 200);
		
		// keep the screen on while the activity is visible
        if (!mWakeLock.isHeld()) 
               mWakeLock.acquire();
		
	}
	
	@Override
	public void onStop() {
		super.onStop();
				
		// The lock is only released when held, matching the guarded acquire in onStart.
		if (mWakeLock.isHeld())
			mWakeLock.release();
		
		try {
			timing.cancel();
		} catch (Throwable t) {
		}
		
		
		// soundPoler is never assigned here, so it may be null at this point; the catch absorbs
		// that.
		try {
			soundPoler.cancel();
		} catch (Throwable t) {
		}
				
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// a recording still running when the screen goes is stopped and saved
		if (recording)
			rs.stopRecord();
	}
	
	public void onRecord(View v) {
		Button btnRecord = (Button) v;
		
		if (recording) {
			recording = false;
			btnRecord.setText("Record");
			rs.stopRecord();
			playButton.setEnabled(true);
			Log.e(TAG, "Stopped Recording");
		} else {
			recording = true;  
			btnRecord.setText("Stop");
			// startRecord runs on its own thread so the UI thread is not blocked while recording.
			Thread thread = new Thread (new Runnable() {
			    public void run() {
			    	rs.startRecord();
			    }
			  });
			thread.start();
			Log.e(TAG, "Started Recording");
		}
		
	}
	
	public void onMore(View v) {
		startActivity(new Intent(this, Animals.class));
		
	}
	
	
	public void onPlay(View v) {
		Thread thread = new Thread (new Runnable() {
		    public void run() {
		    	parrotActive = true;
		    	ps.startPlay(5500);
		    	parrotActive = false;
		    }
		  });
		thread.start();
		Log.e(TAG, "Started Playing");
	}
	
	/**
	 * Advances the animation frame and counts completed cycles.
	 */
	private class Updater extends TimerTask {
		public void run() {
			if (parrotActive) {
				
				int next = currentBottom + 1;
				
				// Wraps after the last of the seven frames before it is stored, so currentBottom,
				// read by the handler, stays in 0..6 and each wrap counts one completed cycle.
				if (next == bottomAni.length) {
					next = 0;
					times = times + 1;
				}
				currentBottom = next;
				
				// Frames advance on the timer thread, but the bitmap is swapped in the handler on
				// the thread that created it, since views may only be touched from that thread.
				handler.sendMessage(handler.obtainMessage());
			}
			
		}
	}
	
	

}
