/*
 * MyBatis mapper for alert templates, kept per account in artemis.alert_template. Deletion only
 * sets delete_flag to 1. The lookups, name counts and lists filter on delete_flag = 0, while
 * update and enabled match by template id and account alone. Reads alias columns to property
 * names, so results map by name onto AlertTemplate or SimpleAlertTemplateVO.
 */
package com.ixnodor.doem.artemis.server.mapper;

import com.ixnodor.doem.artemis.server.po.AlertTemplate;
import com.ixnodor.doem.artemis.server.vo.SimpleAlertTemplateVO;

import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Result;
import org.apache.ibatis.annotations.ResultType;
import org.apache.ibatis.annotations.Results;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface AlertTemplateMapper {

  /**
   * The result map declared here can be referenced by its id alertTemplate. The insert uses MySQL
   * REPLACE, so a row that clashes on a unique key is deleted and reinserted, with delete_flag
   * reset to 0; the returned count is 1 for a new row and 2 for a replaced one.
   */
  @Results(
      id = "alertTemplate",
      value = {
        @Result(column = "account_id", property = "accountId"),
        @Result(column = "template_id", property = "templateId"),
        @Result(column = "template_name", property = "templateName"),
        @Result(column = "description", property = "description"),
        @Result(column = "enabled", property = "enabled"),
        @Result(column = "subject", property = "subject"),
        @Result(column = "content", property = "content"),
        @Result(column = "recovered_subject", property = "recoveredSubject"),
        @Result(column = "recovered_content", property = "recoveredContent"),
        @Result(column = "alert_source_columns", property = "alertSourceColumn"),
        @Result(column = "created_timestamp", property = "createdTime"),
        @Result(column = "updated_timestamp", property = "updatedTime")
      })
  @Insert(
      "REPLACE into artemis.alert_template (account_id,template_id,template_name,template_type,description,subject,content,"
          + "recovered_subject,recovered_content,enabled,delete_flag,alert_source_columns,created_timestamp,updated_timestamp)"
          + " values(#{accountId}, #{alertTemplate.templateId}, #{alertTemplate.templateName}, "
          + "#{alertTemplate.templateType}, #{alertTemplate.description},#{alertTemplate.subject}, "
          + "#{alertTemplate.content}, #{alertTemplate.recoveredSubject}, #{alertTemplate.recoveredContent}, "
          + "#{alertTemplate.enabled},0,#{alertTemplate.alertSourceColumn}, "
          + "#{alertTemplate.createdTime},#{alertTemplate.updatedTime})")
  int add(@Param("alertTemplate") AlertTemplate alertTemplate, @Param("accountId") String accountId);

  /**
   * Rewrites the editable fields and updated_timestamp, leaving alert_source_columns,
   * created_timestamp and delete_flag as stored; returns 0 when no row has that id for the
   * account.
   */
  @Update(
      "UPDATE artemis.alert_template set template_name= #{alertTemplate.templateName},"
          + "template_type= #{alertTemplate.templateType},description= #{alertTemplate.description},"
          + "subject= #{alertTemplate.subject},content= #{alertTemplate.content},"
          + "recovered_subject= #{alertTemplate.recoveredSubject},recovered_content= #{alertTemplate.recoveredContent},"
          + "enabled = #{alertTemplate.enabled},updated_timestamp = #{alertTemplate.updatedTime} where "
          + "template_id = #{alertTemplate.templateId} and account_id = #{accountId}")
  int update(@Param("alertTemplate") AlertTemplate alertTemplate, @Param("accountId") String accountId);

  /**
   * Returns null when no live row matches; MyBatis throws if more than one row comes back.
   */
  @ResultType(AlertTemplate.class)
  @Select(
      "select account_id as accountId,template_id as templateId,template_name as templateName,template_type as"
          + " templateType,description,"
          + "subject,content,recovered_subject as recoveredSubject,recovered_content as recoveredContent,enabled,"
          + "alert_source_columns as alertSourceColumn,created_timestamp as createdTime,"
          + "updated_timestamp as updatedTime from artemis.alert_template where delete_flag=0 and account_id = #{accountId} and template_id =#{templateId}")
  AlertTemplate getTemplateById(
      @Param("accountId") String accountId, @Param("templateId") String templateId);

  /**
   * Counts the account's live templates with exactly this name, so any result above 0 means the
   * name is taken. The unqualified table name resolves against the connection's default schema,
   * unlike the artemis-qualified queries.
   */
  @Select(
      "SELECT count(1) FROM  alert_template WHERE template_name = #{name} AND delete_flag =0"
          + " AND account_id=#{accountId} ")
  long selectByName(@Param("accountId") String accountId, @Param("name") String name);

  /**
   * The same count limited to one template id, so it is above 0 only when that template currently
   * has this name.
   */
  @Select(
      "SELECT count(1) FROM  alert_template WHERE template_name = #{name} "
          + " AND delete_flag =0 AND account_id=#{accountId} and template_id = #{id} ")
  long selectByNameId(
      @Param("accountId") String accountId,
      @Param("name") String name,
      @Param("id") String id);

  /**
   * MyBatis joins the array parts with spaces into one dynamic script. A null name skips the
   * filter, but an empty name gives LIKE '%%' and matches every name. The enabled filter always
   * applies, so enabled 1 with name db returns the account's live, enabled templates whose names
   * contain db, newest update first.
   */
  @ResultType(AlertTemplate.class)
  @Select({
    "<script>"
        + "select account_id as accountId,template_id as templateId,"
        + "template_name as templateName,template_type as templateType,"
        + "description,"
        + "subject,content,recovered_subject as recoveredSubject,"
        + "recovered_content as recoveredContent,enabled,"
        + "alert_source_columns as alertSourceColumn,"
        + "created_timestamp as createdTime,updated_timestamp as updatedTime "
        + "from artemis.alert_template where account_id=#{accountId} and delete_flag = 0 ",
    "<if test='name !=null '> and template_name like CONCAT('%',#{name},'%') </if>",
    " and enabled = #{enabled} ",
    "order by updated_timestamp desc",
    " </script>"
  })
  List<AlertTemplate> selectAlertTemplatesByNameAndEnabled(
      @Param("accountId") String accountId,
      @Param("name") String name,
      @Param("enabled") int enabled);

  /**
   * Soft delete: the row stays, but the live-only queries here stop returning it.
   */
  @Update(
      "update alert_template set delete_flag=1 where template_id = #{alertTemplateId} and account_id = #{accountId}")
  int deleteAlertTemplateById(
      @Param("accountId") String accountId, @Param("alertTemplateId") String alertTemplateId);

  /**
   * Sets enabled without checking delete_flag, so it also changes soft-deleted rows.
   */
  @Update(
      "update alert_template set enabled = #{enabled} where template_id = #{templateId} and account_id = #{accountId}")
  int enabled(
      @Param("accountId") String accountId,
      @Param("templateId") String templateId,
      @Param("enabled") int enabled);

  /**
   * Returns only live, enabled templates of one type, newest update first, as summary objects
   * without subject or content.
   */
  @ResultType(SimpleAlertTemplateVO.class)
  @Select(
      "select template_id as templateId,template_name as templateName,template_type as templateType,"
          + "description,enabled,updated_timestamp as updatedTime from artemis.alert_template where account_id=#{accountId}"
          + " and template_type=#{type} and delete_flag=0 and enabled=1 order by updated_timestamp desc")
  List<SimpleAlertTemplateVO> listAllTemplateByType(
      @Param("accountId") String accountId, @Param("type") String type);
}
