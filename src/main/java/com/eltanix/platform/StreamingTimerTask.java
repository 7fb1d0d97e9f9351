package com.eltanix.platform;

import com.eltanix.common.Common;

import java.util.TimerTask;

final class StreamingTimerTask extends TimerTask {
    StreamingTimerTask(StreamingAudio mp) {
        super();
        audio = mp;
    }
	
	private StreamingAudio audio = null;
	
	/**
	 * Runs on the Timer's thread and passes the current Common.streaming value.
	 */
	public final void run() {
		audio.onStopRequested(Common.streaming);
	}
	
}
