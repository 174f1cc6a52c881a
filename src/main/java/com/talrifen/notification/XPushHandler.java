/*
 * Keeps a process-wide list of XPushTopicInfo entries. Each call to setXpushHandler appends one
 * entry for a native handler value, while createInstance and getInstance manage the shared
 * instance.
 */
package com.talrifen.notification;

import com.talrifen.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class XPushHandler {
    private static XPushHandler INSTANCE;

    ArrayList<XPushTopicInfo> handlerList = null;

    public XPushHandler() {

        handlerList = new ArrayList<XPushTopicInfo>();

    }

    public static synchronized XPushHandler createInstance() {
        // Each call replaces the shared instance with an empty one, dropping entries added before;
        // getInstance returns null until this runs.
        return INSTANCE = new XPushHandler();
    }

    public static synchronized XPushHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Writes each entry's handle to the info log under the tag "#####", with id and password masked.
     */
    public void ShowAllHandle() {

        XPushTopicInfo downInfo = null;

        int cnt = handlerList.size();

        for (int index = 0; index < cnt; index++) {
            downInfo = handlerList.get(index);

            Log.i("#####", "---------------- EndfirstShowAllHandler---------------------");
            Log.i("#####", "handler                         : " + downInfo.getXpushHandler());
            Log.i("#####", "ID : ****");
            Log.i("#####", "PW :****");
            Map<String, HashSet<String>> m = downInfo.messageTypeMap;
            Set<String> key = m.keySet();

            for (String messageType : key) {
                Set<String> topics = m.get(messageType);
                for (String topic : topics) {

                }
            }
        }
    }

    public ArrayList<XPushTopicInfo> getHandlerList() {
        // Returns the field itself, so a caller's changes to the list affect this handler.
        return handlerList;
    }

    // handler 추가.
    public void setXpushHandler(long handler) {
        XPushTopicInfo xpushHanler = new XPushTopicInfo();

        xpushHanler.setXpushHandler(handler);
        // A handler value already in the list is added again as a separate entry; nothing checks
        // for duplicates.
        handlerList.add(xpushHanler);
    }

}
