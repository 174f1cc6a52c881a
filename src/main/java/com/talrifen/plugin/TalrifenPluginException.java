/*
 * Checked plugin failure. Constructors taking a message or a cause print the stack trace as soon
 * as the exception is created, before any catch; the no-argument one does not.
 */
package com.talrifen.plugin;

public class TalrifenPluginException extends Exception {

	public TalrifenPluginException() {
	}

	public TalrifenPluginException(String detailMessage) {
		super(detailMessage);
		printStackTrace();
	}

	public TalrifenPluginException(Throwable throwable) {
		super(throwable);
		printStackTrace();
	}

	public TalrifenPluginException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
		printStackTrace();
	}
}
