/*
 * Lets the user search YouTube or Vimeo for a video and attach the chosen result to the element.
 * The disabled source button marks the active source, and doSearch reads that state on a worker
 * thread to pick the web search, then fills the list on the UI thread. Tapping a row stores that
 * video on the element and redraws the list so the check mark moves. onSave keeps the choice only
 * if it came from the current results, and it records the source in the sub-content.
 */
package com.zalbefen;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbefen.custom.AddElement;
import com.zalbefen.models.Video;
import com.zalbefen.utils.ImageLoader;
import com.zalbefen.utils.StaticData;
import com.zalbefen.utils.Utils;
import com.zalbefen.web.WebAccess;

import java.util.ArrayList;

public class AddElementVideo extends AddElement {
	private ListView list;
	private EditText txt;
	private View btnVimeo, btnYoutube;
	private ArrayList<Video> vList;
	private ImageLoader loader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_element_video);

		list = (ListView) findViewById(R.id.list);
		txt = (EditText) findViewById(R.id.txt);
		txt.setText(element.getContent());

		btnVimeo = findViewById(R.id.btnVimeo);
		btnYoutube = findViewById(R.id.btnYoutube);
		
		btnVimeo.setOnClickListener(this);
		btnYoutube.setOnClickListener(this);

		// A null sub-content means YouTube mode, so the YouTube button is disabled as the active
		// marker; any other value selects Vimeo.
		if (element.getSubContent() == null) {
			btnYoutube.setEnabled(false);
			txt.setHint(R.string.search_key);
		}
		else {
			btnVimeo.setEnabled(false);
			txt.setHint(R.string.vimeo_id);
		}



		// Thumbnails are requested at 80 times StaticData.density pixels square, e.g. 120 by 120
		// at a density of 1.5.
		loader = new ImageLoader((int) (80 * StaticData.density), (int) (80 * StaticData.density));

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				element.setVideo(vList.get(pos));
				((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
			}
		});

		if(txt.length() > 0)
			doSearch();

		txt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {

				Utils.hideKeyboard(AddElementVideo.this);
				doSearch();

				return true;
			}
		});
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if(v == btnYoutube || v == btnVimeo) {
			btnYoutube.setEnabled(v == btnVimeo);
			btnVimeo.setEnabled(v == btnYoutube);
			txt.setHint(v == btnVimeo ? R.string.vimeo_id : R.string.search_key);
			// Clearing the text makes doSearch drop the old results and then return at its
			// empty-key check without searching.
			txt.setText(null);
			doSearch();
		}
	}

	private void doSearch() {
		list.setAdapter(null);
		vList = null;

		final String key = txt.getText().toString();
		if (key.length() == 0)
			return;
		final ProgressDialog dia = ProgressDialog.show(this, null,
				getString(R.string.alert_search));
		Thread action = new Thread(new Runnable() {
			public void run() {
				// An enabled YouTube button means Vimeo is the active source.
				if(btnYoutube.isEnabled())
					vList = WebAccess.searchVimeoVideo(key);
				else
					vList = WebAccess.searchYoutubeVideo(key);
				runOnUiThread(new Runnable() {
					public void run() {
						dia.dismiss();
						// Null or empty results leave the list without an adapter and show a toast
						// instead.
						if (vList == null || vList.size() == 0)
							Toast.makeText(AddElementVideo.this,
									R.string.msg_no_result, Toast.LENGTH_LONG).show();
						else {
							list.setAdapter(new VideoAdapter());
						}
					}
				});
			}
		});
		action.start();
	}

	protected void onSave() {
		super.onSave();
		// The selection counts only if it is in the current result list; otherwise the screen
		// closes with no result set. The sub-content becomes "vimeo" for Vimeo and null for
		// YouTube, which matches the check in onCreate.
		if (vList != null && vList.contains(element.getVideo())) {
			element.setContent(txt.getText().toString());
			if(btnYoutube.isEnabled())
				element.setSubContent("vimeo");
			else
				element.setSubContent(null);
			setResult(RESULT_OK);
		}
		finish();
	}

	private class VideoAdapter extends BaseAdapter {
		public int getCount() {
			return vList.size();
		}

		public Video getItem(int position) {
			return vList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = getLayoutInflater()
						.inflate(R.layout.video_item, null);
			Video v = getItem(position);

			// Rows are compared by URL, ignoring case, so a stored video still shows its check
			// mark after a fresh search returns new objects.
			if (element.getVideo() != null
					&& element.getVideo().getUrl().equalsIgnoreCase(v.getUrl()))
				convertView.findViewById(R.id.check).setVisibility(View.VISIBLE);
			else
				convertView.findViewById(R.id.check).setVisibility(View.GONE);

			TextView lbl = (TextView) convertView.findViewById(R.id.title);
			lbl.setText(Html.fromHtml(v.getTitle()));

			lbl = (TextView) convertView.findViewById(R.id.desc);
			lbl.setText(Html.fromHtml(v.getDesc()));

			ImageView img = (ImageView) convertView.findViewById(R.id.img);
			// The returned bitmap is shown now; when the listener later reports a non-null image,
			// the whole list is redrawn so the rows pick it up.
			Bitmap bm = loader.loadImage(v.getImage(),
					new ImageLoader.ImageLoadedListener() {
						public void imageLoaded(Bitmap imageBitmap) {
							if (imageBitmap != null)
								notifyDataSetChanged();
						}
					});
			img.setImageBitmap(bm);

			return convertView;
		}
	};
}
