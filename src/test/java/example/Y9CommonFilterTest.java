/*
 * Tests what the common filter does around each request: it fills session attributes and the
 * thread context after login, and sends online-user and access-log messages to Kafka. The tests
 * also cover the rules for when a log is sent, and a request that invalidates its own session. One
 * application is started for the whole class, with a single Tomcat worker thread and a
 * MockProducer behind the KafkaTemplate. A test filter bean marks, fails or logs out requests
 * depending on request parameters. Messages go out after the response, so every check first sends
 * one more request and only then reads PRODUCER.history.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.garvolor.model.Person;

import org.apache.catalina.Context;
import org.apache.kafka.clients.producer.MockProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.web.embedded.tomcat.TomcatWebServer;
import org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.kafka.core.ProducerFactory;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Y9CommonFilter：会话与线程上下文、在线用户与访问日志发往 Kafka
 */
public class Y9CommonFilterTest extends ExampleTestBase {

    /** 代替 Kafka 服务器，记下发出的消息 */
    static final MockProducer<String, Object> PRODUCER =
        new MockProducer<String, Object>(true, new StringSerializer(), (topic, value) -> null) {
            // close does nothing because this one static producer serves every application the
            // class starts, and a closed MockProducer rejects further sends. With autoComplete set
            // to true, each send completes at once. history() keeps the records as sent, with
            // their original values.
            @Override
            public void close(Duration timeout) {}
        };

    /** 测试时加入示例应用：MockProducer，以及按参数设置 y9aoplog 响应头、抛出异常或注销会话的过滤器 */
    public static class TestBeans {
        @Bean
        public ProducerFactory<String, Object> producerFactory() {
            // Hands out the same PRODUCER every time, so messages from every context land in one
            // history.
            return () -> PRODUCER;
        }

        @Bean
        public Filter failOrMark() {
            return (request, response, chain) -> {
                // ?aoplog sets y9aoplog: true on the response before the chain runs.
                // accessLogRules expects such requests to send no access log.
                if (request.getParameter("aoplog") != null) {
                    ((HttpServletResponse)response).setHeader("y9aoplog", "true");
                }
                // ?fail=io and ?fail=servlet throw the two checked exceptions a filter may throw.
                // The tests expect the log to record the failure, its message and a stack trace,
                // and the response to be 500.
                if ("io".equals(request.getParameter("fail"))) {
                    throw new IOException("io failed");
                }
                if ("servlet".equals(request.getParameter("fail"))) {
                    throw new ServletException("servlet failed");
                }
                // ?logout invalidates the session and returns without calling the chain.
                // logoutInvalidatingSessionEndsWell expects the request still to end with status
                // 200.
                if (request.getParameter("logout") != null) {
                    ((HttpServletRequest)request).getSession().invalidate();
                    return;
                }
                chain.doFilter(request, response);
            };
        }
    }

    private static ConfigurableApplicationContext app;

    private static Browser browser;

    @BeforeAll
    public static void start() throws IOException {
        // 一个工作线程：请求依次处理，线程变量是否清除可见
        app = example("spring.main.sources=" + TestBeans.class.getName(), "server.tomcat.threads.max=1",
            "y9.common.kafkaEnabled=true", "y9.feature.sso.saveLogMessage=true");
        // Logs in once for the class, and every test reuses this browser's session cookie.
        browser = new Browser().login(url(app, "/"), "zhangsan");
    }

    @AfterAll
    public static void stop() {
        app.close();
    }

    @BeforeEach
    public void clearRecords() throws IOException {
        // Waits for the previous test's last request, then empties the history, so each test sees
        // only its own messages. Clearing first could leave in a late message from the previous
        // test.
        finish(app);
        PRODUCER.clear();
    }

    /** 过滤器在响应发出后才发消息：单工作线程下再发一个请求，等前面的请求做完 */
    private static void finish(ConfigurableApplicationContext app) throws IOException {
        // A new browser without a cookie is used, so the shared login session stays untouched.
        new Browser().get(url(app, "/public.css"));
    }

    private static List<Map<?, ?>> sent(ConfigurableApplicationContext app, String topic) throws IOException {
        finish(app);
        List<Map<?, ?>> values = new ArrayList<Map<?, ?>>();
        for (ProducerRecord<String, Object> record : PRODUCER.history()) {
            if (record.topic().equals(topic)) {
                // The String cast holds because the filter sends each value as a JSON string,
                // which is parsed back into a Map here.
                values.add(new ObjectMapper().readValue((String)record.value(), Map.class));
            }
        }
        return values;
    }

    @Test
    public void loginPersonInSessionAndThread() throws Exception {
        assertEquals("user: zhangsan, name: 张三, tenant: 示例租户", browser.get(url(app, "/")).body);
        // Reaches into the embedded Tomcat: the host's first child is the application's Context,
        // and its Manager holds the live sessions.
        Context context = (Context)((TomcatWebServer)((ServletWebServerApplicationContext)app).getWebServer())
            .getTomcat().getHost().findChildren()[0];
        // The cookie has the form JSESSIONID=<id>, and substring(11) drops the 11 characters of
        // JSESSIONID= to leave the id the manager looks up.
        HttpSession session = context.getManager().findSession(browser.cookie.substring(11)).getSession();
        assertEquals("zhangsan@example.com", ((Person)session.getAttribute("loginPerson")).getEmail());
        assertEquals("zhangsan", session.getAttribute("loginName"));
        assertEquals("t001", session.getAttribute("tenantId"));
        assertEquals("d001", session.getAttribute("parentID"));
        // Client and server both run locally, so the client address is 127.0.0.1. The server
        // address depends on the host's interfaces, so it is only checked to be non-empty.
        assertEquals("127.0.0.1", session.getAttribute("USER_CLIENT_IP"));
        assertTrue(!session.getAttribute("SERVER_IP").toString().isEmpty());
        // Served by the same single worker thread without the login cookie, this request shows a
        // null tenant. That shows the thread context from the previous request was cleared.
        assertEquals("user: null, name: null, tenant: null", new Browser().get(url(app, "/public")).body);
    }

    @Test
    public void onlineUserSentToKafka() throws Exception {
        // After clearRecords, two more requests in the logged-in session, one of them for /app.js,
        // yield exactly one online-user message.
        browser.get(url(app, "/"));
        browser.get(url(app, "/app.js"));
        List<Map<?, ?>> online = sent(app, "y9_userOnline_message");
        assertEquals(1, online.size());
        assertEquals("zhangsan", online.get(0).get("loginName"));
        assertEquals("t001", online.get(0).get("tenantID"));
    }

    @Test
    public void accessLogSentToKafka() throws Exception {
        browser.get(url(app, "/?x=1"), "User-Agent", "test-agent");
        List<Map<?, ?>> logs = sent(app, "y9_accessLog_message");
        assertEquals(1, logs.size());
        Map<?, ?> log = logs.get(0);
        // The logged requestURL leaves out the query string, so /?x=1 is recorded as the bare page
        // URL.
        assertEquals(url(app, "/"), log.get("requestURL"));
        assertEquals("成功", log.get("success"));
        assertEquals("127.0.0.1", log.get("userHostIP"));
        assertTrue(!log.get("serverIp").toString().isEmpty());
        assertEquals("test-agent", log.get("userAgent"));
        assertEquals("demo", log.get("systemName"));
        assertEquals("zhangsan", log.get("userName"));
        assertEquals("示例租户", log.get("tenantName"));
    }

    @Test
    public void accessLogRules() throws Exception {
        // Neither a .js resource nor a response marked with y9aoplog produces an access log.
        browser.get(url(app, "/app.js"));
        browser.get(url(app, "/?aoplog=1"));
        assertEquals(0, sent(app, "y9_accessLog_message").size());

        browser.get(url(app, "/"), "X-Real-IP", "unknown", "X-Forwarded-For", "10.0.0.1, 10.0.0.2");
        browser.get(url(app, "/"), "X-Real-IP", "10.0.0.3");
        browser.get(url(app, "/?fail=io"));
        browser.get(url(app, "/?fail=servlet"));
        List<Map<?, ?>> logs = sent(app, "y9_accessLog_message");
        assertEquals("10.0.0.1", logs.get(0).get("userHostIP"));
        assertEquals("10.0.0.3", logs.get(1).get("userHostIP"));
        for (String fail : new String[] {"io", "servlet"}) {
            // Logs arrive in request order, so index 2 is the io failure and index 3 is the
            // servlet failure.
            Map<?, ?> log = logs.get(fail.equals("io") ? 2 : 3);
            assertEquals("出错", log.get("success"));
            assertEquals(fail + " failed", log.get("logMessage"));
            assertTrue(log.get("throwable").toString().contains(fail + " failed\n\tat "));
        }
        // The browser keeps only the last request's status, so this checks that the servlet
        // failure ended as 500.
        assertEquals(500, browser.status);
    }

    @Test
    public void logoutInvalidatingSessionEndsWell() throws Exception {
        // A separate login, so the shared browser's session stays alive for the other tests.
        Browser other = new Browser().login(url(app, "/"), "lisi");
        assertEquals(200, other.get(url(app, "/?logout=1")).status);
    }

    @Test
    public void saveOnlineMessageOffSendsNoOnlineUser() throws Exception {
        // A second application uses the other Kafka switch, y9.app.log.kafkaEnabled, with
        // saveOnlineMessage=false. Its login produces access logs but no online-user message. It
        // shares PRODUCER with the main application, and the no-op close keeps the producer usable
        // after this context closes.
        try (ConfigurableApplicationContext other = example("spring.main.sources=" + TestBeans.class.getName(),
            "server.tomcat.threads.max=1", "y9.app.log.kafkaEnabled=true", "y9.feature.sso.saveLogMessage=true",
            "y9.feature.sso.saveOnlineMessage=false")) {
            new Browser().login(url(other, "/"), "lisi");
            assertEquals(0, sent(other, "y9_userOnline_message").size());
            assertEquals("lisi", sent(other, "y9_accessLog_message").get(0).get("userName"));
        }
    }
}
