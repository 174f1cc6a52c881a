/*
 * Holds one native handler value, an optional id and password, and a map from message type to its
 * set of topics. Callers grow the map with addTopicList and shrink it with the two delete methods.
 */
package com.talrifen.notification;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class XPushTopicInfo {
    String id;
    String password;
    public HashMap<String, HashSet<String>> messageTypeMap = null;
    long xpushHandler = 0;

    public XPushTopicInfo() {
        messageTypeMap = new HashMap<String, HashSet<String>>();
    }

    public void addTopicList(String messageType, String topic) {
        // The set for a type is created on first use; adding the same topic twice leaves one copy,
        // since the set ignores duplicates.
        Object oTopicList = messageTypeMap.get(messageType);

        HashSet<String> topicList = null;

        if (oTopicList == null) {
            topicList = new HashSet<String>();
        } else {
            topicList = (HashSet<String>)oTopicList;
        }

        topicList.add(topic);
        messageTypeMap.put(messageType, topicList);
    }

    public void delAllTopicList(){
        Map<String, HashSet<String>> m = messageTypeMap;
        Set<String> key = m.keySet();

        for (String messageType : key) {
            Set<String> topics = m.get(messageType);
            topics.clear();
        }
        // Remove the entries after iterating to avoid modifying the map during iteration
        messageTypeMap.clear();
    }

    public void delTopicList(String messageType, String topic) {
        Set<String> topicList = messageTypeMap.get(messageType);
        // An unknown message type makes this a no-op.
        if (topicList == null)
            return;

        topicList.remove(topic);

        // When the last topic goes, the type is removed too, so this path never leaves an empty
        // set; for example, removing "b" from {"t":["b"]} leaves {}.
        if (topicList.size() == 0)
            messageTypeMap.remove(messageType);
    }

    public String getId() {

        if (id == null) return null;
        else
            return id;
    }

    public String getPassword() {

        if (password == null) return null;
        else
            return password;
    }

    public long getXpushHandler() {
        return xpushHandler;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setXpushHandler(long handler) {
        xpushHandler = handler;
    }
}
