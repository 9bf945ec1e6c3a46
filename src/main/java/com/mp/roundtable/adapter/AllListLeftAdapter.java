/*
 * Shows school names from a list of maps as all_list_left_item rows, highlighting each row whose
 * "select" value is "1" and hiding the divider under the last row.
 */
package com.mp.roundtable.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mp.roundtable.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// 左侧学校列表适配器
public class AllListLeftAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private Context context;
	public List<Map<String, String>> mList;

	// 初始化
	public AllListLeftAdapter(Context mContext, List<Map<String, String>> Slist) {
		mInflater = LayoutInflater.from(mContext);
		context = mContext;
		// Only a non-empty list is kept by reference; otherwise an empty list is created.
		if (Slist != null && Slist.size() > 0) {
			mList = Slist;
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
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.all_list_left_item, null);
			holder.all_list_left_item_layout = (LinearLayout) convertView.findViewById(R.id.all_list_left_item_layout);
			holder.all_list_left_item_text = (TextView) convertView.findViewById(R.id.all_list_left_item_text);
			holder.all_list_left_item_view = convertView.findViewById(R.id.all_list_left_item_view);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.all_list_left_item_text.setText(mList.get(position).get("schoolname"));
		// The last row hides its divider view, and every other row shows it again because recycled
		// views may carry the hidden state.
		if(position ==mList.size()-1){
			holder.all_list_left_item_view.setVisibility(View.GONE);
		}else{
			holder.all_list_left_item_view.setVisibility(View.VISIBLE);
		}
		
		//改变状态
		if (mList.get(position).get("select").equals("1")) {
			holder.all_list_left_item_layout.setBackgroundColor(context.getResources().getColor(R.color.blue));
			holder.all_list_left_item_text.setTextColor(Color.parseColor("#ffffff"));

		} else {
			holder.all_list_left_item_layout.setBackgroundColor(context.getResources().getColor(R.color.white));
			holder.all_list_left_item_text.setTextColor(Color.parseColor("#444444"));

		}
		return convertView;
	}

	private final class ViewHolder {
		LinearLayout all_list_left_item_layout;
		TextView all_list_left_item_text;
		View all_list_left_item_view;
	}
}
