/*
 * Binds a list of topic maps, keyed by strings such as author, subject, image, liketimes and
 * isliked, into all_list_item rows and handles the actions each row offers. getView fills each row
 * through a ViewHolder. Tapping the avatar opens the author's profile, tapping the row opens
 * Detail for its tid, and a long press opens a reused options dialog whose follow, report, share
 * and delete choices act on that same row. Follow changes and deletes are written into the shared
 * map first and then sent as DoThemeLike or DoThemeDelete tasks with the stored formhash. The
 * context must be an Activity, because it is cast to one for screen metrics,
 * startActivityForResult and sharing.
 */
package com.mp.roundtable.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.roundtable.Detail;
import com.mp.roundtable.DoThemeDelete;
import com.mp.roundtable.DoThemeLike;
import com.mp.roundtable.R;
import com.mp.roundtable.SharePopup;
import com.mp.roundtable.imageloader.ImageLoader;
import com.mp.roundtable.user.Other;
import com.mp.roundtable.utils.CommonUtil;
import com.mp.roundtable.utils.JSONParser;
import com.mp.roundtable.utils.MyApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// 主题列表适配器
public class AllListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	/**
	 * Public and shared with the caller, so edits made here (follow state, counts, removed rows)
	 * are visible to whoever passed the list in.
	 */
	public List<Map<String, String>> mList;
	private Context context;
	/**
	 * Row last tapped to open Detail, kept so code holding the adapter can read which row was
	 * opened.
	 */
	public int clickPosition = 0;
	private JSONParser jp;
	private CommonUtil commonUtil;
	private ImageLoader imageLoader;

	// 更多点击弹出
	private AlertDialog aDialog;
	/**
	 * Views of the options dialog, looked up once when the dialog is first built and reused for
	 * every later long press.
	 */
	private TextView all_list_item_dialog_follow, all_list_item_dialog_report, all_list_item_dialog_delete, all_list_item_dialog_share,
			upload_photo_pop_cancel;

	// 删除弹窗
	private AlertDialog deleteDialog;
	private TextView alldd_text, alldd_text_cancel, alldd_text_ok;
	private String formhash = "";
	/**
	 * Current user's id, compared with each row's authorid to decide whether the row is the user's
	 * own topic.
	 */
	private String uid = "";

	// 初始化
	public AllListAdapter(Context mContext, List<Map<String, String>> Slist,String pformhash) {
		mInflater = LayoutInflater.from(mContext);
		context = mContext;
		jp = new JSONParser(mContext);
		commonUtil = new CommonUtil(mContext);
		formhash = pformhash;
		// Reads the uid saved under "userinfo" and falls back to an empty string when none is
		// stored.
		uid = mContext.getSharedPreferences("userinfo", Context.MODE_PRIVATE).getString("uid", "");
		imageLoader = ImageLoader.getInstance();

		// Only a non-empty list is kept by reference; a null or empty one is replaced by a fresh
		// list, so later additions to the caller's empty list would not reach this adapter.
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
			convertView = mInflater.inflate(R.layout.all_list_item, null);
			holder.all_list_item_photo = (ImageView) convertView.findViewById(R.id.all_list_item_photo);

			holder.all_list_item_more = (TextView) convertView.findViewById(R.id.all_list_item_more);
			holder.all_list_item_name = (TextView) convertView.findViewById(R.id.all_list_item_name);
			holder.all_list_item_time = (TextView) convertView.findViewById(R.id.all_list_item_time);
			holder.all_list_item_image = (ImageView) convertView.findViewById(R.id.all_list_item_image);
			holder.all_list_item_title = (TextView) convertView.findViewById(R.id.all_list_item_title);
			holder.all_list_item_message = (TextView) convertView.findViewById(R.id.all_list_item_message);
			holder.all_list_item_like_text = (TextView) convertView.findViewById(R.id.all_list_item_like_text);
			holder.all_list_item_comment_text = (TextView) convertView.findViewById(R.id.all_list_item_comment_text);
			// Sizes the cover image to the screen width minus 20dp at a 2:1 ratio. For example, if
			// 20dp converts to 60px on a 1080px screen, the image becomes 1020x510. This runs only
			// on inflation, and recycled rows keep that size.
			DisplayMetrics dm = new DisplayMetrics();
			((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
			int width = dm.widthPixels - CommonUtil.dip2px(context, 20);
			ViewGroup.LayoutParams lp = holder.all_list_item_image.getLayoutParams();
			lp.width = width;
			lp.height = width / 2;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// photo
		if (holder.all_list_item_photo.getTag() == null||!holder.all_list_item_photo.getTag().toString().equals(mList.get(position).get("authorphoto"))) {
			holder.all_list_item_photo.setImageResource(R.drawable.noavatar_small);
		}
		imageLoader.loadImage(mList.get(position).get("authorphoto"), holder.all_list_item_photo, true);
		holder.all_list_item_photo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// 跳转到用户信息界面
				Intent intent = new Intent(context, Other.class);
				intent.putExtra("uid", mList.get(position).get("authorid"));
				intent.putExtra("username", mList.get(position).get("author"));
				context.startActivity(intent);
			}
		});

		// name
		holder.all_list_item_name.setText(mList.get(position).get("author"));

		// time
		holder.all_list_item_time.setText(Html.fromHtml(mList.get(position).get("dateline")));

		// title
		holder.all_list_item_title.setText(Html.fromHtml(mList.get(position).get("subject")));

		// message
		holder.all_list_item_message.setText(Html.fromHtml(mList.get(position).get("intro")));

		// 提问,关注数
		holder.all_list_item_comment_text.setText(mList.get(position).get("replies") + " 提问");
		holder.all_list_item_like_text.setText(mList.get(position).get("liketimes") + " 关注");

		// image
		if (mList.get(position).get("image").contains("jpg") || mList.get(position).get("image").contains("png")) {
			holder.all_list_item_image.setVisibility(View.VISIBLE);
			if (holder.all_list_item_image.getTag() == null||!holder.all_list_item_image.getTag().toString().equals(mList.get(position).get("image"))) {
				holder.all_list_item_image.setImageResource(R.drawable.empty_photo);
			}
			imageLoader.loadImage(mList.get(position).get("image"), holder.all_list_item_image, true);
		} else {
			holder.all_list_item_image.setVisibility(View.GONE);
		}

		// more
		if (uid.equals(mList.get(position).get("authorid"))) {
			holder.all_list_item_more.setText("发起的");
			holder.all_list_item_more.setBackgroundResource(R.drawable.bg_gray_radiu5);
			holder.all_list_item_more.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(context, Detail.class);
					intent.putExtra("tid", mList.get(position).get("tid"));
					context.startActivity(intent);
				}
			});
		} else {
			if (mList.get(position).get("isliked").equals("1")) {
				holder.all_list_item_more.setText("已关注");
				holder.all_list_item_more.setBackgroundResource(R.drawable.bg_gray_radiu5);
			} else {
				holder.all_list_item_more.setText("+关注");
				holder.all_list_item_more.setBackgroundResource(R.drawable.bg_cyan_radiu5);
			}
			// Final copy of the holder so the listener can update this row's views directly,
			// without a full notifyDataSetChanged.
			final ViewHolder itemHolder = holder;
			holder.all_list_item_more.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// When offline the click does nothing. Otherwise the map is flipped first and
					// the request follows: isliked "1" with liketimes "12" becomes "0" with "11"
					// and the button switches to "+关注"; the opposite case goes from "12" to "13".
					if (commonUtil.isNetworkAvailable()) {
						if (mList.get(position).get("isliked").equals("1")) {
							mList.get(position).put("isliked", "0");
							int num = Integer.parseInt(mList.get(position).get("liketimes")) - 1;
							mList.get(position).put("liketimes", num + "");

							// 去除关注
							itemHolder.all_list_item_more.setText("+关注");
							itemHolder.all_list_item_like_text.setText(num + " 关注");
							itemHolder.all_list_item_more.setBackgroundResource(R.drawable.bg_cyan_radiu5);

							// 发送取消关注
							new DoThemeLike(jp, false,mList.get(position).get("tid"), formhash).execute();
						} else {
							mList.get(position).put("isliked", "1");
							int num = Integer.parseInt(mList.get(position).get("liketimes")) + 1;
							mList.get(position).put("liketimes", num + "");

							// 添加关注
							itemHolder.all_list_item_more.setText("已关注");
							itemHolder.all_list_item_like_text.setText(num + " 关注");
							itemHolder.all_list_item_more.setBackgroundResource(R.drawable.bg_gray_radiu5);

							// 发送关注
							new DoThemeLike(jp, true, mList.get(position).get("tid"), formhash).execute();
						}
					}
				}
			});
		}

		// 跳转
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stored before launching so the row is known when Detail returns its result under
				// request code 321.
				clickPosition = position;
				Intent intent = new Intent(context, Detail.class);
				intent.putExtra("tid", mList.get(position).get("tid"));
				((Activity) context).startActivityForResult(intent, 321);
			}
		});
		convertView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showMoreDialog(position);
				// Returning true consumes the long press so the row's click listener does not also
				// fire.
				return true;
			}
		});

		return convertView;
	}


	// 更多点击弹出
	private void showMoreDialog(final int position) {
		// The dialog view is built on the first call; later calls re-show the existing dialog. The
		// listeners below are rebound on every call so they act on the row that was just
		// long-pressed.
		if (aDialog == null) {
			View dv = mInflater.inflate(R.layout.all_list_item_dialog, null);
			all_list_item_dialog_follow = (TextView) dv.findViewById(R.id.all_list_item_dialog_follow);
			all_list_item_dialog_report = (TextView) dv.findViewById(R.id.all_list_item_dialog_report);
			all_list_item_dialog_delete = (TextView) dv.findViewById(R.id.all_list_item_dialog_delete);
			all_list_item_dialog_share = (TextView) dv.findViewById(R.id.all_list_item_dialog_share);
			upload_photo_pop_cancel = (TextView) dv.findViewById(R.id.upload_photo_pop_cancel);
			aDialog = commonUtil.createAlertDialog(dv, false);
		} else {
			aDialog.show();
		}

		// The follow label mirrors the row's current isliked value at the moment the dialog opens.
		if (mList.get(position).get("isliked").equals("1")) {
			all_list_item_dialog_follow.setText("取消关注");
		} else {
			all_list_item_dialog_follow.setText("关注");
		}

		// Delete is offered only on the user's own topics and report only on other users' topics.
		if (mList.get(position).get("authorid").equals(uid)) {
			all_list_item_dialog_delete.setVisibility(View.VISIBLE);
			all_list_item_dialog_report.setVisibility(View.GONE);
		} else {
			all_list_item_dialog_delete.setVisibility(View.GONE);
			all_list_item_dialog_report.setVisibility(View.VISIBLE);
		}

		// Unlike the row button, this path leaves the row's views alone and relies on
		// notifyDataSetChanged to redraw them from the updated map.
		all_list_item_dialog_follow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (commonUtil.isNetworkAvailable()) {
					if (mList.get(position).get("isliked").equals("1")) {
						int num = Integer.parseInt(mList.get(position).get("liketimes"));
						mList.get(position).put("liketimes", (num - 1) + "");
						mList.get(position).put("isliked", "0");
						// 发送取消关注
						new DoThemeLike(jp, false, mList.get(position).get("tid"), formhash).execute();
					} else {
						int num = Integer.parseInt(mList.get(position).get("liketimes"));
						mList.get(position).put("liketimes", (num + 1) + "");
						mList.get(position).put("isliked", "1");
						// 发送关注
						new DoThemeLike(jp, true, mList.get(position).get("tid"), formhash).execute();
					}
					notifyDataSetChanged();
				}
				aDialog.dismiss();
			}
		});
		all_list_item_dialog_report.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reporting only shows a toast; no request is sent.
				MyApplication.ShowToast(context, "已举报");
				aDialog.dismiss();
			}
		});
		all_list_item_dialog_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDeleteDialog(position);
				aDialog.dismiss();
			}
		});
		all_list_item_dialog_share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 分享该主题，与详情页的分享相同
				String image = mList.get(position).get("image");
				new SharePopup((Activity) context, "我在Coly发起AMA,等你来向我提问", mList.get(position).get("subject"),
						image.contains("jpg") || image.contains("png") ? image : CommonUtil.SHARE_IMAGE,
						CommonUtil.SERVER_IP + "forum.php?mod=viewthread&tid=" + mList.get(position).get("tid"));
				aDialog.dismiss();
			}
		});
		upload_photo_pop_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				aDialog.dismiss();
			}
		});
	}

	// 删除弹窗
	private void showDeleteDialog(final int position) {
		if (deleteDialog == null) {
			View dv = mInflater.inflate(R.layout.all_list_left_delete_dialog, null);
			alldd_text = (TextView) dv.findViewById(R.id.alldd_text);
			alldd_text.setText("确定要删除该主题吗");
			alldd_text_cancel = (TextView) dv.findViewById(R.id.alldd_text_cancel);
			alldd_text_ok = (TextView) dv.findViewById(R.id.alldd_text_ok);
			deleteDialog = commonUtil.createAlertDialog(dv, true);
		} else {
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
				if (commonUtil.isNetworkAvailable()) {
					// The row is removed locally right after the delete task is started, without
					// waiting for its result; when offline nothing is removed and the dialog just
					// closes.
					new DoThemeDelete(jp, mList.get(position).get("tid"), formhash).execute();
					mList.remove(position);
					notifyDataSetChanged();
				}
				deleteDialog.dismiss();
			}
		});
	}

	private final class ViewHolder {
		ImageView all_list_item_photo;
		TextView all_list_item_name;
		TextView all_list_item_time;
		ImageView all_list_item_image;
		TextView all_list_item_title;
		TextView all_list_item_message;
		TextView all_list_item_like_text;
		TextView all_list_item_comment_text;
		TextView all_list_item_more;
	}

}
