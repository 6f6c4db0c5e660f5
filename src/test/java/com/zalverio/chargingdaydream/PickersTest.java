/*
 * Runs ImageSelector and PresetSelector against real folders in the app's files area.
 * ImageSelector is started with the pick action and a folder Uri, lists that folder's pictures and
 * returns the tapped path. PresetSelector lists the folders under presets, refuses one that lacks
 * its pictures, deletes one after a confirmed long press, and stores a complete one's paths in the
 * preferences. list and name read the rows that both activities build from the same row layout.
 */
package com.zalverio.chargingdaydream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Jobs I1 and S1: ImageSelector and PresetSelector. */
@RunWith(RobolectricTestRunner.class)
public class PickersTest {
    final Context context = Host.context();
    final File files = context.getFilesDir();

    static ViewGroup list(Activity activity) {
        return (ViewGroup) activity.findViewById(R.id.listLinear);
    }

    static String name(ViewGroup row) {
        return ((TextView) row.findViewById(R.id.itemName)).getText().toString();
    }

    ImageSelector imageSelector(File folder) throws Exception {
        // A null folder sends the intent with no data, which ImageSelector reports with a toast.
        Intent pick = new Intent(MyDream.ACTION_PICK_IMAGE_FILE, folder == null ? null : Uri.fromFile(folder));
        ImageSelector selector = Robolectric.buildActivity(ImageSelector.class, pick).setup().get();
        // Waits for any background listing or preview work to finish before the rows are read.
        Host.settle();
        return selector;
    }

    @Test
    public void imageSelectorListsTheFolderAndReturnsTheTappedFile() throws Exception {
        File folder = new File(files, "pictures");
        Host.png(new File(folder, "sky.blue.png"), 4, 4, (x, y) -> Color.BLUE);
        Host.png(new File(folder, "grass.png"), 4, 4, (x, y) -> Color.GREEN);
        ImageSelector selector = imageSelector(folder);
        assertEquals(2, list(selector).getChildCount());
        ViewGroup row = (ViewGroup) list(selector).getChildAt(0);
        assertTrue(((ViewGroup) row.findViewById(R.id.itemPreviewFrame)).getChildAt(0) instanceof ImagePreview);
        String shown = name(row);
        // Rows may come in either order, and names are shown without extensions: "sky.blue.png"
        // appears as "sky".
        assertTrue(shown, shown.equals("sky") || shown.equals("grass"));

        row.performClick();
        assertTrue(selector.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
        // The "file" extra holds the full path of the tapped file, not the name that was shown.
        assertEquals(new File(folder, shown.equals("sky") ? "sky.blue.png" : "grass.png").getPath(),
                shadowOf(selector).getResultIntent().getStringExtra("file"));
    }

    @Test
    public void imageSelectorSaysWhenThereIsNothingToList() throws Exception {
        File empty = new File(files, "empty");
        empty.mkdirs();
        ImageSelector selector = imageSelector(empty);
        // An existing but empty folder gets a single text row instead of picture rows.
        assertEquals(context.getString(R.string.text_noFilesInFolder), ((TextView) list(selector).getChildAt(0)).getText().toString());

        imageSelector(null);
        assertEquals("Error: no uri received!", ShadowToast.getTextOfLatestToast());
        imageSelector(new File(files, "missing"));
        // A folder that does not exist is reported by a toast rather than by an empty list.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("is not exists"));
    }

    @Test
    public void presetSelectorAppliesDeletesAndRefusesBrokenPresets() throws Exception {
        for (String name : new String[] {"mask.png", "pic1.png", "pic2.png"}) {
            // dawn holds the three files a preset needs; broken is an empty folder.
            Host.png(new File(files, "presets/dawn/" + name), 4, 4, (x, y) -> Color.GRAY);
        }
        new File(files, "presets/broken").mkdirs();
        SharedPreferences prefs = context.getSharedPreferences(MyDream.PREFS_NAME, 0);
        PresetSelector selector = Robolectric.buildActivity(PresetSelector.class).setup().get();
        assertEquals(2, list(selector).getChildCount());
        ViewGroup first = (ViewGroup) list(selector).getChildAt(0), second = (ViewGroup) list(selector).getChildAt(1);
        // The rows may come in either order, so they are told apart by name.
        ViewGroup dawn = name(first).equals("dawn") ? first : second, broken = dawn == first ? second : first;

        broken.performClick();
        Host.settle();
        // The refusal names the preset and leaves the selector open.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("broken"));
        assertFalse(selector.isFinishing());

        broken.performLongClick();
        // The long press asks for confirmation, and only the positive button deletes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertFalse(new File(files, "presets/broken").exists());
        // The deleted preset's row is removed from the list as well.
        assertEquals(1, list(selector).getChildCount());

        list(selector).getChildAt(0).performClick();
        Host.settle();
        assertTrue(selector.isFinishing());
        assertEquals(new File(files, "presets/dawn/mask.png").getPath(), prefs.getString("mask_file", ""));
        assertEquals(new File(files, "presets/dawn/pic2.png").getPath(), prefs.getString("img2_file", ""));
        // Applying a preset points mask_file and img2_file at its files and switches picture 1 to
        // image mode.
        assertEquals("image", prefs.getString("img1_mode", ""));
    }
}
