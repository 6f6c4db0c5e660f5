/*
 * Shows a preview of an image file scaled to the view's width while keeping the file's aspect
 * ratio. The constructor reads only the image bounds, onMeasure turns them into a height, and
 * onDraw starts a background decode whenever the view size differs from the last requested size or
 * no bitmap is held. Until that thread stores the bitmap and calls postInvalidate, a gray fill is
 * drawn. Detaching from the window recycles the bitmap.
 */
package com.zalverio.chargingdaydream;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;
import android.view.View;

import java.io.File;

public class ImagePreview extends View {
    float nativeWidth = -1;
    float nativeHeight = -1;

    float neededWidth = -1;
    float neededHeight = -1;

    File fileToPreview;

    Bitmap image = null;

    Thread loadingThread = null;

    Paint paint = new Paint();

    public ImagePreview(Context context, File input) {
        super(context);
        fileToPreview = input;
        // Anything that is not a regular file, such as a folder, gets a 100 by 100 size, so its
        // preview is square.
        if (fileToPreview.isFile()) {
            BitmapFactory.Options bitMapOption = new BitmapFactory.Options();
            bitMapOption.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(fileToPreview.getPath(), bitMapOption);
            nativeWidth = bitMapOption.outWidth;
            nativeHeight = bitMapOption.outHeight;
        } else {
            nativeWidth = 100;
            nativeHeight = 100;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Height follows the measured width times the native ratio; for example, a width of 600
        // with a 4000 by 3000 image gives 600 * 0.75 = 450.
        setMeasuredDimension(getMeasuredWidth(), (int)(getMeasuredWidth() * (nativeHeight / nativeWidth)));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A null image also starts a load, so every redraw before the bitmap arrives, or after a
        // failed load, starts another thread.
        if (neededHeight != getHeight() || neededWidth != getWidth() || image == null) {
            neededWidth = getWidth();
            neededHeight = getHeight();
            image = null;
            //Start loading
            startLoadingImage();
        }

        if (image != null)
            canvas.drawBitmap(image, 0, 0, paint);
        else
            canvas.drawColor(0xFF888888);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (image != null)
            image.recycle();
        image = null;
        super.onDetachedFromWindow();
    }

    private void startLoadingImage() {
        loadingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d("TAG", "Loading " + fileToPreview + " ...");
                    BitmapFactory.Options bitMapOption = new BitmapFactory.Options();

                    // For a 4000 by 3000 file in a 600 by 450 view, the halves are 2000 and 1500
                    // and the loop doubles the sample size to 4, so about 1000 by 750 pixels are
                    // decoded.
                    bitMapOption.inSampleSize = calculateInSampleSize((int)nativeWidth, (int)nativeHeight,
                            (int)neededWidth, (int)neededHeight);

                    bitMapOption.inJustDecodeBounds = false;
                    Bitmap loadedBitmap = BitmapFactory.decodeFile(fileToPreview.getPath(), bitMapOption);

                    int loaded_image_width = loadedBitmap.getWidth();
                    int loaded_image_height = loadedBitmap.getHeight();
                    Log.d("TAG", fileToPreview + " loaded! Loaded image size: x=" + loaded_image_width + " y="
                            + loaded_image_height);
                    // The decoded bitmap is then stretched to exactly the view size, without
                    // filtering.
                    image = Bitmap.createScaledBitmap(loadedBitmap, (int)neededWidth, (int)neededHeight, false);

                    // This runs off the UI thread, so postInvalidate is used; the next onDraw
                    // finds the sizes unchanged and the image set, and draws it.
                    postInvalidate();
                } catch (Exception e) {
                    Log.d("TAG", "Error loading bitmap: " + e.toString());
                } finally {
                    loadingThread = null;
                }
            }
        });
        loadingThread.start();
    }

    /**
     * An image no larger than the request returns 1, because its halves are already below the
     * requested size.
     */
    private int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int halfHeight = height / 2;
        final int halfWidth = width / 2;

        // Calculate the largest inSampleSize value that is a power of 2 and keeps both
        // height and width larger than the requested height and width.
        int inSampleSize = 1;

        while ((halfHeight / inSampleSize) > reqHeight
                && (halfWidth / inSampleSize) > reqWidth) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

}
