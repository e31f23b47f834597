/*
 * Persists MessageGroup alert records to the Elasticsearch index and type named by ESIndex.ALERT
 * and reads them back by key, through the save and get helpers inherited from RestBaseDAOImpl. The
 * single-key get is shaped as a cache loader: it returns null for a missing document and raises
 * CacheLoaderException for every other failure.
 */
package com.ixnodor.doem.artemis.server.dao.impl;

import com.ixnodor.doem.artemis.server.constant.ESIndex;
import com.ixnodor.doem.artemis.server.dao.AlertDAO;
import com.ixnodor.doem.artemis.server.dao.EsQueryCreator;
import com.ixnodor.doem.artemis.server.po.MessageGroup;

import javax.cache.integration.CacheLoaderException;

import org.elasticsearch.client.ResponseException;
import org.elasticsearch.rest.RestStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Repository;

@Repository
@Primary
public class AlertDAOImpl extends RestBaseDAOImpl<MessageGroup> implements AlertDAO {

	private static final Logger log = LoggerFactory.getLogger(AlertDAOImpl.class);

	/**
	 * Index and type are read once from ESIndex.ALERT when the class loads, and addAlert and get
	 * share them.
	 */
	public static final String INDEX = ESIndex.ALERT.getIndexName();
	public static final String TYPE = ESIndex.ALERT.getType();

	@Autowired
	public AlertDAOImpl(EsQueryCreator queryCreator) {
		this.queryCreator = queryCreator;
	}

	@Override
	public void addAlert(MessageGroup messageGroup) throws Exception {
		save(INDEX, TYPE, messageGroup);
	}

	/**
	 * A missing document (404) gives null. Any other exception from the lookup, runtime ones
	 * included, is logged and raised as a CacheLoaderException, so a failed request is not
	 * mistaken for a missing document.
	 */
	@Override
	public MessageGroup get(String key) throws CacheLoaderException {
		try {
			return get(INDEX, TYPE, key);
		} catch (Exception e) {
			// The status check runs only when e is a ResponseException, so a server error status
			// or a connection failure skips it and reaches the throw below.
			if (e instanceof ResponseException re && re.getResponse().getStatusLine().getStatusCode() == RestStatus.NOT_FOUND.getStatus()) {
				return null;
			}
			log.error("Failed to load alert with key {}", key, e);
			throw new CacheLoaderException("Failed to load alert with key " + key, e);
		}
	}
}
