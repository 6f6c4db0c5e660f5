/*
 * Lists every entry of the folder given as the path of the starting intent's data URI, each with
 * an ImagePreview and its name. onStart checks that the URI, its path and the directory all exist
 * before building the list. Problems are logged and shown as toasts. Tapping an entry returns its
 * path to the caller with RESULT_OK and closes the activity.
 */
package com.zalverio.chargingdaydream;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class ImageSelector extends Activity {
    File folder;

    @Override
    protected void onStart() {
        super.onStart();
        // load dir and his path
        Intent i = getIntent();

        Uri uri = i.getData();
        if (uri == null) {
            toast(log("Error: no uri received!"));
        } else {
            String foldername = uri.getPath();

            if (foldername == null) {
                toast(log("Error: no foldername received!"));
            } else {
                log("Path received = "+foldername);
                folder = new File(foldername);
                if (!folder.isDirectory()) {
                    toast (log("Folder " + folder + "is not exists."));
                } else {
                    // show files in folder
                    buildList();
                }
            }
        }
    }

    Handler handler = new Handler();
    /**
     * Posts the toast through the Handler created with the activity, so it is shown on that
     * thread's looper; returning the text lets calls nest with log.
     */
    private String toast (final String in) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), in, Toast.LENGTH_SHORT).show();
            }
        });

        return in;
    }

    private String log (String in) {
        Log.d("TAG", in);
        return in;
    }

    @Override
    protected void onStop() {
        super.onStop();
        System.gc();
    }

    /**
     * setContentView replaces the whole layout, so rebuilding on each onStart does not stack old
     * items.
     */
    private void buildList() {
        try {
            // display folder name
            setTitle(folder.getName());

            // add viewlist process
            setContentView(R.layout.image_selector);
            LinearLayout listLinear = (LinearLayout) findViewById(R.id.listLinear);

            File files[] = folder.listFiles();
            // listFiles gives null for an I/O error as well as for an empty result, and both show
            // the no-files text.
            if (files == null || files.length == 0) {
                TextView textView = new TextView(this);
                textView.setText(getResources().getString(R.string.text_noFilesInFolder));
                textView.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));
                textView.setGravity(Gravity.CENTER);
                listLinear.addView(textView);
            } else {
                for (int i = 0; i < files.length; i++) {

                    // create view from xml item layout
                    View item = getLayoutInflater().inflate(R.layout.imageselector_item, listLinear, false);
                    listLinear.addView(item);

                    setOnClick(item, files[i]);

                    // create image preview and add it to item
                    FrameLayout frameLayout = (FrameLayout) item.findViewById(R.id.itemPreviewFrame);
                    ImagePreview imagePreview = new ImagePreview(this, files[i]);
                    imagePreview.setLayoutParams(new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT));
                    frameLayout.addView(imagePreview);

                    //paste title
                    TextView textView = (TextView) item.findViewById(R.id.itemName);
                    // Keeps only the text before the first dot, so "sunset.day.png" shows as
                    // "sunset".
                    textView.setText(files[i].getName().split("\\.")[0]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // An exception stops the loop; items already added stay on screen.
            log(toast("Error building list: " + e.toString()));
        }
    }

    void setOnClick (View v, final File file) {
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                // The caller reads the chosen path from the "file" extra.
                i.putExtra("file", file.getPath());
                setResult(RESULT_OK, i);
                finish();
            }
        });
    }
}
