/*
 * Binds a list of topic rows, each a map of strings, to row views showing the author photo, title,
 * intro, question count, follow count and a follow button. Tapping a row opens Detail for its tid
 * with request code 321 and records clickPosition. Tapping the avatar opens the author's Other
 * screen. A long press opens a shared options dialog (follow or unfollow, report or delete,
 * share), and delete goes through a second confirmation dialog. Each follow change writes isliked
 * and liketimes into the row map before DoThemeLike is started, and both dialogs are built on
 * first use and then reused.
 */
package com.mp.roundtable.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Html;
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

public class SpecialDetailAdapter extends BaseAdapter {

	// 全局变量 所有Dialog控件
	private AlertDialog aDialog;
	/**
	 * These dialog views are assigned only when aDialog is first built; their click listeners are
	 * replaced on every showMoreDialog call, so they always act on the last long-pressed row.
	 */
	private TextView all_list_item_dialog_follow;
	private TextView all_list_item_dialog_delete;
	private TextView all_list_item_dialog_report;
	private TextView all_list_item_dialog_share;
	private TextView upload_photo_pop_cancel;

	/**
	 * The confirmation dialog is built on first use in showDeleteDialog and after that is only
	 * re-shown.
	 */
	private AlertDialog deleteDialog;
	private TextView alldd_text;
	private TextView alldd_text_cancel;
	private TextView alldd_text_ok;

	// 全局变量 所有基础类
	private ImageLoader imageLoader;
	private CommonUtil commonUtil;
	private Context context;
	private LayoutInflater mInflater;
	private JSONParser jp;

	// 其他变量
	public List<Map<String, String>> mList;
	/**
	 * Compared with each row's authorid: rows by this user get a fixed label instead of a follow
	 * action, and delete instead of report in the options dialog.
	 */
	private String uid = "";
	/**
	 * Passed unchanged to every like, unlike and delete request.
	 */
	private String formhash = "";
	/**
	 * Set only in the row click handler, just before Detail is started for result 321.
	 */
	public int clickPosition = 0;

	public SpecialDetailAdapter(Context context,
			List<Map<String, String>> pList, String pFormhash) {
		mInflater = LayoutInflater.from(context);
		this.context = context;
		jp = new JSONParser(context);
		commonUtil = new CommonUtil(context);
		imageLoader = ImageLoader.getInstance();
		formhash = pFormhash;
		// uid is read once, so a change to the stored user shows only in adapters created
		// afterwards.
		SharedPreferences userinfoSharedPreferences = context
				.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		uid = userinfoSharedPreferences.getString("uid", "");
		// A null or empty list is replaced by a new list, so mList is never null; a non-empty list
		// is kept by reference and shared with the caller.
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
		// The row index doubles as the id, so ids shift when a row is removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// New rows are inflated and their child views cached in a ViewHolder tag; recycled rows
		// reuse that holder, so every text, background and listener below is set on every call to
		// avoid showing another row's state.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.special_detail_item, null);
			holder.special_detail_item_photo = (ImageView) convertView
					.findViewById(R.id.special_detail_item_photo);
			holder.special_detail_item_more = (TextView) convertView
					.findViewById(R.id.special_detail_item_more);
			holder.special_detail_item_title = (TextView) convertView
					.findViewById(R.id.special_detail_item_title);
			holder.special_detail_item_intro = (TextView) convertView
					.findViewById(R.id.special_detail_item_intro);
			holder.special_detail_item_replies_count = (TextView) convertView
					.findViewById(R.id.special_detail_item_replies_count);
			holder.special_detail_item_like_count = (TextView) convertView
					.findViewById(R.id.special_detail_item_like_count);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The placeholder is set only when the view's tag is missing or differs from this row's
		// authorphoto, so a recycled view already tagged with this URL keeps its current image.
		if (holder.special_detail_item_photo.getTag() == null
				|| !holder.special_detail_item_photo.getTag().toString()
						.equals(mList.get(position).get("authorphoto"))) {
			holder.special_detail_item_photo
					.setImageResource(R.drawable.noavatar_small);
		}
		imageLoader.loadImage(mList.get(position).get("authorphoto"),
				holder.special_detail_item_photo, true);
		holder.special_detail_item_photo
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, Other.class);
						intent.putExtra("uid", mList.get(position).get("authorid"));
						intent.putExtra("username", mList.get(position).get("author"));
						context.startActivity(intent);
					}
				});
		// subject and intro are rendered with Html.fromHtml, so HTML markup in them shows as
		// styled text.
		holder.special_detail_item_title.setText(Html.fromHtml(mList
				.get(position).get("subject")));
		holder.special_detail_item_intro.setText(Html.fromHtml(mList
				.get(position).get("intro")));
		holder.special_detail_item_replies_count.setText(mList
				.get(position).get("replies") + " 提问");
		holder.special_detail_item_like_count.setText(mList
				.get(position).get("liketimes") + " 关注");
		// Own rows get a gray label and their listener is cleared; other rows show their follow
		// state and toggle it on tap.
		if (uid.equals(mList.get(position).get("authorid"))) {
			holder.special_detail_item_more.setText("我发起的");
			holder.special_detail_item_more
					.setBackgroundResource(R.drawable.bg_gray_radiu5);
			// 复用的View可能残留其他行的关注点击事件
			holder.special_detail_item_more.setOnClickListener(null);
		} else {
			if (mList.get(position).get("isliked").equals("1")) {
				holder.special_detail_item_more.setText("已关注");
				holder.special_detail_item_more
						.setBackgroundResource(R.drawable.bg_gray_radiu5);
			} else {
				holder.special_detail_item_more.setText("+关注");
				holder.special_detail_item_more
						.setBackgroundResource(R.drawable.bg_cyan_radiu5);
			}
			// The holder is captured so the click updates this row's views directly instead of
			// redrawing the whole list.
			final ViewHolder holderLike = holder;
			holder.special_detail_item_more
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Offline, a tap does nothing. Online, the map is flipped first, then
							// the label, count and background, then the request starts; for
							// example isliked "0" and liketimes "12" become "1" and "13", and the
							// count shows "13 关注".
							if (commonUtil.isNetworkAvailable()) {
								if (mList.get(position).get("isliked")
										.equals("1")) {
									mList.get(position).put("isliked", "0");
									int likes = Integer.parseInt(mList
											.get(position).get("liketimes")) - 1;
									mList.get(position).put("liketimes", likes + "");
									holderLike.special_detail_item_more
											.setText("+关注");
									holderLike.special_detail_item_like_count
									.setText(likes + " 关注");
									holderLike.special_detail_item_more
											.setBackgroundResource(R.drawable.bg_cyan_radiu5);
									new DoThemeLike(jp, false, mList.get(position).get("tid"), formhash).execute();
								} else {
									mList.get(position).put("isliked", "1");
									int likes = Integer.parseInt(mList
											.get(position).get("liketimes")) + 1;
									mList.get(position).put("liketimes", likes + "");
									holderLike.special_detail_item_more
											.setText("已关注");
									holderLike.special_detail_item_like_count
									.setText(likes + " 关注");
									holderLike.special_detail_item_more
											.setBackgroundResource(R.drawable.bg_gray_radiu5);
									new DoThemeLike(jp, true, mList.get(position).get("tid"), formhash).execute();
								}
							}
						}
					});
		}
		// Rebound on each bind so the click carries this call's position.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clickPosition = position;
				Intent intent = new Intent(context, Detail.class);
				intent.putExtra("tid",
						mList.get(position).get("tid"));
				((Activity) context).startActivityForResult(intent, 321);
			}
		});
		// Returning true consumes the long press, so the ordinary row click does not also fire.
		convertView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showMoreDialog(position);
				return true;
			}
		});
		return convertView;
	}

	/**
	 * Holds a row's child views so findViewById runs only when the row is inflated.
	 */
	private final class ViewHolder {
		private TextView special_detail_item_more;
		private ImageView special_detail_item_photo;
		private TextView special_detail_item_title;
		private TextView special_detail_item_intro;
		private TextView special_detail_item_replies_count;
		private TextView special_detail_item_like_count;
	}

	/* 显示更多操作Dialog */
	private void showMoreDialog(final int position) {
		// The first call builds the dialog through createAlertDialog and later calls only show()
		// it; either way the label, visibility and listeners below are refreshed for this
		// position.
		if (aDialog == null) {
			View viewDialog = mInflater.inflate(
					R.layout.all_list_item_dialog, null);
			all_list_item_dialog_follow = (TextView) viewDialog
					.findViewById(R.id.all_list_item_dialog_follow);
			all_list_item_dialog_report = (TextView) viewDialog
					.findViewById(R.id.all_list_item_dialog_report);
			all_list_item_dialog_delete = (TextView) viewDialog
					.findViewById(R.id.all_list_item_dialog_delete);
			all_list_item_dialog_share = (TextView) viewDialog
					.findViewById(R.id.all_list_item_dialog_share);
			upload_photo_pop_cancel = (TextView) viewDialog
					.findViewById(R.id.upload_photo_pop_cancel);
			aDialog = commonUtil.createAlertDialog(viewDialog, false);
		} else {
			aDialog.show();
		}
		if (mList.get(position).get("isliked").equals("1")) {
			all_list_item_dialog_follow.setText("取消关注");
		} else {
			all_list_item_dialog_follow.setText("关注");
		}
		// Delete is offered only on the user's own topics, report only on other users' topics.
		if (mList.get(position).get("authorid").equals(uid)) {
			all_list_item_dialog_delete.setVisibility(View.VISIBLE);
			all_list_item_dialog_report.setVisibility(View.GONE);
		} else {
			all_list_item_dialog_delete.setVisibility(View.GONE);
			all_list_item_dialog_report.setVisibility(View.VISIBLE);
		}
		// Unlike the row button, this path changes only the map and redraws through
		// notifyDataSetChanged; for example isliked "1" and liketimes "5" become "0" and "4". The
		// dialog is dismissed even when offline, with nothing changed.
		all_list_item_dialog_follow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (commonUtil.isNetworkAvailable()) {
					if (mList.get(position).get("isliked")
							.equals("1")) {
						mList.get(position).put(
								"liketimes",
								(Integer.parseInt(mList.get(
										position).get("liketimes")) - 1)
										+ "");
						mList.get(position).put("isliked", "0");
						// 调取取消点赞接口
						new DoThemeLike(jp, false, mList.get(position).get("tid"), formhash
								).execute();
					} else {
						mList.get(position).put(
								"liketimes",
								(Integer.parseInt(mList.get(
										position).get("liketimes")) + 1)
										+ "");
						mList.get(position).put("isliked", "1");
						// 调取点赞接口
						new DoThemeLike(jp, true, mList.get(position).get("tid"), formhash
								).execute();
					}
					notifyDataSetChanged();
				}
				aDialog.dismiss();
			}
		});
		all_list_item_dialog_report
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Report only shows a toast; no request is sent from here.
						MyApplication.ShowToast(context, "已举报");
						aDialog.dismiss();
					}
				});
		all_list_item_dialog_delete
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showDeleteDialog(position);
						aDialog.dismiss();
					}
				});
		all_list_item_dialog_share
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// 分享该主题，与详情页的分享相同
						String image = mList.get(position).get("image");
						new SharePopup((Activity) context, "我在Coly发起AMA,等你来向我提问",
								mList.get(position).get("subject"),
								image.contains("jpg") || image.contains("png") ? image
										: CommonUtil.SHARE_IMAGE, CommonUtil.SERVER_IP
										+ "forum.php?mod=viewthread&tid="
										+ mList.get(position).get("tid"));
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

	/* 显示删除Dialog */
	private void showDeleteDialog(final int position) {
		// The prompt text is set only when the dialog is built, because it is the same for every
		// row.
		if (deleteDialog == null) {
			View viewDelete = mInflater.inflate(
					R.layout.all_list_left_delete_dialog, null);
			alldd_text = (TextView) viewDelete.findViewById(R.id.alldd_text);
			alldd_text.setText("确定要删除该主题吗");
			alldd_text_cancel = (TextView) viewDelete
					.findViewById(R.id.alldd_text_cancel);
			alldd_text_ok = (TextView) viewDelete
					.findViewById(R.id.alldd_text_ok);
			deleteDialog = commonUtil.createAlertDialog(viewDelete, true);
		} else {
			deleteDialog.show();
		}
		// Both listeners are rebound on each call so OK acts on the position passed this time.
		alldd_text_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				deleteDialog.dismiss();
			}
		});
		alldd_text_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Offline, OK only dismisses. Online, the delete request starts and the row is
				// removed locally at once, which shifts every later row up by one before the list
				// is redrawn.
				if (commonUtil.isNetworkAvailable()) {
					new DoThemeDelete(jp, mList.get(position).get("tid"), formhash
							).execute();
					mList.remove(position);
					notifyDataSetChanged();
				}
				deleteDialog.dismiss();
			}
		});
	}
}
