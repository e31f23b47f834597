package com.ixnodor.doem.artemis.server.constant;

/**
 * Every Elasticsearch index of the server, with its single mapping type (ES 6). At start-up
 * ElasticsearchService creates each index that does not exist yet from the classpath file
 * index-mapping/&lt;indexName&gt;.json.
 * <p>
 * Parent and child documents of INCIDENT (relation incidentId with the children groupIdentity,
 * alertGroupId and ci) and of ASSIGN_LOG (relation assign_log with the child assign_status) share
 * their index and type through a join field; children are written with routing set to the parent
 * id.
 */
public enum ESIndex {
    INCIDENT("incident"),
    ALERT("alert"),
    ALERT_MSG("alert_msg"),
    ALERTSOURCE("alert_source"),
    ALERTSOURCESCHEMA("alert_source_schema"),
    ALERT_PRETREATMENT("alert_pretreatment"),
    ALERT_SILENCE("alert_silence"),
    ALERT_TEMPLATE("alert_template"),
    MERGE_RULE("merge_rule"),
    ASSIGN_RULE("assign_rule"),
    ASSIGN_PLAN("assign_plan"),
    ASSIGN_LOG("assign_log"),
    INCIDENTLOG("incident_log"),
    GC_RULE("gc_rule"),
    USER_SETTING("user_setting"),
    GROUP("alert_group"),
    ANALYSIS_MODEL("analysis_model"),
    RECOVER_RULE("recover_rule"),
    RECOVER_PLAN("recover_plan"),
    RECOVER_RECORD("recover_record"),
    RELEVANT_ALERT("relevant_alert");

    /**
     * The one mapping type every index uses.
     */
    private static final String TYPE = "doc";

    private String indexName;

    ESIndex(String indexName) {
        this.indexName = indexName;
    }

    public String getIndexName() {
        return indexName;
    }

    public String getType() {
        return TYPE;
    }
}
