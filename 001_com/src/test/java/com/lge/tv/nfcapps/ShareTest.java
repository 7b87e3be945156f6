/*
 * Drives the sharing screens end to end. setUp pairs the phone with a TV through a scanned tag and
 * keeps the resulting function screen in mSelect. Each test drags that screen's handle up to reach
 * the contents grid, clicks through folder and item grids, and checks what the TV side received
 * and what the companion served. Screens advance only through PhoneHost.next and started, which
 * pop the app's started intents. Work done off the main flow is waited for with serveUntil polls
 * that have timeouts. Photos and videos are made on disk by running ffmpeg and inserted into the
 * media store by add, so ffmpeg must be on the path.
 */
package com.lge.tv.nfcapps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lge.tv.nfcapps.nfc.FunctionSelectActivity;
import com.lge.tv.nfcapps.nfc.NfcDeviceInfo;
import com.lge.tv.nfcapps.share.model.Contents;
import com.lge.tv.nfcapps.share.model.SimpleMessage;
import com.lge.tv.nfcapps.share.ui.ContentsGridActivity;
import com.lge.tv.nfcapps.share.ui.FolderGridActivity;
import com.lge.tv.nfcapps.share.ui.HlsVideoControlActivity;
import com.lge.tv.nfcapps.share.ui.PhotoGridActivity;
import com.lge.tv.nfcapps.share.ui.PhotoPlayerActivity;
import com.lge.tv.nfcapps.share.ui.VideoGridActivity;
import com.lge.tv.nfcapps.share.ui.VideoPlayerActivity;
import com.lge.tv.nfcapps.share.utils.Constant;
import com.lge.tv.nfcapps.share.utils.SimpleMessageProcesser;
import com.lge.tv.nfcservice.HlsTest;
import com.lge.tv.nfcservice.MediaStoreHost;
import com.lge.tv.nfcservice.ServiceHost;
import com.lge.tv.nfcservice.webserver.WebServerService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import tv.StandInTv;
import tv.TvShareSide;

/**
 * Sharing photos and videos with the stand-in TV, from the function screen that pairing by a tag
 * leaves: the companion app runs for real, photos and videos are made now in the media store, and
 * native graphics decode their thumbnails.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {
	private ServiceHost mCompanion;
	private File mCamera;
	private StandInTv mTv;
	private TvShareSide mTvShare;
	private Activity mSelect;
	/**
	 * The contents grid opened last by openSharing. openPhoto and failedPushesTellTheUser click on
	 * from it.
	 */
	private Activity mGrid;
	private final TvScreens mScreens = new TvScreens();
	/**
	 * The phone is TvScreens' own host, so the screens and these tests act on the same
	 * application.
	 */
	private final PhoneHost mPhone = mScreens.host;

	@Before
	public void setUp() throws Exception {
		// The companion is set up before any screen opens, so its service can be bound once
		// sharing starts.
		mCompanion = mPhone.companion();
		MediaStoreHost.install();
		mCamera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		mCamera.mkdirs();
		mTv = mScreens.tv(1, "Living room TV");
		mTv.tvEvent = "NC4.0 SU1";
		mTvShare = new TvShareSide(mTv);
		// a tag written with this TV: the scan picks it, pairing sends the tag's key, the functions show
		mScreens.scan(mTv.ethMac, mTv.wlanMac, mTv.key, NfcDeviceInfo.TAGGED);
		// The screen from the first open gets 600 ms of main-looper time before the second open.
		// That second activity is the function screen every test starts from.
		mScreens.open();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		mSelect = mScreens.open();
	}

	@After
	public void tearDown() throws Exception {
		mScreens.stop();
		// every test opened sharing: its web server is stopped once up, for the next test's
		mCompanion.serveUntil(WebServerService::isRunning, 20000);
		// The stop is asked for through the app's service manager. The next wait then holds until
		// the server reports it is down.
		NfcApplication.getNfcServiceManager().stopWebServer();
		mCompanion.serveUntil(() -> !WebServerService.isRunning(), 10000);
	}

	@Test
	public void dragUpOpensSharingAndTheCompanionServesFiles() throws Exception {
		assertTrue(mSelect instanceof FunctionSelectActivity);
		Activity grid = openSharing();
		assertTrue(grid instanceof ContentsGridActivity);
		// Dragging up into sharing finishes the function screen.
		assertTrue(mSelect.isFinishing());
		assertEquals("Photo", itemName(grid, R.id.contents_grid_view, 0));
		assertEquals("Video", itemName(grid, R.id.contents_grid_view, 1));

		assertTrue(mCompanion.serveUntil(WebServerService::isRunning, 20000));
		assertNotNull(NfcApplication.getNfcServiceManager());
		// The start broadcast is looked for among those sent through the phone application, where
		// the companion's wrapped context sends them.
		assertTrue(shadowOf(mPhone.application).getBroadcastIntents().stream()
				.anyMatch(i -> WebServerService.INTENT_ACTION_WEB_SERVER_START.equals(i.getAction())));
		File file = photo("a.jpg", 320);
		// The server maps the URL path onto the absolute file path, so the fetched bytes must
		// equal the file on disk.
		try (InputStream in = new URL("http://10.203.0.2:12150" + file.getAbsolutePath()).openStream()) {
			assertArrayEquals(Files.readAllBytes(file.toPath()), in.readAllBytes());
		}
	}

	@Test
	public void browsesTheFoldersOfEachTypeWithThumbnails() throws Exception {
		// Three photos in two buckets plus one three-second video. Bucket ids come from the bucket
		// name's hash, so equal names group into one folder.
		add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo("b.jpg", 320), "Camera", 0);
		add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo("a.jpg", 640), "Camera", 0);
		add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo("c.jpg", 160), "Screenshots", 0);
		add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, HlsTest.makeVideo(new File(mCamera, "clip.mp4"), 3), "Camera", 3000);
		Activity grid = openSharing();

		Activity videoFolders = click(grid, R.id.contents_grid_view, 1);
		assertEquals("Camera 1", itemName(videoFolders, R.id.folder_grid_view, 0));
		Activity videos = click(videoFolders, R.id.folder_grid_view, 0);
		assertTrue(videos instanceof VideoGridActivity);
		assertEquals("clip.mp4", itemName(videos, R.id.video_grid_view, 0));
		// Greater than 48 means a decoded frame, not the 48-wide placeholder icon.
		assertTrue(thumbnailWidth(videos, R.id.video_grid_view, 0) > 48);
		// then photos: each thumbnail is that photo's, not a video frame cached under the same id
		Activity folders = click(grid, R.id.contents_grid_view, 0);
		assertTrue(folders instanceof FolderGridActivity);
		// Two folders for three photos: Camera holds a.jpg and b.jpg, Screenshots holds c.jpg.
		assertEquals(2, ((GridView) folders.findViewById(R.id.folder_grid_view)).getCount());
		assertEquals("Camera 2", itemName(folders, R.id.folder_grid_view, 0));
		assertEquals("Screenshots 1", itemName(folders, R.id.folder_grid_view, 1));
		// The Camera folder's thumbnail is 320 wide, the size of b.jpg, while the photo grid below
		// lists a.jpg first at 640.
		assertEquals(320, thumbnailWidth(folders, R.id.folder_grid_view, 0));
		assertEquals(160, thumbnailWidth(folders, R.id.folder_grid_view, 1));
		Activity photos = click(folders, R.id.folder_grid_view, 0);
		assertTrue(photos instanceof PhotoGridActivity);
		assertEquals(2, ((GridView) photos.findViewById(R.id.photo_grid_view)).getCount());
		assertEquals("a.jpg", itemName(photos, R.id.photo_grid_view, 0));
		assertEquals(640, thumbnailWidth(photos, R.id.photo_grid_view, 0));
		assertEquals(320, thumbnailWidth(photos, R.id.photo_grid_view, 1));
	}

	@Test
	public void pushesAPhotoThatTheTvFetches() throws Exception {
		Activity viewer = openPhoto();
		// The viewer showed an info dialog with a checkbox before openPhoto ticked it away.
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.findViewById(R.id.checkbox) != null));
		viewer.findViewById(R.id.btn_share).performClick();
		File photo = new File(mCamera, "a.jpg");
		// The pushed URL is the server's address followed by the photo's absolute path. The TV
		// then plays from second 0.
		assertTrue(tvGot("push photo http://10.203.0.2:12150" + photo.getAbsolutePath()));
		assertTrue(tvGot("play 0"));
		// The TV side fetched the photo through the companion's web server, and its bytes match
		// the file.
		assertArrayEquals(Files.readAllBytes(photo.toPath()), mTvShare.photo);
		assertTrue(mTv.received.contains("command startTagon"));

		// Back finishes the viewer, and destroying it is what sends the stop to the TV.
		viewer.onBackPressed();
		mPhone.destroyFinished();
		assertTrue(tvGot("control photo stop"));
		// the push info was ticked away
		mPhone.start(viewer.getIntent());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void playsAVideoOnTheTvFromWhereThePhoneWasAndControlsIt() throws Exception {
		File clip = HlsTest.makeVideo(new File(mCamera, "clip.mp4"), 30);
		add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, clip, "Camera", 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(30000, 0));
		Activity grid = openSharing();
		assertTrue(mCompanion.serveUntil(WebServerService::isRunning, 20000));
		Activity player = playFirstVideo(grid);

		// played two seconds on the phone, then swiped up
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		View root = player.findViewById(R.id.root_layout);
		// A long press, then a touch that moves up from y 800 to 600, is the swipe that hands the
		// video to the TV.
		root.performLongClick();
		touch(root, MotionEvent.ACTION_DOWN, 800);
		touch(root, MotionEvent.ACTION_MOVE, 700);
		touch(root, MotionEvent.ACTION_UP, 600);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		// The playlist is written under the web server's home, in its .share directory, and is
		// served from that path.
		File m3u8 = new File(WebServerService.sWebServerHomeDirectory, ".share/tagon139188.m3u8");
		String playlist = "http://10.203.0.2:12150" + m3u8;
		assertTrue(tvGot("push video " + playlist));
		Activity control = started();
		assertTrue(control instanceof HlsVideoControlActivity);
		assertTrue(player.isFinishing());
		// The TV is told to play from second 2, where the phone had reached.
		assertTrue(tvGot("play 2"));
		assertTrue(mTv.received.contains("push video " + playlist));
		assertEquals(10, mTvShare.played, 0.5);

		// the TV plays: the screen follows; pause and play go to the stream and the TV
		mTvShare.send("play", 3);
		View progress = control.findViewById(R.id.progress_view);
		assertTrue(mCompanion.serveUntil(() -> progress.getVisibility() == View.GONE, 5000));
		assertEquals("00:00:03", ((TextView) control.findViewById(R.id.current_time)).getText().toString());
		control.findViewById(R.id.buttonPlay).performClick();
		assertTrue(tvGot("control video pause"));
		control.findViewById(R.id.buttonPlay).performClick();
		assertTrue(tvGot("control video play"));
		// seek while the stream is still being made: it starts again from the new second, is pushed
		// again and its pieces are fetched
		assertFalse(read(m3u8).contains("#EXT-X-ENDLIST"));
		// received is shared with the TV side, so it is cleared under the same lock that tvGot
		// reads it with.
		synchronized (mTv) {
			mTv.received.clear();
		}
		control.findViewById(R.id.buttonNext).performClick();
		assertTrue(tvGot("control video seek"));
		assertTrue(tvGot("push video " + playlist));
		assertTrue(tvGot("play "));
		synchronized (mTv) {
			// ten seconds on from the screen's time, which was 3 s or more
			assertTrue(mTv.received.stream().anyMatch(entry -> entry.matches("play 1[3-9]")));
		}
		assertEquals(10, mTvShare.played, 0.5);
		// volume keys go to the TV as keys
		control.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertTrue(tvGot("command HandleKeyInput " + KeyEvent.KEYCODE_VOLUME_UP));
		// the TV pauses, buffers, then stops
		mTvShare.send("pause", 4);
		assertTrue(mCompanion.serveUntil(() -> "00:00:04".equals(((TextView) control.findViewById(R.id.current_time)).getText().toString()), 5000));
		mTvShare.send("buffering", 4);
		assertTrue(mCompanion.serveUntil(() -> progress.getVisibility() == View.VISIBLE, 5000));
		mTvShare.send("error", 0);
		assertTrue(mCompanion.serveUntil(() -> control.getString(R.string.contents_not_play_tv).equals(ShadowToast.getTextOfLatestToast()), 5000));
		mTvShare.send("stop", 4);
		assertTrue(mCompanion.serveUntil(control::isFinishing, 5000));
		mPhone.destroyFinished();
		assertTrue(tvGot("control video stop"));
	}

	@Test
	public void theTvExitingOrClosingEndsSharing() throws Exception {
		Activity viewer = openPhoto();
		viewer.findViewById(R.id.btn_share).performClick();
		assertTrue(tvGot("play 0"));
		// what the phone cannot read is passed over
		long messages = messages();
		mTvShare.sendText("hello");
		mTvShare.sendText("{\"CT\":\"video\"}");
		mTvShare.sendText("{\"PN\":\"control\",\"CT\":\"video\"}");
		assertTrue(mCompanion.serveUntil(() -> messages() == messages + 3, 5000));
		assertFalse(viewer.isFinishing());
		mTvShare.send("exit", 0);
		assertTrue(mCompanion.serveUntil(viewer::isFinishing, 5000));
		assertEquals(viewer.getString(R.string.tv_disconnected), ShadowToast.getTextOfLatestToast());
		// Destroys at least the contents grid, folder grid, photo grid and viewer that the exit
		// finished.
		assertTrue(mPhone.destroyFinished() >= 4);
		// leaving sharing tells the TV and stops the web server and the service
		assertTrue(tvGot("control video exit"));
		assertTrue(mCompanion.serveUntil(() -> !WebServerService.isRunning(), 10000));

		synchronized (mTv) {
			mTv.received.clear();
		}
		ShadowToast.reset();
		// The old function screen is gone, so a new one is started directly before the second
		// round, which ends by the socket closing instead of an exit message.
		mSelect = mPhone.start(new Intent(mPhone.application, FunctionSelectActivity.class));
		viewer = openPhoto();
		viewer.findViewById(R.id.btn_share).performClick();
		assertTrue(tvGot("play 0"));
		mTvShare.close();
		assertTrue(mCompanion.serveUntil(viewer::isFinishing, 5000));
		assertEquals(viewer.getString(R.string.tv_disconnected), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failedPushesTellTheUser() throws Exception {
		// The TV answers the start request with status 500. The phone then shows the execute-fail
		// toast and never opens the socket.
		mTvShare.startTagonStatus = 500;
		Activity viewer = openPhoto();
		viewer.findViewById(R.id.btn_share).performClick();
		String fail = viewer.getString(R.string.tv_execute_fail);
		assertTrue(mCompanion.serveUntil(() -> fail.equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertFalse(mTv.received.contains("socket open"));

		// a video whose codec the TV's stream cannot carry opens no player
		File clip = new File(mCamera, "old.mp4");
		// A one-second 160x120 clip in the mpeg4 codec, which the TV's stream cannot carry.
		Process process = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i",
				"testsrc=size=160x120:rate=10", "-t", "1", "-c:v", "mpeg4", clip.getAbsolutePath()).inheritIO().start();
		assertEquals(0, process.waitFor());
		add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, clip, "Camera", 1000);
		Activity videos = click(click(mGrid, R.id.contents_grid_view, 1), R.id.folder_grid_view, 0);
		GridView videoGrid = videos.findViewById(R.id.video_grid_view);
		videoGrid.performItemClick(videoGrid.getChildAt(0), 0, 0);
		String unsupported = viewer.getString(R.string.unknown_error_tv);
		assertTrue(mCompanion.serveUntil(() -> unsupported.equals(ShadowToast.getTextOfLatestToast()), 10000));
		// null means no screen of the app was started for that video.
		assertNull(mPhone.next());

		// a video that the phone's player cannot open is told, not started (it sorts first)
		File broken = HlsTest.makeVideo(new File(mCamera, "broken.mp4"), 1);
		// The shadow player throws IOException for this file's data source.
		ShadowMediaPlayer.addException(DataSource.toDataSource(broken.getAbsolutePath()), new IOException("unreadable"));
		add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, broken, "Camera", 1000);
		Activity player = playFirstVideo(mGrid);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(player.getString(R.string.unknown_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void messagesKeepTheirKeysAndTheStreamStartsAtSyncPlusStartTime() throws Exception {
		SimpleMessage message = new SimpleMessage();
		message.setPacketName("push");
		message.setContentsType("video");
		message.setContentsUrl("http://10.203.0.2:12150/v.m3u8");
		message.setTimeSync("2");
		message.setLength("6000");
		message.setStartTime("1");
		// Keys keep this order, and the unset command is written as null.
		assertEquals("{\"PN\":\"push\",\"CT\":\"video\",\"CM\":null,\"CU\":\"http://10.203.0.2:12150/v.m3u8\",\"TS\":\"2\","
				+ "\"LT\":\"6000\",\"ST\":\"1\"}", SimpleMessageProcesser.changeSimpleMessageToString(message));
		// The unknown XX key is ignored, and TS stays the string 12.5.
		SimpleMessage read = SimpleMessageProcesser.changeStringToSimpleMessage("{\"PN\":\"control\",\"CM\":\"seek\",\"TS\":\"12.5\",\"XX\":1}");
		assertEquals("control", read.getPacketName());
		assertEquals("seek", read.getCommand());
		assertEquals("12.5", read.getTimeSync());
		// Text that is not JSON reads as null.
		assertNull(SimpleMessageProcesser.changeStringToSimpleMessage("seek"));

		File clip = HlsTest.makeVideo(new File(mCamera, "clip.mp4"), 6);
		long id = add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, clip, "Camera", 6000);
		Contents contents;
		// The row is read back with the video projection that the Contents constructor expects.
		try (Cursor cursor = mPhone.application.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				Constant.VIDEO_PROJECTION, "_id = ?", new String[] { String.valueOf(id) }, null)) {
			cursor.moveToFirst();
			contents = new Contents(cursor, Constant.CONTENTS_TYPE_VIDEO);
		}
		contents.setSupportedCodeInHls(true);
		contents.setStartTime(1);
		// the companion not bound yet: nothing is pushed
		ReflectionHelpers.setStaticField(NfcApplication.class, "sNfcServiceManager", null);
		assertFalse(SimpleMessageProcesser.pushContents(mPhone.application, contents, 2));
		openSharing();
		assertTrue(mCompanion.serveUntil(WebServerService::isRunning, 20000));
		assertTrue(SimpleMessageProcesser.pushContents(mPhone.application, contents, 2));
		File playlist = new File(WebServerService.sWebServerHomeDirectory, ".share/tagon139188.m3u8");
		assertTrue(mCompanion.serveUntil(() -> read(playlist).contains("#EXT-X-ENDLIST"), 10000));
		double seconds = 0;
		for (Matcher piece = Pattern.compile("#EXTINF:([0-9.]+)").matcher(read(playlist)); piece.find();) {
			seconds += Double.parseDouble(piece.group(1));
		}
		// Example: a 6-second clip with time sync 2 and start time 1 leaves 6 - 2 - 1 = 3 seconds
		// of pieces, summed from the EXTINF durations within 0.5.
		assertEquals(6 - 2 - 1, seconds, 0.5);
	}

	private long messages() {
		// getBroadcastIntents keeps every broadcast sent so far, so this count only grows during a
		// test.
		return shadowOf(mPhone.application).getBroadcastIntents().stream()
				.filter(i -> Constant.ACTION_RECEIVCE_WEB_SOCKET_MESSAGE.equals(i.getAction())).count();
	}

	private static String read(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()));
		} catch (IOException e) {
			// A missing or unreadable file reads as empty, so polls on the playlist keep waiting
			// instead of failing.
			return "";
		}
	}

	/** Sharing opened on a photo in the viewer, its push info ticked away, the web server up. */
	private Activity openPhoto() throws Exception {
		// a.jpg is 640 wide. It is the only photo, so the first folder and first item reach it.
		add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo("a.jpg", 640), "Camera", 0);
		openSharing();
		Activity photos = click(click(mGrid, R.id.contents_grid_view, 0), R.id.folder_grid_view, 0);
		Activity viewer = click(photos, R.id.photo_grid_view, 0);
		assertTrue(viewer instanceof PhotoPlayerActivity);
		Dialog info = ShadowDialog.getLatestDialog();
		// The dialog is ticked only when it shows. After an earlier tick the viewer may open
		// without it.
		if (info.isShowing()) {
			((CheckBox) info.findViewById(R.id.checkbox)).setChecked(true);
			info.findViewById(R.id.btn_ok).performClick();
			assertFalse(info.isShowing());
		}
		assertTrue(mCompanion.serveUntil(WebServerService::isRunning, 20000));
		return viewer;
	}

	/** The first video of the videos' first folder opened in the phone's player, its surface made. */
	private Activity playFirstVideo(Activity grid) {
		GridView videoGrid = click(click(grid, R.id.contents_grid_view, 1), R.id.folder_grid_view, 0).findViewById(R.id.video_grid_view);
		videoGrid.performItemClick(videoGrid.getChildAt(0), 0, 0);
		Activity player = started();
		assertTrue(player instanceof VideoPlayerActivity);
		SurfaceView surface = player.findViewById(R.id.video_surface_view);
		// The surface's callbacks are called by hand so that the player receives surfaceCreated
		// and can start.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(surface.getHolder());
		}
		return player;
	}

	private Activity started() {
		// Waits up to 30 s for any started intent. The wait's result is not checked, so next may
		// return null.
		mCompanion.serveUntil(() -> shadowOf(mPhone.application).peekNextStartedActivity() != null, 30000);
		return mPhone.next();
	}

	/** The function screen's handle dragged up: the sharing screen. */
	private Activity openSharing() {
		View handle = mSelect.findViewById(R.id.btn_ch_down);
		// x stays at 100 while y goes from 1500 to 1250: an upward drag of 250 pixels.
		touch(handle, MotionEvent.ACTION_DOWN, 1500);
		touch(handle, MotionEvent.ACTION_MOVE, 1400);
		touch(handle, MotionEvent.ACTION_MOVE, 1250);
		touch(handle, MotionEvent.ACTION_UP, 1250);
		mGrid = mPhone.next();
		return mGrid;
	}

	/** Serves the phone until the TV has received or done an entry starting with prefix. */
	private boolean tvGot(String prefix) {
		return mCompanion.serveUntil(() -> {
			synchronized (mTv) {
				// Read under the TV object's lock, the same one the tests take when they clear the
				// list.
				return mTv.received.stream().anyMatch(entry -> entry.startsWith(prefix));
			}
		}, 30000);
	}

	/** The shown name of a grid item, with its count when it has one. */
	private String itemName(Activity activity, int gridId, int position) {
		// Serves pending work first, so the grid's items are laid out and filled in.
		mCompanion.serve();
		View item = ((GridView) activity.findViewById(gridId)).getChildAt(position);
		TextView name = item.findViewById(item.findViewById(R.id.name) != null ? R.id.name : R.id.title);
		TextView count = item.findViewById(R.id.count);
		// Example: name Camera with count 2 gives Camera 2. An empty or missing count adds
		// nothing.
		return name.getText() + (count == null || count.getText().length() == 0 ? "" : " " + count.getText());
	}

	/** The width of an item's thumbnail once loaded; the icons shown meanwhile are 48 wide. */
	private int thumbnailWidth(Activity activity, int gridId, int position) {
		ImageView image = ((GridView) activity.findViewById(gridId)).getChildAt(position).findViewById(R.id.imageview_contents);
		// The wait's result is not checked. A drawable that never loads fails the cast below.
		mCompanion.serveUntil(() -> loaded(image.getDrawable()), 10000);
		return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
	}

	private static boolean loaded(Drawable drawable) {
		// The exact BitmapDrawable class excludes subclasses, and a width other than 48 excludes
		// the placeholder icons.
		return drawable instanceof BitmapDrawable && drawable.getClass() == BitmapDrawable.class
				&& ((BitmapDrawable) drawable).getBitmap().getWidth() != 48;
	}

	private Activity click(Activity activity, int gridId, int position) {
		GridView grid = activity.findViewById(gridId);
		// The position is passed as the item id as well.
		grid.performItemClick(grid.getChildAt(position), position, position);
		return mPhone.next();
	}

	private File photo(String name, int width) throws Exception {
		File file = new File(mCamera, name);
		Process process = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i",
				"testsrc=size=" + width + "x" + (width * 3 / 4), "-frames:v", "1", file.getAbsolutePath()).inheritIO().start();
		assertEquals(0, process.waitFor());
		return file;
	}

	private long add(Uri table, File file, String bucket, long duration) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
		// Equal bucket names give equal ids, which is what groups files into one folder.
		values.put(MediaStore.MediaColumns.BUCKET_ID, String.valueOf(bucket.hashCode()));
		values.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, bucket);
		values.put(MediaStore.MediaColumns.DURATION, duration);
		// Returns the new row's id, parsed from the inserted URI.
		return ContentUris.parseId(mPhone.application.getContentResolver().insert(table, values));
	}

	private static void touch(View view, int action, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now, at x 100, with no meta state.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 100, y, 0));
	}
}
