/*
 * Reads and writes sent logs through EsSaveCacheService in the SENTLOG_CACHE slot, keyed by
 * account id and incident id.
 */
package com.ixnodor.doem.artemis.server.service.impl;

import com.ixnodor.doem.artemis.server.cache.EsSaveCacheEnum;
import com.ixnodor.doem.artemis.server.po.SentLog;
import com.ixnodor.doem.artemis.server.service.EsSaveCacheService;
import com.ixnodor.doem.artemis.server.service.SentLogService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@Service
@Primary
public class SentLogServiceCacheImpl implements SentLogService {

    @Autowired
    private EsSaveCacheService esSaveCacheService;

    @Override
    public SentLog getSentLog(String accountId, String incidentId) {
        // Casts the stored entry back to SentLog.
        SentLog sentLog = (SentLog)esSaveCacheService
                .get(EsSaveCacheEnum.SENTLOG_CACHE, accountId, incidentId);
        return sentLog;
    }

    @Override
    public void saveSentLog(String accountId, SentLog sentLog) {
        // The key comes from the log's own incident id, the same pair getSentLog looks up.
        esSaveCacheService.save(EsSaveCacheEnum.SENTLOG_CACHE, accountId, sentLog.getIncidentId(), sentLog);
    }
}
