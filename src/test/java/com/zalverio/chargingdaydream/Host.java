/*
 * Does, on Robolectric's main looper, what the system would do for the app: sends the battery
 * broadcast, starts a dream service with a real window, and waits until the app's background
 * threads have finished. It also writes PNG files pixel by pixel and renders views into bitmaps,
 * so that tests can compare colours.
 */
package com.zalverio.chargingdaydream;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.service.dreams.DreamService;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.android.internal.policy.PhoneWindow;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.function.IntBinaryOperator;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** Plays the parts of Android that Robolectric leaves out: the battery, the dream manager, time. */
class Host {

    static Context context() {
        // The Robolectric application context, which every test in a run shares.
        return RuntimeEnvironment.getApplication();
    }

    /** The battery's sticky ACTION_BATTERY_CHANGED broadcast. */
    static void battery(int level) {
        // A scale of 100 makes the level a percentage.
        context().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // Delivers the broadcast to receivers already registered on the main looper.
        shadowOf(getMainLooper()).idle();
    }

    /** Starts a dream as the dream manager does: a window, attached, then onDreamingStarted. */
    static <T extends DreamService> ServiceController<T> startDream(Class<T> type) throws Exception {
        ServiceController<T> controller = Robolectric.buildService(type).create();
        final T dream = controller.get();
        // A PhoneWindow gives the dream a decor view that can be attached like a system window.
        Window window = new PhoneWindow(dream);
        window.setWindowManager(null, null, "dream");
        // Set before the window is created and attached, so the hook is in place to mark the dream
        // started and call onDreamingStarted once attaching completes.
        ReflectionHelpers.setField(dream, "mDispatchAfterOnAttachedToWindow", new Runnable() {
            public void run() {
                ReflectionHelpers.setField(dream, "mStarted", true);
                dream.onDreamingStarted();
            }
        });
        // onWindowCreated hands the window to the dream; the addView that follows attaches its
        // decor view, which fires the hook above.
        ReflectionHelpers.callInstanceMethod(DreamService.class, dream, "onWindowCreated",
                ReflectionHelpers.ClassParameter.from(Window.class, window));
        ((WindowManager) dream.getSystemService(Context.WINDOW_SERVICE))
                .addView(window.getDecorView(), window.getAttributes());
        // Runs the posted layout and start work before the controller is returned.
        shadowOf(getMainLooper()).idle();
        return controller;
    }

    /** Runs the main looper until no worker thread of the app (the dream's animation aside) is left. */
    static void settle() throws InterruptedException {
        // Stops after three quiet rounds in a row, or after 1000 rounds of about 10 ms each
        // (roughly ten seconds).
        for (int quiet = 0, i = 0; quiet < 3 && i < 1000; i++) {
            shadowOf(getMainLooper()).idle();
            // A busy round resets the count, so a thread that starts between rounds still delays
            // settling.
            quiet = busy() ? 0 : quiet + 1;
            Thread.sleep(10);
        }
        shadowOf(getMainLooper()).idle();
    }

    private static boolean busy() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                String name = frame.getClassName();
                // A thread counts as busy if it is not the caller and any frame on its stack
                // belongs to a com.zalverio class other than IndicatorView, whose animation may
                // run for the whole dream.
                if (thread.getKey() != Thread.currentThread() && name.startsWith("com.zalverio.")
                        && !name.startsWith(IndicatorView.class.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Writes a width x height PNG whose pixel (x, y) has the colour pixel(x, y). */
    static File png(File file, int width, int height, IntBinaryOperator pixel) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                bitmap.setPixel(x, y, pixel.applyAsInt(x, y));
            }
        }
        // Creates missing folders such as presets/dawn; the file must have a parent path, or
        // getParentFile returns null.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** What the view shows, drawn into a bitmap. */
    static Bitmap render(View view) {
        // The view must already be laid out, since a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
