/*
 * Edits a link element: the URL goes into the element's sub-content and the display name into its
 * content, with the name falling back to the URL when left empty. Back, a touch not handled by any
 * view, and the close button all route through showSaveAlert; the first two ask before saving,
 * while the close button saves at once.
 */
package com.zalbefen;

import android.content.DialogInterface;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.zalbefen.custom.AddElement;
import com.zalbefen.utils.Utils;

public class AddElementLink extends AddElement {
	/**
	 * Static, so the last checked state outlives this screen within the same process and preloads
	 * the checkbox next time; it changes only when a save with a URL goes through.
	 */
	public static boolean newWindow = true;
	private EditText txt, txt1;
	private CheckBox chk;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_element_link);

		txt = (EditText) findViewById(R.id.txt);
		txt1 = (EditText) findViewById(R.id.txt1);
		txt1.setText(element.getContent());

		txt.setText(element.getSubContent());

		chk = (CheckBox) findViewById(R.id.chk);
		chk.setChecked(newWindow);

		TextView type = (TextView) findViewById(R.id.type);
		type.setText("Add Link");

		((TransitionDrawable) findViewById(R.id.vMain).getBackground()).startTransition(1000);

		setTouchNClick(R.id.btnClose);
	}

	protected void onSave() {
		// An empty URL closes without setting RESULT_OK, so the element is left as it was.
		if (txt.length() > 0) {
			newWindow = chk.isChecked();
			String url = txt.getText().toString();
			String name = txt1.getText().toString();
			element.setSubContent(url);
			// Example: a typed URL with a blank name field gives a content equal to the URL.
			if (name.length() > 0)
				element.setContent(name);
			else
				element.setContent(url);

			setResult(RESULT_OK);
			finish();
		} else
			finish();
	}

	public boolean onTouchEvent(MotionEvent event) {
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			showSaveAlert(true);
			return true;
		}
		else
			return super.onTouchEvent(event);
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			showSaveAlert(true);
			return true;
		}
		else
			return super.onKeyDown(keyCode, event);
	}

	protected void showSaveAlert(boolean showAlert) {
		Utils.hideKeyboard(this);
		DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE)
					onSave();
				else
					AddElementLink.this.finish();
			}
		};
		
		// With showAlert false the listener is called directly with BUTTON_POSITIVE, which skips
		// the dialog and saves.
		if (showAlert)
			Utils.showDialog(this, getString(R.string.alert_save_settings), getString(R.string.yes), getString(R.string.no), ocl,
					ocl);
		else
			ocl.onClick(null, DialogInterface.BUTTON_POSITIVE);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if(v.getId() == R.id.btnClose)
			showSaveAlert(false);
	}
}
