/*
 * Shared helpers built around a Context: network checks that toast when offline, progress and
 * custom alert dialogs, forum avatar URLs, an image-viewer launcher, dp-to-px conversion and a
 * delayed soft keyboard. Static strings hold the server base and the download locations that other
 * code combines with paths; for example, getImageUrl appends the avatar path to SERVER_IP.
 * Instance methods use the Context passed in, so dialogs and toasts appear against whichever
 * Context created the helper.
 */
package com.mp.roundtable.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.mp.roundtable.R;
import com.mp.roundtable.photoview.ImagePagerActivity;

import java.util.Timer;
import java.util.TimerTask;

public class CommonUtil {
    /**
     * Base for server URLs; callers append relative paths directly, so it keeps its trailing
     * slash.
     */
    public static  String SERVER_IP = "http://forum.example/";
    public static final String CREATE_FOLDER = "/coly";
    public static final String CREATE_APK = "/coly/coly.apk";
    public static final String IMG_CACH = "/coly/ImgCach";
    public static final String UPDATA_PHOTO = "/data/com.mp.roundtable/";
    public static String SERVER_VERSION = "http://downloads.example/androidAPK/coly/version.txt";
    public static String SERVER_APK = "http://downloads.example/androidAPK/coly/coly.apk";
    public static String SHARE_IMAGE = "http://downloads.example/androidAPK/coly/coly120.png";
    public static String SHARE_URL = "http://forum.example/forum.php?mod=indexnew";
    /**
     * Evaluated once, at class load, from the external storage root.
     */
    public static String DOWNLOAD_PATH = Environment.getExternalStorageDirectory()
            + "/coly/downLoad/";
    
    private Context context;

    public CommonUtil(Context context) {
        this.context = context;
    }

    /**
     * 检查当前网络是否可用，不可用时弹出提示
     */
    public boolean isNetworkAvailable() {
        // Returns true at the first network that is connected and available. If there is none, or
        // the connectivity service is missing, it toasts and returns false, so callers need not
        // show their own offline message.
        boolean isNetWorkOk = false;
        ConnectivityManager connectivity = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
        	Toast.makeText(context, "当前网络不可用！", Toast.LENGTH_SHORT).show();
        } else {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        if (info[i] != null && info[i].isAvailable() && info[i].isConnected()) {
                            isNetWorkOk = true;
                            return isNetWorkOk;
                        }
                    }
                }
            }
            Toast.makeText(context, "当前网络不可用！", Toast.LENGTH_SHORT).show();
        }
        return isNetWorkOk;
    }

    public void nonet(){
    	MyApplication.ShowToast(context, "获取数据失败");
    }
    /*
     * 创建进度对话框
     */
    public Dialog createDialog() {
        Dialog pd = new Dialog(context, R.style.CustomProgressDialog);
        pd.setContentView(R.layout.progress_dialog);
        
        //将显示Dialog设置为屏幕中心
        pd.getWindow().getAttributes().gravity = Gravity.CENTER;
        // The dialog is centered, cannot be dismissed by an outside touch and starts its spinning
        // image at once; it is not shown here, so the caller must call show().
        pd.setCanceledOnTouchOutside(false);
        ImageView pd_image = (ImageView) pd.findViewById(R.id.pd_image);
        Animation anim = AnimationUtils.loadAnimation(context,R.anim.progress_image_anim);
        pd_image.startAnimation(anim);
        return pd ;
    }
    
    /**
     * 自定义Dialog
     */
    public AlertDialog createAlertDialog(View view, boolean isCenter) {
    	// The dialog is shown before its window content is replaced, so the returned dialog is
    	// already on screen and callers call show() only when reusing it. When isCenter is false,
    	// the content is pinned to the bottom at full width with the AnimBottom animation.
    	AlertDialog aDialog = new AlertDialog.Builder(context).create();
    	aDialog.show();
    	Window window = aDialog.getWindow();
        window.setContentView(view); 
        if (!isCenter) {
        	window.setGravity(Gravity.BOTTOM);
        	window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        	window.setWindowAnimations(R.style.AnimBottom);
        }
    	return aDialog;
    }

    /**
     * 获取论坛用户图像。
     *
     * @param jid 用户id
     * @param size 大小
     * @return 图像路径
     */
    public String getImageUrl(String jid, String size) {

        // Splits the id into four directory levels as if it were left-padded to nine digits.
        // Example: "12345" pads to 000012345 and gives /000/01/23/45, so the URL ends in
        // avatar/000/01/23/45_avatar_<size>.jpg. A null id becomes "0", which gives /000/00/00/00.
        if (jid == null) {
            jid = "0";
        }
        String dir1 = "/000";
        String dir2 = "/00";
        String dir3 = "/00";
        String dir4 = "/00";

        switch (jid.length()) {
            case 1:
                dir4 = "/0" + jid;
                break;
            case 2:
                dir4 = "/" + jid;
                break;
            case 3:
                dir3 = "/0" + jid.substring(0, 1);
                dir4 = "/" + jid.substring(1);
                break;
            case 4:
                dir3 = "/" + jid.substring(0, 2);
                dir4 = "/" + jid.substring(2);
                break;
            case 5:
                dir2 = "/0" + jid.substring(0, 1);
                dir3 = "/" + jid.substring(1, 3);
                dir4 = "/" + jid.substring(3);
                break;
            case 6:
                dir2 = "/" + jid.substring(0, 2);
                dir3 = "/" + jid.substring(2, 4);
                dir4 = "/" + jid.substring(4);
                break;
            case 7:
                dir1 = "/00" + jid.substring(0, 1);
                dir2 = "/" + jid.substring(1, 3);
                dir3 = "/" + jid.substring(3, 5);
                dir4 = "/" + jid.substring(5);
                break;
            case 8:
                dir1 = "/0" + jid.substring(0, 2);
                dir2 = "/" + jid.substring(2, 4);
                dir3 = "/" + jid.substring(4, 6);
                dir4 = "/" + jid.substring(6);
                break;
            case 9:
                dir1 = "/" + jid.substring(0, 3);
                dir2 = "/" + jid.substring(3, 5);
                dir3 = "/" + jid.substring(5, 7);
                dir4 = "/" + jid.substring(7);
            // Case 9 falls through to this empty default. Ids that are empty or longer than nine
            // characters keep the default directories /000/00/00/00.
            default:
                break;
        }

        String fileName = dir1 + dir2 + dir3 + dir4;
        return SERVER_IP+"ucenter/data/avatar" + fileName + "_avatar_" + size + ".jpg";

    }
    
    public void imageBrower(int position, String[] urls) {
		// Passes the whole URL array and the starting index as extras for ImagePagerActivity.
		Intent intent = new Intent(context, ImagePagerActivity.class);
		intent.putExtra("image_urls", urls);
		intent.putExtra("image_index", position);
		context.startActivity(intent);
	}
    
    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 is 4.5,
        // plus 0.5 gives 5.
        return (int) (dpValue * scale + 0.5f);
    }
    
    /**
     * 显示软键盘
     */
    public static void showSoftKeyBoard(final EditText et) {
    	// Requests the keyboard 100 ms later on the Timer's own thread, then cancels the timer so
    	// that thread does not linger.
    	final Timer timer = new Timer();
    	timer.schedule(new TimerTask() {

    		@Override
    		public void run() {
    			InputMethodManager inputManager = (InputMethodManager) et.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    			inputManager.showSoftInput(et, 0);
    			timer.cancel();
    		}
    	}, 100);
       }

}
