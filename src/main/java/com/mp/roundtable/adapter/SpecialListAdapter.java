/*
 * Shows special topics as wide banner images with a name beneath each, and opens SpecialDetail
 * with the row's ctid when a row is tapped. Rows are string maps read by the keys icon, name and
 * ctid. Row views are recycled through a ViewHolder stored in each view's tag.
 */
package com.mp.roundtable.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.roundtable.R;
import com.mp.roundtable.SpecialDetail;
import com.mp.roundtable.imageloader.ImageLoader;
import com.mp.roundtable.utils.CommonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SpecialListAdapter extends BaseAdapter {
	private ImageLoader imageLoader;
	private Context context;
	private LayoutInflater mInflater;
	/**
	 * A null or empty list passed to the constructor is replaced by a new list; any other list is
	 * used directly.
	 */
	public List<Map<String, String>> mList;

	public SpecialListAdapter(Context context, List<Map<String, String>> pList) {
		mInflater = LayoutInflater.from(context);
		this.context = context;
		imageLoader = ImageLoader.getInstance();
		if (pList != null && pList.size() > 0) {
			mList = pList;
		} else {
			mList = new ArrayList<Map<String, String>>();
		}
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.special_list_item, null);
			holder.special_list_item_image = (ImageView) convertView
					.findViewById(R.id.special_list_item_image);
			holder.special_list_item_text = (TextView) convertView
					.findViewById(R.id.special_list_item_text);
			// The image box is sized once, at inflation: screen width minus 20dp wide, half that
			// high. If dip2px gives 60 for a 1080px screen, the box is 1020 by 510. The context
			// must be an Activity for this cast.
			DisplayMetrics outMetrics = new DisplayMetrics();
			((Activity) context).getWindowManager().getDefaultDisplay()
					.getMetrics(outMetrics);
			int width = outMetrics.widthPixels
					- CommonUtil.dip2px(context, 20f);
			ViewGroup.LayoutParams params = holder.special_list_item_image
					.getLayoutParams();
			params.width = width;
			params.height = width / 2;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The empty-photo placeholder is set only when the tag is missing or differs from this
		// row's icon, so a recycled view already tagged with this URL keeps its image.
		if (holder.special_list_item_image.getTag() == null
				|| !holder.special_list_item_image.getTag().toString()
						.equals(mList.get(position).get("icon"))) {
			holder.special_list_item_image
					.setImageResource(R.drawable.empty_photo);
		}
		imageLoader.loadImage(mList.get(position).get("icon"),
				holder.special_list_item_image, true);
		holder.special_list_item_text.setText(mList.get(position)
				.get("name"));
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, SpecialDetail.class);
				intent.putExtra("ctid",
						mList.get(position).get("ctid"));
				context.startActivity(intent);
			}
		});
		return convertView;
	}

	private final class ViewHolder {
		ImageView special_list_item_image;
		TextView special_list_item_text;
	}
}
