/*
 * Describes a logged-in user as a Serializable bean with one getter and setter per field and no
 * logic: identity, login name, contact data, tenant, parent unit, type and roles. The tests read
 * it back from the HTTP session attribute loginPerson. Servlet containers may write session
 * attributes to disk or to other nodes, which is why the class must stay Serializable.
 */
package net.garvolor.model;

import java.io.Serializable;

public class Person implements Serializable {

    /**
     * A fixed version id keeps earlier serialized copies readable after recompiling. A field
     * change that breaks compatibility needs a new value, or restoring old sessions fails with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    private String id;

    private String tenantID;

    /**
     * Jackson's default naming lowercases the leading run of capitals. So getCAID becomes the JSON
     * key caid and getIDNum becomes idnum, while getTenantID stays tenantID, which is the key the
     * online-user test reads.
     */
    private String CAID;

    private String dn;

    private String email;

    private String guidPath;

    private String loginName;

    private String mobile;

    /**
     * A primitive, so it reads 0 when never set and can never be null.
     */
    private int sex;

    private String name;

    private String parentID;

    private String IDNum;

    private String avator;

    private String personType;

    private String password;

    private String originalID;

    /**
     * original and tenantManager are wrapper types. Null means unset, and unboxing them without a
     * check throws NullPointerException.
     */
    private Integer original;

    private Boolean tenantManager;

    /**
     * A single String; no separator or parsing of several roles is defined here.
     */
    private String roles;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTenantID() {
        return tenantID;
    }

    public void setTenantID(String tenantID) {
        this.tenantID = tenantID;
    }

    public String getCAID() {
        return CAID;
    }

    public void setCAID(String CAID) {
        this.CAID = CAID;
    }

    public String getDn() {
        return dn;
    }

    public void setDn(String dn) {
        this.dn = dn;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getGuidPath() {
        return guidPath;
    }

    public void setGuidPath(String guidPath) {
        this.guidPath = guidPath;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParentID() {
        return parentID;
    }

    public void setParentID(String parentID) {
        this.parentID = parentID;
    }

    public String getIDNum() {
        return IDNum;
    }

    public void setIDNum(String IDNum) {
        this.IDNum = IDNum;
    }

    public String getAvator() {
        return avator;
    }

    public void setAvator(String avator) {
        this.avator = avator;
    }

    public String getPersonType() {
        return personType;
    }

    public void setPersonType(String personType) {
        this.personType = personType;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getOriginalID() {
        return originalID;
    }

    public void setOriginalID(String originalID) {
        this.originalID = originalID;
    }

    public Integer getOriginal() {
        return original;
    }

    public void setOriginal(Integer original) {
        this.original = original;
    }

    public Boolean getTenantManager() {
        return tenantManager;
    }

    public void setTenantManager(Boolean tenantManager) {
        this.tenantManager = tenantManager;
    }

    public String getRoles() {
        return roles;
    }

    public void setRoles(String roles) {
        this.roles = roles;
    }
}
