/*
 * Edits a list element: the text field is filled from the element's content, and saving writes the
 * text back only when the field is not empty.
 */
package com.zalbefen;

import android.os.Bundle;
import android.widget.EditText;

import com.zalbefen.custom.AddElement;

/**
 * List editor: one item a line of the content.
 */
public class AddElementList extends AddElement {
	private EditText txt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_element_list);

		txt = (EditText) findViewById(R.id.txt);
		txt.setText(element.getContent());
	}

	@Override
	protected void onSave() {
		// An empty field sets no result, so the caller gets a cancel and the element keeps its old
		// content; the screen closes either way.
		if (txt.length() > 0) {
			element.setContent(txt.getText().toString());
			setResult(RESULT_OK);
		}
		finish();
	}
}
