/*
 * Tests MainActivity under Robolectric by typing into its fields, clicking its buttons and reading
 * back the log TextView, while Card sets the NFC adapter state and builds the tag intent. open
 * must run first in each test: it stores the controller in phone, which later newIntent calls
 * need, and the activity in screen, which type, press and log all read. press returns the whole
 * log, so expected strings include earlier output unless the log was cleared. The last test calls
 * the static hex parser directly.
 */
package com.example.nfc_rfid_rw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.nfc.NfcAdapter;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * How an all-zero 16-byte block appears in the log: "0x", 32 zero digits and a newline.
	 */
	private static final String ZEROS = "0x" + "00".repeat(16) + "\n";

	/**
	 * JUnit makes a new instance per test, so every test starts with a fresh card: blank data
	 * blocks and default trailers.
	 */
	private final Card card = new Card((byte) 0x01, (byte) 0x02, (byte) 0x03, (byte) 0x04);
	private ActivityController<MainActivity> phone;
	private MainActivity screen;

	/**
	 * setup() drives the activity through create, start and resume; a null intent opens it as the
	 * launcher does, and a tap intent opens it as if the card started the app.
	 */
	private MainActivity open(Intent intent) {
		phone = Robolectric.buildActivity(MainActivity.class, intent).setup();
		return screen = phone.get();
	}

	/** NFC on, the app opened by the card held to the phone, key A typed. */
	private void openWithCard() {
		Card.nfc(true);
		open(card.tap());
		// Twelve F digits match key A in the card's default trailers.
		type(R.id.mima, "FFFFFFFFFFFF");
	}

	private void type(int field, String text) {
		((EditText) screen.findViewById(field)).setText(text);
	}

	private String press(int button) {
		screen.findViewById(button).performClick();
		return log();
	}

	private String log() {
		return ((TextView) screen.findViewById(R.id.resultView_MF1)).getText().toString();
	}

	@Test
	public void opensWithNfcOnAndTakesTagIntents() {
		Card.nfc(true);
		open(null);
		assertTrue(screen.onCreateOptionsMenu(new RoboMenu(screen)));
		assertTrue(screen.findViewById(R.id.xunka).hasOnClickListeners());
		Intent tap = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).setPackage(screen.getPackageName());
		List<ResolveInfo> found = screen.getPackageManager().queryIntentActivities(tap, 0);
		// Only the first resolved activity is checked.
		assertEquals(MainActivity.class.getName(), found.get(0).activityInfo.name);
	}

	@Test
	public void logTellsWhenNfcIsMissing() {
		open(null);
		assertEquals("设备不支持NFC！", log());
		// With no adapter the button gets no listener at all.
		assertFalse(screen.findViewById(R.id.xunka).hasOnClickListeners());
	}

	@Test
	public void logTellsWhenNfcIsOff() {
		Card.nfc(false);
		open(null);
		assertEquals("请在系统设置中先启用NFC功能！", log());
	}

	@Test
	public void uidIsTheLastCardTapped() {
		Card.nfc(true);
		open(null);
		assertEquals("Please send the card to identify areas!", press(R.id.xunka));
		// newIntent hands the tag to the already running screen; each press appends, so the second
		// UID follows the first.
		phone.newIntent(card.tap());
		assertEquals("<UID> : 0x01020304\n", press(R.id.xunka));
		phone.newIntent(new Card((byte) 0xA1, (byte) 0xB2, (byte) 0xC3, (byte) 0xD4).tap());
		assertEquals("<UID> : 0x01020304\n<UID> : 0xa1b2c3d4\n", press(R.id.xunka));
	}

	@Test
	public void writtenBlockReadsBackPaddedOrCut() {
		openWithCard();
		type(R.id.kuaihao, "4");
		type(R.id.inputdata, "hello");
		press(R.id.xieru);
		type(R.id.kuaihao, "5");
		type(R.id.inputdata, "abcdefghijklmnopqrs");
		press(R.id.xieru);
		press(R.id.duqu);
		type(R.id.kuaihao, "4");
		// Block 5 was read before the field changed back to 4. "hello" is padded with 11 zero
		// bytes to 16; the 19 letters are cut to the first 16, a to p.
		assertEquals("write data by ADDRESS: 4 success!\nwrite data by ADDRESS: 5 success!\n"
				+ "<DATA> 5 :\n0x6162636465666768696a6b6c6d6e6f70\n"
				+ "<DATA> 4 :\n0x68656c6c6f" + "00".repeat(11) + "\n", press(R.id.duqu));
	}

	@Test
	public void emptyBlockFieldIsRefused() {
		openWithCard();
		press(R.id.duqu);
		// The read and write refusals differ only in the capital A.
		assertEquals("address must be not null!!\nAddress must be not null!!\n", press(R.id.xieru));
	}

	@Test
	public void writtenSectorReadsBackAndKeepsItsTrailer() {
		openWithCard();
		type(R.id.start, "1");
		type(R.id.writemoredata, "abcdefghijklmnopqrst");
		press(R.id.writemore);
		// Start 1 means sector 1, data blocks 4 to 6: 20 bytes fill block 4 and put "qrst" at the
		// head of block 5, with block 6 left zero.
		assertEquals("<DATA> 4 :\n0x6162636465666768696a6b6c6d6e6f70\n"
				+ "<DATA> 5 :\n0x71727374" + "00".repeat(12) + "\n<DATA> 6 :\n" + ZEROS, press(R.id.readmore));
		type(R.id.kuaihao, "7");
		assertTrue(press(R.id.duqu).endsWith("<DATA> 7 :\n0xffffffffffffff078069ffffffffffff\n"));
	}

	@Test
	public void changedKeyReplacesTheOldOne() {
		openWithCard();
		type(R.id.start, "1");
		// The new-key field is still empty here.
		assertEquals("Key must be 12 hex digits!!\n", press(R.id.changekey));
		press(R.id.qingping);
		type(R.id.newkey, "A0A1A2A3A4A5");
		assertEquals("change sector key by ADDRESS: 4 success!\n", press(R.id.changekey));
		type(R.id.writemoredata, "old key");
		// The failure message carries no newline.
		assertTrue(press(R.id.writemore).endsWith("Please check you password"));
		type(R.id.mima, "A0A1A2A3A4A5");
		assertTrue(press(R.id.readmore).endsWith("password<DATA> 4 :\n" + ZEROS + "<DATA> 5 :\n" + ZEROS + "<DATA> 6 :\n" + ZEROS));
		// 24 digits are accepted; the reads below show only the first 12 become the key.
		type(R.id.newkey, "B0B1B2B3B4B5" + "00".repeat(12));
		assertTrue(press(R.id.changekey).endsWith("change sector key by ADDRESS: 4 success!\n"));
		type(R.id.mima, "B0B1B2B3B4B5");
		assertTrue(press(R.id.readmore).endsWith("<DATA> 6 :\n" + ZEROS));
	}

	@Test
	public void missingOrShortKeyIsRefused() {
		openWithCard();
		type(R.id.kuaihao, "4");
		type(R.id.start, "1");
		type(R.id.newkey, "A0A1A2A3A4A5");
		type(R.id.mima, "");
		press(R.id.duqu);
		press(R.id.xieru);
		press(R.id.readmore);
		type(R.id.mima, "FFFF");
		press(R.id.writemore);
		// Five refusals: three with an empty key, then writemore and changekey with the four-digit
		// key.
		assertEquals("Key must be 12 hex digits!!\n".repeat(5), press(R.id.changekey));
	}

	@Test
	public void wrongKeyIsReportedAndLeavesTheBlock() {
		openWithCard();
		type(R.id.kuaihao, "4");
		type(R.id.inputdata, "kept");
		press(R.id.xieru);
		type(R.id.mima, "000000000000");
		type(R.id.inputdata, "lost");
		press(R.id.xieru);
		press(R.id.duqu);
		type(R.id.start, "1");
		// The failed write, read and sector read each add one message.
		assertEquals("write data by ADDRESS: 4 success!\n" + "Please check you password".repeat(3), press(R.id.readmore));
		type(R.id.mima, "FFFFFFFFFFFF");
		// The failed write left "kept" in block 4.
		assertTrue(press(R.id.duqu).endsWith("<DATA> 4 :\n0x6b657074" + "00".repeat(12) + "\n"));
	}

	@Test
	public void clearEmptiesTheLog() {
		openWithCard();
		press(R.id.xunka);
		assertEquals("", press(R.id.qingping));
		assertEquals("<UID> : 0x01020304\n", press(R.id.xunka));
	}

	@Test
	public void stringToBytesReadsHexPairs() {
		assertArrayEquals(new byte[] {(byte) 0xA0, (byte) 0xFF}, MainActivity.stringToBytes("a0ff"));
		assertArrayEquals(new byte[] {(byte) 0xAB}, MainActivity.stringToBytes("ABC"));
		// Odd length drops the last digit, case is ignored, and empty input gives null.
		assertNull(MainActivity.stringToBytes(""));
	}
}
