package com.talrifen.view.googlemap;

/**
 * Error of the map plugin. Constructing it reports the error code to the engine through
 * TalrifenMapEvent.onerror, so a throw that is caught at once still reaches the script.
 */
public class TalrifenMapException extends Exception {

	private final int errorCode;

	public TalrifenMapException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
		report();
	}

	public TalrifenMapException(Throwable cause, int errorCode) {
		super(cause);
		this.errorCode = errorCode;
		report();
	}

	private void report() {
		TalrifenMapEvent mapEvent = TalrifenMapEvent.getInstance();
		if (mapEvent != null) {
			mapEvent.onerror(errorCode);
		}
	}
}
