/*
 * Gives the integration tests a running CAS server and a way to start ExampleApplication against
 * it. The CAS server starts once per test class on a free port. example() starts the application
 * on another free port, with serverName and casServerUrlPrefix pointing at the two ports. Browser
 * sends plain GET requests that keep one session cookie and never follow redirects, so tests can
 * check each 302 and step through the CAS round trip themselves.
 */
package example;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.util.StreamUtils;

import com.sun.net.httpserver.HttpServer;

import cas.CasServer;

/**
 * 启动替身 CAS 服务器，并在真实端口上启动示例应用
 */
public abstract class ExampleTestBase {

    protected static HttpServer casServer;

    protected static String cas;

    @BeforeAll
    public static void startCas() throws IOException {
        casServer = CasServer.start(0);
        cas = "http://localhost:" + casServer.getAddress().getPort() + "/cas";
    }

    @AfterAll
    public static void stopCas() {
        casServer.stop(0);
    }

    /** 以命令行参数启动示例应用，端口与 CAS 地址指向本次测试 */
    protected static ConfigurableApplicationContext example(String... properties) throws IOException {
        int port;
        // Opening and closing a socket on port 0 yields a free port number. serverName uses the
        // same port so that the service URLs CAS redirects back to reach this application.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        List<String> args = new ArrayList<String>(Arrays.asList("--server.port=" + port,
            "--y9.feature.sso.serverName=http://localhost:" + port, "--y9.feature.sso.casServerUrlPrefix=" + cas));
        for (String property : properties) {
            // Properties are passed without dashes; for example, y9.feature.sso.enabled=false
            // becomes --y9.feature.sso.enabled=false.
            args.add("--" + property);
        }
        return SpringApplication.run(ExampleApplication.class, args.toArray(new String[0]));
    }

    protected static String url(ConfigurableApplicationContext app, String path) {
        return "http://localhost:" + app.getEnvironment().getProperty("local.server.port") + path;
    }

    /** 只带一个会话 Cookie、不自动跟随跳转的浏览器 */
    protected static class Browser {
        String cookie;

        int status;

        String location;

        String body;

        Browser get(String url, String... headers) throws IOException {
            HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
            conn.setInstanceFollowRedirects(false);
            if (cookie != null) {
                conn.setRequestProperty("Cookie", cookie);
            }
            // Headers come as name, value pairs. An odd count throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < headers.length; i += 2) {
                conn.setRequestProperty(headers[i], headers[i + 1]);
            }
            status = conn.getResponseCode();
            location = conn.getHeaderField("Location");
            if (conn.getHeaderField("Set-Cookie") != null) {
                // Keeps only the name=value part, so JSESSIONID=ABC; Path=/ becomes
                // JSESSIONID=ABC. A response without Set-Cookie leaves the old cookie in place.
                cookie = conn.getHeaderField("Set-Cookie").split(";")[0];
            }
            // For statuses from 400 up, the body is in the error stream. That stream can be null,
            // in which case the body is empty.
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            body = in == null ? "" : StreamUtils.copyToString(in, StandardCharsets.UTF_8);
            return this;
        }

        /** 打开页面，在替身 CAS 以该用户登录，跟随跳转回到页面 */
        Browser login(String url, String user) throws IOException {
            get(url);
            get(location + "&username=" + user);
            get(location);
            // Four GETs in turn. First, the page redirects to CAS login. Next, that URL with
            // &username= appended logs in and redirects back with a ticket. Then the application
            // validates the ticket and redirects again. This last GET loads the page with the new
            // session cookie.
            return get(location);
        }
    }
}
