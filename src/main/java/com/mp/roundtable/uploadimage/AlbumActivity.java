/*
 * Picks one image for upload from the device's media store, grouped by folder, with a camera cell
 * at the front of the grid. loadImages fills folders newest first. showFolder points images at one
 * folder's list and clears the selection. The grid adapter maps grid positions to images with an
 * offset of one for the camera cell. The album list button sends each folder's summary to
 * AlbumListActivity as JSON and shows the folder it returns. Submitting, or a finished photo,
 * appends the path to MyApplication.mSelectedImage and closes the screen.
 */
package com.mp.roundtable.uploadimage;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.roundtable.R;
import com.mp.roundtable.imageloader.ImageLoader;
import com.mp.roundtable.utils.MyApplication;
import com.mp.roundtable.utils.UploadImageUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 选择一张图片：按相册分组显示手机中的图片，第一格拍照。
 */
public class AlbumActivity extends Activity {
	/**
	 * Request code for the camera; the album list is started with request code 5.
	 */
	private static final int TAKE_PHOTO = 1;
	// 相册路径 -> 图片路径，最新的在前
	private final Map<String, List<String>> folders = new LinkedHashMap<String, List<String>>();
	/**
	 * The list shown in the grid; it is the same list object stored in folders.
	 */
	private List<String> images = new ArrayList<String>();
	/**
	 * Path of the single marked image, or null when nothing is marked.
	 */
	private String selected;
	/**
	 * Kept between launching the camera and onActivityResult, so the captured file's path is known
	 * there.
	 */
	private File photoFile;
	private TextView album_title;
	private GridAdapter adapter;
	private ImageLoader imageLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.album);
		imageLoader = ImageLoader.getInstance();
		album_title = (TextView) findViewById(R.id.album_title);
		GridView album_gridview = (GridView) findViewById(R.id.album_gridview);
		loadImages();
		// Opens the folder holding the most recent image, since the cursor is sorted newest first
		// and the LinkedHashMap keeps first-seen order.
		if (!folders.isEmpty()) {
			showFolder(folders.keySet().iterator().next());
		}
		adapter = new GridAdapter();
		album_gridview.setAdapter(adapter);
		album_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the camera cell; other positions are offset by one, e.g. position
				// 3 is images.get(2).
				if (position == 0) {
					photoFile = new UploadImageUtils().getTempFile();
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// The camera writes the full image into the temp file instead of returning a
					// thumbnail in the result.
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
					startActivityForResult(intent, TAKE_PHOTO);
				} else {
					String path = images.get(position - 1);
					// Single selection: tapping another image moves the mark, and tapping the
					// marked one clears it.
					selected = path.equals(selected) ? null : path;
					adapter.notifyDataSetChanged();
				}
			}
		});
		findViewById(R.id.album_to_list).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				JSONArray array = new JSONArray();
				try {
					for (Map.Entry<String, List<String>> folder : folders.entrySet()) {
						JSONObject item = new JSONObject();
						// Each folder's first path, its newest image, serves as the folder's
						// cover.
						item.put("path", folder.getValue().get(0));
						item.put("ppath", folder.getKey());
						item.put("pname", new File(folder.getKey()).getName());
						// The count is sent as a string, e.g. 12 images gives "12".
						item.put("pcount", folder.getValue().size() + "");
						array.put(item);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Intent intent = new Intent(AlbumActivity.this, AlbumListActivity.class);
				intent.putExtra("childArray", array.toString());
				startActivityForResult(intent, 5);
			}
		});
		findViewById(R.id.album_submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing happens until an image is marked.
				if (selected != null) {
					returnImage(selected);
				}
			}
		});
	}

	private void loadImages() {
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null,
				MediaStore.Images.Media.DATE_ADDED + " DESC");
		// A null cursor leaves folders empty, so the grid shows only the camera cell and the title
		// stays unset.
		if (cursor == null) {
			return;
		}
		while (cursor.moveToNext()) {
			String path = cursor.getString(0);
			String parent = new File(path).getParent();
			if (!folders.containsKey(parent)) {
				folders.put(parent, new ArrayList<String>());
			}
			folders.get(parent).add(path);
		}
		cursor.close();
	}

	private void showFolder(String ppath) {
		// An unknown folder path gives an empty list, so the adapter still shows just the camera
		// cell.
		images = folders.containsKey(ppath) ? folders.get(ppath) : new ArrayList<String>();
		album_title.setText(new File(ppath).getName());
		// Clearing the mark stops an image from a folder that is no longer shown from being
		// submitted.
		selected = null;
	}

	private void returnImage(String path) {
		// Creates the shared list on first use; each call appends one entry keyed path and keeps
		// the earlier ones.
		if (MyApplication.mSelectedImage == null) {
			MyApplication.mSelectedImage = new ArrayList<Map<String, Object>>();
		}
		Map<String, Object> item = new HashMap<String, Object>();
		item.put("path", path);
		MyApplication.mSelectedImage.add(item);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 5 from the album list is checked before the request code; its extras carry
		// the folder path and display name.
		if (resultCode == 5) {
			showFolder(data.getStringExtra("ppath"));
			// Replaces the name showFolder took from the path with the name the list sent back.
			album_title.setText(data.getStringExtra("pname"));
			adapter.notifyDataSetChanged();
		} else if (requestCode == TAKE_PHOTO && resultCode == RESULT_OK) {
			returnImage(photoFile.getPath());
		}
	}

	class GridAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// One extra slot for the camera cell, so even an empty folder has one item.
			return images.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return position == 0 ? null : images.get(position - 1);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Views are reused, so every visibility is set again below; otherwise a recycled
				// camera cell could show in an image slot.
				convertView = LayoutInflater.from(AlbumActivity.this).inflate(R.layout.album_grid_item, null);
			}
			ImageView image = (ImageView) convertView.findViewById(R.id.album_grid_item_image);
			ImageView select = (ImageView) convertView.findViewById(R.id.album_grid_item_select);
			ImageView camera = (ImageView) convertView.findViewById(R.id.album_grid_item_camera);
			boolean isCamera = position == 0;
			camera.setVisibility(isCamera ? View.VISIBLE : View.GONE);
			image.setVisibility(isCamera ? View.GONE : View.VISIBLE);
			select.setVisibility(isCamera ? View.GONE : View.VISIBLE);
			if (!isCamera) {
				String path = images.get(position - 1);
				// Placeholder first, so a recycled cell does not keep its old bitmap while the
				// file decodes; false means a local file path.
				image.setImageResource(R.drawable.album_empty);
				imageLoader.loadImage(path, image, false);
				select.setImageResource(path.equals(selected) ? R.drawable.album_selected : R.drawable.album_selecte);
			}
			return convertView;
		}
	}
}
