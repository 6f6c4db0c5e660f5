/*
 * Offers a fixed list of colours as rows and answers the caller with a picture file rather than a
 * colour value. onCreate builds one row per entry of COLORS and passes each row to setOnClick,
 * which binds that row's colour to its listener. On a tap the colour is painted into a small
 * bitmap and saved as a PNG in the app's files folder. The file's path goes into the "file" extra
 * before the activity finishes.
 */
package com.zalverio.chargingdaydream;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Lists a few colours for MyDream.ACTION_PICK_COLOR. A tap writes a small PNG of that colour into
 * app storage and returns its path in the "file" extra, as ImageSelector does for a file.
 */
public class ColorSelector extends Activity {
    /**
     * Hex strings that Color.parseColor accepts; their order is the order of the rows, so index 0
     * is the top row.
     */
    static final String[] COLORS = {"#000000", "#FFFFFF", "#F44336", "#FF9800", "#FFEB3B",
            "#4CAF50", "#2196F3", "#9C27B0"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.text_colorSelection);
        setContentView(R.layout.image_selector);
        LinearLayout listLinear = (LinearLayout) findViewById(R.id.listLinear);
        // 48 dp in pixels for the screen's density, truncated by the cast; at density 2.0 this
        // gives 96 px.
        int heightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,
                getResources().getDisplayMetrics());

        for (String color : COLORS) {
            View item = getLayoutInflater().inflate(R.layout.imageselector_item, listLinear, false);
            listLinear.addView(item);
            setOnClick(item, color);

            // the row's preview is the colour itself
            FrameLayout frameLayout = (FrameLayout) item.findViewById(R.id.itemPreviewFrame);
            // A colour row shows the colour as the frame's background; no image is loaded for it.
            frameLayout.setBackgroundColor(Color.parseColor(color));
            frameLayout.setMinimumHeight(heightPx);

            TextView textView = (TextView) item.findViewById(R.id.itemName);
            textView.setText(color);
        }
    }

    /**
     * Each call captures its own colour in the anonymous listener, so the rows share nothing but
     * the output file.
     */
    void setOnClick(View v, final String color) {
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
                    bitmap.eraseColor(Color.parseColor(color));
                    // Every tap writes the same color.png, so a later pick overwrites the earlier
                    // one and the returned path is the same each time.
                    File file = new File(getFilesDir(), "color.png");
                    FileOutputStream out = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.close();
                    bitmap.recycle();

                    Intent i = new Intent();
                    i.putExtra("file", file.getPath());
                    setResult(RESULT_OK, i);
                } catch (Exception e) {
                    Log.d("TAG", "Error saving colour: " + e.toString());
                    Toast.makeText(ColorSelector.this, "Error saving colour: " + e.toString(), Toast.LENGTH_SHORT).show();
                }
                // finish() runs after success and failure alike; after a failure no result was
                // set, so the caller gets Activity's default RESULT_CANCELED with no "file" extra.
                finish();
            }
        });
    }
}
