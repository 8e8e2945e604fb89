/*
 * Settings bean for one error code of a translation: its name, HTTP status, message keys and the
 * vendor codes it covers. isDuplicateKey tells whether the code is Leap's duplicate-key error.
 */
package jmms.engine.jdbc;

import leap.db.DbErrors;
import leap.lang.Arrays2;

/**
 * One error code of a translation: the vendor codes it covers, the http status and the message keys.
 */
public class SQLErrorCode {

    protected String  name;
    protected Integer status;
    protected String  message;
    protected String  detailMessage;
    /**
     * Defaults to an empty array, so callers can iterate without a null check unless a setter
     * passes null.
     */
    protected int[]   sqlCodes = Arrays2.EMPTY_INT_ARRAY;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDetailMessage() {
        return detailMessage;
    }

    public void setDetailMessage(String detailMessage) {
        this.detailMessage = detailMessage;
    }

    public int[] getSqlCodes() {
        return sqlCodes;
    }

    public void setSqlCodes(int[] sqlCodes) {
        this.sqlCodes = sqlCodes;
    }

    public boolean isDuplicateKey() {
        // The constant is the receiver, so a null name gives false.
        return DbErrors.DUPLICATE_KEY.equals(name);
    }

    @Override
    public String toString() {
        return "SQLErrorCode[" + name + "]";
    }
}
