/*
 * Declares storing a MessageGroup and reading one back by its accountId argument.
 */
package com.ixnodor.doem.artemis.server.dao;

import com.ixnodor.doem.artemis.server.po.MessageGroup;

public interface AlertDAO {
    public void addAlert(MessageGroup alertGroup) throws Exception;
    public MessageGroup get(String accountId) throws Exception;
}
