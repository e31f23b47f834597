/*
 * Copies incidents and alerts from search indexes into two relational report tables. A Druid pool
 * is built once after injection from the configured URL and user, with a password that is
 * decrypted at startup. Each sync empties its table, then opens a scroll over the index in pages
 * of 1000 hits using the scroll helpers inherited from RestBaseDAOImpl. It inserts one row per hit
 * until a page comes back empty. Errors are logged and end the sync, leaving whatever rows were
 * already inserted.
 */
package com.ixnodor.doem.artemis.server.service.impl;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.date.DateUtil;
import cn.hutool.db.sql.SqlExecutor;

import com.alibaba.druid.pool.DruidDataSource;
import com.ixnodor.cwop.security.RSAUtils;
import com.ixnodor.doem.artemis.server.constant.ESIndex;
import com.ixnodor.doem.artemis.server.dao.impl.RestBaseDAOImpl;
import com.ixnodor.doem.artemis.server.po.Incident;
import com.ixnodor.doem.artemis.server.po.MessageGroup;

import java.sql.Connection;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class DataToMysqlForReport extends RestBaseDAOImpl {
    private static final Logger log = LoggerFactory.getLogger(DataToMysqlForReport.class);
    @Value("${mysql.url}")
    private String url;
    @Value("${mysql.username}")
    private String username;
    @Value("${mysql.password}")
    private String password;
    DruidDataSource ds2 ;
    /**
     * Product labels; each inserted row gets one of these five picked at random, index 0 to 4.
     */
    String[] product={"uap","apm","dev","bpc","doem"};

    @PostConstruct
    public void init() throws Exception {
        ds2 = new DruidDataSource() ;
        ds2.setUrl(url);
        ds2.setUsername(username);
        // The configured password is stored RSA-encrypted, and a decryption failure throws from
        // init, which stops the bean from being created.
        ds2.setPassword(RSAUtils.decrypt(password));
    }

    public void syncIncident(){
        Random random = new Random();
        // One pooled connection serves the whole run, and try-with-resources returns it to the
        // pool.
        try(Connection connection = ds2.getConnection()){
            // The table is cleared before reading, so a failure later in the run leaves it partly
            // filled.
            SqlExecutor.execute(connection,"delete from event");
            // The has_child query returns only incidents that have at least one child document of
            // type groupIdentity.
            String query="{\n" +
                    "    \"size\": 1000,\n" +
                    "    \"query\": {\n" +
                    "        \"has_child\":{\n" +
                    "            \"type\":\"groupIdentity\",\n" +
                    "            \"query\":{\n" +
                    "                \"match_all\":{}\n" +
                    "            }\n" +
                    "        }\n" +
                    "    }\n" +
                    "}";
            Map map = startScroll(ESIndex.INCIDENT.getIndexName(),
                    ESIndex.INCIDENT.getType()
                    , query, Incident.class);
            String scrollId = (String) map.get("scrollId");
            List <Incident>result = (List <Incident>)map.get("result");
            String sql ="insert into event (product,id,name,processing_time,closed_time,level,status,create_time,processing_time_str,closed_time_str) values(?,?,?,?,?,?,?,?,?,?)";
            // The scroll id is taken from each response for the next page. The loop ends on the
            // first empty page.
            while (CollectionUtil.isNotEmpty(result)) {
                for (int i=0;i<result.size();i++){
                    Incident incident = result.get(i);
                    long processingTime ;
                    if (incident.getProcessingCount()>0){
                        // The average is total divided by count, so 9000 over 3 gives 3000, and
                        // integer division drops any remainder. With a count of 0 the total is
                        // used as it is, which avoids dividing by zero.
                        processingTime = incident.getProcessingProcessTime()/incident.getProcessingCount();
                    }else {
                        processingTime = incident.getProcessingProcessTime();
                    }
                    long closedTime ;
                    if (incident.getClosedCount()>0){
                        closedTime = incident.getClosedProcessTime()/incident.getClosedCount();
                    }else {
                        closedTime = incident.getClosedProcessTime();
                    }
                    // formatBetween turns each millisecond duration into a readable duration
                    // string for the *_str columns.
                    SqlExecutor.execute(connection,sql, product[random.nextInt(5)],incident.getId(),incident.getIncidentNameText(),processingTime,closedTime, incident.getLevel().name(), incident.getProcessStatus().name(), incident.getCreatedTime(), DateUtil.formatBetween(processingTime),DateUtil.formatBetween(closedTime));
                }
                map = continueScroll(scrollId,Incident.class);
                scrollId = (String) map.get("scrollId");
                result = (List<Incident>)map.get("result");
            }
        } catch (Exception e) {
            log.error("mysql operator exception",e);
        }
    }


    public void syncAlert(){
        Random random = new Random();
        try(Connection connection = ds2.getConnection()){
            // This follows the same clear-then-refill flow as syncIncident, over every alert
            // document.
            SqlExecutor.execute(connection,"delete from alert");
            String query="{\n" +
                    "    \"size\": 1000,\n" +
                    "    \"query\": {\n" +
                    "        \"match_all\": {}\n" +
                    "    }\n" +
                    "}";
            Map map = startScroll(ESIndex.ALERT.getIndexName(),
                    ESIndex.ALERT.getType()
                    , query, MessageGroup.class);
            String scrollId = (String) map.get("scrollId");
            List <MessageGroup>result = (List<MessageGroup> )map.get("result");
            String sql ="insert into alert (product,id,level,date,create_time) values(?,?,?,?,?)";
            while (CollectionUtil.isNotEmpty(result)) {
                for (int i=0;i<result.size();i++){
                    MessageGroup messageGroup = result.get(i);
                    // The date column holds the creation day as yyyy-MM-dd text, and create_time
                    // holds the raw created time.
                    SqlExecutor.execute(connection,sql,product[random.nextInt(5)],messageGroup.getId(), messageGroup.getLevel().name(), DateUtil.date(messageGroup.getCreatedTime()).toString("yyyy-MM-dd"),messageGroup.getCreatedTime());
                }
                // As in syncIncident, each response supplies the scroll id for the next page, and
                // the loop stops on the first empty page.
                map = continueScroll(scrollId,MessageGroup.class);
                scrollId = (String) map.get("scrollId");
                result = (List<MessageGroup>)map.get("result");
            }
        } catch (Exception e) {
            log.error("mysql operator exception",e);
        }
    }
}
