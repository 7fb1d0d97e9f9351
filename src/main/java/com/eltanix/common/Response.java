/*
 * Holds a parsed state code, error text and result object; getErrStr maps the state to a display
 * message.
 */
package com.eltanix.common;

public class Response {
	private int state=SharedConstants.CALL_RET_VALUE_EXCEPTION_INT;
	private String errorText;
	private Object result;
	
	public Response(String state, String errorText, Object result){
		try{
			this.state = Integer.parseInt(state);
		}catch(Exception e){
			e.printStackTrace();
		}
		this.errorText = errorText;
		this.result = result;
	}
	
	public int getState(){
		return state;
	}
	
	public String getErrStr(){
		if(state==SharedConstants.CALL_RET_VALUE_SUCCESS_INT)
			return "no error";
		
		switch (state){
		case SharedConstants.CALL_RET_VALUE_NOT_RECOGNIZED_INT: 
		case SharedConstants.CALL_RET_VALUE_NO_RESULT_INT:
		case SharedConstants.CALL_RET_VALUE_FILE_CORRUPTION_INT:
			return Common.srErrStr;
		}
		
		
		// Other failures get the generic recognition message when errorText contains failed in any
		// letter case, else errorText itself.
		if(errorText.toLowerCase().indexOf("failed")!=-1)
			return Common.srErrStr;
		
		return errorText;
	}
	
	public Object getResult(){
		return result;
	}
}
