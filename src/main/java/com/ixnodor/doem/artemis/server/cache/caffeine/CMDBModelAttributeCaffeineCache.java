/*
 * Caches the "keyWords" key attributes of a CMDB model, fetched over Dubbo from
 * ModelRpcService.getModelAttribute. The loader merges every map of the model's key attribute list
 * into one map and returns the list stored there under "keyWords". Entries expire after the
 * template cache time in seconds, and at most 10000 are held. put, remove and type carry no
 * behaviour.
 */
package com.ixnodor.doem.artemis.server.cache.caffeine;

import com.ixnodor.cmdb.rpc.api.ModelRpcService;
import com.ixnodor.cmdb.rpc.pojo.vo.ModelAttributeRpcVo;
import com.ixnodor.cmdb.rpc.pojo.vo.ResponseMessage;
import com.ixnodor.doem.artemis.boot.EventConfiguration;
import com.ixnodor.doem.artemis.server.cache.Cache;
import com.github.benmanes.caffeine.cache.AsyncLoadingCache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.dubbo.config.annotation.DubboReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CMDBModelAttributeCaffeineCache implements Cache<String, List<Map<String,Object>>> {

	private static final Logger log = LoggerFactory.getLogger(CMDBModelAttributeCaffeineCache.class);

	private volatile AsyncLoadingCache<String, List<Map<String,Object>>> cmdbModelAttributeCache;

	@Autowired
	private EventConfiguration eventConfiguration;

	@DubboReference(id = "modelRpcService", interfaceClass = ModelRpcService.class, check = false, version = "${dubbo.consumer.cmdb.version}", group = "${dubbo.consumer.cmdb.groupName}")
	private ModelRpcService modelRpcService;


	/**
	 * @description Initialization of the model's "keyWords" key attributes cache
	 */
	@PostConstruct
	public void init() {
		this.cmdbModelAttributeCache = Caffeine.newBuilder()
				.expireAfterWrite(eventConfiguration.getTemplateCacheExpiredTime(), TimeUnit.SECONDS)
				.maximumSize(10000)
				.buildAsync((String key, Executor executor) ->
						CompletableFuture.supplyAsync(() -> {
							try {
								String[] split = key.split("@");

								// The first two key parts are swapped when passed on, so the key
								// "a@b@c" calls getModelAttribute("b", "a", "c").
								ResponseMessage<ModelAttributeRpcVo> modelAttribute = modelRpcService.getModelAttribute(split[1],split[0],split[2]);
								ModelAttributeRpcVo data = modelAttribute.getData();
								// A missing model caches an empty list, unlike a failed load.
								// Repeated lookups for that model then skip the service until the
								// entry expires.
								if(data==null){
									log.error("model does not exist");
									return new ArrayList<Map<String,Object>>();
								}
								HashMap<String, Object> result = new HashMap<>();
								List<Map<String,Object>> keyAttri=data.getKeyAttri();
								// putAll merges the maps in order, so if two maps hold "keyWords"
								// the later one wins. For example, [{keyWords:[x]},
								// {keyWords:[y]}] yields [y].
								keyAttri.forEach(f->result.putAll(f));
								List<Map<String, Object>> keyWords = (List<Map<String,Object>> )result.get("keyWords");
								// If no map holds "keyWords" this is null, and a null load is not
								// cached.
								return keyWords;
							} catch (Exception e) {
								log.error("#%&cache_error#%&UserCaffeineCache load failed!!!", e);
							}
							// Any failure, such as a short key or null keyAttri, fails the load
							// so that nothing is cached.
							throw new IllegalStateException("cmdb model attribute load failed for key " + key);
						})
				);
	}


	/**
	 * @description return meta attribute
	 */
	@Override
	public List<Map<String,Object>> get(String key) {
		try {
			// Load failures arrive as an ExecutionException that is caught here and returned as
			// null. Null therefore means a failed load or no "keyWords", while an empty list means
			// the model was not found.
			return cmdbModelAttributeCache.get(key).get();
		} catch (Exception e) {
			log.error("#%&cache_error#%&ERROR: get cmdb model tree from cache...{}", ExceptionUtils.getStackTrace(e));
			return null;
		}
	}

	@Override
	public void put(List<Map<String,Object>> value) {

	}

	@Override
	public void remove(List<Map<String,Object>> value) {

	}

	@Override
	public CACHE_TYPE type() {
		return null;
	}
}
