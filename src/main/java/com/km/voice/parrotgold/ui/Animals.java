/*
 * Shows the animals layout as its content view when the activity is created, and does nothing
 * else.
 */
package com.km.voice.parrotgold.ui;

import android.app.Activity;
import android.os.Bundle;

import com.km.voice.parrotgold.R;

public class Animals extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.animals);
	}
}
