/*
 * Launches the app as the launcher does, follows each activity it starts in turn until none is
 * left, and prints the last screen's class and every visible text in its view tree.
 */
package com.lge.tv.nfcapps;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: the phone app launched as the launcher does; prints the screen shown and its texts.
 */
@RunWith(RobolectricTestRunner.class)
public class StartPhoneApp {
	@Test
	public void start() {
		PhoneHost host = new PhoneHost();
		Activity screen = host.launch();
		Activity next;
		while ((next = host.next()) != null) {
			screen = next;
		}
		System.out.println("screen: " + screen.getClass().getName());
		for (String text : TvScreens.texts(screen.getWindow().getDecorView())) {
			System.out.println("  " + text);
		}
	}
}
