package com.lge.tv.nfcapps.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lge.tv.nfcapps.Base.BasePie;
import com.lge.tv.nfcapps.Base.DiscoveredDeviceUnit;
import com.lge.tv.nfcapps.NfcApplication;
import com.lge.tv.nfcapps.PhoneHost;
import com.lge.tv.nfcapps.R;
import com.lge.tv.nfcapps.nfc.FunctionSelectActivity;
import com.lge.tv.nfcapps.share.ui.ContentsGridActivity;
import com.lge.tv.nfcapps.share.ui.FolderGridActivity;
import com.lge.tv.nfcapps.share.ui.PhotoGridActivity;
import com.lge.tv.nfcapps.share.ui.VideoGridActivity;
import com.lge.tv.nfcservice.HlsTest;
import com.lge.tv.nfcservice.MediaStoreHost;
import com.lge.tv.nfcservice.ServiceHost;
import com.lge.tv.nfcservice.webserver.WebServerService;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Sharing opened and browsed on the phone, with the companion app running for real and photos and
 * a video made now in the media store. Native graphics decode the thumbnails.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {
	protected PhoneHost mPhone;
	protected ServiceHost mCompanion;
	protected File mCamera;

	@Before
	public void setUp() throws Exception {
		mPhone = new PhoneHost();
		mCompanion = mPhone.companion();
		MediaStoreHost.install();
		mCamera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		mCamera.mkdirs();
		// the state pairing leaves
		DiscoveredDeviceUnit tv = new DiscoveredDeviceUnit();
		tv.setInfo("LG TV", "42LM7600", "10.203.0.1", 8080, "udap-tv-0001", "rodp-0001", "wfd-0001", "123456",
				"00:e0:91:00:00:01", "00:e0:91:00:00:02");
		BasePie.selectedDeviceUnit = tv;
		BasePie.connectedDeviceUnit = tv;
		BasePie.isAuthorized = true;
	}

	@After
	public void tearDown() throws Exception {
		if (NfcApplication.getNfcServiceManager() != null) {
			NfcApplication.getNfcServiceManager().stopWebServer();
			mCompanion.serveUntil(() -> !WebServerService.isRunning(), 10000);
		}
	}

	@Test
	public void dragUpOpensSharingAndTheCompanionServesFiles() throws Exception {
		Activity select = mPhone.start(new Intent(mPhone.application, FunctionSelectActivity.class));
		View handle = select.findViewById(R.id.btn_ch_down);
		touch(handle, MotionEvent.ACTION_DOWN, 1500);
		touch(handle, MotionEvent.ACTION_MOVE, 1400);
		touch(handle, MotionEvent.ACTION_MOVE, 1250);
		touch(handle, MotionEvent.ACTION_UP, 1250);
		Activity grid = mPhone.next();
		assertTrue(grid instanceof ContentsGridActivity);
		assertTrue(select.isFinishing());
		assertEquals("Photo", itemName(grid, R.id.contents_grid_view, 0));
		assertEquals("Video", itemName(grid, R.id.contents_grid_view, 1));

		assertTrue(mCompanion.serveUntil(WebServerService::isRunning, 20000));
		assertNotNull(NfcApplication.getNfcServiceManager());
		assertTrue(shadowOf(mPhone.application).getBroadcastIntents().stream()
				.anyMatch(i -> WebServerService.INTENT_ACTION_WEB_SERVER_START.equals(i.getAction())));
		File file = photo("a.jpg", 320);
		try (InputStream in = new URL("http://10.203.0.2:12150" + file.getAbsolutePath()).openStream()) {
			assertArrayEquals(Files.readAllBytes(file.toPath()), in.readAllBytes());
		}
	}

	@Test
	public void browsesTheFoldersOfEachTypeWithThumbnails() throws Exception {
		add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo("b.jpg", 320), "Camera", 0);
		add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo("a.jpg", 640), "Camera", 0);
		add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo("c.jpg", 160), "Screenshots", 0);
		add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, HlsTest.makeVideo(new File(mCamera, "clip.mp4"), 3), "Camera", 3000);
		Activity grid = mPhone.start(new Intent(mPhone.application, ContentsGridActivity.class));

		Activity folders = click(grid, R.id.contents_grid_view, 0);
		assertTrue(folders instanceof FolderGridActivity);
		assertEquals(2, ((GridView) folders.findViewById(R.id.folder_grid_view)).getCount());
		assertEquals("Camera 2", itemName(folders, R.id.folder_grid_view, 0));
		assertEquals("Screenshots 1", itemName(folders, R.id.folder_grid_view, 1));
		assertEquals(320, thumbnailWidth(folders, R.id.folder_grid_view, 0));
		assertEquals(160, thumbnailWidth(folders, R.id.folder_grid_view, 1));
		Activity photos = click(folders, R.id.folder_grid_view, 0);
		assertTrue(photos instanceof PhotoGridActivity);
		assertEquals(2, ((GridView) photos.findViewById(R.id.photo_grid_view)).getCount());
		assertEquals("a.jpg", itemName(photos, R.id.photo_grid_view, 0));
		assertEquals(640, thumbnailWidth(photos, R.id.photo_grid_view, 0));
		assertEquals(320, thumbnailWidth(photos, R.id.photo_grid_view, 1));

		Activity videoFolders = click(grid, R.id.contents_grid_view, 1);
		assertEquals("Camera 1", itemName(videoFolders, R.id.folder_grid_view, 0));
		Activity videos = click(videoFolders, R.id.folder_grid_view, 0);
		assertTrue(videos instanceof VideoGridActivity);
		assertEquals("clip.mp4", itemName(videos, R.id.video_grid_view, 0));
		assertTrue(thumbnailWidth(videos, R.id.video_grid_view, 0) > 48);
	}

	/** The shown name of a grid item, with its count when it has one. */
	private String itemName(Activity activity, int gridId, int position) {
		mCompanion.serve();
		View item = ((GridView) activity.findViewById(gridId)).getChildAt(position);
		TextView name = item.findViewById(item.findViewById(R.id.name) != null ? R.id.name : R.id.title);
		TextView count = item.findViewById(R.id.count);
		return name.getText() + (count == null || count.getText().length() == 0 ? "" : " " + count.getText());
	}

	/** The width of an item's thumbnail once loaded; the icons shown meanwhile are 48 wide. */
	private int thumbnailWidth(Activity activity, int gridId, int position) {
		ImageView image = ((GridView) activity.findViewById(gridId)).getChildAt(position).findViewById(R.id.imageview_contents);
		mCompanion.serveUntil(() -> loaded(image.getDrawable()), 10000);
		return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
	}

	private static boolean loaded(Drawable drawable) {
		return drawable instanceof BitmapDrawable && drawable.getClass() == BitmapDrawable.class
				&& ((BitmapDrawable) drawable).getBitmap().getWidth() != 48;
	}

	protected Activity click(Activity activity, int gridId, int position) {
		GridView grid = activity.findViewById(gridId);
		grid.performItemClick(grid.getChildAt(position), position, position);
		return mPhone.next();
	}

	protected File photo(String name, int width) throws Exception {
		File file = new File(mCamera, name);
		Process process = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i",
				"testsrc=size=" + width + "x" + (width * 3 / 4), "-frames:v", "1", file.getAbsolutePath()).inheritIO().start();
		assertEquals(0, process.waitFor());
		return file;
	}

	protected long add(Uri table, File file, String bucket, long duration) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
		values.put(MediaStore.MediaColumns.BUCKET_ID, String.valueOf(bucket.hashCode()));
		values.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, bucket);
		values.put(MediaStore.MediaColumns.DURATION, duration);
		return ContentUris.parseId(mPhone.application.getContentResolver().insert(table, values));
	}

	protected static void touch(View view, int action, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 100, y, 0));
	}
}
