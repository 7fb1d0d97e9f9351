/*
 * Drives a voice capture session in one of three modes chosen by Common flags. Streaming mode
 * starts a RecordThread and an AudioSendThread, and silence mode starts a RecordThread and a
 * ConvertThread; these threads share this object's queue, stream, recorder and flags. Otherwise a
 * MediaRecorder writes AMR into a temporary file, which finishRecording reads back and uploads.
 * startRecording must run before stopAll, since it creates the queue or recorder that stopping
 * uses.
 */
package com.eltanix.platform;

import android.media.AmrInputStream;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;

import com.eltanix.common.Common;
import com.eltanix.common.QianyuInterface;
import com.eltanix.common.QianyuLog;
import com.eltanix.media.AudioQueue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;

public class StreamingAudio extends HttpMultipartRequest {
	ArrayList audioSamples;
	/**
	 * state comes from stopAll; finishRecording reads the file only when it equals
	 * Common.RECORDING.
	 */
	int state;	
	
	AudioRecord audioRecord;
	
    Timer timer;
    boolean hasError=false;
	/**
	 * recording and cancelled are checked in the worker threads' loops, so setting them ends those
	 * loops.
	 */
	boolean recording=false;
	private MediaRecorder mediaRecorder;
	private File tempFile;
	
	AudioQueue audioData;	
	AmrInputStream amrStream;
	/**
	 * Set by RecordThread once audio is queued after background sound; it decides whether a stop
	 * finishes or cancels the session.
	 */
	boolean speechDetected=false;
	public StreamingAudio(QianyuInterface listener, int keyId,int appId){
		super(listener,"transcribe_audio",null,keyId,appId);
		// Only the AudioRecord modes size the read buffer, which is at least Common.noiseWindow: a
		// 640-byte minimum with a 1024 window gives 1024, and that value is also stored in
		// Common.audioWindow.
		if(Common.streaming||Common.silence){
			bufferSize=AudioRecord.getMinBufferSize(8000,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			QianyuLog.addLog("StreamingAudio", "StreamingAudio", "minbuffer="+bufferSize);
			if(bufferSize<Common.noiseWindow){
				bufferSize=Common.noiseWindow;
			}
			Common.audioWindow=bufferSize;
		}
	}
	public ArrayList getAudioSample(){
		return audioSamples;
	}
	int bufferSize;
	boolean cancelled=false;
	
	public void startRecording(){	
		cancelled=false;
		recording=false;
		Common.returnNoVoice = false;
		state=Common.NONE;
		audioSamples=new ArrayList();
		if(Common.streaming){ 
			//流式传输	
			audioData=new AudioQueue();
			recording=true;
			speechDetected=false;
			new RecordThread(this).start();
			new AudioSendThread(this).start();
		} else if(Common.silence) {
			//silence
			audioData=new AudioQueue();
			speechDetected=false;
			new RecordThread(this).start();
			new ConvertThread(this).start();					
		} else {
			File sampleDir = Environment.getExternalStorageDirectory(); 
			if (!sampleDir.canWrite()) {
				sampleDir = new File(Environment
						.getExternalStorageDirectory().getPath());
			}
			try {
				tempFile = File.createTempFile(Common.PREFIX,
						Common.EXTENSION, sampleDir);
			} catch (IOException e) {
				listener.showError("can't create audio file");
				return;
			}
			try {
				mediaRecorder = new MediaRecorder();
				mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC); 
				mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);  
				mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB); 
				mediaRecorder.setOutputFile(tempFile.getAbsolutePath());
				mediaRecorder.prepare();
				mediaRecorder.start();
			}catch(Exception ex){
				if(mediaRecorder!=null){
					mediaRecorder.release();
					mediaRecorder = null;
				}
				tempFile.delete();
				if(Common.debug){
					listener.showError("\u97f3\u9891\u95ee\u98983");
				} else {
					listener.showError("\u97f3\u9891\u95ee\u9898");
				}
				ex.printStackTrace();
				return;
			}
		}
		state=Common.RECORDING;
		if(listener!=null){
			listener.setState(Common.RECORDING);
		}
		recording=true;
		cancelled=false;
      
	}
    
	public void stopAll(boolean instantResult,int state) {
		this.state=state;
		// A false instantResult means cancel, which stops the worker loops and keeps ConvertThread
		// from uploading.
		if(!instantResult){
			cancelled=true;
		} else {
			cancelled=false;
		}
        if(Common.streaming){
        	onStopRequested(Common.streaming);
        } else if(Common.silence){
        	// Silence mode passes Common.streaming, which may be false, but onStopRequested also
        	// checks Common.silence.
        	onStopRequested(Common.streaming);
        } else {	
    		if(timer!=null){
    			timer.cancel();
    			timer=null;
    		}
    		finishRecording(instantResult, this.state);
        }
	}
	private void finishRecording(boolean instantResult,int state) {
		byte[] amrData=null;
		if(instantResult){
			if(listener!=null){
				listener.showProgress();
			}
		}
		if(state==Common.RECORDING){
			try {
				if(mediaRecorder!=null){
					mediaRecorder.stop();
					mediaRecorder.release();
					FileInputStream fis = new FileInputStream(tempFile);
					// The whole file is read in one call sized by available(); the temp file is
					// kept when Common.debug is set.
					int len = fis.available();
					amrData = new byte[len];
					fis.read(amrData, 0, len);
					if(!Common.debug){
						tempFile.delete();
					}
					mediaRecorder = null;
					fis.close();
				}
				System.gc();
			}catch(Exception ex){
				QianyuLog.addLog(StreamingAudio.class, ex, "stopRecording");
				if(mediaRecorder!=null){
					mediaRecorder.release();
					mediaRecorder = null;
				}
				if(listener!=null){
					if(Common.debug){
						listener.showError("\u97f3\u9891\u95ee\u98982");
					} else {
						listener.showError("\u97f3\u9891\u95ee\u9898");
					}
				}
				return;
			}
			try{
				// Only an instant result is uploaded; a cancel still stops and releases the
				// recorder.
				if(instantResult){
					HttpMultipartRequest request = new HttpMultipartRequest(listener,"transcribe_audio",amrData,keyId,Common.appId);
					new Thread(request).start();
				}
			} catch (Exception ex) {
				QianyuLog.addLog(StreamingAudio.class, ex, "stoprecording");
				if(listener!=null){
					listener.showError("File Error");
				}
			}
		} else {
			// Any state other than RECORDING or PROCESS is shown by its number as an error;
			// PROCESS passes silently.
			if(state!=Common.PROCESS&& listener!=null){
				listener.showError("state="+state);
			} 
		}
	}	
	
    /**
     * In streaming or silence mode, the buffered audio is finished only if speech was heard;
     * otherwise the session is cancelled and the no-voice flag is set for callers.
     */
    void onStopRequested(boolean streaming){
    	// Cleared first so that RecordThread's loop ends whichever branch follows.
    	recording=false;
    		if(streaming||Common.silence){
        	if(speechDetected){
        		audioData.setFinish();
        	} else {
        		// This cancel keeps ConvertThread from uploading.
        		cancelled=true;
        		listener.showError("\u6ca1\u542c\u5230\u8bed\u97f3");
        		Common.returnNoVoice = true;
        	}
    	} else {   		
    		// stopAll does not reach this branch, since it calls finishRecording directly when
    		// neither mode flag is set.
    		finishRecording(true, Common.RECORDING);
	    }
    }	
}
