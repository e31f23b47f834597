package com.ixnodor.doem.artemis.server.service;

import com.ixnodor.doem.artemis.server.exception.HttpException;
import com.ixnodor.doem.artemis.server.po.Token;

/**
 * Token lookup, creation and checking. checkToken reports a rejected token through HttpException.
 * getCheckedTokenByIncidentIdAndUserId declares no checked exception.
 */
public interface TokenService {

  /**
   * 获得
   *
   * @param tokenId tokenId
   * @return Token
   */
  Token getTokenById(String tokenId);

  /**
   * token by 事故ID和用户ID
   *
   * @param tokenId tokenId
   * @param incidentId 事故ID
   * @param userId 用户ID
   * @return Token
   */
  Token getTokenByIncidentIdAndUserId(String tokenId, String incidentId, String userId);

  /**
   * 更新令牌
   *
   * @param token Token
   */
  void updateToken(Token token);

  /**
   * 检查令牌
   *
   * @param token Token
   */
  void checkToken(Token token) throws HttpException;

  /**
   * 获取新令牌
   *
   * @return Token
   */
  Token newToken(String tokenId, String incidentId, String userId);

  /**
   * 通过事件和用户ID获取新令牌
   *
   * @param tokenId tokenId
   * @param incidentId 事故ID
   * @param userId 用户ID
   * @return Token
   */
  Token getCheckedTokenByIncidentIdAndUserId(String tokenId, String incidentId, String userId);

}
