/*
 * Constants for requests and replies: request parameter names, parameter values such as upload
 * file type codes, integer return codes, selection markers and XML reply templates. Return codes
 * form bands: 0 is success, 10000 to 10010 general failures, 20001 and 20002 above the retry base,
 * 30001 to 30003 recognition outcomes, and codes counting down from 50000 for the VR group. Most
 * int codes have a matching String constant; Response compares its parsed state only against the
 * int forms.
 */
package com.eltanix.common;

public class SharedConstants {

	/*
	 * Request key constants
	 */

	public final static String NAME_APP_ID = "aId";
	public final static String NAME_KEYWORD_ID = "kId";
	public final static String NAME_USERDEVICE_ID = "uId";
	
	/**
	 * NAME_FILE_TYPE and NAME_TYPE share the key type, as MULTIPLE_PART_NAME and NAME_NAME share
	 * name, so either constant of a pair yields the same parameter.
	 */
	public final static String NAME_FILE_TYPE = "type";
	public final static String NAME_FILE_SIZE = "file_size";
	public final static String MULTIPLE_PART_NAME = "name";
	
	public final static String NAME_OPT = "opcode";

	public final static String NAME_LOCATION = "location";
	public final static String NAME_TIME = "time";


	public final static String NAME_FILE = "filename";
	public final static String NAME_USER = "userName";
	public final static String NAME_EMAIL = "email";
	public final static String NAME_PASS = "password";
	public final static String NAME_TYPE = "type";
	public final static String NAME_SR = "sr";
	public final static String NAME_SESSION_ID = "sessionid";

	public final static String NAME_NAME = "name";
	public final static String NAME_BLOG_ENTRY_ID = "blogentryid";
	public final static String NAME_BLOG_ID = "blogid";
	public final static String NAME_POST_ID = "postid";
	public final static String NAME_ENTRY_ID = "entryid";
	public final static String NAME_LATITUDE = "latitude";
	public final static String NAME_LONGTITUDE = "longtitude";
	public final static String NAME_TITLE="title";
	public final static String NAME_TMP_ENTRYID = "tmp_entry_id";
	public final static String NAME_NEW_PAGE = "new";	
	public final static String NAME_DEBUG_XML = "debug";
	public final static String NAME_PAGE_NUM = "page";
	public final static String NAME_SEC = "sec";
	public final static String NAME_ALL = "all";
	public final static String NAME_TRAN_ID ="tranid";
	public static final String NAME_PARAM_LANGUAGE="language";
	
	public static final String NAME_OS="os";
	public static final String NAME_VERSION="ver";
	public static final String NAME_REQUESTID="reqid";
	



	public static final String VALUE_PARAM_ELTANIX_APP_ID = "2";
	/**
	 * Indexes 0 to 4 select the five context ids; final fixes the array reference, not its
	 * elements, which any caller can reassign.
	 */
	public static final String[] VALUE_PARAM_ELTANIX_CONTEXT_ID = { "141", "142","143", "144", "145" };
	public static final String VALUE_PARAM_LANGUAGE_CHINESE = "chinese";
	
	public static final String VALUE_PARAM_UPLOAD_RESULT="user_selection";
	public static final String VALUE_PARAM_UPLOAD_DEBUG_LOG="debug_log";
	public static final String VALUE_PARAM_UPLOAD_AUDIO="transcribe_audio";

	//the upload file type
	public static final String VALUE_TYPE_AUDIO = "1";
	public static final String VALUE_TYPE_IMAGE = "2";			
	public static final String VALUE_TYPE_TEXT = "3";
	public static final String VALUE_TYPE_VIDEO = "4";	
	public static final String VALUE_TYPE_AMR = "5";	
	public static final String VALUE_TYPE_VOICE_TRAINNING = "7";
	/**
	 * TEST and PCM share code 0, and VOICE_TRAINNING and WEAK_PCM both use 7, so a receiver cannot
	 * tell those pairs apart by this value alone.
	 */
	public static final String VALUE_TYPE_TEST = "0";
	public static final String VALUE_TYPE_PCM = "0";
	public static final String VALUE_TYPE_AMR2 = "6";
	public static final String VALUE_TYPE_WEAK_PCM = "7";
	public static final String VALUE_TYPE_UNKNOWN = "8";
	public static final String VALUE_TYPE_STREAMING_AMR = "9";
	public static final String VALUE_TYPE_STREAMING_FILE = "10";
	public static final String VALUE_TYPE_STREAMING_PCM = "11";
	public static final String VALUE_TYPE_STREAMING_GSM = "12";
	public static final String VALUE_TYPE_CAF = "13";
	public static final String VALUE_TYPE_STREAMING_CAF = "14";

	/**
	 * A text marker rather than a numeric code, unlike VALUE_TYPE_STREAMING_AMR, which is 9.
	 */
	public static final String VALUE_TYPE_STREAMING_AMR_POST_FIX = "STREAMING_AMR";
	/**
	 * Code 15 continues the numeric sequence after STREAMING_CAF at 14.
	 */
	public static final String VALUE_TYPE_PCM_U32BE="15";
	/**
	 * SR Types
	 */
	public static final int noSR=0;
	public static final int SR = 1;

	
    /**
     * Each result code pairs an int for comparisons with a String built by String.valueOf from it,
     * so the two always agree; for example success is 0 and "0".
     */
    public static final int CALL_RET_VALUE_SUCCESS_INT = 0;
    public static final String CALL_RET_VALUE_SUCCESS = String.valueOf(CALL_RET_VALUE_SUCCESS_INT);
    
    public static final int CALL_RET_VALUE_OVERRIDE_REQ_INT=10001;
    public static final String CALL_RET_VALUE_OVERRIDE_REQ=String.valueOf(CALL_RET_VALUE_OVERRIDE_REQ_INT);

    public static final int CALL_RET_VALUE_FAILURE_INT = 10002;
    public static final String CALL_RET_VALUE_FAILURE = String.valueOf(CALL_RET_VALUE_FAILURE_INT);

    public static final int CALL_RET_VALUE_IN_PROGRESS_INT = 10003;
    public static final String CALL_RET_VALUE_IN_PROGRESS = String.valueOf(CALL_RET_VALUE_IN_PROGRESS_INT);
    
    public static final int CALL_RET_VALUE_FAILURE_NO_LOGIN_INT = 10004;
    public static final String CALL_RET_VALUE_FAILURE_NO_LOGIN = String.valueOf(CALL_RET_VALUE_FAILURE_NO_LOGIN_INT);

    /**
     * Declared after 10001 to 10004 but numerically first in this group; Response starts with this
     * value and keeps it when the state text cannot be parsed.
     */
    public static final int CALL_RET_VALUE_EXCEPTION_INT = 10000;
    public static final String CALL_RET_VALUE_EXCEPTION = String.valueOf(CALL_RET_VALUE_EXCEPTION_INT);
    
    public static final int CALL_RET_VALUE_FILE_CORRUPTION_INT=10009;
    public static final String CALL_RET_VALUE_FILE_CORRUPTION = String.valueOf(CALL_RET_VALUE_FILE_CORRUPTION_INT);
    
    public static final int CALL_RET_VALUE_IO_EXCEPTION_INT=10010;
    public static final String CALL_RET_VALUE_IO_EXCEPTION = String.valueOf(CALL_RET_VALUE_IO_EXCEPTION_INT);
    
    /**
     * Codes above this base are meant to allow a retry.
     */
    public static final int ERRORS_CAN_RETRY_BASE=20000;
    /**
     * Retryable codes are the base plus an offset, giving 20001 and 20002; unlike their neighbours
     * these two have no String form.
     */
    public static final int CALL_RET_VALUE_APP_ID_WRONG=ERRORS_CAN_RETRY_BASE+1;
    public static final int CALL_RET_VALUE_FAILD_TO_GETID = ERRORS_CAN_RETRY_BASE+2;
    
    // for speech recognition related errors
    public static final int CALL_RET_VALUE_NOT_RECOGNIZED_INT = 30001;
    public static final String CALL_RET_VALUE_NOT_RECOGNIZED = String.valueOf(CALL_RET_VALUE_NOT_RECOGNIZED_INT);
     
    public static final int CALL_RET_VALUE_NO_RESULT_INT = 30002;
    public static final String CALL_RET_VALUE_NO_RESULT_REQ = String.valueOf(CALL_RET_VALUE_NO_RESULT_INT);
    
    /**
     * Response.getErrStr turns NOT_RECOGNIZED (30001) and NO_RESULT (30002) into the generic
     * recognition message, but NO_DATA (30003) falls through to the error text check.
     */
    public static final int CALL_RET_VALUE_NO_DATA_INT=30003;
    public static final String CALL_RET_VALUE_NO_DATA = String.valueOf(CALL_RET_VALUE_NO_DATA_INT);
    
    /**
     * Codes here count down from the base.
     */
    public static final int ERRORS_VR_BASE=50000;
    /**
     * Counting down gives 49999 for ALLOCATION_ERROR and 49998 for FILE_NOT_FOUND; the next code
     * added here would take 49997.
     */
    public static final int CALL_RET_VALUE_VR_ALLOCATION_ERROR_INT=ERRORS_VR_BASE-1;
    public static final String CALL_RET_VALUE_VR_ALLOCATION_ERROR = String.valueOf(CALL_RET_VALUE_VR_ALLOCATION_ERROR_INT);

    public static final int CALL_RET_VALUE_VR_FILE_NOT_FOUND_INT=ERRORS_VR_BASE-2;
    public static final String CALL_RET_VALUE_VR_FILE_NOT_FOUND = String.valueOf(CALL_RET_VALUE_VR_FILE_NOT_FOUND_INT);


    
    
	/**
	 * Three negative string codes, -1 to -3, kept apart from the non-negative return codes above.
	 */
	public final static String SELECTION_REJECT = "-1";
	public final static String SELECTION_NEW_INPUT = "-2";
	public final static String SELECTION_MODIFY = "-3";

	/**
	 * Template for String.format with three %s slots in order: status, session id, reason; the
	 * values are inserted unescaped.
	 */
	public final static String RET_XML_FORMAT = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
		+ " <eashop><res id='1'> "
		+ "<status>%s</status> "
		+ "<sessionid>%s</sessionid>"
		+ "<reason>%s</reason> "
		+ "</res></eashop>";
	
	/**
	 * Same as RET_XML_FORMAT with a fourth slot, info, after reason, so String.format needs four
	 * arguments in that order.
	 */
	public final static String RET_XML_FORMAT_WITHINFO = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ " <eashop><res id='1'> "
			+ "<status>%s</status> "
			+ "<sessionid>%s</sessionid>"
			+ "<reason>%s</reason>"
			+ "<info>%s</info> "
			+ "</res></eashop>";

	/**
	 * Fixed user and os strings; the user value -5 is negative like the selection markers but
	 * outside their -1 to -3 range.
	 */
	public static final String Testing_User = "-5";
	public static final String Testing_OS = "pc_windows";

		 

}
