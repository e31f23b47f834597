/*
 * MyBatis mapper for the alert_biz_user table. The leader lookup and getLastTime use fixed SQL,
 * while the paged list and its count are built at run time by SqlProvider. Both share one filter
 * builder, so they apply the same conditions. Rows are written in a single multi-row insert, and
 * the table is emptied with TRUNCATE, which removes every row whatever its is_delete value.
 */
package com.ixnodor.doem.artemis.server.mapper;

import com.ixnodor.doem.artemis.server.vo.BizUserDto;
import com.ixnodor.doem.artemis.server.vo.BizUserVo;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Result;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Results;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.SelectProvider;
import org.jetbrains.annotations.NotNull;

@Mapper
public interface BizUserMapper {

    /**
     * Maps the select * columns onto BizUserDto, with office_phone going to tel. Returns a leader
     * of the given biz, or null if there is none; with several leaders and no ORDER BY, which one
     * comes back is not fixed.
     */
    @Results(id = "bizUserDto", value = {
            @Result(property = "id", column = "id", id = true),
            @Result(property = "userName", column = "user_name"),
            @Result(property = "mobile", column = "mobile"),
            @Result(property = "email", column = "email"),
            @Result(property = "leader", column = "leader"),
            @Result(property = "biz", column = "biz"),
            @Result(property = "tel", column = "office_phone"),
            @Result(property = "appadmin", column = "appadmin"),
            @Result(property = "department", column = "department"),
            @Result(property = "updateTime", column = "update_time")
    })
    @Select("select * from `alert_biz_user` where is_delete = 0 AND leader = 1 AND `biz`= #{biz}  limit 1")
    BizUserDto get(@Param("biz") String biz);

    /***
     * get List
     * @param bizUserVo
     * @return
     */
    @ResultMap("bizUserDto")
    @SelectProvider(type = SqlProvider.class, method = "getBizUserList")
    List<BizUserDto> getBizUserList(BizUserVo bizUserVo);

    /**
     * get size
     * @param bizUserVo
     * @return
     */
    @SelectProvider(type = SqlProvider.class, method = "getBizUserCount")
    Integer getBizUserCount(BizUserVo bizUserVo);

    /**
     * get update time
     * @return
     */
    @Select("select update_time from `alert_biz_user` where is_delete = 0 ORDER BY update_time DESC limit 1")
    Date getLastTime();

    /**
     * add
     * @param bizUserDtos
     * @return
     */
    @Insert("<script> insert into alert_biz_user (id,user_name,mobile,email,appadmin,biz,update_time,is_delete,pstatus,office_phone,department,org_notes,station,leader) " +
            "values <foreach collection=\"bizUserDtos\" item=\"bizUser\" index=\"index\" separator=\",\">" +
            "(#{bizUser.id}, #{bizUser.userName}, #{bizUser.mobile}, #{bizUser.email}, #{bizUser.appadmin}, #{bizUser.biz}, #{bizUser.updateTime},0,#{bizUser.pstatus}, #{bizUser.tel},#{bizUser.department},#{bizUser.org},#{bizUser.station},#{bizUser.leader})" +
            "</foreach> </script>")
    int addBizUsers(@Param("bizUserDtos") List<BizUserDto> bizUserDtos);

    /**
     * delete all
     */
    @Delete("truncate alert_biz_user;")
    void deleteBizUsers();

    /***
     * package search
     */
    class SqlProvider {

        /**
         * Passing type 0 makes packQuerySql append paging.
         */
        public String getBizUserList(BizUserVo bizUserVo) {
            StringBuilder sql = new StringBuilder("select * from `alert_biz_user` where is_delete = 0 ");
            return packQuerySql(bizUserVo, sql, 0);
        }

        public String getBizUserCount(BizUserVo bizUserVo) {
            // Type 1 skips the LIMIT, so the count covers all matching rows, not just one page.
            StringBuilder sql = new StringBuilder("select count(1) from `alert_biz_user` where is_delete = 0 ");
            return packQuerySql(bizUserVo, sql, 1);
        }

        /**
         * Appends a substring LIKE condition for each filter that is neither null nor empty, then
         * a fixed order. The #{...} placeholders stay as text, and MyBatis binds them as
         * parameters from the same BizUserVo passed to the mapper method.
         */
        @NotNull
        private String packQuerySql(BizUserVo bizUserVo, StringBuilder sql, Integer type) {
            if (StringUtils.isNotEmpty(bizUserVo.getBiz())) {
                sql.append(" AND biz LIKE CONCAT('%',#{biz},'%')");
            }
            if (StringUtils.isNotEmpty(bizUserVo.getUserName())) {
                sql.append(" AND user_name LIKE CONCAT('%',#{userName},'%')");
            }
            if (StringUtils.isNotEmpty(bizUserVo.getMobile())) {
                sql.append(" AND mobile LIKE CONCAT('%',#{mobile},'%')");
            }
            if (StringUtils.isNotEmpty(bizUserVo.getEmail())) {
                sql.append(" AND email LIKE CONCAT('%',#{email},'%')");
            }
            // The id tie-breaker keeps page order stable when update times are equal; the count
            // query gets this clause too, and its result is unchanged.
            sql.append(" ORDER BY update_time desc,id DESC");
            if (type == 0) {
                // Offset and page size are appended as literal text; for example, offset 20 and
                // page size 10 give LIMIT 20,10, which is the 21st to 30th rows.
                sql.append(" LIMIT ").append(bizUserVo.getOffset()).append(",").append(bizUserVo.getPageSize());
            }
            return sql.toString();
        }
    }
}
