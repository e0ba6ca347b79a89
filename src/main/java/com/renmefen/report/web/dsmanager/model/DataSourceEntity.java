/*
 * Holds one rpt_datasource row keyed by dscode. DataSourceService.getDataSourceByCode loads it
 * and, on the returned instance, overwrites dsurl, username and userpwd with the application's
 * jdbc settings when dsurl is blank.
 */
package com.renmefen.report.web.dsmanager.model;

import javax.persistence.Id;
import javax.persistence.Table;

/**
 * JDBC connection settings of a data source. Empty url/user/password on the default row mean
 * "the application's own database" (filled in by DataSourceService).
 */
@Table(name = "rpt_datasource")
public class DataSourceEntity {

    @Id
    private String dscode;

    /**
     * May be blank: getDataSourceByCode then derives the driver from the url prefix (h2, mysql,
     * oracle, postgresql), else asks DriverManager.
     */
    private String dsdriver;

    private String dsurl;

    private String username;

    private String userpwd;

    public DataSourceEntity() {
    }

    public String getDscode() {
        return dscode;
    }

    public void setDscode(String dscode) {
        this.dscode = dscode;
    }

    public String getDsdriver() {
        return dsdriver;
    }

    public void setDsdriver(String dsdriver) {
        this.dsdriver = dsdriver;
    }

    public String getDsurl() {
        return dsurl;
    }

    public void setDsurl(String dsurl) {
        this.dsurl = dsurl;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUserpwd() {
        return userpwd;
    }

    public void setUserpwd(String userpwd) {
        this.userpwd = userpwd;
    }
}
