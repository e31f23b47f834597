/*
 * Declares group storage per account: paged listing with a free-text query and sort plus a
 * matching count, save, and lookup by id or ids. It also has a name-duplicate check that takes the
 * group's own id, a status change from a JSON string, single and batch deletion, and lookups by
 * user ids.
 */
package com.ixnodor.doem.artemis.server.dao;

import com.ixnodor.doem.artemis.server.po.Group;

import java.util.List;

public interface GroupDAO {
    List<Group> listGroup(String accountId, String queryStr, String sortField, String sortOrder, int pageNo, int pageSize) throws Exception;

    long countGroup(String accountId, String queryStr) throws Exception;

    boolean saveGroup(Group group) throws Exception;

    Group doGetGroup(String accountId, String id) throws Exception;

    List<Group> doGetGroups(String accountId, List<String> ids) throws Exception;

    boolean checkNameDuplicate(String accountId, String name, String id) throws Exception;

    boolean doSetGroupStatus(String accountId, String json) throws Exception;

    boolean deleteGroup(String id) throws Exception;

    void deleteGroups(List<Group> groups) throws Exception;

    /**
     * Unlike getGroupsByUserIds, this takes no page arguments and declares no checked exception.
     */
    List<Group> filterByUserIds(String accountId, List<String> uids);

    List<Group> getGroupsByUserIds(String accountId, List<String> userIds, int pageNo, int pageSize) throws Exception;
}
