-- Rows the pages need to work at all (idempotent): organ tree, dictionaries, default data source and storage rule.

-- organ tree "1" and the report platform dictionaries
MERGE INTO rpt_dict (dict_type, dict_key, dict_value, sort) KEY (dict_type, dict_key) VALUES ('11', '1', '机构树', 1);

MERGE INTO rpt_organ (tree_id, organ_code, organ_name, parent_code) KEY (tree_id, organ_code) VALUES ('1', '000000', '总行', NULL);
MERGE INTO rpt_organ (tree_id, organ_code, organ_name, parent_code) KEY (tree_id, organ_code) VALUES ('1', '100000', '一分行', '000000');
MERGE INTO rpt_organ (tree_id, organ_code, organ_name, parent_code) KEY (tree_id, organ_code) VALUES ('1', '110000', '一分行营业部', '100000');
MERGE INTO rpt_organ (tree_id, organ_code, organ_name, parent_code) KEY (tree_id, organ_code) VALUES ('1', '200000', '二分行', '000000');
MERGE INTO rpt_organ (tree_id, organ_code, organ_name, parent_code) KEY (tree_id, organ_code) VALUES ('1', '300000', '三分行', '000000');

MERGE INTO rpt_dict (dict_type, dict_key, dict_value, sort) KEY (dict_type, dict_key) VALUES ('frequency', '1', '日', 1);
MERGE INTO rpt_dict (dict_type, dict_key, dict_value, sort) KEY (dict_type, dict_key) VALUES ('frequency', '2', '月', 2);
MERGE INTO rpt_dict (dict_type, dict_key, dict_value, sort) KEY (dict_type, dict_key) VALUES ('frequency', '3', '季', 3);
MERGE INTO rpt_dict (dict_type, dict_key, dict_value, sort) KEY (dict_type, dict_key) VALUES ('frequency', '4', '半年', 4);
MERGE INTO rpt_dict (dict_type, dict_key, dict_value, sort) KEY (dict_type, dict_key) VALUES ('frequency', '5', '年', 5);

MERGE INTO rpt_dict (dict_type, dict_key, dict_value, sort) KEY (dict_type, dict_key) VALUES ('reportType', '1', '人行报表', 1);
MERGE INTO rpt_dict (dict_type, dict_key, dict_value, sort) KEY (dict_type, dict_key) VALUES ('reportType', '2', '银监报表', 2);

MERGE INTO rpt_dict (dict_type, dict_key, dict_value, sort) KEY (dict_type, dict_key) VALUES ('agencyType', '1', '总行', 1);
MERGE INTO rpt_dict (dict_type, dict_key, dict_value, sort) KEY (dict_type, dict_key) VALUES ('agencyType', '2', '分行', 2);
MERGE INTO rpt_dict (dict_type, dict_key, dict_value, sort) KEY (dict_type, dict_key) VALUES ('agencyType', '3', '营业部', 3);

-- The application's own database (url/user/password left empty: taken from osrt.properties).
MERGE INTO rpt_datasource (dscode, dsdriver, dsurl, username, userpwd) KEY (dscode)
    VALUES ('default', '', '', '', '');

-- Storage rule of the index data model: figures live in rpt_index_data of the default data source.
MERGE INTO rpt_storage (rule_id, model_code, store_content, dscode) KEY (rule_id)
    VALUES ('INDEX_DATA_RULE', 'INDEX_DATA', 'rpt_index_data', 'default');

MERGE INTO rpt_storage_mapping (model_code, rule_id, mapping_col, src_col) KEY (model_code, rule_id, mapping_col)
    VALUES ('INDEX_DATA', 'INDEX_DATA_RULE', 'ORGAN_ID', 'organ_id');
MERGE INTO rpt_storage_mapping (model_code, rule_id, mapping_col, src_col) KEY (model_code, rule_id, mapping_col)
    VALUES ('INDEX_DATA', 'INDEX_DATA_RULE', 'REPORT_ID', 'report_id');
MERGE INTO rpt_storage_mapping (model_code, rule_id, mapping_col, src_col) KEY (model_code, rule_id, mapping_col)
    VALUES ('INDEX_DATA', 'INDEX_DATA_RULE', 'REPORT_DATE', 'report_date');
MERGE INTO rpt_storage_mapping (model_code, rule_id, mapping_col, src_col) KEY (model_code, rule_id, mapping_col)
    VALUES ('INDEX_DATA', 'INDEX_DATA_RULE', 'ITEM_ID', 'item_id');
MERGE INTO rpt_storage_mapping (model_code, rule_id, mapping_col, src_col) KEY (model_code, rule_id, mapping_col)
    VALUES ('INDEX_DATA', 'INDEX_DATA_RULE', 'CURRENCY', 'currency');
MERGE INTO rpt_storage_mapping (model_code, rule_id, mapping_col, src_col) KEY (model_code, rule_id, mapping_col)
    VALUES ('INDEX_DATA', 'INDEX_DATA_RULE', 'FIELD_NAME', 'field_name');
MERGE INTO rpt_storage_mapping (model_code, rule_id, mapping_col, src_col) KEY (model_code, rule_id, mapping_col)
    VALUES ('INDEX_DATA', 'INDEX_DATA_RULE', 'FIELD_VALUE', 'field_value');

-- osrt seed rows. dicid values stay 1..n without gaps: PbocController.addReporting gives a new
-- dictionary row the id (row count + 1).

-- Attribute options of the PBOC submit-target page (dictype targetAttr).
MERGE INTO osrt_dictionary (dicid, dicname, dicvalue, description, status, dictype) KEY (dicid) VALUES ('1', '期末余额', '1', '上报指标属性', '1', 'targetAttr');
MERGE INTO osrt_dictionary (dicid, dicname, dicvalue, description, status, dictype) KEY (dicid) VALUES ('2', '本期发生额', '2', '上报指标属性', '1', 'targetAttr');
MERGE INTO osrt_dictionary (dicid, dicname, dicvalue, description, status, dictype) KEY (dicid) VALUES ('3', '本年累计发生额', '3', '上报指标属性', '1', 'targetAttr');
MERGE INTO osrt_dictionary (dicid, dicname, dicvalue, description, status, dictype) KEY (dicid) VALUES ('4', '日均余额', '4', '上报指标属性', '1', 'targetAttr');

-- Display names of the submission systems (dictype system, dicvalue = system code), shown by the group pages.
MERGE INTO osrt_dictionary (dicid, dicname, dicvalue, description, status, dictype) KEY (dicid) VALUES ('5', '人行', 'pboc', '报送系统', '1', 'system');
MERGE INTO osrt_dictionary (dicid, dicname, dicvalue, description, status, dictype) KEY (dicid) VALUES ('6', '银监', 'cbrc', '报送系统', '1', 'system');
