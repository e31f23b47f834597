/*
 * Defines a generic cache contract whose put and remove take the value itself, so each
 * implementation derives the key K from the stored object. The operate method turns an ACTION_TYPE
 * into a put or remove call, and CACHE_TYPE pairs each cache kind with the class its entries hold.
 */
package com.ixnodor.doem.artemis.server.cache;

import com.ixnodor.doem.artemis.assign.dto.AssignIncidentLog;
import com.ixnodor.doem.artemis.server.po.AlertSilence;
import com.ixnodor.doem.artemis.server.po.AlertSource;
import com.ixnodor.doem.artemis.server.po.AlertTemplate;
import com.ixnodor.doem.artemis.server.po.AssignRule;
import com.ixnodor.doem.artemis.server.po.MergeRule;
import com.ixnodor.doem.artemis.server.po.RecoverRule;
import com.ixnodor.doem.artemis.server.po.RelevantAlert;
import com.ixnodor.doem.artemis.server.po.User;
import com.ixnodor.doem.artemis.server.vo.GroupVO;

import java.util.Set;

public interface Cache<K,V> {

    String CACHE_KEY_SEPARATOR = "@";

    int MAX_SIZE = 10000;

    int EXPIRE_TIME = 1;

    V get(K k);

    void put(V v);

    void remove(V v);

    CACHE_TYPE type();

    default void operate(ACTION_TYPE actionType,V param) {
        switch (actionType){
            case PUT:put(param);break;
            case REMOVE:remove(param);break;
            // Only PUT and REMOVE are acted on; a null actionType throws NullPointerException at
            // the switch.
            default:{}
        }
    }

    /**
     * Joins user and id with the separator, so user "u1" and id "42" give "u1@42".
     */
    static String createCacheKey(String user, String id) {
        return user + CACHE_KEY_SEPARATOR + id;
    }

    static <V> void publish(CACHE_TYPE cacheType, ACTION_TYPE actionType, V cacheObj) {
        new CacheEvent(cacheObj, cacheType, actionType);
    }

    enum CACHE_TYPE {
        ALERT_SOURCE(AlertSource.class), ALERT_SILENCE(AlertSilence.class),
        /**
         * ALERT_SOURCE_SCHEMA maps to Set, so its entries are collections rather than one domain
         * class.
         */
        MERGE_RULE(MergeRule.class), ALERT_SOURCE_SCHEMA(Set.class),
        ASSIGN_RULE(AssignRule.class), ASSIGN_INCIDENTLOG(AssignIncidentLog.class), GROUP(GroupVO.class), USER(User.class),
        RECOVER_RULE(RecoverRule.class), RELEVANT_ALERT(RelevantAlert.class), ALERT_TEMPLATE(AlertTemplate.class);;

        private Class cls;

        private CACHE_TYPE(Class cls) {
            this.cls = cls;
        }

        public Class getCls() {
            return cls;
        }
    }

    enum ACTION_TYPE {
        PUT, REMOVE;
    }
}
