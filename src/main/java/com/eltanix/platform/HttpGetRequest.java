/*
 * Runs one HTTP GET against the service's REST endpoint on a worker thread for two operations:
 * fetching a user device id, which is saved to shared preferences, and fetching a keyword list,
 * which is handed to ContextXmlParser. Failures and non-success replies schedule another attempt
 * on a Timer.
 */
package com.eltanix.platform;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.eltanix.common.ClientVersion;
import com.eltanix.common.Common;
import com.eltanix.common.QianyuLog;
import com.eltanix.common.Response;
import com.eltanix.common.SharedConstants;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;

public class HttpGetRequest extends NetworkProbe implements Runnable
{
	  private InputStream responseStream=null;
	  private HttpURLConnection connection=null;	
	  Activity ac;
	  
	  int opType;
	  String path="";	  
	  
	  
	  public HttpGetRequest(String path,Activity ac,int opType)
	  {
		  this.path=path;
		  this.opType=opType;
		  this.ac=ac;
	  }
	  /**
	   * Static, so every instance shares one retry count; nothing in this class resets it.
	   */
	  private static int httpGetRetryCount=0;
	  public void run() 
	  {	 
			  responseStream=null;
			  connection=null;
		  	  String webURL;
			  try
			  {
				  // On CMWAP the request goes to a fixed gateway address, and the real host is
				  // sent in the X-Online-Host header below.
				  if(Common.isCMWAP)
			  	  {
					  webURL = "http://10.0.0.172/QianYuSrv/rest/"+path;
			  	  }
			  	  else
			  	  {
					  webURL=Common.restURL+path;
			  	  }
				  if(opType==Common.getUserDeviceID||opType==Common.getKeywordList)
				  {
					  // Both operations append the OS and client version as extra path segments.
					  webURL+=SharedConstants.NAME_OS+"/"+Common.os+"/"+SharedConstants.NAME_VERSION+"/"+ClientVersion.version+"/";
				  }
					
				QianyuLog.addLog("HttpGetRequest","run",webURL);

				// get http connection
				URL url = new URL(webURL);
				connection = (HttpURLConnection) url.openConnection();
		
				connection.setRequestMethod("GET");
				connection.setDoOutput(false);
				if(Common.isCMWAP)
			  	{
					connection.setRequestProperty("X-Online-Host",Common.serverIp);
			  	}
	
				// get the input stream
				responseStream = connection.getInputStream();		
				
				// read the response
				String xml = readFromServer(responseStream);
				if(opType==Common.getUserDeviceID)
				{
					parseUserDeviceIdResult(xml);
				}
				else if(opType==Common.getKeywordList)
				{
					parseKeyIdResult(xml);	
				}
			  }
			  catch (Exception e) 
			  {
					QianyuLog.addLog(getClass(), e, "httpgetrequest e="+e.toString());
					//retry 10 times
					if(opType==Common.getKeywordList && httpGetRetryCount<10)
					{
						Timer httpGetRetryTimer=new Timer();
						httpGetRetryCount++;
						httpGetRetryTimer.schedule(new HttpGetRetryTask(this), 3000);	
					}
					else if(opType==Common.getUserDeviceID)
					{
						Timer httpGetRetryTimer=new Timer();
						httpGetRetryCount++;
						httpGetRetryTimer.schedule(new HttpGetRetryTask(this), 60000);	
					}
			  }
			  finally
			  {			  
				  // Runs on success and failure alike, so the connection is released before any
				  // retry fires.
				  closeConnection();
			  }
	  }
	  public void closeConnection()
	  {
		  try 
		  {
			  if(responseStream!=null)
				  responseStream.close();			  
			  if(connection!=null)
			  {
				  connection.disconnect();
			  }
			  responseStream=null;
			  connection=null;
		  } 
		  catch (Exception e) 
		  {
			  QianyuLog.addLog(HttpGetRequest.class,e,"failed to closeConnection");
		  }
	  }
	  
		public void parseUserDeviceIdResult(String xml)
		{
			// Splitting on tags: '<state>X</state><result>abc</result>' gives state X and result
			// abc. With no state tag the method returns without touching response.
			String[] strArray=xml.split("<state>");
			if(strArray.length<2)
				return;
			String[] strArray2=strArray[1].split("</state>");
			if(strArray2[0].equals(SharedConstants.CALL_RET_VALUE_FAILURE))
			{
				response=new Response(SharedConstants.CALL_RET_VALUE_FAILURE,null,null);
			}
			else
			{
				String[] strArray3=xml.split("<result>");				
				String[] strArray4=strArray3[1].split("</result>");				
				QianyuLog.addLog("HttpRequest","parseResult uid=",strArray4[0]);				
				response=new Response(SharedConstants.CALL_RET_VALUE_SUCCESS,null,strArray4[0]);
			}
			// The failure branch builds its Response with a null third argument; only a non-null
			// result is copied into Common and persisted.
			if(response.getResult()!=null)
			{
				Common.userDeviceId=(String)response.getResult();
				SharedPreferences qianyuClient= ac.getSharedPreferences(Common.eltanixInfo, Context.MODE_PRIVATE);	
				SharedPreferences.Editor editorqy=qianyuClient.edit();
				editorqy.putString(Common.userDeviceIdStr, Common.userDeviceId);
				// commit writes synchronously on this worker thread.
				editorqy.commit();
				
			}
		}
		public void parseKeyIdResult(String xml)
		{
			String[] strArray=xml.split("<state>");
			if(strArray.length<2)
				return;
			String[] strArray2=strArray[1].split("</state>");
			// Any state other than success schedules a retry after 1.5 s under the same shared cap
			// of 10.
			if(!strArray2[0].equals(SharedConstants.CALL_RET_VALUE_SUCCESS))
			{
				if(httpGetRetryCount<10)
				{
					Timer httpGetRetryTimer=new Timer();
					httpGetRetryCount++;
					httpGetRetryTimer.schedule(new HttpGetRetryTask(this), 1500);
				}
				return;
			}
			
			ContextXmlParser.parseContexts(ac,xml);
		}


}
