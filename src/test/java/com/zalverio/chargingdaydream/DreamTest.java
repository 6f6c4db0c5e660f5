/*
 * Checks what MyDream draws and how it treats the screen, starting it through Host as the dream
 * manager would, after a battery level has been broadcast. Stored preferences choose the pictures
 * or colours, the mask and the motion. Each test then waits until the view's drawPercent reaches
 * the expected level and reads pixels from a rendering of the view. The started dream is kept in a
 * field so that stop can destroy it after every test.
 */
package com.zalverio.chargingdaydream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.Settings;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Jobs D1-D3: MyDream started by the dream manager, with the battery's sticky broadcast. */
@RunWith(RobolectricTestRunner.class)
public class DreamTest {
    /**
     * Picture colours for image mode, different from each other so that a pixel shows which
     * picture was drawn.
     */
    static final int PIC1 = Color.RED, PIC2 = Color.BLUE;

    final Context context = Host.context();
    final SharedPreferences prefs = context.getSharedPreferences(MyDream.PREFS_NAME, Context.MODE_PRIVATE);
    ServiceController<MyDream> dream;

    @After
    public void stop() {
        // Null when a test never started a dream or already destroyed it itself.
        if (dream != null) dream.destroy();
    }

    /** The mask's grey levels from top to bottom: 20, 50 and 80 (of 100). */
    File mask() throws Exception {
        final int[] greys = {51, 128, 204};
        // 10x30 pixels; y / 10 gives band 0, 1 or 2 for rows 0-9, 10-19 and 20-29.
        return Host.png(new File(context.getFilesDir(), "mask.png"), 10, 30, (x, y) -> Color.rgb(greys[y / 10], greys[y / 10], greys[y / 10]));
    }

    IndicatorView dream(int battery) throws Exception {
        // The sticky broadcast goes out first, so the level is already there when the dream
        // registers for it.
        Host.battery(battery);
        dream = Host.startDream(MyDream.class);
        // The dream's view is the first child of its window's content frame.
        return (IndicatorView) ((ViewGroup) dream.get().getWindow().findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The view drawn once the animation has drawn the given level. */
    static Bitmap drawnAt(IndicatorView view, int level) throws Exception {
        // Polls up to 200 times, 10 ms apart (about two seconds), before asserting that the level
        // was reached.
        for (int i = 0; i < 200 && view.drawPercent != level; i++) Thread.sleep(10);
        assertEquals(level, view.drawPercent);
        return Host.render(view);
    }

    /** Top band (level 20), middle (50), bottom (80) and the very last pixel, which can change too. */
    static void assertBands(Bitmap shown, int top, int middle, int bottom) {
        int w = shown.getWidth(), h = shown.getHeight();
        // Samples the middle of each third of the view, one point per mask band.
        assertEquals(top, shown.getPixel(w / 2, h / 6));
        assertEquals(middle, shown.getPixel(w / 2, h / 2));
        assertEquals(bottom, shown.getPixel(w / 2, h * 5 / 6));
        assertEquals(bottom, shown.getPixel(w - 1, h - 1));
    }

    @Test
    public void imageModeShowsPicture1WhereTheMaskIsAtOrAboveTheLevel() throws Exception {
        prefs.edit().putString("img1_mode", "image").putString("img2_mode", "image")
                .putString("img1_file", Host.png(new File(context.getFilesDir(), "pic1.png"), 4, 4, (x, y) -> PIC1).getPath())
                .putString("img2_file", Host.png(new File(context.getFilesDir(), "pic2.png"), 4, 4, (x, y) -> PIC2).getPath())
                .putString("mask_file", mask().getPath()).commit();
        // At level 50 the top band (20) is below the level and shows picture 2; the middle (50)
        // and bottom (80) bands are at or above it and show picture 1.
        assertBands(drawnAt(dream(50), 50), PIC2, PIC1, PIC1);
    }

    @Test
    public void colourModeShowsTheColours() throws Exception {
        mask();
        prefs.edit().putString("img1_color", "#00FF00").putString("img2_color", "#FFFF00").commit();
        // With no mode stored the colours are drawn: at level 60 bands 20 and 50 show img2_color
        // yellow and band 80 shows img1_color green.
        assertBands(drawnAt(dream(60), 60), Color.YELLOW, Color.YELLOW, Color.GREEN);
    }

    @Test
    public void aMissingPictureShowsTheErrorText() throws Exception {
        mask();
        prefs.edit().putString("img1_mode", "image").putString("img1_file", "/nowhere/pic1.png").commit();
        Bitmap shown = drawnAt(dream(50), 50);
        int white = 0;
        for (int y = 0; y < shown.getHeight(); y++) {
            for (int x = 0; x < shown.getWidth(); x++) {
                int pixel = shown.getPixel(x, y);
                // Every pixel must have equal red, green and blue, so no picture or mask colour
                // shows through.
                assertTrue(Color.red(pixel) == Color.green(pixel) && Color.green(pixel) == Color.blue(pixel));
                if (pixel == Color.WHITE) white++;
            }
        }
        assertEquals(Color.BLACK, shown.getPixel(0, 0));
        // More than a hundred white pixels on a black background are taken as the drawn error
        // text.
        assertTrue(white > 100);
    }

    @Test
    public void aSavedMotionSweepsTheLevelFromZeroToFull() throws Exception {
        prefs.edit().putString("motion", MyDream.Motion.MOTION_FROM_ZERO_TO_FULL.toString()).putInt("delay", 10).commit();
        IndicatorView view = dream(50);
        List<Integer> seen = new ArrayList<>();
        // Samples 60 times about 5 ms apart and records each change of drawPercent.
        for (int i = 0; i < 60; i++, Thread.sleep(5)) {
            if (seen.isEmpty() || seen.get(seen.size() - 1) != view.drawPercent) seen.add(view.drawPercent);
        }
        // A sweep from zero must be caught early (below 20) and must move through more than ten
        // values within the sampling window.
        assertTrue(seen.toString(), seen.get(0) < 20 && seen.size() > 10);
        for (int i = 1; i < seen.size(); i++) assertTrue(seen.toString(), seen.get(i) > seen.get(i - 1));
    }

    @Test
    public void theStaticMotionFollowsTheBattery() throws Exception {
        mask();
        IndicatorView view = dream(30);
        drawnAt(view, 30);
        Host.battery(70);
        // Gives the dream a second to receive the new broadcast before drawnAt waits for level 70.
        Thread.sleep(1000);
        drawnAt(view, 70);
    }

    @Test
    public void brightnessIsSetWhileDreamingAndRestoredAfter() throws Exception {
        ContentResolver settings = context.getContentResolver();
        Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS, 77);
        Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        prefs.edit().putInt("brightness", 40).commit();
        dream(50);
        // A stored 40 is expected to show as a system brightness of 100 in manual mode while
        // dreaming.
        assertEquals(100, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE));
        dream.destroy();
        dream = null;
        // Destroying the dream must put back the earlier brightness of 77 and automatic mode.
        assertEquals(77, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE));

        // -1 means the system brightness is left alone, so the value and the mode stay as they
        // were.
        prefs.edit().putInt("brightness", -1).commit();
        dream(50);
        assertEquals(77, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS));
        assertFalse(Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
    }
}
