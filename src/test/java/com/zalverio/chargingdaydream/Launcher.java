/*
 * Runs as a JUnit test only so that Robolectric supplies Android. It broadcasts a battery level
 * taken from the "level" system property (60 by default) and opens the activity the manifest marks
 * as launcher. It then starts the dream service the manifest declares and saves each screen as a
 * PNG. Both classes are found by intent resolution, so they follow the manifest rather than fixed
 * class names.
 */
package com.zalverio.chargingdaydream;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.service.dreams.DreamService;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): does Android's part in starting the app under Robolectric and
 * saves each screen under target/. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        Context context = Host.context();
        Host.battery(Integer.getInteger("level", 60));

        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        ResolveInfo launcher = context.getPackageManager().resolveActivity(main, 0);
        // asSubclass fails at once if the manifest names a class that is not an Activity.
        Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main)
                .setup().get();
        Host.settle();
        save(activity.getWindow().getDecorView(), "screen-settings.png");

        Intent dreamIntent = new Intent(DreamService.SERVICE_INTERFACE).setPackage(context.getPackageName());
        ResolveInfo dream = context.getPackageManager().resolveService(dreamIntent, 0);
        ServiceController<? extends DreamService> controller =
                Host.startDream(Class.forName(dream.serviceInfo.name).asSubclass(DreamService.class));
        // Gives the dream's animation time to draw before settling and saving.
        Thread.sleep(300);
        Host.settle();
        save(controller.get().getWindow().getDecorView(), "screen-dream.png");
        controller.destroy();
    }

    private static void save(View view, String name) throws Exception {
        // The target folder must already exist, because FileOutputStream does not create folders.
        File file = new File("target", name).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Host.render(view).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file);
    }
}
