/*
 * Runs the settings screen for the charging daydream. It lists the working images in the app files
 * folder as "current settings", followed by each preset folder under files/presets. From there the
 * user can save, apply or delete presets and change brightness, motion and smoothness, all stored
 * in the shared preferences file MyDream.PREFS_NAME. On first launch, and on request, a raw zip
 * resource is unpacked into the files folder. Three inner helper classes do the file work on a
 * background thread and post progress dialogs, toasts and an optional completion runnable back
 * through a Handler made on the main thread, which usually rebuilds the list.
 */
package com.zalverio.chargingdaydream;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class PreferencesActivity extends Activity {
    
	/**
	 * Holds this activity so that anonymous listeners and inner classes can use an Activity
	 * context for dialogs, toasts and startActivity without qualifying the outer instance.
	 */
	public Activity context=this; 
	/**
	 * The Handler is created while the activity is constructed, so it is bound to the main
	 * thread's looper; toast() posts through it so worker threads can show messages.
	 */
	Handler handler=new Handler();
	
	/**
	 * Returning true makes the inflated main_menu visible in the action bar or overflow.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.main_menu, menu);
	    return true;
	}
	
	/**
	 * Each handled case only breaks, so every selection, handled or not, still ends in the
	 * superclass call, whose result is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle presses on the action bar items
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            finish();
	            break;
		    case R.id.action_preview:
		    	// The preview dialog simply hosts an IndicatorView; passing a null listener to the
		    	// close button makes it dismiss the dialog and do nothing else.
		    	AlertDialog.Builder builder = new AlertDialog.Builder(this);  
	           	builder.setView(new IndicatorView(this));
	           	builder.setPositiveButton(R.string.text_close, null);
	           	builder.show();
                break;
	        case R.id.action_save_preset:
	        	showSavePresetDialog();
                break;
            // Unlike onCreate, this path extracts again even when the flag is already set,
            // overwriting files in the folder with those from the zip; the list is rebuilt only
            // when the worker posts onComplete.
            case R.id.action_refresh_resources:
            	{
	            	SharedPreferences sp=getSharedPreferences(MyDream.PREFS_NAME, 0);
                	FileExtractor fileExtractor=new FileExtractor(R.raw.data);
                	fileExtractor.setOnComplete(new Runnable(){ 
        				@Override
        				public void run() {
        					buildList();   
        				} 
        			});
                	fileExtractor.extract();
        			// The flag is written as soon as the extraction thread has been started, not
        			// when it finishes.
        			SharedPreferences.Editor editor=sp.edit();
        			editor.putBoolean("resourcesExtracted", true);
        			editor.apply();
            	}
                break;
	        case R.id.action_brightness:
	            showBrightnessSeekBarDialog();
	            break;
	        case R.id.action_motion:
	            showMotionSelectorDialog();
	            break; 
	        case R.id.action_smoothness:
	            showSmoothnessSeekBarDialog();
	            break; 
	    }
	    return super.onOptionsItemSelected(item);
	}
    
    @Override
    protected void onResume(){
    	super.onResume();
    	buildList();   
    }  
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hack to force overflow icon in head. 
        // Some older devices show the icon in the bottom of the screen for a tablet with a permanent menu button.
        try { 
          // Forcing the private sHasPermanentMenuKey flag to false on this ViewConfiguration makes
          // the action bar show an overflow button; if the field does not exist, getDeclaredField
          // throws and the catch below leaves the default behaviour.
          ViewConfiguration config = ViewConfiguration.get(this); 
          Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
          if(menuKeyField != null) { 
            menuKeyField.setAccessible(true);
            menuKeyField.setBoolean(config, false);
          }
        } catch (Exception ex) { 
        	// Ignore - no action needed.
        }
        
	    // Show the Up button in the action bar. 
        ActionBar ab = getActionBar();
        // getActionBar returns null when the activity's theme has no action bar, so the Up button
        // and title are set only when one exists.
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true); 
            ab.setTitle(R.string.text_daydreamSettings);
        }
        
        SharedPreferences sp=getSharedPreferences(MyDream.PREFS_NAME, 0);
    	// The flag defaults to false, so the zip is unpacked on the first launch, or after the
    	// preferences have been cleared; once the flag is set, later launches only call buildList
    	// from onResume.
    	if (!sp.getBoolean("resourcesExtracted", false)){
        	FileExtractor fileExtractor=new FileExtractor(R.raw.data);
        	fileExtractor.setOnComplete(new Runnable(){ 
				@Override
				public void run() {
					buildList();   
				} 
			});
        	fileExtractor.extract();
			SharedPreferences.Editor editor=sp.edit();
			editor.putBoolean("resourcesExtracted", true);
			editor.apply();
    	}
    } 
  	 
    @Override
    protected void onStop(){
    	super.onStop();
    	// System.gc only requests a collection; the VM is free to ignore it.
    	System.gc();
    }
    
	/**
	 * Posts the toast to the main thread so it can be called from any thread, and returns its
	 * input so calls nest as log(toast(msg)).
	 */
	private String toast(final String in){
		handler.post(new Runnable(){
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), in, Toast.LENGTH_SHORT).show();
			}
		});
		return in;
	}
	
	/**
	 * Returns the same string so it can wrap toast() or showToast() in one expression.
	 */
	private String log(final String in){
		Log.d("TAG", in);
		return in;
	}
	
	/**
	 * Asks for a preset name and, when it is non-empty, copies the current working images into a
	 * new preset folder on a background thread.
	 */
	private void showSavePresetDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.text_save_preset);
        builder.setMessage(R.string.text_enterNameOfPreset);

        // Set an EditText view to get user input 
        final FrameLayout frameLayout=new FrameLayout(this);
        final EditText editText = new EditText(this);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
        		FrameLayout.LayoutParams.MATCH_PARENT, 
        		FrameLayout.LayoutParams.WRAP_CONTENT);
        // setMargins takes raw pixels, so the 32-pixel inset around the text field looks smaller
        // on high-density screens.
        layoutParams.setMargins(32, 32, 32, 32);
        editText.setLayoutParams(layoutParams);
        frameLayout.addView(editText);
        editText.setHint(R.string.text_name);
        builder.setView(frameLayout);

        builder.setNegativeButton(R.string.text_cancel, null); 
        builder.setPositiveButton(R.string.text_save, new DialogInterface.OnClickListener() { 
        	public void onClick(DialogInterface dialog, int which) {
		    	String name=editText.getText().toString();
		    	// An empty name only shows an error toast; in both branches the AlertDialog button
		    	// still closes the dialog, so the user has to reopen it to try again.
		    	if (!name.equals("")){  
			    	PresetSaver presetSaver=new PresetSaver(name);
		       		presetSaver.setOnComplete(new Runnable(){ 
						@Override
						public void run() {
							buildList();   
						} 
					});
		       		presetSaver.save();
		    	}else{
		    		Toast.makeText(context, R.string.text_errorEmptyName, Toast.LENGTH_SHORT).show();
		    	}
        	}
        });

        AlertDialog alertDialog=builder.show();
        // The window only exists once show() has run, so the soft input mode is set afterwards;
        // ALWAYS_VISIBLE opens the keyboard together with the dialog.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}
	
 
	/**
	 * Deletes depth-first: subdirectories are emptied by recursion before each of them is removed,
	 * then plain files are deleted, and last the path itself. Only the final delete decides the
	 * return value, so a missing path gives false. listFiles returns null for a plain file, in
	 * which case the loop is skipped and the file is deleted directly.
	 */
	private boolean deleteDirectory(File path) {
		  if( path.exists() ) { 
		    File[] files = path.listFiles();
		    if (files!=null){
		      for(int i=0; i<files.length; i++) {
		         if(files[i].isDirectory()) {
		             deleteDirectory(files[i]);  
		         }
		         else {
		             files[i].delete();  
		         }
		      }
		    }
		  }
		  return (path.delete());  
	}
	
	/**
	 * Rebuilds the whole screen from a freshly inflated layout. The first row always shows the
	 * working files (getFilesDir) and opens PresetCustomizer when tapped. After it comes one row
	 * per subdirectory of files/presets, where a tap applies the preset and a long press offers
	 * deletion. Any exception is caught, logged and shown as a toast, so a bad preset folder
	 * cannot crash the screen.
	 */
	private void buildList(){
		try{
			setTitle(R.string.text_load_preset);
			setContentView(R.layout.preferences_screen);
			
			// Get LinearLayout from XML
			final LinearLayout listLinear=(LinearLayout) findViewById(R.id.linear_presets);
			// Clears any children declared in the XML layout, so the list starts with only the
			// rows added below.
			listLinear.removeAllViews();
			
			// View With Current Settings 
			View itemView=getLayoutInflater().inflate(R.layout.preset_item, listLinear, false); 
			itemView.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v) { 
					context.startActivity(new Intent(context, PresetCustomizer.class));
				}
			});
			listLinear.addView(itemView);

		    FrameLayout frameLayout=(FrameLayout) itemView.findViewById(R.id.frame);
		    PresetPreview presetPreview=new PresetPreview(this);
		    presetPreview.setPreset(getFilesDir());
		    frameLayout.addView(presetPreview);
		    
		    TextView name=(TextView) itemView.findViewById(R.id.name);
		    name.setText(R.string.text_currentSettings);
		    TextView description=(TextView) itemView.findViewById(R.id.description);
		    description.setText(R.string.text_tapToEdit);
			
			File folder=new File(getBaseContext().getFilesDir().getPath()+File.separator+"presets");
			// listFiles returns null while the presets folder does not exist yet, for example
			// before any preset has been saved; that case is treated as empty.
			File[] filesInFolder=folder.listFiles(); 
			
			// If there are not files in folder
			if (filesInFolder==null || filesInFolder.length==0){
				TextView noFilesMessage=new TextView(this);
				noFilesMessage.setText(getResources().getString(R.string.text_noFilesInFolder));
				LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
				noFilesMessage.setLayoutParams(params);
				noFilesMessage.setGravity(Gravity.CENTER);
				listLinear.addView(noFilesMessage);
			}else{
				// Views with presets
				for (int i=0; i<filesInFolder.length; i++){
					if (filesInFolder[i].isDirectory()){
						itemView=getLayoutInflater().inflate(R.layout.preset_item, listLinear, false); 
						listLinear.addView(itemView);
						setOnClick(itemView, filesInFolder[i]);
						setOnLongClick(itemView, filesInFolder[i]);
						
					    frameLayout=(FrameLayout) itemView.findViewById(R.id.frame);
					    presetPreview=new PresetPreview(this);
					    presetPreview.setPreset(filesInFolder[i]);
					    frameLayout.addView(presetPreview);
					    
					    name=(TextView) itemView.findViewById(R.id.name);
					    name.setText(filesInFolder[i].getName());
					    description=(TextView) itemView.findViewById(R.id.description);
					    description.setText(R.string.text_tapToApply);
					   	
					}
				}
			}  
		}catch(Exception e){
			e.printStackTrace();
			// The localized prefix and the exception text are joined, shown as a toast through the
			// handler and written to the debug log.
			log(toast(context.getResources().getString(R.string.text_errorBuildingList)+": "+e.toString()));
		}
	}
	
	/**
	 * Each tap creates a new PresetApplier, so repeated taps each start their own copy thread.
	 */
	private void setOnClick(View v, final File file){
		v.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) { 
				 PresetApplier presetApplier=new PresetApplier(file);
				 presetApplier.save();
			}
		});
	}

	/**
	 * Returning true consumes the long press, so the tap listener that applies the preset does not
	 * also fire.
	 */
	private void setOnLongClick(View v, final File file){
		v.setOnLongClickListener(new View.OnLongClickListener() { 
			public boolean onLongClick(View v) { 
				AlertDialog.Builder builder = new AlertDialog.Builder(context); 
				builder.setMessage(R.string.text_areYouSureDeleteFile);
				builder.setTitle(R.string.text_fileDeletion);
				builder.setNegativeButton(R.string.text_no, null); 
				builder.setPositiveButton(R.string.text_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Remove and rebuild list
						 deleteDirectory(file);
						 buildList();
				  	}
				});
				builder.show();
				return true;
			}
		});
	}
	
	/**
	 * Brightness slider from 0 to 100, starting at the stored "brightness" value, which defaults
	 * to 0. While the user drags, the window brightness previews the value, for example 40 becomes
	 * 0.4. On release the override is dropped and the value is saved. The dialog cannot be
	 * cancelled, so it closes only through OK or Clear.
	 */
	private void showBrightnessSeekBarDialog(){
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.text_brightness);
        alert.setMessage(R.string.text_selectBrightness);
        alert.setCancelable(false);

        LinearLayout linear=new LinearLayout(this);
          SharedPreferences sp=getSharedPreferences(MyDream.PREFS_NAME, 0);
        linear.setOrientation(LinearLayout.VERTICAL);
      
          final TextView text=new TextView(this);
          text.setText(context.getResources().getString(R.string.text_brightness)+" = "+sp.getInt("brightness", 0)+" %");
        text.setPadding(10, 10, 10, 10);
          final SeekBar seek=new SeekBar(this);
        seek.setMax(100);
        seek.setProgress(sp.getInt("brightness", 0));
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { 
              text.setText(context.getResources().getString(R.string.text_brightness)+" = "+progress+" %");
              // Only user drags change the window, so the initial setProgress call above does not
              // alter the screen brightness.
              if (fromUser){
            	  float brightness=progress/100f;
            	  WindowManager.LayoutParams lp = getWindow().getAttributes();
            	  lp.screenBrightness = brightness;
              	  getWindow().setAttributes(lp);
              }
          }
          public void onStartTrackingTouch(SeekBar seekBar) {}
          // Releasing the thumb returns the window to the system brightness and persists the last
          // progress, so the value is saved without pressing OK.
          public void onStopTrackingTouch(SeekBar seekBar) {
        	  WindowManager.LayoutParams lp = getWindow().getAttributes();
        	  lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
          	  getWindow().setAttributes(lp);
        	  int brightness=seekBar.getProgress();   
        	  SharedPreferences sp=getSharedPreferences(MyDream.PREFS_NAME, 0);
        	  SharedPreferences.Editor editor=sp.edit();
        	  editor.putInt("brightness", brightness);
        	  editor.apply();
          } 
        });
        linear.addView(seek);
        linear.addView(text);
          
        alert.setView(linear);
        // OK only closes the dialog, because the value was already stored when the slider was
        // released.
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {  
            public void onClick(DialogInterface dialog, int id) {}
        });
        // Clear stores -1, a value outside the slider's 0 to 100 range, in place of a percentage.
        alert.setNegativeButton(R.string.text_clear, new DialogInterface.OnClickListener() {    
            public void onClick(DialogInterface dialog, int id) {
          	  	SharedPreferences sp=getSharedPreferences(MyDream.PREFS_NAME, 0);
          	  	SharedPreferences.Editor editor=sp.edit();
          	  	editor.putInt("brightness", -1);
          	  	editor.apply();
            }
        });
        
        alert.show();
	}
	
	/**
	 * The slider holds the stored "delay" (default 200, maximum 2000), and the label turns it into
	 * frames per second as 1000/delay, rounded to three decimals. The arithmetic treats the delay
	 * as milliseconds. For 200 the label shows 1000000/200 = 5000, rounded to 5000, then divided
	 * by 1000 gives 5.0 FPS. For 333 it shows 3003.003, rounded to 3003, giving 3.003 FPS.
	 */
	private void showSmoothnessSeekBarDialog(){
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.text_smoothness);
        alert.setMessage(R.string.text_smoothness_help);

        LinearLayout linear=new LinearLayout(this);
        SharedPreferences sp=getSharedPreferences(MyDream.PREFS_NAME, 0);
        linear.setOrientation(LinearLayout.VERTICAL);
        
        final TextView text=new TextView(this);
        text.setText(context.getResources().getString(R.string.text_smoothness)
        	+" = "+Math.round(1000f * 1000f / sp.getInt("delay", 200))/1000f
        	+" FPS");
        text.setPadding(10, 10, 10, 10);
        final SeekBar seek=new SeekBar(this);
        seek.setMax(1000 * 2);
        seek.setProgress(sp.getInt("delay", 200));
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          	  int p=progress;
        	  // Values below 10 are shown as 10, which caps the displayed rate at 100 FPS and
        	  // avoids dividing by zero when the thumb is at 0.
        	  if (p<10){
        		  p=10;        		  
        	  }

              text.setText(context.getResources().getString(R.string.text_smoothness)
            	+" = "+Math.round(1000f * 1000f / p)/1000f+" FPS");
          }
          public void onStartTrackingTouch(SeekBar seekBar) {}
          // On release the window brightness override is also reset; then the same floor of 10 is
          // applied before saving, so this dialog never writes a delay below 10.
          public void onStopTrackingTouch(SeekBar seekBar) {
        	  WindowManager.LayoutParams lp = getWindow().getAttributes();
        	  lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
          	  getWindow().setAttributes(lp);
        	  int delay=seekBar.getProgress();   
        	  if (delay<10){
        		  delay=10;        		  
        	  }
        	  // PreferencesActivity.this names the outer activity explicitly from inside the
        	  // anonymous listener.
        	  SharedPreferences sp=PreferencesActivity.this.getSharedPreferences(MyDream.PREFS_NAME, 0);
        	  SharedPreferences.Editor editor=sp.edit();
        	  editor.putInt("delay", delay);
        	  editor.apply();
          } 
        });
        linear.addView(seek);
        linear.addView(text);
          
        alert.setView(linear);
        // OK only dismisses, because the delay was already saved when the thumb was released.
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {  
            public void onClick(DialogInterface dialog, int id) {
          	  
            }
        });
        
        alert.show();
	}
	
	/**
	 * Offers every MyDream.Motion constant as a list item; tapping one stores its name under
	 * "motion" and the list dialog closes by itself.
	 */
	private void showMotionSelectorDialog(){
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
        builder.setTitle(R.string.text_motion);
        
        // Get motions
        MyDream.Motion[] mots=MyDream.Motion.values();
        String[] motions=new String[mots.length];
    	for (int i=0; i<motions.length; i++){
    		// Labels are made readable, so a constant named SOME_NAME is shown as "some name".
    		motions[i]=mots[i].toString().replace("_", " ").toLowerCase();
    	}

        // Show list of available motions 
        builder.setItems(motions, new DialogInterface.OnClickListener() { 
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The labels were built from values() in the same order, so the tapped index maps
				// back to the same constant; the raw constant name is saved, not the label.
				String mode=MyDream.Motion.values()[which].toString();
				
				// Save new motion 
				SharedPreferences sp=getSharedPreferences(MyDream.PREFS_NAME, 0);
				sp.edit().putString("motion", mode).apply();
				 
			}
        });
        
        builder.show(); 
	}
	
	/**
	 * Unpacks a raw zip resource into the app files folder. It first copies the resource to
	 * files/tmp.zip, then unzips it, then deletes the temporary file. Each instance runs at most
	 * one extraction, because operationThread is never cleared.
	 */
	public class FileExtractor{
		  
		// Our handler
		private Handler handler=new Handler();
		
		// State of operation
		private boolean complete=false;
		
		// Progress dialog
	    private ProgressDialog progressDialog=null;
	    
	    // Our thread for operations. It's need not to lock interface at long operation
		private Thread operationThread=null;
		
		// Runnable to calls when operation is complete
		private Runnable onComplete=null;
		
		// Id of input resource
		private int inResource=0; 
	    
	    /**
	     * The resource id is only stored here; whether it exists is checked in extract().
	     */
	    public FileExtractor(int id){
	    	this.inResource=id;
	    }
	    
		/**
		 * Before a thread is started, the resource is opened and closed once to prove the id
		 * resolves. If it does not, the problem is only logged, no thread starts and onComplete
		 * never runs. A second call on the same instance logs and returns.
		 */
		public void extract(){ 
			
			// If extraction not started - start it
            if (operationThread==null){ 
            	// Check input resource exist
            	boolean error=false;
            	try {
            	    InputStream in=getResources().openRawResource(inResource);
            	    in.close();
            	} catch (Exception e) {
            		error=true;
            	}
            	if(error){
            		log("Error: Resource file "+inResource+" is not exist.");
            	}else{ 
                	// Start thread
                	operationThread=new Thread(new Runnable(){
        				@Override
        				public void run() { 
        					 
        					// showMessage, the work and hideMessage are posted or run in this
        					// order, and the handler queue runs posts first-in first-out, so the
        					// progress dialog is dismissed before onComplete runs on the main
        					// thread.
        					showMessage(); 
        				  	extract_async();
        				  	hideMessage();
        				  	 
        				  	// Launch onComplete runnable on thread from activity 
        					complete=true;
        					if (onComplete!=null){
        						handler.post(onComplete);
        					}
        				} 
        			});
        			operationThread.start();
            	}
            }else{
            	log("Error: image processing cant start because it's already running.");
            }
		}
		
		public boolean isComplete(){
			return complete;
		}

		public void setOnComplete(Runnable runnable) {
			onComplete=runnable;
		}

		/**
		 * Any failure in copying or unzipping is caught here, so the worker thread still reaches
		 * hideMessage and onComplete.
		 */
		private void extract_async(){
			try {
				Resources resources=getResources(); 
				String resName=resources.getResourceName(inResource);
				log("Resource name = "+resName);
					
				// The temporary zip sits in the same files folder that the zip is unpacked into.
				String pathToCopy=context.getFilesDir()+File.separator+"tmp.zip";
				log("Path to copy = "+pathToCopy);
				
				// Open zip resource file to Input Stream
		    	log("Opening resource file...");
		    	InputStream inputStream=resources.openRawResource(inResource);
			    
		    	// Create Output Stream to copy resource file as zip file
		    	File dest=new File(pathToCopy);
		    	long bytesCopied=0;
		    	byte[] buffer=new byte[1024*4];
		        int length;
		        OutputStream outputStream=new FileOutputStream(dest);
		        log("Copying file...");
		        try {
			    	// Copies in 4 KB chunks until read returns -1 at the end of the stream;
			    	// bytesCopied sums the chunks for the log line.
			    	while ((length=inputStream.read(buffer)) > 0) {
			    	     bytesCopied +=length;
			    	     outputStream.write(buffer, 0, length);
			    	}
		        } finally {
			    	inputStream.close();
			    	outputStream.close();
		        }
		    	log("Copied "+bytesCopied+" bytes.");
		    	
		    	// Unzip file
		    	log("Unzipping file...");
		    	boolean result=unZipIt(pathToCopy, PreferencesActivity.this.context.getFilesDir().getPath());
		    	if (result){
		    		log(showToast(context.getString(R.string.text_successfullySaved)));
		    	}else{
		    		log(showToast("Error unzipping file!"));
		    	}
		    	// The temporary copy is deleted whether unzipping succeeded or not, but not when
		    	// an exception skipped this line.
		    	new File(pathToCopy).delete();
		    	
			}catch(Exception | Error e){
				e.printStackTrace(); 
				log(showToast("Error extracting resources: e="+e.toString()));
			} 
		}
		
		/**
		 * Writes each zip entry to outputFolder plus the entry name, creating parent folders and
		 * overwriting existing files. Returns true only when every entry has been read without an
		 * IOException; otherwise it logs and returns false.
		 */
		public boolean unZipIt(String zipFile, String outputFolder){
		 
		     // Assume fail
		     boolean result=false;
			
			 byte[] buffer = new byte[1024];
		 
		     try{
		    	 
		    	File folder = new File(outputFolder);
		    	if(!folder.exists()){
		    		// mkdir creates a single level, which is enough because the output folder here
		    		// is the app's own files folder.
		    		folder.mkdir();
		    	}
		 
		    	ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
		    	try {
			    	ZipEntry ze = zis.getNextEntry();
		 
			    	while(ze!=null){
		    
			    	   String fileName = ze.getName();
			           File newFile = new File(outputFolder + File.separator + fileName);
		                
			           log("file unzip : "+ newFile.getAbsoluteFile());
		                
			            // Create all non exist folders
			            // else you will hit FileNotFoundException for compressed folder
			            new File(newFile.getParent()).mkdirs();
		              
			            if (!ze.isDirectory()){
				            FileOutputStream fos = new FileOutputStream(newFile);             
			        	        		  
				            try {
					            int len; 
					            // read on a ZipInputStream returns bytes of the current entry only
					            // and -1 at that entry's end, so each file receives exactly its
					            // own data.
					            while ((len = zis.read(buffer)) > 0) {
					            	fos.write(buffer, 0, len); 
						        }
				            } finally {
					            fos.close(); 
				            }
			            }   
			        	ze = zis.getNextEntry();
			    	}
		 
			         zis.closeEntry();
		    	} finally {
			    	 zis.close();
		    	}
		         
			     log("Done");
		    	 result=true;
		    	 
		    }catch(IOException ex){
		       ex.printStackTrace(); 
		       log("Error unzipping: "+ex.toString());
		    }
		    return result;
		}   
			
		/**
		 * Runs on the main thread through the handler. Any earlier dialog from this instance is
		 * dismissed first, and the new dialog uses the activity context because a dialog needs an
		 * activity window.
		 */
		private void showMessage(){
			handler.post(new Runnable(){
				public void run(){ 
					if (progressDialog!=null){
			    		progressDialog.dismiss();
			    	}
					progressDialog=new ProgressDialog(context);
			        progressDialog.setMessage(getApplicationContext().getResources().getString(R.string.text_extractingResources));
			        progressDialog.show();	
				}
        	});
		}

		private void hideMessage(){
			handler.post(new Runnable(){
		    	public void run(){ 
		    		if (progressDialog!=null){
		    			progressDialog.dismiss();
		    		}
		    	}
		    });
		}
				
		/**
		 * Posts the toast and returns the text so the caller can pass it straight to log().
		 */
		private String showToast(final String text){
			handler.post(new Runnable(){
				public void run(){
					Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
				}
		    });
			return text;
		}
					
	}
	
	/**
	 * Saves the current working images as a named preset by copying them from the files folder
	 * into files/presets/<name>. Like FileExtractor, each instance runs one background job and
	 * then posts onComplete.
	 */
	public class PresetSaver{
		  
		// Our handler
		private Handler handler=new Handler();
		
		// State of operation
		private boolean complete=false;
		
		// Progress dialog
	    private ProgressDialog progressDialog=null;
	    
	    // Our thread for operations. It's need not to lock interface at long operation
		private Thread operationThread=null;
		
		// Runnable to calls when operation is complete
		private Runnable onComplete=null;
		
		// Name for new preset
		private String inName=""; 
	    
	    public PresetSaver(String name){
	    	this.inName=name;
	    }
	    
		public void save(){ 
			
			// If saving no started - start it
            if (operationThread==null){ 
	            	// Start thread
                	operationThread=new Thread(new Runnable(){
        				@Override
        				public void run() { 
        					 
        					showMessage(); 
        				  	save_async();
        				  	hideMessage();
        				  	 
        				  	// Launch onComplete runnable on thread from activity 
        					complete=true;
        					if (onComplete!=null){
        						handler.post(onComplete);
        					}
        				} 
        			});
        			operationThread.start();
            }else{
            	log("Error: preset saving cant start because it's already running.");
            }
		}
		
		public boolean isComplete(){
			return complete;
		}

		public void setOnComplete(Runnable runnable) {
			onComplete=runnable;
		}

		private void save_async(){
			try { 
				log("New preset name = "+inName);
				final int buffSize=1024;
				
				// Get new folder for our preset
				File presetFolder=new File(getBaseContext().getFilesDir().getPath()+File.separator+"presets"+File.separator+inName); 
				log("New preset folder = "+presetFolder.getPath()); 
				
				// Make folder
				presetFolder.mkdirs();
				
				// Getting path to source folder
				File sourceFolder=new File(getBaseContext().getFilesDir().getPath());
				log("Source folder = "+presetFolder.getPath());
				
				// Copy files from source folder to preset folder
				String[] filesToCopy=new String[]{ 
					"mask.png", 
					"pic1.png", 
					"pic2.png",
				};
				// A file missing from the source folder is only logged and skipped, so a preset
				// can lack one of the three images; PresetApplier reports such a preset as broken.
				for (String sfile : filesToCopy) {
					
					// Check if source file is exist
					File source=new File(sourceFolder.getPath()+File.separator+sfile);
					log("Source file = "+source.getPath());
					if (source.isFile()){ 	
					
						File dest=new File(presetFolder.getPath()+File.separator+sfile); 
						log("Dest file = "+dest.getPath());
						
						log("Copying file "+sfile+"...");
						InputStream is = null;
						OutputStream os = null;
						try {
						    is = new FileInputStream(source);
						    os = new FileOutputStream(dest);
						    byte[] buffer = new byte[buffSize];
						    int length;
						    // Copies in 1 KB chunks until end of file; FileOutputStream truncates
						    // the destination first, so an older copy is fully replaced.
						    while ((length = is.read(buffer)) > 0) {
						        os.write(buffer, 0, length);
						    } 
						} finally { 
						    if (is != null) is.close();
						    if (os != null) os.close();
						}
						log("File "+sfile+" copied!");
					}else{
						log("Skip file not exists: "+source.getPath());
					}
				}
				log(showToast(context.getString(R.string.text_preset)+" "+inName+" "+context.getString(R.string.text_successfullySaved)+"!"));
		    	
			}catch(Exception | Error e){
				e.printStackTrace(); 
				log(showToast("Error saving preset: e="+e.toString()));
			} 
		}
			
		private void showMessage(){
			handler.post(new Runnable(){
				public void run(){ 
					if (progressDialog!=null){
			    		progressDialog.dismiss();
			    	}
					progressDialog=new ProgressDialog(context);
			        progressDialog.setMessage(getApplicationContext().getResources().getString(R.string.text_preparingImage));
			        progressDialog.show();	
				}
        	});
		}

		private void hideMessage(){
			handler.post(new Runnable(){
		    	public void run(){ 
		    		if (progressDialog!=null){
		    			progressDialog.dismiss();
		    		}
		    	}
		    });
		}
				
		private String showToast(final String text){
			handler.post(new Runnable(){
				public void run(){
					Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
				}
		    });
			return text;
		}
					
	}

	/**
	 * Applies a preset folder. It copies mask.png, pic1.png and pic2.png into the files folder,
	 * points the image and mask preferences at those copies and closes the activity. Its entry
	 * point is named save().
	 */
	public class PresetApplier{
		  
		// Our handler
		private Handler handler=new Handler();
		
		// State of operation
		private boolean complete=false;
		
		// Progress dialog
	    private ProgressDialog progressDialog=null;
	    
	    // Our thread for operations. It's need not to lock interface at long operation
		private Thread operationThread=null;
		
		// Runnable to calls when operation is complete
		private Runnable onComplete=null;
		
		// Folder of preset to apply
		private File inFile=null; 
	    
	    public PresetApplier(File presetFolder){ 
	    	this.inFile=presetFolder;
	    }
	    
		public void save(){ 
			
			// If saving no started - start it
            if (operationThread==null){ 
	            	// Start thread
                	operationThread=new Thread(new Runnable(){
        				@Override
        				public void run() { 
        					 
        					showMessage(); 
        				  	save_async();
        				  	hideMessage();
        				  	 
        				  	// Launch onComplete runnable on thread from activity 
        					complete=true;
        					if (onComplete!=null){
        						handler.post(onComplete);
        					}
        				} 
        			});
        			operationThread.start();
            }else{
            	log("Error: preset saving cant start because it's already running.");
            }
		}
		
		public boolean isComplete(){
			return complete;
		}

		public void setOnComplete(Runnable runnable) {
			onComplete=runnable;
		}

		private void save_async(){
			try { 
				log("Apply preset: = "+inFile);
				
				// Copy preset files to the working folder
				final File maskFileOld=new File(inFile+File.separator+"mask.png"); 
				log("Old mask file = "+maskFileOld.getPath()); 
				final File maskFile=new File(context.getFilesDir()+File.separator+"mask.png"); 
				log("New mask file = "+maskFile.getPath());
				final File pic1FileOld=new File(inFile+File.separator+"pic1.png"); 
				log("Old p1 file = "+pic1FileOld.getPath()); 
				final File pic1File=new File(context.getFilesDir()+File.separator+"pic1.png"); 
				log("New p1 file = "+pic1File.getPath());
				final File pic2FileOld=new File(inFile+File.separator+"pic2.png"); 
				log("Old p2 file = "+pic2FileOld.getPath()); 
				final File pic2File=new File(context.getFilesDir()+File.separator+"pic2.png"); 
				log("New p2 file = "+pic2File.getPath()); 
				// A preset missing one of its three files is broken: nothing is copied and the
				// preferences stay unchanged.
				if (maskFileOld.isFile() && pic1FileOld.isFile() && pic2FileOld.isFile()){
					// The path checks skip the copy when the preset folder is the files folder
					// itself; opening a FileOutputStream on the source would truncate it before it
					// could be read.
					if (!maskFileOld.getPath().equals(maskFile.getPath())){ 
						log("Copying file...");
						copyFile(maskFileOld, maskFile);
					}
					if (!pic1FileOld.getPath().equals(pic1File.getPath())){ 
						log("Copying file...");
						copyFile(pic1FileOld, pic1File);
					}
					if (!pic2FileOld.getPath().equals(pic2File.getPath())){ 
						log("Copying file...");
						copyFile(pic2FileOld, pic2File);
					}
					// Save sharedPreferences
			        SharedPreferences sp=getSharedPreferences(MyDream.PREFS_NAME, 0); 
	    			SharedPreferences.Editor edit=sp.edit();
	    			edit.putString("img1_mode", "image");
	    	        edit.putString("img2_mode", "image"); 
	    	        // Both image slots are switched to "image" mode and, like the mask, now refer
	    	        // to the fixed copies in the files folder rather than to the preset folder.
	    	        edit.putString("img1_file", pic1File.getPath());
	    	        edit.putString("img2_file", pic2File.getPath());
                	edit.putString("mask_file", maskFile.getPath());
                	edit.apply();
	    			
                	// Inform
					log(showToast(context.getString(R.string.text_preset)+" "+inFile.getName()+" "+context.getString(R.string.text_successfullySaved)+"!"));
	    	
					// Close preferences
					handler.post(new Runnable(){
						public void run(){
							finish();
						}
					});
					
				}else{ 
					log(showToast(context.getString(R.string.text_error)+": "+context.getString(R.string.text_preset)+" "+inFile.getName()+" "+context.getString(R.string.text_broken)+"!"));
				}
			}catch(Exception | Error e){
				e.printStackTrace(); 
				log(showToast("Error saving preset: e="+e.toString()));
			} 
		}
			
		private void showMessage(){
			handler.post(new Runnable(){
				public void run(){ 
					if (progressDialog!=null){
			    		progressDialog.dismiss();
			    	}
					progressDialog=new ProgressDialog(context);
			        progressDialog.setMessage(getApplicationContext().getResources().getString(R.string.text_preparingImage));
			        progressDialog.show();	
				}
        	});
		}

		private void hideMessage(){
			handler.post(new Runnable(){
		    	public void run(){ 
		    		if (progressDialog!=null){
		    			progressDialog.dismiss();
		    		}
		    	}
		    });
		}
				
		private String showToast(final String text){
			handler.post(new Runnable(){
				public void run(){
					Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
				}
		    });
			return text;
		}
		
		/**
		 * Replaces dest with the contents of source in 1 KB chunks; both streams are closed in the
		 * finally block, even when reading or writing fails.
		 */
		private void copyFile(File source, File dest) throws IOException{
			final int buffSize=1024;
		    InputStream is = null;
		    OutputStream os = null;
		    try {
		        is = new FileInputStream(source);
		        os = new FileOutputStream(dest);
		        byte[] buffer = new byte[buffSize];
		        int length;
		        while ((length = is.read(buffer)) > 0) {
		            os.write(buffer, 0, length);
		        } 
		    } finally { 
		        if (is != null) is.close();
		        if (os != null) os.close();
		    } 
		}
	}
	
}
