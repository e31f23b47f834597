/*
 * Converts a VES alert map into the common alert columns in place, in a fixed order. Level is
 * translated, collectionTime is range-checked into timestamp, and ext2 decides whether sourcename
 * is stored as host or service. Then ext3 becomes check, content becomes description, and ext0 and
 * ext1 become monitortype and resourcecategory. Each source key is removed as it is mapped. Level
 * and the ext2/sourcename pair are required; missing or unknown values throw an HttpException with
 * status 400. An UNKOWN level marks the map discarded through the inherited isDiscarded flag, but
 * the remaining steps still run and can still throw.
 */
package com.ixnodor.doem.artemis.server.util.alertMsgMap;

import com.ixnodor.doem.artemis.server.constant.AlertMessageStatusEnum;
import com.ixnodor.doem.artemis.server.constant.column.AlertMsgDataColumnEnum;
import com.ixnodor.doem.artemis.server.exception.HttpException;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <PRE>
 * 序号  kpi  取值范围  说明
 * 1   monitortype   String   监控类型（ext0）
 * 2   resourcecategory  String   资源类别（ext1）
 * 3   level    CRITICAL/SERIOUS/WARN/NORMAL/UNKOWN  警报级别
 * 4   description    String   警报内容（content）
 * 5   host/service   String  主机/服务名称（ext2/sourcename）不为空
 * 6   check    检查条件（ext3）
 * 7   timestamp   collectionTime
 * </PRE>
 */
public class AlertMessageVESMap extends AlertMessageBaseMap<String, Object> {
    private static final Logger log = LoggerFactory.getLogger(AlertMessageVESMap.class);
    private static final long serialVersionUID = 3731121505895873127L;

    public AlertMessageVESMap() {
        super();
        // Sets the inherited ignoreKeyList to VES fields this class does not map, such as the ext4
        // to ext9 extras and the recovery and itsm fields; the base class decides how they are
        // treated.
        ignoreKeyList = Arrays.asList(new String[]{"ext4", "ext5", "ext6", "ext7", "ext8", "ext9", "provider",
                "recoveryEvent", "recoverKey", "isRecoveryEvent", "recovered", "recoveryTime", "recoveryEventID",
                "itsmData", "recoveryKey", "itsmJsonData", "handleType"});
    }

    @Override
    public AlertMessageVESMap transform() throws HttpException {
        return
                /*1.落告警等级*/
                this.alertMessageLevelMapping()
                        /*2.collectiontime */
                        .changeCollectiontime2timestamp()
                        /*3.落Host*/
                        .changeExt2ToHostKey()
                        /*4.check*/
                        .changeExt3ToCheck()
                        /*5.落description*/
                        .changeContent2Description()
                        /**6.边缘落alert_message**/
                        .changeUnmeaningKeys2AlertMessage();

    }

    private static final String LEVEL = "level";

    private AlertMessageVESMap alertMessageLevelMapping() throws HttpException {
        String keyLevel = LEVEL;
        // A missing key and a null or blank value both give code 110023, so the code alone does
        // not tell the two apart.
        if (!containsKey(keyLevel)) {
            log.error("ves " + keyLevel + " is not exist!");
            throw new HttpException(400, 110023);
        }
        Object valueLevel = remove(keyLevel);
        if (valueLevel == null || StringUtils.isBlank(valueLevel.toString())) {
            log.error("ves " + keyLevel + " is not exist!");
            throw new HttpException(400, 110023);
        }
        /*ves采集到的数据会有unkown level, 则屏蔽该事件 不接收*/
        String level;
        // Matching is exact and case-sensitive. "CRITICAL" becomes DISASTER, but "critical"
        // reaches the default branch and is rejected with 110024.
        switch (valueLevel.toString()) {
            case "CRITICAL":
                level = AlertMessageStatusEnum.DISASTER.name();
                break;
            case "SERIOUS":
                level = AlertMessageStatusEnum.AVERAGE.name();
                break;
            case "WARN":
                level = AlertMessageStatusEnum.WARNING.name();
                break;
            case "NORMAL":
                level = AlertMessageStatusEnum.OK.name();
                break;
            case "UNKOWN":
                isDiscarded = true;
                // The raw value is stored instead of an enum name, so a discarded event still
                // carries level "UNKOWN".
                level = "UNKOWN";
                break;
            default:
                log.error("ves " + keyLevel + " is illegal!");
                throw new HttpException(400, 110024);
        }
        put(LEVEL, level);
        return this;
    }

    private static final String EXT0 = "ext0";
    private static final String EXT1 = "ext1";


    private AlertMessageVESMap changeUnmeaningKeys2AlertMessage() {
        String keyExt0 = EXT0;
        if (containsKey(keyExt0)) {
            put(AlertMsgDataColumnEnum.monitortype.name(), remove(keyExt0));
        }
        String keyExt1 = EXT1;
        if (containsKey(keyExt1)) {
            put(AlertMsgDataColumnEnum.resourcecategory.name(), remove(keyExt1));
        }
        return this;
    }

    private static final String SOURCENAME = "sourcename";
    private static final String EXT2 = "ext2";


    private AlertMessageVESMap changeExt2ToHostKey() throws HttpException {
        String keyExt2 = EXT2;
        if (!containsKey(keyExt2)) {
            log.error("ves " + keyExt2 + " is not exist!");
            throw new HttpException(400, 110025);
        }
        // ext2 is removed before sourcename is checked, so when sourcename is missing the map has
        // already lost ext2 by the time the exception is thrown.
        Object valueExt2 = remove(keyExt2);
        String keySourceName = SOURCENAME;
        if (!containsKey(keySourceName)) {
            log.error("ves " + keySourceName + " is not exist!");
            throw new HttpException(400, 110026);
        }
        Object valueSourceName = remove(keySourceName);
        String ext2 = valueExt2.toString();
        // Example: ext2 "VM" with sourcename "node-7" stores node-7 under host, while ext2
        // "Database" stores it under service. Fourteen categories go to host and seven to service.
        // Any other value, compared case-sensitively, is rejected with 110027.
        switch (ext2) {
            case "NetworkDevice":
            case "Hardware":
            case "Conference":
            case "IDC":
            case "Hyperv":
            case "VM":
            case "Host":
            case "Directory":
            case "Storage":
            case "SnmpOthers":
            case "Links":
            case "WebServer":
            case "MailServer":
            case "J2EEAppServer":
                put(AlertMsgDataColumnEnum.host.name(), valueSourceName);
                break;
            case "Database":
            case "UniversalModel":
            case "CacheServer":
            case "DevOps":
            case "Middleware":
            case "LotusDomino":
            case "StandardService":
                put(AlertMsgDataColumnEnum.service.name(), valueSourceName);
                break;
            default:
                log.error("ves " + keySourceName + " illegal!");
                throw new HttpException(400, 110027);
        }
        return this;
    }

    private static final String EXT3 = "ext3";

    /**
     * ves ext3字段为check
     */
    private AlertMessageVESMap changeExt3ToCheck() {
        String keyExt3 = EXT3;
        if (containsKey(keyExt3)) {
            put(AlertMsgDataColumnEnum.check.name(), remove(keyExt3));
        }
        return this;
    }

    private static final String COLLECTIONTIME = "collectionTime";

    private AlertMessageVESMap changeCollectiontime2timestamp() throws HttpException {
        String keyCollectiontime = COLLECTIONTIME;
        // collectionTime is optional. When it is absent or null, this step sets no timestamp.
        Object valueCollectionTime = remove(keyCollectiontime);
        if (null != valueCollectionTime) {
            try {
                long time = Long.parseLong(valueCollectionTime.toString());
                if (time < collectionTimeMin || time > collectionTimeMax) {
                    log.error("ves " + keyCollectiontime + " exceed the limit!");
                    throw new HttpException(400, 110020);
                }
                // The original object is stored, not its string form, so a numeric collectionTime
                // keeps its type. It is stored only after passing both bounds.
                put(AlertMsgDataColumnEnum.timestamp.name(), valueCollectionTime);
            } catch (NumberFormatException ex) {
                // This handler comes before the IllegalArgumentException one because
                // NumberFormatException is its subclass. A value like "1.7E12" fails parsing here
                // and gives 110021.
                log.error("ves 消息中" + keyCollectiontime + "非数字异常,keyCollectiontime:" + valueCollectionTime + ", " + ex.getMessage());
                throw new HttpException(400, 110021);
            } catch (IllegalArgumentException ex) {
                log.error("ves 消息中" + keyCollectiontime + "超过取值范围," + ex.getMessage());
                throw new HttpException(400, 110022);
            }
        }
        return this;
    }

    private static final String CONTENT = "content";

    private AlertMessageVESMap changeContent2Description() {
        String keyContent = CONTENT;
        if (containsKey(keyContent)) {
            // content is optional. When present, its value moves unchanged to description.
            put(AlertMsgDataColumnEnum.description.name(), remove(keyContent));
        }
        return this;
    }

    @Override
    public String toString() {
        return super.toString();
    }


}
