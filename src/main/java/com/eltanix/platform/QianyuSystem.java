/*
 * Sets up shared state in Common and handles keyword id lists cached per app and per server. The
 * constructor stores settings. initSystem runs its body once: it gets system services, parses
 * cached keyword XML from external storage or else asks the server for keyword ids, and asks for a
 * device id when none is saved. saveXml writes that cache file, and the two static keyword methods
 * store and look up id lists in Common.keywordList.
 */
package com.eltanix.platform;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.eltanix.common.Common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

public class QianyuSystem {
	
	private Activity activity;
	
	public QianyuSystem(int appId,String server,Activity activity,int timeout,int srThreshold,int silenceTimeout){
		Common.appId = appId;
		Common.updateServerInfo(server);
		this.activity = activity;
		Common.timeout = timeout;
		Common.srThreshold = srThreshold;
		Common.silenceTimeout = silenceTimeout;
		// For example, a release string of 9 gives android9.
		Common.os = "android"+ Build.VERSION.RELEASE;
	}
	
	public static void  setKeywordList(String context, String keywordIds){
		Common.keywordList.put(context, keywordIds);
		Common.initKeyword = true;
	}
	
	public static void saveXml(Context context,String xml){
		if (!Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
			Toast.makeText(context, "\u8bf7\u68c0\u67e5SDcard\uff01", Toast.LENGTH_SHORT).show();
			return;
		}
		File destDir = new File(Environment.getExternalStorageDirectory() + "/Qianyu/");
		if (!destDir.exists()) {
			destDir.mkdir();
		}
		String serverIp = Common.serverIp.replace(":", ".");
		File destFile = new File(destDir, Common.keyXmlFileStr + "_" + Common.appId + "_"+ serverIp);
		// An existing cache file is never overwritten.
		if (!destFile.exists()) {
			FileOutputStream outputStream = null;
			try {
				outputStream = new FileOutputStream(destFile);
				PrintStream printStream = new PrintStream(outputStream);
				printStream.print(xml);
				printStream.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * An exact match wins; otherwise ever shorter tails are tried. So a,b,c checks a,b,c, then
	 * b,c, then c, and returns the first hit or null.
	 */
	public static String getKeywordList(String keyword){
		if(keyword == null){
			return null;
		} else {
			String result = null;
			if((result = (String) Common.keywordList.get(keyword)) != null){
				return result;
			} else {
				String[] ids = keyword.split(",");
				// A keyword with no comma falls back to the entry for the empty key, and the loop
				// below does not run.
				if(ids.length<2){
					result = (String) Common.keywordList.get("");
				}
				// try ever shorter tails of the id list, dropping leading ids one by one
				for (int i = 1; i < ids.length; i++) {
					String tmp = ids[i];
					for (int j = i+1; j < ids.length; j++) {
						tmp += ","+ids[j];
					}
					if((result = (String) Common.keywordList.get(tmp)) != null){
						return result;
					} 
				}
				return result;
			}
		}
	}

	public void initSystem() {
		// The flag lives in Common, so setup runs once even across QianyuSystem instances.
		if(Common.initSystem){
			return;
		}
		Common.initSystem = true;

		Common.tm = (TelephonyManager) activity
				.getSystemService(Context.TELEPHONY_SERVICE);
		Common.cm = (ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
			String sDCardDir = Environment.getExternalStorageDirectory() + "/Qianyu/";
			String serverIp = Common.serverIp.replace(":", ".");
			File sdFile = new File(sDCardDir, Common.keyXmlFileStr+"_"+Common.appId+"_"+serverIp);
			// With a cache file, contexts are parsed locally and initKeyword is set, so no keyword
			// request is sent.
			if (sdFile.exists()) {
				FileInputStream inputStream = null;
				try {
					inputStream = new FileInputStream(sdFile);
					// the buffer holds the whole file, so one read gives the parser all of it
					byte[] buffer = new byte[(int) sdFile.length()];
					StringBuilder builder = new StringBuilder();
					if(inputStream.read(buffer)>0){
						builder.append(new String(buffer));
						
					}
					ContextXmlParser.parseContexts(activity, builder.toString());
					Common.initKeyword = true;
					inputStream.close();
					
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				Common.initKeyword = false;
			}
		} else {
			Toast.makeText(activity, "\u8bf7\u68c0\u67e5SD\u5361\uff01", Toast.LENGTH_SHORT).show();
			Common.initKeyword = false;
		}
		
		// Keyword ids are fetched in the background only when no cached XML was parsed.
		if(!Common.initKeyword){
			final String path = "keyword/getallids/aid/"+ Common.appId+ "/";
			final HttpGetRequest request = new HttpGetRequest(path, activity,Common.getKeywordList);
			new Thread(request).start();
		}
		
		SharedPreferences sharedPreferences = activity.getSharedPreferences(
				Common.eltanixInfo, Context.MODE_PRIVATE);
		// -1 means there is no saved device id, which triggers the login request below.
		Common.userDeviceId = sharedPreferences.getString(
				Common.userDeviceIdStr, "-1");
		if (Common.tm != null) {
			Common.imei = Common.tm.getDeviceId();
		}
		// A null IMEI becomes empty, so the request uses - in the IMEI segment.
		if (Common.imei == null) {
			Common.imei = "";
		}
		if (Common.userDeviceId.equals("-1")) {
			String path;
			if (Common.imei.equals("")) {
				path = "people/login/getid/imei/-/phone/-/user/-/vendor/-/";
			} else {
				path = "people/login/getid/imei/" + Common.imei + "/"
						+ "phone/-/user/-/vendor/-/";
			}
			final HttpGetRequest httpGet = new HttpGetRequest(path, activity,
					Common.getUserDeviceID);
			new Thread(httpGet).start();
		}
	}
}
