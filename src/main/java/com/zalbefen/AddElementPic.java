package com.zalbefen;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView.ScaleType;

import com.zalbefen.custom.AddElement;
import com.zalbefen.utils.Const;
import com.zalbefen.utils.ImageSelector;
import com.zalbefen.utils.StaticData;
import com.zalbefen.utils.Utils;

import java.io.File;

/**
 * Picture editor: the image's path is the content, its name the sub-content, and its alignment
 * the scale type that formatBlogElements reads (start, centre, end, or XY for full width).
 */
public class AddElementPic extends AddElement {
	private ImageButton img;
	private EditText txt;
	private View btnLeft, btnCenter, btnRight, btnFit;
	private String path;
	private ScaleType scale;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_element_pic);

		img = (ImageButton) setTouchNClick(R.id.img);
		txt = (EditText) findViewById(R.id.txt);
		txt.setText(element.getSubContent());

		btnLeft = setTouchNClick(R.id.btnLeft);
		btnCenter = setTouchNClick(R.id.btnCenter);
		btnRight = setTouchNClick(R.id.btnRight);
		btnFit = setTouchNClick(R.id.btnFit);
		// Runs after img and the alignment buttons are found, since setScale touches all of them.
		setScale(element.getScale());

		// A shared image comes in as the content already.
		if (element.getContent() != null)
			setImage(element.getContent());
	}

	/**
	 * The preview is decoded at about 200 dp square, e.g. 300 px at density 1.5.
	 */
	private void setImage(String path) {
		this.path = path;
		img.setImageBitmap(Utils.getOrientationFixedImage(new File(path),
				(int) (200 * StaticData.density), (int) (200 * StaticData.density)));
	}

	/**
	 * The chosen alignment's button is disabled.
	 */
	private void setScale(ScaleType s) {
		scale = s;
		btnLeft.setEnabled(s != ScaleType.FIT_START);
		btnCenter.setEnabled(s != ScaleType.FIT_CENTER);
		btnRight.setEnabled(s != ScaleType.FIT_END);
		btnFit.setEnabled(s != ScaleType.FIT_XY);
		img.setScaleType(s);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Tapping the preview opens the picker; its answer comes back through onActivityResult.
		if (v == img)
			ImageSelector.openChooser(this, true);
		else if (v == btnLeft)
			setScale(ScaleType.FIT_START);
		else if (v == btnCenter)
			setScale(ScaleType.FIT_CENTER);
		else if (v == btnRight)
			setScale(ScaleType.FIT_END);
		else if (v == btnFit)
			setScale(ScaleType.FIT_XY);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or capture keeps the picture already chosen.
		if (resultCode == RESULT_OK) {
			if (requestCode == ImageSelector.IMAGE_GALLARY) {
				setImage(ImageSelector.getImagePath(this, data));
			} else if (requestCode == ImageSelector.IMAGE_CAPTURE) {
				// Every capture is written to the same file, so it is moved aside to keep this
				// picture when the next one is taken.
				File f = new File(Const.CACHE_DIR, System.currentTimeMillis() + ".png");
				ImageSelector.file.renameTo(f);
				setImage(f.getAbsolutePath());
			}
		}
	}

	@Override
	protected void onSave() {
		// Without a picture nothing is saved and the caller sees a cancel; an empty name is stored
		// as "".
		if (path != null) {
			element.setContent(path);
			element.setSubContent(txt.getText().toString());
			element.setScale(scale);
			setResult(RESULT_OK);
		}
		finish();
	}
}
