/*
 * Drives PreferencesActivity under Robolectric against the same SharedPreferences store and files
 * directory the screen writes to. It checks first-start extraction, the preset list and the dialog
 * opened by each menu item. Every test opens the screen through open() or openWithPreset() first,
 * and Host.settle() is called after each action before anything is asserted. The dialog helpers
 * act on the latest AlertDialog, so they only work after the action that shows that dialog. A
 * preset is a directory under presets/ holding mask.png, pic1.png and pic2.png.
 */
package com.zalverio.chargingdaydream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Jobs P1-P11: the settings screen as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    final Context context = Host.context();
    /**
     * Opened with mode 0 under MyDream.PREFS_NAME, so assertions read the values the activity
     * stores.
     */
    final SharedPreferences prefs = context.getSharedPreferences(MyDream.PREFS_NAME, 0);
    final File files = context.getFilesDir();
    PreferencesActivity activity;

    PreferencesActivity open() throws Exception {
        // setup() takes the activity through its start lifecycle; the field is kept so the list
        // and row helpers can reach its views.
        activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        Host.settle();
        return activity;
    }

    /** Opens the screen after its first start, with the preset "sunset" saved. */
    PreferencesActivity openWithPreset() throws Exception {
        // With this flag already committed, the screen's first start counts as done, so these
        // tests see no extraction dialog.
        prefs.edit().putBoolean("resourcesExtracted", true).commit();
        for (String name : new String[] {"mask.png", "pic1.png", "pic2.png"}) {
            // Each image is 4x4 with a colour from the file name's hash OR'd with Color.BLACK,
            // which forces full alpha and gives the three files different contents.
            Host.png(new File(files, "presets/sunset/" + name), 4, 4, (x, y) -> name.hashCode() | Color.BLACK);
        }
        return open();
    }

    LinearLayout list() {
        return (LinearLayout) activity.findViewById(R.id.linear_presets);
    }

    /** The list's row of the named preset. */
    View row(String name) {
        // Starts at 1 because child 0 is the current-settings entry, not a preset; a missing name
        // throws an AssertionError carrying that name.
        for (int i = 1; i < list().getChildCount(); i++) {
            if (((TextView) list().getChildAt(i).findViewById(R.id.name)).getText().toString().equals(name)) return list().getChildAt(i);
        }
        throw new AssertionError(name);
    }

    static ViewGroup dialogView() {
        // Returns the custom view of the most recently shown AlertDialog.
        return (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    }

    static void click(int button) throws Exception {
        // Clicks the button on the latest dialog, then calls Host.settle() so the click's effects
        // are in place before the caller asserts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        Host.settle();
    }

    @Test
    public void firstStartAndRefreshExtractTheBundledPatterns() throws Exception {
        open();
        // A first start with no flag shows a ProgressDialog, then toasts success and leaves four
        // files in each pattern folder.
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        assertEquals(context.getString(R.string.text_successfullySaved), ShadowToast.getTextOfLatestToast());
        assertEquals(4, new File(files, "patterns_img").list().length);
        assertEquals(4, new File(files, "patterns_mask").list().length);

        // Deletes one mask so the refresh menu item must restore it; with no presets the list has
        // two children, the settings entry and the no-files message.
        new File(files, "patterns_mask/disc_64.png").delete();
        shadowOf(activity).clickMenuItem(R.id.action_refresh_resources);
        Host.settle();
        assertTrue(new File(files, "patterns_mask/disc_64.png").isFile());
        assertEquals(2, list().getChildCount());
    }

    @Test
    public void theListShowsCurrentSettingsThenEachPresetAndOpensTheCustomizer() throws Exception {
        openWithPreset();
        assertEquals(2, list().getChildCount());
        // A preset row's frame holds a PresetPreview as its first child.
        assertTrue(((ViewGroup) row("sunset").findViewById(R.id.frame)).getChildAt(0) instanceof PresetPreview);

        list().getChildAt(0).performClick();
        assertEquals(PresetCustomizer.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tappingAPresetAppliesItAndABrokenOneIsRefused() throws Exception {
        openWithPreset();
        // An empty preset directory is added, then onResume() is called so the list is rebuilt
        // with a "broken" row.
        new File(files, "presets/broken").mkdirs();
        activity.onResume();
        row("broken").performClick();
        Host.settle();
        assertTrue(ShadowToast.getTextOfLatestToast().contains(context.getString(R.string.text_broken)));
        assertFalse(activity.isFinishing());
        // A refused preset toasts the broken text, keeps the screen open and stores no mask_file.
        assertFalse(prefs.contains("mask_file"));

        row("sunset").performClick();
        Host.settle();
        assertTrue(activity.isFinishing());
        // Applying "sunset" stores three paths, each to a file directly inside the files
        // directory, and sets img1_mode to "image".
        for (String key : new String[] {"mask_file", "img1_file", "img2_file"}) {
            File file = new File(prefs.getString(key, ""));
            assertEquals(files, file.getParentFile());
            assertTrue(file.isFile());
        }
        assertEquals("image", prefs.getString("img1_mode", ""));
    }

    @Test
    public void aLongPressDeletesAPresetAfterConfirming() throws Exception {
        openWithPreset();
        row("sunset").performLongClick();
        // The long press asks first; only the positive button removes the directory, leaving the
        // no-files message as child 1.
        click(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(files, "presets/sunset").exists());
        assertEquals(context.getString(R.string.text_noFilesInFolder), ((TextView) list().getChildAt(1)).getText().toString());
    }

    @Test
    public void savePresetCopiesTheCurrentFilesAndRefusesAnEmptyName() throws Exception {
        openWithPreset();
        shadowOf(activity).clickMenuItem(R.id.action_save_preset);
        // Confirming without typing a name gives the empty-name toast.
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(context.getString(R.string.text_errorEmptyName), ShadowToast.getTextOfLatestToast());

        // Writes 2x2 grey current images so saving has files to copy into the new preset.
        for (String name : new String[] {"mask.png", "pic1.png", "pic2.png"}) Host.png(new File(files, name), 2, 2, (x, y) -> Color.GRAY);
        shadowOf(activity).clickMenuItem(R.id.action_save_preset);
        ((EditText) dialogView().getChildAt(0)).setText("night");
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, new File(files, "presets/night").list().length);
        // The new "night" preset gets all three files and adds a third list child.
        assertEquals(3, list().getChildCount());
    }

    @Test
    public void previewShowsTheDreamsView() throws Exception {
        openWithPreset();
        shadowOf(activity).clickMenuItem(R.id.action_preview);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView() instanceof IndicatorView);
    }

    @Test
    public void brightnessIsStoredOnReleaseAndClearStoresMinusOne() throws Exception {
        openWithPreset();
        shadowOf(activity).clickMenuItem(R.id.action_brightness);
        SeekBar seek = (SeekBar) dialogView().getChildAt(0);
        // setProgress alone stores nothing; the value is written only when onStopTrackingTouch
        // fires.
        seek.setProgress(40);
        assertFalse(prefs.contains("brightness"));
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        assertEquals(40, prefs.getInt("brightness", 0));
        // The negative button clears the brightness by storing -1.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(-1, prefs.getInt("brightness", 0));
    }

    @Test
    public void theChosenMotionIsStoredByName() throws Exception {
        openWithPreset();
        shadowOf(activity).clickMenuItem(R.id.action_motion);
        // The motion dialog lists one item per MyDream.Motion value, and clicking the sixth item
        // stores that value's name.
        assertEquals(MyDream.Motion.values().length, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
        assertEquals("MOTION_BLINK_BLOCK", prefs.getString("motion", ""));
    }

    @Test
    public void smoothnessStoresTheDelayButNeverBelowTen() throws Exception {
        openWithPreset();
        shadowOf(activity).clickMenuItem(R.id.action_smoothness);
        SeekBar seek = (SeekBar) dialogView().getChildAt(0);
        // A release at 300 stores 300, while one at 3 is raised to the floor of 10.
        for (int delay : new int[] {300, 3}) {
            seek.setProgress(delay);
            shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
            assertEquals(Math.max(delay, 10), prefs.getInt("delay", 0));
        }
    }

    @Test
    public void upClosesTheScreen() throws Exception {
        openWithPreset();
        // The home (Up) menu item finishes the activity.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
