package com.example.nfc_rfid_rw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.nfc.NfcAdapter;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private static void nfc(boolean on) {
		Context context = RuntimeEnvironment.getApplication();
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(on);
	}

	private static MainActivity open() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static String log(MainActivity activity) {
		return ((TextView) activity.findViewById(R.id.resultView_MF1)).getText().toString();
	}

	@Test
	public void opensWithNfcOnAndTakesTagIntents() {
		nfc(true);
		MainActivity activity = open();
		assertTrue(activity.onCreateOptionsMenu(new RoboMenu(activity)));
		assertTrue(activity.findViewById(R.id.xunka).hasOnClickListeners());
		Intent tap = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).setPackage(activity.getPackageName());
		List<ResolveInfo> found = activity.getPackageManager().queryIntentActivities(tap, 0);
		assertEquals(MainActivity.class.getName(), found.get(0).activityInfo.name);
	}

	@Test
	public void logTellsWhenNfcIsMissing() {
		MainActivity activity = open();
		assertEquals("设备不支持NFC！", log(activity));
		assertFalse(activity.findViewById(R.id.xunka).hasOnClickListeners());
	}

	@Test
	public void logTellsWhenNfcIsOff() {
		nfc(false);
		assertEquals("请在系统设置中先启用NFC功能！", log(open()));
	}
}
