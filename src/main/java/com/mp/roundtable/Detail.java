/*
 * Shows one question-and-answer thread: it takes the thread id from the launching intent or from a
 * pending push, loads the thread with GetDetail, loads the reply form values with GetHidden, and
 * fills a pull-to-zoom list that has two header views and one DetailAdapter. Two tabs share that
 * adapter. GetDetail fills mapList1/mapListAll1 and GetDetail2 fills mapList2/mapListAll2, and the
 * tag on detail_header_new ("1" or "0") records which tab is showing, so onLoadMore knows which
 * next page to fetch. Thread-wide fields such as formhash, fid, pid, permitreplyto and subject are
 * written by each fetch that parses them and are read by the header setup, the dialogs and
 * DoSubmit. A submitted question reloads the first tab from page 1, and results from screens
 * started from the list edit rows in place.
 */
package com.mp.roundtable;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mp.roundtable.adapter.DetailAdapter;
import com.mp.roundtable.imageloader.ImageLoader;
import com.mp.roundtable.user.Other;
import com.mp.roundtable.utils.CommonUtil;
import com.mp.roundtable.utils.EasyProgress;
import com.mp.roundtable.utils.JSONParser;
import com.mp.roundtable.utils.MyApplication;
import com.mp.roundtable.utils.PullToZoomListView;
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
 * Implements the list's refresh listener so that scrolling to the end of PullToZoomListView calls
 * onLoadMore.
 */
public class Detail extends Activity implements PullToZoomListView.OnRefreshLoadingMoreListener{

	private JSONParser jp;
	private CommonUtil commonUtil;
	private ImageLoader imageLoader;
	
	/**
	 * Id of the thread shown. It comes from the "tid" extra, or from MyApplication.PushTid when
	 * the activity was opened without one.
	 */
	private String tid = "";
	private TextView detail_new;
	private TextView detail_hot;
	private TextView detail_title;
	private TextView detail_count;
	private ImageView detail_back;
	private RelativeLayout detail_menu;
	private RelativeLayout detail_pro;
	private ImageView detail_title_image;
	private RelativeLayout detail_title_layout;
	private PullToZoomListView detail_listview;
	private EasyProgress detail_progress;
	private RelativeLayout detail_ask;
	private TextView detail_ask_no;
	private TextView detail_dialog_delete;
	private TextView detail_dialog_report;
	private TextView detail_dialog_cancel;
	private AlertDialog detailDialog;
	/**
	 * Form token from the server, refreshed by GetDetail, GetDetail2 and GetHidden, and sent with
	 * submissions and deletes.
	 */
	private String formhash = "";
	private String isliked = "";
	private String subject = "";
	private String image = "";
	/**
	 * "1" puts the screen in owner mode: delete in the menu, tabs labelled unanswered/answered,
	 * and a different empty-list text. "0" gives newest/hottest tabs and a report option.
	 */
	private String permitreplyto = "";
	private String fid = "";
	private String authorid = "";
	private String author = "";
	private String authorphoto = "";
	private String dateline = "";
	private String intro = "";
	private View header1;
	private ImageView detail_header_photo;
	private TextView detail_header_name;
	private TextView detail_header_message;
	private TextView detail_header_count;
	/**
	 * Current page number of each tab. Index-1 loads reset it to 1 and index-2 loads add one
	 * before fetching.
	 */
	private int page1 = 1;
	private int page2 = 1;
	/**
	 * The server's "nextpage" flag for each tab. onLoadMore fetches another page only while it
	 * equals "1".
	 */
	private String nextpage1 = "0";
	private String nextpage2 = "0";
	private String pid = "";
	private String liketimes = "";
	/**
	 * Rows of the page fetched last. Null means the tab has never been loaded, and the tab
	 * listeners test exactly that.
	 */
	private List<Map<String, String>> mapList1;
	private List<Map<String, String>> mapList2;
	private DetailAdapter detailAdapter;
	/**
	 * Every row of each tab loaded since its last page-1 reload. Tab switches copy from these, and
	 * onActivityResult removes answered rows from the first one.
	 */
	private List<Map<String, String>> mapListAll1 = new ArrayList<Map<String, String>>();
	private List<Map<String, String>> mapListAll2 = new ArrayList<Map<String, String>>();
	private TextView detail_header_hot;
	private TextView detail_header_new;
	private String noticeid = "";
	private String noticetype = "";
	/**
	 * Page and 1-based row of a comment to scroll to. They come from notice extras or from
	 * GetCommentPosition, and GetDetail resets them to 0 once the jump is done.
	 */
	private int cmtpage = 0;
	private int cmtpostion = 0;
	private String countanswer = "";
	private String replies = "";
	private TextView detail_ask_cancel;
	private TextView detail_ask_submit;
	private EditText detail_ask_edit;
	private AlertDialog askDialog;
	/**
	 * Makes initHeaderData set the title, images and click listeners only once. Later reloads
	 * refresh only the counts and the empty-list text.
	 */
	private boolean firstLoad = true;
	private String isclosed = "";
	/**
	 * Base URL of the second tab, built once in initHeaderData. GetDetail2 replaces its trailing
	 * page value on each fetch.
	 */
	private String url2 = "";
	private String permitclose = "";
	/**
	 * Hidden reply-form values filled by GetHidden and posted by DoSubmit. An empty posttime shows
	 * the form fetch has not succeeded yet.
	 */
	private String posttime = "";
	private String noticeauthor = "";
	private String noticetrimstr = "";
	private String noticeauthormsg = "";
	private String reppid = "";
	private String reppost = "";
	private ImageView detail_share;
	private TextView alldd_text;
	private TextView alldd_text_cancel;
	private TextView alldd_text_ok;
	private AlertDialog deleteDialog;
	private TextView detail_header_2_nodata;
	/**
	 * Set while a next-page fetch is running for the first or second tab, so repeated end-of-list
	 * events start only one task per tab.
	 */
	private boolean loadingState = false;
	private boolean loadingState2 = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.detail);
		
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		
		PushAgent.getInstance(this).onAppStart();
		
		// initAttr must come first: it creates commonUtil and sets tid, and both are used below.
		initAttr();

		if (commonUtil.isNetworkAvailable()) {
			// On the serial AsyncTask executor, GetDetail finishes before GetHidden starts. That
			// way GetHidden's URL carries the fid and pid that GetDetail stored.
			new GetDetail(1).execute();
			new GetHidden().execute();
		}
	}

	private void initAttr() {

		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);
		imageLoader = ImageLoader.getInstance();
		
		tid = getIntent().getStringExtra("tid");
		// No tid extra means the screen was opened from a push notification. The thread id then
		// comes from MyApplication.
		if(tid == null || tid.equals("")){
			SharedPreferences userinfo = getSharedPreferences("userinfo", MODE_PRIVATE);
			String u = userinfo.getString("uid", "");
			// With no stored uid, the target screen and thread id are saved under the "activity"
			// preferences and Welcome is started. finish() does not return, so the rest of
			// initAttr still runs.
			if(u.equals("")){
				SharedPreferences shared = getSharedPreferences("activity", MODE_PRIVATE);
				SharedPreferences.Editor editor = shared.edit();
				editor.putString("name", "detail");
				editor.putString("tid", MyApplication.PushTid);
				editor.commit();
				Intent intent = new Intent(this, Welcome.class);
				startActivity(intent);
				finish();
			}
			// The push id is cleared after it is copied, so a later launch without extras does not
			// reopen the same thread.
			tid = MyApplication.PushTid;
			MyApplication.PushTid = "";
			// A pushed post id asks the server which page and row hold that post. That task is
			// queued before onCreate's GetDetail, so its cmtpage and cmtpostion are set before
			// GetDetail's result is handled.
			if(!MyApplication.pushPid.equals("")){
				pid = MyApplication.pushPid;
				MyApplication.pushPid = "";
				if (commonUtil.isNetworkAvailable()) {
					new GetCommentPosition().execute();
				}
			}
		}
		// Callers that pass noticeid must also pass cmtpage and cmtpostion as numeric strings.
		// Integer.parseInt throws on null or non-digits.
		if(getIntent().getStringExtra("noticeid") != null){
			noticeid = getIntent().getStringExtra("noticeid");
			noticetype = getIntent().getStringExtra("noticetype");
			cmtpage = Integer.parseInt(getIntent().getStringExtra("cmtpage"));
			cmtpostion = Integer.parseInt(getIntent().getStringExtra("cmtpostion"));
		}
		detail_back = (ImageView) findViewById(R.id.detail_back);
		detail_menu = (RelativeLayout) findViewById(R.id.detail_menu);
		detail_new = (TextView) findViewById(R.id.detail_new);
		detail_hot = (TextView) findViewById(R.id.detail_hot);
		detail_count = (TextView) findViewById(R.id.detail_count);
		detail_title_layout = (RelativeLayout) findViewById(R.id.detail_title_layout);
		detail_title_image = (ImageView) findViewById(R.id.detail_title_image);
		detail_title = (TextView) findViewById(R.id.detail_title);
		detail_ask_no = (TextView) findViewById(R.id.detail_ask_no);
		detail_ask = (RelativeLayout) findViewById(R.id.detail_ask);
		detail_share = (ImageView) findViewById(R.id.detail_share);
		detail_listview = (PullToZoomListView) findViewById(R.id.detail_listview);
		detail_listview.setOnRefreshListener(this);
		// Header order matters: the author header sits above the tab header. getHeaderViewsCount()
		// then gives the offset that the scroll-to-comment selection adds.
		initHeader();
		initHeader2();
		detail_progress = (EasyProgress) findViewById(R.id.detail_progress);
		detail_pro = (RelativeLayout) findViewById(R.id.detail_pro);
		
		detail_menu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showDetailDialog();
			}
		});
		detail_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}
		});
	}
	
	private void initHeader() {
		header1 = LayoutInflater.from(this).inflate(R.layout.detail_header, null);
		detail_header_photo = (ImageView) header1.findViewById(R.id.detail_header_photo);
		detail_header_name = (TextView) header1.findViewById(R.id.detail_header_name);
		detail_header_message = (TextView) header1.findViewById(R.id.detail_header_message);
		detail_listview.addHeaderView(header1);
	}
	
	private void initHeader2() {
		View header2 = LayoutInflater.from(this).inflate(R.layout.detail_header_2, null);
		detail_header_new = (TextView) header2.findViewById(R.id.detail_header_new);
		// Tag "1" marks the first tab as selected. onLoadMore and the tab listeners read this tag.
		detail_header_new.setTag("1");
		detail_header_hot = (TextView) header2.findViewById(R.id.detail_header_hot);
		detail_header_count = (TextView) header2.findViewById(R.id.detail_header_count);
		detail_header_2_nodata = (TextView) header2.findViewById(R.id.detail_header_2_nodata);
		detail_listview.addHeaderView(header2);
	}
	
	/**
	 * Called after every page-1 load of either tab. Only the counts and the empty-list message are
	 * refreshed each time.
	 */
	private void initHeaderData() {
		detail_header_count.setText(replies+" 提问 · "+countanswer+" 回复");
		detail_count.setText(replies+" 提问 · "+countanswer+" 回复");
		// The empty message appears only when neither tab has any accumulated row.
		if(mapListAll1.size() == 0 && mapListAll2.size() == 0){
			detail_header_2_nodata.setVisibility(View.VISIBLE);
			if(permitreplyto.equals("1")){
				detail_header_2_nodata.setText("还没有人向你提问哦");
			}else{
				detail_header_2_nodata.setText("还没有提问哦，点击提出第一个问题");
			}
		}else{
			detail_header_2_nodata.setVisibility(View.GONE);
		}
		if(firstLoad){
			firstLoad = false;
			detail_title.setText(subject);
			// The placeholder avatar is set only when the view's tag differs from the new photo
			// URL, and then loadImage fetches the real image.
			if (detail_header_photo.getTag() == null
					|| !detail_header_photo.getTag().toString()
							.equals(authorphoto)){
				detail_header_photo.setImageResource(R.drawable.noavatar_small);
			}
    	
			imageLoader.loadImage(authorphoto, detail_header_photo, true);
			detail_header_photo.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(Detail.this,Other.class);
					intent.putExtra("uid", authorid);
					intent.putExtra("username", author);
					startActivity(intent);
				}
			});
			detail_header_name.setText(author);
    		detail_header_message.setText(Html.fromHtml(intro));
    		
    		detail_share.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// image always begins with SERVER_IP, so it is tested for an image extension.
					// Without one, the share falls back to CommonUtil.SHARE_IMAGE.
					if(image.contains("jpg") || image.contains("png")){
						new SharePopup(Detail.this, "我在Coly发起AMA,等你来向我提问", subject, image, CommonUtil.SERVER_IP+"forum.php?mod=viewthread&tid="+tid);
					}else{
						new SharePopup(Detail.this, "我在Coly发起AMA,等你来向我提问", subject, CommonUtil.SHARE_IMAGE, CommonUtil.SERVER_IP+"forum.php?mod=viewthread&tid="+tid);
					}
				}
			});
    		
    		// The tab labels and the second tab's query depend on permitreplyto. With "0", url2
    		// orders by ordertype=3. With any other value, it asks for answered posts with
    		// statusanswer=1.
    		if(permitreplyto.equals("0")){
    			detail_header_new.setText("最新");
				detail_header_hot.setText("最热");
				detail_new.setText("最新");
				detail_hot.setText("最热");
				url2 = CommonUtil.SERVER_IP+"forum.php?mod=viewthread&tid="+tid+"&ordertype=3&appflag=1&page="+page2;
			}else{
				detail_header_new.setText("未回答");
				detail_header_hot.setText("已回答");
				detail_new.setText("未回答");
				detail_hot.setText("已回答");
				url2 = CommonUtil.SERVER_IP+"forum.php?mod=viewthread&tid="+tid+"&statusanswer=1&appflag=1&page="+page2;
			}
    		// Each tab has two buttons, one in the list header and one in the top bar. All four
    		// listeners restyle both pairs, so the header and the bar always show the same
    		// selection.
    		detail_header_new.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					detail_header_new.setTag("1");
					// A null mapList1 means this tab has never been loaded. Otherwise the adapter
					// gets a copy of every page accumulated so far instead of refetching, so the
					// pages loaded later are added to it once.
					if(mapList1 == null){
						if(commonUtil.isNetworkAvailable()){
							new GetDetail(1).execute();
						}
					}else{
						detailAdapter.mList = new ArrayList<Map<String, String>>(mapListAll1);
						detailAdapter.notifyDataSetChanged();
					}
					detail_header_new.setTextColor(Color.parseColor("#ffffff"));
					detail_header_new.setBackgroundResource(R.drawable.bg_cyan);
					detail_header_hot.setTextColor(Color.parseColor("#29b98f"));
					detail_header_hot.setBackgroundResource(R.drawable.border_cyan);
					detail_new.setTextColor(Color.parseColor("#ffffff"));
					detail_new.setBackgroundResource(R.drawable.bg_cyan);
					detail_hot.setTextColor(Color.parseColor("#29b98f"));
					detail_hot.setBackgroundResource(R.drawable.border_cyan);
				}
			});
    		
    		// Selecting the second tab sets the tag to "0", so later load-more events go to
    		// GetDetail2.
    		detail_header_hot.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					detail_header_new.setTag("0");
					if(mapList2 == null){
						if(commonUtil.isNetworkAvailable()){
							new GetDetail2(1).execute();
						}
					}else{
						detailAdapter.mList = new ArrayList<Map<String, String>>(mapListAll2);
						detailAdapter.notifyDataSetChanged();
					}
					detail_header_new.setTextColor(Color.parseColor("#29b98f"));
					detail_header_new.setBackgroundResource(R.drawable.border_cyan);
					detail_header_hot.setTextColor(Color.parseColor("#ffffff"));
					detail_header_hot.setBackgroundResource(R.drawable.bg_cyan);
					detail_new.setTextColor(Color.parseColor("#29b98f"));
					detail_new.setBackgroundResource(R.drawable.border_cyan);
					detail_hot.setTextColor(Color.parseColor("#ffffff"));
					detail_hot.setBackgroundResource(R.drawable.bg_cyan);
				}
			});
    		
    		detail_new.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					detail_header_new.setTag("1");
					if(mapList1 == null){
						if(commonUtil.isNetworkAvailable()){
							new GetDetail(1).execute();
						}
					}else{
						detailAdapter.mList = new ArrayList<Map<String, String>>(mapListAll1);
						detailAdapter.notifyDataSetChanged();
					}
					detail_header_new.setTextColor(Color.parseColor("#ffffff"));
					detail_header_new.setBackgroundResource(R.drawable.bg_cyan);
					detail_header_hot.setTextColor(Color.parseColor("#29b98f"));
					detail_header_hot.setBackgroundResource(R.drawable.border_cyan);
					detail_new.setTextColor(Color.parseColor("#ffffff"));
					detail_new.setBackgroundResource(R.drawable.bg_cyan);
					detail_hot.setTextColor(Color.parseColor("#29b98f"));
					detail_hot.setBackgroundResource(R.drawable.border_cyan);
				}
			});
    		
    		detail_hot.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					detail_header_new.setTag("0");
					if(mapList2 == null){
						if(commonUtil.isNetworkAvailable()){
							new GetDetail2(1).execute();
						}
					}else{
						detailAdapter.mList = new ArrayList<Map<String, String>>(mapListAll2);
						detailAdapter.notifyDataSetChanged();
					}
					detail_header_new.setTextColor(Color.parseColor("#29b98f"));
					detail_header_new.setBackgroundResource(R.drawable.border_cyan);
					detail_header_hot.setTextColor(Color.parseColor("#ffffff"));
					detail_header_hot.setBackgroundResource(R.drawable.bg_cyan);
					detail_new.setTextColor(Color.parseColor("#29b98f"));
					detail_new.setBackgroundResource(R.drawable.border_cyan);
					detail_hot.setTextColor(Color.parseColor("#ffffff"));
					detail_hot.setBackgroundResource(R.drawable.bg_cyan);
				}
			});
    		
    		detail_ask.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					showAskDialog();
				}
			});
    		
    		detail_listview.SetData(subject, isliked, liketimes, tid, formhash, detail_title_image, detail_title, detail_menu, permitclose, isclosed, detail_ask, detail_ask_no);
    		// Only an image URL with a jpg or png extension is loaded into the zoom header and the
    		// title image. Otherwise both show default_image.
    		if(image.contains("jpg") || image.contains("png")){
    			imageLoader.loadImage(image, detail_listview.getHeaderView(), true);
    			imageLoader.loadImage(image, detail_title_image, true);
    			// A tap on the thread's picture opens it full screen.
    			detail_listview.getHeaderView().setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						commonUtil.imageBrower(0, new String[] { image });
					}
				});
    		}else{
    			detail_listview.getHeaderView().setImageResource(R.drawable.default_image);
    			detail_title_image.setImageResource(R.drawable.default_image);
    		}
    		// A translucent dark filter is laid over the header image, and center-crop fills the
    		// zoom area at any aspect ratio.
    		detail_listview.getHeaderView().setColorFilter(Color.parseColor("#40000000"));
    		detail_listview.getHeaderView().setScaleType(ScaleType.CENTER_CROP);
		}
	}
	
	/**
	 * The first call builds the dialog through createAlertDialog and wires the text watcher. Later
	 * calls reuse it and only call show().
	 */
	private void showAskDialog() {
		if(askDialog == null){
			View v = LayoutInflater.from(this).inflate(R.layout.detail_ask, null);
			detail_ask_cancel = (TextView) v.findViewById(R.id.detail_ask_cancel);
			detail_ask_submit = (TextView) v.findViewById(R.id.detail_ask_submit);
			detail_ask_edit = (EditText) v.findViewById(R.id.detail_ask_edit);
			askDialog = commonUtil.createAlertDialog(v, false);
		    // let the dialog's edit box take focus and show the soft keyboard
		    askDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		    askDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		    
		    CommonUtil.showSoftKeyBoard(detail_ask_edit);
			// The watcher is added once, with the dialog.
			detail_ask_edit.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence arg0, int arg1, int arg2,
						int arg3) {
				}
				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1,
						int arg2, int arg3) {
				}
				@Override
				public void afterTextChanged(Editable arg0) {
					// The submit button looks disabled while the text is blank or only whitespace,
					// and active otherwise.
					if(detail_ask_edit.getText().toString().trim().equals("")){
						detail_ask_submit.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_gray_radiu3));
						detail_ask_submit.setTextColor(Color.parseColor("#999999"));
					}else{
						detail_ask_submit.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_cyan_radiu3));
						detail_ask_submit.setTextColor(Color.parseColor("#ffffff"));
					}
				}
			});
		}else{
			askDialog.show();
		}
		// These listeners are set again on every call, each replacing the previous one on the same
		// view.
		detail_ask_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				askDialog.dismiss();
			}
		});
		detail_ask_submit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// A blank question only shows a toast. Either way the dialog is dismissed, and the
				// typed text is kept until DoSubmit succeeds.
				if(detail_ask_edit.getText().toString().trim().equals("")){
					MyApplication.ShowToast(Detail.this, "请输入要问的问题");
				}else{
					if (commonUtil.isNetworkAvailable()) {
						// A failed form fetch is run again first; the serial AsyncTask executor
						// finishes it before DoSubmit.
						if (posttime.equals(""))
							new GetHidden().execute();
						new DoSubmit().execute();
					}
				}
				askDialog.dismiss();
			}
		});
	}
	
	/**
	 * Builds the menu lazily the same way as the ask dialog. Each time it opens, it shows delete
	 * for the owner (permitreplyto "1") and report for everyone else.
	 */
	private void showDetailDialog() {
		if (detailDialog == null) {
			View view = LayoutInflater.from(this).inflate(R.layout.detail_dialog, null);
			detail_dialog_delete = (TextView) view.findViewById(R.id.detail_dialog_delete);
			detail_dialog_report = (TextView) view.findViewById(R.id.detail_dialog_report);
			detail_dialog_cancel = (TextView) view.findViewById(R.id.detail_dialog_cancel);
			detailDialog = commonUtil.createAlertDialog(view, false);
		}else{
			detailDialog.show();
		}
		if(permitreplyto.equals("1")){
			detail_dialog_delete.setVisibility(View.VISIBLE);
			detail_dialog_report.setVisibility(View.GONE);
		}else{
			detail_dialog_delete.setVisibility(View.GONE);
			detail_dialog_report.setVisibility(View.VISIBLE);
		}
		detail_dialog_delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showDeleteDialog();
				detailDialog.dismiss();
			}
		});
		detail_dialog_report.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				MyApplication.ShowToast(Detail.this, "举报成功");
				detailDialog.dismiss();
			}
		});
		detail_dialog_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				detailDialog.dismiss();
			}
		});
	}
	
	/**
	 * 显示删除文章对话框
	 */
	private void showDeleteDialog() {
		if(deleteDialog == null){
			View v = LayoutInflater.from(this).inflate(R.layout.all_list_left_delete_dialog, null);
			alldd_text = (TextView) v.findViewById(R.id.alldd_text);
			alldd_text.setText("确定要删除该主题吗");
			alldd_text_cancel = (TextView) v.findViewById(R.id.alldd_text_cancel);
			alldd_text_ok = (TextView) v.findViewById(R.id.alldd_text_ok);
			deleteDialog = commonUtil.createAlertDialog(v, true);
		}else{
			deleteDialog.show();
		}
		alldd_text_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				deleteDialog.dismiss();
			}
		});
		// The delete task is started and the activity finishes at once, without waiting for the
		// server's answer.
		alldd_text_ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (commonUtil.isNetworkAvailable()) {
					new DoThemeDelete(jp, tid, formhash).execute();
				}
				finish();
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
				deleteDialog.dismiss();
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}

	/**
	 * The tag on detail_header_new picks the tab. A fetch starts only when that tab's flag is
	 * clear and its nextpage is "1", and the flag is set before execute so a second event in the
	 * same moment is ignored.
	 */
	@Override
	public void onLoadMore() {
		if(commonUtil.isNetworkAvailable()){
			if(detail_header_new.getTag().toString().equals("1")){
				if(!loadingState && nextpage1.equals("1")) {
					loadingState = true;
					new GetDetail(2).execute();
				}
			}else{
				if(!loadingState2 && nextpage2.equals("1")) {
					loadingState2 = true;
					new GetDetail2(2).execute();
				}
			}
		}
		
	}
	
	/**
	 * Loads one page of the first tab. Index 1 starts over at page 1 and builds a new adapter;
	 * index 2 fetches the next page and appends it to the current adapter.
	 */
	class GetDetail extends AsyncTask<String, String, String> {
		
		private boolean Net = true;
		private int index = 1;
		
		public GetDetail(int index){
			this.index = index;
		}

		@Override
		protected String doInBackground(String... arg0) {
			
			// Page state changes on the worker thread, before the request, so the URL below
			// already uses the new page number.
			if(index == 1){
				page1 = 1;
				mapListAll1 = new ArrayList<Map<String,String>>();
			}else{
				loadingState = true;
				page1 += 1;
			}
			// A new list holds only this fetch's rows. The rows are also appended to mapListAll1
			// for tab switches.
			mapList1 = new ArrayList<Map<String,String>>();
			
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP+"forum.php?mod=viewthread&tid="+tid+"&appflag=1&noticeid="+noticeid+"&noticetype="+noticetype+"&page="+page1;
			JSONObject json = jp.makeHttpRequest(url, "GET",  params);
			if(json == null){
				Net = false;
			}else{
				try {
					JSONObject data = json.getJSONObject("data");
					// A data object with a single key means the thread could not be loaded. The
					// non-null return tells onPostExecute to close the screen.
					if (data.length() == 1) {
						return "1";
					} else {
						formhash = data.getString("formhash");
						nextpage1 = data.getString("nextpage");
						isliked = data.getString("isliked");
						liketimes = data.getString("liketimes");
						countanswer = data.getString("countanswer");
						replies = data.getString("replies");
						subject = data.getString("subject");
						fid = data.getString("fid");
						authorid = data.getString("authorid");
						author = data.getString("author");
						authorphoto = commonUtil.getImageUrl(data.getString("authorid"), "middle");
						dateline = data.getString("dateline");
						permitreplyto = data.getString("permitreplyto");
						permitclose = data.getString("permitclose");
						isclosed = data.getString("isclosed");
						JSONObject AMA = data.getJSONObject("askmeanythingdata");
						image = CommonUtil.SERVER_IP+AMA.getString("image");
						intro = AMA.getString("intro");
		    			JSONArray arr = data.getJSONArray("details");
		    			for(int i = 0;i<arr.length();i++){
		    				JSONObject c = arr.getJSONObject(i);
		    				// The first entry of page 1 is the thread post itself. Only its pid is
		    				// kept, for GetHidden's reppost, and it is not shown as a row.
		    				if(page1 == 1 && i==0){
		    					pid = c.getString("pid");
		    				}else{
			    				Map<String,String> map = new HashMap<String, String>();
			    				map.put("tid", c.getString("tid"));
			    				map.put("pid", c.getString("pid"));
			    				map.put("message", c.getString("message"));
			    				map.put("author", c.getString("author"));
			    				map.put("authorid", c.getString("authorid"));
			    				map.put("authorphoto", commonUtil.getImageUrl(c.getString("authorid"), "middle"));
			    				map.put("dateline", c.getString("dateline"));
			    				map.put("answertid", c.getString("answertid"));
			    				map.put("answerauthorid", c.getString("answerauthorid"));
			    				map.put("answerauthor", c.getString("answerauthor"));
			    				map.put("answerauthorphoto", commonUtil.getImageUrl(c.getString("answerauthorid"), "middle"));
			    				map.put("answerdateline", c.getString("answerdateline"));
			    				map.put("answermessage", c.getString("answermessage"));
			    				map.put("answerreplies", c.getString("answerreplies"));
			    				map.put("answerliketimes", c.getString("answerliketimes"));
			    				map.put("answerisliked", c.getString("answerisliked"));
			    				mapList1.add(map);
			    				mapListAll1.add(map);
		    				}
		    			}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
		
		@Override  
		protected void onPostExecute(String re) {
			super.onPostExecute(re);
			// The flag is cleared whatever the outcome, so a failed page can be retried on the
			// next scroll.
			loadingState = false;
			if(Net){
				if(index == 1){
					if(re != null){
						MyApplication.ShowToast(Detail.this, "该内容不存在");
						finish();
						overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
					}
					// The adapter is rebuilt on every page-1 load, so the list scrolls back to the
					// top and shows the first tab.
					detailAdapter = new DetailAdapter(Detail.this, mapList1, formhash, permitreplyto, subject);
					detail_listview.setAdapter(detailAdapter);
					initHeaderData();
					// cmtpostion counts from 1, so position 4 on the first page selects the fourth
					// row after the list's header views.
					if(cmtpostion > 0){
						detail_listview.setSelection(detail_listview.getHeaderViewsCount() + cmtpostion - 1);
					}
				}else{
					detailAdapter.mList.addAll(mapList1);
					detailAdapter.notifyDataSetChanged();
					if(cmtpostion > 0){
						// On later pages the target row is offset by the earlier pages. For example,
						// page1 3 and cmtpostion 4 select row 24 after the header views.
						detail_listview.setSelection(detail_listview.getHeaderViewsCount() + (page1 - 1)*10 + cmtpostion - 1);
					}
				}
			}else{
				commonUtil.nonet();
			}
			// A visible progress view means the first screen load or a jump to a comment is still
			// running. Each pass loads one more page until cmtpage reaches 1. For example, cmtpage
			// 3 loads pages 2 and 3 after page 1, and then hides the progress and clears the jump
			// values.
			if(detail_progress.getVisibility() == View.VISIBLE){
				if(cmtpage > 1){
					cmtpage -= 1;
					new GetDetail(2).execute();
				}else if(cmtpage == 1 || cmtpage == 0){
					detail_progress.setVisibility(View.GONE);
					detail_pro.setVisibility(View.GONE);
					cmtpage = 0;
					cmtpostion = 0;
				}
			}
		}
	}
	
	/**
	 * Loads one page of the second tab and follows the same index-1/index-2 pattern as GetDetail.
	 * It does not check for a missing thread and does not read permitclose or isclosed.
	 */
	class GetDetail2 extends AsyncTask<String, String, String> {
		
		private boolean Net = true;
		private int index = 1;
		
		public GetDetail2(int index){
			this.index = index;
		}

		@Override
		protected String doInBackground(String... arg0) {
			
			// An index-1 load resets page2 and the accumulated rows, so switching to an unloaded
			// tab always starts from page 1.
			if(index == 1){
				page2 = 1;
				mapListAll2 = new ArrayList<Map<String,String>>();
			}else{
				page2 += 1;
				loadingState2 = true;
			}
			mapList2 = new ArrayList<Map<String,String>>();
			
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// url2 ends with the page parameter; point it at the current page
			String url = url2.substring(0, url2.lastIndexOf("&page=") + 6) + page2;
			JSONObject json = jp.makeHttpRequest(url, "GET",  params);
			if(json == null){
				Net = false;
			}else{
				try {
					JSONObject data = json.getJSONObject("data");
					formhash = data.getString("formhash");
					nextpage2 = data.getString("nextpage");
					isliked = data.getString("isliked");
					liketimes = data.getString("liketimes");
					countanswer = data.getString("countanswer");
					replies = data.getString("replies");
					subject = data.getString("subject");
					fid = data.getString("fid");
					authorid = data.getString("authorid");
					author = data.getString("author");
					authorphoto = commonUtil.getImageUrl(data.getString("authorid"), "middle");
					dateline = data.getString("dateline");
					permitreplyto = data.getString("permitreplyto");
					JSONObject AMA = data.getJSONObject("askmeanythingdata");
					image = CommonUtil.SERVER_IP+AMA.getString("image");
					intro = AMA.getString("intro");
	    			JSONArray arr = data.getJSONArray("details");
	    			for(int i = 0;i<arr.length();i++){
	    				JSONObject c = arr.getJSONObject(i);
	    				// As in GetDetail, the thread post at the start of page 1 only updates pid
	    				// and is left out of the rows.
	    				if(page2 == 1 && i==0){
	    					pid = c.getString("pid");
	    				}else{
		    				Map<String,String> map = new HashMap<String, String>();
		    				map.put("tid", c.getString("tid"));
		    				map.put("pid", c.getString("pid"));
		    				map.put("message", c.getString("message"));
		    				map.put("author", c.getString("author"));
		    				map.put("authorid", c.getString("authorid"));
		    				map.put("authorphoto", commonUtil.getImageUrl(c.getString("authorid"), "middle"));
		    				map.put("dateline", c.getString("dateline"));
		    				map.put("answertid", c.getString("answertid"));
		    				map.put("answerauthorid", c.getString("answerauthorid"));
		    				map.put("answerauthor", c.getString("answerauthor"));
		    				map.put("answerauthorphoto", commonUtil.getImageUrl(c.getString("answerauthorid"), "middle"));
		    				map.put("answerdateline", c.getString("answerdateline"));
		    				map.put("answermessage", c.getString("answermessage"));
		    				map.put("answerreplies", c.getString("answerreplies"));
		    				map.put("answerliketimes", c.getString("answerliketimes"));
		    				map.put("answerisliked", c.getString("answerisliked"));
		    				mapList2.add(map);
		    				mapListAll2.add(map);
	    				}
	    			}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
		
		@Override  
		protected void onPostExecute(String re) {
			super.onPostExecute(re);
			loadingState2 = false;
			// The progress view is hidden as soon as any second-tab fetch ends, whether or not it
			// succeeded.
			if(detail_progress.getVisibility() == View.VISIBLE){
				detail_progress.setVisibility(View.GONE);
			}
			if(Net){
				if(index == 1){
					// A fresh adapter replaces the first tab's adapter. The first tab is later
					// shown again from its copy in mapListAll1.
					detailAdapter = new DetailAdapter(Detail.this, mapList2, formhash, permitreplyto, subject);
					detail_listview.setAdapter(detailAdapter);
					initHeaderData();
				}else{
					detailAdapter.mList.addAll(mapList2);
					detailAdapter.notifyDataSetChanged();
				}
			}else{
				commonUtil.nonet();
			}
		}
	}
	
	/**
	 * Asks the server which comment page and 1-based row hold the pushed post. It only writes
	 * cmtpage and cmtpostion, which GetDetail's onPostExecute then uses to page forward and select
	 * the row.
	 */
	class GetCommentPosition extends AsyncTask<String, String, String> {
		
		@Override
		protected String doInBackground(String... arg0) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP+"misc.php?mod=threadext&tid="+tid+"&pid="+pid+"&appflag=1";
			JSONObject json = jp.makeHttpRequest(url, "GET",  params);
			if(json != null){
				try {
					JSONObject data = json.getJSONObject("data");
					cmtpage = Integer.parseInt(data.getString("cmtpage"));
					cmtpostion = Integer.parseInt(data.getString("cmtpostion"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result 777 removes the answered question from the visible list and from the first tab's
		// pages. Nulling mapList2 forces the second tab to reload on its next click.
		if(resultCode == 777){
			if(detailAdapter != null){
				// List.remove(int) returns the removed row, and that same map is then removed from
				// mapListAll1.
				mapListAll1.remove(detailAdapter.mList.remove(detailAdapter.doAnswerPosition));
				detailAdapter.notifyDataSetChanged();
				mapList2 = null;
			}
		}else if(resultCode == 999){
			if(data != null){
				String liketimes = data.getStringExtra("liketimes");
				String isliked = data.getStringExtra("isliked");
				if(detailAdapter != null){
					// The size check skips the update when clickPosition is past the end of the
					// list, for example after a reload.
					if(detailAdapter.mList.size() > detailAdapter.clickPosition){
						detailAdapter.mList.get(detailAdapter.clickPosition).put("answerisliked", isliked);
						detailAdapter.mList.get(detailAdapter.clickPosition).put("answerliketimes", liketimes);
						detailAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// detail_progress is null if initAttr stopped before finding it, so it is checked first.
		if(detail_progress != null){
			if(detail_progress.getVisibility() == View.VISIBLE){
				detail_progress.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Posts the question as a reply to the thread, using the hidden values from GetHidden together
	 * with formhash, fid and tid.
	 */
	class DoSubmit extends AsyncTask<String, String, String> {

		private boolean Net = true;

		@Override
		protected String doInBackground(String... arg0) {
			String re = null;
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("formhash", formhash));
			params.add(new BasicNameValuePair("posttime", posttime));
			params.add(new BasicNameValuePair("noticeauthor", noticeauthor));
			params.add(new BasicNameValuePair("noticetrimstr", noticetrimstr));
			params.add(new BasicNameValuePair("noticeauthormsg", noticeauthormsg));
			params.add(new BasicNameValuePair("reppid", reppid));
			params.add(new BasicNameValuePair("reppost", reppost));
			params.add(new BasicNameValuePair("fid", fid));
			params.add(new BasicNameValuePair("tid", tid));
			// The question text is read from the edit box on the worker thread, at the moment the
			// request is built.
			params.add(new BasicNameValuePair("message", detail_ask_edit.getText().toString()));
			String url = CommonUtil.SERVER_IP+"forum.php?mod=post&action=reply&fid="+fid+"&tid="+tid+"&replysubmit=yes&appflag=1";
			JSONObject json = jp.makeHttpRequest(url, "POST",  params);
			if(json == null){
				Net = false;
			}else{
				try {
					JSONObject data = json.getJSONObject("data");
					String suc = data.getString("success");
					// Only success "1" yields a non-null result, the thread id. Any other reply
					// leaves null, and onPostExecute shows the send-failed toast.
					if(suc.equals("1")){
						re = data.getString("tid");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return re;
		}

		@Override
		protected void onPostExecute(String re) {
			super.onPostExecute(re);
			if (Net) {
				if(re != null){
					// On success the box is cleared and the first tab is selected and styled in
					// the list header. It is then reloaded from page 1 so the new question
					// appears.
					detail_ask_edit.setText("");
					detail_header_new.setTag("1");
					detail_header_new.setTextColor(Color.parseColor("#ffffff"));
					detail_header_new.setBackgroundResource(R.drawable.bg_cyan);
					detail_header_hot.setTextColor(Color.parseColor("#29b98f"));
					detail_header_hot.setBackgroundResource(R.drawable.border_cyan);
					if(commonUtil.isNetworkAvailable()){
						new GetDetail(1).execute();
					}
				}else{
					MyApplication.ShowToast(Detail.this, "发送失败");
				}
			} else {
				commonUtil.nonet();
			}
		}
	}
	
	/**
	 * Fetches the reply form's hidden fields for this thread and post and stores them for
	 * DoSubmit. On a failed request or a parse error, the missing fields keep their previous
	 * values.
	 */
	class GetHidden extends AsyncTask<String, String, String> {
		
		private boolean Net = true;
		
		@Override
		protected String doInBackground(String... arg0) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP+"forum.php?mod=post&action=reply&fid="+fid+"&tid="+tid+"&reppost="+pid+"&appflag=1";
			JSONObject json = jp.makeHttpRequest(url, "GET",  params);
			if(json == null){
				Net = false;
			}else{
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
	}

	@Override
	public void onResume() {
		super.onResume();
		// The analytics session is started here and ended in onPause, so every resume has a
		// matching pause.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
