/*
 * Uploads a byte payload, mainly recorded audio for transcription, as a multipart POST whose
 * form-data header carries client metadata, then parses the tagged reply into a Response. run
 * sends the whole body at once; prepareUpload, writeChunk and finishUpload let it be streamed
 * between openConnection and closeStreams instead. Each transcription request takes a fresh
 * sequence number from Common.audioUploadId, and only the request still holding the latest number
 * reports to the listener, so replies to older uploads are just logged.
 */
package com.eltanix.platform;

import com.eltanix.common.ClientVersion;
import com.eltanix.common.Common;
import com.eltanix.common.QianyuInterface;
import com.eltanix.common.QianyuLog;
import com.eltanix.common.Response;
import com.eltanix.common.SRResult;
import com.eltanix.common.SRResultList;
import com.eltanix.common.SharedConstants;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpMultipartRequest extends NetworkProbe implements Runnable
{
	  /**
	   * A private copy of the caller's bytes, filled element by element in the constructor.
	   */
	  private byte[] fileBytes;
	  protected HttpURLConnection connection=null;	
	  private URL url=null;
	  protected InputStream responseStream=null;	
	  
	  // for post related
	  protected DataOutputStream outputStream;
	  private String lineEnd = "\r\n";
	  private String twoHyphens = "--";
	  
	  // for data parsing
	  private String opcode;
	  protected int keyId;
	  /**
	   * Sequence number for transcription requests; compared with Common.audioUploadId before any
	   * result or error is shown.
	   */
	  protected int uploadId;
	  private int appId;
	  
	  QianyuInterface listener;
	  //constructor
		public HttpMultipartRequest(QianyuInterface qyInt,String type,byte[] fileBytes,int keyId, int appId)
		{
			this.listener=qyInt;
			this.opcode=type;
			this.keyId=keyId;
			this.appId=appId;
			if(fileBytes!=null)
			{
				this.fileBytes=new byte[fileBytes.length];
				for(int i=0;i<fileBytes.length;i++)
				{
					this.fileBytes[i]=fileBytes[i];
				}
			}
			// == compares string references, so this matches when callers pass the same literal,
			// which Java interns.
			if(type=="transcribe_audio")
			{
				Common.audioUploadId++;
				uploadId=Common.audioUploadId;
			}
		}
		
		/**
		 * Reads the reply by splitting on tag text. Example:
		 * '<state>S</state><resultid>r</resultid><list><int>7</int><word><value>hi</value><weight>5</weight></word></list>',
		 * with S the success code, gives one SRResult(r, 7, hi, 5). Any other state yields a
		 * Response carrying that state and the <result> text. The result is also stored in the
		 * inherited response field.
		 */
		final protected Response parseResponse(String strResult)
		{
			if(strResult==null || strResult=="")
			{
				response= new Response(SharedConstants.CALL_RET_VALUE_FAILURE,"No content",null);
				return response;
			}
			String[] strArray=strResult.split("<state>");
			// A reply with no state tag fails with the message "识别失败" (recognition failed).
			if(strArray.length<2)
			{
				response=new Response(SharedConstants.CALL_RET_VALUE_FAILURE,"识别失败","no state in SR result");
				return response;
			}
				String[] strArray2=strArray[1].split("</state>");
			if(strArray2[0].equals(SharedConstants.CALL_RET_VALUE_SUCCESS))
			{
				String[] strArray3=strResult.split("<resultid>");
				String[] strArray4=strArray3[1].split("</resultid>");
				String resultId=strArray4[0];
				strArray=strResult.split("<list>");				
				strArray2=strArray[1].split("<int>");
				String[] strArray5=strArray2[1].split("</int>");
				String id1=strArray5[0];
				
				SRResultList srResultList=new SRResultList();
				strArray2=strArray[1].split("</list>");
				strArray=strArray2[0].split("<word>");
				// Index 0 is the text before the first <word>, so words start at 1; a non-numeric
				// weight throws NumberFormatException out to the caller.
				for(int i=1;i<strArray.length;i++)
				{
					strArray2=strArray[i].split("<value>");
					strArray3=strArray2[1].split("</value>");
					strArray4=strArray[i].split("<weight>");
					String[] strArray5i=strArray4[1].split("</weight>");
					int weight=Integer.parseInt(strArray5i[0]);
					SRResult srResult=new SRResult(resultId,id1,strArray3[0],weight);
					srResultList.addList(srResult);
				}
				response=new Response(SharedConstants.CALL_RET_VALUE_SUCCESS,null,srResultList);
			}
			else
			{
				strArray=strResult.split("<result>");
				if(strArray.length<2)
				{
					response=new Response(strArray2[0],"识别失败","no result in SR result");
					return response;
				}
				String[] strArray3=strArray[1].split("</result>");
				
				String srString="";				
				if(strArray3!=null)
					srString=strArray3[0];
		
				response=new Response(strArray2[0],srString,srString);
			}
			return response;
		}	
		//data transfer to server
		final protected String buildMultipartHeader()
		{
			// The boundary here must match the one in the Content-Type header set in
			// openConnection and the closing one written after the payload.
			String fileField="fileField";
			String fileName="fileName.xxx";
			String boundary="----------V2ymHFg03ehbqgZCaKO6jy";
			final StringBuffer buf = new StringBuffer(twoHyphens+boundary+lineEnd);
			String val;
			// All metadata travels as attributes of one Content-Disposition line, such as aId="3";
			// file_size is added only when bytes were given.
			buf.append("Content-Disposition: form-data;");
			
			val = Common.os;
			buf.append("os=\"" + val  + "\";");
			val = ClientVersion.version;
			buf.append("ver=\"" + val + "\";");
			val = String.valueOf(appId);
			buf.append("aId=\"" + val  + "\";");
			val = Common.userDeviceId;
			buf.append("uId=\"" + val  + "\";");
			val = String.valueOf(keyId);
			buf.append("kId=\"" + val  + "\";");
			val = opcode;
			buf.append("opcode=\"" + val  + "\";");
			if(fileBytes!=null)
			{
				val = String.valueOf(fileBytes.length);
				buf.append("file_size=\"" + val  + "\";");
			}
			// The same type value is reused as the file part's Content-Type on the last line.
			if(Common.streaming)
			{
				val=SharedConstants.VALUE_TYPE_STREAMING_AMR;
			}
			else
			{
				val=SharedConstants.VALUE_TYPE_AMR2;
			}
			
			buf.append("type=\"" + val  + "\";");
			// Only transcription requests send their sequence number; others send 0.
			if(opcode=="transcribe_audio")
			{				
				buf.append("reqid=\"" +  uploadId  + "\";");
			}
			else
			{
				buf.append("reqid=\"0\";");
			}
			buf.append("Content-Disposition: form-data; name=\"").append(fileField).append("\"; filename=\"").append(fileName).append("\"\r\n").append("Content-Type: ").append(val).append("\r\n\r\n");
			return buf.toString();
		}
		
		/**
		 * Builds header, payload and closing boundary in memory and sends them in one writeChunk;
		 * the output stream is closed before getInputStream so the request is complete before the
		 * reply is read. Only transcription replies are parsed and passed on.
		 */
		@Override
		public void run() 
		{
        	byte[] br;
			String boundary="----------V2ymHFg03ehbqgZCaKO6jy";	
			try 
			{
				QianyuLog.addLog(HttpMultipartRequest.class,"run","type="+opcode+"url="+Common.uploadUrl);
				openConnection();			
				ByteArrayOutputStream baos = new ByteArrayOutputStream();		
				String multipartHeader=this.buildMultipartHeader();
				baos.write(multipartHeader.getBytes());
				baos.write(fileBytes);
				QianyuLog.addLog(HttpMultipartRequest.class,"run","1 fileByte="+fileBytes.length);
				// The closing delimiter is CRLF, two hyphens, the boundary and two more hyphens.
				baos.write((lineEnd+twoHyphens+boundary+twoHyphens+lineEnd).getBytes());
				br=baos.toByteArray();
				baos.close();
				writeChunk(br, br.length);		
				if(outputStream!=null)
				{
					outputStream.close();
				}
				outputStream = null;	
				responseStream= connection.getInputStream();
				String strResult = readFromServer(responseStream);				
	
				if(opcode=="transcribe_audio")
				{
					Response res=parseResponse(strResult);
					if(res.getState()==SharedConstants.CALL_RET_VALUE_SUCCESS_INT)
					{
								
						if(listener!=null)
						{
							if(uploadId==Common.audioUploadId)
								listener.showSRResult(res,true);	
							else
								QianyuLog.addLog(HttpMultipartRequest.class,"run", "Common.audioUpload="+Common.audioUploadId+"audioUploadId="+uploadId);
						}
						else
						{							
							QianyuLog.addLog(HttpMultipartRequest.class,"run", "qyInterface==null");
						}
					}
					else
					{
						// When Common.returnNoVoice is set, a failed recognition is only logged
						// and the listener hears nothing.
						if(Common.returnNoVoice)
						{
							QianyuLog.addLog(HttpMultipartRequest.class,"run", "noVoice");
						}
						else
						{
							if(listener!=null)
							{
								if(uploadId==Common.audioUploadId)
									listener.showError("识别失败");
								else						
									QianyuLog.addLog(HttpMultipartRequest.class,"run", "Common.audioUpload="+Common.audioUploadId+"audioUploadId="+uploadId);
							}
							else
							{							
								QianyuLog.addLog(HttpMultipartRequest.class,"run", "qyInterface==null");
							}
						}
					}
				}
			}
			catch (FileNotFoundException fnfe)
			{
				// HttpURLConnection raises FileNotFoundException from getInputStream for a
				// not-found status; this path reports through showSRResult with an exception
				// state, unlike the showError used below.
				QianyuLog.addLog(HttpMultipartRequest.class,fnfe,"run");				
				if(listener!=null && opcode=="transcribe_audio")
				{
					if(uploadId==Common.audioUploadId)
					{
						Response res = null;
						if(Common.debug)
						{
							res=new Response(SharedConstants.CALL_RET_VALUE_EXCEPTION,"网络连接失败 fe",fnfe);
						}
						else
						{
							res=new Response(SharedConstants.CALL_RET_VALUE_EXCEPTION,"网络失败",fnfe);
						}			
						listener.showSRResult(res,true);
					}
					else
						QianyuLog.addLog(HttpMultipartRequest.class,"run type="+opcode,"oldRequest3");
				}	
			}
			catch (Exception e) 
			{
				// Other failures reach the listener only for the current transcription request.
				QianyuLog.addLog(HttpMultipartRequest.class,e,"run 123 type="+opcode);
				if(listener!=null)
				{
					if(opcode=="transcribe_audio")
					{
						if(Common.audioUploadId==uploadId)
						{
							if(Common.debug)
								listener.showError("网络传输失败 hr 1");
							else
								listener.showError("网络失败");
						}
						else
						{
							QianyuLog.addLog(HttpMultipartRequest.class,"run type="+opcode,"Common.audioUpload="+Common.audioUploadId+"audioUploadId="+uploadId);		
						}
					}
				}
				else
				{							
					QianyuLog.addLog(HttpMultipartRequest.class,"run qyinterface==null type="+opcode, "Common.audioUpload="+Common.audioUploadId+"audioUploadId="+uploadId);
				}	
			} 
			finally 
			{
				try 
				{
					// Always runs, so the connection is dropped even after a failed send or parse.
					closeStreams();			
				} 
				catch (Exception e) 
				{
					QianyuLog.addLog(HttpMultipartRequest.class,e,"run final");
				}
				QianyuLog.addLog(HttpMultipartRequest.class,"run type="+opcode,"http multipart send finished ");
		    }
		}
		/**
		 * Request properties and modes must all be set before getOutputStream, which is why it
		 * comes last.
		 */
		final protected void openConnection() throws IOException 
		{
			String webURL;
			if(Common.isCMWAP)
		  	{
				webURL="http://10.0.0.172/QianYuSrv/uploader?";
		  	}
		  	else
		  	{
				webURL=Common.uploadUrl;
		  	}
			url=new URL(webURL);	
			connection=(HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			if(Common.isCMWAP)
		  	{
				connection.setRequestProperty("X-Online-Host",Common.serverIp);
		  	}
			connection.setDoInput(true);
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			connection.setDoOutput(true);

			connection.setUseCaches(false);
			if(Common.streaming)
			{
				// Chunk length 0 lets HttpURLConnection pick its default chunk size, so bytes go
				// out as written instead of after the whole body is buffered.
				connection.setChunkedStreamingMode(0);
			}
			if(opcode!="transcribe_audio")
			{
				connection.setRequestProperty("Content-Type","multipart/form-data;boundary=----------V2ymHFg03ehbqgZCaKO6jy;charset=UTF8");
			}
			else
			{
				connection.setRequestProperty("Content-Type","multipart/form-data;boundary=----------V2ymHFg03ehbqgZCaKO6jy");
			}
	
			
			outputStream = new DataOutputStream(connection.getOutputStream());			

		}
		/**
		 * Nulls every field after closing, so a second call does nothing.
		 */
		final protected void closeStreams() throws IOException 
		{
			if(responseStream!=null)
				responseStream.close();
			if(outputStream!=null)
				outputStream.close();
			if(connection!=null)
				connection.disconnect();
			
			responseStream = null;
			outputStream=null;
			connection=null;

		}
		// streaming upload: the multipart header before the audio, the closing boundary after it
		final protected void prepareUpload() throws IOException 
		{
			// Must follow openConnection; before it, writeChunk finds no stream and silently drops
			// the data.
			byte[] header=buildMultipartHeader().getBytes();
			writeChunk(header, header.length);
		}
		final protected void finishUpload() throws IOException 
		{
			String boundary="----------V2ymHFg03ehbqgZCaKO6jy";
			byte[] end=(lineEnd+twoHyphens+boundary+twoHyphens+lineEnd).getBytes();
			writeChunk(end, end.length);
		}
		/**
		 * Writes the first avail bytes and flushes at once, so each call is pushed out as it
		 * comes; a null stream makes it a no-op.
		 */
		final protected void writeChunk(byte[] bytes, int avail) throws IOException 
		{
			if (outputStream != null) 
			{
				outputStream.write(bytes, 0,  avail);
				outputStream.flush();
				System.out.println("sent "+avail);
			}
		}
}
