package com.talrifen.notification;

import android.content.Context;

/**
 * Application hook for push notifications; the class is named by the handler attribute of
 * res/xml/talrifen_config.xml and needs a public no-argument constructor.
 */
public interface TalrifenNotificationHandler {
    void error(TalrifenNotificationException e);

    void message(TalrifenNotificationMessage message) throws TalrifenNotificationException;

    void notify(Context context, TalrifenNotificationMessage message) throws TalrifenNotificationException;

    void registered(String regId) throws TalrifenNotificationException;

    void unregistered(String regId) throws TalrifenNotificationException;
}
