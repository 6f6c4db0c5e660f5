/*
 * Shows a preview of one preset folder, which holds mask.png, pic1.png and pic2.png. setPreset
 * reads only the pixel size of mask.png, and onMeasure uses that size to keep the view at the
 * mask's aspect ratio. When the view size differs from the last load, or no bitmap is held, onDraw
 * starts a background thread that builds the image at the view's current size. It draws gray until
 * the thread stores the bitmap and calls postInvalidate. Detaching recycles the bitmap, so it is
 * rebuilt if the view is shown again.
 */
package com.zalverio.chargingdaydream;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.View;

import java.io.File;

public class PresetPreview extends View {

    /**
     * Pixel size of mask.png, filled by setPreset and used only as a ratio in onMeasure.
     */
    float nativeWidth = -1;
    float nativeHeight = -1;

    /**
     * View size the current or pending image was requested for; onDraw compares it with
     * getWidth/getHeight to detect a resize.
     */
    float neededWidth = -1;
    float neededHeight = -1;

    File fileToPreview;

    Bitmap image = null;

    public PresetPreview(Context context) {
        super(context);
    }

    public void setPreset(File dir) {
        fileToPreview = dir;
        if (fileToPreview.isDirectory()){
            File checkerFile = new File(fileToPreview.getPath() + File.separator + "mask.png");

            Log.d("TAG", "Getting preset size from " + checkerFile + "...");

            if (checkerFile.isFile()) {
                //Получаем размер изображения, не загружая его в RAM
                BitmapFactory.Options bitMapOption = new BitmapFactory.Options();
                bitMapOption.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(checkerFile.getPath(),bitMapOption);
                nativeWidth = bitMapOption.outWidth;
                nativeHeight = bitMapOption.outHeight;
                Log.d("TAG","Got size: w=" + nativeWidth + "; h = " + nativeHeight);
            }else{
                Log.d("TAG","No such file.");
            }
        }else{
            // A preset path that is not a directory gets a 100x100 ratio, so its preview is
            // square.
            nativeWidth = 100;
            nativeHeight = 100;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Keeps the parent-given width and derives the height from the mask ratio, e.g. width 600
        // with a 1080x1920 mask gives 600 * 1920/1080 = 1066.67, truncated to 1066.
        this.setMeasuredDimension(getMeasuredWidth(),(int)(getMeasuredWidth() * (nativeHeight/nativeWidth)));
    }

    Thread loadingThread = null;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if ((neededHeight != getHeight())||(neededWidth != getWidth())||(image==null)){
            neededWidth = getWidth();
            neededHeight = getHeight();
            // Dropping the old bitmap makes the gray placeholder show until the new size has been
            // loaded.
            image = null;
            Log.d("TAG","Start loading preset " +  fileToPreview);
            startLoadingImage();
        }

        if (image != null){

            // Drawn at 0,0 with no scaling, which works because the bitmap was requested at the
            // view's own width and height.
            canvas.drawBitmap(image,0,0,paint);

        }else{
            canvas.drawColor(Color.GRAY);
        }
    }

    Paint paint = new Paint();

    @Override
    protected void onDetachedFromWindow() {
        // Recycling frees the bitmap's pixel memory now; clearing the field makes the next onDraw
        // start a new load.
        if (image != null){
            image.recycle();
        }
        image = null;
        super.onDetachedFromWindow();
    }

    private void startLoadingImage(){

        loadingThread = new Thread(new Runnable() {

            @Override
            public void run() {
                try{
                    Log.d("TAG","Loading " + fileToPreview + " ...");

                    ImageFPCDDProcessor processor = new ImageFPCDDProcessor();
                    processor.setMask(fileToPreview.getPath() + File.separator+"mask.png");
                    processor.setImage1(fileToPreview.getPath() + File.separator+"pic1.png");
                    processor.setImage2(fileToPreview.getPath() + File.separator+"pic2.png");
                    // Requests the output at the view's current size, which onDraw already
                    // recorded in neededWidth/neededHeight.
                    processor.setSize(getWidth(), getHeight());
                    processor.setPercent(50);
                    // The result goes into the shared field from this worker thread;
                    // postInvalidate then schedules onDraw on the UI thread to draw it.
                    image = processor.process();

                    Log.d("TAG", fileToPreview + " loaded! Loaded image size: x="+image.getWidth()+" y="+image.getHeight());

                    postInvalidate();
                }catch (Exception e){
                    Log.d("TAG","Error loading bitmap: " + e.toString());
                }finally {
                    loadingThread = null;
                }
            }
        });

        loadingThread.start();

    }

    /**
     * Returns a power-of-two subsample factor, e.g. a 4000x3000 image for 500x500 gives halves
     * 2000x1500; at factor 2 the values are 1000 and 750, both above 500, so the factor becomes 4;
     * at 4 the height gives 375, so the loop stops and 4 is returned.
     */
    private int calculateInSampleSize(
            int width, int height, int reqWidth, int reqHeight) {
        // Raw height and width of image
        int inSampleSize = 1;

        // An image already within the requested size keeps the factor 1.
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
