package com.ixnodor.doem.artemis.server.service;

import com.ixnodor.doem.artemis.server.exception.HttpException;
import com.ixnodor.doem.artemis.server.po.AlertSource;
import com.ixnodor.doem.artemis.server.po.Page;
import com.ixnodor.doem.artemis.server.vo.AlertSourceRecovery;
import com.ixnodor.doem.artemis.server.vo.AlertSourceRequest;
import com.ixnodor.doem.artemis.server.vo.AlertSourceUpdateRequest;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

/**
 * 告警源，比如包括用于接入Nagios、Zabbix的API
 *
 */
public interface AlertSourceService {

    /**
     * 用于创建新的告警源，校验名字不能重复；通过用户id、请求体构建告警源，结合请求key，得到告警源；按照构建的告警源和key，再检查唯一性
     * 通过告警源的id，保存告警源；更新告警源的接受消息的时间；如果告警源的出处是Syslog 的话，将其存在ES中
     *
     * @param userId 用户信息
     * @param as     告警源请求
     * @return 告警源实例
     * @throws Exception
     */
    AlertSource saveAlertSource(String userId, AlertSourceRequest as) throws Exception;

    /**
     * 通过用户的id，和告警源的id，修改告警源；找到以前已经存在的告警的时候，校验名称是否重复，通过更新后的告警请求，得到告警源
     * 如果更新后的告警源和以前的不相同，则删除告警源字段
     * 检查告警源的unique,按照请求存储告警源字段，保存告警源
     *
     * @param userId 用户信息
     * @param id     告警源id
     * @param as     更新后的告警源
     * @throws Exception
     */
    void modifyAlertSource(String userId, String id, AlertSourceUpdateRequest as) throws Exception;

    /**
     * 通过用户信息factor，和 用户参数，返回满足条件的告警源数量
     *
     * @param userId 用户信息
     * @param param  用户填写的参数
     * @return 告警源数量
     * @throws Exception
     */
    long countAlertSource(String userId, String param) throws Exception;

    /**
     * 列出告警源信息，参数有用户信息、key，页码、页尺寸、排序方式，返回page<告警源>
     *
     * @param userId   用户信息
     * @param key      查询key
     * @param pageNo   页码
     * @param pageSize 页尺寸
     * @param sort     排序方式
     * @return List<告警源对象>
     * @throws Exception
     */
    Page<AlertSource> listAlertSource(String userId, String key, int pageNo, int pageSize, String sort) throws Exception;

    /**
     * 列出告警源信息，参数有用户信息、key，页码、页尺寸、排序方式，返回不包括cmdb账号的page<告警源>
     *
     * @param userId   用户信息
     * @param key      查询key
     * @param pageNo   页码
     * @param pageSize 页尺寸
     * @param sort     排序方式
     * @return List<告警源对象>
     * @throws Exception
     */
    Page<AlertSource> listAlertSourceForAlgorithm(String userId, String key, int pageNo, int pageSize, String sort) throws Exception;

    /**
     * 通过条件，从ES中找符合条件的告警源
     *
     * @param userId   用户信息
     * @param type     告警源类型
     * @param pageNo   页码
     * @param pageSize 页尺寸
     * @return 告警源对象列表
     * @throws Exception
     */
    List<AlertSource> listAlertSourceByType(String userId, String type, int pageNo, int pageSize) throws Exception;

    /**
     * 根据userId id和状态信息，
     * 1. 查询对应的alert source
     * 2. 查询AlertSource和根据alertSource查询schema 字段
     * 3. 更新alert的状态
     * 4. 如果新状态是启动状态，则不需要做什么，返回
     * 5. 如果新状态是暂停状态，则需要清除相应的schema 字段，返回
     * 6. 其他情况，抛出错误说明
     *
     * @param userId
     * @param id
     * @param status 需要更新的字段
     * @throws Exception
     */
    void doSetAlertSourceStatus(String userId, String id, String status) throws Exception;

    /**
     * 根据用户id，告警源id 删除告警源
     *
     * @param userId 用户信息
     * @param id     告警源id
     * @throws Exception
     */
    void deleteAlertSource(String userId, String id) throws Exception;

    /**
     * 通过用户id和告警源的id，从ES中得到对应的告警源
     * - 如果告警的类型是CMDB，则将其中的密码用星号替代后返回
     * - 其他的告警源的话则直接返回
     *
     * @param userId 用户信息
     * @param id     key of an alert source.
     * @return The data of alert source specified by <<id>>.
     * @throws Exception
     */
    AlertSource doGetAlertSource(String userId, String id) throws Exception;

    /**
     * 通过告警源的appkey 查询告警源内容，如果告警源是cmdb，则把关键信息替换成加密后的数据
     * @param appKey 告警源的key
     * @return 告警源信息
     * @throws Exception
     */
    AlertSource doGetAlertSourceByAppkey(String appKey) throws Exception;

    /**
     * 根据告警源的id、appkey、忽略大小写的名称从缓存中取，先通过id查询，然后通过appkey查询，最后通过忽略大小的名称查询
     *
     * @param userId 用户信息
     * @param param  用户填写的参数
     * @return 告警源
     * @throws Exception
     */
    AlertSource doGetAlertSourceByIgnoreCaseName(String userId, String param) throws Exception;

    /**
     * 根据用户id、告警源id从缓存或者ES中找到该告警源，如果找得到且该告警源是cmdb时，则将其中的关键信息用*加密后返回
     *
     * @param id     告警源id
     * @return 告警源
     * @throws Exception
     */
    AlertSource doGetAlertSourceById(String id) throws Exception;

    /**
     * 根据告警源的key从缓存中得到对应的字段
     *
     * @param key 告警源的appkey
     * @return 根据告警源的appkey在缓存schema中得到对应的key集合指导返回对应的schema字段集合
     * @throws ExecutionException
     */
    Set<String> doGetSchema(String key) throws ExecutionException;

    /**
     * 更新告警源的接收到消息的时间
     *
     * @param userId 用户信息
     * @param id     The id of an alert source, associated with the received message.
     * @throws Exception the exception information
     */
    void updateAlertSourceAcceptedMessageTime(String userId, String id) throws Exception;

    /**
     * Generates a set of candidate parameters of dimension fields, for one specified alert source type.
     *
     * @param appKey
     * @return Set of candidate parameters
     */
    Set<String> getAlertSourceSchema(String appKey);

    /**
     * 检测条件用的表达式名称是否已经存在
     *
     * @param userId   用户信息
     * @param criteria 条件
     * @return 是否存在的标识
     */
    boolean checkCriteriaName(String userId, String criteria);

    /**
     * 获取告警源名称
     *
     * @param userId
     * @param ids
     * @return
     */
    List<String> getAlertSourceNameByIds(String userId, List<String> ids);

    /**
     * 根据id获取告警源
     *
     * @param userId
     * @param ids
     * @return
     */
    List<AlertSource> getAlertSourceByIds(String userId, List<String> ids);

    /**
     * 保存告警源的接收时间，使用异步的方式
     *
     * @param alertSource The alert source, is supposed accepted a message now.
     */
    void setAlertSourceReceiveMessageTime(AlertSource alertSource);

    /**
     * 检查名字重复的时候
     * - 先通过用户id和名字查找告警源信息
     * - 当数量小于0的时候，返回重复
     * - 当数量为1并且查询出来告警源信息的id和传入的id不同的时候返回重复
     * - 其他情况返回false
     *
     * @param userId 用户的信息
     * @param name   告警源名称
     * @param id     告警源ID
     * @return 是否重复
     * @throws Exception
     */
    boolean checkAlertSourceNameDuplicate(String userId, String name, String id) throws Exception;

    /**
     * enabled is a boxed Boolean and may be null, while page and size are primitive ints and
     * cannot be. The result is paged AlertSource, not AlertSourceRecovery, even though the lookup
     * is about recovery. keyWord and sort arrive as raw strings.
     */
    Page<AlertSource> listAlertSourceByRecovery(String userId, String insightUUID, int page, int size, String sort, Boolean enabled, String keyWord) throws Exception;

    /**
     * HttpException is declared next to the broader Exception, so callers may catch it separately
     * before a general handler. The boolean result reports the outcome to the caller, so a false
     * return is not signalled by an exception.
     */
    boolean doAlertSourceRecovery(String userId, AlertSourceRecovery alertSourceRecovery) throws HttpException, Exception;

    /**
     * Takes a list of alert source ids and returns AlertSourceRecovery entries for them. It
     * declares no checked exception, unlike doAlertSourceRecovery and listAlertSourceByRecovery,
     * so failures can only surface as unchecked exceptions. An empty id list is a valid argument.
     */
    List<AlertSourceRecovery> getAlertSourceRecoveryByIds(String userId, List<String> alertSourceIds);

    /**
     * 获取告警源按状态统计数量
     *
     * @param userId
     * @return
     * @throws Exception
     */
    Map<String, Long> getAlertSourceCountByStatus(String userId) throws Exception;

    /**
     * 获取所有的告警源
     *
     * @return
     * @throws Exception
     */
    List<AlertSource> listAlertSource() throws Exception;

    /**
     * 获取所有告警源
     *
     * @param userId
     * @return
     * @throws Exception
     */
    List<AlertSource> listAllAlertSources(String userId) throws Exception;

}
