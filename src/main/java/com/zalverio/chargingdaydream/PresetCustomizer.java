/*
 * Lets the user pick three daydream image sources (picture 1, a mask and picture 2) and turns each
 * pick into a screen-sized PNG in the app's files directory. A tap on one of the three slot
 * buttons opens a small menu dialog with gallery and template options, plus a colour option for
 * the two pictures. Each option starts another activity with a request code that encodes both the
 * slot and the source. onActivityResult maps the code back to a slot, hands the chosen file to an
 * ImagePreparer that decodes, scales and crops it on a worker thread, and stores the output path
 * in MyDream's shared preferences. refreshDescriptions reads those preferences back into three
 * description labels, both on resume and after each image is written.
 */
package com.zalverio.chargingdaydream;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

public class PresetCustomizer extends Activity implements View.OnClickListener {

	/**
	 * Holds this same activity so that anonymous listeners can start activities and read the files
	 * directory through one field; it is the same object as PresetCustomizer.this.
	 */
	public Activity context = this;

	/**
	 * Request codes for startActivityForResult, each pairing a slot (picture 1, mask, picture 2)
	 * with a source (gallery, pattern, colour); onActivityResult dispatches on them, so the values
	 * must stay distinct. The mask has no colour code because its menu offers no colour row.
	 */
	static final int PICTURE1_GALLERY_SELECTED = 1;
	static final int PICTURE1_PATTERN_SELECTED = 2;
	static final int PICTURE1_COLOR_SELECTED = 3;
	static final int MASK_GALLERY_SELECTED = 4;
	static final int MASK_PATTERN_SELECTED = 5;
	static final int PICTURE2_GALLERY_SELECTED = 6;
	static final int PICTURE2_PATTERN_SELECTED = 7;
	static final int PICTURE2_COLOR_SELECTED = 8;

	/**
	 * The source menu currently shown; every row's listener dismisses it and sets it to null
	 * before starting a picker, so a second tap finds null and skips the dismiss.
	 */
	private AlertDialog dialog = null;

	/**
	 * Runs after onCreate and again when a picker activity returns, after onActivityResult, so the
	 * labels pick up newly saved preferences; an image still being prepared at that point shows as
	 * not selected until onComplete refreshes again.
	 */
	protected void onResume() {
		super.onResume();
		this.refreshDescriptions();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.customize_preset_layout);

		// getActionBar can return null, for example under a theme without an action bar, so the up
		// arrow and title are set only when one exists.
		ActionBar actionBar = this.getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(R.string.text_daydreamSettings);
		}
	}

	@Override
	public void onClick(View v) {
		// Only the three slot buttons react; the tapped view is passed on so the menu can tailor
		// its rows and request codes to that slot.
		if (v.getId() == R.id.button_picture1
				|| v.getId() == R.id.button_mask
				|| v.getId() == R.id.button_picture2) {
			showSourceSelectorDialog(v);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		this.getMenuInflater().inflate(R.menu.preset_customizer_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home closes this screen; preview opens a dialog hosting an IndicatorView built on this
		// activity, closed by its Close button.
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			break;
		case R.id.action_preview:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(new IndicatorView(this));
			builder.setPositiveButton(R.string.text_close, null);
			builder.show();
			break;
		default:
			break;
		}

		// Every item, handled here or not, still returns the superclass result rather than true.
		return super.onOptionsItemSelected(item);
	}

	// ---//---//---//---//---//---//---//---//---//---//---//---//---

	private void showSourceSelectorDialog(final View v) {

		// Builds the menu in code as a vertical LinearLayout of text rows separated by 2-pixel
		// grey bars, with gallery and template rows for every slot and a colour row only for the
		// two pictures. v is the tapped slot button, and each row's listener reads v.getId() to
		// choose its request code.
		@SuppressWarnings("all")
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LinearLayout menuLinear = new LinearLayout(this);
		builder.setView(menuLinear);
		menuLinear.setOrientation(LinearLayout.VERTICAL);

		// The dialog is shown before the rows exist; rows added to menuLinear afterwards still
		// appear because that layout is already the dialog's content view.
		dialog = builder.show();

		// Лейаут для пункта "выбрать галлерею"
		TextView button_gallery;
		button_gallery = new TextView(this);
		button_gallery
				.setTextColor(this.getResources().getColor(
						android.R.color.primary_text_dark_nodisable));
		button_gallery
				.setBackgroundResource(android.R.drawable.list_selector_background);
		// Converts 20 dp for the left, top and bottom and 60 dp for the right into pixels for the
		// current density; at a density of 2.0 that is 40 px and 120 px, truncated by the int
		// cast.
		int leftPaddingPx = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 20, this.getResources()
						.getDisplayMetrics());
		int topPaddingPx = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 20, this.getResources()
						.getDisplayMetrics());
		int rightPaddingPx = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 60, this.getResources()
						.getDisplayMetrics());
		int bottomPaddingPx = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 20, this.getResources()
						.getDisplayMetrics());
		button_gallery.setPadding(leftPaddingPx, topPaddingPx, rightPaddingPx,
				bottomPaddingPx);
		button_gallery.setText(R.string.text_selectGallery);
		menuLinear.addView(button_gallery);
		button_gallery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v2) {
				if (dialog != null) {
					dialog.dismiss();
					dialog = null;
				}
				// ACTION_PICK on the external images URI asks a gallery app for one image; its
				// content URI comes back to onActivityResult as data.getData().
				Intent i = new Intent(Intent.ACTION_PICK,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				if (v.getId() == R.id.button_picture1) {
					context.startActivityForResult(i,
							PICTURE1_GALLERY_SELECTED);
				} else if (v.getId() == R.id.button_mask) {
					context.startActivityForResult(i, MASK_GALLERY_SELECTED);
				}
				if (v.getId() == R.id.button_picture2) {
					context.startActivityForResult(i,
							PICTURE2_GALLERY_SELECTED);
				}
			}
		});

		// Разделитель
		FrameLayout delimiter = new FrameLayout(this);
		// The height 2 is in raw pixels, not dp, so the bar gets thinner on denser screens.
		LinearLayout.LayoutParams delimiterLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				2);
		delimiter.setLayoutParams(delimiterLayoutParams);
		delimiter.setBackgroundColor(Color.GRAY);
		menuLinear.addView(delimiter);

		// Лейаут для пункта "выбрать шаблон"
		TextView button_pattern;
		button_pattern = new TextView(this);
		button_pattern
				.setTextColor(this.getResources().getColor(
						android.R.color.primary_text_dark_nodisable));
		button_pattern
				.setBackgroundResource(android.R.drawable.list_selector_background);
		leftPaddingPx = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 20,
				this.getResources().getDisplayMetrics());
		topPaddingPx = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 20,
				this.getResources().getDisplayMetrics());
		rightPaddingPx = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 60,
				this.getResources().getDisplayMetrics());
		bottomPaddingPx = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 20,
				this.getResources().getDisplayMetrics());
		button_pattern.setPadding(leftPaddingPx, topPaddingPx, rightPaddingPx,
				bottomPaddingPx);
		button_pattern.setText(R.string.text_selectTemplate);
		menuLinear.addView(button_pattern);
		button_pattern.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v2) {
				if (dialog != null) {
					dialog.dismiss();
					dialog = null;
				}

				// Points the picker at a folder under the app's files directory: patterns_img for
				// the pictures and patterns_mask for the mask.
				Uri uri = null;
				if (v.getId() == R.id.button_picture1
						|| v.getId() == R.id.button_picture2) {
					uri = Uri.fromFile(new File(context.getFilesDir()
							+ File.separator + "patterns_img"));
				}
				if (v.getId() == R.id.button_mask) {
					uri = Uri.fromFile(new File(context.getFilesDir()
							+ File.separator
							+ "patterns_mask"));
				}

				// ACTION_PICK_IMAGE_FILE is MyDream's own picker action, with the folder as its
				// data URI; its answer is read back from the "file" string extra.
				Intent i = new Intent(MyDream.ACTION_PICK_IMAGE_FILE, uri);
				if (v.getId() == R.id.button_picture1) {
					context.startActivityForResult(i,
							PICTURE1_PATTERN_SELECTED);
				}
				if (v.getId() == R.id.button_mask) {
					context.startActivityForResult(i, MASK_PATTERN_SELECTED);
				}
				if (v.getId() == R.id.button_picture2) {
					context.startActivityForResult(i,
							PICTURE2_PATTERN_SELECTED);
				}
			}
		});

		// The separator and the colour row are added only for the two picture slots.
		if (v.getId() == R.id.button_picture1
				|| v.getId() == R.id.button_picture2) {
			// Разделитель
			delimiter = new FrameLayout(this);
			delimiterLayoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					2);
			delimiter.setLayoutParams(delimiterLayoutParams);
			delimiter.setBackgroundColor(Color.GRAY);
			menuLinear.addView(delimiter);
		}

		if (v.getId() == R.id.button_picture1
				|| v.getId() == R.id.button_picture2) {
			// Лейаут для пункта "выбрать цвет"
			TextView button_color = new TextView(this);
			button_color
					.setTextColor(this.getResources().getColor(
							android.R.color.primary_text_dark_nodisable));
			button_color
					.setBackgroundResource(android.R.drawable.list_selector_background);
			leftPaddingPx = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 20, this.getResources()
							.getDisplayMetrics());
			topPaddingPx = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 20, this.getResources()
							.getDisplayMetrics());
			rightPaddingPx = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 60, this.getResources()
							.getDisplayMetrics());
			bottomPaddingPx = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 20, this.getResources()
							.getDisplayMetrics());
			button_color.setPadding(leftPaddingPx, topPaddingPx,
					rightPaddingPx, bottomPaddingPx);
			button_color.setText(R.string.text_selectColor);
			button_color.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v2) {
					if (dialog != null) {
						dialog.dismiss();
						dialog = null;
					}

					// The colour picker also answers with a file path in the "file" extra, which
					// is why onActivityResult handles each colour code together with the pattern
					// code of the same slot.
					Intent i = new Intent(MyDream.ACTION_PICK_COLOR);
					if (v.getId() == R.id.button_picture1) {
						context.startActivityForResult(i,
								PICTURE1_COLOR_SELECTED);
					}
					if (v.getId() == R.id.button_picture2) {
						context.startActivityForResult(i,
								PICTURE2_COLOR_SELECTED);
					}
				}
			});
			menuLinear.addView(button_color);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled picks and results without an intent are ignored, so the saved preferences stay
		// as they were.
		if (resultCode == RESULT_OK && data != null) {
			if (requestCode == PICTURE1_GALLERY_SELECTED) {
				try {
					// Получаем имя файла
					String[] filePathColumn = { MediaStore.Images.Media.DATA };
					// A gallery result is a content URI; querying MediaStore.Images.Media.DATA
					// turns it into a file path that BitmapFactory.decodeFile in ImagePreparer can
					// open.
					Cursor cursor = context.getContentResolver().query(
							data.getData(), filePathColumn, null, null, null);

					String inFile;
					try {
						cursor.moveToFirst();
						inFile = cursor.getString(cursor
								.getColumnIndex(filePathColumn[0]));
					} finally {
						// finally closes the cursor even when reading the column throws; the outer
						// catch then reports the exception in a toast.
						cursor.close();
					}

					// Готовим изображение
					ImagePreparer imagePreparer = new ImagePreparer();
					imagePreparer.setInPath(inFile);
					// Every picture 1 source writes the same pic1.png, so gallery, pattern and
					// colour picks for that slot replace one another.
					String outFile = context.getFilesDir() + File.separator
							+ "pic1.png";
					imagePreparer.setOutPath(outFile);
					imagePreparer.setOnComplete(new Runnable() {
						@Override
						public void run() {
							refreshDescriptions();
						}
					});
					// prepare() returns at once while the file is written in the background; the
					// preferences below point to the output path before it exists, which is why
					// onComplete refreshes the descriptions once the file is written. When it
					// can't start, the previous choice stays.
					if (!imagePreparer.prepare()) {
						return;
					}

					// Сохраняем настройки
					SharedPreferences settings = context
							.getSharedPreferences(MyDream.PREFS_NAME, 0);
					SharedPreferences.Editor editor = settings.edit();
					// img1_mode "image" makes refreshDescriptions check img1_file for slot 1;
					// apply saves in the background, and all picture 1 branches use the same keys,
					// so the last pick wins.
					editor.putString("img1_mode", "image");
					editor.putString("img1_file", outFile);
					editor.apply();
					Log.d("TAG", "Preferences saved.");
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(this,
							"Error processing gallery response: "
									+ e.toString(), Toast.LENGTH_SHORT).show();
				}
			} else if (requestCode == PICTURE2_GALLERY_SELECTED) {
				try {
					// Получаем имя файла
					String[] filePathColumn = { MediaStore.Images.Media.DATA };
					Cursor cursor = context.getContentResolver().query(
							data.getData(), filePathColumn, null, null, null);

					String inFile;
					try {
						cursor.moveToFirst();
						inFile = cursor.getString(cursor
								.getColumnIndex(filePathColumn[0]));
					} finally {
						cursor.close();
					}

					// Готовим изображение
					ImagePreparer imagePreparer = new ImagePreparer();
					imagePreparer.setInPath(inFile);
					String outFile = context.getFilesDir() + File.separator
							+ "pic2.png";
					imagePreparer.setOutPath(outFile);
					imagePreparer.setOnComplete(new Runnable() {
						@Override
						public void run() {
							refreshDescriptions();
						}
					});
					if (!imagePreparer.prepare()) {
						return;
					}

					// Сохраняем настройки
					SharedPreferences settings = context
							.getSharedPreferences(MyDream.PREFS_NAME, 0);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("img2_mode", "image");
					editor.putString("img2_file", outFile);
					editor.apply();
					Log.d("TAG", "Preferences saved.");
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(this,
							"Error processing gallery response: "
									+ e.toString(), Toast.LENGTH_SHORT).show();
				}
			} else if (requestCode == MASK_GALLERY_SELECTED) {
				try {
					// Получаем имя файла
					String[] filePathColumn = { MediaStore.Images.Media.DATA };
					Cursor cursor = context.getContentResolver().query(
							data.getData(), filePathColumn, null, null, null);

					String inFile;
					try {
						cursor.moveToFirst();
						inFile = cursor.getString(cursor
								.getColumnIndex(filePathColumn[0]));
					} finally {
						cursor.close();
					}

					// Готовим изображение
					ImagePreparer imagePreparer = new ImagePreparer();
					imagePreparer.setInPath(inFile);
					String outFile = context.getFilesDir() + File.separator
							+ "mask.png";
					imagePreparer.setOutPath(outFile);
					imagePreparer.setOnComplete(new Runnable() {
						@Override
						public void run() {
							refreshDescriptions();
						}
					});
					if (!imagePreparer.prepare()) {
						return;
					}

					// Сохраняем настройки
					SharedPreferences settings = context
							.getSharedPreferences(MyDream.PREFS_NAME, 0);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("mask_file", outFile);
					editor.apply();
					Log.d("TAG", "Preferences saved.");
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(this,
							"Error processing gallery response: "
									+ e.toString(), Toast.LENGTH_SHORT).show();
				}
			} else if (requestCode == PICTURE1_PATTERN_SELECTED || requestCode == PICTURE1_COLOR_SELECTED) {
				try {
					// Получаем имя файла
					String inFile = data
							.getStringExtra("file");

					// A missing or empty "file" extra stops here with a toast before any preparer
					// is created, so nothing is written or saved.
					if (inFile == null || inFile.equals("")) {
						Toast.makeText(this,
								"Error: no file selected",
								Toast.LENGTH_SHORT).show();
						return;
					}

					// Готовим изображение
					ImagePreparer imagePreparer = new ImagePreparer();
					imagePreparer.setInPath(inFile);
					String outFile = context.getFilesDir() + File.separator
							+ "pic1.png";
					imagePreparer.setOutPath(outFile);
					imagePreparer.setOnComplete(new Runnable() {
						@Override
						public void run() {
							refreshDescriptions();
						}
					});
					if (!imagePreparer.prepare()) {
						return;
					}

					// Сохраняем настройки
					SharedPreferences settings = context
							.getSharedPreferences(MyDream.PREFS_NAME, 0);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("img1_mode", "image");
					editor.putString("img1_file", outFile);
					editor.apply();
					Log.d("TAG", "Preferences saved.");
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(this,
							"Error processing image selector response: "
									+ e.toString(), Toast.LENGTH_SHORT).show();
				}
			} else if (requestCode == PICTURE2_PATTERN_SELECTED || requestCode == PICTURE2_COLOR_SELECTED) {
				try {
					// Получаем имя файла
					String inFile = data
							.getStringExtra("file");

					if (inFile == null || inFile.equals("")) {
						Toast.makeText(this,
								"Error: no file selected",
								Toast.LENGTH_SHORT).show();
						return;
					}

					// Готовим изображение
					ImagePreparer imagePreparer = new ImagePreparer();
					imagePreparer.setInPath(inFile);
					String outFile = context.getFilesDir() + File.separator
							+ "pic2.png";
					imagePreparer.setOutPath(outFile);
					imagePreparer.setOnComplete(new Runnable() {
						@Override
						public void run() {
							refreshDescriptions();
						}
					});
					if (!imagePreparer.prepare()) {
						return;
					}

					// Сохраняем настройки
					SharedPreferences settings = context
							.getSharedPreferences(MyDream.PREFS_NAME, 0);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("img2_mode", "image");
					editor.putString("img2_file", outFile);
					editor.apply();
					Log.d("TAG", "Preferences saved.");
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(this,
							"Error processing image selector response: "
									+ e.toString(), Toast.LENGTH_SHORT).show();
				}
			} else if (requestCode == MASK_PATTERN_SELECTED) {
				try {
					// Получаем имя файла
					String inFile = data
							.getStringExtra("file");

					if (inFile == null || inFile.equals("")) {
						Toast.makeText(this,
								"Error: no file selected",
								Toast.LENGTH_SHORT).show();
						return;
					}

					// Готовим изображение
					ImagePreparer imagePreparer = new ImagePreparer();
					imagePreparer.setInPath(inFile);
					String outFile = context.getFilesDir() + File.separator
							+ "mask.png";
					imagePreparer.setOutPath(outFile);
					imagePreparer.setOnComplete(new Runnable() {
						@Override
						public void run() {
							refreshDescriptions();
						}
					});
					if (!imagePreparer.prepare()) {
						return;
					}

					// Сохраняем настройки
					SharedPreferences settings = context
							.getSharedPreferences(MyDream.PREFS_NAME, 0);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("mask_file", outFile);
					editor.apply();
					Log.d("TAG", "Preferences saved.");
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(this,
							"Error processing image selector response: "
									+ e.toString(), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Fills each label in its own try block, so a missing view or other failure on one label does
	 * not stop the others. Example: with img1_mode "image" and img1_file naming pic1.png, the
	 * label reads file-selected once the worker has written it, but not-selected right after a
	 * pick, until onComplete calls this again.
	 */
	public void refreshDescriptions() {
		SharedPreferences settings = this.getSharedPreferences(MyDream.PREFS_NAME, 0);
		Resources resources = getResources();

		TextView textView;
		try {
			textView = (TextView) this.findViewById(R.id.picture1description);
			String mode = settings.getString("img1_mode", "none");
			// Colour mode appends the stored img1_color value, or the default "none" when that key
			// is unset.
			if (mode.equals("color")) {
				String color = settings.getString("img1_color", "none");
				textView.setText(resources.getString(R.string.text_colorSelected) + ": " + color);
			} else if (mode.equals("image")) {
				String file = settings.getString("img1_file", "none");
				File f = new File(file);
				// isFile is false for an output that is missing or not yet written, and that case
				// gives the not-selected text.
				if (f.isFile()) {
					textView.setText(resources.getString(R.string.text_fileSelected));
				} else {
					textView.setText(resources.getString(R.string.text_notSelected));
				}
			} else {
				textView.setText(resources.getString(R.string.text_notSelected));
			}
		} catch (Exception ignore) {}

		try {
			textView = (TextView) this.findViewById(R.id.maskdescription);
			String file = settings.getString("mask_file", "none");
			File f = new File(file);
			if (f.isFile()) {
				textView.setText(resources.getString(R.string.text_fileSelected));
			} else {
				textView.setText(resources.getString(R.string.text_notSelected));
			}
		} catch (Exception ignore) {}

		try {
			textView = (TextView) this.findViewById(R.id.picture2description);
			String mode2 = settings.getString("img2_mode", "none");
			if (mode2.equals("color")) {
				String color2 = settings.getString("img2_color", "none");
				textView.setText(resources.getString(R.string.text_colorSelected) + ": " + color2);
			} else if (mode2.equals("image")) {
				String file2 = settings.getString("img2_file", "none");
				File f2 = new File(file2);
				if (f2.isFile()) {
					textView.setText(resources.getString(R.string.text_fileSelected));
				} else {
					textView.setText(resources.getString(R.string.text_notSelected));
				}
			} else {
				textView.setText(resources.getString(R.string.text_notSelected));
			}
		} catch (Exception ignore) {}
	}

	/**
	 * One-shot worker: set inPath, outPath and optionally onComplete, then call prepare once. It
	 * decodes the input down-sampled near the screen size, center-crops it to exactly the screen's
	 * pixel size and writes a PNG. The Handler binds to the thread that constructs the preparer,
	 * so it must be built on the UI thread for its dialogs, toasts and onComplete to run there.
	 */
	public class ImagePreparer {

		private Handler handler = new Handler();
		/**
		 * Set to true by the worker when prepare_async returns, whether the image was written or
		 * an error was caught.
		 */
		private boolean complete = false;
		private ProgressDialog progressDialog = null;
		/**
		 * Non-null once prepare has started a thread and never cleared, so a second prepare on the
		 * same instance is refused.
		 */
		private Thread operationThread = null;

		private Runnable onComplete = null;

		private String inPath = null;
		private String outPath = null;

		public ImagePreparer() {
		}

		/**
		 * Returns whether processing started, so that the caller keeps the previous choice when
		 * it did not.
		 */
		public boolean prepare() {
			if (operationThread == null) {
				// On any failed precondition the method shows an error toast and returns without
				// showing a dialog and without running onComplete.
				if (inPath == null) {
					Log.d("TAG", showToast("Error: image processing cant start because inPath don't received."));
					return false;
				}

				if (outPath == null) {
					Log.d("TAG", showToast("Error: image processing cant start because outPath don't received."));
					return false;
				}

				// Only checks that the input exists; an unreadable or non-image file passes here
				// and is reported later by prepare_async's catch.
				if (!new File(inPath).exists()) {
					Log.d("TAG", showToast("Error: image processing cant start because inPath file is not exists."));
					return false;
				}

				// The worker posts the progress dialog, processes, posts its dismissal, then marks
				// completion and posts onComplete. All these posts go to the same handler and run
				// in order, so the dialog is gone before onComplete refreshes the labels.
				operationThread = new Thread(new Runnable() {
					public void run() {
						ImagePreparer.this.showMessage();
						ImagePreparer.this.prepare_async();
						ImagePreparer.this.hideMessage();
						ImagePreparer.this.complete = true;
						if (ImagePreparer.this.onComplete != null) {
							handler.post(onComplete);
						}
					}
				});
				operationThread.start();
				return true;
			} else {
				Log.d("TAG", "Error: image processing cant start because it's already running.");
				return false;
			}
		}

		public boolean isComplete() {
			return this.complete;
		}

		public void setOnComplete(Runnable onComplete) {
			this.onComplete = onComplete;
		}

		public void setInPath(String inPath) {
			this.inPath = inPath;
		}

		public void setOutPath(String outPath) {
			this.outPath = outPath;
		}

		/**
		 * Runs on the worker thread. Any Exception or Error, including running out of memory while
		 * decoding, is caught and shown in a toast. A file that BitmapFactory cannot decode gives
		 * a null bitmap, so the next getWidth call throws and ends up in the same catch.
		 */
		private void prepare_async() {
			try {

				// Получаем размер экрана
				@SuppressWarnings("all")
				Display display = PresetCustomizer.this.getWindowManager().getDefaultDisplay();
				Point size = new Point();
				// The output is cropped to these pixel dimensions, so it follows the display's
				// orientation at the moment of processing.
				display.getSize(size);
				int screen_width = size.x;
				int screen_height = size.y;

				Log.d("TAG", "Display resolution: x="+screen_width + " y="+screen_height);
				Log.d("TAG", "InputFile: inPath="+this.inPath);
				Log.d("TAG", "OutputFile: outPath="+this.outPath);

				// Получаем размер изображения
				BitmapFactory.Options options = new BitmapFactory.Options();
				// The first pass reads only the bounds into options, without allocating pixel
				// memory.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(this.inPath, options);
				int image_height = options.outHeight;
				int image_width = options.outWidth;

				Log.d("TAG", "Original image size: x="+image_width + " y="+image_height);

				// Получаем сэмпл сайз для уменьшения изображения при декодинге
				// иначе нас может убить OutOfMemory
				int inSampleSize = calculateInSampleSize(image_width,
						image_height, screen_width, screen_height);

				Log.d("TAG", "inSampleSize: iss="+inSampleSize);

				// The second pass decodes the pixels, reduced by the power-of-two factor in each
				// dimension.
				options.inSampleSize = inSampleSize;
				options.inJustDecodeBounds = false;
				Bitmap inBitmap = BitmapFactory.decodeFile(this.inPath, options);

				int loaded_image_width = inBitmap.getWidth();
				int loaded_image_height = inBitmap.getHeight();

				Log.d("TAG", "Bitmap loaded! Loaded image size: x="+loaded_image_width + " y="+loaded_image_height);

				Bitmap outBitmap = scaleCenterCrop(inBitmap,
						screen_width, screen_height);

				Log.d("TAG", "Bitmap resized! Resized image size: x="+outBitmap.getWidth() + " y="+outBitmap.getHeight());
				File path = new File(this.outPath);
				FileOutputStream fOut = new FileOutputStream(path);
				// PNG is lossless, so the quality value 100 has no effect on the output.
				outBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
				fOut.flush();
				fOut.close();
				// When scaleCenterCrop returns its input unchanged, inBitmap and outBitmap are one
				// object and both calls recycle it.
				inBitmap.recycle();
				outBitmap.recycle();

				Log.d("TAG", "Image saved!! path="+path);
				Log.d("TAG", showToast("Successfully saved to " + path + "."));
			} catch (Exception | Error e) {
				e.printStackTrace();
				Log.d("TAG", showToast("Error preparing image: e="+e.toString()));
			}
		}

		// Рассчитывает сэмпл сайз исходя из ширины и высоты ресурса.
		private int calculateInSampleSize(int width, int height,
				int reqWidth, int reqHeight) {
			// Example: a 4000x3000 image for a 720x1280 screen gives halves of 2000 and 1500. Both
			// still exceed the target at factor 1 (1500 > 1280, 2000 > 720), so the factor doubles
			// to 2; at 2, 750 is not above 1280, so the loop stops at 2 and the decode is
			// 2000x1500. For a 1080x1920 screen, 1500 is already not above 1920, so the factor
			// stays 1.
			int inSampleSize = 1;
			if (height > reqHeight || width > reqWidth) {
				// Вычисление самого большого inSampleSize, который является
				// степенью двойки и одновременно оставляет и высоту и ширину
				// larger than the requested height and width.
				int halfHeight = height / 2;
				int halfWidth = width / 2;
				while ((halfHeight / inSampleSize) > reqHeight
						&& (halfWidth / inSampleSize) > reqWidth) {
					inSampleSize *= 2;
				}
			}

			return inSampleSize;
		}

		/**
		 * Posted to the handler's thread; any dialog this preparer showed earlier is dismissed
		 * first, so at most one of its own is visible.
		 */
		private void showMessage() {
			handler.post(new Runnable() {
				public void run() {
					// Если существовал progressDialog, то убиваем его.
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					// Создаем новый progressDialog.
					progressDialog = new ProgressDialog(PresetCustomizer.this);
					progressDialog.setMessage(getApplicationContext()
							.getResources().getString(R.string.text_preparingImage));
					progressDialog.show();
				}
			});
		}

		/**
		 * Dismisses only the dialog this preparer created; a preparer that never showed one does
		 * nothing here.
		 */
		private void hideMessage() {
			handler.post(new Runnable() {
				public void run() {
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
				}
			});
		}

		/**
		 * Posts the toast to the handler's thread and returns the same text, so one call both
		 * shows a message and hands it to Log.d.
		 */
		private String showToast(final String text) {
			handler.post(new Runnable() {
				public void run() {
					Toast.makeText(PresetCustomizer.this, text,
							Toast.LENGTH_SHORT).show();
				}
			});
			return text;
		}

		/**
		 * Covers the whole target while keeping the aspect ratio, cropping the overflow evenly
		 * from both sides. Example: 2000x1500 into 720x1280 gives scales 0.36 and about 0.853, so
		 * 0.853 wins; the image becomes about 1707x1280 with left about -493 and top 0, keeping
		 * the middle 720 columns.
		 */
		public Bitmap scaleCenterCrop(Bitmap source, int newWidth,
				int newHeight) {
			int sourceWidth = source.getWidth();
			int sourceHeight = source.getHeight();

			if (newWidth == sourceWidth && newHeight == sourceHeight) {
				return source;
			}

			// Compute the scaling factors to fit the new height and width,
			// respectively.
			// To cover the final image, the final scaling will be the bigger
			// of these two.
			float xScale = (float) newWidth / sourceWidth;
			float yScale = (float) newHeight / sourceHeight;
			float scale = Math.max(xScale, yScale);

			// Now get the size of the source bitmap when scaled
			float scaledWidth = scale * sourceWidth;
			float scaledHeight = scale * sourceHeight;

			// Let's find out the upper left coordinates if the scaled bitmap
			// should be centered in the new size give by the parameters
			float left = (newWidth - scaledWidth) / 2;
			float top = (newHeight - scaledHeight) / 2;

			// The target rectangle for the new, scaled version of the source
			// bitmap
			RectF targetRect = new RectF(left, top, left + scaledWidth, top
					+ scaledHeight);

			// Finally, we create a new bitmap of the specified size and draw our
			// new,
			// scaled bitmap onto it.
			Bitmap dest = Bitmap.createBitmap(newWidth, newHeight,
					source.getConfig());
			Canvas canvas = new Canvas(dest);
			// A null source rect draws the whole source stretched into targetRect; the parts that
			// fall outside dest are clipped away.
			canvas.drawBitmap(source, null, targetRect, null);

			return dest;
		}

	}

}
