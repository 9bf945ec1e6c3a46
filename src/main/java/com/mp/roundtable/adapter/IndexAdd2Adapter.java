/*
 * Backs a list of selectable rows, each a string map whose "schoolname" entry is shown as text and
 * whose "select" entry picks one of two check images. Tapping a row flips that entry between "0"
 * and "1" in mList and redraws, so the owner reads the choices straight from the list.
 */
package com.mp.roundtable.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.roundtable.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class IndexAdd2Adapter extends BaseAdapter {

	public List<Map<String, String>> mList;
	private LayoutInflater mInflater;
	private Context context;
	
	public IndexAdd2Adapter(Context context,List<Map<String, String>> pList) {
		mInflater = LayoutInflater.from(context);
		this.context = context;
		// A null or empty list is replaced by a new empty one, so mList is never null; a non-empty
		// list is kept by reference, not copied, so changes made by clicks show up in the caller's
		// list.
		if (pList != null && pList.size() > 0) {
			this.mList = pList;
		}else{
			this.mList = new ArrayList<Map<String, String>>();
		}
	}

	public int getCount() {
		return mList.size();
	}

	public Object getItem(int position) {
		return mList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;

		// Child views are looked up and cached in a holder only for newly inflated rows; recycled
		// views reuse the holder stored in their tag.
		if (convertView == null) {
			holder = new ViewHolder();

			convertView = mInflater.inflate(R.layout.index_add2_item, null);
			holder.index_add2_item_image = (ImageView) convertView.findViewById(R.id.index_add2_item_image);
			holder.index_add2_item_text = (TextView) convertView.findViewById(R.id.index_add2_item_text);
			holder.index_add2_item_view = convertView.findViewById(R.id.index_add2_item_view);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Every map must hold "select", or equals is called on null and throws; "0" shows
		// album_selecte and any other value shows album_selected.
		if (mList.get(position).get("select").equals("0")) {
			holder.index_add2_item_image.setImageResource(R.drawable.album_selecte);
		}else{
			holder.index_add2_item_image.setImageResource(R.drawable.album_selected);
		}
		
		holder.index_add2_item_text.setText(mList.get(position).get("schoolname"));
		
		// The extra view is hidden on the first row only and made visible again otherwise, because
		// a recycled view may still carry the hidden state.
		if (position == 0) {
			holder.index_add2_item_view.setVisibility(View.GONE);
		}else{
			holder.index_add2_item_view.setVisibility(View.VISIBLE);
		}
		
		convertView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Example: a row with "select" "0" becomes "1", and notifyDataSetChanged reruns
				// getView, which then shows album_selected.
				if (mList.get(position).get("select").equals("0")) {
					mList.get(position).put("select", "1");
				}else{
					mList.get(position).put("select", "0");
				}
				notifyDataSetChanged();
			}
		});

		return convertView;
	}

	private final class ViewHolder {
		ImageView index_add2_item_image;
		TextView index_add2_item_text;
		View index_add2_item_view;
	}
}
