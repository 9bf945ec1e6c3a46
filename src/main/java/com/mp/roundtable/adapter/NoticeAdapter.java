/*
 * Shows a list of notices, each a string map, with the author's photo, a new-mark, the time and an
 * HTML line built from the notice "type". Tapping a row clears its "new" flag and opens a detail
 * screen with the notice's ids; tapping the photo opens the author's profile. A long press stores
 * the row's id and type in the deleteid and deletetype fields and shows a shared confirm dialog.
 * On OK, DoDeleteNotice reads those fields to send the delete request with formhash, while the row
 * is removed from mList at once.
 */
package com.mp.roundtable.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.roundtable.AnswerDetail;
import com.mp.roundtable.Detail;
import com.mp.roundtable.R;
import com.mp.roundtable.imageloader.ImageLoader;
import com.mp.roundtable.user.Other;
import com.mp.roundtable.utils.CommonUtil;
import com.mp.roundtable.utils.JSONParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

public class NoticeAdapter extends BaseAdapter {

	public List<Map<String, String>> mList;
	private LayoutInflater mInflater;
	private Context context;
	private ImageLoader imageLoader;
	private CommonUtil commonUtil;
	private JSONParser jp;
	private AlertDialog deleteDialog;
	private TextView alldd_text,alldd_text_cancel,alldd_text_ok;
	/**
	 * The delete fields are set by the long-press handler and read by DoDeleteNotice, so each
	 * request uses the last row long-pressed; formhash comes from the constructor and is sent with
	 * every delete.
	 */
	private String deleteid = "",deletetype = "",formhash = "";
	
	public NoticeAdapter(Context context,List<Map<String, String>> pList,String formhash) {
		mInflater = LayoutInflater.from(context);
		this.context = context;
		imageLoader = ImageLoader.getInstance();
		this.formhash = formhash;
		commonUtil = new CommonUtil(context);
		jp = new JSONParser(context);
		// A null or empty list is replaced by a new empty one, so mList is never null; otherwise
		// the caller's list is used by reference, and deletes and "new" changes show up in it.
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

		if (convertView == null) {
			holder = new ViewHolder();

			convertView = mInflater.inflate(R.layout.notice_item, null);
			holder.notice_item_photo = (ImageView) convertView.findViewById(R.id.notice_item_photo);
			holder.notice_item_new = (ImageView) convertView.findViewById(R.id.notice_item_new);
			holder.notice_item_text = (TextView) convertView.findViewById(R.id.notice_item_text);
			holder.notice_item_time = (TextView) convertView.findViewById(R.id.notice_item_time);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The photo's tag is compared with the row's authorphoto value; the placeholder is set
		// only when there is no tag or it differs, so a recycled view for the same photo is not
		// blanked before loadImage runs.
		if (holder.notice_item_photo.getTag() == null || !holder.notice_item_photo.getTag().toString().equals(mList.get(position).get("authorphoto"))) {
			holder.notice_item_photo.setImageResource(R.drawable.empty_photo);
		}
		imageLoader.loadImage(mList.get(position).get("authorphoto"), holder.notice_item_photo, true);
		
		holder.notice_item_photo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context, Other.class);
				intent.putExtra("uid", mList.get(position).get("authorid"));
				intent.putExtra("username", mList.get(position).get("author"));
				context.startActivity(intent);
			}
		});
		
		// Every map must hold "new", "type" and the keys used below, or equals on a missing value
		// throws; "new" equal to "1" shows the new-mark.
		if (mList.get(position).get("new").equals("1")) {
			holder.notice_item_new.setVisibility(View.VISIBLE);
		}else{
			holder.notice_item_new.setVisibility(View.GONE);
		}
		
		holder.notice_item_time.setText(Html.fromHtml(mList.get(position).get("datelineapp")));

		// Each branch sets the text and a click listener for one type. Listeners are rebuilt on
		// every getView because the view may be recycled for another row; a type outside these
		// five leaves the listener from the view's earlier use in place.
		if (mList.get(position).get("type").equals("beasked")) {
			holder.notice_item_text.setText(Html.fromHtml("<font color='#333333'> " + mList.get(position).get("author") + " </font>在" + "<font color='#333333'>“ " + mList.get(position).get("subject") + " ”</font>下向你发出了提问" + "<font color='#333333'>“ " + mList.get(position).get("postmessage") + " ”</font>"));
			// For a "beasked" notice, "isanswered" equal to "1" opens AnswerDetail and any other
			// value opens Detail; both pass the same extras.
			if (mList.get(position).get("isanswered").equals("1")) {
				convertView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Clearing the flag in the map as well as hiding the mark keeps the mark
						// hidden when the row is drawn again.
						if (mList.get(position).get("new").equals("1")) {
							mList.get(position).put("new", "0");
							holder.notice_item_new.setVisibility(View.GONE);
						}
						Intent intent = new Intent(context,AnswerDetail.class);
						intent.putExtra("tid", mList.get(position).get("tid"));
						intent.putExtra("noticeid", mList.get(position).get("id"));
						intent.putExtra("noticetype", mList.get(position).get("type"));
						intent.putExtra("cmtpage", mList.get(position).get("cmtpage"));
						intent.putExtra("cmtpostion", mList.get(position).get("cmtpostion"));
						context.startActivity(intent);
					}
				});
			}else{
				convertView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (mList.get(position).get("new").equals("1")) {
							mList.get(position).put("new", "0");
							holder.notice_item_new.setVisibility(View.GONE);
						}
						Intent intent = new Intent(context,Detail.class);
						intent.putExtra("tid", mList.get(position).get("tid"));
						intent.putExtra("noticeid", mList.get(position).get("id"));
						intent.putExtra("noticetype", mList.get(position).get("type"));
						intent.putExtra("cmtpage", mList.get(position).get("cmtpage"));
						intent.putExtra("cmtpostion", mList.get(position).get("cmtpostion"));
						context.startActivity(intent);
					}
				});
			}
		} else if (mList.get(position).get("type").equals("beanswered")) {
			// The four remaining types all open AnswerDetail with the same extras and differ only
			// in their text.
			holder.notice_item_text.setText(Html.fromHtml("<font color='#333333'> " + mList.get(position).get("author") + " </font>在" + "<font color='#333333'>“ " + mList.get(position).get("subject") + " ”</font>下回答了你的提问"));
			
			convertView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (mList.get(position).get("new").equals("1")) {
						mList.get(position).put("new", "0");
						holder.notice_item_new.setVisibility(View.GONE);
					}
					Intent intent = new Intent(context,AnswerDetail.class);
					intent.putExtra("tid", mList.get(position).get("tid"));
					intent.putExtra("noticeid", mList.get(position).get("id"));
					intent.putExtra("noticetype", mList.get(position).get("type"));
					intent.putExtra("cmtpage", mList.get(position).get("cmtpage"));
					intent.putExtra("cmtpostion", mList.get(position).get("cmtpostion"));
					context.startActivity(intent);
				}
			});
		} else if (mList.get(position).get("type").equals("answerreply")) {
			holder.notice_item_text.setText(Html.fromHtml("<font color='#333333'> " + mList.get(position).get("author") + " </font>在" + "<font color='#333333'>“ " + mList.get(position).get("subject") + " ”</font>下回应了你"));
			
			convertView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (mList.get(position).get("new").equals("1")) {
						mList.get(position).put("new", "0");
						holder.notice_item_new.setVisibility(View.GONE);
					}
					Intent intent = new Intent(context,AnswerDetail.class);
					intent.putExtra("tid", mList.get(position).get("tid"));
					intent.putExtra("noticeid", mList.get(position).get("id"));
					intent.putExtra("noticetype", mList.get(position).get("type"));
					intent.putExtra("cmtpage", mList.get(position).get("cmtpage"));
					intent.putExtra("cmtpostion", mList.get(position).get("cmtpostion"));
					context.startActivity(intent);
				}
			});
		} else if (mList.get(position).get("type").equals("answerpostreply")) {
			holder.notice_item_text.setText(Html.fromHtml("<font color='#333333'> " + mList.get(position).get("author") + " </font>在" + "<font color='#333333'>“ " + mList.get(position).get("subject") + " ”</font>下回应了你"));
			
			convertView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (mList.get(position).get("new").equals("1")) {
						mList.get(position).put("new", "0");
						holder.notice_item_new.setVisibility(View.GONE);
					}
					Intent intent = new Intent(context,AnswerDetail.class);
					intent.putExtra("tid", mList.get(position).get("tid"));
					intent.putExtra("noticeid", mList.get(position).get("id"));
					intent.putExtra("noticetype", mList.get(position).get("type"));
					intent.putExtra("cmtpage", mList.get(position).get("cmtpage"));
					intent.putExtra("cmtpostion", mList.get(position).get("cmtpostion"));
					context.startActivity(intent);
				}
			});
		} else if(mList.get(position).get("type").equals("amanewanswer")){
			holder.notice_item_text.setText(Html.fromHtml("你关注的AMA"+"<font color='#333333'>“ " + mList.get(position).get("subject") + " ”</font>"+"有了新的提问"));
			
			convertView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (mList.get(position).get("new").equals("1")) {
						mList.get(position).put("new", "0");
						holder.notice_item_new.setVisibility(View.GONE);
					}
					Intent intent = new Intent(context,AnswerDetail.class);
					intent.putExtra("tid", mList.get(position).get("tid"));
					intent.putExtra("noticeid", mList.get(position).get("id"));
					intent.putExtra("noticetype", mList.get(position).get("type"));
					intent.putExtra("cmtpage", mList.get(position).get("cmtpage"));
					intent.putExtra("cmtpostion", mList.get(position).get("cmtpostion"));
					context.startActivity(intent);
				}
			});
		}
		// Returning true consumes the long press so it is not also handled as a click. The id and
		// type go into fields before the dialog opens, because DoDeleteNotice reads them later.
		convertView.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				deleteid = mList.get(position).get("id");
				deletetype = mList.get(position).get("type");
				showDeleteDialog(position);
				return true;
			}
		});
		return convertView;
	}
	
	/**
	 * Builds the dialog view once and keeps it; later calls show the existing dialog again. The OK
	 * and cancel listeners are set on every call, so they capture the position of the row just
	 * long-pressed.
	 */
	private void showDeleteDialog(final int position) {
		if (deleteDialog == null) {
			View onLongClickDialogView = mInflater.inflate(R.layout.all_list_left_delete_dialog, null);
	
			alldd_text = (TextView) onLongClickDialogView.findViewById(R.id.alldd_text);
			alldd_text.setText("确定要删除该主题吗");
	
			alldd_text_cancel = (TextView) onLongClickDialogView.findViewById(R.id.alldd_text_cancel);
			alldd_text_ok = (TextView) onLongClickDialogView.findViewById(R.id.alldd_text_ok);
			
			deleteDialog = commonUtil.createAlertDialog(onLongClickDialogView,true);
		} else {
			deleteDialog.show();
		}
		alldd_text_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				deleteDialog.dismiss();
			}
		});

		alldd_text_ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only when a network is available does OK start the request and remove the row;
				// without one the dialog just closes. The row leaves mList right away, without
				// waiting for the server's reply. Example: with three rows, confirming position 1
				// leaves two, and the former row 2 is now drawn at position 1.
				if (commonUtil.isNetworkAvailable()) {
					new DoDeleteNotice().execute();
					mList.remove(position);
					notifyDataSetChanged();
				}
				deleteDialog.dismiss();
			}
		});
	}
	
	/**
	 * Sends one GET delete request off the main thread, built from deleteid, deletetype and
	 * formhash as they are when doInBackground runs; the params list is empty, the response is
	 * ignored and null is returned.
	 */
	class DoDeleteNotice extends AsyncTask<String, String, String> {

		protected String doInBackground(String... args) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP+"home.php?mod=spacecp&ac=notice&op=delete&noticeid="+deleteid+"&noticetype="+deletetype+"&formhash="+formhash+"&appflag=1";
			jp.makeHttpRequest(url, "GET", params);
			
			return null;
		}
	}

	/**
	 * Holds a row's four child views in the row view's tag, so recycled rows skip findViewById.
	 */
	private final class ViewHolder {
		ImageView notice_item_photo,notice_item_new;
		TextView notice_item_text,notice_item_time;
	}
}
