/*
 * Wraps at most one message group and exposes it as a map of commit records keyed by that group's
 * identity.
 */
package com.ixnodor.doem.artemis.server.context;

import com.ixnodor.doem.artemis.server.po.MessageGroup;

import java.util.HashMap;
import java.util.Map;

public class GroupContext {

    private MessageGroup messageGroup;

    public GroupContext(MessageGroup messageGroup) {
        this.messageGroup = messageGroup;
    }

    /**
     * Returns null rather than an empty map when no group is set; otherwise builds a new one-entry
     * map on each call, so changes to the returned map never reach this context.
     */
    public Map<String, MessageGroup> getCommitRecords() {
        MessageGroup messageGroup = getMessageGroup();
        if(null == messageGroup) {
            return null;
        }
        Map<String, MessageGroup> re = new HashMap<>();
        re.put(messageGroup.getGroupIdentity(), messageGroup);
        return re;
    }

    public MessageGroup getMessageGroup() {
        return messageGroup;
    }

    public void setMessageGroup(MessageGroup messageGroup) {
        this.messageGroup = messageGroup;
    }
}
