/*
 * Shows one school's thread list, with a banner carousel above it and a sliding side menu that
 * lists the user's schools. When the network is up, onCreate starts GetMyInfo, which saves the
 * profile to shared preferences. It then either sends the user to Welcome when no school is set,
 * or starts GetMySchool and GetAllList. Pull-to-refresh and load-more re-run GetAllList, and the
 * menu lets the user switch, add or delete schools. Background tasks write shared fields
 * (schoolid, formhash, page, nextpage) that click handlers and later requests read.
 */
package com.mp.roundtable;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mp.roundtable.adapter.AllListAdapter;
import com.mp.roundtable.adapter.AllListLeftAdapter;
import com.mp.roundtable.imageloader.ImageLoader;
import com.mp.roundtable.user.RegisterMain;
import com.mp.roundtable.utils.CommonUtil;
import com.mp.roundtable.utils.DragListViewFooterGone;
import com.mp.roundtable.utils.EasyProgress;
import com.mp.roundtable.utils.JSONParser;
import com.mp.roundtable.utils.SlidingMenu;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the drag list's refresh listener, so pull-down calls onRefresh and pull-up calls
 * onLoadMore.
 */
public class AllList extends Activity implements
		DragListViewFooterGone.OnRefreshLoadingMoreListener {
	private DragListViewFooterGone all_list_listview;// 装载消息的listview
	private LinearLayout all_list_nodata;// 没有内容
	private LinearLayout index_main_bottom_layout;// 首页底部栏
	private SlidingMenu slidingMenu;// 菜单
	private ImageView all_list_top_view;// 背景
	private ImageView all_list_menu;// 呼出菜单
	private TextView all_list_title;// 学校标题
	private ImageView all_list_search;// 搜索
	private TextView all_list_post;// 发表
	private EasyProgress all_list_progress;// 进度
	private LinearLayout all_list_left_layout;// 标题
	private ListView all_list_left_listview;// 菜单中学校列表
	private TextView all_list_left_item_school;// 添加
	private LayoutInflater inflater;// 布局填充
	private AllListLeftAdapter allListLeftAdapter;// 学校列表适配器
	private AllListAdapter allListAdapter;// 发现适配器
	private JSONParser jp;// 得到请求内容
	private CommonUtil commonUtil;
	private ImageLoader imageLoader;
	/**
	 * Empty until a list or school-list response arrives; the search button does nothing while
	 * empty, and the add and delete school requests send it.
	 */
	private String formhash = "";
	/**
	 * Replaced by each GetMySchool run and then handed to a new left-menu adapter.
	 */
	private List<Map<String, String>> schoolList = new ArrayList<Map<String, String>>();// 学校列表
	/**
	 * Set by GetMyInfo, by tapping a school in the menu, or by the school-registration result;
	 * every list request is built from it.
	 */
	private String schoolid = "";// 学校id
	private String schoolname = "";// 学校名称
	/**
	 * The value "1" marks that the server has another page; it is overwritten by every list
	 * response, load-more included.
	 */
	private String nextpage = "";// 是否有下一页
	/**
	 * Shared by all GetAllList tasks; a refresh resets it to 1 and a load-more advances it.
	 */
	private int page = 1;// 页数默认
	private List<Map<String, String>> mapList = new ArrayList<Map<String, String>>();// 详细内容
	/**
	 * Banner data read both by the carousel pages and by their click handlers; assigned only from
	 * the first successful page-1 result.
	 */
	private List<Map<String, String>> imageList = new ArrayList<Map<String, String>>();// 头部轮
	private LinearLayout all_list_header_point_group;// 头部轮点
	private ViewPager all_list_header_viewpager;// 头部轮
	private List<View> imageViewList;
	private MyAdpater myAdapter;
	// 轮播
	private Handler mHandler = new Handler() {
		// Moves the carousel one page on and wraps from the last page to the first; with 3 banners
		// it runs 0, 1, 2, 0. It reposts itself only while there is more than one banner, so one
		// or zero banners stops the loop.
		public void handleMessage(Message msg) {
			if (imageList.size() > 1) {
				if (all_list_header_viewpager.getCurrentItem() == imageList
						.size() - 1) {
					all_list_header_viewpager.setCurrentItem(0, true);
				} else {
					all_list_header_viewpager.setCurrentItem(
							all_list_header_viewpager.getCurrentItem() + 1,
							true);
				}
				mHandler.sendEmptyMessageDelayed(0, 3000);// 循环消息，每3秒钟执行一次
			}
		}
	};
	/**
	 * Makes sure the pager adapter, the page listener and the first carousel message are set up
	 * only once.
	 */
	private boolean firstLoad = true;
	// 删除学校对话框
	private AlertDialog adialog;
	private TextView alldd_text;
	private TextView alldd_text_cancel;
	private TextView alldd_text_ok;

	/**
	 * initAttr must run before the network check, because commonUtil is created there.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.all_list);
		// 统计应用启动数据
		PushAgent.getInstance(this).onAppStart();
		initAttr();
		// Without network nothing is requested here, so schoolid stays empty until a later request
		// fills it.
		if (commonUtil.isNetworkAvailable()) {
			// 判断是否再次登录
			GetMyInfo gmi = new GetMyInfo();
			gmi.execute();
		}
	}

	/**
	 * Finds the views and wires the click listeners. The bottom bar is looked up in the parent
	 * activity's layout, so this needs the activity to be hosted inside a parent.
	 */
	private void initAttr() {
		this.inflater = LayoutInflater.from(this);
		this.jp = new JSONParser(this);// 得到请求内容
		this.commonUtil = new CommonUtil(this);
		this.imageLoader = ImageLoader.getInstance();// 显示图片
		this.index_main_bottom_layout = (LinearLayout) this.getParent()
				.findViewById(R.id.index_main_bottom_layout);
		this.slidingMenu = (SlidingMenu) this.findViewById(R.id.id_menu);
		this.all_list_top_view = (ImageView) this.findViewById(R.id.all_list_top_view);
		this.all_list_menu = (ImageView) this.findViewById(R.id.all_list_menu);
		this.all_list_menu.setTag("0");
		// The menu gets the bottom bar, the menu icon and the top view along with its own content.
		this.slidingMenu.setOtherView(index_main_bottom_layout, all_list_menu,
				all_list_top_view);
		this.all_list_title = (TextView) this.findViewById(R.id.all_list_title);
		this.all_list_search = (ImageView) this
				.findViewById(R.id.all_list_search);
		this.all_list_listview = (DragListViewFooterGone) this
				.findViewById(R.id.all_list_listview);
		all_list_listview.setOnRefreshListener(this);
		this.all_list_nodata = (LinearLayout) this
				.findViewById(R.id.all_list_nodata);
		this.all_list_post = (TextView) this.findViewById(R.id.all_list_post);
		// Must come after the list is found, since initHeader adds the banner header to it.
		initHeader();// 头部轮
		this.all_list_progress = (EasyProgress) this
				.findViewById(R.id.all_list_progress);
		this.all_list_left_layout = (LinearLayout) this
				.findViewById(R.id.all_list_left_layout);
		this.all_list_left_listview = (ListView) this
				.findViewById(R.id.all_list_left_listview);
		this.all_list_left_listview.setFocusable(false);
		// The header is added before the footer, so list position 0 is the header and school rows
		// start at position 1; the index arithmetic in the item listeners depends on this.
		initLeftHeader();
		initLeftFooter();
		// 跳转发现搜索
		this.all_list_search.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Search opens only after a response has supplied formhash, and it passes that
				// value on.
				if (!formhash.equals("")) {
					Intent intent = new Intent(AllList.this, Search.class);
					intent.putExtra("formhash", formhash);
					startActivity(intent);
				}
			}
		});
		// 添加帖子
		this.all_list_post.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Started through the parent activity, so the result with request code 111 goes to
				// the parent, not to this activity's onActivityResult.
				getParent().startActivityForResult(new Intent(AllList.this, IndexAdd.class), 111);

			}
		});
		// 点击切换菜单
		this.all_list_left_layout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				slidingMenu.toggle();
			}
		});
		this.all_list_top_view.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				slidingMenu.toggle();
			}
		});
	}

	private void initLeftHeader() {
		View headerView = inflater.inflate(R.layout.all_list_left_header, null);
		all_list_left_listview.addHeaderView(headerView);
	}

	private void initLeftFooter() {
		View footerView = inflater.inflate(R.layout.all_list_left_footer, null);
		this.all_list_left_item_school = (TextView) footerView
				.findViewById(R.id.all_list_left_item_school);
		all_list_left_listview.addFooterView(footerView);
		// 添加学校
		this.all_list_left_item_school.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(AllList.this, RegisterMain.class);
				// The registration screen reports back with result code 666, which
				// onActivityResult handles.
				startActivityForResult(intent, 666);
			}
		});
		// 点击学校切换当前学校
		this.all_list_left_listview
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// This accepts only the school rows and skips both the header and the
						// footer. With 3 schools, positions 1 to 3 pass; position 4 is the footer
						// and fails because 3+1 > 4 is false.
						if (commonUtil.isNetworkAvailable() && position != 0 && allListLeftAdapter.mList.size() + 1 > position) {
							schoolid = allListLeftAdapter.mList
									.get(position - 1).get("schoolid");
							schoolname = allListLeftAdapter.mList
									.get(position - 1).get("schoolname");
							// 改变值
							for (int i = 0; i < allListLeftAdapter.mList.size(); i++) {
								if (allListLeftAdapter.mList.get(i).get(
										"schoolid").equals(schoolid)) {
									allListLeftAdapter.mList.get(i).put(
											"select", "1");
								} else {
									allListLeftAdapter.mList.get(i).put(
											"select", "0");
								}
							}
							allListLeftAdapter.notifyDataSetChanged();
							// 改变标题
							all_list_title.setText(schoolname);
							// 并且重新请求数据
							GetAllList gal = new GetAllList(1);
							gal.execute();
							// 回到发现
							slidingMenu.toggle();
						}
					}
				});
		// 长按删除学校
		this.all_list_left_listview
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					// Returns true to consume the long press, so the item click does not also
					// fire.
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						if (commonUtil.isNetworkAvailable()) {
							if (position != 0 && allListLeftAdapter.mList.size() + 1 > position) {
								// Subtracts one for the header to get the index into the adapter's
								// list.
								showDeleteSchool(position - 1);
							}
						} 
						return true;
					}
				});
	}
	
	// 初始化头部
	private void initHeader() {
		// The banner is added as a header before any adapter is set on the list, which older
		// ListView versions require.
		View headerView = inflater.inflate(R.layout.all_list_header, null);
		this.all_list_header_viewpager = (ViewPager) headerView
				.findViewById(R.id.all_list_header_viewpager);
		this.all_list_header_point_group = (LinearLayout) headerView
				.findViewById(R.id.all_list_header_point_group);
		this.all_list_listview.addHeaderView(headerView);
		// 按屏幕宽度设置轮播高度
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		ViewGroup.LayoutParams lp = all_list_header_viewpager.getLayoutParams();
		lp.width = width;
		// The carousel height is a third of the screen width; for example, 1080 px wide gives 360
		// px high.
		lp.height = width / 3 ;
	}

	/**
	 * Reloads the school menu and the first page of threads, but only when the network is
	 * available.
	 */
	public void doRefere() {
		if (commonUtil.isNetworkAvailable()) {
			// 学校列表
			GetMySchool gms = new GetMySchool();
			gms.execute();
			// 消息列表
			GetAllList gal = new GetAllList(1);
			gal.execute();
		}
	}

	
	
	// 得到列表广播数据
	class GetAllList extends AsyncTask<String, String, String> {
		/**
		 * A value of 1 means refresh from the first page; any other value means load more.
		 */
		private int index;
		/**
		 * Set to false only when no JSON comes back; a parse error leaves it true, and the task
		 * still reports success with whatever was parsed.
		 */
		private boolean Net = true;
		// Each task keeps its own lists, so a task started later cannot replace them before this
		// task's onPostExecute.
		private List<Map<String, String>> mapList, imageList;
		public GetAllList(int index) {
			this.index = index;
		}

		@Override
		protected String doInBackground(String... args) {
			// Index 1 means refresh from the first page; any other index moves one page on before
			// the request, and a failed load-more steps it back in onPostExecute.
			if(index==1){
				page = 1;
			}else{
				page++;
			}
			mapList = new ArrayList<Map<String, String>>();
			imageList = new ArrayList<Map<String, String>>();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP
					+ "forum.php?mod=threadlist&ac=school&schoolid=" + schoolid
					+ "&appflag=1&page="+page;
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			if (json == null) {
				Net = false;
			} else {
				try {
					JSONObject data = json.getJSONObject("data");
					// formhash and nextpage are refreshed on every response, including load-more
					// pages.
					formhash = data.getString("formhash");
					nextpage = data.getString("nextpage");
					// 得到学校轮播数据
					JSONArray explorerbannerlist = data.getJSONArray("explorerbannerlist");
					for (int i = 0; i < explorerbannerlist.length(); i++) {
						JSONObject c = explorerbannerlist.getJSONObject(i);
						Map<String, String> map = new HashMap<String, String>();
						// The response gives image paths relative to the server, so the server
						// address is put in front.
						map.put("image", CommonUtil.SERVER_IP+ c.getString("image"));
						map.put("itemid", c.getString("itemid"));
						map.put("subject", c.getString("subject"));
						map.put("intro", c.getString("intro"));
						map.put("type", c.getString("type"));// 类型
						map.put("ishaveintro", c.getString("ishaveintro"));
						map.put("itemid", c.getString("itemid"));// 传递id, 详细内容使用
						imageList.add(map);
					}
					JSONArray list = data.getJSONArray("list");
					for (int i = 0; i < list.length(); i++) {
						JSONObject c = list.getJSONObject(i);
						Map<String, String> map = new HashMap<String, String>();
						map.put("tid", c.getString("tid"));
						map.put("subject", c.getString("subject"));
						map.put("replies", c.getString("replies"));
						map.put("isliked", c.getString("isliked"));
						map.put("liketimes", c.getString("liketimes"));
						map.put("author", c.getString("author"));
						map.put("authorid", c.getString("authorid"));
						// The avatar URL is built from authorid rather than read from the
						// response.
						map.put("authorphoto",
								commonUtil.getImageUrl(c.getString("authorid"),
										"middle"));
						map.put("dateline", c.getString("dateline"));
						map.put("image",
								CommonUtil.SERVER_IP + c.getString("image"));
						map.put("intro", c.getString("intro"));
						mapList.add(map);
					}
				} catch (JSONException e) {
					// A parse failure keeps the entries added before it, and the task still counts
					// as successful.
					e.printStackTrace();
				}
			}
			return null;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The progress view is hidden once the first result arrives, whether it succeeded or
			// failed.
			if (all_list_progress.getVisibility() == View.VISIBLE) {
				all_list_progress.setVisibility(View.GONE);
			}
			if (Net) {
				if (index == 1) {
					// The "no data" view depends only on page-1 results; load-more never changes
					// it.
					if (mapList.size() == 0) {
						all_list_nodata.setVisibility(View.VISIBLE);
					} else {
						all_list_nodata.setVisibility(View.GONE);
					}
					// The banner header and the list adapter are built only by the first
					// successful page-1 result. Later refreshes swap the list but leave the banner
					// pages, and the banner list their clicks read, as first built.
					if (allListAdapter == null) {
						// 增载上下滑动图片
						AllList.this.imageList = imageList;
						initHeaderData();
						allListAdapter = new AllListAdapter(AllList.this,
								mapList, formhash);
						all_list_listview.setAdapter(allListAdapter);
					} else {
						// The adapter's list is swapped for this task's list, which drops rows
						// loaded earlier by load-more.
						allListAdapter.mList = mapList;
						allListAdapter.notifyDataSetChanged();
					}
					all_list_listview.onRefreshComplete();
				} else {
					// Load-more appends the new rows to the list the adapter already shows.
					allListAdapter.mList.addAll(mapList);
					allListAdapter.notifyDataSetChanged();
				}
				if(nextpage.equals("1")){
					// 关闭加载更多内容
					all_list_listview.onLoadMoreComplete(false);
				}else{
					// 关闭加载更多内容
					all_list_listview.onLoadMoreComplete(true);
				}
			} else {
				// A failed load-more rolls page back. For example, if the request for page 3
				// fails, page goes back to 2, so the next pull asks for page 3 again.
				if (index != 1) {
					page--;
				}
				all_list_listview.onLoadFailed();
				commonUtil.nonet();
			}
		}
	}

	// 初始化头部信息
	private void initHeaderData() {
		// Rebuilds the carousel page views and the dot indicators from imageList; old dots are
		// removed first.
		all_list_header_point_group.removeAllViews();
		imageViewList = new ArrayList<View>();
		for (int i = 0; i < imageList.size(); i++) {
			View view = inflater.inflate(R.layout.image,null);
			ImageView image_view = (ImageView) view.findViewById(R.id.image_view);
			image_view.setImageResource(R.drawable.empty_photo);
			image_view.setTag(this.imageList.get(i).get("image").toString());
			this.imageLoader.loadImage(this.imageList.get(i).get("image").toString(), image_view,true);
			// Copied into a final variable so that each click handler reads its own banner.
			final int posi = i;
			image_view.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					// Type "threadama" opens Detail with the item id as tid, and "collection"
					// opens SpecialDetail with it as ctid; any other type does nothing.
					if(imageList.get(posi).get("type").toString().equals("threadama")){
						Intent intent = new Intent(AllList.this, Detail.class);
						intent.putExtra("tid", imageList.get(posi).get("itemid").toString());
						startActivity(intent);
					}else if(imageList.get(posi).get("type").toString().equals("collection")){
						Intent intent = new Intent(AllList.this, SpecialDetail.class);
						intent.putExtra("ctid", imageList.get(posi).get("itemid").toString());
						startActivity(intent);
					}
				}
			}); 
			imageViewList.add(view);
			// Dots are drawn only when there are two or more banners, and the first dot starts
			// highlighted.
			if (imageList.size() != 1) {
				LinearLayout pointView = (LinearLayout) inflater.inflate(
						R.layout.point, null);
				if (i == 0) {
					((ImageView) pointView.getChildAt(0)).setBackgroundColor(Color
							.parseColor("#ffffff"));
				} else {
					((ImageView) pointView.getChildAt(0)).setBackgroundColor(Color
							.parseColor("#50ffffff"));
				}
				all_list_header_point_group.addView(pointView);
			}
		}
		// The first call creates the adapter, the listener and the carousel loop; later calls only
		// notify the existing adapter.
		if (firstLoad) {
			this.firstLoad = false;
			myAdapter = new MyAdpater(imageViewList);
			all_list_header_viewpager.setAdapter(myAdapter);
			all_list_header_viewpager
					.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
						public void onPageScrollStateChanged(int state) {
						}

						public void onPageScrolled(int position,
								float positionOffset, int positionOffsetPixels) {
						}

						// Highlights the dot whose index equals the selected page and resets the
						// others to the second colour.
						public void onPageSelected(int position) {
							if (imageList.size() > 1) {
								for (int i = 0; i < all_list_header_point_group
										.getChildCount(); i++) {
									ImageView image = (ImageView) ((LinearLayout) all_list_header_point_group
											.getChildAt(i)).getChildAt(0);
									if (i == position) {
										image.setBackgroundColor(Color
												.parseColor("#ffffff"));
									} else {
										image.setBackgroundColor(Color
												.parseColor("#50ffffff"));
									}
								}
							}
						}
					});
			// Starts the auto-advance loop that mHandler then keeps going.
			mHandler.sendEmptyMessageDelayed(0, 3000);
		} else {
			myAdapter.notifyDataSetChanged();
		}
		// Each rebuild shows the first banner again.
		all_list_header_viewpager.setCurrentItem(0);
	}

	// 添加学校
	class AddSchool extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... args) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP
					+ "forum.php?mod=school&action=addmyschool&schoolid="
					+ schoolid + "&appflag=1&formhash=" + formhash;
			jp.makeHttpRequest(url, "POST", params);
			return null;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			GetMySchool gms = new GetMySchool();
			gms.execute();
		}
	}

	// GetMySchool--学校列表--- 得到用户已经有的学校
	class GetMySchool extends AsyncTask<String, String, String> {
		private boolean Net = true;
		@Override
		protected String doInBackground(String... args) {
			// The field is replaced before the request, but on a network failure the adapter is
			// not rebuilt, so the menu keeps its old list.
			schoolList = new ArrayList<Map<String, String>>();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP
					+ "forum.php?mod=school&action=myschoolist&appflag=1";
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			if (json == null) {
				Net = false;
			} else {
				try {
					JSONObject data = json.getJSONObject("data");
					formhash = data.getString("formhash");
					JSONArray list = data.getJSONArray("list");
					for (int i = 0; i < list.length(); i++) {
						JSONObject c = list.getJSONObject(i);
						Map<String, String> map = new HashMap<String, String>();
						map.put("schoolid", c.getString("schoolid"));
						map.put("schoolname", c.getString("schoolname"));
						if (c.getString("schoolid").equals(schoolid)) {
							map.put("select", "1");
						}else{
							map.put("select", "0");
						}
						schoolList.add(map);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (Net) {
				// A new adapter is created on each run, so earlier "select" changes are replaced
				// by this response.
				allListLeftAdapter = new AllListLeftAdapter(AllList.this,schoolList);
				all_list_left_listview.setAdapter(allListLeftAdapter);
			} else {
				commonUtil.nonet();
			}
		}
	}

	// 判断用户信息
	class GetMyInfo extends AsyncTask<String, String, String> {
		boolean Net = true;
		@Override
		protected String doInBackground(String... args) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP + "member.php?mod=baseinfo&appflag=1";
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			if (json == null) {
				Net = false;
			} else {
				try {
					JSONObject data = json.getJSONObject("data");
					String id = data.getString("uid");
					String name = data.getString("username");
					// The profile's school overwrites the current schoolid and schoolname, and
					// every following request uses them.
					schoolid = data.getString("schoolid");
					schoolname = data.getString("schoolname");
					// Saved in the private "userinfo" preferences; commit writes synchronously,
					// which happens here on the background thread.
					SharedPreferences userinfo = getSharedPreferences("userinfo",Activity.MODE_PRIVATE);
					SharedPreferences.Editor ed = userinfo.edit();
					ed.putString("uid", id);
					ed.putString("username", name);
					ed.putString("schoolid", schoolid);
					ed.putString("schoolname", schoolname);
					ed.commit();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (Net) {
				// An empty schoolid, including when parsing failed before reaching it, finishes
				// this activity and opens Welcome.
				if (schoolid.equals("")) {
					// 没有学校时跳转到欢迎页
					Intent intent = new Intent(AllList.this,Welcome.class);
					startActivity(intent);
					finish();
					overridePendingTransition(R.anim.alpha_none_have, R.anim.alpha_have_have);
				} else {
					// 学校名称按钮
					all_list_title.setText(schoolname);
					// 学校列表
					GetMySchool gms = new GetMySchool();
					gms.execute();
					// 消息列表
					GetAllList gal = new GetAllList(1);
					gal.execute();
				}
			} else {
				commonUtil.nonet();
			}
		}
	}
	
	/**
	 * Carousel adapter whose pages are the prebuilt banner views. isViewFromObject compares by
	 * identity, because instantiateItem returns the view itself as the key.
	 */
	class MyAdpater extends PagerAdapter {
		private List<View> list = null;
		public MyAdpater(List<View> list) {
			this.list = list;
		}
		public int getCount() {
			return list.size();
		}
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(list.get(position));
			return list.get(position);
		}
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(list.get(position));
		}
		public boolean isViewFromObject(View v, Object o) {
			return v == o;
		}
	}

	/**
	 * Cases are chosen by result code, not request code. 666 carries schoolName and schoolId from
	 * registration; 321 carries liketimes and isliked for the row at the adapter's clickPosition.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 666) {
			if(commonUtil.isNetworkAvailable()){
				schoolname = data.getStringExtra("schoolName");
				schoolid = data.getStringExtra("schoolId");
				all_list_title.setText(schoolname);
				// AddSchool and GetAllList run at the same time, and both read the schoolid set
				// just above.
				AddSchool as = new AddSchool();
				as.execute();
				// 并且重新请求数据
				GetAllList gal = new GetAllList(1);
				gal.execute();
				// 回到发现
				slidingMenu.toggle();
			}
		}else if(resultCode == 321){
			String liketimes = data.getStringExtra("liketimes");
			String isliked = data.getStringExtra("isliked");
			// The size check keeps an out-of-range clickPosition from reaching get().
			if(allListAdapter!=null && allListAdapter.mList.size()>allListAdapter.clickPosition){
				allListAdapter.mList.get(allListAdapter.clickPosition).put("isliked",isliked);
				allListAdapter.mList.get(allListAdapter.clickPosition).put("liketimes",liketimes);
				allListAdapter.notifyDataSetChanged();
			}
		}
	}
	
	// DoDeleteSchool--删除用户的学校
	class DoDeleteSchool extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... args) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP+ "forum.php?mod=school&action=deletemyschool&schoolid="+ args[0] + "&appflag=1&formhash=" + formhash;
			jp.makeHttpRequest(url, "POST", params);
			return null;
		}
	}

	public void toggleMenu(View v) {
		this.slidingMenu.toggle();
	}

	// 当下拉 改变数据
	public void onRefresh() {
		if(commonUtil.isNetworkAvailable()){
			GetAllList gal = new GetAllList(1);
			gal.execute();
		}else{
			all_list_listview.onLoadFailed();
		}
	}

	// 当上拉 改变数据
	public void onLoadMore() {
		if(commonUtil.isNetworkAvailable()){
			GetAllList gal = new GetAllList(2);
			gal.execute();
		}else{
			all_list_listview.onLoadFailed();
		}
	}

	// 显示删除学校确认框
	private void showDeleteSchool(final int position) {
		if (adialog == null) {
			View layout = inflater.inflate(R.layout.all_list_left_delete_dialog,null);
			this.alldd_text = (TextView) layout.findViewById(R.id.alldd_text);
			this.alldd_text_cancel = (TextView) layout.findViewById(R.id.alldd_text_cancel);
			this.alldd_text_ok = (TextView) layout.findViewById(R.id.alldd_text_ok);
			adialog = commonUtil.createAlertDialog(layout, true);
		} else {
			adialog.show();
		}
		String name = allListLeftAdapter.mList.get(position).get("schoolname");
		alldd_text.setText("确定要删除 " + name + " 吗");

		alldd_text_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				adialog.dismiss();
			}
		});

		alldd_text_ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(commonUtil.isNetworkAvailable()){
					String id = allListLeftAdapter.mList.get(position).get("schoolid");
					// The row is removed from the menu before the server request, so the menu
					// updates even if the delete fails.
					allListLeftAdapter.mList.remove(position);
					allListLeftAdapter.notifyDataSetChanged();
					DoDeleteSchool dds = new DoDeleteSchool();
					dds.execute(id);
				}
				// The dialog closes whether or not the delete was sent.
				adialog.dismiss();
			}
		});
	}
	
	/**
	 * Clears the pending carousel messages so the handler stops advancing the pager once the
	 * activity is destroyed.
	 */
	protected void onDestroy() {
		super.onDestroy();
		mHandler.removeCallbacksAndMessages(null);
		if(all_list_progress!=null){
			if(all_list_progress.getVisibility()==View.VISIBLE){
				all_list_progress.setVisibility(View.GONE);
			}
		}
	}
}
