package com.lge.tv.nfcapps;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
		print(screen.getWindow().getDecorView());
	}

	private static void print(View view) {
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
