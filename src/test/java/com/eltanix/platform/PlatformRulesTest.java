/*
 * Checks two static rules under Robolectric: the keyword-list lookup by comma-separated context
 * ids, and how NetworkProbe sets Common.isCMWAP from the active network.
 */
package com.eltanix.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.eltanix.common.Common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class PlatformRulesTest {

	@Test
	public void keywordListTriesTheExactKeyThenShorterTails() {
		// The list is static, so entries left by earlier tests are cleared.
		Common.keywordList.clear();
		QianyuSystem.setKeywordList("141", "11");
		QianyuSystem.setKeywordList("142,143", "23");
		QianyuSystem.setKeywordList("", "10");
		assertEquals("11", QianyuSystem.getKeywordList("141"));
		assertEquals("23", QianyuSystem.getKeywordList("141,142,143"));
		assertEquals("10", QianyuSystem.getKeywordList("199"));
		// A list is set for the empty key, yet "198,199" gives null. Each case here fits a lookup
		// of the key and then of the key without its first id, as "141,142,143" falling to
		// "142,143" shows.
		assertNull(QianyuSystem.getKeywordList("198,199"));
		assertNull(QianyuSystem.getKeywordList(null));
	}

	@Test
	public void probeSetsCmwapForWapExtraInfoOffWifi() {
		Common.cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(wifi).setExtraInfo("cmwap");
		shadowOf(Common.cm).setActiveNetworkInfo(mobile);
		shadowOf(mobile).setExtraInfo("CMWAP");
		// The probe reads the active network when it is constructed, so each new one updates the
		// flag.
		new NetworkProbe();
		assertTrue(Common.isCMWAP);
		shadowOf(mobile).setExtraInfo("cmnet");
		new NetworkProbe();
		assertFalse(Common.isCMWAP);
		shadowOf(mobile).setExtraInfo("3gwap");
		new NetworkProbe();
		assertTrue(Common.isCMWAP);
		// Wi-Fi clears the flag even though its extra info is "cmwap".
		shadowOf(Common.cm).setActiveNetworkInfo(wifi);
		new NetworkProbe();
		assertFalse(Common.isCMWAP);
	}
}
