/*
 * Splits PCM into 10 ms frames, asks EnergyEstimator whether each is voiced, and runs a start/end
 * state machine. Speech starts after enough consecutive voiced time and ends after a silence whose
 * allowed length shrinks the longer speech lasts. silenceDetected drives detectFrame and collects
 * speech samples into pcmData.
 */
package com.eltanix.media;

import com.eltanix.common.QianyuInterface;

import java.util.ArrayList;

public class VADMain {    
	  private int sampleRate;    
	  private int frameSize;
	  private int frameMs;   
	  public ArrayList pcmData;
	  private boolean speechStarted;	  
	    
	  private boolean speaking;
	  //frame in speach time
	  private int speechFrames;  
	  private int frameCount;
	  // ms
	  private int pendingSpeechMs;   
	  private int startSpeechMs;
	  private int endSilenceMs;
	  
	  private int silenceMs;
	  private EnergyEstimator energyEstimator=new EnergyEstimator();
	  
	  //computation parameters
	  private int minSilenceMs;   
	  private int maxSilenceMs;
	  private int silenceMarginMs;
	  private double shrinkSeconds;  

	  /**
	   * Rate is fixed at 8000 Hz and frames at 10 ms, so frameSize comes out at 80 samples.
	   */
	  public VADMain(int startSpeechMs,    
	    int endSilenceMs, 
	    int minSilenceMs, int maxSilenceMs, int silenceMarginMs, double shrinkSeconds) 
	  {    
		this.sampleRate=8000;
		this.frameMs=10;
		this.pcmData = new ArrayList();
		this.speechStarted=false;
		
		initialize();    
		this.startSpeechMs = startSpeechMs;    
		this.endSilenceMs = endSilenceMs;
		
		this.minSilenceMs=minSilenceMs;
		this.silenceMarginMs=silenceMarginMs;
		this.shrinkSeconds=shrinkSeconds;
		
		this.maxSilenceMs=maxSilenceMs;
		this.frameSize=frameMs*sampleRate/1000;	  
	  } 
	  
	  public VADMain()
	  {
			this.sampleRate=8000;
			this.frameMs=10;
			this.pcmData = new ArrayList();
			this.speechStarted=false;
			
			initialize();    
			this.startSpeechMs = 100;    
			this.endSilenceMs = 400;
			
			this.minSilenceMs=100;
			this.silenceMarginMs=100;
			this.shrinkSeconds=15;
			
			// Defaults give a silence limit that starts at 400 ms and can shrink down to 200 ms.
			this.maxSilenceMs=endSilenceMs;
			this.frameSize=frameMs*sampleRate/1000;
	  }

	    public void initialize() {
	        this.speaking = false;
	        this.speechFrames = 0;
	    }
	    
	  public int getAudioTime(int[] pcm)
	  {
		  // 80 samples give 10 ms; the cast truncates, so a 4-sample tail counts as 0 ms.
		  return (int)(1000.0f*pcm.length/sampleRate); 
	  }

	    /**
	     * Returns speechEnd as soon as any frame closes the utterance, leaving later frames of
	     * this call unexamined; otherwise reports speech or silence from the state after all
	     * frames.
	     */
	    public VADResponse silenceDetected(int[] pcm,QianyuInterface qySr) {
	        boolean wasSpeaking = this.speaking;
	        int offset = 0;
	        while (offset < pcm.length) {
	            int[] vadFrame = new int[Math.min(pcm.length - offset, frameSize)];
	            System.arraycopy(pcm, offset, vadFrame, 0, vadFrame.length);
	            if (detectFrame(vadFrame))	          
	            {
	                return new VADResponse(VADResponse.speechEnd);
	            }
	            offset += frameSize;
	        }
	        
	        // Only the call in which speaking first turns on fires the animation, and
	        // speechStarted keeps it from firing again.
	        if (this.speaking && !wasSpeaking && !speechStarted) {
	        	if(qySr!=null)
	        	{
	        		qySr.showAnimation();
	        	}
	        	speechStarted=true;
	        	collectSamples(pcm);
	        	return new VADResponse(VADResponse.speech);
	        } else {
	            if (!this.speaking) {
	                return new VADResponse(VADResponse.silence);
	            } else {
	                collectSamples(pcm);
	                return new VADResponse(VADResponse.speech);
	            }
	        }
	    }
	    
	    private void collectSamples(int[] in)
	    {
	    	for (int i = 0; i < in.length ; i++)
	    	{
	    	    	// Samples are stored as absolute values.
	    	    	pcmData.add(Math.abs(in[i]));
	    	}
	    }
	    
	    public boolean detectFrame(int[] pcm) 
	    {    
	      boolean voiced=energyEstimator.isVoiced(pcm);
	      this.frameCount+=1;
	      
	      if (!this.speaking) {    
	        if (voiced) {   

	        	// Voiced time must be consecutive: an unvoiced frame before the start resets it.
	        	pendingSpeechMs+=getAudioTime(pcm);  
	        	if (pendingSpeechMs >= this.startSpeechMs) {      
		          this.speaking = true;      
		          this.speechFrames = 0;
		          this.endSilenceMs=maxSilenceMs;
		          this.silenceMs=0;
		        }
	        } else {
	        	pendingSpeechMs=0;
	        }	        
	      } 
	      else
	      {
	        if (voiced)
	        {        
	        	speechFrames++;
		        int minMs=minSilenceMs+silenceMarginMs;
		        // With defaults (max 400, min 100 + margin 100 = 200, shrink 15), 300 voiced
		        // frames are 3 s, giving 400 − 200/15 × 3 = 360 ms; the clamp below holds it at
		        // 200 ms from 15 s on.
		        this.endSilenceMs=(int)(maxSilenceMs-((float)maxSilenceMs-minMs)/shrinkSeconds*(speechFrames/(1000.0/frameMs)));
		        if(this.endSilenceMs<=minMs)
		        	this.endSilenceMs=minMs;
		        this.silenceMs=0;
	        }
	        else {    
	        	this.silenceMs+=getAudioTime(pcm);
	        	// True ends the utterance but does not clear speaking; initialize() does that.
	        	if (this.silenceMs>=this.endSilenceMs) 
	        	{      
	        		//end of speech
	        		return true;
	        	}
	        }
	      }
	      return false;  
	    } 	  
	}
