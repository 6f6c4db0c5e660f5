/*
 * Runs IndicatorView as a full-screen daydream. When a brightness preference is saved, it switches
 * the screen to manual brightness for the dream and puts back the previous mode and level when the
 * dream stops.
 */
package com.zalverio.chargingdaydream;

import android.content.Context;
import android.provider.Settings;
import android.service.dreams.DreamService;
import android.util.Log;
import android.view.View;

public class MyDream extends DreamService {
	/**
	 * Preferences file shared with IndicatorView for motion, delay, images, mask and brightness.
	 */
	public static String PREFS_NAME = "CHARGING_DAYDREAM";
        public static String ACTION_PICK_IMAGE_FILE = "ACTION_PICK_IMAGE_FILE";
        public static String ACTION_PICK_COLOR = "ACTION_PICK_COLOR";
	/**
	 * Constants are saved by name under the motion key and compared as strings in IndicatorView,
	 * so renaming one makes saved settings match no motion.
	 */
	public enum Motion {
		MOTION_STATIC,
		MOTION_FROM_ZERO_TO_PERCENT,
		MOTION_FROM_ZERO_TO_PERCENT_REVERSE,
		MOTION_FLOAT_AROUND_PERCENT,
		MOTION_FLOAT_AROUND_PERCENT_REVERSE,
		MOTION_BLINK_BLOCK,
		MOTION_FROM_PERCENT_TO_FULL,
		MOTION_FROM_PERCENT_TO_FULL_REVERSE,
		MOTION_FROM_ZERO_TO_FULL,
		MOTION_FROM_ZERO_TO_FULL_REVERSE,
                MOTION_RANDOM
	};
	
        /**
         * -1 means no brightness was overridden, so onDreamingStopped leaves the settings alone.
         */
        int oldBrightness = -1;
        int oldMode = Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;
	@Override
	public void onDreamingStarted() {
		super.onDreamingStarted();
		int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
		this.getWindow().getDecorView().setSystemUiVisibility(uiOptions);
		// The view registers its receiver and starts its animation thread once attached to the
		// window.
		setContentView(new IndicatorView(getApplicationContext()));
            // Set brightness if configured (stored as 0..100, scaled to 0..250).
		int br = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt("brightness",-1);
		if (br != -1) {
                    Log.d("TAG", "Set brightness to " + br);
                    // Get current settings for restore
                    oldMode = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                    // If the current level cannot be read, the new level is saved as the old one;
                    // for example br 40 is written as 100 and br 100 as 250.
                    oldBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, (int)(br * 2.5f));
                    // Set brightness manually
	            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                    Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, (int)(br * 2.5f));
                }
	}

        @Override
        public void onDreamingStopped() {
            super.onDreamingStopped();
            if (oldBrightness != -1) {
                Log.d("TAG", "Restore brightness to " + oldBrightness);
                // Restore old brightness and mode
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, oldMode);
                // The mode is restored before the level, the same order used when overriding them.
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, oldBrightness);
            }
        }
}
