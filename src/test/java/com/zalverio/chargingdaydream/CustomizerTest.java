/*
 * Drives PresetCustomizer end to end under Robolectric. Each test taps a picture or mask button,
 * picks an entry in the source dialog, runs or plays the program the customizer starts, and feeds
 * its answer back as an activity result. It then checks the prepared PNG in the files folder, the
 * stored preferences and the description text. Gallery answers MediaStore queries once it is
 * registered under the MediaStore authority, while pattern and colour choices go through real
 * ImageSelector and ColorSelector activities. sources and choose both work on the single
 * customizer built for each test instance.
 */
package com.zalverio.chargingdaydream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Jobs C1-C6: PresetCustomizer and the programs it asks for a picture. */
@RunWith(RobolectricTestRunner.class)
public class CustomizerTest {
    final Context context = Host.context();
    final File files = context.getFilesDir();
    /**
     * JUnit makes a new instance of the class for each test method, so every test starts from a
     * freshly created customizer.
     */
    final PresetCustomizer customizer = Robolectric.buildActivity(PresetCustomizer.class).setup().get();

    /** The gallery's MediaStore provider: every image Uri stands for the file named in PATH. */
    public static class Gallery extends ContentProvider {
        /**
         * Static so a test can set it before setupContentProvider creates the provider; null is
         * allowed and yields a row whose DATA is null.
         */
        static String path;

        public boolean onCreate() { return true; }

        /**
         * Ignores the uri, columns and selection, so any image id, such as the "7" sent by choose,
         * gets the same single row.
         */
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {path});
            return cursor;
        }

        public String getType(Uri uri) { return "image/png"; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The source dialog's entries after a tap on the button. */
    List<TextView> sources(int button) {
        customizer.findViewById(button).performClick();
        // Reads only the most recent dialog, so this must follow the click that opened it.
        ViewGroup menu = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        List<TextView> entries = new ArrayList<>();
        for (int i = 0; i < menu.getChildCount(); i++) {
            // Only TextView children count, in child order, so a list index here is the source
            // index used by choose and the tests.
            if (menu.getChildAt(i) instanceof TextView) entries.add((TextView) menu.getChildAt(i));
        }
        return entries;
    }

    /** Taps the source, lets the program it starts answer, and waits for the prepared file. */
    void choose(int button, int source, Activity answer) throws Exception {
        sources(button).get(source).performClick();
        // The started request is the intent the customizer later matches the result against.
        Intent request = shadowOf(customizer).peekNextStartedActivityForResult().intent;
        if (answer != null) {
            // Checks that the manifest routes the request to the class the test built, then
            // answers by tapping that activity's top row.
            assertEquals(answer.getClass().getName(), context.getPackageManager().resolveActivity(request, 0).activityInfo.name);
            ((ViewGroup) answer.findViewById(R.id.listLinear)).getChildAt(0).performClick();
            assertTrue(answer.isFinishing());
            // Hands the selector's result code and intent to the customizer as if the system had
            // returned them.
            shadowOf(customizer).receiveResult(request, shadowOf(answer).getResultCode(), shadowOf(answer).getResultIntent());
        } else {
            assertEquals(Intent.ACTION_PICK, request.getAction());
            assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, request.getData());
            // Plays the gallery's answer: a content Uri under the images collection, which Gallery
            // resolves to its path whatever the id.
            shadowOf(customizer).receiveResult(request, Activity.RESULT_OK,
                    new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
        }
        // The picture may be prepared off the main thread, so this waits until no app thread is
        // left and the main looper is idle.
        Host.settle();
    }

    String description(int id) {
        return ((TextView) customizer.findViewById(id)).getText().toString();
    }

    static Bitmap decode(File file) {
        return BitmapFactory.decodeFile(file.getPath());
    }

    @Test
    public void eachButtonOffersItsSources() {
        for (int button : new int[] {R.id.button_picture1, R.id.button_picture2}) {
            List<TextView> entries = sources(button);
            assertEquals(3, entries.size());
            assertEquals(context.getString(R.string.text_selectColor), entries.get(2).getText().toString());
        }
        List<TextView> entries = sources(R.id.button_mask);
        assertEquals(2, entries.size());
        assertEquals(context.getString(R.string.text_selectGallery), entries.get(0).getText().toString());
        assertEquals(context.getString(R.string.text_selectTemplate), entries.get(1).getText().toString());
    }

    @Test
    public void aGalleryPictureIsCentreCroppedToTheScreen() throws Exception {
        assertEquals(context.getString(R.string.text_notSelected), description(R.id.picture1description));
        // A 300x100 picture in three 100-pixel stripes: red for x 0-99, green for 100-199, blue
        // for 200-299.
        Gallery.path = Host.png(new File(context.getCacheDir(), "photo.png"), 300, 100,
                (x, y) -> x < 100 ? Color.RED : x < 200 ? Color.GREEN : Color.BLUE).getPath();
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        choose(R.id.button_picture1, 0, null);
        choose(R.id.button_mask, 0, null);

        Point screen = new Point();
        customizer.getWindowManager().getDefaultDisplay().getSize(screen);
        // A centre crop to a screen taller than wide keeps a middle slice: for a 320x470 screen
        // the slice is 100*320/470, about 68 source pixels around x 150, so about x 116 to 184,
        // and both edge columns come out green.
        for (String name : new String[] {"pic1.png", "mask.png"}) {
            Bitmap prepared = decode(new File(files, name));
            assertEquals(screen.x, prepared.getWidth());
            assertEquals(screen.y, prepared.getHeight());
            assertEquals(Color.GREEN, prepared.getPixel(0, screen.y / 2));
            assertEquals(Color.GREEN, prepared.getPixel(screen.x - 1, screen.y / 2));
        }
        assertEquals(new File(files, "pic1.png").getPath(), context.getSharedPreferences(MyDream.PREFS_NAME, 0).getString("img1_file", ""));
        assertEquals(context.getString(R.string.text_fileSelected), description(R.id.picture1description));
        assertEquals(context.getString(R.string.text_fileSelected), description(R.id.maskdescription));
    }

    @Test
    public void aGalleryAnswerWithoutAReadableFileKeepsTheChoice() throws Exception {
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        // Covers a cursor row with no path and a path to a file that does not exist.
        for (String path : new String[] {null, new File(context.getCacheDir(), "gone.png").getPath()}) {
            Gallery.path = path;
            choose(R.id.button_picture1, 0, null);
            // With no mode stored, the choice made before the failed pick is left as it was.
            assertFalse(context.getSharedPreferences(MyDream.PREFS_NAME, 0).contains("img1_mode"));
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error"));
            // Clears the toast so the next round's check sees only its own message.
            ShadowToast.reset();
        }
    }

    @Test
    public void aPatternComesFromImageSelector() throws Exception {
        Host.png(new File(files, "patterns_img/teal.png"), 8, 8, (x, y) -> Color.CYAN);
        Host.png(new File(files, "patterns_mask/grey.png"), 8, 8, (x, y) -> Color.GRAY);
        // This first tap only captures the request so that ImageSelector can be built from it;
        // choose then taps the same entry again.
        sources(R.id.button_picture2).get(1).performClick();
        Intent pattern = shadowOf(customizer).peekNextStartedActivityForResult().intent;
        // The pattern source names its folder through the intent's data as a file Uri.
        assertEquals(Uri.fromFile(new File(files, "patterns_img")), pattern.getData());
        choose(R.id.button_picture2, 1, Robolectric.buildActivity(ImageSelector.class, pattern).setup().get());
        // The pattern file is a single colour, so one pixel shows which file was used.
        assertEquals(Color.CYAN, decode(new File(files, "pic2.png")).getPixel(0, 0));
        assertEquals(context.getString(R.string.text_fileSelected), description(R.id.picture2description));

        sources(R.id.button_mask).get(1).performClick();
        Intent mask = shadowOf(customizer).peekNextStartedActivityForResult().intent;
        // The mask source lists patterns_mask, whose only file is the grey one, so choose's tap on
        // the top row picks it.
        choose(R.id.button_mask, 1, Robolectric.buildActivity(ImageSelector.class, mask).setup().get());
        assertEquals(Color.GRAY, decode(new File(files, "mask.png")).getPixel(0, 0));
    }

    @Test
    public void aColourComesFromColorSelector() throws Exception {
        sources(R.id.button_picture1).get(2).performClick();
        Intent colour = shadowOf(customizer).peekNextStartedActivityForResult().intent;
        ColorSelector selector = Robolectric.buildActivity(ColorSelector.class, colour).setup().get();
        assertEquals(context.getString(R.string.text_colorSelection), selector.getTitle().toString());
        choose(R.id.button_picture1, 2, selector);
        // choose taps row 0, so the expected colour is COLORS[0].
        assertEquals(Color.parseColor(ColorSelector.COLORS[0]), decode(new File(files, "pic1.png")).getPixel(5, 5));
        assertEquals(context.getString(R.string.text_fileSelected), description(R.id.picture1description));
    }

    @Test
    public void aStoredColourIsDescribed() {
        context.getSharedPreferences(MyDream.PREFS_NAME, 0).edit().putString("img2_mode", "color").putString("img2_color", "#FF0000").commit();
        // onResume is called directly so that the customizer reads the stored mode and colour
        // again.
        customizer.onResume();
        assertEquals(context.getString(R.string.text_colorSelected) + ": #FF0000", description(R.id.picture2description));
    }

    @Test
    public void previewShowsTheDreamsViewAndUpCloses() {
        shadowOf(customizer).clickMenuItem(R.id.action_preview);
        // The preview dialog's content is the dream's own IndicatorView, and opening it must not
        // close the customizer.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView() instanceof IndicatorView);
        assertFalse(customizer.isFinishing());
        // android.R.id.home is the action bar's up item.
        shadowOf(customizer).clickMenuItem(android.R.id.home);
        assertTrue(customizer.isFinishing());
    }
}
