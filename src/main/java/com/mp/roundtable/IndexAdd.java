/*
 * Collects a title, an intro and an optional cropped picture for a new post, then hands them to
 * IndexAdd2 to finish. Tapping either image opens AlbumActivity. onResume takes the first entry of
 * the shared MyApplication.mSelectedImage list, if there is one, and copies its file into a temp
 * file. It then starts the system crop intent on that file and empties the list. onActivityResult
 * decodes the crop, shows it and records its path as picturePath, and closes this screen as well
 * when IndexAdd2 reports result 111.
 */
package com.mp.roundtable;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.roundtable.imageloader.ImageLoader;
import com.mp.roundtable.uploadimage.AlbumActivity;
import com.mp.roundtable.utils.CommonUtil;
import com.mp.roundtable.utils.JSONParser;
import com.mp.roundtable.utils.MyApplication;
import com.mp.roundtable.utils.UploadImageUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class IndexAdd extends Activity{
	private JSONParser jp;
	private CommonUtil commonUtil;
	private UploadImageUtils uiu;
	private ImageLoader imageLoader;
	
	private TextView index_add_back,index_add_next;
	private ImageView index_add_image,index_add_image2;
	
	private EditText index_add_title,index_add_intro;
	
	/**
	 * The decoded crop result; picturePath is only set when this ends up non-null.
	 */
	private Bitmap lastPhoto;
	
	/**
	 * Serves as both the copy target and the crop output, so the cropper overwrites the copy in
	 * place and onActivityResult reads the cropped image back from here.
	 */
	private File tempFile;

	/**
	 * Stays "" until a crop is accepted; IndexAdd2 treats "" as no picture and skips the upload.
	 */
	private String picturePath = "";
	private static final int RESULT_CAMERA_CROP_PATH_RESULT = 303;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.index_add);
		overridePendingTransition(R.anim.bottom_to_center, R.anim.alpha_have_have);
		PushAgent.getInstance(this).onAppStart();
		initAttr();
	}
	/**
	 * 初始化
	 */
	private void initAttr(){
		// An empty list means no pending pick, because onResume only crops when the list has at
		// least one entry.
		MyApplication.mSelectedImage = new ArrayList<>();
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);
		uiu = new UploadImageUtils();
		imageLoader = ImageLoader.getInstance();
		
		index_add_back = (TextView)findViewById(R.id.index_add_back);
		index_add_next = (TextView)findViewById(R.id.index_add_next);
		index_add_image = (ImageView)findViewById(R.id.index_add_image);
		index_add_image2 = (ImageView)findViewById(R.id.index_add_image2);
		
		index_add_title = (EditText)findViewById(R.id.index_add_title);
		index_add_intro = (EditText)findViewById(R.id.index_add_intro);
		
		index_add_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Leaving the screen sets the shared list to null rather than empty; onResume's
				// null check covers both cases.
				MyApplication.mSelectedImage = null;
				finish();
				overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_bottom);
			}
		});
		index_add_image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(IndexAdd.this, AlbumActivity.class));
			}
		});
		index_add_image2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(IndexAdd.this, AlbumActivity.class));
			}
		});
		index_add_next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Both text fields are required, but the picture is optional and is passed as ""
				// when none was cropped.
				if(volidate()){
					Intent intent = new Intent(IndexAdd.this, IndexAdd2.class);
					intent.putExtra("title", index_add_title.getText().toString());
					intent.putExtra("intro", index_add_intro.getText().toString());
					intent.putExtra("picturePath", picturePath);
					// IndexAdd2 answers with result code 111 after a successful post, which
					// onActivityResult checks.
					startActivityForResult(intent, 111);
				}
			}
		});
	}
	/**
	 * 验证表单
	 * @return
	 */
	private boolean volidate(){
		// Trimming makes whitespace-only input count as empty, so "  " fails the check the same
		// way "" does.
		if(index_add_title.getText().toString().trim().equals("") || index_add_intro.getText().toString().trim().equals("")){
			MyApplication.ShowToast(this,  "信息填写不完整");
			return false;
		}
		return true;
	}
	/**
	 * 接收图片
	 */
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// The list is emptied right after the crop is started, so when onResume runs again on
		// return from the cropper it does not launch a second crop.
		if(MyApplication.mSelectedImage != null && MyApplication.mSelectedImage.size() > 0){
			tempFile = uiu.getTempFile();
			try {
				File myFile = new File(MyApplication.mSelectedImage.get(0).get("path").toString());
				// Copying first means the cropper writes to the temp file and never to the user's
				// original picture.
				copyFile(myFile, tempFile);//拷贝图片
			} catch (IOException e) {
				e.printStackTrace();
				// nothing to crop: the pick is dropped
				MyApplication.mSelectedImage = new ArrayList<>();
				return;
			}
            cropImg(Uri.fromFile(tempFile));//切图
            MyApplication.mSelectedImage = new ArrayList<>();
		}
	}
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	/**
	 * 拷贝图片
	 * @param sourcefile
	 * @param tarFile
	 * @throws IOException
	 */
	private void copyFile(File sourcefile, File tarFile)throws IOException{
        // Copies in 5120-byte chunks until read returns -1, creating or overwriting the target.
        FileInputStream input = new FileInputStream(sourcefile);
        BufferedInputStream inBuff = new BufferedInputStream(input);
        FileOutputStream output = new FileOutputStream(tarFile);
        BufferedOutputStream outBuff = new BufferedOutputStream(output);
        byte[] b = new byte[1024 * 5];
        int len = 0;
        while ((len = inBuff.read(b)) != -1) {
            outBuff.write(b, 0, len);
        }
        outBuff.flush();
        inBuff.close();
        outBuff.close();
        output.close();
        input.close();     
	}
	/**
	 * 切图
	 * @param uri
	 */
    public void cropImg(Uri uri) {
        // Asks for a 2:1 crop scaled to 640x320 and saved as JPEG into tempFile instead of being
        // returned as intent data.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 2);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 640);
        intent.putExtra("outputY", 320);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        startActivityForResult(intent, RESULT_CAMERA_CROP_PATH_RESULT);
    }
	/**
	 * 接收
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// This checks the result code, not the request code: a 111 from IndexAdd2 is passed on to
		// this screen's caller and closes this screen.
		if(resultCode == 111){
			setResult(111);
			finish();
		}
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case RESULT_CAMERA_CROP_PATH_RESULT://裁切结果
					// No result intent, or extras present, means the cropper wrote to tempFile.
					// Otherwise the image is loaded from the returned URI.
					if (data == null || data.getExtras() != null){
	        			Bitmap bitmap = BitmapFactory.decodeFile(tempFile.getAbsolutePath(), null);
	        			lastPhoto = bitmap;
	        		} else if (data.getData() != null){
	        			try {
	                        lastPhoto = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
	                    } catch (FileNotFoundException e) {
	                        e.printStackTrace();
	                    } catch (IOException e) {
	                        e.printStackTrace();
	                    }
	                }
	            	// Without a network connection the crop is discarded, so the placeholder stays
	            	// and picturePath keeps its earlier value.
	            	if(lastPhoto != null && commonUtil.isNetworkAvailable()){
	            		 picturePath = tempFile.getAbsolutePath();
	            		 // The placeholder is swapped for the preview; both views open the album,
	            		 // so the user can still pick again.
	            		 index_add_image.setVisibility(View.GONE);
	            		 index_add_image2.setVisibility(View.VISIBLE);
	                    // 显示裁切的图片
	            		 index_add_image2.setImageBitmap(lastPhoto);
	            	}  
					break;
				default:
					break;
			}
		}
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();

        // Clearing the shared list on back press matches the back button handler in initAttr.
        MyApplication.mSelectedImage = null;
		overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_bottom);
	}
}
