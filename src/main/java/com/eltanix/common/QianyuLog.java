/*
 * Appends timestamped entries to the in-memory log in Common.debugInfo. The Throwable overload
 * prints the trace, then passes its text plus the message through the Class overload to the String
 * overload that writes the entry. The first checks logDebug and the others check debug, so with
 * debug off a trace is printed but not stored.
 */
package com.eltanix.common;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.Date;

public class QianyuLog {
	public static synchronized void addLog(Class callerClass,Throwable t,String error) {
	  	   if(!Common.logDebug)
    		   return;
      	  t.printStackTrace();
      	addLog(callerClass,"",convertExceptionToString(t)+error);
    }
	
	public static synchronized void addLog(Class callerClass,String caller,String info) {
	  	   if(!Common.debug)
    		   return;
	  	   
	  	   addLog(callerClass.getName(),caller,info);
	}
	    
    public static synchronized void addLog(String callerClassName,String caller,String info) {
    	   if(!Common.debug)
    		   return;
    	   Calendar cal = Calendar.getInstance();
    	   cal.setTime(new Date());
    	   int day = cal.get(Calendar.DATE);
    	   // HOUR is the 12-hour clock field, so 2 AM and 2 PM both show h:2.
    	   int hour = cal.get(Calendar.HOUR);
    	   int minute= cal.get(Calendar.MINUTE);
    	   int second= cal.get(Calendar.SECOND);
    	   String time="d:"+day+"h:"+hour+"m:"+minute+"s:"+second+"\n";
    	   String log=time+callerClassName+" "+caller+"\n"+info+"\n";
    	   Common.debugInfo+=log;
    	   // Keeps the newest maxLogSize characters: at 10000, a 10050-character buffer loses its
    	   // first 50.
    	   if(Common.debugInfo.length()>=Common.maxLogSize)
    		   Common.debugInfo=Common.debugInfo.substring(Common.debugInfo.length()-Common.maxLogSize, Common.debugInfo.length());  
    }
    
    public static String getLog(){
    	return Common.debugInfo;
    }
    
    public static String convertExceptionToString(Throwable e)
   	 {
   	  StringWriter writer = new StringWriter();
   	  e.printStackTrace(new PrintWriter(writer));
   	  return writer.toString();
   	 }


}
