/*
 * Captures 16-bit mono microphone audio at 8000 Hz for the streaming and silence modes and adds it
 * to the owner's audio queue. Each read is turned into samples for voice activity detection.
 * Silent reads before speech only refill a rolling background buffer, which is queued ahead of the
 * first non-silent read. A one-shot timer armed with Common.timeout runs alongside, and the
 * owner's recording and cancelled flags end capture. Each way out cancels the timer, releases the
 * recorder and marks the queue finished.
 */
package com.eltanix.platform;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;

import com.eltanix.common.Common;
import com.eltanix.common.QianyuLog;
import com.eltanix.media.VADMain;
import com.eltanix.media.VADResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Timer;

final class RecordThread extends Thread {
	private StreamingAudio owner;
	
	RecordThread(final StreamingAudio streamingaudio) {
		this.owner = streamingaudio;
	}
	
	public final void run() {
		setName("record");
		VADMain vadMain = new VADMain();
		Common.bgEnergy = -1;
		// The urgent audio priority helps reads keep up and avoid overruns.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		// bufferSize is set by the StreamingAudio constructor and is at least Common.noiseWindow;
		// the recorder's own buffer is twice that size.
		byte[] buffData = new byte[this.owner.bufferSize];
		this.owner.timer = new Timer();
		StreamingTimerTask timerTask = new StreamingTimerTask(this.owner);
		// The timeout task fires once, Common.timeout milliseconds after this point.
		this.owner.timer.schedule(timerTask,Common.timeout);
		FileOutputStream fos = null;
		this.owner.hasError = false;
		boolean speechStarted = false;
		if (Common.debug) {
			try {
				File sampleDir = Environment.getExternalStorageDirectory();
				File tempFile = File.createTempFile(Common.PREFIX
						+ "_streaming", ".pcm", sampleDir);
				fos = new FileOutputStream(tempFile);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {			
			this.owner.audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
			8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
			AudioFormat.ENCODING_PCM_16BIT, this.owner.bufferSize * 2);
			// A recorder that is not yet initialized gets two more checks, 100 ms apart, before
			// the session is abandoned.
			if (this.owner.audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
				int i = 0; 
				while(true){
					Thread.sleep(100);
					if(this.owner.audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
						break;
					}
					i++;
					if(i >= 2){
						break;
					}
				}
				// This return skips the capture loop and its finally block, so cleanup is done
				// here.
				if(this.owner.audioRecord.getState() != AudioRecord.STATE_INITIALIZED){
					this.owner.cancelled = true;
					if (this.owner.timer != null) {
						this.owner.timer.cancel();
						this.owner.timer = null;
					}
					synchronized (this.owner.audioData) {
						this.owner.audioData.setFinish();
					}
					if (this.owner.listener != null) {
						if (Common.debug) {
							this.owner.listener.showError("\u97f3\u9891\u95ee\u9898\uff0c\u8bf7\u7a0d\u5019-1");
						} else {
							this.owner.listener.showError("\u97f3\u9891\u95ee\u9898");
						}
					}
					if (this.owner.audioRecord != null) {
						this.owner.audioRecord.release();
						this.owner.audioRecord = null;
					}
					return;
				}
			}
			this.owner.audioRecord.startRecording();
			if (this.owner.listener != null) {
				// The record UI is shown here only on devices marked by these two Common flags.
				if (Common.isOphone || Common.isXiaomi) {
					this.owner.listener.showRecordUI();
				}
			}
		} catch (final Exception exception) {
			QianyuLog.addLog(StreamingAudio.class, exception, "4");
			if (this.owner.audioRecord != null) {
				try {
					this.owner.audioRecord.release();
					this.owner.audioRecord = null;
				} catch (Exception e) {
					QianyuLog.addLog(StreamingAudio.class, e,
							"can't stop recorder");
				}

			}
			// audioRecord is now null, so the loop below is skipped and the finally block only
			// finishes the queue again.
			this.owner.cancelled = true;
			if (this.owner.timer != null) {
				this.owner.timer.cancel();
				this.owner.timer = null;
			}
			synchronized (this.owner.audioData) {
				this.owner.audioData.setFinish();
			}
			if (this.owner.listener != null) {
				this.owner.listener.showError(exception.toString() + "can't create AudioRecord");
			}
		}

		// most recent audio captured before speech starts, sent ahead of the speech
		byte[] bgData =  new byte[4096]; 
		int bgDataLen = 0;
		try {
			int bufferReadResult = 0;
			// The loop ends when recording is cleared, either below on speech end or by stopAll or
			// onStopRequested.
			this.owner.recording = true;
			QianyuLog.addLog(StreamingAudio.class, "record", "5");
			while (this.owner.recording && (this.owner.audioRecord != null)) {				
				// If the recorder leaves the recording state, nothing is read and hasError is set,
				// which makes ConvertThread drop its upload.
				if ((this.owner.audioRecord != null)&&(this.owner.audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)) {
					bufferReadResult = this.owner.audioRecord.read(buffData, 0, this.owner.bufferSize);
				} else {
					QianyuLog.addLog(StreamingAudio.class, "record"+this.owner.audioRecord+" "+this.owner.audioRecord.getRecordingState(), "record state wrong");
					bufferReadResult = 0;
					this.owner.hasError = true;
				}
				if (bufferReadResult > 0) {
					byte[] dataTmp = new byte[bufferReadResult];
					System.arraycopy(buffData, 0, dataTmp, 0, bufferReadResult);
					// Little-endian byte pairs become signed samples: bytes 0x34, 0x12 give 4660,
					// and bytes 0x00, 0xFF give -256.
					int[] samples = new int[dataTmp.length / 2];
					for (int i = 0; i < dataTmp.length; i += 2) {
						int tmp = dataTmp[(i + 1)] << 8;
						samples[(i / 2)] = ((short) (dataTmp[i] & 0xFF | tmp));
					}
					VADResponse response = vadMain.silenceDetected(samples,this.owner.listener);
					// This read is still handled below, even after recording is cleared.
					if (response.getState() == VADResponse.speechEnd || this.owner.cancelled) {
						QianyuLog.addLog(StreamingAudio.class, "set recording=false 1 cancel="+this.owner.cancelled,"cancel="+this.owner.cancelled);
						this.owner.recording = false;
					}
					if (response.getState() == VADResponse.silence) {
						// The background buffer is updated only until speech first starts.
						if (!speechStarted) {
							// At most the newest 4096 bytes are kept. With 3000 bytes held and a
							// 2000-byte read, the 5000 bytes are joined and the last 4096 kept. A
							// read longer than 4096 keeps its own last 4096.
							if (bgDataLen + bufferReadResult <= bgData.length) {
								System.arraycopy(dataTmp, 0, bgData, bgDataLen, bufferReadResult);
								bgDataLen = bgDataLen + bufferReadResult;
							} else if (bufferReadResult > bgData.length) {
								System.arraycopy(dataTmp, bufferReadResult - bgData.length, bgData, 0, bgData.length);
								bgDataLen = bgData.length;
							} else {
								byte[] replaceTmp = new byte[bgDataLen + bufferReadResult];
								System.arraycopy(bgData, 0, replaceTmp, 0, bgDataLen);
								System.arraycopy(dataTmp, 0, replaceTmp, bgDataLen, bufferReadResult);
								System.arraycopy(replaceTmp, replaceTmp.length - bgData.length, bgData, 0, bgData.length);
								bgDataLen = bgData.length;
							}							
						}
					} else {
						// getAudioSample returns this list from the detector.
						this.owner.audioSamples = vadMain.pcmData;
						// The background audio is queued once, before the first speech chunk. If
						// no silence was buffered, speechStarted and speechDetected stay false, so
						// later silent reads still fill the buffer.
						if (!speechStarted && bgDataLen != 0) {
							if (Common.debug && fos != null) {
								fos.write(bgData, 0, bgDataLen);
							}
							speechStarted = true;
							// only the bgDataLen bytes filled are queued
							byte[] bgTmp = new byte[bgDataLen];
							System.arraycopy(bgData, 0, bgTmp, 0, bgDataLen);
							this.owner.audioData.addChunk(bgTmp);
							// speechDetected lets onStopRequested finish the queue instead of
							// cancelling.
							this.owner.speechDetected = true;
							this.owner.listener.showFinishBtn();
						}
						if (Common.debug && fos != null) {
							fos.write(dataTmp, 0, bufferReadResult);
						}
						// Each non-silent read is queued after any background audio.
						this.owner.audioData.addChunk(dataTmp);
					}
				}
			}
			if (Common.debug && fos != null) {
				fos.close();
			}
		} catch (final Exception ex) {
			QianyuLog.addLog(StreamingAudio.class, ex, "record");
			if (this.owner.listener != null) {
				this.owner.listener.showError("record: " + ex.toString());
			}
		} finally {
			if (this.owner.timer != null) {
				this.owner.timer.cancel();
				this.owner.timer = null;
			}
			if (this.owner.audioRecord != null) {
				try {
					// stop() is called only while recording.
					if (this.owner.audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
						this.owner.audioRecord.stop();
					}
					this.owner.audioRecord.release();
					this.owner.audioRecord = null;
				} catch (Exception e) {
					QianyuLog.addLog(StreamingAudio.class, e, "can't stop 2");
				}
			}
			// The queue is finished and recording cleared under the queue's lock, as at every
			// other setFinish call here.
			synchronized (this.owner.audioData) {
				this.owner.audioData.setFinish();
				QianyuLog.addLog(StreamingAudio.class, "set recording=false 2", "audioData.setFinish();");
				this.owner.recording = false;
			}
			System.gc();
		}
		QianyuLog.addLog(StreamingAudio.class, "record", "finish record");
	}
}
