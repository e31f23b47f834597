/*
 * Stores and validates access tokens in the cache behind esSaveCacheService, under the TOKEN_CACHE
 * key. A token is looked up by incident, account and user with a field query, and each result row
 * is rebuilt into a Token by reflection. getCheckedTokenByIncidentIdAndUserId puts the token
 * through checkToken. If the token passes, its expiry is pushed forward and saved. If the check
 * fails, a new token is made instead. The lifetime in hours is read once at startup and shared by
 * every expiry calculation.
 */
package com.ixnodor.doem.artemis.server.service.cache.impl;

import com.ixnodor.doem.artemis.boot.Config;
import com.ixnodor.doem.artemis.server.cache.EsSaveCacheEnum;
import com.ixnodor.doem.artemis.server.exception.HttpException;
import com.ixnodor.doem.artemis.server.po.Token;
import com.ixnodor.doem.artemis.server.po.User;
import com.ixnodor.doem.artemis.server.service.EsSaveCacheService;
import com.ixnodor.doem.artemis.server.service.TokenService;
import com.ixnodor.doem.artemis.server.service.UserService;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("tokenService1")
public class TokenCacheServiceImpl implements TokenService {
    private static final Logger log = LoggerFactory.getLogger(TokenCacheServiceImpl.class);

    @Autowired
    private UserService userService;

    @Autowired
    private EsSaveCacheService esSaveCacheService;

    @Autowired
    private Config conf;

    /**
     * Token lifetime in hours. It is set once in init and turned into milliseconds wherever an
     * expireTime is computed.
     */
    private int expireWindow;


    @PostConstruct
    private void init() {
        // 72 is the fallback passed to conf.getInt for this key.
        expireWindow = conf.getInt("token.expireWindow", 72);
    }

    @Override
    public Token getTokenById(String tokenId){
        Token token = (Token)esSaveCacheService.get(EsSaveCacheEnum.TOKEN_CACHE, tokenId);
        return token;
    }

    @Override
    public Token getTokenByIncidentIdAndUserId(String incidentId, String accountId, String userId) {
        Token token = null;
        List<Token> tokenList = new ArrayList<Token>();
        // This array is used twice, to build the select list and to map each result row by
        // position, so value i of a row is written to property fieldNames[i]. Keep both uses in
        // step when adding columns.
        String[] fieldNames = new String[]{"id", "userId", "accountId", "incidentId", "expireTime", "createTime", "updateTime", "status"};
        String fieldSelect = Arrays.asList(fieldNames).stream().collect(Collectors.joining(", "));
        // The three placeholders are bound in the order incidentId, accountId, userId, and only
        // rows with status 'normal' match.
        String sql = "select " + fieldSelect + " from TOKEN where incidentId = ? and accountId = ? and userId = ? and status = 'normal'";
        List list = esSaveCacheService.fieldQuery(EsSaveCacheEnum.TOKEN_CACHE, sql, incidentId, accountId, userId);
        if (CollectionUtils.isNotEmpty(list)) {
            list.stream()
                    .forEach((fields) -> {
                        List fieldList = (List)fields;
                        // A row whose column count differs from fieldNames is skipped without
                        // notice.
                        if (fieldList.size() == fieldNames.length) {
                            Class clazz = Token.class;
                            try {
                                Object obj = clazz.newInstance();
                                for (int i = 0; i < fieldNames.length; i++) {
                                    String fieldName = fieldNames[i];
                                    try {
                                        // The setter is found by JavaBean naming, so "expireTime"
                                        // resolves to setExpireTime. If one field fails, the error
                                        // is printed and the remaining fields are still set.
                                        PropertyDescriptor pd = new PropertyDescriptor(fieldName, clazz);
                                        Method wM = pd.getWriteMethod();
                                        wM.invoke(obj, fieldList.get(i));
                                    }catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                tokenList.add((Token) obj);
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                    });
            // When several rows match, only the first row that was built is returned, in the order
            // fieldQuery gave them.
            token = tokenList.get(0);
        }
        return token;
    }

    @Override
    public Token getCheckedTokenByIncidentIdAndUserId(String incidentId, String accountId, String userId) {
        Token token = getTokenByIncidentIdAndUserId(incidentId, accountId, userId);
        try {
            checkToken(token);
            // Sliding expiry: with the default of 72 hours, 72 * 60 * 60 * 1000 = 259,200,000 ms
            // is added to the current time before the token is saved again.
            token.setExpireTime(System.currentTimeMillis() + expireWindow * 60 * 60 * 1000);
            updateToken(token);
            return token;
        } catch (HttpException e) {
            log.warn("Did not get right token. General a new token.");
            token = newToken(incidentId, accountId, userId);
            return token;
        }
    }

    /**
     * Adding and updating both pass the whole token to saveTokenToCache.
     */
    public void addToken(Token token) {
        esSaveCacheService.saveTokenToCache(token);
    }

    @Override
    public void updateToken(Token token) {
        esSaveCacheService.saveTokenToCache(token);
    }

    @Override
    public void checkToken(Token token) throws HttpException {
        if (token != null) {
            // 检查是否过期
            if (checkExpire(token)) {
                // 过期则更新
                setTokenExpire(token);
                // The token is marked "expire" and saved before the throw. Later lookups filter on
                // status 'normal', so they will no longer return it.
                throw new HttpException(400, "token已过期");
            }
            //检查用户和账户是否存在
            String accountId = token.getAccountId();
            String userId = token.getUserId();
            User user = null;
            try {
                // Any failure of the user lookup becomes a 400 error, and the cause is dropped.
                user = userService.doGetUser(accountId, userId);
            } catch (Exception e) {
                throw new HttpException(400, "系统错误");
            }
            if (user == null) {
                throw new HttpException(400, "用户不存在");
            }
        }else {
            // A null token gets the same message as an expired one.
            throw new HttpException(400, "token已过期");
        }
    }

    @Override
    public Token newToken(String incidentId, String accountId, String userId) {
        Token token = new Token();
        token.setExpireTime(System.currentTimeMillis() + expireWindow * 60 * 60 * 1000);
        token.setIncidentId(incidentId);
        // Each timestamp comes from its own currentTimeMillis call, so createTime, updateTime and
        // the base of expireTime can differ by a few ms.
        token.setCreateTime(System.currentTimeMillis());
        token.setAccountId(accountId);
        token.setUserId(userId);
        token.setStatus("normal");
        token.setUpdateTime(System.currentTimeMillis());
        addToken(token);
        return token;

    }

    /**
     * The boundary counts as expired: a token whose expireTime equals now fails. A null token
     * returns false.
     */
    private boolean checkExpire(Token token){
        if (token != null) {
            long now = System.currentTimeMillis();
            if (now >= token.getExpireTime()) {
                return true;
            }
        }
        return false;
    }

    private void setTokenExpire(Token token){
        token.setStatus("expire");
        token.setUpdateTime(System.currentTimeMillis());
        updateToken(token);
    }


}
