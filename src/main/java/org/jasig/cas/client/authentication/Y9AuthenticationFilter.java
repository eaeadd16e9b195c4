package org.jasig.cas.client.authentication;

/**
 * CAS 登录跳转过滤器
 */
public class Y9AuthenticationFilter extends AuthenticationFilter {

}
