package com.zalbefen;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import com.zalbefen.custom.AddElement;
import com.zalbefen.utils.WPHtml;

/**
 * Text paragraph editor: the text is kept as HTML, one <p> a line, and its alignment as the
 * element's gravity.
 */
public class AddElementText extends AddElement {
	private EditText txt;
	private View btnLeft, btnCenter, btnRight;
	private int gravity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_element_text);

		txt = (EditText) findViewById(R.id.txt);
		// The stored HTML is shown as plain text, trimmed at both ends.
		if (element.getContent() != null)
			txt.setText(WPHtml.fromHtml(element.getContent(), this, null).toString().trim());

		btnLeft = setTouchNClick(R.id.btnLeft);
		btnCenter = setTouchNClick(R.id.btnCenter);
		btnRight = setTouchNClick(R.id.btnRight);
		// A new element has gravity 0, which is shown as left as formatBlogElements treats it.
		setGravity(element.getGravity() == 0 ? Gravity.LEFT : element.getGravity());
	}

	/**
	 * The chosen alignment's button is disabled.
	 */
	private void setGravity(int g) {
		gravity = g;
		btnLeft.setEnabled(g != Gravity.LEFT);
		btnCenter.setEnabled(g != Gravity.CENTER_HORIZONTAL);
		btnRight.setEnabled(g != Gravity.RIGHT);
		// TOP keeps the text at the top of the field; only the horizontal part is chosen here.
		txt.setGravity(g | Gravity.TOP);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v == btnLeft)
			setGravity(Gravity.LEFT);
		else if (v == btnCenter)
			setGravity(Gravity.CENTER_HORIZONTAL);
		else if (v == btnRight)
			setGravity(Gravity.RIGHT);
	}

	@Override
	protected void onSave() {
		if (txt.length() > 0) {
			// Empty lines are dropped: reopening shows paragraphs apart by a blank line.
			StringBuilder sb = new StringBuilder();
			// E.g. "a<b\n\nc" is saved as "<p>a&lt;b</p><p>c</p>"; htmlEncode keeps typed markup
			// as text.
			for (String line : txt.getText().toString().split("\n")) {
				if (line.trim().length() > 0)
					sb.append("<p>" + TextUtils.htmlEncode(line) + "</p>");
			}
			element.setContent(sb.toString());
			element.setGravity(gravity);
			setResult(RESULT_OK);
		}
		finish();
	}
}
