package com.ixnodor.doem.artemis.server.service;

import com.ixnodor.doem.artemis.server.exception.HttpException;
import com.ixnodor.doem.artemis.server.po.Group;
import com.ixnodor.doem.artemis.server.po.GroupByMember;
import com.ixnodor.doem.artemis.server.po.GroupResultVo;
import com.ixnodor.doem.artemis.server.po.Page;
import com.ixnodor.doem.artemis.server.vo.GroupFront;
import com.ixnodor.doem.artemis.server.vo.GroupWithReceiversVo;

import java.util.List;
import java.util.Set;

/**
 * 团体服务接口
 */
public interface GroupService {

  /**
   * 添加成员组
   *
   * @param userId 用户ID
   * @param groupId 团体ID
   * @param name 名称
   * @param memberIds 成员组中的成员id
   * @throws HttpException
   */
  void saveGroup(String userId, String groupId, String name, List<String> memberIds)
      throws HttpException;

  /**
   * 检查名称是否重复
   */
  boolean checkNameDuplicate(String userId, String groupId, String name) throws HttpException;

  /**
   * 删除成员组
   *
   * @param userId 用户ID
   * @param groupIds 要删除的成员组ID
   * @throws Exception
   */
  void delete(String userId, List<String> groupIds) throws Exception;

  /**
   * 查询成员组列表
   *
   * @param userId 用户ID
   * @param page 页数
   * @param size 每页大小
   * @param name 成员组名称
   * @param memberIds 成员组中的成员
   * @param sortField 排序字段名称
   * @param ascending 为true时候升序，为false时倒序
   * @return 所有的成员组和分页信息
   * @throws Exception
   */
  Page<GroupFront> listGroup(
      String userId,
      int page,
      int size,
      String name,
      String memberIds,
      String sortField,
      boolean ascending)
      throws Exception;

  /**
   * 查询成员组列表with接收
   *
   * @param userId 用户ID
   * @param pageNo 页数
   * @param pageSize 每页大小
   * @throws Exception
   */
  Page<GroupWithReceiversVo> listGroupWithReceiversVo(String userId, int pageNo, int pageSize)
      throws Exception;

  /**
   * 查询成员组信息
   *
   * @param userId 用户ID
   * @param groupId 成员组ID
   * @return 成员组信息
   * @throws HttpException
   */
  Group doGetGroup(String userId, String groupId) throws HttpException;

  /**
   * 查询成员组列表
   *
   * @param userId 用户ID
   * @param groupIds 成员组ID集合
   * @return 多个成员组的信息
   * @throws Exception
   */
  List<Group> doGetGroups(String userId, List<String> groupIds) throws Exception;

  /**
   * 根据已删除用户ID集合移除成员组中相应的用户ID
   *
   * @param userId 用户ID
   * @param deleteIds 已删除的用户ID集合
   * @throws Exception
   */
  void removeDeletedUsers(String userId, Set<String> deleteIds) throws Exception;

  /**
   * 查询团体中的成员组列表
   *
   * @param userId 用户ID
   * @param name 成员组名称
   * @param memberIds 成员组中的成员
   * @param sortField 排序字段名称
   * @param page 页数
   * @param size 每页大小
   * @return 所有的团体和分页信息
   * @throws Exception
   */
  Page<GroupByMember> listGroupByMember(
      String userId,
      String name,
      String memberIds,
      String sortField,
      int page,
      int size)
      throws Exception;

  /**
   * 查询树形菜单关系展示
   *
   * @param userId 用户ID
   * @param group 成员组ID集合
   * @return GroupByMember
   * @throws Exception
   */
  GroupByMember getGroupByMember(String userId, String group) throws Exception;

  /**
   * 添加成员到成员组列表
   *
   * @param member 成员ID
   *
   * @param userId 用户ID
   * @param groupAddIds 需要添加的成员组ID集合
   * @param groupDeleteIds 需要解绑的成员组ID集合
   * @return boolean类型 true为成功 false为失败
   * @throws Exception
   */
  boolean addAndDeleteMemberInGroups(
      String userId, String member, List<String> groupAddIds, List<String> groupDeleteIds)
      throws Exception;

  /**
   * 根据用名称查用户所在成员组的集合
   *
   * @param userId 用户ID
   * @param name 按成员组的名称查询,不支持模糊查询
   * @param page 页数
   * @param size 每页记录数
   * @return 分页的成员组集合
   * @throws Exception
   */
  Page<GroupFront> getGroupsByUserName(String userId, String name, int page, int size)
      throws Exception;

  /**
   * 根据成员组id，查询历史操作记录
   *
   * @param userId 用户ID
   * @param groupId 成员组id
   * @return 成员组id对应的历史操作信息集合
   */
  List<GroupResultVo> listGroupResultVos(String userId, String groupId) throws Exception;
}
