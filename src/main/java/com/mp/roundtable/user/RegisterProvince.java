/*
 * Province picker inside the school selection flow. onCreate binds the views and, only when the
 * network is available, starts GetProvince. That task fills mList off the main thread and then
 * attaches ProvinceAdapter on the main thread, or reports no network. Tapping a row starts
 * RegisterSchool for that province's provid through the parent activity. When a result with code
 * 666 arrives in onActivityResult, the school name and id are copied into this activity's own
 * result and it finishes, which passes the choice one level up.
 */
package com.mp.roundtable.user;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mp.roundtable.R;
import com.mp.roundtable.utils.CommonUtil;
import com.mp.roundtable.utils.JSONParser;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterProvince extends Activity {

	private ImageView register_province_back;
	private TextView register_province_title;
	private ListView register_province_listview;
	/**
	 * Rows are filled only by GetProvince.doInBackground, and the adapter is attached only after
	 * that finishes, so the adapter never sees a list that is still being built.
	 */
	private List<Map<String,String>> mList = new ArrayList<Map<String,String>>();
	private JSONParser jp;
	private CommonUtil commonUtil;
	private RelativeLayout register_province_layout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_province);
		overridePendingTransition(R.anim.right_to_center,R.anim.alpha_have_have);
		PushAgent.getInstance(this).onAppStart();
		initAttr();
		// Without a network no request is made and no message is shown, so the list simply stays
		// empty.
		if(commonUtil.isNetworkAvailable())
		{
			new GetProvince().execute();
		}
	}
	
	private void initAttr() {
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);
		register_province_layout = (RelativeLayout)findViewById(R.id.register_province_layout);
		register_province_layout.setVisibility(View.GONE);
		register_province_back = (ImageView) findViewById(R.id.register_province_back);
		register_province_title = (TextView) findViewById(R.id.register_province_title);
		register_province_listview = (ListView) findViewById(R.id.register_province_listview);
		
		register_province_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.alpha_have_have,R.anim.center_to_right);
			}
		});
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only code 666 is relayed; the two extras are copied as-is, so a missing extra is passed
		// on as null.
		if (resultCode == 666) {
			String schoolName = data.getStringExtra("schoolName");
			String schoolId = data.getStringExtra("schoolId");
			Intent intent = new Intent();
			intent.putExtra("schoolName", schoolName);
			intent.putExtra("schoolId", schoolId);
			setResult(666, intent);
			finish();
			overridePendingTransition(R.anim.alpha_have_have,R.anim.center_to_right);
		}
	}

	class GetProvince extends AsyncTask<String, String, String> {
		/**
		 * Stays true only when the request returned JSON and every entry parsed; onPostExecute
		 * reads it to choose between showing the list and reporting no network.
		 */
		boolean Net = true;
		
		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP+ "forum.php?mod=school&action=registerselectschool&appflag=1";
			// The parameter list is empty because everything needed is already in the query string
			// of this GET URL.
			JSONObject json = jp.makeHttpRequest(url, "GET", nameValuePairs);
			if (json == null) {
				Net = false;
			} else {
				try {
					// The expected shape is data.list as an array of objects with "provid" and
					// "provname". If entry 3 of 10 fails to parse, entries 0–2 are already in
					// mList, but Net is false so no adapter is set.
					JSONArray list = json.getJSONObject("data").getJSONArray("list");
					for (int i = 0; i < list.length(); i++) {
						JSONObject c = list.getJSONObject(i);
						Map<String,String> map = new HashMap<String,String>();
						map.put("provid",c.getString("provid"));
						map.put("provname",c.getString("provname"));
						mList.add(map);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Net = false;
				}
			}
			// The return value is unused; the outcome travels through Net and mList.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (Net) {
				ProvinceAdapter provinceAdapter = new ProvinceAdapter();
				register_province_listview.setAdapter(provinceAdapter);
			} else {
				commonUtil.nonet();
			}
		}
	}
	
	class ProvinceAdapter extends BaseAdapter {
		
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
			final ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				// Each row is inflated once and its TextView is cached in the view's tag, so
				// recycled rows skip the findViewById lookup.
				convertView = LayoutInflater.from(RegisterProvince.this).inflate(R.layout.register_province_item, null);
				holder.register_province_item_name = (TextView) convertView.findViewById(R.id.register_province_item_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.register_province_item_name.setText(mList.get(position).get("provname").toString());
			
			// The listener is replaced on every bind so that a recycled row opens the province at
			// its current position, not the one it was first created for.
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(RegisterProvince.this, RegisterSchool.class);
					// The school screen needs only the province id; the name is used just for
					// display here.
					intent.putExtra("provid", mList.get(position).get("provid").toString());
					// The result comes back through the hosting parent activity
					getParent().startActivityForResult(intent, 666);
				}
			});

			return convertView;
		}

		public final class ViewHolder {
			private TextView register_province_item_name;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.alpha_have_have,R.anim.center_to_right);
	}
	
}
