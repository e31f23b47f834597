/*
 * Serves alert templates from a Caffeine async cache that loads misses through
 * AlertTemplateService. Keys are an account id and a template id joined by "@". Entries expire a
 * configured number of seconds after they are written, and at most 10000 are held. put and remove
 * do nothing, so entries change only by expiry or size eviction.
 */
package com.ixnodor.doem.artemis.server.cache.caffeine;

import com.alibaba.fastjson.JSON;
import com.ixnodor.doem.artemis.boot.EventConfiguration;
import com.ixnodor.doem.artemis.server.cache.Cache;
import com.ixnodor.doem.artemis.server.po.AlertTemplate;
import com.ixnodor.doem.artemis.server.service.AlertTemplateService;
import com.github.benmanes.caffeine.cache.AsyncLoadingCache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AlertTemplateCaffeineCache implements Cache<String, AlertTemplate> {

	private static final Logger log = LoggerFactory.getLogger(AlertTemplateCaffeineCache.class);


	/**
	 * Created once in the post-construct method and only read afterwards by get.
	 */
	private volatile AsyncLoadingCache<String, AlertTemplate> alertTemplateCache;

	@Autowired
	private AlertTemplateService alertTemplateService;

	@Autowired
	private EventConfiguration eventConfiguration;




	@PostConstruct
	public void initAlertTemplateCaffeineCache() {
		this.alertTemplateCache = Caffeine.newBuilder()
				.expireAfterWrite(eventConfiguration.getTemplateCacheExpiredTime(), TimeUnit.SECONDS)
				.maximumSize(10000)
				.buildAsync((String key, Executor executor) ->
						CompletableFuture.supplyAsync(() -> {
							try {
								// A key without "@" makes keys[1] throw
								// ArrayIndexOutOfBoundsException, which is logged and ends in a
								// null result. For example, "acc1@tpl9" loads template tpl9 for
								// account acc1.
								String[] keys = key.split("@");
								String accountId = keys[0];
								String id = keys[1];
								AlertTemplate alertTemplate = alertTemplateService.detailTemplate(accountId, id);
								log.debug("#%&cache_info#%&Load template from cache ... expiredtime:{},accountId:{}, template:{}, timestamp:{}", eventConfiguration.getTemplateCacheExpiredTime(), accountId, JSON.toJSONString(alertTemplate), System.currentTimeMillis());
								return alertTemplate;
							} catch (Exception e) {
								log.error("#%&cache_error#%&UserCaffeineCache load failed!!!", e);
							}
							// A null load leaves no entry in Caffeine, so the next get for the
							// same key runs the loader again.
							return null;
						})
				);
	}

	@Override
	public AlertTemplate get(String key) {
		try {
			// Blocks until the load finishes. Loader exceptions are already turned into null, so
			// this catch mainly covers interruption.
			return alertTemplateCache.get(key).get();
		} catch (Exception e) {
			log.error("#%&cache_error#%&ERROR: get alertTemplate from cache...{}", ExceptionUtils.getStackTrace(e));
			return null;
		}
	}

	@Override
	public void put(AlertTemplate value) {

	}

	@Override
	public void remove(AlertTemplate value) {

	}

	@Override
	public CACHE_TYPE type() {
		return CACHE_TYPE.ALERT_TEMPLATE;
	}



}
