/*
 * Resolves the app's launcher activity, the image-pick intent and the dream service through the
 * PackageManager. It reads the dream's meta-data XML to find the settings activity, then opens the
 * settings screen and checks the first rows of its preset list. What it covers is what Android
 * finds from the manifest, not the behaviour of any one class.
 */
package com.zalverio.chargingdaydream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.service.dreams.DreamService;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The manifest joins the app as Android uses it, and the launcher screen opens with its list. */
@RunWith(RobolectricTestRunner.class)
public class ManifestTest {

    @Test
    public void androidFindsEveryPartAndTheSettingsScreenOpens() throws Exception {
        Context context = Host.context();
        PackageManager pm = context.getPackageManager();
        String app = context.getPackageName();

        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app);
        assertEquals(PreferencesActivity.class.getName(), pm.resolveActivity(main, 0).activityInfo.name);
        // The pick intent carries a file Uri, so the match depends on the data scheme as well as
        // the action.
        Intent pick = new Intent(MyDream.ACTION_PICK_IMAGE_FILE, Uri.fromFile(context.getFilesDir()));
        assertEquals(ImageSelector.class.getName(), pm.resolveActivity(pick, 0).activityInfo.name);

        Intent dream = new Intent(DreamService.SERVICE_INTERFACE).setPackage(app);
        ServiceInfo service = pm.resolveService(dream, PackageManager.GET_META_DATA).serviceInfo;
        assertEquals(MyDream.class.getName(), service.name);
        XmlResourceParser info = service.loadXmlMetaData(pm, DreamService.DREAM_META_DATA);
        // Skips the document start and any other events until the root element is reached.
        while (info.next() != XmlResourceParser.START_TAG) { }
        assertEquals("dream", info.getName());
        assertTrue(info.getAttributeValue("http://schemas.android.com/apk/res/android", "settingsActivity")
                .endsWith(PreferencesActivity.class.getSimpleName()));

        PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class, main).setup().get();
        Host.settle();
        LinearLayout list = (LinearLayout) activity.findViewById(R.id.linear_presets);
        assertEquals(context.getString(R.string.text_currentSettings),
                ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
        // The presets folder is absent in a fresh test, so the list shows the current-settings row
        // followed by the empty-folder message.
        assertTrue(new File(context.getFilesDir(), "presets").listFiles() == null);
        assertEquals(context.getString(R.string.text_noFilesInFolder), ((TextView) list.getChildAt(1)).getText().toString());
    }
}
