/*
 * A servlet filter that, per request, loads feature flags from the Spring environment on first
 * use, records the client address and CAS-authenticated user into the session and thread-local
 * holders, runs the rest of the chain, then sends online-user and access-log JSON to Kafka. In
 * doFilter, the client address comes from getIpAddr and the person is built by saveToSession when
 * a CAS assertion exists. After the chain, remoteSaveUserOnline runs; remoteSaveLog runs in the
 * finally block unless the response header y9aoplog is "true". The configuration fields and the
 * Kafka template are shared by all request threads, while the per-request CAS and holder state are
 * cleared in the finally block.
 */
package net.garvolor.filter;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.garvolor.model.AccessLog;
import net.garvolor.model.Person;
import net.garvolor.y9.Y9Context;
import net.garvolor.y9.Y9ThreadLocalHolder;
import net.garvolor.y9.json.Y9JacksonUtil;
import net.garvolor.y9.util.InetAddressUtil;

import org.jasig.cas.client.authentication.AttributePrincipal;
import org.jasig.cas.client.util.AssertionHolder;
import org.jasig.cas.client.validation.Assertion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.util.StringUtils;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * One instance serves concurrent requests, so its fields hold only configuration that is the same
 * for every request.
 */
public class Y9CommonFilter implements Filter {
    protected final Logger logger = LoggerFactory.getLogger(Y9CommonFilter.class);

    /**
     * Filled once in init from the local host address, then copied into each session and each
     * access log.
     */
    private String serverIp = "";// Server ip address to display

    private String systemName = "";

    /**
     * Null means configuration has not been loaded yet; it is written after systemName and the
     * flags, so a thread that sees it non-null through the volatile read also sees those values.
     */
    private volatile Environment env = null;

    /**
     * Off unless the property is exactly "true".
     */
    private boolean saveLogMessage = false;// 是否保存访问日志

    /**
     * On when the property is "true" or missing or blank, so it is turned off only by some other
     * value such as "false".
     */
    private boolean saveOnlineMessage = false;// 是否保存在线用户

    /**
     * Stays null when neither Kafka flag is true, in which case both remote save methods skip
     * sending.
     */
    private KafkaTemplate<String, Object> y9KafkaTemplate;

    @Override
    public void destroy() {}

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        serverIp = InetAddressUtil.getLocalAddress().getHostAddress();
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
        throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest)servletRequest;
        HttpServletResponse response = (HttpServletResponse)servletResponse;
        HttpSession session = request.getSession();
        // Two threads may load concurrently on the first requests; both read the same environment
        // and write the same values.
        if (env == null) {
            WebApplicationContext ctx =
                WebApplicationContextUtils.getWebApplicationContext(request.getServletContext());
            Environment environment = ctx.getEnvironment();
            systemName = environment.getProperty("systemName");
            String prop = environment.getProperty("y9.feature.sso.saveLogMessage");
            if ("true".equals(prop)) {
                saveLogMessage = true;
            }
            prop = environment.getProperty("y9.feature.sso.saveOnlineMessage");
            // Example: an unset property gives null, hasText(null) is false, so online saving is
            // enabled.
            if ("true".equals(prop) || !StringUtils.hasText(prop)) {
                saveOnlineMessage = true;
            }
            env = environment;
        }

        // Nanosecond start time; the difference taken in the finally block becomes the logged
        // elapsed time, including failed requests.
        long start = System.nanoTime();

        String errorMessage = "";
        String throwable = "";
        // Success marker; the catch block replaces it with the error marker before the log is
        // sent.
        String success = "成功";
        String hostIp = "";
        try {
            // Looked up again on each request while still null, so a template enabled later is
            // picked up; lookup errors are only printed.
            if (y9KafkaTemplate == null) {
                // parseBoolean returns false for a missing property, so an unset flag counts as
                // disabled.
                boolean logKafkaEnabled = Boolean.parseBoolean(env.getProperty("y9.app.log.kafkaEnabled"));
                boolean commonKafkaEnabled = Boolean.parseBoolean(env.getProperty("y9.common.kafkaEnabled"));
                if (logKafkaEnabled || commonKafkaEnabled) {
                    y9KafkaTemplate = (KafkaTemplate<String, Object>)Y9Context.getBean("y9KafkaTemplate");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        hostIp = getIpAddr(request);

        String userAgent = request.getHeader("User-Agent");
        String url = request.getRequestURL().toString();
        // Thread-local assertion placed by an earlier CAS filter; null for unauthenticated
        // requests, which then skip the session and holder setup.
        Assertion assertion = AssertionHolder.getAssertion();
        try {
            if (session != null && assertion != null) {
                session.setAttribute("UserAgent", userAgent);
                session.setAttribute("SERVER_IP", serverIp);
                session.setAttribute("USER_CLIENT_IP", hostIp);

                Map<String, Object> map = new HashMap<String, Object>();
                map.put("requestURL", url);
                map.put("userHostIP", hostIp);
                map.put("userAgent", userAgent);
                // Request URL, client IP and user agent are exposed to downstream code on this
                // thread until Y9ThreadLocalHolder.clear runs.
                Y9ThreadLocalHolder.setMap(map);

                AttributePrincipal ap = assertion.getPrincipal();
                /* loginPerson 为空或登录名不一致时，则进行保存 */
                saveToSession(ap, session);
            }
            filterChain.doFilter(servletRequest, servletResponse);

            // Uses getSession(false) because the chain may have invalidated the session, for
            // example on logout; a null session skips the online message.
            remoteSaveUserOnline(url, request.getSession(false));

        } catch (ServletException | IOException | RuntimeException ex) {
            success = "出错";
            errorMessage = ex.getMessage();
            throwable = buildExceptionMessage(ex);
            throw ex;
        } finally {
            long end = System.nanoTime(); // 获取结束时间
            long elapsedTime = end - start;
            // A "true" y9aoplog header on the response suppresses this filter's access log for the
            // request.
            String y9aoplog = response.getHeader("y9aoplog");
            if (!"true".equals(y9aoplog)) {
                // 响应头未标记 y9aoplog 时，再进行日志的保存
                remoteSaveLog(url, assertion, hostIp, elapsedTime, success, errorMessage, throwable, userAgent);
            }
            // Clears both thread-locals so a pooled thread does not carry this user's identity
            // into its next request.
            AssertionHolder.clear();
            Y9ThreadLocalHolder.clear();
        }

    }

    /**
     * 获取请求主机IP地址,如果通过代理进来，则透过防火墙获取真实IP地址;
     */
    private String getIpAddr(final HttpServletRequest request) {
        String addr = null;
        final String[] ADDR_HEADER = new String[] {"X-Real-IP", "X-Forwarded-For", "Proxy-Client-IP",
            "WL-Proxy-Client-IP"};
        for (String header : ADDR_HEADER) {
            if (!StringUtils.isEmpty(addr) && !"unknown".equalsIgnoreCase(addr)) {
                break;
            }
            addr = request.getHeader(header);
        }
        if (StringUtils.isEmpty(addr) || "unknown".equalsIgnoreCase(addr)) {
            addr = request.getRemoteAddr();
        } else {
            final int i = addr.indexOf(",");// 多个代理,取第一个ip
            if (i > 0) {
                addr = addr.substring(0, i);
            }
        }
        return addr;
    }

    /**
     * Renders the complete stack trace, including causes, as text for the log's throwable field.
     */
    private String buildExceptionMessage(Exception ex) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        ex.printStackTrace(printWriter);
        return stringWriter.toString();
    }

    /**
     * 保存信息到session中
     *
     * @param ap CAS 认证主体，包含用户属性
     * @param session 当前会话
     */
    private void saveToSession(AttributePrincipal ap, HttpSession session) {
        String loginName = ap.getName();
        session.setAttribute("loginName", loginName);
        // Spring Session uses this attribute name to index sessions by principal name, so sessions
        // can be found by login name.
        session.setAttribute("org.springframework.session.FindByIndexNameSessionRepository.PRINCIPAL_NAME_INDEX_NAME",
            loginName);

        Map<String, Object> attrs = ap.getAttributes();

        String tenantID = (String)attrs.get("tenantID");
        String tenantName = (String)attrs.get("tenantName");
        String tenantLoginName = (String)attrs.get("tenantLoginName");

        String personID = (String)attrs.get("personID");
        String CAID = (String)attrs.get("CAID");
        String isValidateIE = (String)attrs.get("isValidateIE");
        session.setAttribute("isValidateIE", isValidateIE);
        // A missing sex defaults to 1; a non-numeric value throws NumberFormatException, which
        // reaches doFilter's catch and marks the request failed.
        Integer sex = Integer.valueOf(attrs.get("sex") == null ? "1" : attrs.get("sex").toString());
        String email = (String)attrs.get("email");
        String mobile = (String)attrs.get("mobile");
        String dn = (String)attrs.get("dn");
        String guidPath = (String)attrs.get("guidPath");
        String name = (String)attrs.get("name");
        String parentID = (String)attrs.get("parentID");
        String IDNum = (String)attrs.get("IDNum");
        String avator = (String)attrs.get("avator");
        String personType = (String)attrs.get("personType");
        String password = (String)attrs.get("password");
        String originalID = (String)attrs.get("originalID");
        Integer original = Integer.valueOf(attrs.get("original") == null ? "1" : attrs.get("original").toString());

        // Any value other than a case-insensitive "true" gives false.
        Boolean tenantManager =
            Boolean.valueOf(attrs.get("tenantManager") == null ? "false" : attrs.get("tenantManager").toString());

        String roles = (String)attrs.get("roles");

        // Tenant fields are set on the thread for each authenticated request, even when the cached
        // person is reused.
        Y9ThreadLocalHolder.setTenantId(tenantID);
        Y9ThreadLocalHolder.setTenantName(tenantName);
        Y9ThreadLocalHolder.setTenantLoginName(tenantLoginName);
        // The Person is rebuilt only when the session has none or the CAS login name differs from
        // the cached one; otherwise attribute changes such as a new email are not reflected.
        boolean updateSession = false;
        Person loginPerson = (Person)session.getAttribute("loginPerson");
        if (loginPerson == null) {
            updateSession = true;
        } else {
            Y9ThreadLocalHolder.setPerson(loginPerson);
            Y9ThreadLocalHolder.setDeptId(parentID);
            // A different login name means another user is now on this session, so the cached
            // person is replaced.
            if (!loginName.equals(loginPerson.getLoginName())) {
                updateSession = true;
            }
        }
        if (updateSession) {
            // Errors while building the person are printed and swallowed, leaving the session and
            // holder unchanged.
            try {
                Person person = new Person();
                person.setId(personID);
                person.setTenantID(tenantID);
                person.setCAID(CAID);
                person.setDn(dn);
                person.setEmail(email);
                person.setGuidPath(guidPath);
                person.setLoginName(loginName);
                person.setMobile(mobile);
                person.setSex(sex == null ? 0 : sex.intValue());
                person.setName(name);
                person.setParentID(parentID);
                person.setIDNum(IDNum);
                person.setAvator(avator);
                person.setPersonType(personType);
                person.setPassword(password);
                person.setOriginalID(originalID);
                person.setOriginal(original);
                person.setTenantManager(tenantManager);
                person.setRoles(roles);

                session.setAttribute("tenantName", tenantName);
                session.setAttribute("loginName", loginName);
                session.setAttribute("tenantId", tenantID);
                session.setAttribute("loginPerson", person);
                session.setAttribute("parentID", parentID);
                Y9ThreadLocalHolder.setPerson(person);
                Y9ThreadLocalHolder.setDeptId(parentID);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void remoteSaveUserOnline(String url, HttpSession session) {
        // The Kafka message carries the whole session Person serialized to JSON.
        Person loginPerson = session == null ? null : (Person)session.getAttribute("loginPerson");
        if (loginPerson != null && saveOnlineMessage) {// 在线用户信息发送到 Kafka
            // getRequestURL excludes the query string, so "app.js?v=2" still counts as a static
            // resource and is skipped.
            if (!(url.endsWith(".js") || url.endsWith(".css") || url.endsWith(".gif") || url.endsWith(".jpg")
                || url.endsWith(".png") || url.endsWith(".svg"))) {// 这些请求不记入统计
                try {
                    String jsonString = Y9JacksonUtil.writeValueAsString(loginPerson);
                    if (y9KafkaTemplate != null) {
                        y9KafkaTemplate.send("y9_userOnline_message", jsonString);
                        logger.debug("保存用户在线成功.");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.debug("保存用户在线失败." + e.getMessage());
                }
            }
        }
    }

    /**
     * Called from doFilter's finally block, so it runs for both successful and failed requests,
     * with success, errorMessage and throwable describing the outcome.
     */
    private void remoteSaveLog(String url, Assertion assertion, String hostIp, long elapsedTime, String success,
        String errorMessage, String throwable, String userAgent) {
        if (saveLogMessage) {// 访问日志发送到 Kafka
            if (!url.endsWith(".js") && !url.endsWith(".css") && !url.endsWith(".gif") && !url.endsWith(".jpg")
                && !url.endsWith(".png") && !url.endsWith(".svg")) {// 这些请求不记入统计
                try {
                    AccessLog log = new AccessLog();
                    log.setLogLevel("RSLOG");
                    log.setLogTime(new Date());
                    log.setRequestURL(url);
                    log.setElapsedTime(String.valueOf(elapsedTime));
                    log.setSuccess(success);
                    log.setLogMessage(errorMessage);
                    log.setThrowable(throwable);
                    // A random UUID with hyphens removed gives a 32-character hex id.
                    log.setId(UUID.randomUUID().toString().replaceAll("-", ""));

                    log.setServerIp(serverIp);
                    log.setUserHostIP(hostIp);
                    log.setUserAgent(userAgent);
                    log.setSystemName(systemName);

                    // Requests without a CAS assertion build a log but never send it.
                    if (assertion != null) {
                        AttributePrincipal ap = assertion.getPrincipal();
                        Map<String, Object> attrs = ap.getAttributes();
                        String tenantID = (String)attrs.get("tenantID");
                        String personID = (String)attrs.get("personID");
                        // The user name comes from the loginName attribute rather than the
                        // principal name used by saveToSession.
                        String loginName = (String)attrs.get("loginName");
                        String tenantName = (String)attrs.get("tenantName");
                        String guidPath = (String)attrs.get("guidPath");
                        log.setUserId(personID);
                        log.setUserName(loginName);
                        log.setTenantId(tenantID);
                        log.setTenantName(tenantName);
                        log.setGuidPath(guidPath);

                        String jsonString = Y9JacksonUtil.writeValueAsString(log);
                        if (y9KafkaTemplate != null) {
                            y9KafkaTemplate.send("y9_accessLog_message", jsonString);
                            logger.debug("保存操作日志成功.");
                        }
                    }
                } catch (Exception e) {
                    // Serialization or send errors are only printed and logged at debug level, so
                    // a logging failure never fails the request.
                    e.printStackTrace();
                    logger.debug("保存操作日志失败." + e.getMessage());
                }
            }
        }
    }
}
