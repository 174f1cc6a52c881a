/*
 * Checked exception thrown by handler callbacks; the manager catches it, reports it through
 * onError, and treats the message as not handled.
 */
package com.talrifen.notification;

public class TalrifenNotificationException extends Exception {
    private static final long serialVersionUID = 1L;

    public TalrifenNotificationException() {
    }

    public TalrifenNotificationException(String message) {
        super(message);
    }

    public TalrifenNotificationException(String message, Throwable cause) {
        super(message, cause);
    }

    public TalrifenNotificationException(Throwable cause) {
        super(cause);
    }

}
