/*
 * Carries one of three state codes, silence, speech or speechEnd, from the voice detector.
 */
package com.eltanix.media;

public class VADResponse {
	  public static int silence=1;
	  public static int speech=2;
	  public static int speechEnd=3;
	  
	  private int state;
	  public VADResponse(int state)
	  {
	    this.state = state;  
	  }
	  
	  public int getState()
	  {
		  return state;
	  }

}
