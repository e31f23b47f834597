/*
 * Caches CMDB configuration item details fetched over Dubbo from CiRpcService.getCiDetail, built
 * from the split key. Entries expire after the template cache time in seconds, and at most 10000
 * are held. put and remove do nothing, and type returns null.
 */
package com.ixnodor.doem.artemis.server.cache.caffeine;

import com.ixnodor.cmdb.rpc.api.CiRpcService;
import com.ixnodor.cmdb.rpc.pojo.vo.CiDetailVo;
import com.ixnodor.cmdb.rpc.pojo.vo.ResponseMessage;
import com.ixnodor.doem.artemis.boot.EventConfiguration;
import com.ixnodor.doem.artemis.server.cache.Cache;
import com.github.benmanes.caffeine.cache.AsyncLoadingCache;
import com.github.benmanes.caffeine.cache.Caffeine;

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
public class CMDBCiDetailCaffeineCache implements Cache<String, CiDetailVo> {

	private static final Logger log = LoggerFactory.getLogger(CMDBCiDetailCaffeineCache.class);

	private volatile AsyncLoadingCache<String, CiDetailVo> cmdbCiDetailCache;

	@Autowired
	private EventConfiguration eventConfiguration;

	/**
	 * check = false lets the bean start when no provider is reachable. Calls then fail at load
	 * time and become null.
	 */
	@DubboReference(id = "ciRpcService", interfaceClass = CiRpcService.class, check = false, version = "${dubbo.consumer.cmdb.version}", group = "${dubbo.consumer.cmdb.groupName}")
	private CiRpcService ciRpcService;


	/**
	 * @description 初始化 ci 详情缓存，key 由 "@" 分隔的三段组成
	 */
	@PostConstruct
	public void init() {
		this.cmdbCiDetailCache = Caffeine.newBuilder()
				.expireAfterWrite(eventConfiguration.getTemplateCacheExpiredTime(), TimeUnit.SECONDS)
				.maximumSize(10000)
				.buildAsync((String key, Executor executor) ->
						CompletableFuture.supplyAsync(() -> {
							try {
								String[] split = key.split("@");
								// The three key parts go to the first, second and fourth
								// arguments, with null in the third. A key with fewer than three
								// parts throws inside the try, and the load returns null.
								ResponseMessage<CiDetailVo> ciDetail = ciRpcService.getCiDetail(split[0], split[1], null, split[2]);
								// A null ResponseMessage makes getData throw, which is caught.
								// Null data is returned as is and, being null, is not cached.
								CiDetailVo ciDetailVo = ciDetail.getData();
								return ciDetailVo;
							} catch (Exception e) {
								log.error("#%&cache_error#%&CMDBCiDetailCaffeineCache load failed!!!", e);
							}
							return null;
						})
				);
	}


	/**
	 * @description return ci detail
	 */
	@Override
	public CiDetailVo get(String key) {
		try {
			// Blocks on the load. The loader catches its exceptions, so null here means the detail
			// was absent or the call failed.
			return cmdbCiDetailCache.get(key).get();
		} catch (Exception e) {
			log.error("#%&cache_error#%&ERROR: get cmdb model tree from cache...{}", ExceptionUtils.getStackTrace(e));
			return null;
		}
	}

	@Override
	public void put(CiDetailVo value) {

	}

	@Override
	public void remove(CiDetailVo value) {

	}

	@Override
	public CACHE_TYPE type() {
		return null;
	}
}
