package com.lge.tv.nfcapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.lge.tv.nfcapps.Base.BasePie;
import com.lge.tv.nfcapps.DeviceScans.DeviceScanActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.StandInTv;

@RunWith(RobolectricTestRunner.class)
public class TvPairingTest {
	private StandInTv tv;

	@After
	public void stopTv() {
		if (tv != null) tv.stop();
	}

	@Test
	public void scanListsTheTv() throws Exception {
		tv = new StandInTv("10.203.0.1");
		tv.start();
		PhoneHost host = new PhoneHost();
		host.launch();
		Activity scan = host.start(new Intent(host.application, DeviceScanActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		ListView list = scan.findViewById(R.id.device_list);
		until(() -> list.getCount() > 0);
		assertEquals(1, list.getCount());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		Activity pairing = host.next();
		System.out.println("next: " + pairing);
		assertTrue(tv.waitFor("pairing showKey", 5000));
	}

	static void until(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
