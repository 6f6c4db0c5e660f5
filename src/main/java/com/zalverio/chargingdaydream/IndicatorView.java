/*
 * Draws a battery-level indicator by filling the view with a bitmap that ImageFPCDDProcessor
 * builds for the current drawPercent. A sticky battery broadcast updates percent on the main
 * thread. A background thread started on attach turns percent into a sequence of drawPercent
 * values, following the saved motion and delay, and asks for a redraw after each one. onDraw
 * builds the processor lazily from the saved image, color and mask settings and rebuilds it after
 * a size change. Detaching unregisters the receiver, stops the thread and recycles the processor.
 */
package com.zalverio.chargingdaydream;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.View;

import java.util.Random;

public class IndicatorView extends View {
    /**
     * Last battery level from the broadcast's level extra, 0 until the first broadcast; the
     * animation thread uses it as the bounds of its sweeps.
     */
    int percent =0;
    /**
     * Value actually rendered by onDraw; written by the animation thread and read on the UI
     * thread.
     */
    int drawPercent = 0;
    /**
     * Non-null while an animation thread runs; cleared on detach so the next attach starts a fresh
     * one.
     */
    Thread actionThread = null;
    String TAG = "ChargingDaydream";
	/**
	 * Built lazily in onDraw and dropped on resize or detach, so it is recreated with the current
	 * view size and settings.
	 */
	ImageFPCDDProcessor imageFPCDDProcessor = null;
	Paint paint = null;

    private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context ctxt, Intent intent) {
            	percent = intent.getIntExtra("level", 0);
            	Log.d(TAG, "percent = " + percent);
            	// Runs on the main thread, so invalidate is used directly; the redraw still shows
            	// drawPercent, which the animation thread derives from the new percent on its next
            	// step.
            	IndicatorView.this.invalidate();
            }
    };

    public IndicatorView(Context context) {
        super(context);
    }
    
    @Override
    protected void onAttachedToWindow() {
    	super.onAttachedToWindow();
        // ACTION_BATTERY_CHANGED is sticky, so the last known level arrives right after
        // registering. Registered on every attach, as onDetachedFromWindow unregisters it.
        getContext().registerReceiver(mBatInfoReceiver, 
            new IntentFilter
            	(Intent.ACTION_BATTERY_CHANGED));
    	// Settings are read once when the thread starts, so a changed motion or delay applies only
    	// after the view is detached and attached again.
    	if (actionThread == null) {
    		actionThread = new Thread(new Runnable() {
    			
    			@Override
    			public void run() {
    				try {
						// The motion is stored as the enum constant's name and compared as a
						// string below; an unknown value matches no branch and the thread ends
						// without animating.
						String lastMotion = getContext().getSharedPreferences(MyDream.PREFS_NAME, Context.MODE_PRIVATE).getString("motion", MyDream.Motion.MOTION_STATIC.toString());
						// With the default 200 ms, delta is 200/50 = 4, so a 0 to 100 sweep takes
						// 26 frames, about 5.2 s; 2000 ms would give 40, capped to 20.
						int delay = getContext().getSharedPreferences(MyDream.PREFS_NAME, Context.MODE_PRIVATE).getInt("delay", 200);
						// Each frame changes at most n units, with n between 1, 20 :
						int delta = Math.max(1, Math.min(20, delay / 50));
						
	    				if (lastMotion.equals(MyDream.Motion.MOTION_STATIC.toString())) {
	    					// Interrupting the thread makes sleep throw InterruptedException,
	    					// which the outer catch absorbs, so the loop and thread end there.
	    					while (!actionThread.isInterrupted()) {
	    						drawPercent = percent;
	    						IndicatorView.this.postInvalidate();
	    						Thread.sleep(1000);
	    					}
	    				} else if (lastMotion.equals(MyDream.Motion.MOTION_FROM_ZERO_TO_FULL.toString())) { //0 -> 100
	    					while (!actionThread.isInterrupted()) {
	    						// With delta 4 the values are 0, 4, ..., 100; if delta does not
	    						// divide 100, e.g. 6, the last frame is 96 and 100 is never shown.
	    						for (int i = 0; i <= 100; i += delta) {
	        						drawPercent = i;
	        						IndicatorView.this.postInvalidate();
	        						Thread.sleep(delay);
	        					}
	    					}
	    				} else if (lastMotion.equals(MyDream.Motion.MOTION_FROM_PERCENT_TO_FULL.toString())) { //percent -> 100
	    					while (!actionThread.isInterrupted()) {
	    						// The start is read once per sweep while the end is fixed at 100;
	    						// a percent of 100 gives a single frame.
	    						for (int i = percent; i <= 100; i += delta) {
	        						drawPercent = i;
	        						IndicatorView.this.postInvalidate();
	        						Thread.sleep(delay);
	        					}
	    					}
	    				} else if (lastMotion.equals(MyDream.Motion.MOTION_FROM_ZERO_TO_PERCENT.toString())) { //0 -> percent
	    					while (!actionThread.isInterrupted()) {
	    						// The bound percent is re-read on every step, so a level change
	    						// during a sweep moves its end point.
	    						for (int i = 0; i <= percent; i += delta) {
	        						drawPercent = i;
	        						IndicatorView.this.postInvalidate();
	        						Thread.sleep(delay);
	        					}
	    					}
	    				} else if (lastMotion.equals(MyDream.Motion.MOTION_FLOAT_AROUND_PERCENT.toString())) { //percent +- 5
	    					while (!actionThread.isInterrupted()) {
	    						// Steps at half the usual step inside a window of five units
	    						// either side, clipped to 0..100: percent 50 and delta 4 give 45,
	    						// 47, ..., 55, then the sweep jumps back to 45.
	    						for (int i = Math.max(percent - 5, 0); i <= Math.min(percent + 5, 100); i += Math.max(1, delta/2)) {
	        						drawPercent = i;
	        						IndicatorView.this.postInvalidate();
	        						Thread.sleep(delay);
	        					}
	    					}
	    				} else if (lastMotion.equals(MyDream.Motion.MOTION_FLOAT_AROUND_PERCENT_REVERSE.toString())) { //percent-5 / percent+5 / percent-5
	    					while (!actionThread.isInterrupted()) {
	    						for (int i = Math.max(percent - 5, 0); i <= Math.min(percent + 5, 100); i += Math.max(1, delta/2)) {
	        						drawPercent = i;
	        						IndicatorView.this.postInvalidate();
	        						Thread.sleep(delay);
	        					}
	    						// The downward pass stops above the lower end, so the next upward
	    						// pass starts there without repeating it, while the top value is
	    						// shown twice at the turn.
	    						for (int i = Math.min(percent + 5, 100); i > Math.max(percent - 5, 0); i -= Math.max(1, delta/2)) {
	        						drawPercent = i;
	        						IndicatorView.this.postInvalidate();
	        						Thread.sleep(delay);
	        					}
	    					}
	    				} else if (lastMotion.equals(MyDream.Motion.MOTION_FROM_ZERO_TO_FULL_REVERSE.toString())) { //0/100/0
	    					while (!actionThread.isInterrupted()) {
	    						for (int i = 0; i <= 100; i += delta) {
	        						drawPercent = i;
	        						IndicatorView.this.postInvalidate();
	        						Thread.sleep(delay);
	        					}
	    						// When delta divides 100, both passes include 100 and 0, so each
	    						// end appears in two consecutive frames at the turns.
	    						for (int i = 100; i >= 0; i -= delta) {
	        						drawPercent = i;
	        						IndicatorView.this.postInvalidate();
	        						Thread.sleep(delay);
	        					}
	    					}
	    				} else if (lastMotion.equals(MyDream.Motion.MOTION_FROM_PERCENT_TO_FULL_REVERSE.toString())) { //percent/100/percent
	    					while (!actionThread.isInterrupted()) {
	    						for (int i = percent; i <= 100; i += delta) {
	        						drawPercent = i;
	        						IndicatorView.this.postInvalidate();
	        						Thread.sleep(delay);
	        					}
	    						// percent is read again here, so the descent may end at a
	    						// different level than the ascent started from.
	    						for (int i = 100; i >= percent; i -= delta) {
	        						drawPercent = i;
	        						IndicatorView.this.postInvalidate();
	        						Thread.sleep(delay);
	        					}
	    					}
	    				} else if (lastMotion.equals(MyDream.Motion.MOTION_FROM_ZERO_TO_PERCENT_REVERSE.toString())) { // 0/percent/0
	    					while (!actionThread.isInterrupted()) {
	    						for (int i = 0; i <= percent; i += delta) {
	        						drawPercent = i;
	        						IndicatorView.this.postInvalidate();
	        						Thread.sleep(delay);
	        					}
	    						for (int i = percent; i >= 0; i -= delta) {
	        						drawPercent = i;
	        						IndicatorView.this.postInvalidate();
	        						Thread.sleep(delay);
	        					}
							}
	    				} else if (lastMotion.equals(MyDream.Motion.MOTION_RANDOM.toString())) { // random
	    					while (!actionThread.isInterrupted()) {
	    						// nextInt(101) yields any value from 0 to 100 inclusive,
	    						// independently each frame.
	    						Random rng = new Random();
	    						drawPercent = rng.nextInt(101);
	        					IndicatorView.this.postInvalidate();
    							Thread.sleep(delay);
	    					}
	    				} else if (lastMotion.equals(MyDream.Motion.MOTION_BLINK_BLOCK.toString())) { // Show percent, sleep delay*6, show percent+10, sleep delay*2
	    					while (!actionThread.isInterrupted()) {
	    						// With the default 200 ms this shows the level for 1.2 s and a
	    						// level ten units higher for 0.4 s; at 95 the high frame is
	    						// clipped to 100.
	    						drawPercent = percent;
	        					IndicatorView.this.postInvalidate();
    							Thread.sleep(delay * 6);
    							drawPercent = Math.min(percent + 10, 100);
	        					IndicatorView.this.postInvalidate();
    							Thread.sleep(delay * 2);
							}
	    				}
					} catch (Exception e) {
						e.printStackTrace();
					}
    			}
    		});
    		actionThread.start();
    	}
    	
    }
    
    @Override
    protected void onDetachedFromWindow() {
    	super.onDetachedFromWindow();
    	try {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered, so that failure is ignored.
			getContext().unregisterReceiver(mBatInfoReceiver);
		} catch (Exception e) {}
    	if (actionThread != null) {
    		// Interrupting wakes the sleeping thread, which then exits; nulling the field lets
    		// onAttachedToWindow start a new one.
    		actionThread.interrupt();
    		actionThread = null;
    	}
    	// Releases the processor's bitmaps; the next onDraw builds a new processor.
    	if (imageFPCDDProcessor != null) imageFPCDDProcessor.recycle();
    	imageFPCDDProcessor = null;
    }

    @Override 
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
	    super.onSizeChanged(w, h, oldw, oldh);
		
        // Reset FPCDD processor
        if (imageFPCDDProcessor != null) imageFPCDDProcessor.recycle(); // Save memory by recycling old bitmaps.
        imageFPCDDProcessor = null;
         
        // Redraw so onDraw rebuilds the processor at the new width and height.
        postInvalidate();
	}
	
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        try {
        // The paint is also used by both error branches below to measure and draw text.
        if (paint == null) {
        	paint = new Paint();
        	paint.setTextSize(30);
        	paint.setColor(Color.WHITE);
        }
        if (imageFPCDDProcessor == null) {
        	try {
	        	imageFPCDDProcessor = new ImageFPCDDProcessor();
	        	imageFPCDDProcessor.setSize(getWidth(), getHeight());
	        	SharedPreferences prefs = getContext().getSharedPreferences(MyDream.PREFS_NAME, Context.MODE_PRIVATE);
	        	String img1_mode = prefs.getString("img1_mode", "color");
	        	// Each of the two layers is either an image file, defaulting to the app's files
	        	// directory, or a hex color; any other mode falls back to black.
	        	if (img1_mode.equals("image")) {
	        		String file = prefs.getString("img1_file",getContext().getFilesDir()+"/img1.png");
	        		imageFPCDDProcessor.setImage1(file);
	        	} else if (img1_mode.equals("color")) {
	        		String color = prefs.getString("img1_color","#000000");
	        		imageFPCDDProcessor.setColor1(color);
	        	} else {
	        		imageFPCDDProcessor.setColor1("#000000");
	        	}
	        	
	        	String img2_mode = prefs.getString("img2_mode", "color");
	        	if (img2_mode.equals("image")) {
	        		String file = prefs.getString("img2_file",getContext().getFilesDir()+"/img2.png");
	        		imageFPCDDProcessor.setImage2(file);
	        	} else if (img2_mode.equals("color")) {
	        		String color = prefs.getString("img2_color","#000000");
	        		imageFPCDDProcessor.setColor2(color);
	        	} else {
	        		imageFPCDDProcessor.setColor2("#000000");
	        	}
	        	
	        	// The mask is always loaded from a file, defaulting to mask.png in the files
	        	// directory.
	        	String mask_file = prefs.getString("mask_file",getContext().getFilesDir()+"/mask.png");
	        	imageFPCDDProcessor.setMask(mask_file);
        	} catch (Exception | Error e) {
        		// A failure here leaves a partly configured processor in place; if process then
        		// throws, the outer catch shows the error text.
        		e.printStackTrace();
        		Log.d(TAG, "Error initializing FPCDD processor: " + e.toString());
        	}
        }
        // The animation thread can change drawPercent at any moment; this draw uses the value read
        // here.
        imageFPCDDProcessor.setPercent(drawPercent);
        // The bitmap is drawn at the top-left corner, sized to the view by setSize above.
        canvas.drawBitmap(imageFPCDDProcessor.process(), 0, 0, paint);
       
        } catch (OutOfMemoryError e) {
        	// Replaces the picture with a centred notice and stops the animation thread so it
        	// requests no further redraws.
        	canvas.drawColor(Color.BLACK);//Clears bg
        	String errorMsg = "No enough memory.";
    	    float y = getHeight() / 2;//More or less
    	    float x = (getWidth() - paint.measureText(errorMsg)) / 2;
    	    canvas.drawText(errorMsg, x, y, paint);
        	actionThread.interrupt();
        } catch (Exception | Error e) {
        	e.printStackTrace();
    		Log.d(TAG, "Error drawing image: " + e.toString());
        	canvas.drawColor(Color.BLACK);//Clears bg
        	// drawText does not break lines, so the message is split on newlines and each line
        	// drawn separately below.
        	String errorMsg = "Error: \n" + e.getMessage() + "\n" + getResources().getString(R.string.text_goToSettingsAndApply);
    	    float y = getHeight() / 2;//More or less
    	    // Calc x position from linebreaks:
    	    float x = 0;
    	    for (String line : errorMsg.split("\n")) {
    	    	// Centre on the widest line so every line shares one left edge.
    	    	x = Math.max(x, paint.measureText(line));
    	    }
    	    x = (getWidth() - x) / 2;
    	    // Draw lines:
    	    for (String line : errorMsg.split("\n")) {
    	    	canvas.drawText(line, x, y, paint);
    	    	// Advance by the font's line height, descent minus ascent, since ascent is
    	    	// negative.
    	    	y += paint.descent() - paint.ascent();
    	    }
        	actionThread.interrupt();
        }
	}
}
