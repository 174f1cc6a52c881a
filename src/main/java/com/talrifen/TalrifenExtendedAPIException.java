/*
 * A checked exception for extension-object failures; each constructor that takes a message or a
 * cause prints the stack trace as soon as it is built.
 */
package com.talrifen;

public class TalrifenExtendedAPIException extends Exception {
	public TalrifenExtendedAPIException() {
		super();
	}
	
	public TalrifenExtendedAPIException(String message) {
		super(message);
		printStackTrace();
	}

	public TalrifenExtendedAPIException(String message, Throwable cause) {
		super(message, cause);
		printStackTrace();
	}

	public TalrifenExtendedAPIException(Throwable cause) {
		super(cause);
		printStackTrace();
	}
}
