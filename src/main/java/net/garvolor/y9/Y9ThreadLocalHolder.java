/*
 * Keeps request context for the current thread in separate static ThreadLocals: a free-form map,
 * the tenant id, name and login name, the logged-in Person and a department id. Each getter sees
 * only what the same thread set, and returns null otherwise. Servlet containers reuse worker
 * threads, so clear has to run at the end of each request, or the next request on that thread sees
 * the previous user's values.
 */
package net.garvolor.y9;

import java.util.Map;

import net.garvolor.model.Person;

/**
 * 当前请求线程的上下文：租户、登录人员、部门等
 */
public class Y9ThreadLocalHolder {

    private static final ThreadLocal<Map<String, Object>> MAP = new ThreadLocal<Map<String, Object>>();

    private static final ThreadLocal<String> TENANT_ID = new ThreadLocal<String>();

    private static final ThreadLocal<String> TENANT_NAME = new ThreadLocal<String>();

    private static final ThreadLocal<String> TENANT_LOGIN_NAME = new ThreadLocal<String>();

    private static final ThreadLocal<Person> PERSON = new ThreadLocal<Person>();

    private static final ThreadLocal<String> DEPT_ID = new ThreadLocal<String>();

    /**
     * Returns the stored map itself, so a caller's changes show up in later calls on this thread.
     */
    public static Map<String, Object> getMap() {
        return MAP.get();
    }

    public static void setMap(Map<String, Object> map) {
        MAP.set(map);
    }

    public static String getTenantId() {
        return TENANT_ID.get();
    }

    public static void setTenantId(String tenantId) {
        TENANT_ID.set(tenantId);
    }

    public static String getTenantName() {
        return TENANT_NAME.get();
    }

    public static void setTenantName(String tenantName) {
        TENANT_NAME.set(tenantName);
    }

    public static String getTenantLoginName() {
        return TENANT_LOGIN_NAME.get();
    }

    public static void setTenantLoginName(String tenantLoginName) {
        TENANT_LOGIN_NAME.set(tenantLoginName);
    }

    public static Person getPerson() {
        return PERSON.get();
    }

    public static void setPerson(Person person) {
        PERSON.set(person);
    }

    public static String getDeptId() {
        return DEPT_ID.get();
    }

    public static void setDeptId(String deptId) {
        DEPT_ID.set(deptId);
    }

    /**
     * remove drops each entry from the thread's map instead of storing null. It covers all six
     * ThreadLocals.
     */
    public static void clear() {
        MAP.remove();
        TENANT_ID.remove();
        TENANT_NAME.remove();
        TENANT_LOGIN_NAME.remove();
        PERSON.remove();
        DEPT_ID.remove();
    }
}
