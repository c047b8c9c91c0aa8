/*
 * A full-screen editor base activity for one element, kept in the static element field, which must
 * be set before setContentView runs. setContentView shows the element's name, fades the background
 * in over 1000 ms and wires the close button. A touch-down that no child view consumes, or the
 * back key, asks whether to save. The close button takes the save answer without asking. Choosing
 * yes calls onSave, which does nothing here and does not finish the activity; any other choice
 * finishes without saving.
 */
package com.zalbefen.custom;

import android.content.DialogInterface;
import android.graphics.drawable.TransitionDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.zalbefen.R;
import com.zalbefen.models.Element;
import com.zalbefen.utils.Utils;

public class AddElement extends CustomActivity {

	public static Element element;

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		TextView lbl = (TextView) findViewById(R.id.type);
		lbl.setText(element.getName(this));

		TransitionDrawable d = (TransitionDrawable) findViewById(R.id.vMain).getBackground();
		d.startTransition(1000);

		setTouchNClick(R.id.btnClose);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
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

	protected void onSave() {

	}

	protected void showSaveAlert(boolean showAlert) {
		Utils.hideKeyboard(this);
		DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					onSave();
				} else {
					finish();
				}
			}
		};
		// When no dialog is wanted, the listener is called directly as if yes were pressed, with a
		// null dialog, so onClick must not use its dialog argument.
		if (showAlert) {
			Utils.showDialog(this, getString(R.string.alert_save_settings),
					getString(R.string.yes), getString(R.string.no), ocl, ocl);
		} else {
			ocl.onClick(null, DialogInterface.BUTTON_POSITIVE);
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.btnClose) {
			showSaveAlert(false);
		}
	}

}
