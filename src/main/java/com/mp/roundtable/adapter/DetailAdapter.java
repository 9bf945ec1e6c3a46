/*
 * Binds question posts to list items, where a row can carry one attached answer ("answertid" not
 * "0") with its own author, time, message, like state and counts. Rows with an answer show an
 * answer block with a like toggle, a share button and a row tap that opens the answer screen for a
 * result. Rows without one show an answer button, but only when replies are permitted; it starts
 * the answer screen for a result. Before each screen starts, clickPosition or doAnswerPosition
 * records which row launched it. The like toggle changes the row map and its views first, then
 * sends the change in the background.
 */
package com.mp.roundtable.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mp.roundtable.Answer;
import com.mp.roundtable.AnswerDetail;
import com.mp.roundtable.DoThemeLike;
import com.mp.roundtable.R;
import com.mp.roundtable.SharePopup;
import com.mp.roundtable.imageloader.ImageLoader;
import com.mp.roundtable.user.Other;
import com.mp.roundtable.utils.CommonUtil;
import com.mp.roundtable.utils.JSONParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DetailAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private Context context;  
	private JSONParser jp;
	private CommonUtil commonUtil;
	/**
	 * permitreplyto "1" enables the answer button on unanswered rows; title is passed to the
	 * answer screen as "rtitle"; formhash is sent with like requests.
	 */
	private String permitreplyto="",formhash="",uid="",username="",title="";
	public List<Map<String, String>> mList;
	private ImageLoader imageLoader;
	/**
	 * Public positions of the row that last opened the answer detail screen or the answer screen;
	 * both start at 0 before any tap.
	 */
	public int doAnswerPosition=0,clickPosition=0;

	public DetailAdapter(Context context, List<Map<String, String>> pList,String formhash,String permitreplyto,String title) {
		mInflater = LayoutInflater.from(context);
		this.context=context;
		jp=new JSONParser(context);
		commonUtil=new CommonUtil(context);
		imageLoader=ImageLoader.getInstance();
		this.permitreplyto=permitreplyto;
		this.formhash=formhash;
		this.title=title;
		SharedPreferences sp=context.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		uid=sp.getString("uid", "");
		username=sp.getString("username", "");
		// A null or empty list becomes a fresh ArrayList; a non-empty one is kept as the caller's
		// own list object.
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
			convertView = mInflater.inflate(R.layout.detail_item, null);
			holder.detail_item_photo = (ImageView)convertView.findViewById(R.id.detail_item_photo);
			holder.detail_item_name = (TextView)convertView.findViewById(R.id.detail_item_name);
			holder.detail_item_time = (TextView)convertView.findViewById(R.id.detail_item_time);
			holder.detail_item_message = (TextView)convertView.findViewById(R.id.detail_item_message);
			holder.detail_item_answer = (TextView)convertView.findViewById(R.id.detail_item_answer);
			holder.detail_item_answer_layout = (LinearLayout)convertView.findViewById(R.id.detail_item_answer_layout);
			holder.detail_item_answer_photo = (ImageView)convertView.findViewById(R.id.detail_item_answer_photo);
			holder.detail_item_answer_name = (TextView)convertView.findViewById(R.id.detail_item_answer_name);
			holder.detail_item_answer_time = (TextView)convertView.findViewById(R.id.detail_item_answer_time);
			holder.detail_item_answer_message = (TextView)convertView.findViewById(R.id.detail_item_answer_message);
			holder.detail_item_answer_like_layout = (LinearLayout)convertView.findViewById(R.id.detail_item_answer_like_layout);
			holder.detail_item_share = (LinearLayout)convertView.findViewById(R.id.detail_item_share);
			holder.detail_item_answer_like_image = (ImageView)convertView.findViewById(R.id.detail_item_answer_like_image);
			holder.detail_item_answer_like_text = (TextView)convertView.findViewById(R.id.detail_item_answer_like_text);
			holder.detail_item_answer_comment_text = (TextView)convertView.findViewById(R.id.detail_item_answer_comment_text);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		// Sets the placeholder first when the recycled avatar view's tag does not match this row's
		// photo URL, so an earlier row's picture is not left showing.
		if (holder.detail_item_photo.getTag() == null || !holder.detail_item_photo.getTag().toString().equals(mList.get(position).get("authorphoto"))) {
			holder.detail_item_photo.setImageResource(R.drawable.noavatar_small);
		}
		imageLoader.loadImage(mList.get(position).get("authorphoto"), holder.detail_item_photo,true);
		holder.detail_item_photo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context,Other.class);
				intent.putExtra("uid", mList.get(position).get("authorid"));
				intent.putExtra("username", mList.get(position).get("author"));
				context.startActivity(intent);
			}
		});
		
		holder.detail_item_name.setText(mList.get(position).get("author"));
		holder.detail_item_time.setText(Html.fromHtml(mList.get(position).get("dateline")));
		holder.detail_item_message.setText(Html.fromHtml(mList.get(position).get("message")));

		// "0" means the question has no answer yet; any other value is the answer's thread id,
		// used for likes, sharing and opening its detail.
		if(!mList.get(position).get("answertid").equals("0")){
			holder.detail_item_answer.setVisibility(View.GONE);
			holder.detail_item_answer_layout.setVisibility(View.VISIBLE);
			
			if (holder.detail_item_answer_photo.getTag() == null || !holder.detail_item_answer_photo.getTag().toString().equals(mList.get(position).get("answerauthorphoto"))) {
				holder.detail_item_answer_photo.setImageResource(R.drawable.noavatar_small);
			}
			imageLoader.loadImage(mList.get(position).get("answerauthorphoto"), holder.detail_item_answer_photo,true);
			holder.detail_item_answer_photo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context,Other.class);
					intent.putExtra("uid", mList.get(position).get("answerauthorid"));
					intent.putExtra("username", mList.get(position).get("answerauthor"));
					context.startActivity(intent);
				}
			});
			
			holder.detail_item_answer_name.setText(mList.get(position).get("answerauthor"));
			holder.detail_item_answer_time.setText(Html.fromHtml(mList.get(position).get("answerdateline")));
			holder.detail_item_answer_message.setText(Html.fromHtml(mList.get(position).get("answermessage")));
			
			// "answerisliked" is "1" when the current user has liked the answer; any other value
			// shows the empty like icon.
			if(mList.get(position).get("answerisliked").equals("1")){
				holder.detail_item_answer_like_image.setImageResource(R.drawable.liked);
			}else{
				holder.detail_item_answer_like_image.setImageResource(R.drawable.like);
			}
			
			holder.detail_item_answer_like_text.setText(mList.get(position).get("answerliketimes"));
			holder.detail_item_answer_comment_text.setText(mList.get(position).get("answerreplies"));
			
			// A final copy of the holder for the like listener; it still points at this row's
			// views when the click happens.
			final ViewHolder answerHolder=holder;
			holder.detail_item_answer_like_layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Without a network nothing changes: the icon, count and map stay as they
					// were.
					if(commonUtil.isNetworkAvailable()){
						int a;
						// Flips the like state, for example liked with "5" becomes unliked with
						// "4" and sends a false like, while unliked "5" becomes liked "6" and
						// sends a true one; the map is updated so a rebind after scrolling shows
						// the new state.
						if(mList.get(position).get("answerisliked").equals("1")){
							// A count that is not a plain integer makes parseInt throw here.
							a=Integer.parseInt(mList.get(position).get("answerliketimes"))-1;
							mList.get(position).put("answerisliked", "0");
							mList.get(position).put("answerliketimes",a+"");
							answerHolder.detail_item_answer_like_image.setImageResource(R.drawable.like);
							answerHolder.detail_item_answer_like_text.setText(a+"");
							new DoThemeLike(jp,false,mList.get(position).get("answertid"),formhash).execute();
						}else{
							a=Integer.parseInt(mList.get(position).get("answerliketimes"))+1;
							mList.get(position).put("answerisliked", "1");
							mList.get(position).put("answerliketimes",a+"");
							answerHolder.detail_item_answer_like_image.setImageResource(R.drawable.liked);
							answerHolder.detail_item_answer_like_text.setText(a+"");
							new DoThemeLike(jp,true,mList.get(position).get("answertid"),formhash).execute();
						}
					}
				}
			});
			
			// Shares this row's question and answer, as the answer's own screen does.
			holder.detail_item_share.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new SharePopup((Activity)context, mList.get(position).get("message"), mList.get(position).get("answermessage"),
							CommonUtil.SHARE_IMAGE, CommonUtil.SERVER_IP+"forum.php?mod=viewthread&tid="+mList.get(position).get("answertid"));
				}
			});
			
			// clickPosition is set before the screen starts so the row that opened it is known
			// when the result comes back.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clickPosition=position;
					Intent intent = new Intent(context,AnswerDetail.class);
					intent.putExtra("tid", mList.get(position).get("answertid"));
					// request code for the answer detail screen
					((Activity)context).startActivityForResult(intent, 999);
				}
			});
		}else{
			// Unanswered rows hide the answer block that a recycled view may still be showing.
			holder.detail_item_answer_layout.setVisibility(View.GONE);
			if(permitreplyto.equals("1")){
				holder.detail_item_answer.setVisibility(View.VISIBLE);
				holder.detail_item_answer.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The row is recorded before the answer screen starts, in the same way as
						// clickPosition for answered rows.
						doAnswerPosition=position;
						Intent intent = new Intent(context,Answer.class);
						intent.putExtra("rpid", mList.get(position).get("pid"));
						intent.putExtra("rusername", mList.get(position).get("author"));
						intent.putExtra("rtitle", title);
						intent.putExtra("rmessage", mList.get(position).get("message"));
						// request code for the answer screen
						((Activity)context).startActivityForResult(intent, 777);
					}
				});
			}else{
				holder.detail_item_answer.setVisibility(View.GONE);
			}
			// An empty listener replaces the open-detail listener a recycled answered row may
			// still carry, so tapping an unanswered row does nothing.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
		}
		return convertView;
	}

	/**
	 * Caches each item's child views on the recycled row view so getView does not look them up on
	 * every bind.
	 */
	private final class ViewHolder {
		private ImageView detail_item_photo;
		private TextView detail_item_name;
		private TextView detail_item_time;
		private TextView detail_item_message;
		private TextView detail_item_answer;
		private LinearLayout detail_item_answer_layout;
		private ImageView detail_item_answer_photo;
		private TextView detail_item_answer_name;
		private TextView detail_item_answer_time;
		private TextView detail_item_answer_message;
		private LinearLayout detail_item_share;
		private LinearLayout detail_item_answer_like_layout;
		private ImageView detail_item_answer_like_image;
		private TextView detail_item_answer_like_text;
		private TextView detail_item_answer_comment_text;
	}
}
