/*
 * An editor activity for the content of the static element: one text field for text, link, tweet
 * and video-link types, or one image button for pictures. onCreate picks the widget from the
 * element type and fills it from the element's content. A touch-up outside the widgets or the back
 * key offers to save, while the close button saves without asking. Saving writes the text or the
 * image's absolute path back into the shared element and returns RESULT_OK to the caller. Images
 * come from ImageSelector's chooser and arrive in onActivityResult, which stores the file and
 * refreshes the thumbnail.
 */
package com.zalbefen.custom;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.zalbefen.R;
import com.zalbefen.models.Element;
import com.zalbefen.utils.ImageSelector;
import com.zalbefen.utils.StaticData;
import com.zalbefen.utils.Utils;

import java.io.File;

public class AddElementGeneric extends CustomActivity {

	/**
	 * Shared with the launching screen: it is read in onCreate and written on save, so it must be
	 * set before this activity starts.
	 */
	public static Element element;
	/**
	 * The picture chosen so far; it stays null until an existing path or a picker result supplies
	 * one, and a non-null value counts as something to save.
	 */
	private File image;

	private EditText txt;
	private ImageButton img;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.add_element);

		TransitionDrawable d = (TransitionDrawable) findViewById(R.id.vMain).getBackground();
		d.startTransition(1000);

		txt = (EditText) findViewById(R.id.txt);
		img = (ImageButton) findViewById(R.id.img);

		// Every type except TEXT and PICTURE also gets a URI keyboard; only LINK, TWEET and
		// VIDEO_LINK get a hint.
		if (element.getType() != Element.TYPE_PICTURE) {
			txt.setVisibility(View.VISIBLE);
			img.setVisibility(View.GONE);
			if (element.getType() != Element.TYPE_TEXT) {
				txt.setInputType(InputType.TYPE_TEXT_VARIATION_URI
						| InputType.TYPE_CLASS_TEXT);
			}
			if (element.getType() == Element.TYPE_LINK) {
				txt.setHint(R.string.link);
			} else if (element.getType() == Element.TYPE_TWEET) {
				txt.setHint(R.string.tweet);
			} else if (element.getType() == Element.TYPE_VIDEO_LINK) {
				txt.setHint(R.string.Youtube_video);
			}
			txt.setText(element.getContent());
		} else {
			// A picture element with null content starts with no image, so image stays null.
			if (element.getContent() != null) {
				image = new File(element.getContent());
				setImage();
			}
		}

		setTouchNClick(R.id.btnClose);
		img.setOnClickListener(this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			showSaveAlert(true);
		} else {
			return super.onTouchEvent(event);
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showSaveAlert(true);
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	/**
	 * Decodes a thumbnail bounded by 200 dp per side, e.g. 400 by 400 pixels at density 2.0; if
	 * decoding gives null, the button keeps its previous picture.
	 */
	private void setImage() {
		Bitmap bm = Utils.getOrientationFixedImage(image, (int) (200 * StaticData.density),
				(int) (200 * StaticData.density));
		if (bm != null) {
			img.setImageBitmap(bm);
		}
	}

	/**
	 * Must not clash with IMAGE_GALLARY and IMAGE_CAPTURE, which onActivityResult reads as picker
	 * results.
	 */
	private static final int REQ_CROP = 1;

	private void showSaveAlert(boolean showAlert) {
		Utils.hideKeyboard(this);
		// With no text and no image there is nothing to keep, so the activity finishes without a
		// result and no dialog appears.
		if (txt.length() != 0 || image != null) {
			DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					if (which == DialogInterface.BUTTON_POSITIVE) {
						// Only the field matching the type is saved; for pictures image is
						// non-null here because the check above passed with empty text.
						if (element.getType() != Element.TYPE_PICTURE) {
							element.setContent(txt.getText().toString());
						} else {
							element.setContent(image.getAbsolutePath());
						}
						setResult(Activity.RESULT_OK);
					}
					finish();
				}
			};
			if (showAlert) {
				Utils.showDialog(this, getString(R.string.alert_save_settings),
						getString(R.string.yes), getString(R.string.no), ocl, ocl);
			} else {
				ocl.onClick(null, DialogInterface.BUTTON_POSITIVE);
			}
		} else {
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v == img) {
			ImageSelector.openChooser(this, true);
		} else {
			// Every click other than the image, in practice the close button, saves without
			// asking.
			showSaveAlert(false);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK
				&& (requestCode == ImageSelector.IMAGE_GALLARY || requestCode == ImageSelector.IMAGE_CAPTURE)) {
			if (requestCode == ImageSelector.IMAGE_GALLARY) {
				// A gallery pick gives a path read from the returned intent, while a camera
				// capture writes to ImageSelector.file, which is read back here.
				image = new File(ImageSelector.getImagePath(this, data));
			} else {
				image = ImageSelector.file;
			}
			setImage();
		}

		// A crop result replaces the image only on success, but the thumbnail is redrawn either
		// way.
		if (requestCode == REQ_CROP) {
			if (resultCode == Activity.RESULT_OK) {
				image = ImageSelector.file;
			}
			setImage();
		}
	}
}
