/*
 * Edits a quote element with two fields, one for the content and one for the sub-content, and
 * saving copies both back only when the quote field has text.
 */
package com.zalbefen;

import android.os.Bundle;
import android.widget.EditText;

import com.zalbefen.custom.AddElement;

/**
 * Quote editor: the quote is the content and its author the sub-content ("" when none).
 */
public class AddElementQuote extends AddElement {
	private EditText txt, txt1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_element_quote);

		txt = (EditText) findViewById(R.id.txt);
		txt.setText(element.getContent());
		txt1 = (EditText) findViewById(R.id.txt1);
		txt1.setText(element.getSubContent());
	}

	@Override
	protected void onSave() {
		// Only the quote field decides: when it is empty the screen closes without a result, and
		// both old values are kept whatever the author field holds.
		if (txt.length() > 0) {
			element.setContent(txt.getText().toString());
			element.setSubContent(txt1.getText().toString());
			setResult(RESULT_OK);
		}
		finish();
	}
}
