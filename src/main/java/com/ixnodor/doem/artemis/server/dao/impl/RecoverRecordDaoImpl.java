/*
 * Stores, deletes and looks up recovery records in the RECOVER_RECORD index. Saving and the
 * healing-id lookup catch every exception, log its stack trace and report false or null instead.
 * Deletion and lookup by id let exceptions propagate. The healing-id lookup returns only the
 * record with the latest startTime.
 */
package com.ixnodor.doem.artemis.server.dao.impl;

import com.ixnodor.doem.artemis.recover.RecoverRecord;
import com.ixnodor.doem.artemis.server.constant.ESIndex;
import com.ixnodor.doem.artemis.server.dao.EsQueryCreator;
import com.ixnodor.doem.artemis.server.dao.RecoverRecordDao;
import com.ixnodor.doem.artemis.server.vo.QueryCondition;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Repository;

@Primary
@Repository
public class RecoverRecordDaoImpl extends RestBaseDAOImpl<RecoverRecord> implements RecoverRecordDao {

    private static final Logger log = LoggerFactory.getLogger(RecoverRecordDaoImpl.class);

    public static final String index = ESIndex.RECOVER_RECORD.getIndexName();

    public static final String type = ESIndex.RECOVER_RECORD.getType();

    @Autowired
    public RecoverRecordDaoImpl(EsQueryCreator queryCreator) {
        this.queryCreator = queryCreator;
    }

    /**
     * Despite the throws clause, any failure is logged and returned as false, so callers learn of
     * failures only through the return value.
     */
    @Override
    public boolean saveRecoverRecord(RecoverRecord recoverRecord) throws Exception {
        try {
            return save(index, type, recoverRecord);
        }catch (Exception e){
            log.error("save recover failed:{}", ExceptionUtils.getStackTrace(e));
        }
        return false;
    }

    @Override
    public boolean deleteRecoverRecord(String id) throws Exception {
        return delete(index, type, id);
    }

    @Override
    public RecoverRecord getRecoverRecord(String id) throws Exception {
        // Looks the record up with a term on its id field through getByConditions, rather than
        // fetching the document by its key.
        List<QueryCondition> queryConditions = new ArrayList<>();
        queryConditions.add(new QueryCondition("id", id, "must", "term",true));
        return getByConditions(index, type, queryConditions, RecoverRecord.class);
    }

    /**
     * Returns the newest record for this healingId and healingParam pair. Sorting by startTime
     * descending with size 1 means records started at 1, 5 and 3 yield the one started at 5.
     */
    @Override
    public RecoverRecord getRecoverRecordByHealingId(String healingId, String healingParam) throws Exception {
        try {
            List<QueryCondition> queryConditions = new ArrayList<>();
            queryConditions.add(new QueryCondition("healingId", healingId, "must", "term",true));
            queryConditions.add(new QueryCondition("healingParam", healingParam, "must", "term",true));

            LinkedHashMap<String, Boolean> sort = new LinkedHashMap<>(5);
            sort.put("startTime", false);
            List<RecoverRecord> recoverRecordList = search(index, type, queryConditions, sort, 0, 1);
            // No match, or a null result, gives null, and so does any exception caught below.
            if(recoverRecordList==null||recoverRecordList.size()<=0){
                return null;
            }
            return recoverRecordList.get(0);
        }catch (Exception e){
            log.error(ExceptionUtils.getStackTrace(e));
            return null;
        }
    }
}
