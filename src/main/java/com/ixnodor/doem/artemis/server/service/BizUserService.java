package com.ixnodor.doem.artemis.server.service;

import com.ixnodor.doem.artemis.server.po.Page;
import com.ixnodor.doem.artemis.server.vo.BizUserDto;
import com.ixnodor.doem.artemis.server.vo.BizUserVo;

import java.util.Date;

/**
 * 业务 -》用户 -》cmdb同步Service
 *
 */
public interface BizUserService {

    /**
     * 获取推送列表
     *
     * @param userVo 查询参数
     * @return 推送列表
     * @throws Exception 异常
     */
    Page<BizUserDto> getBizUserList(BizUserVo userVo) throws Exception;

    /**
     * 获取最后同步成功保存时间
     *
     * @return 最后同步成功保存时间
     */
    Date getLastTime();

    /**
     * 根据Biz获取
     *
     * @param bize
     * @return
     * @throws Exception
     */
    public BizUserDto getBizUserByBiz(String bize) throws Exception;

    /**
     * 全量同步
     *
     * @return 成功标示
     */
    boolean synchronizationUserFromCmdb();
}
