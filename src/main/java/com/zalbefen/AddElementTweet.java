package com.zalbefen;

import android.os.Bundle;
import android.widget.EditText;

import com.zalbefen.custom.AddElement;
import com.zalbefen.utils.Utils;

/**
 * Tweet editor: the tweet is kept as given; an empty one or one over 140 characters is refused.
 */
public class AddElementTweet extends AddElement {
	private EditText txt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_element_tweet);

		txt = (EditText) findViewById(R.id.txt);
		txt.setText(element.getContent());
	}

	@Override
	protected void onSave() {
		// Length counts Java chars, so a character outside the Basic Multilingual Plane counts as
		// two toward the 140.
		if (txt.length() == 0 || txt.length() > 140) {
			// The editor stays open so the tweet can be mended.
			Utils.showDialog(this, getString(R.string.msg_invalid_tweet));
			return;
		}
		element.setContent(txt.getText().toString());
		setResult(RESULT_OK);
		finish();
	}
}
