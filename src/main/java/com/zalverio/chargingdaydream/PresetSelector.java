/*
 * Lists each preset subfolder under the app's files directory "presets", showing a PresetPreview
 * and the folder name in each row. It rebuilds the list on every resume. A tap hands the folder to
 * PresetApplier. On a worker thread, PresetApplier checks the three image files, writes their
 * paths to shared preferences and closes the activity. A long press asks for confirmation, deletes
 * the folder recursively and rebuilds the list. Work started on worker threads posts toasts,
 * dialogs and finish through a Handler to the UI thread.
 */
package com.zalverio.chargingdaydream;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class PresetSelector extends Activity{

    /**
     * Built on the UI thread with the activity, so the runnables posted to it run there.
     */
    Handler handler = new Handler();

    /**
     * Returns its argument so it can be nested inside log(...), as in buildList's error path.
     */
    private String toast(final String message){
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(),message,Toast.LENGTH_SHORT).show();
            }
        });
        return message;
    }

    private String log(final String message){
        Log.d("TAG", message);
        return message;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding on each resume picks up presets that were added or removed while the activity
        // was hidden.
        buildList();
    }

    @Override
    protected void onStop() {
        super.onStop();
        System.gc();
    }

    File folder;

    private void buildList(){
        try{
            this.setTitle(R.string.text_load_preset);
            // Inflating the layout again on each build discards the previous rows and their
            // previews.
            setContentView(R.layout.image_selector);
            LinearLayout listLinear = (LinearLayout) findViewById(R.id.listLinear);

            listLinear.removeAllViews();



            folder = new File(getBaseContext().getFilesDir().getPath() +  File.separator + "presets");
            // listFiles returns null when the folder is missing or unreadable; that case shows the
            // same "no files" message as an empty folder.
            File[] filesInFolder = folder.listFiles();
            if ((filesInFolder == null)||(filesInFolder.length==0)){
                TextView row = new TextView(this);
                row.setText(getResources().getString(R.string.text_noFilesInFolder));
                row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
                row.setGravity(Gravity.CENTER);
                listLinear.addView(row);
            }else{
                for (int i = 0; i < filesInFolder.length; i++){
                    if (filesInFolder[i].isDirectory()){

                        View item = this.getLayoutInflater().inflate(R.layout.imageselector_item,listLinear,false);
                        listLinear.addView(item);
                        // Each listener captures this row's folder, so a tap or long press acts on
                        // that preset only.
                        setOnClick(item, filesInFolder[i]);
                        setOnLongClick(item, filesInFolder[i]);

                        FrameLayout frameLayout = (FrameLayout) item.findViewById(R.id.itemPreviewFrame);

                        PresetPreview presetPreview = new PresetPreview(this);

                        // The mask size is read here, before the preview is added, so it is known
                        // when the frame first measures the preview.
                        presetPreview.setPreset(filesInFolder[i]);
                        frameLayout.addView(presetPreview);

                        TextView textView = (TextView) item.findViewById(R.id.itemName);
                        textView.setText(filesInFolder[i].getName());
                    }

                }
            }

        }catch (Exception e){
            e.printStackTrace();
            log(toast("Error building list: "+e.toString()));
        }

    }

    void setOnClick(View v, final File file){
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap creates a new applier, so each tap starts its own save.
                PresetApplier applier = new PresetApplier(file);
                applier.save();
            }
        });
    }

    void setOnLongClick(View v, final File file){

        v.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(PresetSelector.this);
                dialogBuilder.setMessage(R.string.text_areYouSureDeleteFile);
                dialogBuilder.setTitle(R.string.text_fileDeletion);
                dialogBuilder.setNegativeButton("No", null);
                dialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs on the UI thread in the dialog callback; the rebuild removes the
                        // deleted row.
                        deleteDirectory(file);
                        buildList();
                    }
                });
                dialogBuilder.show();
                // Returning true consumes the long press, so the click listener does not also
                // fire.
                return true;
            }
        });
    }

    /**
     * Depth-first, because File.delete fails on a non-empty directory. Only the result of deleting
     * dir itself is returned, so it is false for a missing dir or one with a leftover child.
     */
    public boolean deleteDirectory(File dir) {
        if (dir.exists()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        deleteDirectory(files[i]);
                    } else {
                        files[i].delete();
                    }
                }
            }
        }
        return (dir.delete());
    }

    public class PresetApplier {

        /**
         * Created when the applier is constructed in the click handler on the UI thread, so its
         * posts run on the UI thread.
         */
        private Handler handler = new Handler();
        private boolean complete = false;
        private ProgressDialog progressDialog = null;
        private Thread operationThread = null;
        private Runnable onComplete = null;

        public PresetApplier(File presetFolder){
            inFile = presetFolder;
        }

        private File inFile = null;

        public void save(){
            // operationThread is never cleared, so each instance saves at most once; a second call
            // only logs.
            if (operationThread == null){
                operationThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // showMessage and hideMessage only post to the handler, so the dialog is
                        // shown and dismissed on the UI thread in posting order while save_async
                        // blocks this worker.
                        showMessage();
                        save_async();
                        hideMessage();
                        complete = true;
                        // onComplete must be set before this point; it runs on the UI thread after
                        // complete is true.
                        if (onComplete != null) handler.post(onComplete);
                    }
                });

                operationThread.start();
            }else{
                Log.d("TAG","Error: preset saving cant start because it's already running.");
            }
        }

        public boolean isComplete(){
            return complete;
        }

        public void setOnComplete(Runnable r){
            onComplete = r;
        }

        private void save_async(){
            try{

                Log.d("TAG", "Apply preset: = " + inFile);

                File newMaskFile = new File(inFile + File.separator +  "mask.png");
                Log.d("TAG", "New mask file = " + newMaskFile.getPath());

                File newPic1File = new File(inFile + File.separator +   "pic1.png");
                Log.d("TAG","New p1 file = " + newPic1File.getPath());

                File newPic2File = new File(inFile + File.separator +   "pic2.png");
                Log.d("TAG", "New p2 file = " + newPic2File.getPath());

                // All three files must exist as regular files; otherwise a toast reports the
                // preset as broken, preferences stay unchanged and the activity stays open.
                if ((!newMaskFile.isFile())||(!newPic1File.isFile())||(!newPic2File.isFile())){
                    Log.d("TAG", showToast("Error: Preset "+inFile.getName()+" is broken!"));
                }else{

                    // Mode 0 is MODE_PRIVATE.
                    SharedPreferences prefs = getSharedPreferences(MyDream.PREFS_NAME, 0);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("img1_mode", "image");
                    editor.putString("img2_mode", "image");
                    editor.putString("img1_file", newPic1File.getPath());
                    editor.putString("img2_file", newPic2File.getPath());
                    editor.putString("mask_file", newMaskFile.getPath());
                    // apply updates the in-memory preferences at once and writes them to disk in
                    // the background.
                    editor.apply();

                    Log.d("TAG", showToast("Preset " + inFile.getName() + " successfully saved!"));
                    // finish must run on the UI thread and is reached only after a successful
                    // save.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                }

            }catch (Exception | Error e){
                e.printStackTrace();
                Log.d("TAG", showToast("Error saving preset: e=" + e.toString()));
            }


        }

        private void showMessage(){

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismissing any earlier dialog before replacing the reference keeps it from
                    // staying on screen with no way to close it.
                    if (progressDialog != null) progressDialog.dismiss();
                    progressDialog = new ProgressDialog(PresetSelector.this);
                    progressDialog.setMessage(getApplicationContext().getResources().
                            getString(R.string.text_preparingImage));
                    progressDialog.show();
                }
            });

        }

        private void hideMessage(){

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The handler queue runs posts in order, so this runs after showMessage's post
                    // has created the dialog.
                    if (progressDialog != null) progressDialog.dismiss();
                }
            });

        }

        /**
         * Posts the toast to the UI thread and returns the text, so the caller can log it in the
         * same expression.
         */
        private String showToast(final String text){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(PresetSelector.this,text,Toast.LENGTH_SHORT).show();
                }
            });

            return text;
        }
    }

}
