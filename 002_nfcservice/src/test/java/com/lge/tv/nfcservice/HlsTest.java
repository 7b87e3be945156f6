/*
 * Exercises the service's HLS streaming under Robolectric. Each test installs NfcService in a
 * ServiceHost and takes the manager singleton, and tests that need the web server start it and
 * keep serving until it reports running. The stream test makes a clip with ffmpeg and runs
 * startHls on its own thread, which it expects to end once stopHls is called. It then reads the
 * manager's remove index to see piece production pause and resume as pieces are requested over
 * HTTP on the loopback address. tearDown always stops HLS and the web server, so no server
 * outlives its test.
 */
package com.lge.tv.nfcservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ContentValues;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.EditText;

import com.lge.tv.nfcservice.activity.TestActivity;
import com.lge.tv.nfcservice.hls.manager.HttpLiveStreamingManager;
import com.lge.tv.nfcservice.webserver.WebServerService;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HlsTest {
	private Application mApplication;
	private ServiceHost mHost;
	private INfcServiceManager mManager;
	private File mShare;

	@Before
	public void setUp() throws Exception {
		mApplication = RuntimeEnvironment.getApplication();
		mHost = new ServiceHost(mApplication);
		mHost.install(CompanionServiceTest.ACTION, NfcService.class);
		mManager = NfcServiceManagerImpl.getInstance(mApplication);
		// The playlist and pieces are expected in this directory; the activity test waits for the
		// playlist to appear here.
		mShare = new File(WebServerService.sWebServerHomeDirectory, ".share");
	}

	@After
	public void tearDown() throws Exception {
		mManager.stopHls();
		mManager.stopWebServer();
		// A service stops only when ServiceHost delivers the stop, so tearDown serves for up to 10
		// s until the server reports it is down.
		mHost.serveUntil(() -> !WebServerService.isRunning(), 10000);
	}

	@Test
	public void streamsAVideoAndTheWatcherHoldsProductionForTheTv() throws Exception {
		startServer();
		String video = makeVideo(new File(mApplication.getCacheDir(), "clip.mp4"), 14).getAbsolutePath();
		// 0 is the answer expected for a supported clip; the 14 s clip must report 14000 ms, give
		// or take 300.
		assertEquals(0, mManager.checkSupportedCodecInHls(video));
		assertEquals(14000, mManager.getDuration(video), 300);
		assertEquals(0, mManager.getStartTime(video));

		String dir = mShare.getAbsolutePath() + "/";
		mManager.prepareHls();
		// prepareHls alone leaves isPrepareHls false; it is expected to turn true only once the
		// thread below is inside startHls.
		assertFalse(mManager.isPrepareHls());
		Thread stream = new Thread(() -> {
			try {
				// As in assertRefused, the numbers are startTime 0, listMaxNumber 3 and duration
				// 1.
				mManager.startHls(video, "http://127.0.0.1:12150", "tagon139188", dir, 0, 3, 1);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		stream.start();
		// isPrepared counts a call that throws as not yet prepared, so an early failure only
		// delays the wait and does not break it.
		assertTrue(mHost.serveUntil(() -> isPrepared(), 15000));
		assertTrue(mManager.isRunningHls());
		try {
			// While one stream runs, a second start must throw IllegalStateException.
			mManager.startHls(video, "http://127.0.0.1:12150", "tagon139188", dir, 0, 3, 1);
			fail("a second stream started");
		} catch (IllegalStateException expected) {
		}
		String playlist = new String(CompanionServiceTest.get(dir + "tagon139188.m3u8"));
		assertTrue(playlist, playlist.contains("http://127.0.0.1:12150" + dir + "tagon139188-0.ts"));

		// no piece asked for once the list slides: production pauses
		HttpLiveStreamingManager hls = HttpLiveStreamingManager.getInstance(mApplication);
		// Two samples 2.5 s apart that are equal show that no piece was removed between them.
		assertTrue(mHost.serveUntil(() -> hls.JNIGetRemoveFileIndex() >= 0, 10000));
		Thread.sleep(2500);
		int removed = hls.JNIGetRemoveFileIndex();
		Thread.sleep(2500);
		assertEquals(removed, hls.JNIGetRemoveFileIndex());

		// the TV asks for a piece 2 or more ahead of the removed one: production resumes
		CompanionServiceTest.get(dir + "tagon139188-" + (removed + 3) + ".ts");
		assertTrue(mHost.serveUntil(() -> hls.JNIGetRemoveFileIndex() > removed, 6000));

		// stopHls is expected to return 0, and the stream thread must then end within 5 s.
		assertEquals(0, mManager.stopHls());
		stream.join(5000);
		assertFalse(stream.isAlive());
		assertFalse(mManager.isRunningHls());
	}

	@Test
	public void startRefusesMissingOrNegativeArguments() throws Exception {
		// Each row blanks one of the four string arguments in turn.
		String[][] missing = { { "", "u", "p", "c" }, { "s", "", "p", "c" }, { "s", "u", "", "c" }, { "s", "u", "p", "" } };
		for (String[] args : missing) {
			assertRefused(args, 0, 3, 10);
		}
		// A blank argument together with a negative start time must still be refused.
		assertRefused(missing[0].clone(), -1, 3, 10);
		String[] given = { "s", "u", "p", "c" };
		assertRefused(given, -1, 3, 10);
		assertRefused(given, 0, -1, 10);
		assertRefused(given, 0, 3, -1);
		// None of the refused calls may leave a stream running.
		assertFalse(mManager.isRunningHls());
	}

	@Test
	public void watcherReadsThePieceIndexFromTheLastRequestedPath() throws Exception {
		startServer();
		HttpLiveStreamingManager.WatcherStreamingFileThread watcher = new HttpLiveStreamingManager.WatcherStreamingFileThread(
				HttpLiveStreamingManager.getInstance(mApplication));
		request("/a/tagon139188-12.ts");
		// The index is the number after the last dash in a .ts path, so "/a/tagon139188-12.ts"
		// gives 12.
		assertEquals(12, watcher.getCurrentfStreamingFileIndex());
		request("/a/tagon139188.m3u8");
		// A playlist path has no piece number, and "-x" is not a number; both give -1.
		assertEquals(-1, watcher.getCurrentfStreamingFileIndex());
		request("/a/tagon-x.ts");
		assertEquals(-1, watcher.getCurrentfStreamingFileIndex());
	}

	@Test
	public void testActivityStreamsTheFirstVideoNamedAsTypedAndDrivesIt() throws Exception {
		// The activity's MediaStore queries then reach the in-memory tables, which start empty.
		MediaStoreHost.install();
		File video = makeVideo(new File(mApplication.getCacheDir(), "holiday.mp4"), 20);
		ContentValues values = new ContentValues();
		values.put(MediaStore.Video.Media.DISPLAY_NAME, "holiday.mp4");
		values.put(MediaStore.Video.Media.DATA, video.getAbsolutePath());
		values.put(MediaStore.Video.Media.DURATION, 20000);
		ContentValues other = new ContentValues(values);
		other.put(MediaStore.Video.Media.DISPLAY_NAME, "birthday.mp4");
		other.put(MediaStore.Video.Media.DATA, "/none/birthday.mp4");
		// birthday goes in first with a path that does not exist, so a search that took the first
		// row without matching "holi" would fail to stream.
		mApplication.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, other);
		mApplication.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

		TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
		// Here the activity starts the web server itself.
		assertTrue(mHost.serveUntil(WebServerService::isRunning, 20000));
		((EditText) activity.findViewById(R.id.edittext_filename)).setText("holi");
		activity.findViewById(R.id.button_start).performClick();
		assertTrue(mHost.serveUntil(() -> new File(mShare, "tagon139188.m3u8").exists(), 15000));
		assertTrue(mManager.isRunningHls());

		Button toggle = activity.findViewById(R.id.button_toggle);
		toggle.performClick();
		// A click while streaming switches to paused and labels the button "resume"; a second
		// click switches back.
		assertEquals("resume", toggle.getText().toString());
		toggle.performClick();
		assertEquals("pause", toggle.getText().toString());
		activity.findViewById(R.id.button_stop).performClick();
		// isRunning counts a call that throws as still running, so the wait ends only on a real
		// false.
		assertTrue(mHost.serveUntil(() -> !isRunning(), 5000));
	}

	private void assertRefused(String[] args, int startTime, int listMaxNumber, int duration) throws Exception {
		try {
			mManager.startHls(args[0], args[1], args[2], args[3], startTime, listMaxNumber, duration);
			fail("started with " + String.join(",", args) + " " + startTime + " " + listMaxNumber + " " + duration);
		} catch (IllegalArgumentException expected) {
		}
	}

	private void startServer() throws Exception {
		mManager.startWebServer();
		assertTrue(mHost.serveUntil(WebServerService::isRunning, 20000));
	}

	private boolean isPrepared() {
		try {
			return mManager.isPrepareHls();
		} catch (Exception e) {
			return false;
		}
	}

	private boolean isRunning() {
		try {
			return mManager.isRunningHls();
		} catch (Exception e) {
			return true;
		}
	}

	/**
	 * HttpURLConnection throws FileNotFoundException for a missing file; the request still reached
	 * the server, and that is all the watcher needs.
	 */
	private static void request(String path) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:12150" + path).openConnection();
		try {
			connection.getInputStream().close();
		} catch (FileNotFoundException notThere) {
		}
	}

	public static File makeVideo(File file, int seconds) throws Exception {
		file.getParentFile().mkdirs();
		// Needs ffmpeg on the PATH: a 160x120 test pattern at 10 frames a second with a sine tone,
		// H.264 with a keyframe every 10 frames (each second) and AAC audio; -y overwrites an
		// earlier clip.
		Process process = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i",
				"testsrc=size=160x120:rate=10", "-f", "lavfi", "-i", "sine", "-t", String.valueOf(seconds),
				"-c:v", "libx264", "-g", "10", "-c:a", "aac", file.getAbsolutePath()).inheritIO().start();
		// A non-zero ffmpeg exit fails the test, not just the clip.
		assertEquals(0, process.waitFor());
		return file;
	}
}
