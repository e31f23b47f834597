-- Tables that the SQL of the program uses (database artemis).
CREATE DATABASE IF NOT EXISTS artemis DEFAULT CHARACTER SET utf8mb4;
USE artemis;

-- AlertTemplateMapper
CREATE TABLE IF NOT EXISTS alert_template (
    account_id           VARCHAR(64)  NOT NULL,
    template_id          VARCHAR(64)  NOT NULL,
    template_name        VARCHAR(255),
    template_type        VARCHAR(64),
    description          TEXT,
    subject              TEXT,
    content              TEXT,
    recovered_subject    TEXT,
    recovered_content    TEXT,
    enabled              TINYINT(1),
    delete_flag          TINYINT(1)   NOT NULL DEFAULT 0,
    alert_source_columns TEXT,
    created_timestamp    BIGINT,
    updated_timestamp    BIGINT,
    PRIMARY KEY (account_id, template_id)
);

-- BizUserMapper
CREATE TABLE IF NOT EXISTS alert_biz_user (
    id          VARCHAR(64) NOT NULL PRIMARY KEY,
    user_name   VARCHAR(255),
    mobile      VARCHAR(64),
    email       VARCHAR(255),
    appadmin    VARCHAR(255),
    biz         VARCHAR(255),
    update_time DATETIME,
    is_delete   TINYINT(1) NOT NULL DEFAULT 0,
    pstatus     VARCHAR(64),
    office_phone VARCHAR(64),
    department  VARCHAR(255),
    org_notes   VARCHAR(255),
    station     VARCHAR(255),
    leader      INT NOT NULL DEFAULT 0
);

-- DataToMysqlForReport: report copies of incidents and alerts
CREATE TABLE IF NOT EXISTS event (
    product             VARCHAR(64),
    id                  VARCHAR(64) NOT NULL,
    name                TEXT,
    processing_time     BIGINT,
    closed_time         BIGINT,
    level               VARCHAR(32),
    status              VARCHAR(32),
    create_time         BIGINT,
    processing_time_str VARCHAR(255),
    closed_time_str     VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS alert (
    product     VARCHAR(64),
    id          VARCHAR(64) NOT NULL,
    level       VARCHAR(32),
    date        VARCHAR(10),
    create_time BIGINT
);
