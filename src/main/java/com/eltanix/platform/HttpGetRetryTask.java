/*
 * When fired, it logs a retry and runs a new HttpGetRequest on a new thread, using the earlier
 * request's path, ac and opType.
 */
package com.eltanix.platform;

import com.eltanix.common.QianyuLog;

import java.util.TimerTask;

final class HttpGetRetryTask extends TimerTask {
	private HttpGetRequest request;
	
	HttpGetRetryTask(HttpGetRequest request) {
		this.request = request;
	}

	public final void run() {
		QianyuLog.addLog("httpGetRequest", "TryAgain ", "try to get keywordids again");
		new Thread(new HttpGetRequest(request.path, request.ac, request.opType)).start();
	}
}
