package com.talrifen;

import com.talrifen.util.FileLog;

public class TalrifenUpdateException extends Exception {
	
	private static final String LOG_TAG = "TalrifenUpdateException";
	
	private TalrifenUpdateManager updateManager = null;

	public TalrifenUpdateException(String message) {
		super(message);
	}
	
	public TalrifenUpdateException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * The cause must be non-null. getMessage() keeps the full cause string; only the update
	 * manager and the log get the reformatted text.
	 */
	public TalrifenUpdateException(Throwable cause) {
		super(cause);
		setMessage(cause.toString());
	}
	
	private void setMessage(String message){
		
		// For example "java.io.IOException: disk full" becomes "\nIOException\ndisk full".
		// A cause without a message has no ':' and keeps its whole name.
		int end = message.indexOf(":") < 0 ? message.length() : message.indexOf(":");
		String firstStr = message.substring(0, end);
		
		 /*
    	 * 예외 문자열을 ':' 앞의 클래스명(패키지명 제외)과 ':' 이후의 메시지로 나누어
    	 * 에러 메시지를 따로 저장한다.
    	 *  =======================
    	 *  클래스명
    	 *  에러 메시지
    	 *  =======================
    	 */
		int topIdx = firstStr.lastIndexOf(".");			
		firstStr = "\n" + firstStr.substring(topIdx+1, firstStr.length());
		firstStr += "\n";
		firstStr += message.substring(Math.min(end+2, message.length()), message.length());
		
		updateManager = TalrifenUpdateManager.getInstance();
    	
		updateManager.setErrorMsg(firstStr);
    	
    	FileLog.d(LOG_TAG, firstStr);
	}

}
