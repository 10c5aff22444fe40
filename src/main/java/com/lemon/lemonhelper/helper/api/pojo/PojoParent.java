package com.lemon.lemonhelper.helper.api.pojo;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parent Pojo Object
 * 
 */
public class PojoParent implements Serializable {
	private static final long	serialVersionUID	= 3668194813198912347L;
	public static final String LINE_SEPARATOR = System.getProperty("line.separator");
	private static String TAG = "PojoParent";
	/**
	 * Non-null only after setException. getExceptionMessage relies on the flag, not on a null
	 * check.
	 */
	protected Exception mException;
	/**
	 * Whether the Exception is set to the request or not.
	 */
	private boolean flagExceptionRaised = false;
	protected String status;
	protected String message;
	
	public String getExceptionMessage() {
		// Returns "NA" when nothing was recorded. It can still return null if the exception
		// carries no message.
		return flagExceptionRaised ? mException.getMessage() : "NA";
	}

	/**
	 * Records the exception and raises the flag. A later call replaces the earlier exception, and
	 * nothing clears the flag.
	 */
	public void setException(Exception excep) {
		mException = excep;
		flagExceptionRaised = true;
		StackTraceElement	stack[] = mException.getStackTrace();
		int stackLength = stack.length;
		StringBuilder eMessage = new StringBuilder();
		for (int i = 0; i < stackLength; i++) {
			StackTraceElement element = stack[i];
			eMessage.append("Index: " + LINE_SEPARATOR);
			eMessage.append("ClassName: " + element.getClassName() + LINE_SEPARATOR);
			eMessage.append("MethodName: " + element.getMethodName() + LINE_SEPARATOR);
			eMessage.append("FileName: " + element.getFileName() + LINE_SEPARATOR);
			eMessage.append("LineNumber: " + element.getLineNumber() + LINE_SEPARATOR);
		}
	}

	public boolean isExceptionRaised() {
		return flagExceptionRaised;
	}
	
	public enum STATUS {
		/**
		 * STATUS and MESSAGE hold JSON key names. SUCCESS holds the status value that means
		 * success.
		 */
		STATUS("status"), SUCCESS("0"), MESSAGE("message");
		private String status = "";
		STATUS(String pStatus) {
			this.status = pStatus;
		}
		public String value() {
			return status;
		}
	}
	/**
     * To Parse the status of the response.
     * 
     * @param pJson Response JSONObject
     * @return code Returns 0 or 1
     * @throws JSONException
     */
    public String parseStatus(JSONObject pJson) throws JSONException {
    	// Defaults to failure. A null pJson, or a missing or non-string status, returns "1". A
    	// status of "0" in any case returns "0". The raw status is kept in the field.
    	String code = "1";
    	if(pJson!=null) {
	        try {
	            status = pJson.getString(STATUS.STATUS.value());
	            if(status.equalsIgnoreCase(STATUS.SUCCESS.value())) {
	                code = "0";
	            } else {
	                code = "1";
	            }
	        } catch(JSONException je) {
	            setException(je);
	        }
    	}
        return code;
    }
    
    /**
     * To parse the message of the response.
     * 
     * @param pJson Response JSONObject
     * @return Message String
     * @throws JSONException
     */
    public String parseMessage(JSONObject pJson) throws JSONException {
    	// Not guarded. A missing key throws JSONException, and a null pJson throws
    	// NullPointerException.
    	return message = pJson.getString(STATUS.MESSAGE.value());
    }
    
    /**
	 * To Parse the given date and time string to {@link java.util.Date}. And
	 * the date and time format should be 'yyyy-MM-dd HH:mm:ss'.
	 * 
	 * @param pDateTime
	 *            String representation of date and time
	 * @return date object according the given date and time string
	 */
	public Date parseDateTime(String pDateTime) throws ParseException {
		// A new formatter is built per call because SimpleDateFormat is not thread-safe.
		// Locale.ENGLISH keeps parsing independent of the device language. The device time zone
		// applies.
		SimpleDateFormat lDTFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		return lDTFormat.parse(pDateTime);
	}

	/**
	 * To Parse the given date string to Date. And the date format should be
	 * 'yyyy-MM-dd'.
	 * 
	 * @param pDate
	 *            String representation of date
	 * @return date object according the given date string
	 */
	public Date parseDate(String pDate) throws ParseException {
		SimpleDateFormat lDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
		return lDateFormat.parse(pDate);
	}

	/**
	 * To parse time given in 12 hours format. And the time format
	 * should be 'hh:mm a'.
	 * 
	 * @param pTime12Hours
	 *            String representation of time in 12 hours format.
	 * @return date object according the given time string
	 */
	public Date parseTime12Hours(String pTime12Hours) throws ParseException {
		// AM/PM markers must be English. The date part of the result defaults to the epoch day.
		SimpleDateFormat lParsedFormatTime12Hours = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
		return lParsedFormatTime12Hours.parse(pTime12Hours);
	}
	
	/**
	 * To Parse the given Date to date string. And the date format should be
	 * 'yyyy-MM-dd'.
	 * 
	 * @param pDate
	 *            Date Object
	 * @return string representation of date according the given date
	 */
	public String formatDate(Date pDate) {
		// Month and day are zero-padded, giving yyyy-MM-dd.
		return String.format("%1$tY-%1$tm-%1$td", pDate);
	}

	/**
	 * To Parse the given date time to date string. And the date format should
	 * be 'yyyy-MM-dd HH:mm:ss'.
	 * 
	 * @param pDate
	 *            Date Object
	 * @return string representation of date time according the given date to
	 *         String.
	 */
	public String formatDateTime(Date pDate) {
		// %TT is 24-hour HH:mm:ss.
		return String.format("%1$tY-%1$tm-%1$td %1$TT", pDate);
	}

	/**
	 * Format the time to String.
	 * 
	 * @param pTime
	 *            Date Object
	 * @return string representation of time
	 */
	public String formatTime(Date pTime) {
		// %Tr is 12-hour hh:mm:ss with an upper-case AM/PM marker.
		return String.format("%1$Tr", pTime);
	}
}
