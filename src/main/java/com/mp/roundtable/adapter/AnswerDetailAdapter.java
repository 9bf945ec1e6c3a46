/*
 * Binds a list of reply rows into list items, each row a string map with keys such as "author",
 * "message", "rpid" and "pid", showing avatar, name, time and HTML message. Tapping a row, or the
 * reply option in its options dialog, stores that row's pid, author id and author name in the
 * public rpid/ruid/rusername fields. It also pre-fills the shared EditText with an "@name "
 * mention. The options dialog offers delete for the current user's own replies and report for
 * everyone else's. Confirming delete posts the deletion in a background task and drops the row
 * from the local list.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mp.roundtable.R;
import com.mp.roundtable.imageloader.ImageLoader;
import com.mp.roundtable.user.Other;
import com.mp.roundtable.utils.CommonUtil;
import com.mp.roundtable.utils.JSONParser;
import com.mp.roundtable.utils.MyApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AnswerDetailAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private Context context;  
	private JSONParser jp;
	private CommonUtil commonUtil;
	/**
	 * formhash is sent with each delete request; uid is the logged-in user id from the "userinfo"
	 * preferences, compared with each row's "authorid" to choose between delete and report.
	 */
	private String formhash="",uid="";
	private EditText answer_detail_edit;
	public List<Map<String, String>> mList;
	/**
	 * Both dialogs and their option views are created on first use and then kept in these fields
	 * for reuse.
	 */
	private AlertDialog deleteDialog,detailDialog;
	private TextView alldd_text,alldd_text_cancel,alldd_text_ok;
	private TextView adid_replies,adid_delete,adid_report,adid_cancel;
	private ImageLoader imageLoader;
	/**
	 * The reply target chosen most recently; all three stay empty strings until a row or its reply
	 * option is tapped, and are overwritten by each later choice.
	 */
	public String rpid="",ruid="",rusername="";

	public AnswerDetailAdapter(Context context, List<Map<String, String>> pList,String formhash,EditText answer_detail_edit) {
		mInflater = LayoutInflater.from(context);
		this.context=context;
		jp=new JSONParser(context);
		commonUtil=new CommonUtil(context);
		this.formhash=formhash;
		this.answer_detail_edit=answer_detail_edit;
		uid=context.getSharedPreferences("userinfo", Context.MODE_PRIVATE).getString("uid", "");
		imageLoader=ImageLoader.getInstance();
		// A null or empty list is swapped for a fresh ArrayList so getCount and getItem never
		// touch null; a non-empty list is the caller's own object, so edits to it show after
		// notifyDataSetChanged.
		if(pList!=null&&pList.size()>0){
			this.mList=pList;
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
			convertView = mInflater.inflate(R.layout.answer_detail_item, null);
			holder.answer_detail_item_photo = (ImageView)convertView.findViewById(R.id.answer_detail_item_photo);
			holder.answer_detail_item_name = (TextView)convertView.findViewById(R.id.answer_detail_item_name);
			holder.answer_detail_item_time = (TextView)convertView.findViewById(R.id.answer_detail_item_time);
			holder.answer_detail_item_message = (TextView)convertView.findViewById(R.id.answer_detail_item_message);
			holder.answer_detail_item_more=(LinearLayout)convertView.findViewById(R.id.answer_detail_item_more);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}

		// A recycled ImageView may still hold an earlier row's avatar; when its tag is missing or
		// differs from this row's photo URL, the placeholder is set before loading so the old
		// picture is not left in place.
		if (holder.answer_detail_item_photo.getTag() == null || !holder.answer_detail_item_photo.getTag().toString().equals(mList.get(position).get("authorphoto"))) {
			holder.answer_detail_item_photo.setImageResource(R.drawable.noavatar_small);
		}
		imageLoader.loadImage(mList.get(position).get("authorphoto"), holder.answer_detail_item_photo,true);
		holder.answer_detail_item_photo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context,Other.class);
				intent.putExtra("uid", mList.get(position).get("authorid"));
				intent.putExtra("username", mList.get(position).get("author"));
				context.startActivity(intent);
			}
		});
		
		holder.answer_detail_item_name.setText(mList.get(position).get("author"));
		holder.answer_detail_item_time.setText(Html.fromHtml(mList.get(position).get("dateline")));
		
		// An "rpid" of "0" marks a plain reply; any other value means it answers another reply, so
		// the message is prefixed with a red "@" plus that row's "rusername".
		if(!mList.get(position).get("rpid").equals("0")){
			holder.answer_detail_item_message.setText(Html.fromHtml("<font color='#ff0000'>@" + mList.get(position).get("rusername")+ "</font> " + mList.get(position).get("message")));
		}else{
			holder.answer_detail_item_message.setText(Html.fromHtml(mList.get(position).get("message")));
		}
		
		holder.answer_detail_item_more.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    showDetailDialog(position);
			}
		});
		
		// Tapping anywhere on the row does the same as the dialog's reply option: it records the
		// target and starts a mention in the input box.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rpid=mList.get(position).get("pid");
				ruid=mList.get(position).get("authorid");
				rusername=mList.get(position).get("author");
				answer_detail_edit.setText("@"+mList.get(position).get("author")+" ");
				// The cursor goes after the mention text so the user types the reply body behind
				// "@name ".
				answer_detail_edit.setSelection(answer_detail_edit.getText().toString().length());
				answer_detail_edit.setCursorVisible(true);
				CommonUtil.showSoftKeyBoard(answer_detail_edit);
			}
		});
		return convertView;
	}
	
	/**
	 * Listeners are bound again on every call, even when the dialog is reused, so each option acts
	 * on the row that opened it this time and not on an earlier one.
	 */
	private void showDetailDialog(final int position){
		if(detailDialog==null){
			View layout = mInflater.inflate(R.layout.answer_detail_item_dialog, null);
			adid_replies=(TextView)layout.findViewById(R.id.adid_replies);
			adid_delete=(TextView)layout.findViewById(R.id.adid_delete);
			adid_report=(TextView)layout.findViewById(R.id.adid_report);
			adid_cancel=(TextView)layout.findViewById(R.id.adid_cancel);
			detailDialog=commonUtil.createAlertDialog(layout,false);
		}else{
			detailDialog.show();
		}
		// Only the author of a reply may delete it; everyone else sees report instead.
		if(mList.get(position).get("authorid").equals(uid)){
			adid_delete.setVisibility(View.VISIBLE);
			adid_report.setVisibility(View.GONE);
		}else{
			adid_delete.setVisibility(View.GONE);
			adid_report.setVisibility(View.VISIBLE);
		}
		
		adid_replies.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rpid=mList.get(position).get("pid");
				ruid=mList.get(position).get("authorid");
				rusername=mList.get(position).get("author");
				answer_detail_edit.setText("@"+mList.get(position).get("author")+" ");
				answer_detail_edit.setSelection(answer_detail_edit.getText().toString().length());
				answer_detail_edit.setCursorVisible(true);
				CommonUtil.showSoftKeyBoard(answer_detail_edit);
				detailDialog.dismiss();
			}
		});
		
		adid_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDeleteDialog(position);
				detailDialog.dismiss();
			}
		});

		adid_report.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Report only shows a toast and sends nothing to the server.
				MyApplication.ShowToast(context, "举报成功");
				detailDialog.dismiss();
			}
		});

		adid_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				detailDialog.dismiss();
			}
		});
	}
	
	/**
	 * Built once like the options dialog; the ok listener is rebound each time so it deletes the
	 * row that asked.
	 */
	private void showDeleteDialog(final int position){
		if(deleteDialog==null){
			View layout = mInflater.inflate(R.layout.all_list_left_delete_dialog, null);
			alldd_text=(TextView)layout.findViewById(R.id.alldd_text);
			alldd_text.setText("确定要删除该评论吗");
			alldd_text_cancel=(TextView)layout.findViewById(R.id.alldd_text_cancel);
			alldd_text_ok=(TextView)layout.findViewById(R.id.alldd_text_ok);
			deleteDialog=commonUtil.createAlertDialog(layout,true);
		}else{
			deleteDialog.show();
		}
		
		alldd_text_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteDialog.dismiss();
			}
		});
		
		alldd_text_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The delete request is sent, and the row removed locally, only when the network
				// check passes.
				if(commonUtil.isNetworkAvailable()){
					// The task reads "tid" and "pid" before the row is removed; after
					// remove(position) the same index would point at the next row.
					new DoDeleteReplies(mList.get(position).get("tid"),mList.get(position).get("pid")).execute();
					mList.remove(position);
					notifyDataSetChanged();
				}
				deleteDialog.dismiss();
			}
		});
	}

	private final class ViewHolder {
		private ImageView answer_detail_item_photo;
		private TextView answer_detail_item_name;
		private TextView answer_detail_item_time;
		private TextView answer_detail_item_message;
		private LinearLayout answer_detail_item_more;
	}
	
	/**
	 * Sends one delete request for a single reply; the response is not read and nothing runs after
	 * it, so the local list is not touched again.
	 */
	class DoDeleteReplies extends AsyncTask<String, String, String> {
		String tid="",pid="";
		public DoDeleteReplies(String tid,String pid) {
			this.tid=tid;
			this.pid=pid;
		}

		protected String doInBackground(String... args) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("formhash",formhash));
			params.add(new BasicNameValuePair("tid",tid));
			params.add(new BasicNameValuePair("pid",pid));
			params.add(new BasicNameValuePair("delete","1"));
			// The server's edit endpoint performs the delete because of the "delete"=1 parameter
			// together with editsubmit=1.
			String pathUrl=CommonUtil.SERVER_IP+"forum.php?mod=post&action=edit&editsubmit=1&appflag=1";
			jp.makeHttpRequest(pathUrl, "POST", params);
			return null;
		}
	}
}
