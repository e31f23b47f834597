/*
 * Spring component that builds one Context per batch of bucket messages. It gives each context the
 * same three injected service instances. The message list is passed through unchanged, with no
 * filtering or copying here. Note the argument order: the incident service comes before the log
 * service, unlike in this class's constructor.
 */
package com.ixnodor.doem.artemis.server.bucketcontext;

import com.ixnodor.doem.artemis.bucket.BucketMessage;
import com.ixnodor.doem.artemis.bucket.Context;
import com.ixnodor.doem.artemis.bucket.ContextFactory;
import com.ixnodor.doem.artemis.server.service.EsSaveCacheService;
import com.ixnodor.doem.artemis.server.service.IncidentLogService;
import com.ixnodor.doem.artemis.server.service.IncidentService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class IncidentProcessContextFactory implements ContextFactory {

    private static final Logger log = LoggerFactory.getLogger(IncidentProcessContextFactory.class);

    private EsSaveCacheService esSaveCacheService;
    private IncidentLogService incidentLogService;
    private IncidentService incidentService;

    @Autowired
    public IncidentProcessContextFactory(EsSaveCacheService esSaveCacheService,
                                         IncidentLogService incidentLogService,
                                         IncidentService incidentService) {
        this.esSaveCacheService = esSaveCacheService;
        this.incidentLogService = incidentLogService;
        this.incidentService = incidentService;
    }

    /**
     * Each call returns a fresh IncidentProcessContext, so per-batch state lives there while the
     * services stay shared.
     */
    @Override
    public Context create(List<BucketMessage<?>> messages) {
        return new IncidentProcessContext(esSaveCacheService, incidentService, incidentLogService, messages);
    }
}
