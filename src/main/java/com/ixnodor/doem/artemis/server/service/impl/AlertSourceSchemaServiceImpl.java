/*
 * Keeps the field names of each alert source's schema in both a Caffeine cache and the DAO, and
 * serves reads from the cache alone. Adding updates the cache before the DAO write, while removing
 * deletes through the DAO before invalidating the cache.
 */
package com.ixnodor.doem.artemis.server.service.impl;

import com.ixnodor.doem.artemis.server.cache.guava.AlertSourceSchemaCaffeineCache;
import com.ixnodor.doem.artemis.server.dao.AlertSourceSchemaDAO;
import com.ixnodor.doem.artemis.server.service.AlertSourceSchemaService;

import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@Service
@Primary
public class AlertSourceSchemaServiceImpl implements AlertSourceSchemaService {

    private static final Logger log = LoggerFactory.getLogger(AlertSourceSchemaServiceImpl.class);

    @Autowired
    private AlertSourceSchemaDAO alertSourceSchemaDAO;

    @Autowired
    private AlertSourceSchemaCaffeineCache alertSourceSchemaCaffeineCache;

    @Override
    public void addSchemaFields(String alertSourceId, List<String> addFields) throws Exception {
        alertSourceSchemaCaffeineCache.updateCache(alertSourceId, addFields);
        alertSourceSchemaDAO.addSchemaFields(alertSourceId, addFields);
    }

    @Override
    public void removeSchemaFieldsByappId(String alertSourceId) throws Exception {
        alertSourceSchemaDAO.removeSchemaFieldsByappId(alertSourceId);
        alertSourceSchemaCaffeineCache.invalidate(alertSourceId);
    }

    @Override
    public Set<String> doGetSchemaFieldsByappId(String alertSourceId) {
        return alertSourceSchemaCaffeineCache.get(alertSourceId);
    }
}
