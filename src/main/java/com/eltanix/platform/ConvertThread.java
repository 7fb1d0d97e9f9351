/*
 * Encodes silence-mode audio for upload. The owner's audio queue, filled by the recording thread,
 * is read through an AmrInputStream, and the encoded pieces are collected behind an AMR header.
 * Once recording stops and the encoder is drained, the pieces are joined into one array and sent
 * by an HttpMultipartRequest on a new thread. The owner's recording, cancelled and hasError flags
 * are set from other threads and decide when reading ends and whether anything is sent.
 */
package com.eltanix.platform;

import android.media.AmrInputStream;
import android.os.Environment;

import com.eltanix.common.Common;
import com.eltanix.common.QianyuLog;
import com.eltanix.media.AudioQueueInputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ConcurrentLinkedQueue;

final class ConvertThread extends Thread {
	private StreamingAudio owner;
	
	ConvertThread(final StreamingAudio streamingaudio) {
		this.owner = streamingaudio;
	}	
	
	public final void run() {
		ConcurrentLinkedQueue audioBuffer = new ConcurrentLinkedQueue();
		setName("convert");
		// Cleared so that a cancel left from an earlier session does not stop this one at once.
		this.owner.cancelled = false;
		AudioQueueInputStream aqis = new AudioQueueInputStream(this.owner.audioData); // 录制数据
		this.owner.amrStream = new AmrInputStream(aqis);
		boolean showProgress = false;
		FileOutputStream fos = null;
		try {
			if (Common.debug) {
				File sampleDir = Environment.getExternalStorageDirectory();				
				File tempFile = File.createTempFile(Common.PREFIX + "_streaming", ".amr",sampleDir);
				fos = new FileOutputStream(tempFile);
			}
		} catch (Exception exception) {
			QianyuLog.addLog(StreamingAudio.class, exception, "create debug file");
		}
		try {
			byte[] buffer = new byte[32];
			// AMR file header "#!AMR\n"
			byte[] amrHeader = new byte[] { 0x23, 0x21, 0x41, 0x4D, 0x52, 0x0A };
			audioBuffer.add(amrHeader);
			if (Common.debug) {
				if (fos != null) {
					fos.write(amrHeader, 0, amrHeader.length);
				}
			}
			int amrDataLen = 0;
			// A -1 read does not end the loop while recording is on; after recording ends, the
			// loop runs until the encoder returns -1.
			do {
				amrDataLen = this.owner.amrStream.read(buffer, 0, buffer.length);
				if (amrDataLen > 0) {
					if (Common.debug) {
						if (fos != null) {
							fos.write(buffer, 0, amrDataLen);
						}
					}
					// The bytes are copied because buffer is reused by the next read.
					byte[] amrData = new byte[amrDataLen];
					for (int i = 0; i < amrDataLen; i++) {
						amrData[i] = buffer[i];
					}
					audioBuffer.add(amrData);
				}
				// showProgress makes this fire only once, after recording has ended while the
				// encoder is still draining.
				if ((!this.owner.recording) && (!showProgress) && (!this.owner.cancelled)) {
					QianyuLog.addLog(StreamingAudio.class, "send","show progress 1 recording=" + this.owner.recording+ "amrDataLen=" + amrDataLen+"cancel="+ this.owner.cancelled+"Common.audioUploadId="+ Common.audioUploadId+"audioUploadId="+ this.owner.uploadId);
					if (this.owner.listener != null) {
						this.owner.listener.showProgress();
					}
					showProgress = true;
				}
			} while ((!this.owner.hasError)&&(this.owner.recording || amrDataLen != -1)&& (!this.owner.cancelled));
		} catch (Exception exS) {
			QianyuLog.addLog(StreamingAudio.class, exS, "connection error");
			// Calling stopAll with false sets cancelled, so nothing is uploaded.
			this.owner.stopAll(false, this.owner.state);
			return;
		} finally {
			try {
				if (Common.debug) {
					if (fos != null) {
						fos.close();
					}
				}
				this.owner.amrStream.close();
				aqis.close();
			} catch (Exception e) {
				QianyuLog.addLog(StreamingAudio.class, e,
						"close amr audio streraming");
			}
		}
		// hasError is set when the recording thread sees the recorder leave the recording state;
		// the user gets an error and the partial audio is dropped.
		if(this.owner.hasError){
			if (this.owner.listener != null) {
				if (Common.debug) {
					this.owner.listener.showError("\u97f3\u9891\u95ee\u9898\uff0c\u8bf7\u7a0d\u5019");
				} else {
					this.owner.listener.showError("\u97f3\u9891\u95ee\u9898");
				}
			}
			try {	
				this.owner.stopAll(false, this.owner.state);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;
		}
		if ((!showProgress) && (!this.owner.cancelled)) {
			if (this.owner.listener != null) {
				this.owner.listener.showProgress();
			}
			QianyuLog.addLog(StreamingAudio.class, "send", "show progress 2");
		}
		// Pieces are joined in queue order: a 6-byte header plus pieces of 32 and 20 bytes give a
		// 58-byte upload, with the header at offsets 0 to 5.
		Object[] amrDataArray = audioBuffer.toArray();
		int amrDataTotalLength = 0;
		for (int i = 0; i < amrDataArray.length; i++) {
			amrDataTotalLength += ((byte[]) amrDataArray[i]).length;
		}
		byte[] uploadData = new byte[amrDataTotalLength];
		int tmpLength = 0;
		for (int i = 0; i < amrDataArray.length; i++) {
			byte[] dataTmp = (byte[]) amrDataArray[i];
			for (int j = 0; j < dataTmp.length; j++) {
				uploadData[tmpLength] = dataTmp[j];
				tmpLength++;
			}
		}
		if(this.owner.cancelled){
			return;
		}
		HttpMultipartRequest request = new HttpMultipartRequest(
				this.owner.listener, "transcribe_audio", uploadData,
				this.owner.keyId, Common.appId);
		new Thread(request).start();
	}
}
