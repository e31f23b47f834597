/*
 * Keeps CMDB model group lists fetched over Dubbo in an asynchronous Caffeine cache, keyed by a
 * string that holds two arguments separated by "@". A miss on get runs the loader, which splits
 * the key, calls ModelRpcService.getModelList and returns its data, and get blocks until that load
 * finishes. Entries arrive only through loading, because put and remove leave the cache unchanged.
 */
package com.ixnodor.doem.artemis.server.cache.caffeine;

import com.alibaba.fastjson.JSON;
import com.ixnodor.cmdb.rpc.api.ModelRpcService;
import com.ixnodor.cmdb.rpc.pojo.vo.ModelGroupListVo;
import com.ixnodor.cmdb.rpc.pojo.vo.ResponseMessage;
import com.ixnodor.doem.artemis.boot.EventConfiguration;
import com.ixnodor.doem.artemis.server.cache.Cache;
import com.github.benmanes.caffeine.cache.AsyncLoadingCache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.dubbo.config.annotation.DubboReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CMDBModelCaffeineCache implements Cache<String, Object> {
    private static final Logger log = LoggerFactory.getLogger(CMDBModelCaffeineCache.class);

    /**
     * Assigned in init, so it stays null until Spring has injected eventConfiguration and run the
     * post-construct step; a get before then fails inside its try and returns null.
     */
    private volatile AsyncLoadingCache<String, Object> cmdbModelTreeCache;

    @Autowired
    private EventConfiguration eventConfiguration;

    @DubboReference(id = "modelRpcService", interfaceClass = ModelRpcService.class, check = false, version = "${dubbo.consumer.cmdb.version}", group = "${dubbo.consumer.cmdb.groupName}")
    private ModelRpcService modelRpcService;


    @PostConstruct
    public void init() {
        // Entries live for the configured template cache time, in seconds, after being written,
        // and at most 10000 keys are kept. The loader ignores the executor it is given and runs on
        // the default pool that supplyAsync uses.
        this.cmdbModelTreeCache = Caffeine.newBuilder()
                .expireAfterWrite(eventConfiguration.getTemplateCacheExpiredTime(), TimeUnit.SECONDS)
                .maximumSize(10000)
                .buildAsync((key, executor) -> CompletableFuture.supplyAsync(() -> {
                    try {
                        // A key without "@" makes split[1] throw. The catch then returns null, so
                        // no entry is stored and the next get loads again.
                        String[] split = key.split("@");
                        // For the key "acc@grp" this calls getModelList("acc", "grp", true); any
                        // part after a second "@" is ignored.
                        ResponseMessage<List<ModelGroupListVo>> modelList = modelRpcService.getModelList(split[0], split[1], true);
                        log.info("Get model group list, return:{}", JSON.toJSONString(modelList.getData()));
                        return modelList.getData();
                    } catch (Exception e) {
                        log.error("#%&cache_error#%&UserCaffeineCache load failed!!!", e);
                        return null;
                    }
                }));
    }

    @Override
    public Object get(final String key) {
        try {
            // Blocks until the load completes; a null load result comes back as null, and an
            // interruption or any other failure is logged and also gives null.
            return this.cmdbModelTreeCache.get(key).get();
        } catch (Exception e) {
            log.error("#%&cache_error#%&ERROR: get cmdb model tree from cache...{}", ExceptionUtils.getStackTrace(e));
            return null;
        }
    }

    @Override
    public void put(final Object value) {
    }

    @Override
    public void remove(final Object value) {
    }

    @Override
    public CACHE_TYPE type() {
        return null;
    }
}
