/*
 * Shows one answer from a question-and-answer thread: the answer, the question it answers, and a
 * paged list of comments, with liking, sharing and replying. onCreate runs initAttr, which reads
 * the intent and builds the views, then starts GetAnswerDetail(1). That task fills the shared
 * string fields and mapList on a worker thread, and its onPostExecute binds them through
 * initHeaderData and AnswerDetailAdapter. Posting a reply chains three tasks: GetHidden fetches
 * the reply form values, DoSubmit posts the text, and a successful post reloads page 1. When
 * opened for a notice, GetAnswerDetail keeps chaining load-more requests until it reaches the page
 * that holds the noticed comment.
 */
package com.mp.roundtable;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mp.roundtable.adapter.AnswerDetailAdapter;
import com.mp.roundtable.imageloader.ImageLoader;
import com.mp.roundtable.user.Other;
import com.mp.roundtable.utils.CommonUtil;
import com.mp.roundtable.utils.DragListViewFooterGone;
import com.mp.roundtable.utils.EasyProgress;
import com.mp.roundtable.utils.JSONParser;
import com.mp.roundtable.utils.MyApplication;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pull-to-refresh reloads page 1 and replaces the list, while load-more fetches the next page and
 * appends it; both go through GetAnswerDetail.
 */
public class AnswerDetail  extends Activity implements
		DragListViewFooterGone.OnRefreshLoadingMoreListener {
	private ImageView answer_detail_back, answer_detail_share;
	private TextView answer_detail_title;
	private DragListViewFooterGone answer_detail_listview;

	/**
	 * All of these start empty and are overwritten from the server JSON on each load; amatid stays
	 * empty until the first load finishes, and the question-header click passes it to Detail.
	 */
	private String tid = "", formhash = "", nextpage = "", replies = "",
			liketimes = "", isliked = "", fid = "", authorid = "", author = "",
			authorphoto = "", dateline = "", subject = "", permitreplyto = "",
			amaquestionmessage = "", pid = "", amasubject = "",
			amaquestiondateline = "", amaquestionauthorid = "",
			amaquestionauthor = "", amaquestionauthorphoto = "", amatid = "";

	/**
	 * Comment page last requested: a refresh sets it to 1, a load-more adds 1, and a failed
	 * load-more subtracts 1 again.
	 */
	private int page = 1;
	private TextView answer_detail_header_message,
			answer_detail_header_like_text, answer_detail_header_comment_text,
			answer_detail_header_replies, answer_detail_header_nodata,
			answer_detail_header_a_message, answer_detail_header_time,
			answer_detail_header_name, answer_detail_header_a_time,
			answer_detail_header_a_name;
	private ImageView answer_detail_header_photo,
			answer_detail_header_like_image, answer_detail_header_a_photo;

	private EasyProgress answer_detail_progress;
	private LinearLayout answer_detail_header_all_layout,
			answer_detail_header_like_layout;
	private JSONParser jp;
	private CommonUtil commonUtil;
	/**
	 * A fresh list is built on every load; a page-1 load hands it to the adapter, and a later page
	 * appends its items to the adapter's own list.
	 */
	private List<Map<String, String>> mapList = new ArrayList<Map<String, String>>();
	private AnswerDetailAdapter answerDetailAdapter;
	private ImageLoader imageLoader;
	/**
	 * Holds the text taken from the input box at post time; DoSubmit may strip a reply-to-name
	 * prefix from it before sending.
	 */
	private String editString = "";
	private TextView answer_detail_post;
	private EditText answer_detail_edit;
	private RelativeLayout answer_detail_pro;
	/**
	 * noticeid and noticetype are sent as query parameters on every detail load; both stay empty
	 * unless the intent carries noticeid.
	 */
	private String noticeid = "";
	private String noticetype = "";
	/**
	 * cmtpage is the page that holds the noticed comment, and cmtpostion is that comment's 1-based
	 * row within its page; 0 means no row to jump to.
	 */
	private int cmtpage = 0;
	private int cmtpostion = 0;
	/**
	 * The static parts of the header are bound only on the first successful load; later loads
	 * refresh only the reply count and the empty-list marker.
	 */
	private boolean firstLoad = true;
	/**
	 * Reply-form values filled by GetHidden and read by DoSubmit; they keep their previous values
	 * if a key is missing from the response.
	 */
	private String posttime = "", noticeauthor = "", noticetrimstr = "",
			noticeauthormsg = "", reppid = "", reppost = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.answer_detail);
		overridePendingTransition(R.anim.right_to_center,
				R.anim.center_to_left);
		PushAgent mPushAgent = PushAgent.getInstance(AnswerDetail.this);
		mPushAgent.onAppStart();
		initAttr();
		// initAttr must run first because it creates commonUtil; with no network, nothing loads
		// until the user pulls to refresh.
		if (commonUtil.isNetworkAvailable())
			new GetAnswerDetail(1).execute();
	}

	private void initAttr() {
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);
		imageLoader = ImageLoader.getInstance();
		tid = getIntent().getStringExtra("tid");
		// The push tid is cleared after it is read so a later launch without an extra does not
		// reopen the same thread.
		if (tid == null || tid.equals("")) {
			// opened from a push notification
			tid = MyApplication.PushTid;
			MyApplication.PushTid = "";
			SharedPreferences sp = getSharedPreferences("userinfo",
					Context.MODE_PRIVATE);
			// With no stored uid, the target screen and tid are saved under "activity" so Welcome
			// can return here, and this activity finishes.
			if (sp.getString("uid", "").equals("")) {
				sp = getSharedPreferences("activity", Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = sp.edit();
				edit.putString("name", "answerdetail");
				edit.putString("tid", tid);
				edit.commit();
				Intent intent = new Intent(AnswerDetail.this, Welcome.class);
				startActivity(intent);
				finish();
			}
		}
		// When noticeid is present, cmtpage and cmtpostion must also be numeric strings, or
		// parseInt throws.
		if (getIntent().getStringExtra("noticeid") != null) {
			noticeid = getIntent().getStringExtra("noticeid");
			noticetype = getIntent().getStringExtra("noticetype");
			cmtpage = Integer.parseInt(getIntent().getStringExtra("cmtpage"));
			cmtpostion = Integer.parseInt(getIntent().getStringExtra(
					"cmtpostion"));
		}
		answer_detail_back = (ImageView) findViewById(R.id.answer_detail_back);
		answer_detail_share = (ImageView) findViewById(R.id.answer_detail_share);
		answer_detail_title = (TextView) findViewById(R.id.answer_detail_title);
		answer_detail_listview = (DragListViewFooterGone) findViewById(R.id.answer_detail_listview);
		answer_detail_listview.setOnRefreshListener(this);
		// Has to run after the list view is found, because it adds the header to it, and after
		// noticeid is read, because noticeid decides whether the question block is shown.
		initHeader();
		answer_detail_progress = (EasyProgress) findViewById(R.id.answer_detail_progress);
		answer_detail_post = (TextView) findViewById(R.id.answer_detail_post);
		answer_detail_edit = (EditText) findViewById(R.id.answer_detail_edit);
		answer_detail_pro = (RelativeLayout) findViewById(R.id.answer_detail_pro);
		answer_detail_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.left_to_center,
						R.anim.center_to_right);
			}
		});
		answer_detail_edit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				answer_detail_edit.setCursorVisible(true);
			}
		});
		// Offline taps do nothing. The text is saved and the box cleared before the task chain
		// starts, so the box is already empty if the post later fails.
		answer_detail_post.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (commonUtil.isNetworkAvailable()) {
					if (answer_detail_edit.getText().toString().trim()
							.equals("")) {
						MyApplication.ShowToast(AnswerDetail.this, "请输入回复内容");
					} else {
						editString = answer_detail_edit.getText().toString();
						answer_detail_edit.setText("");
						answer_detail_edit.setCursorVisible(false);
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(
								answer_detail_edit.getWindowToken(), 0);
						new GetHidden().execute();
					}
				}
			}
		});
	}

	/**
	 * The header is inflated without a parent and added as the list's header view. The question
	 * block is shown only when the screen was opened with a noticeid.
	 */
	private void initHeader() {
		View view = LayoutInflater.from(this).inflate(
				R.layout.answer_detail_header, null);
		answer_detail_header_all_layout = (LinearLayout) view
				.findViewById(R.id.answer_detail_header_all_layout);
		answer_detail_header_photo = (ImageView) view
				.findViewById(R.id.answer_detail_header_photo);
		answer_detail_header_like_image = (ImageView) view
				.findViewById(R.id.answer_detail_header_like_image);
		answer_detail_header_name = (TextView) view
				.findViewById(R.id.answer_detail_header_name);
		answer_detail_header_time = (TextView) view
				.findViewById(R.id.answer_detail_header_time);
		answer_detail_header_message = (TextView) view
				.findViewById(R.id.answer_detail_header_message);
		answer_detail_header_like_layout = (LinearLayout) view
				.findViewById(R.id.answer_detail_header_like_layout);
		answer_detail_header_like_text = (TextView) view
				.findViewById(R.id.answer_detail_header_like_text);
		answer_detail_header_comment_text = (TextView) view
				.findViewById(R.id.answer_detail_header_comment_text);
		answer_detail_header_replies = (TextView) view
				.findViewById(R.id.answer_detail_header_replies);
		answer_detail_header_nodata = (TextView) view
				.findViewById(R.id.answer_detail_header_nodata);
		answer_detail_header_a_photo = (ImageView) view
				.findViewById(R.id.answer_detail_header_a_photo);
		answer_detail_header_a_name = (TextView) view
				.findViewById(R.id.answer_detail_header_a_name);
		answer_detail_header_a_time = (TextView) view
				.findViewById(R.id.answer_detail_header_a_time);
		answer_detail_header_a_message = (TextView) view
				.findViewById(R.id.answer_detail_header_a_message);
		answer_detail_listview.addHeaderView(view);
		if (!noticeid.equals("")) {
			answer_detail_header_all_layout.setVisibility(View.VISIBLE);
			answer_detail_header_all_layout
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(AnswerDetail.this,
									Detail.class);
							intent.putExtra("tid", amatid);
							startActivity(intent);
						}
					});
		} else
			answer_detail_header_all_layout.setVisibility(View.GONE);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center,
				R.anim.center_to_right);
	}

	private void initHeaderData() {
		// replies is the raw string from the server and is shown in two places: with a suffix in
		// the header, and bare beside the comment icon.
		answer_detail_header_replies.setText(replies + " 条评论");
		answer_detail_header_comment_text.setText(replies);
		if (mapList.size() == 0)
			answer_detail_header_nodata.setVisibility(View.VISIBLE);
		else
			answer_detail_header_nodata.setVisibility(View.GONE);
		if (!firstLoad)
			return;
		firstLoad = false;
		answer_detail_title
				.setText(Html.fromHtml(amasubject));
		// The placeholder is set only when the view's tag does not already equal this URL, so an
		// avatar already showing is not blanked before loadImage runs.
		if (answer_detail_header_photo.getTag() == null
				|| !answer_detail_header_photo.getTag().toString()
						.equals(authorphoto))
			answer_detail_header_photo.setImageResource(R.drawable.noavatar_small);
		imageLoader.loadImage(authorphoto, answer_detail_header_photo, true);
		answer_detail_header_photo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AnswerDetail.this, Other.class);
				intent.putExtra("uid", authorid);
				intent.putExtra("username", author);
				startActivity(intent);
			}
		});
		answer_detail_header_name.setText(author);
		answer_detail_header_time.setText(Html.fromHtml(dateline));
		answer_detail_header_message.setText(Html.fromHtml(subject));

		if (isliked.equals("1"))
			answer_detail_header_like_image.setImageResource(R.drawable.liked);
		else
			answer_detail_header_like_image.setImageResource(R.drawable.like);
		answer_detail_header_like_text.setText(liketimes);
		answer_detail_header_like_layout
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						// Updates the like state locally before DoThemeLike returns. For example,
						// liked with liketimes "5" becomes unliked with "4". setResult(999) passes
						// the new state back to the caller. liketimes must be numeric.
						if (commonUtil.isNetworkAvailable()) {
							if (isliked.equals("1")) {
								int a = Integer.parseInt(liketimes) - 1;
								isliked = "0";
								liketimes = a + "";
								answer_detail_header_like_image
										.setImageResource(R.drawable.like);
								answer_detail_header_like_text.setText(a + "");
								new DoThemeLike(jp, false, tid, formhash)
										.execute();
								Intent intent = new Intent();
								intent.putExtra("isliked", "0");
								intent.putExtra("liketimes", liketimes);
								setResult(999, intent);
							} else {
								int a = Integer.parseInt(liketimes) + 1;
								isliked = "1";
								liketimes = a + "";
								answer_detail_header_like_image
										.setImageResource(R.drawable.liked);
								answer_detail_header_like_text.setText(a + "");
								new DoThemeLike(jp, true, tid, formhash)
										.execute();
								Intent intent = new Intent();
								intent.putExtra("isliked", "1");
								intent.putExtra("liketimes", liketimes);
								setResult(999, intent);
							}
						}
					}
				});

		if (answer_detail_header_a_photo.getTag() == null
				|| !answer_detail_header_a_photo.getTag().toString()
						.equals(amaquestionauthorphoto))
			answer_detail_header_a_photo.setImageResource(R.drawable.noavatar_small);
		imageLoader.loadImage(amaquestionauthorphoto,
				answer_detail_header_a_photo, true);
		answer_detail_header_a_photo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AnswerDetail.this, Other.class);
				intent.putExtra("uid", amaquestionauthorid);
				intent.putExtra("username", amaquestionauthor);
				startActivity(intent);
			}
		});
		answer_detail_header_a_name.setText(amaquestionauthor);
		answer_detail_header_a_time
				.setText(Html.fromHtml(amaquestiondateline));
		answer_detail_header_a_message.setText(Html
				.fromHtml(amaquestionmessage));
		// Shares the question text, the answer text and a link built from this thread's tid.
		answer_detail_share.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new SharePopup(AnswerDetail.this, amaquestionmessage, subject,
						CommonUtil.SHARE_IMAGE, CommonUtil.SERVER_IP
								+ "forum.php?mod=viewthread&tid=" + tid);
			}
		});
	}

	@Override
	public void onRefresh() {
		// When offline, onLoadFailed is called so the list leaves its refreshing state instead of
		// waiting.
		if (commonUtil.isNetworkAvailable())
			new GetAnswerDetail(1).execute();
		else
			answer_detail_listview.onLoadFailed();
	}

	@Override
	public void onLoadMore() {
		if (commonUtil.isNetworkAvailable())
			new GetAnswerDetail(2).execute();
		else
			answer_detail_listview.onLoadFailed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Hides the progress view if it is still showing, for instance when the notice page chain
		// is still running.
		if (answer_detail_progress != null
				&& answer_detail_progress.getVisibility() == View.VISIBLE)
			answer_detail_progress.setVisibility(View.GONE);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(AnswerDetail.this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(AnswerDetail.this);
	}

	/**
	 * index 1 means refresh from page 1, and any other value means load the next page. Net becomes
	 * false only when the request returns no JSON.
	 */
	class GetAnswerDetail extends AsyncTask<String, String, String> {
		private boolean Net = true;
		private int index;

		public GetAnswerDetail(int index) {
			this.index = index;
		}

		@Override
		protected String doInBackground(String... arg0) {
			// Index 1 restarts at page 1 and any other index moves to the next page. A failed
			// load-more steps the page counter back in onPostExecute.
			if (index == 1)
				page = 1;
			else
				page++;
			// Replaced here rather than cleared, because after a page-1 load the adapter holds the
			// previous list object.
			mapList = new ArrayList<Map<String, String>>();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP + "forum.php?mod=viewthread&tid=" + tid
					+ "&appflag=1&noticeid=" + noticeid + "&noticetype="
					+ noticetype + "&page=" + page;
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			if (json == null) {
				Net = false;
			} else {
				try {
					JSONObject data = json.getJSONObject("data");
					formhash = data.getString("formhash");
					nextpage = data.getString("nextpage");
					replies = data.getString("replies");
					liketimes = data.getString("liketimes");
					isliked = data.getString("isliked");
					fid = data.getString("fid");
					authorid = data.getString("authorid");
					author = data.getString("author");
					// Avatar URLs come from the author id through getImageUrl with size "middle",
					// not from a field in the response.
					authorphoto = commonUtil.getImageUrl(
							data.getString("authorid"), "middle");
					dateline = data.getString("dateline");
					permitreplyto = data.getString("permitreplyto");

					JSONObject answerdata = data.getJSONObject("answerdata");
					amatid = answerdata.getString("amatid");
					amasubject = answerdata.getString("amasubject");
					amaquestiondateline = answerdata
							.getString("amaquestiondateline");
					amaquestionauthorid = answerdata
							.getString("amaquestionauthorid");
					amaquestionauthor = answerdata
							.getString("amaquestionauthor");
					amaquestionauthorphoto = commonUtil.getImageUrl(
							answerdata.getString("amaquestionauthorid"),
							"middle");
					amaquestionmessage = answerdata
							.getString("amaquestionmessage");
					// the answered question no longer exists
					if (answerdata.getString("amaquestionauthorid").equals(
							"null"))
						return "1";
					JSONArray details = data.getJSONArray("details");
					for (int i = 0; i < details.length(); i++) {
						JSONObject c = details.getJSONObject(i);
						// first post of the first page is the answer itself
						if (page == 1 && i == 0) {
							pid = c.getString("pid");
							subject = c.getString("message");
						} else {
							Map<String, String> map = new HashMap<String, String>();
							map.put("message", c.getString("message"));
							map.put("author", c.getString("author"));
							map.put("authorid", c.getString("authorid"));
							map.put("dateline", c.getString("dateline"));
							map.put("authorphoto", commonUtil.getImageUrl(
									c.getString("authorid"), "middle"));
							map.put("pid", c.getString("pid"));
							map.put("tid", c.getString("tid"));
							map.put("fid", c.getString("fid"));
							map.put("liketimes", c.getString("liketimes"));
							map.put("isliked", c.getString("isliked"));
							map.put("rpid", c.getString("rpid"));
							map.put("ruid", c.getString("ruid"));
							map.put("rusername", c.getString("rusername"));
							map.put("rmessage", c.getString("rmessage"));
							mapList.add(map);
						}
					}
				} catch (JSONException e) {
					// A parse error leaves the fields already read holding new values and the rest
					// holding old ones. The task still returns null, so the result is bound as a
					// normal load.
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (Net) {
				if (index == 1) {
					// finish() does not return here, so the header and list are still bound for
					// the closing screen.
					if (result != null) {
						MyApplication.ShowToast(AnswerDetail.this, "该内容不存在");
						finish();
						overridePendingTransition(R.anim.left_to_center,
								R.anim.center_to_right);
					}
					initHeaderData();
					if (answerDetailAdapter == null) {
						answerDetailAdapter = new AnswerDetailAdapter(
								AnswerDetail.this, mapList, formhash,
								answer_detail_edit);
						answer_detail_listview.setAdapter(answerDetailAdapter);
					} else {
						answerDetailAdapter.mList = mapList;
						answerDetailAdapter.notifyDataSetChanged();
					}
					// With one header view and cmtpostion 3, the selection is 1 + 3 - 1 = 3, which
					// is the third comment row.
					if (cmtpostion > 0)
						answer_detail_listview.setSelection(answer_detail_listview
								.getHeaderViewsCount() + cmtpostion - 1);
					answer_detail_listview.onRefreshComplete();
				} else {
					// This needs the adapter built by an earlier page-1 load; the notice chain
					// below waits for it.
					answerDetailAdapter.mList.addAll(mapList);
					answerDetailAdapter.notifyDataSetChanged();
					// Counts each earlier page as 10 rows. For example, page 3, cmtpostion 4 and
					// one header give 1 + 20 + 4 - 1 = 24.
					if (cmtpostion > 0)
						answer_detail_listview.setSelection(answer_detail_listview
								.getHeaderViewsCount() + (page - 1) * 10 + cmtpostion - 1);
				}
				// A nextpage value of "1" passes false to onLoadMoreComplete; any other value,
				// including empty, passes true.
				if (nextpage.equals("1"))
					answer_detail_listview.onLoadMoreComplete(false);
				else
					answer_detail_listview.onLoadMoreComplete(true);
			} else {
				// Undoes the page increment from doInBackground so the next load-more asks for the
				// same page again.
				if (index != 1)
					page--;
				answer_detail_listview.onLoadFailed();
				commonUtil.nonet();
			}
			// keep loading pages until the page of the noticed comment is reached
			if (answer_detail_progress.getVisibility() == View.VISIBLE) {
				// Without the adapter of a page-1 load the chain ends here.
				if (cmtpage > 1 && answerDetailAdapter != null) {
					// Each pass loads one more page and counts cmtpage down. With cmtpage 3, pages
					// 1, 2 and 3 are loaded, and the chain stops once the count reaches 1.
					cmtpage--;
					new GetAnswerDetail(2).execute();
				} else {
					answer_detail_progress.setVisibility(View.GONE);
					answer_detail_pro.setVisibility(View.GONE);
					// Both are reset so later refreshes and load-mores do not jump to the noticed
					// comment again.
					cmtpage = 0;
					cmtpostion = 0;
				}
			}
		}
	}

	/**
	 * Fetches the reply form for this thread, with the answer's pid as reppost, to get a fresh
	 * formhash, posttime and quote values. On success it starts DoSubmit only if the network is
	 * still up.
	 */
	class GetHidden extends AsyncTask<String, String, String> {
		private boolean Net = true;

		@Override
		protected String doInBackground(String... arg0) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP + "forum.php?mod=post&action=reply&fid="
					+ fid + "&tid=" + tid + "&reppost=" + pid + "&appflag=1";
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			if (json == null) {
				Net = false;
			} else {
				try {
					JSONObject data = json.getJSONObject("data");
					formhash = data.getString("formhash");
					posttime = data.getString("posttime");
					noticeauthor = data.getString("noticeauthor");
					noticetrimstr = data.getString("noticetrimstr");
					noticeauthormsg = data.getString("noticeauthormsg");
					reppid = data.getString("reppid");
					reppost = data.getString("reppost");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (Net) {
				if (commonUtil.isNetworkAvailable())
					new DoSubmit().execute();
			} else {
				commonUtil.nonet();
			}
		}
	}

	class DoSubmit extends AsyncTask<String, String, String> {
		private boolean Net = true;

		@Override
		protected String doInBackground(String... arg0) {
			// Stays null unless the server reports success "1"; onPostExecute uses null to show
			// the failure toast.
			String returnTid = null;
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("formhash", formhash));
			params.add(new BasicNameValuePair("posttime", posttime));

			// a reply to a comment starts with its author's name; strip that prefix
			if (answerDetailAdapter != null && !answerDetailAdapter.rusername.equals("")
					&& editString.length() > answerDetailAdapter.rusername
							.length() + 2
					&& answerDetailAdapter.rusername.equals(editString
							.substring(1,
									answerDetailAdapter.rusername.length() + 1))) {
				editString = editString.substring(
						answerDetailAdapter.rusername.length() + 2,
						editString.length());
				params.add(new BasicNameValuePair("rpid",
						answerDetailAdapter.rpid));
				params.add(new BasicNameValuePair("ruid",
						answerDetailAdapter.ruid));
				params.add(new BasicNameValuePair("rusername",
						answerDetailAdapter.rusername));
			} else {
				// Otherwise the post replies to the answer itself, using the quote values from
				// GetHidden.
				params.add(new BasicNameValuePair("noticeauthor", noticeauthor));
				params.add(new BasicNameValuePair("noticetrimstr", noticetrimstr));
				params.add(new BasicNameValuePair("noticeauthormsg",
						noticeauthormsg));
				params.add(new BasicNameValuePair("reppid", reppid));
				params.add(new BasicNameValuePair("reppost", reppost));
			}
			params.add(new BasicNameValuePair("fid", fid));
			params.add(new BasicNameValuePair("tid", tid));
			params.add(new BasicNameValuePair("message", editString));
			String url = CommonUtil.SERVER_IP + "forum.php?mod=post&action=reply&fid="
					+ fid + "&tid=" + tid + "&replysubmit=yes&appflag=1";
			JSONObject json = jp.makeHttpRequest(url, "POST", params);
			if (json == null) {
				Net = false;
			} else {
				try {
					JSONObject data = json.getJSONObject("data");
					// Only a success value of "1" yields a tid; any other value, or a missing key,
					// leaves the result null.
					if (data.getString("success").equals("1"))
						returnTid = data.getString("tid");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return returnTid;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (Net) {
				if (result != null) {
					// A successful post reloads page 1, which rebuilds the list with the new
					// comment and updates the reply count.
					if (commonUtil.isNetworkAvailable())
						new GetAnswerDetail(1).execute();
				} else {
					MyApplication.ShowToast(AnswerDetail.this, "发送失败");
				}
			} else {
				commonUtil.nonet();
			}
		}
	}
}
