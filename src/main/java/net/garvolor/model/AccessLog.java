/*
 * Holds one access-log entry as a plain bean. Every field is a String except logTime, each field
 * has a getter and a setter, and nothing is checked or defaulted, so all fields start null.
 * Y9CommonFilterTest reads Kafka messages whose JSON keys match these property names, such as
 * requestURL, userHostIP and tenantName.
 */
package net.garvolor.model;

import java.util.Date;

public class AccessLog {

    private String id;

    private String logLevel;

    /**
     * The only non-String field. An ObjectMapper with default settings, like the one in
     * Y9JacksonUtil, writes a Date as a number of epoch milliseconds, not as formatted text.
     */
    private Date logTime;

    private String requestURL;

    /**
     * Kept as text, so no unit or number format is enforced here.
     */
    private String elapsedTime;

    /**
     * A String rather than a boolean. The tests expect one word for a normal request and a
     * different word for a request that threw.
     */
    private String success;

    private String logMessage;

    /**
     * Text, not an exception object. The tests expect a printed stack trace here and the exception
     * message in logMessage.
     */
    private String throwable;

    private String serverIp;

    /**
     * The tests expect the client address here. It is taken from the first X-Forwarded-For entry,
     * or from X-Real-IP, when those headers carry one.
     */
    private String userHostIP;

    private String userAgent;

    private String systemName;

    private String userId;

    private String userName;

    private String tenantId;

    private String tenantName;

    private String guidPath;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(String logLevel) {
        this.logLevel = logLevel;
    }

    public Date getLogTime() {
        return logTime;
    }

    public void setLogTime(Date logTime) {
        this.logTime = logTime;
    }

    public String getRequestURL() {
        return requestURL;
    }

    public void setRequestURL(String requestURL) {
        this.requestURL = requestURL;
    }

    public String getElapsedTime() {
        return elapsedTime;
    }

    public void setElapsedTime(String elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    public String getSuccess() {
        return success;
    }

    public void setSuccess(String success) {
        this.success = success;
    }

    public String getLogMessage() {
        return logMessage;
    }

    public void setLogMessage(String logMessage) {
        this.logMessage = logMessage;
    }

    public String getThrowable() {
        return throwable;
    }

    public void setThrowable(String throwable) {
        this.throwable = throwable;
    }

    public String getServerIp() {
        return serverIp;
    }

    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }

    public String getUserHostIP() {
        return userHostIP;
    }

    public void setUserHostIP(String userHostIP) {
        this.userHostIP = userHostIP;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getSystemName() {
        return systemName;
    }

    public void setSystemName(String systemName) {
        this.systemName = systemName;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getTenantName() {
        return tenantName;
    }

    public void setTenantName(String tenantName) {
        this.tenantName = tenantName;
    }

    public String getGuidPath() {
        return guidPath;
    }

    public void setGuidPath(String guidPath) {
        this.guidPath = guidPath;
    }
}
