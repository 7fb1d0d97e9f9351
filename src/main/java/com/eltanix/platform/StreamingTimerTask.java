/*
 * When the timer fires, asks the given StreamingAudio to stop, passing Common.streaming.
 */
package com.eltanix.platform;

import com.eltanix.common.Common;

import java.util.TimerTask;

final class StreamingTimerTask extends TimerTask {
    StreamingTimerTask(StreamingAudio audio) {
        this.audio = audio;
    }
	
	private StreamingAudio audio;
	
	public final void run() {
		audio.onStopRequested(Common.streaming);
	}
	
}
