/*
 * Holds a data source's JDBC connection settings and pool sizing as nullable values. Only the JDBC
 * URL is marked required for validation. The pool limits are Integer, so an unset limit stays null
 * rather than becoming zero, and params stays null until a map is set.
 */
package jmms.core.model;

import leap.core.validation.annotations.Required;

import java.util.Map;

public class MetaDataSource {

    protected String              driverClassName;
    /**
     * Carries the Required validation annotation; no other setting here carries any constraint.
     */
    @Required
    protected String              jdbcUrl;
    protected String              username;
    protected String              password;
    /**
     * Null means the limit was not given; an explicit value, including 0, is kept as set.
     */
    protected Integer             maxActive;
    protected Integer             maxIdle;
    protected Integer             minIdle;
    protected Integer             maxWait;
    /**
     * Extra string parameters, null until set because no default map is created.
     */
    protected Map<String, String> params;

    public String getDriverClassName() {
        return driverClassName;
    }

    public void setDriverClassName(String driverClassName) {
        this.driverClassName = driverClassName;
    }

    public String getJdbcUrl() {
        return jdbcUrl;
    }

    public void setJdbcUrl(String jdbcUrl) {
        this.jdbcUrl = jdbcUrl;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Integer getMaxActive() {
        return maxActive;
    }

    public void setMaxActive(Integer maxActive) {
        this.maxActive = maxActive;
    }

    public Integer getMaxIdle() {
        return maxIdle;
    }

    public void setMaxIdle(Integer maxIdle) {
        this.maxIdle = maxIdle;
    }

    public Integer getMinIdle() {
        return minIdle;
    }

    public void setMinIdle(Integer minIdle) {
        this.minIdle = minIdle;
    }

    public Integer getMaxWait() {
        return maxWait;
    }

    public void setMaxWait(Integer maxWait) {
        this.maxWait = maxWait;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }
}
