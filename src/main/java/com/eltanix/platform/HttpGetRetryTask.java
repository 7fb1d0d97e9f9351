package com.eltanix.platform;

import android.app.Activity;

import com.eltanix.common.QianyuLog;

import java.util.TimerTask;

/**
 * Runs once when its timer fires and retries a GET by building a fresh request with the same path,
 * activity and type.
 */
final class HttpGetRetryTask extends TimerTask {
	private HttpGetRequest request;
	
	HttpGetRetryTask(HttpGetRequest request) {
		this.request = request;
	}

	public final void run() {
		QianyuLog.addLog("httpGetRequest", "TryAgain ", "try to get keywordids again");
		final String path = this.request.path;
		final Activity activity =this.request.ac;
		final int requestType = this.request.opType;
		final HttpGetRequest request = new HttpGetRequest(path, activity,requestType);
		new Thread(request).start();
	}
}
