/*
 * Decides whether a frame of PCM samples is voiced by comparing a smoothed dB level against a
 * running noise estimate. Noise is the mean of recent unvoiced levels, and decisions begin only
 * after enough frames above a fixed floor have been counted.
 */
package com.eltanix.media;

import java.util.LinkedList;

public class EnergyEstimator
{
    // calculated variables
    private double current;
    private double smoothedLevel; 
    private double noiseLevel;
    private boolean voiced;    
    private double marginDb; 
    // operational variables	
    private long frameCount;
    
    private long unvoicedCount;
    private long voicedCount;
    private LinkedList<Double> recentLevels;
    private double recentLevelSum;
    private double smoothedSum;
    private double noiseSum;
    private double voicedSum;
    private int windowSize;
    private int minSamples = 15;
    private double voiceThreshold = 23;

    public EnergyEstimator() {
        this.marginDb = 6.0;
        this.recentLevels = new LinkedList<>();
        this.windowSize = 20;
        this.smoothedLevel = 0.0;
        this.noiseLevel = 30.0;
        this.recentLevelSum = 0.0;
        this.frameCount = 0L;
        this.voicedSum = 0.0;
        this.noiseSum = 0.0;
        this.voicedCount = 1L;
        this.unvoicedCount = 1L;
    }

    /**
     * Level is 20*log10 of the RMS over nonzero samples only; samples all at ±100 give RMS 100 and
     * 40 dB.
     */
    public final boolean isVoiced(int[] pcm) {
        assert pcm.length > 0;
        int div = 0;
        double esquare = 0.0;
        for (double value : pcm) {
            if (value != 0.0) {
                esquare += value * value;
                div++;
            }
        }
        // The RMS floor of 1 keeps the level at 0 dB or above; a frame with no nonzero samples is
        // set to 0 dB instead.
        double rms = Math.max(Math.sqrt(esquare / div), 1.0);
        this.current = div == 0 ? 0.0 : 20.0 * Math.log10((float)rms);
        
        System.out.println("current: "+ current);
        this.voiced = false;
        // A 0 dB frame returns early and leaves every running value unchanged.
        if (this.current == 0.0)
        {
            return false;
        }
        else if (this.current >= this.voiceThreshold) 
        {
            // Averages with the previous value: smoothed 30 and current 40 give 35.
            this.smoothedLevel = (this.current + this.smoothedLevel * 1.0) / 2.0;
            if (this.frameCount >= this.minSamples) 
            {
                // Voiced requires the smoothed level to exceed the mean of stored unvoiced levels
                // by more than marginDb, 6 dB by default.
                this.noiseLevel = this.recentLevelSum / this.recentLevels.size();
                if (this.smoothedLevel - this.noiseLevel > this.marginDb) 
                {
                    this.voiced = true;
                }
            }
        }
        if (this.smoothedLevel >= this.voiceThreshold) 
        {
            this.frameCount++;
            this.smoothedSum += this.smoothedLevel;
            if (this.voiced) 
            {
                this.voicedSum += this.smoothedLevel;
                this.voicedCount++;
            } else
            {
                this.noiseSum += this.noiseLevel;
                this.unvoicedCount++;
                // Keeps at most windowSize levels, newest at the front, dropping the oldest from
                // the back along with its share of the sum.
                if (this.recentLevels.size() >= this.windowSize) 
                {
                    this.recentLevelSum -= this.recentLevels.removeLast();
                }
                this.recentLevels.addFirst(this.current);
                this.recentLevelSum += this.current;
            }
        }
        return this.voiced;
    }
}
