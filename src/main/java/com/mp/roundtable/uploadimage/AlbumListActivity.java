/*
 * Shows a list of albums read from the JSON string extra "childArray" and hands the tapped album
 * back to the caller. onCreate turns each JSON object into a map of four string fields in mList.
 * The inner adapter reads mList by position, both to draw rows and to build the result. A tap sets
 * result code 5 with the album's "ppath" and "pname" extras and finishes; the cancel text finishes
 * without setting a result.
 */
package com.mp.roundtable.uploadimage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mp.roundtable.R;
import com.mp.roundtable.imageloader.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumListActivity extends Activity {
	/**
	 * One map per album with keys path, ppath, pname and pcount. It is filled once in onCreate
	 * before the adapter is attached, and ChildListAdapter reads it by index.
	 */
	private List<Map<String, String>> mList = new ArrayList<Map<String, String>>();

	private ListView album_list_listview;
	private TextView album_list_cancel;

	// imageloader对象
	private ImageLoader imageLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.album_list);
		imageLoader = ImageLoader.getInstance();
		album_list_listview = (ListView) this
				.findViewById(R.id.album_list_listview);
		album_list_cancel = (TextView) this
				.findViewById(R.id.album_list_cancel);
		// 点击事件
		album_list_cancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				AlbumListActivity.this.finish();
			}
		});
		// 获取数据
		try {
			// A missing extra leaves mList empty, so the list shows no rows. If an object lacks
			// one of the four keys, getString throws and the loop stops, keeping only the albums
			// added before it.
			if (this.getIntent().getStringExtra("childArray") != null) {
				JSONArray jsonArray = new JSONArray(this.getIntent()
						.getStringExtra("childArray"));
				for (int j = 0; j < jsonArray.length(); j++) {
					JSONObject jSon = jsonArray.getJSONObject(j);
					Map<String, String> item = new HashMap<String, String>();
					item.put("path", jSon.getString("path"));
					item.put("ppath", jSon.getString("ppath"));
					item.put("pname", jSon.getString("pname"));
					item.put("pcount", jSon.getString("pcount"));
					mList.add(item);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// 设置值
		ChildListAdapter adpter = new ChildListAdapter();
		// The adapter is attached only after parsing has finished, so its first getCount already
		// sees every parsed album.
		album_list_listview.setAdapter(adpter);

	}

	class ChildListAdapter extends BaseAdapter {

		public int getCount() {
			return mList.size();
		}

		public Object getItem(int position) {
			return mList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * A row view offered by the list is reused, with its child views kept in a ViewHolder tag,
		 * so findViewById runs only when a row is first inflated.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(AlbumListActivity.this)
						.inflate(R.layout.album_list_item, null);
				holder.album_list_item_image = (ImageView) convertView
						.findViewById(R.id.album_list_item_image);
				holder.album_list_item_text = (TextView) convertView
						.findViewById(R.id.album_list_item_text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The placeholder is set before the loader is asked for this row's "path" image, so a
			// recycled row starts from the placeholder rather than the picture of the album it
			// showed before.
			holder.album_list_item_image.setImageResource(R.drawable.album_list_empty);
			imageLoader.loadImage(mList.get(position).get("path"),
					holder.album_list_item_image, false);
			// The label is the name followed by the count in parentheses; for example, pname
			// "Camera" and pcount "12" give "Camera (12)".
			holder.album_list_item_text.setText(mList.get(position).get("pname")
					+ " (" + mList.get(position).get("pcount") + ")");
			// 点击事件
			convertView.setOnClickListener(new View.OnClickListener() {

				// A new listener is set on every bind with the current position, so a recycled row
				// reports the album it now shows. Result code 5 and the two extras are what the
				// caller receives.
				public void onClick(View v) {
					Intent it = new Intent(AlbumListActivity.this,
							AlbumActivity.class);
					it.putExtra("ppath", mList.get(position).get("ppath"));
					it.putExtra("pname", mList.get(position).get("pname"));
					setResult(5, it);
					finish();
				}
			});
			return convertView;
		}
		public final class ViewHolder {
			ImageView album_list_item_image;
			TextView album_list_item_text;
		}
	}
}
