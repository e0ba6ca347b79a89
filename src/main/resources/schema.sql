-- osrt schema: every table the application uses (H2, MySQL mode). Activiti creates its own ACT_* tables.

-- report
-- report platform core: report definitions, layouts, dictionary, organ trees
CREATE TABLE IF NOT EXISTS rpt_report (
    code VARCHAR(64) NOT NULL PRIMARY KEY,
    name VARCHAR(200),
    begin_date VARCHAR(8),
    end_date VARCHAR(8),
    organ_code VARCHAR(64),
    report_type VARCHAR(32),
    description VARCHAR(1000),
    frequency INT,
    show_order INT,
    createid VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS rpt_report_format (
    id INT AUTO_INCREMENT PRIMARY KEY,
    report_code VARCHAR(64) NOT NULL,
    organ_code VARCHAR(64),
    begin_date VARCHAR(8),
    end_date VARCHAR(8),
    report_format CLOB
);

CREATE TABLE IF NOT EXISTS rpt_dict (
    id INT AUTO_INCREMENT PRIMARY KEY,
    dict_type VARCHAR(64) NOT NULL,
    dict_key VARCHAR(64) NOT NULL,
    dict_value VARCHAR(200),
    sort INT,
    CONSTRAINT uk_rpt_dict UNIQUE (dict_type, dict_key)
);

CREATE TABLE IF NOT EXISTS rpt_organ (
    tree_id VARCHAR(64) NOT NULL,
    organ_code VARCHAR(64) NOT NULL,
    organ_name VARCHAR(200),
    parent_code VARCHAR(64),
    PRIMARY KEY (tree_id, organ_code)
);

-- engine
-- Figures of the report platform: one row per organ, index set, report date (period end,
-- yyyyMMdd), item, currency ('' when none) and field (target).
CREATE TABLE IF NOT EXISTS rpt_index_data (
    organ_id VARCHAR(64) NOT NULL,
    report_id VARCHAR(64) NOT NULL,
    report_date VARCHAR(8) NOT NULL,
    item_id VARCHAR(64) NOT NULL,
    currency VARCHAR(32) DEFAULT '' NOT NULL,
    field_name VARCHAR(64) NOT NULL,
    field_value DECIMAL(24,6),
    CONSTRAINT uk_rpt_index_data UNIQUE (organ_id, report_id, report_date, item_id, currency, field_name)
);
CREATE INDEX IF NOT EXISTS idx_rpt_index_data_organ_date ON rpt_index_data (organ_id, report_date);

-- Log of manual changes to figures (the fill status lamp is red when a row exists).
CREATE TABLE IF NOT EXISTS rpt_data_log (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    organ_id VARCHAR(64),
    report_code VARCHAR(64),
    data_date VARCHAR(8)
);

-- dsmanager
-- Data-source manager: index sets, their items and targets, formulas, data sources, storage rules.

-- Index sets; model_code names the data model whose storage rule holds the figures.
CREATE TABLE IF NOT EXISTS rpt_dataset (
    indexset_code VARCHAR(64) NOT NULL PRIMARY KEY,
    indexset_name VARCHAR(200),
    model_code VARCHAR(64) DEFAULT 'INDEX_DATA'
);

-- Items (rows) of an index set.
CREATE TABLE IF NOT EXISTS rpt_dimension (
    indexset_code VARCHAR(64) NOT NULL,
    item_code VARCHAR(64) NOT NULL,
    item_name VARCHAR(200),
    PRIMARY KEY (indexset_code, item_code)
);

-- Targets (fields) of an index set.
CREATE TABLE IF NOT EXISTS rpt_metric (
    indexset_code VARCHAR(64) NOT NULL,
    target_code VARCHAR(64) NOT NULL,
    target_name VARCHAR(200),
    PRIMARY KEY (indexset_code, target_code)
);

-- Formulas: left atom report_id.item_id[.currency].field_name, right side formula.
CREATE TABLE IF NOT EXISTS rpt_formula (
    formula_id INT AUTO_INCREMENT PRIMARY KEY,
    report_id VARCHAR(64) NOT NULL,
    item_id VARCHAR(64) NOT NULL,
    currency VARCHAR(32),
    field_name VARCHAR(64) NOT NULL,
    formula VARCHAR(4000),
    sign VARCHAR(8),
    threshold_value VARCHAR(100),
    formula_type VARCHAR(32),
    use_type VARCHAR(32),
    organ_code VARCHAR(64),
    report_code VARCHAR(64)
);
CREATE INDEX IF NOT EXISTS idx_rpt_formula_report ON rpt_formula (report_code, formula_type, organ_code);
CREATE INDEX IF NOT EXISTS idx_rpt_formula_cell ON rpt_formula (report_id, item_id, field_name);

-- Data sources; a row with an empty dsurl is the application's own database (jdbc.* of osrt.properties).
CREATE TABLE IF NOT EXISTS rpt_datasource (
    dscode VARCHAR(64) NOT NULL PRIMARY KEY,
    dsdriver VARCHAR(200),
    dsurl VARCHAR(500),
    username VARCHAR(100),
    userpwd VARCHAR(200)
);

-- Storage rules: the table (store_content) of a data model in a data source.
CREATE TABLE IF NOT EXISTS rpt_storage (
    rule_id VARCHAR(64) NOT NULL PRIMARY KEY,
    model_code VARCHAR(64),
    store_content VARCHAR(1000),
    dscode VARCHAR(64)
);

-- Logical column (ORGAN_ID, REPORT_ID, REPORT_DATE ...) -> physical column of a storage rule.
CREATE TABLE IF NOT EXISTS rpt_storage_mapping (
    model_code VARCHAR(64) NOT NULL,
    rule_id VARCHAR(64) NOT NULL,
    mapping_col VARCHAR(64) NOT NULL,
    src_col VARCHAR(64),
    PRIMARY KEY (model_code, rule_id, mapping_col)
);

-- osrt
-- osrt tables (H2 1.4.200 MODE=MySQL). Columns are the entity properties in snake_case.

-- Status of one operation on one organ/report/period (ReportStatus).
CREATE TABLE IF NOT EXISTS osrt_rep_status (
    organ_code    VARCHAR(64)  NOT NULL,
    report_code   VARCHAR(64)  NOT NULL,
    report_date   VARCHAR(32)  NOT NULL,
    operatio_type VARCHAR(32)  NOT NULL,
    status        VARCHAR(16),
    CONSTRAINT uk_osrt_rep_status UNIQUE (organ_code, report_code, report_date, operatio_type)
);

-- Which report belongs to which submission system (OsrtReport).
CREATE TABLE IF NOT EXISTS osrt_report (
    report_code VARCHAR(64)  NOT NULL PRIMARY KEY,
    report_name VARCHAR(200),
    system_code VARCHAR(32)
);

-- Change log of report configurations (ReportConfigDetail); id is filled by the database.
CREATE TABLE IF NOT EXISTS osrt_rep_config_detail (
    id           BIGINT AUTO_INCREMENT PRIMARY KEY,
    report_code  VARCHAR(64),
    report_name  VARCHAR(200),
    user_name    VARCHAR(64),
    create_time  VARCHAR(19),
    attribute    VARCHAR(64),
    before_value VARCHAR(4000),
    after_value  VARCHAR(4000)
);

-- Explanations of supervisory indicators (SuperviseElplain); "explain" is stored as explain_text.
CREATE TABLE IF NOT EXISTS osrt_supervise_explain (
    index_code   VARCHAR(64)  NOT NULL,
    item_code    VARCHAR(64)  NOT NULL,
    target_code  VARCHAR(64)  NOT NULL,
    vaersion     VARCHAR(64),
    explain_text VARCHAR(4000),
    PRIMARY KEY (index_code, item_code, target_code)
);

-- osrt's own dictionary (OsrtDictionary): dictype reporting / targetAttr / system.
CREATE TABLE IF NOT EXISTS osrt_dictionary (
    dicid       VARCHAR(32)  NOT NULL PRIMARY KEY,
    dicname     VARCHAR(200),
    dicvalue    VARCHAR(200),
    description VARCHAR(500),
    status      VARCHAR(8),
    dictype     VARCHAR(64)
);

-- Report-permission groups (GroupInfo) and their users and reports.
CREATE TABLE IF NOT EXISTS osrt_group (
    group_code  VARCHAR(64)  NOT NULL PRIMARY KEY,
    group_name  VARCHAR(200),
    description VARCHAR(500)
);

CREATE TABLE IF NOT EXISTS osrt_group_user (
    group_code VARCHAR(64) NOT NULL,
    user_name  VARCHAR(64) NOT NULL,
    PRIMARY KEY (group_code, user_name)
);

CREATE TABLE IF NOT EXISTS osrt_group_report (
    group_code  VARCHAR(64) NOT NULL,
    report_code VARCHAR(64) NOT NULL,
    PRIMARY KEY (group_code, report_code)
);

-- Every report a user may see (through groups or granted directly); a pair may repeat.
CREATE TABLE IF NOT EXISTS osrt_user_report (
    user_name   VARCHAR(64) NOT NULL,
    report_code VARCHAR(64) NOT NULL
);

-- Cross-period check rules (CheckCycle); ccid is filled by the database.
CREATE TABLE IF NOT EXISTS osrt_check_cycle (
    ccid           INT AUTO_INCREMENT PRIMARY KEY,
    start_region   VARCHAR(32),
    start_symbol   VARCHAR(8),
    logical_symbol VARCHAR(8),
    end_symbol     VARCHAR(8),
    end_region     VARCHAR(32),
    report_code    VARCHAR(64),
    index_set_code VARCHAR(64),
    row_code       VARCHAR(64),
    col_code       VARCHAR(64),
    cycle          INT
);

-- Total (summary) check formulas per report (TotalCheck); formulas is a JSON array.
CREATE TABLE IF NOT EXISTS osrt_total_check (
    report_code VARCHAR(64) NOT NULL PRIMARY KEY,
    formulas    CLOB
);

-- Where and how an organ's files are submitted (OrganRefer).
CREATE TABLE IF NOT EXISTS osrt_organ_refer (
    organ_id         VARCHAR(64) NOT NULL PRIMARY KEY,
    refer_to_address VARCHAR(200),
    refer_to_type    VARCHAR(64),
    refer_to_code    VARCHAR(64)
);

-- Submission configuration per report (ReportConfig); config_info is Pboc/CbrcBuilder JSON.
CREATE TABLE IF NOT EXISTS osrt_rep_config (
    report_id   VARCHAR(64) NOT NULL PRIMARY KEY,
    config_info CLOB
);

-- Fill explanations per report (ReportExplain); fill_explain is a JSON array.
CREATE TABLE IF NOT EXISTS osrt_rep_explain (
    report_code  VARCHAR(64) NOT NULL PRIMARY KEY,
    fill_explain CLOB
);

-- workflow
-- scheduler tasks (com.renmefen.quartz): one row per task, with the state and result of its run
CREATE TABLE IF NOT EXISTS qrtz_task (
    pkid VARCHAR(64) NOT NULL PRIMARY KEY,
    task_name VARCHAR(255),
    group_id VARCHAR(64),
    flow_id VARCHAR(64),
    task_param TEXT,
    task_type INT,
    task_processor VARCHAR(255),
    task_desc VARCHAR(1000),
    task_state VARCHAR(16),
    task_result VARCHAR(2000),
    create_time TIMESTAMP,
    start_time TIMESTAMP,
    end_time TIMESTAMP
);

-- unlock applications for reports whose workflow has ended (state 2 applied, 1 granted, 3 submitted again)
CREATE TABLE IF NOT EXISTS osrt_application_authority (
    aaid VARCHAR(36) NOT NULL PRIMARY KEY,
    process_instance_id VARCHAR(64),
    report_code VARCHAR(64),
    organ_code VARCHAR(64),
    report_date VARCHAR(16),
    apply_for_person VARCHAR(64),
    apply_for_date TIMESTAMP,
    apply_for_reason VARCHAR(1000),
    operator VARCHAR(64),
    operator_date TIMESTAMP,
    operator_remarks VARCHAR(1000),
    state VARCHAR(8)
);
CREATE INDEX IF NOT EXISTS idx_osrt_aa_report ON osrt_application_authority (organ_code, report_code, report_date);
CREATE INDEX IF NOT EXISTS idx_osrt_aa_process ON osrt_application_authority (process_instance_id);

-- requests to reject a report past the first review (state 1 open, 2 handled; tache = workflow stage)
CREATE TABLE IF NOT EXISTS osrt_apply_reject (
    arid INT AUTO_INCREMENT PRIMARY KEY,
    process_instance_id VARCHAR(64),
    report_code VARCHAR(64),
    organ_code VARCHAR(64),
    report_date VARCHAR(16),
    apply_for_person VARCHAR(64),
    apply_for_date TIMESTAMP,
    apply_for_reason VARCHAR(1000),
    state VARCHAR(8),
    tache VARCHAR(64)
);
CREATE INDEX IF NOT EXISTS idx_osrt_ar_process ON osrt_apply_reject (process_instance_id, tache);
