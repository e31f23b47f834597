/*
 * Reads business users through a local mapper and rebuilds that user table from a CMDB database.
 * The sync runs two queries, for people and for application admins, and joins them by person name.
 * It keeps admins that have at least one contact field, then replaces every stored row with the
 * result. Paged listing runs a list query and a count query with the same filter object, and each
 * sync stage logs its elapsed milliseconds.
 */
package com.ixnodor.doem.artemis.server.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.ixnodor.doem.artemis.server.channel.VoiceUtil;
import com.ixnodor.doem.artemis.server.mapper.BizUserMapper;
import com.ixnodor.doem.artemis.server.po.AppInfo;
import com.ixnodor.doem.artemis.server.po.CmdbUser;
import com.ixnodor.doem.artemis.server.po.Page;
import com.ixnodor.doem.artemis.server.service.BizUserService;
import com.ixnodor.doem.artemis.server.util.CmdbConnectUtil;
import com.ixnodor.doem.artemis.server.vo.BizUserDto;
import com.ixnodor.doem.artemis.server.vo.BizUserVo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BizUserServiceImpl implements BizUserService {
    private static final Logger log = LoggerFactory.getLogger(BizUserServiceImpl.class);

    @Autowired
    private BizUserMapper bizUserMapper;

    @Autowired
    private CmdbConnectUtil cmdbConnectUtil;

    @Override
    public Page<BizUserDto> getBizUserList(BizUserVo vo) throws Exception {
        List<BizUserDto> list = bizUserMapper.getBizUserList(vo);
        // The page takes the request's own page number and size; a null count from the mapper
        // becomes a total of 0.
        Page<BizUserDto> result = new Page<>(vo.getCurrentPage(), vo.getPageSize());
        result.setList(list);
        Integer count = bizUserMapper.getBizUserCount(vo);
        result.getPagination().setTotalCount(count == null ? 0 : count);
        return result;
    }

    @Override
    public Date getLastTime() {
        return bizUserMapper.getLastTime();
    }

    @Override
    public BizUserDto getBizUserByBiz(String biz) throws Exception {
        return bizUserMapper.get(biz);
    }

    @Override
    public boolean synchronizationUserFromCmdb() {
        long time = System.currentTimeMillis();
        String sql ="SELECT  DISTINCT \"Code\", \"Description\" as name, \"BeginDate\" as createdTime, phone, department, org, email, tel, station, pstatus" +
                " FROM public.t_person  order by \"BeginDate\" desc;";

        log.info("同步示例公司用户的查询sql是：{}",sql);
        List<CmdbUser> cmdbUsers;
        try {
             // A failure in either query ends the sync with false before anything is deleted.
             cmdbUsers = cmdbConnectUtil.getCmdbUser(sql, CmdbUser.class);
        }catch (Exception e){
            log.error("查询示例公司数据库过程中出现异常：{}", ExceptionUtils.getStackTrace(e));
            return false;
        }
        long time1 = System.currentTimeMillis();
        log.info("synchronizationUserFromCmdb===============同步示例公司用户的查询时间是： {"+(time1-time)+"}ms");

        Map<String, CmdbUser> cmdbUserInfoSet = new HashMap<>();
        // The map is keyed by name rather than code, so when two people share a name the later row
        // in the result replaces the earlier one.
        cmdbUsers.forEach(cmdbUserInfo -> cmdbUserInfoSet.put(cmdbUserInfo.getName(), cmdbUserInfo));
        long time2 = System.currentTimeMillis();
        log.info("synchronizationUserFromCmdb===============整理示例公司用户信息的查询时间是： {"+(time2-time1)+"}ms");

        String sqlGetAppadmin = "SELECT DISTINCT \"Description\" as systemDesc, appadmin " +
                " FROM public.t_itsystem where appadmin IS NOT NULL ;";
        List<AppInfo> cmdbAppadmin ;
        try{
            cmdbAppadmin = cmdbConnectUtil.getCmdbUser(sqlGetAppadmin, AppInfo.class);
        }catch (Exception e){
            log.error("查询示例公司数据库过程中出现异常-应用负责人：{}", ExceptionUtils.getStackTrace(e));
            return false;
        }
        long time3 = System.currentTimeMillis();
        log.info("synchronizationUserFromCmdb===============同步示例公司应用信息的查询时间是： {"+(time3-time2)+"}ms");

        Set<String> cmdbAppadminSet = new HashSet<>();
        cmdbAppadmin.forEach(admin -> {
            // Only the first name in a list split on the "、" character is kept, so "A、B" gives A.
            // The pair is stored as "name:system", so duplicate admin and system pairs collapse in
            // the set.
            String name = Arrays.asList(admin.getAppadmin().split("、")).get(0);
            cmdbAppadminSet.add(name + ":" + admin.getSystemDesc());
        });

        List<BizUserDto> bizUserDtos = new ArrayList<>();
        Date timestamp = new Date();
        List<String> appadminList = new ArrayList<>(cmdbAppadminSet);
        appadminList.forEach(cmdb -> {
            // The split happens at the first colon. Text before it is the name and text after it
            // is the system description, so a colon inside a description stays in biz.
            String name = cmdb.substring(0, cmdb.indexOf(":"));
            String biz = cmdb.substring(cmdb.indexOf(":") + 1);

            CmdbUser cmdbUser = cmdbUserInfoSet.get(name);
            // Admins with no matching person, or with no tel, phone or email, are skipped.
            if (null != cmdbUser && (StringUtils.isNotEmpty(cmdbUser.getTel())
                    || StringUtils.isNotEmpty(cmdbUser.getPhone())
                    || StringUtils.isNotEmpty(cmdbUser.getEmail()))) {
                BizUserDto bizUserDto = getBizUserDto(cmdbUser);
                // Every row written by this sync is flagged as leader 1 and stamped with the same
                // update time.
                bizUserDto.setLeader(1);
                bizUserDto.setBiz(biz);
                bizUserDto.setAppadmin(name);
                bizUserDto.setUpdateTime(timestamp);

                // Only 11-character mobiles get a city lookup, and an IllegalArgumentException
                // from it counts as an empty city. A city other than the expected one is logged as
                // an error. A missing mobile, or one of another length, takes the else branch. In
                // every case the user is still added.
                if(bizUserDto.getMobile()!=null && bizUserDto.getMobile().length()==11) {
                    String city;
                    try {
                        city = VoiceUtil.getCity(bizUserDto.getMobile());
                    } catch (IllegalArgumentException e) {
                        city = "";
                    }
                    if (!city.equalsIgnoreCase("北京市")) {
                        log.error("用户{}的手机号：{},归属地:{}", bizUserDto.getUserName(), bizUserDto.getMobile(), city);
                    }
                }else{
                    log.error("用户mobile为空，用户信息 : {}", JSONObject.toJSONString(bizUserDto));
                }
                bizUserDtos.add(bizUserDto);
            }
        });
        long time4 = System.currentTimeMillis();
        log.info("synchronizationUserFromCmdb===============整合应用用户信息的查询时间是： {"+(time4-time3)+"}ms");

        // Rows are deleted and re-inserted only when there is something to write, so an empty
        // result leaves the table untouched and still returns true; otherwise success means at
        // least one row was inserted.
        if (CollectionUtils.isNotEmpty(bizUserDtos)) {
            bizUserMapper.deleteBizUsers();
            long time5 = System.currentTimeMillis();
            log.info("synchronizationUserFromCmdb===============将用户信息写入数据库的时间是： {"+(time5-time4)+"}ms");
            int count = bizUserMapper.addBizUsers(bizUserDtos);
            return count > 0;
        } else {
            log.error("synchronizationUserFromCmdb===============bizUserDtos is null");
            return true;
        }
    }

    /**
     * convert CmdbUser object to BizUserDto
     */
    private BizUserDto getBizUserDto(CmdbUser cmdbUser) {
        BizUserDto bizUserDto = new BizUserDto();
        // Each field is copied only when present, so absent values keep BizUserDto's defaults;
        // pstatus and station become text by string concatenation.
        if (StringUtils.isNotEmpty(cmdbUser.getCode())) {
            bizUserDto.setId(cmdbUser.getCode());
        }
        if (StringUtils.isNotEmpty(cmdbUser.getName())) {
            bizUserDto.setUserName(cmdbUser.getName());
        }
        if (null != cmdbUser.getPstatus()) {
            bizUserDto.setPstatus(cmdbUser.getPstatus() + "");
        }
        if (StringUtils.isNotEmpty(cmdbUser.getEmail())) {
            bizUserDto.setEmail(cmdbUser.getEmail());
        }
        if (StringUtils.isNotEmpty(cmdbUser.getPhone())) {
            bizUserDto.setMobile(cmdbUser.getPhone());
        }
        if (StringUtils.isNotEmpty(cmdbUser.getTel())) {
            bizUserDto.setTel(cmdbUser.getTel());
        }
        // A null department stays unset rather than becoming the text "null".
        if (StringUtils.isNotEmpty(cmdbUser.getDepartment())) {
            bizUserDto.setDepartment(cmdbUser.getDepartment() + "");
        }
        if (null != cmdbUser.getStation()) {
            bizUserDto.setStation(cmdbUser.getStation() + "");
        }
        return bizUserDto;
    }
}
