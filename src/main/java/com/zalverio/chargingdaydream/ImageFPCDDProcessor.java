package com.zalverio.chargingdaydream;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.Log;

import java.io.File;
import java.util.Arrays;

/**
 * Blends image 1 and image 2 by a gray mask:
 * pixels whose mask level (0..100) is below the transition percent show image 2,
 * the rest show image 1.
 * Only the range of pixels that can change (offset .. offset + count) is processed.
 */
public class ImageFPCDDProcessor {
    String TAG = "ImageFPCDDProcessor";
    /**
     * Input fields for this class:
     **/
    // Target size for images, mask and result
    Point size = null;
    // Color:
    File file1 = null;
    int color1 = Color.BLUE;
    // Image:
    int[] image1 = null;
    // Color:
    File file2 = null;
    int color2 = Color.YELLOW;
    // Image:
    int[] image2 = null;

    File file_mask = null;
    int[] mask = null;
    /**
     * Compared with mask levels 0..100; 0 or less shows image 1 everywhere.
     */
    float percent = 50;   // percentage of the transition from image1 to image2

    /**
     * Result fields for this class:
     **/
    int[] buffer = null;          // buffer for drawing ARGB output

    /**
     * Other fields:
     */
    int offset = 0;                     // start of main data area
    /**
     * Offset and count are set only when a loaded mask has some nonzero pixel that differs between
     * the images; otherwise they keep their last values.
     */
    int count = 0;                      // count of changed data

    /**
     * Once set, it is never cleared, not even by recycle(), so every later process() call fails at
     * once with OutOfMemoryError.
     */
    boolean memoryErrorDetected = false;// by this class

    Bitmap resultBitmap = null;         // for setting decoded ARGB
    Canvas resultCanvas = null;

    /*
     * Funcs for receiving data or
     * and for changing data
    * */
    public void setImage1(String filePath) {
        Log.d(TAG, "Set image 1: " + filePath);
        file1 = new File(filePath);
    }

    public void setColor1(String color) {
        Log.d(TAG, "Set color 1: " + color);
        color1 = Color.parseColor(color);

    }

    public void setMask(String filePath) {
        Log.d(TAG, "Set mask: " + filePath);
        file_mask = new File(filePath);
    }

    public void setImage2(String filePath) {
        Log.d(TAG, "Set image 2: " + filePath);
        file2 = new File(filePath);
    }

    public void setColor2(String color) {
        Log.d(TAG, "Set color 2: " + color);
        color2 = Color.parseColor(color);

    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    /**
     * Must be called before the first process(): the decoded images, the mask, the buffer and the
     * result bitmap are all sized from it.
     */
    public void setSize(int w, int h) {
        size = new Point(w, h);
        Log.d(TAG, "Set size: w=" + w + " h=" + h);
    }

    /* Builds the result bitmap for the current percent
    * */
    public Bitmap process() throws Exception {
        // Returns the same result bitmap on every call, overwritten in place, so a caller holding
        // an earlier return sees the new frame.
        try {
            if (memoryErrorDetected)
                throw new OutOfMemoryError("Error detected");

            // Bitmaps processing (img1, img2, mask):
            load_bitmaps_if_needed();
            if (image1 == null)
                throw new Exception("No image 1 selected!");
            if (image2 == null)
                throw new Exception("No image 2 selected!");
            if (mask == null)
                throw new Exception("No mask selected!");
            // Outside the offset window every pixel has mask 0 or is equal in both images, so for
            // any percent above 0 image 2 is correct there. Only the window starts from image 1.
            // At 0 or below, no mask level is exceeded, so the whole frame is image 1.
            if (percent > 0) {
                System.arraycopy(image1, offset, buffer, offset, count);
                System.arraycopy(image2, 0, buffer, 0, offset);
                System.arraycopy(image2, offset + count, buffer, offset + count, image2.length - (offset + count));
            } else {
                System.arraycopy(image1, 0, buffer, 0, image1.length);
            }

            // A pixel switches to image 2 when its mask level is below percent, e.g. percent 50
            // takes mask levels 0..49.
            for (int x = offset; x < offset + count; x++) {
                if (percent > mask[x]) {
                    buffer[x] = image2[x];
                }
            }

            // Image post processing:
            resultBitmap.setPixels(buffer, 0, size.x, 0, 0, size.x, size.y);
            return resultBitmap;

        } catch (OutOfMemoryError e) {
            // Flags the failure so later calls fail fast instead of allocating again.
            this.memoryErrorDetected = true;
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "Error processing bitmaps: " + e.toString());
            throw e;
        } catch (Error e) {
            e.printStackTrace();
            Log.d(TAG, "Error processing bitmaps: " + e.toString());
            throw e;
        }

    }

    /* Cleaning bitmaps*/
    public void recycle() {
        // Only pixel data is dropped; the file paths stay, so the next process() decodes
        // everything again.
        image1 = null;
        image2 = null;
        mask = null;
        buffer = null;
        if (resultBitmap != null) resultBitmap.recycle();
        resultBitmap = null;
        System.gc();
    }

    /**
     * Each array is decoded once and kept; a null array with an existing file triggers loading,
     * and an image without a file is filled with its colour.
     * Images load before the mask because the mask pass compares them pixel by pixel.
     */
    private void load_bitmaps_if_needed() {
        // load image 1 if not loaded yet
        if (image1 == null && file1 != null && file1.exists()) {
            Log.d(TAG, "Loading image 1 from " + file1 + " ...");
            Bitmap bm_image1 = load_img("image 1", file1);
            Log.d(TAG, "Loading image 1 to massive ...");
            // Stride size.x fills the array row by row; load_img has already scaled the bitmap to
            // exactly size, so the array is fully covered.
            image1 = new int[size.x * size.y];
            bm_image1.getPixels(image1, 0, size.x, 0, 0, size.x, size.y);
            bm_image1.recycle();
        } else if (image1 == null && file1 == null) {
            image1 = new int[size.x * size.y];
            Arrays.fill(image1, color1);
        }

        // load image 2 if not loaded yet
        if (image2 == null && file2 != null && file2.exists()) {
            Log.d(TAG, "Loading image 2 from " + file2 + " ...");
            Bitmap bm_image2 = load_img("image 2", file2);
            Log.d(TAG, "Loading image 2 to massive ...");
            image2 = new int[size.x * size.y];
            bm_image2.getPixels(image2, 0, size.x, 0, 0, size.x, size.y);
            bm_image2.recycle();
        } else if (image2 == null && file2 == null) {
            image2 = new int[size.x * size.y];
            Arrays.fill(image2, color2);
        }

        // load and process mask if not loaded yet

        if (mask == null && file_mask != null && file_mask.exists()) { // array was not filled with data
            Log.d(TAG, "Loading mask from " + file_mask + " ...");
            Bitmap bmMask = load_img("mask", file_mask);
            Log.d(TAG, "Loading mask to massive ...");
            mask = new int[size.x * size.y];
            bmMask.getPixels(mask, 0, size.x, 0, 0, size.x, size.y);
            bmMask.recycle();           // free memory for bitmap
            Log.d(TAG, "Processing mask massive ...");
            // A min of -1 means no changeable pixel has been found yet.
            int min = -1, max = 0;
            // Worked example: white (255,255,255) averages to 255, giving level 100. Mid gray 128
            // gives 100*128/255 = 50 after integer division.
            for (int x = 0; x < size.x * size.y; x++) {
                // convert pixel color to gray level (0..255)
                mask[x] = (Color.red(mask[x]) + Color.green(mask[x]) + Color.blue(mask[x])) / 3;
                // change gray level from (0..255) to (0..100)
                mask[x] = 100 * mask[x] / 255;
                // Find out first and last pixel index to process;
                // pixels equal in both images need no processing
                if (mask[x] > 0 && image2[x] != image1[x]) {
                    if (min == -1)    // first change of pixel
                        min = x;
                    max = x;
                }
            }
            // If no pixel can change, offset and count keep their previous values.
            if (min != -1) {
                offset = min;
                Log.d(TAG, "Offset = " + offset);
                count = max - min + 1;
                Log.d(TAG, "Count = " + count);
            }
        }
        if (resultBitmap == null) {
            Log.d(TAG, "Initializing result bitmap...");
            resultBitmap = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
            resultCanvas = new Canvas(resultBitmap);
        }
        if (buffer == null)
            buffer = new int[size.x * size.y];    // for setting colors to bitmap
    }

    /**
     * Decodes in two passes: bounds first to pick a power-of-two subsample, then the pixels. The
     * bitmap is then stretched to exactly size, ignoring aspect ratio, so images and mask line up
     * pixel for pixel.
     */
    private Bitmap load_img(String name, File file) {
        // sizing
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        int imageHeight = options.outHeight;
        int imageWidth = options.outWidth;
        Log.d("TAG", "Original " + name + " size: x=" + imageWidth + " y=" + imageHeight);
        int inSampleSize = calculateInSampleSize(imageWidth, imageHeight, size.x, size.y);
        Log.d("TAG", "inSampleSize " + name + ": iss=" + inSampleSize);
        options.inSampleSize = inSampleSize;

        // loading
        options.inJustDecodeBounds = false;
        Bitmap loadedBitmap = BitmapFactory.decodeFile(file.getPath(), options);

        int loaded_image_width = loadedBitmap.getWidth();
        int loaded_image_height = loadedBitmap.getHeight();
        Log.d("TAG", name + " loaded! Loaded image size: x=" + loaded_image_width + " y="
                + loaded_image_height);

        // With filter false, pixels are picked as they are, without smoothing.
        return Bitmap.createScaledBitmap(loadedBitmap, size.x, size.y, false);
    }

    /**
     * Example: 4000x3000 for a 500x400 target has halves 2000x1500. Sample 2 keeps 1000x750 above
     * the target; at 4 the half height 375 is not above 400, so 4 is returned and the decode is
     * 1000x750. An image not larger than the target gives 1.
     */
    private int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
}
