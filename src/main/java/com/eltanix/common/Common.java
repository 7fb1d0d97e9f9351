/*
 * Process-wide settings and state shared as public static fields: debug and feature flags, timing
 * and audio thresholds, state codes, user-facing error messages in Chinese, system service handles
 * and server URLs. Only the message strings are final, so any class can change the rest and every
 * later reader sees the change; nothing here is synchronized. The three URL fields stay null until
 * updateServerInfo has run.
 */
package com.eltanix.common;

import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import java.util.Hashtable;

public class Common {
	public static boolean debug=false;
	public static boolean logDebug=true;
	public static boolean streaming=true;
	public static boolean silence=true;
	public static boolean initSystem=false;
	public static boolean initKeyword=false;
	public static boolean gotKeyId=false;
	
	public static int getUserDeviceID=1;
	public static int getKeywordList=2;
	
	public static boolean isOphone=false;
	public static boolean isXiaomi=false;
	public static boolean isCMWAP=false;
	
	public static TelephonyManager tm;
	public static ConnectivityManager cm;
	
	public static int audioUploadId=0;
	public static int audioWindow;
	public static int appId;
	/**
	 * Ten seconds, in milliseconds.
	 */
	public static int timeout=10*1000;
	public static int noiseWindow=4096;
	public static int srThreshold=80;
	
	//streaming
	public static int silenceTimeout=875;
	public static boolean silenceDebug=true;
	public static long bgEnergy=-1;
	
	public static boolean showWeight=false;
	
	public static int audioSampleRate=128;
	//default file type
	public static String EXTENSION=".amr";
	public static String PREFIX="pachiravoice";
	
	/**
	 * Raw Hashtable: keys and values are untyped Objects, so readers must cast, and a null key or
	 * value throws.
	 */
	public static Hashtable keywordList=new Hashtable();
	
	public static int NONE=0;
	public static int RECORDING=1;
	public static int PROCESS=2;
	public static int SYSTEMNOTINIT=3;
	public static int RESULT=4;
	public static int DEBUG=5;		
	public static int MODIFY=6;		
	public static int RETRY=7;	
	
	public static String eltanixInfo="pachirainfo";
	public static String os;
	public static String imei="";
	
	/**
	 * Character cap for debugInfo; QianyuLog trims the oldest text once the buffer reaches this
	 * length.
	 */
	public static int maxLogSize=10000;
	public static String debugInfo="";
	public static boolean stopRecord=false;
	
	//error string
	public static final String networkTransStr="网络传输失败";
	public static final String connectionErrStr="网络连接失败";
	public static final String networkErrStr="网络失败";
	public static final String srErrStr="识别失败";
	public static final String timeoutStr="传输超时";
	public static final String recordErrStr="音频问题";
	public static final String audioBusyStr="音频问题，请稍候";
	public static final String noVoiceInputStr="没听到语音";
	public static final String systemNotInit="系统没有初始化，稍后再用";
	public static final String voiceTooLow="声音太小 或 离手机麦克太远";


	public static boolean returnNoVoice=false;

	public static String serverIp;
	public static String serverUrl;
	public static String uploadUrl;
	public static String restURL;
	
	/**
	 * Sets serverIp and then derives the URLs in dependency order: serverUrl first, which is the
	 * http scheme, the host and /QianYuSrv/, because uploadUrl appends uploader? to it and restURL
	 * appends rest/. The host is concatenated unchecked, so a null argument puts the text null
	 * inside each URL.
	 */
	public static void updateServerInfo(String serverIp){
		Common.serverIp=serverIp;
		serverUrl="http://"+Common.serverIp+"/QianYuSrv/";
	    uploadUrl=serverUrl+"uploader?";
	    Common.restURL=Common.serverUrl+"rest/";
	    
	}

	public static String detectSilence="getvoiceend/reqid/";

	public static String userDeviceId="-1";
	public static String userDeviceIdStr="userDeviceId";
	public static String keyXmlFileStr="keyXmlFile.xml";

	
}
