/*
 * Runs the whole flow for posting an AMA with a picture. Test PNGs are written to external storage
 * and listed through DeviceImages as the device's images. IndexAdd opens the album, the album
 * switches folder, one picture is picked, the crop step is answered, and IndexAdd2 submits once a
 * school is chosen. The test then reads the thread back from the server API, compares the served
 * image bytes with the picked file, and opens that image full screen from Detail.
 * DeviceImages.paths is static, so it must be set before the provider is registered and queried.
 */
package com.mp.roundtable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;

import com.mp.roundtable.uploadimage.AlbumActivity;
import com.mp.roundtable.uploadimage.AlbumListActivity;
import com.mp.roundtable.photoview.ImagePagerActivity;
import com.mp.roundtable.utils.PullToZoomListView;
import com.mp.roundtable.utils.MyApplication;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/** A new AMA with a picture picked from the albums, cropped, uploaded, shown in the feed and full screen. */
public class PostTest extends AppTestBase {

    /** The device's image store: the pictures a test wrote, newest first. */
    public static class DeviceImages extends ContentProvider {
        /**
         * The array order is the row order of every query.
         */
        static String[] paths = new String[0];

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Each path fills the only cell of its row, so the projection must name exactly one
            // column; MatrixCursor.addRow throws IllegalArgumentException otherwise. Selection,
            // args and sort are ignored.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String path : paths) {
                cursor.addRow(new Object[] { path });
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * The provider is read-only in effect: getType, insert, delete and update report nothing
         * done.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Writes an 8 by 4 PNG to folder/name under external storage, creating missing parent folders,
     * and returns the file.
     */
    private static File picture(String folder, String name, int rgb) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), folder + "/" + name);
        file.getParentFile().mkdirs();
        BufferedImage image = new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB);
        // Only the top-left pixel is set and the rest stays black, so files made with different
        // colours differ in their bytes.
        image.setRGB(0, 0, rgb);
        ImageIO.write(image, "png", file);
        return file;
    }

    @Test
    public void postAnAmaWithAPictureFromTheAlbums() throws Exception {
        File camera1 = picture("DCIM/Camera", "a.png", 0xff0000);
        File camera2 = picture("DCIM/Camera", "b.png", 0x00ff00);
        File saved = picture("Pictures/Saved", "c.png", 0x0000ff);
        // Two pictures sit in Camera and one in Saved, listed in mixed order.
        DeviceImages.paths = new String[] { camera1.getPath(), saved.getPath(), camera2.getPath() };
        Robolectric.buildContentProvider(DeviceImages.class).create("media");
        signUp("13400000001", "poster", "101");

        ActivityController<IndexAdd> controller = Robolectric.buildActivity(IndexAdd.class).setup();
        IndexAdd add = controller.get();
        click(add, R.id.index_add_image);
        AlbumActivity album = next(add, AlbumActivity.class);
        assertEquals("Camera", text(album, R.id.album_title));
        GridView grid = album.findViewById(R.id.album_gridview);
        // Camera holds two pictures but the grid shows three cells; after switching, Saved's one
        // picture gives two. Each grid therefore shows one cell more than the folder has pictures.
        assertEquals(3, grid.getAdapter().getCount());

        click(album, R.id.album_to_list);
        AlbumListActivity folders = next(album, AlbumListActivity.class);
        // The two folders are Camera and Saved; row 1 is the one the title check below shows to be
        // Saved.
        assertEquals(2, rows(folders, R.id.album_list_listview));
        tapRow(folders, R.id.album_list_listview, 1);
        deliverResult(folders, album);
        assertEquals("Saved", text(album, R.id.album_title));
        assertEquals(2, grid.getAdapter().getCount());
        // Position 1 is the first cell after the extra one, and the path check below confirms it
        // is the Saved picture.
        grid.performItemClick(null, 1, 1);
        click(album, R.id.album_submit);
        assertTrue(album.isFinishing());
        // The pick is kept in the static MyApplication.mSelectedImage, where IndexAdd reads it.
        assertEquals(saved.getPath(), MyApplication.mSelectedImage.get(0).get("path"));

        // The crop intent is only expected after this pause and resume, once IndexAdd has taken up
        // the pick.
        controller.pause().resume();
        Intent crop = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop is answered as OK under request code 303 with null data; that alone must reveal
        // the second image view.
        shadowOf(add).callOnActivityResult(303, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, add.findViewById(R.id.index_add_image2).getVisibility());

        click(add, R.id.index_add_next);
        // Next with empty title and intro stops on the incomplete-input toast instead of opening
        // IndexAdd2.
        assertEquals("信息填写不完整", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        type(add, R.id.index_add_title, "带图的AMA");
        type(add, R.id.index_add_intro, "看图");
        click(add, R.id.index_add_next);
        IndexAdd2 schools = next(add, IndexAdd2.class);
        waitFor(() -> rows(schools, R.id.index_add2_listview) == 1);
        click(schools, R.id.index_add2_submit);
        // Submitting before a school row is tapped gives the choose-school toast.
        assertEquals("请选择学校", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        tapRow(schools, R.id.index_add2_listview, 1);
        // The picturePath extra names the file to upload. While it is renamed aside, submit must
        // fail with the data-error toast; once it is restored, a second submit succeeds.
        File cropped = new File(schools.getIntent().getStringExtra("picturePath"));
        File aside = new File(cropped.getPath() + ".aside");
        assertTrue(cropped.renameTo(aside));
        click(schools, R.id.index_add2_submit);
        waitForToast("获取数据失败");
        assertTrue(aside.renameTo(cropped));
        click(schools, R.id.index_add2_submit);
        waitForToast("发布成功");
        // IndexAdd2 finishes with result 111, and passing that back makes IndexAdd finish with 111
        // too.
        assertEquals(111, shadowOf(schools).getResultCode());
        deliverResult(schools, add);
        assertEquals(111, shadowOf(add).getResultCode());

        JSONObject row = api("GET", "forum.php?mod=threadlist&ac=school&schoolid=101&appflag=1&page=1")
                .getJSONArray("list").getJSONObject(0);
        assertEquals("带图的AMA", row.getString("subject"));
        assertEquals("看图", row.getString("intro"));
        try (InputStream in = new URL("http://forum.example/" + row.getString("image")).openStream()) {
            // The bytes served for the thread's image must equal the picked file's bytes.
            assertArrayEquals(Files.readAllBytes(saved.toPath()), in.readAllBytes());
        }

        Detail detail = Robolectric.buildActivity(Detail.class, new Intent().putExtra("tid", row.getString("tid"))).setup().get();
        waitFor(() -> text(detail, R.id.detail_title).equals("带图的AMA"));
        ((PullToZoomListView) detail.findViewById(R.id.detail_listview)).getHeaderView().performClick();
        // Tapping the zoom list's header opens the pager with only this thread's image URL.
        assertArrayEquals(new String[] { "http://forum.example/" + row.getString("image") },
                next(detail, ImagePagerActivity.class).getIntent().getStringArrayExtra("image_urls"));
    }
}
