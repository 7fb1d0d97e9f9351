/*
 * Sets the shared Common.isCMWAP flag from the active network when constructed, which needs
 * Common.cm to be set first, and reads whole server responses as UTF-8 text.
 */
package com.eltanix.platform;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.eltanix.common.Common;
import com.eltanix.common.QianyuLog;
import com.eltanix.common.Response;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class NetworkProbe {
	Response response;

	public NetworkProbe() {
		// With no active network, type stays -1 and no extra info is read, so the flag ends false.
		int type = -1;
		String extra = "";
		NetworkInfo networkInfo = Common.cm.getActiveNetworkInfo();
		if (networkInfo != null) {
			type = networkInfo.getType();
			if (networkInfo.getExtraInfo() != null) {
				extra = networkInfo.getExtraInfo().toLowerCase();
			}
		}
		boolean isWifi = type == ConnectivityManager.TYPE_WIFI;
		if (!isWifi) {
			// Only a non-Wi-Fi link whose lower-cased extra info holds either marker counts.
			if (extra.indexOf("cmwap") != -1 || extra.indexOf("3gwap") != -1) {
				Common.isCMWAP = true;
			} else {
				Common.isCMWAP = false;
			}
		} else {
			Common.isCMWAP = false;
		}
		QianyuLog.addLog("HttpRequest", "Common.isCMWAP=" + Common.isCMWAP+" "+"extraInfo="+extra, "end");
	}

	protected static String readFromServer(InputStream is)
			throws IOException {
		QianyuLog.addLog("HttpRequest", "readFromServer", "begin");
		InputStreamReader reader = new InputStreamReader(is, "UTF-8");
		BufferedReader bufferedReader = new BufferedReader(reader);
		int len = 0;
		StringBuffer sbuffer = new StringBuffer();
		char[] buffer = new char[16];
		// Reads up to 16 chars at a time until end of stream; for example, 40 chars could arrive
		// as 16, 16 and 8. The full text is also logged.
		while ((len = bufferedReader.read(buffer, 0, buffer.length)) != -1) {
			sbuffer.append(buffer, 0, len);
		}
		QianyuLog.addLog("HttpRequest", "readFromServer", "end");
		QianyuLog.addLog("HttpRequest", "readFromServer",
				"finish=" + sbuffer.toString());
		return sbuffer.toString();
	}
}
