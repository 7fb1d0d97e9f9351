/*
 * Encodes recorded PCM audio to AMR, streams it to the server, then reads back recognition
 * results, all on one thread that shares state with a StreamingAudio instance. It waits for PCM
 * data, opens the connection, and sends the AMR header followed by frames batched into chunks of
 * at least 256 bytes. Sending stops when recording ends and the encoder is drained, or on error,
 * cancellation, or a change of Common.audioUploadId. After finishUpload, it splits the UTF-8
 * response on a closing tag and passes each successful Response to the listener. If reading the
 * response throws an IOException, every sent chunk is joined and re-uploaded through
 * HttpMultipartRequest.
 */
package com.eltanix.platform;

import android.media.AmrInputStream;
import android.os.Environment;

import com.eltanix.common.Common;
import com.eltanix.common.QianyuLog;
import com.eltanix.common.Response;
import com.eltanix.common.SharedConstants;
import com.eltanix.media.AudioQueue;
import com.eltanix.media.AudioQueueInputStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.ConcurrentLinkedQueue;

final class AudioSendThread extends Thread {

	private StreamingAudio audio;
	// every chunk already sent, kept for a complete re-upload if reading the response fails
	private ConcurrentLinkedQueue sentChunks = new ConcurrentLinkedQueue();

	public AudioSendThread(StreamingAudio audio){
		this.audio = audio;
	}
	
	public final void run() {
		setName("Send");
		// Poll every 10 ms until the recorder has queued PCM data; returning on cancel here means
		// no connection is ever opened.
		while (true) {
			if (audio.cancelled) {
				return;
			}
            try {
                Thread.sleep(10);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (audio.audioData.size() != 0) {
                break;
            }
        }
		
		// Both calls must succeed before any chunk is written; on failure the upload is marked
		// cancelled so the recorder side also sees it as finished.
		try {
			audio.openConnection();
			audio.prepareUpload();
		} catch (Exception openError) {
			QianyuLog.addLog(StreamingAudio.class, openError, "can't open connection 1");
			audio.cancelled = true;
			
			if(Common.debug) audio.listener.showError("网络连接失败-0");
			else audio.listener.showError("网络失败");
			
			try {
				audio.closeStreams();
			} catch (Exception e) {
				QianyuLog.addLog(StreamingAudio.class, openError, "can't open connection 1 close connection");
			}
			return;
		}
		
		// The input stream drains the same audioData queue the recorder fills, and AmrInputStream
		// encodes that PCM on each read below.
		AudioQueueInputStream pcmStream = new AudioQueueInputStream(
		                audio.audioData);
		audio.amrStream = new AmrInputStream(pcmStream);
		
		boolean progressShown = false;
		
		FileOutputStream fos = null;
		File tempAmr;
		
		AudioQueue amrDataQueue = new AudioQueue();
		
		// Only debug builds copy the AMR stream to a temp file; if this fails, fos stays null and
		// the debug writes below are skipped.
		try {
			if (Common.debug) {
                tempAmr = File.createTempFile(Common.PREFIX + "_streaming",".amr",Environment.getExternalStorageDirectory());
				fos = new FileOutputStream(tempAmr);

			}
		} catch (Exception e) {
			QianyuLog.addLog(StreamingAudio.class, e, "can't amr debug");
		}
		
		try {
			int totalSentLen = 0;
			
			// Each read returns at most 32 bytes of encoded AMR; the buffer is reused, so each
			// read is copied into its own array before queueing.
			byte[] readBuffer = new byte[32];
            // The AMR file header goes first so the server receives a complete AMR file; it is
            // also kept in sentChunks so a re-upload starts with it.
            byte[] amrMagic = {'#', '!', 'A', 'M', 'R', '\n'};
			sentChunks.add(amrMagic);
			
			audio.writeChunk(amrMagic, amrMagic.length);
			if (Common.debug && fos != null)
				fos.write(amrMagic, 0, amrMagic.length);
			
			int amrDataLen = 0;
			
			while (true) {
				if ((amrDataLen = audio.amrStream.read(readBuffer, 0, 32)) > 0) {
					if (Common.debug && fos != null)
						fos.write(readBuffer, 0, amrDataLen);
					byte amrData[] = new byte[amrDataLen];
					for (int i = 0; i < amrDataLen; i++) {
						amrData[i] = readBuffer[i];
					}
					
					if (amrData.length != 0) {
						amrDataQueue.addChunk(amrData);
					}
					
					// Counts bytes waiting in amrDataQueue since the last flush, not the total
					// sent; for example, eight full 32-byte reads reach 256 and trigger a flush.
					totalSentLen += amrDataLen;
					
					// send the buffered frames once at least 256 bytes have piled up
					if (totalSentLen >= 256) {
						// The merged array fits exactly because every queued chunk's length was
						// added to totalSentLen.
						byte merged[] = new byte[totalSentLen];
						int index = 0;
						Object[] itemsQueue = amrDataQueue.snapshot();
						for (int i = 0; i < itemsQueue.length; i++) {
							byte chunk[] = (byte[]) itemsQueue[i];
							System.arraycopy(chunk, 0, merged,
							                index, chunk.length);
							index += chunk.length;
						}
						sentChunks.add(merged);
						audio.writeChunk(merged, merged.length);
						// The queue and the counter are reset together so the next merge size
						// stays equal to the queued bytes.
						amrDataQueue.clear();
						totalSentLen = 0;
					}
				}
				
				// progressShown makes sure the progress callback fires at most once, the first time
				// recording stops.
				if (!audio.recording && !progressShown && !audio.cancelled) {
					QianyuLog.addLog(StreamingAudio.class, "send", "show progress 1 recording="
									+ audio.recording + "amrDataLen="
									+ amrDataLen + "cancel=" + audio.cancelled
									+ "Common.audioUploadId="
									+ Common.audioUploadId + "audioUploadId="
									+ audio.uploadId);
					if (audio.listener != null) {
						audio.listener.showProgress();
					}
					progressShown = true;
				}
				QianyuLog.addLog(StreamingAudio.class, "send",
				                "recording="
				                                + audio.recording
				                                + "amrDataLen="
				                                + amrDataLen
				                                + "cancel="
				                                + audio.cancelled
				                                + "Common.audioUploadId="
				                                + Common.audioUploadId
				                                + "audioUploadId="
				                                + audio.uploadId);

				// Leave when the audio side reports an error, when recording has stopped and the
				// encoder returned nothing, on cancel, or when a newer upload has replaced this
				// one.
				if (audio.hasError
				                || (!audio.recording && amrDataLen <= 0)
				                || audio.cancelled
				                || Common.audioUploadId != audio.uploadId) {
					QianyuLog.addLog(StreamingAudio.class, "send", "done while");

					// Flush whatever is still queued; when nothing is pending, this writes a
					// zero-length chunk.
					byte rest[] = new byte[totalSentLen];
					int index2 = 0;
					Object[] itemsQueue2 = amrDataQueue.snapshot();
					for (int i = 0; i < itemsQueue2.length; i++) {
						byte chunk[] = (byte[]) itemsQueue2[i];
						System.arraycopy(chunk, 0, rest,
						                index2, chunk.length);
						index2 += chunk.length;
					}
					
					sentChunks.add(rest);
					
					audio.writeChunk(rest, rest.length);
					break;
				}
			}
		} catch (FileNotFoundException fnfe2) {
			QianyuLog.addLog(StreamingAudio.class, fnfe2, "fileNotFounb");
			if (Common.audioUploadId == audio.uploadId) {
				if (audio.listener != null) {
					if(Common.debug) audio.listener.showError("网络连接失败-1");
					else audio.listener.showError("网络失败");
				} else {
					QianyuLog.addLog(StreamingAudio.class, fnfe2, "oldrequest1");
				}
				// The shared state is stopped only when the failing upload is still the current
				// one.
				audio.stopAll(false, audio.state);
				return;
			}
		} catch (Exception e) {
			QianyuLog.addLog(StreamingAudio.class, e, "connection error");
			if (Common.audioUploadId == audio.uploadId) {
				if (audio.listener != null) {
					if(Common.debug) audio.listener.showError("网络传输失败-0");
					else audio.listener.showError("网络失败");
				} else {
					QianyuLog.addLog(StreamingAudio.class, e, "qyinterface==null");
				}
				
				audio.stopAll(false, audio.state);
			} else {
				QianyuLog.addLog(StreamingAudio.class, e, "oldrequest2");
			}
			return;
		} finally {
			try {
				if (Common.debug && fos != null)
					fos.close();
				audio.amrStream.close();
				pcmStream.close();
			} catch (Exception e) {
				QianyuLog.addLog(StreamingAudio.class, e, "close amr audio streraming");
			}
		}
		
		// An audio-side error found after sending ends the upload without reading any response.
		if (audio.hasError) {
			if (audio.listener != null) {
				if(Common.debug) audio.listener.showError("音频问题，请稍候");
				else audio.listener.showError("音频问题");
			}
			try {
				audio.stopAll(false, audio.state);
			} catch (Exception e) {
				QianyuLog.addLog(StreamingAudio.class, e, "audioStateStop=true");
			}
			return;
		}
		
		// Covers loops that ended before a stopped recording was seen, so the progress callback
		// still fires once for a current upload.
		if (!progressShown && Common.audioUploadId == audio.uploadId
				&& !audio.cancelled) {
			if (audio.listener != null) {
				audio.listener.showProgress();
			}
			QianyuLog.addLog(StreamingAudio.class, "send", "show progress 2");
		}
		
		
		// The request body must be finished and the output stream closed before the server's
		// response is read.
		try {
			audio.finishUpload();
			if (audio.outputStream != null) {
				audio.outputStream.close();
			}
			audio.outputStream = null;
		} catch (Exception e) {
			if (audio.listener != null) {
				if(Common.debug) audio.listener.showError("网络失败-1");
				else audio.listener.showError("网络失败");
			} else {
				QianyuLog.addLog(StreamingAudio.class, e, "oldrequest2");
			}
			audio.stopAll(false, audio.state);
			return;
		}
		
		// updateUI becomes true after the first successful result; showSRResult receives
		// !updateUI, so only the first result is passed true.
		boolean updateUI = false;
		StringBuffer sb = new StringBuffer();
		
		try {
			if (audio.connection == null) {
				QianyuLog.addLog(StreamingAudio.class, "Send", "Conn==null");
				return;
			}
			audio.responseStream = audio.connection.getInputStream();
			InputStreamReader responseReader = new InputStreamReader(
			                audio.responseStream, "UTF-8");
			
			BufferedReader readResponse = new BufferedReader(
			                responseReader);
			// Reads 16 characters at a time into sb until the stream ends or the upload is
			// cancelled.
			char[] chars = new char[16];
			int count = 0;
			while ((count = readResponse.read(chars, 0, chars.length)) != -1 && !audio.cancelled) {
				sb.append(chars, 0, count);
				String temp = sb.toString();
				
				// each complete response ends with this tag
				String endKey = "</eltanix>";
				int index;
				// For example, if sb holds "<r>..</eltanix><r" the text through the end tag is
				// parsed and removed, leaving "<r" to be completed by later reads.
				if ((index = temp.indexOf(endKey)) != -1) {
					QianyuLog.addLog(StreamingAudio.class, "readFromServer=", temp);
					String data = sb.substring(0, index + endKey.length());
					sb.delete(0, index + endKey.length());
					Response transcript = audio.parseResponse(data);
					// Results are shown only when the state is success, the upload is not
					// cancelled, and returnNoVoice is off; results for a replaced upload are only
					// logged.
					if (transcript.getState() == SharedConstants.CALL_RET_VALUE_SUCCESS_INT && !audio.cancelled
							&& !Common.returnNoVoice) {
						if (audio.listener != null
						                && Common.audioUploadId == audio.uploadId) {
							audio.listener.showSRResult(transcript, !updateUI);
						} else {
							QianyuLog.addLog(StreamingAudio.class, "get data", "oldrequest3");
						}
						updateUI = true;
					}
				}
			}
			
		} catch (FileNotFoundException fnf) {
			QianyuLog.addLog(StreamingAudio.class, fnf, "send");
			// Re-upload everything already sent as one body, in send order; for example, the
			// 6-byte header plus chunks of 256 and 40 bytes gives a 302-byte array.
			if (Common.audioUploadId == audio.uploadId && audio.listener != null) {
                QianyuLog.addLog(StreamingAudio.class, fnf, "retry send data 2");
                int len = 0;
                Object[] itemsQueue = sentChunks.toArray();
                for (int i = 0; i < itemsQueue.length; i++) {
                    byte chunk[] = (byte[]) itemsQueue[i];
                    len += chunk.length;
                }
                byte uploadData[] = new byte[len];
                int index3 = 0;
                for (int i = 0; i < itemsQueue.length; i++) {
                    byte chunk[] = (byte[]) itemsQueue[i];
                    for (int j = 0; j < chunk.length; j++) {
                        uploadData[index3] = chunk[j];
                        index3++;
                    }
                }
                // Checked after building the data so that a cancel arriving meanwhile still
                // prevents the new request.
                if(audio.cancelled)return;
                HttpMultipartRequest request = new HttpMultipartRequest(
                        audio.listener, "transcribe_audio",
                        uploadData, audio.keyId, Common.appId);
                Thread t = new Thread(request);
                t.start();
			} else {
				QianyuLog.addLog(StreamingAudio.class, fnf, "oldrequest4");
			}
			return;
		} catch (IOException ioe) {
			QianyuLog.addLog(StreamingAudio.class, ioe, "io1");
			// Other I/O failures while reading the response get the same whole-body re-upload on a
			// separate thread.
			if (Common.audioUploadId == audio.uploadId && audio.listener != null) {
                QianyuLog.addLog(StreamingAudio.class, ioe, "retry send data");
                int len = 0;
                Object[] itemsQueue = sentChunks.toArray();
                for (int i = 0; i < itemsQueue.length; i++) {
                    byte chunk[] = (byte[]) itemsQueue[i];
                    len += chunk.length;
                }
                byte uploadData[] = new byte[len];
                int index3 = 0;
                for (int i = 0; i < itemsQueue.length; i++) {
                    byte chunk[] = (byte[]) itemsQueue[i];
                    for (int j = 0; j < chunk.length; j++) {
                        uploadData[index3] = chunk[j];
                        index3++;
                    }
                }
                if(audio.cancelled)return;
                HttpMultipartRequest request = new HttpMultipartRequest(
                        audio.listener, "transcribe_audio",
                        uploadData, audio.keyId, Common.appId);
                Thread t = new Thread(request);
                t.start();
			} else {
				QianyuLog.addLog(StreamingAudio.class, ioe, "oldrequest5");
			}
			return;

		} catch (Exception e) {
			// Any other failure, such as while parsing a response, is reported as a recognition
			// error only for the current upload.
			QianyuLog.addLog(StreamingAudio.class, e, "send2");
			if (Common.audioUploadId == audio.uploadId && audio.listener != null
					&& !Common.returnNoVoice) {
				if (Common.debug)
					audio.listener
					                .showError("识别失败-0");
				else
					audio.listener.showError("识别失败");
			} else {
				QianyuLog.addLog(StreamingAudio.class, e, "oldrequest6");
			}
			return;
		} finally {
			// Runs on every path, including the early return when there is no connection.
			try {
				audio.closeStreams();
			} catch (Exception eq) {
				QianyuLog.addLog(StreamingAudio.class, eq, "stopConnection final");
			}
		}

		// A current, uncancelled upload that never delivered a successful result is reported as a
		// recognition failure.
		if (!updateUI && !audio.cancelled
		                && Common.audioUploadId == audio.uploadId
		                && !Common.returnNoVoice) {
			audio.listener.showError("识别失败");
		} else {
			QianyuLog.addLog(StreamingAudio.class, "send 0", "updateUI=" + updateUI
							+ "cancel=" + audio.cancelled);
		}
		QianyuLog.addLog(StreamingAudio.class, "Send", "Send finish");
	}

}
