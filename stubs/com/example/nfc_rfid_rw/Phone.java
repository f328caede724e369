/*
 * The start, a stand-in for the phone: runs MainActivity under Robolectric as a person uses it,
 * with NFC present and on and the stand-in Card. The words of -Dpresses are done in order: the app
 * is opened from the launcher, or by the card's intent when the first word is "tap" (the card held
 * to the phone while the app is closed); after that "tap" holds the card to the open screen,
 * "ID=TEXT" types TEXT into the field with that id, and a bare "ID" presses that button, after
 * which the log view's text is printed.
 *   mvn -q test -Dtest=Phone -Dpresses="tap mima=FFFFFFFFFFFF kuaihao=4 inputdata=hello xieru duqu"
 */
package com.example.nfc_rfid_rw;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Phone {

	@Test
	public void run() {
		String[] words = System.getProperty("presses", "").trim().split("\\s+");
		Card card = new Card((byte) 0x12, (byte) 0x34, (byte) 0x56, (byte) 0x78);
		Card.nfc(true);
		boolean tapped = words[0].equals("tap");
		ActivityController<MainActivity> phone =
				Robolectric.buildActivity(MainActivity.class, tapped ? card.tap() : null).setup();
		MainActivity screen = phone.get();
		for (int i = tapped ? 1 : 0; i < words.length; i++) {
			String[] press = words[i].split("=", 2);
			View view = screen.findViewById(screen.getResources().getIdentifier(press[0], "id", screen.getPackageName()));
			if (words[i].equals("tap")) {
				phone.newIntent(card.tap());
			} else if (press.length == 2) {
				((EditText) view).setText(press[1]);
			} else if (view != null) {
				view.performClick();
				System.out.println("[" + words[i] + "]\n" + ((TextView) screen.findViewById(R.id.resultView_MF1)).getText());
			}
		}
	}
}
