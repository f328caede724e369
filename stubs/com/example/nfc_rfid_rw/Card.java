/*
 * Stand-in for a MIFARE Classic 1K card and for the phone's NFC service, which hands the card to
 * the app. The app keeps calling the framework's real MifareClassic; this class answers the
 * commands that MifareClassic sends (authenticate with key A, read and write a block) from the
 * card's own memory: 16 sectors of 4 blocks of 16 bytes, each sector's last block its trailer.
 * Block 0, the UID's manufacturer block, is read-only, as on a real card.
 */
package com.example.nfc_rfid_rw;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.INfcTag;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.NfcA;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.util.Arrays;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

public class Card extends INfcTag.Default {
	private static final byte[] NEW_TRAILER = {-1, -1, -1, -1, -1, -1, -1, 0x07, (byte) 0x80, 0x69, -1, -1, -1, -1, -1, -1};

	final byte[] uid;
	final byte[][] blocks = new byte[64][];
	/** The sector that the last authentication opened, or -1. */
	private int sector = -1;

	public Card(byte... uid) {
		this.uid = uid;
		for (int i = 0; i < blocks.length; i++) {
			blocks[i] = i % 4 == 3 ? NEW_TRAILER.clone() : new byte[16];
		}
		System.arraycopy(uid, 0, blocks[0], 0, uid.length);
	}

	/** Gives the app an NFC adapter, switched on or off, as a phone with NFC hardware does. */
	public static void nfc(boolean on) {
		Context context = RuntimeEnvironment.getApplication();
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(on);
	}

	/** The intent that the NFC service sends when this card is held to the phone. */
	public Intent tap() {
		Bundle nfcA = new Bundle();
		nfcA.putShort(NfcA.EXTRA_SAK, (short) 0x08);
		nfcA.putByteArray(NfcA.EXTRA_ATQA, new byte[] {0x04, 0x00});
		Tag tag = new Tag(uid, new int[] {TagTechnology.NFC_A, TagTechnology.MIFARE_CLASSIC},
				new Bundle[] {nfcA, new Bundle()}, 1, 0, this);
		// Robolectric's connect() and close() only set a flag, so the Tag would never count as
		// connected and MifareClassic would refuse every command: mark it connected once, here.
		tag.setConnectedTechnology(TagTechnology.MIFARE_CLASSIC);
		return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED)
				.putExtra(NfcAdapter.EXTRA_TAG, tag).putExtra(NfcAdapter.EXTRA_ID, uid);
	}

	@Override
	public boolean isTagUpToDate(long cookie) {
		return true;
	}

	@Override
	public TransceiveResult transceive(int handle, byte[] data, boolean raw) {
		int block = data[1] & 0xFF;
		byte[] answer = null;
		if (data[0] == 0x60) {
			boolean keyA = Arrays.equals(Arrays.copyOfRange(data, 6, 12), Arrays.copyOf(blocks[block | 3], 6));
			sector = keyA ? block / 4 : -1;
			answer = keyA ? new byte[0] : null;
		} else if (block / 4 == sector && data[0] == 0x30) {
			answer = blocks[block].clone();
		} else if (block / 4 == sector && data[0] == (byte) 0xA0 && block > 0) {
			blocks[block] = Arrays.copyOfRange(data, 2, 18);
			answer = new byte[0];
		}
		return answer == null ? new TransceiveResult(TransceiveResult.RESULT_FAILURE, null)
				: new TransceiveResult(TransceiveResult.RESULT_SUCCESS, answer);
	}
}
