/*
 * Stand-in CAS server, for trying and testing this library: not a real CAS server. It knows a small table of
 * users and asks for no password, issues one-time service tickets, validates them over CAS 2.0, CAS 3.0 and
 * SAML 1.1, and sends the back-channel single sign-out. JDK only. Run: java stubs/cas/CasServer.java 8081
 */
package cas;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class CasServer {

    /** 用户表：登录名 -> CAS 属性 */
    private static final Map<String, Map<String, String>> USERS = new HashMap<>();

    static {
        USERS.put("zhangsan", user("zhangsan", "p001", "张三", "1", "d001", "13800000001"));
        USERS.put("lisi", user("lisi", "p002", "李四", "0", "d002", "13800000002"));
    }

    private static final String CAS_ATTRIBUTE = "<cas:%1$s>%2$s</cas:%1$s>";

    private static final String SAML_ATTRIBUTE = "<saml:Attribute AttributeName=\"%1$s\" AttributeNamespace="
        + "\"http://www.ja-sig.org/products/cas/\"><saml:AttributeValue>%2$s</saml:AttributeValue></saml:Attribute>";

    /** 未验证的票据：票据 -> {登录名, service} */
    private final Map<String, String[]> tickets = new HashMap<>();

    /** 已验证的票据，单点登出时通知其 service */
    private final Map<String, String[]> validated = new LinkedHashMap<>();

    private int counter = 0;

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("Stand-in CAS server on http://localhost:" + args[0] + "/cas");
    }

    public static HttpServer start(int port) throws IOException {
        CasServer cas = new CasServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/cas/", cas::handle);
        server.start();
        return server;
    }

    private static Map<String, String> user(String loginName, String personID, String name, String sex,
        String parentID, String mobile) {
        Map<String, String> attrs = new LinkedHashMap<>();
        attrs.put("loginName", loginName);
        attrs.put("personID", personID);
        attrs.put("name", name);
        attrs.put("sex", sex);
        attrs.put("parentID", parentID);
        attrs.put("guidPath", parentID + "," + personID);
        attrs.put("email", loginName + "@example.com");
        attrs.put("mobile", mobile);
        attrs.put("tenantID", "t001");
        attrs.put("tenantName", "示例租户");
        attrs.put("tenantLoginName", "demo");
        return attrs;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath().substring("/cas".length());
        switch (path) {
            case "/login":
                login(exchange, params);
                break;
            case "/serviceValidate":
            // Proxy tickets and pgtUrl are not handled here: both proxyValidate paths do the same
            // as serviceValidate, unlike CAS, where proxyValidate also accepts proxy tickets and
            // can issue proxy-granting tickets.
            case "/proxyValidate":
            case "/p3/serviceValidate":
            case "/p3/proxyValidate":
                respond(exchange, 200, "text/xml", serviceResponse(params.get("ticket"), params.get("service")));
                break;
            case "/samlValidate":
                String body = read(exchange.getRequestBody());
                Matcher artifact = Pattern.compile("<AssertionArtifact>\\s*([^<\\s]+)").matcher(body);
                respond(exchange, 200, "text/xml",
                    samlResponse(artifact.find() ? artifact.group(1) : null, params.get("TARGET")));
                break;
            case "/logout":
                logout();
                respond(exchange, 200, "text/html", "<html><body>已登出</body></html>");
                break;
            default:
                respond(exchange, 404, "text/plain", "Not found");
        }
    }

    /**
     * No ticket-granting cookie is set, so every visit without a username shows the form again.
     * Real CAS keeps a single sign-on session and redirects with a new ticket without asking
     * again.
     */
    private void login(HttpExchange exchange, Map<String, String> params) throws IOException {
        boolean saml = params.containsKey("TARGET");
        String serviceParam = saml ? "TARGET" : "service";
        String service = params.get(serviceParam);
        String username = params.get("username");
        if (service != null && username != null && USERS.containsKey(username)) {
            // Tickets here stay valid until they are used. In CAS, an unused service ticket
            // expires after a short time.
            String ticket = "ST-" + (++counter);
            tickets.put(ticket, new String[] {username, service});
            exchange.getResponseHeaders().set("Location",
                service + (service.contains("?") ? "&" : "?") + (saml ? "SAMLart=" : "ticket=") + ticket);
            respond(exchange, 302, "text/plain", "");
            return;
        }
        String hidden = service == null ? ""
            : "<input type=\"hidden\" name=\"" + serviceParam + "\" value=\"" + escape(service) + "\"/>";
        respond(exchange, 200, "text/html", "<html><body><form method=\"get\" action=\"login\">" + hidden
            + "用户名 <input name=\"username\"/> <button>登录</button></form></body></html>");
    }

    /** 票据须存在、未用过且与 service 一致；用过即失效 */
    private String[] take(String ticket, String service) {
        String[] issued = ticket == null ? null : tickets.remove(ticket);
        if (issued == null || !issued[1].equals(service)) {
            return null;
        }
        validated.put(ticket, issued);
        return issued;
    }

    private String attributes(String user, String format) {
        StringBuilder xml = new StringBuilder();
        for (Map.Entry<String, String> attr : USERS.get(user).entrySet()) {
            xml.append(String.format(format, attr.getKey(), escape(attr.getValue())));
        }
        return xml.toString();
    }

    private String serviceResponse(String ticket, String service) {
        String[] issued = take(ticket, service);
        String xml = "<cas:serviceResponse xmlns:cas=\"http://www.yale.edu/tp/cas\">";
        if (issued == null) {
            // A missing ticket or service parameter also gets INVALID_TICKET here. The CAS
            // protocol answers INVALID_REQUEST in that case.
            return xml + "<cas:authenticationFailure code=\"INVALID_TICKET\">Ticket " + escape(ticket)
                + " not recognized</cas:authenticationFailure></cas:serviceResponse>";
        }
        return xml + "<cas:authenticationSuccess><cas:user>" + escape(issued[0]) + "</cas:user><cas:attributes>"
            + attributes(issued[0], CAS_ATTRIBUTE) + "</cas:attributes></cas:authenticationSuccess></cas:serviceResponse>";
    }

    private String samlResponse(String ticket, String target) {
        String[] issued = take(ticket, target);
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        String xml = "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body>"
            + "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:1.0:protocol\" xmlns:saml="
            + "\"urn:oasis:names:tc:SAML:1.0:assertion\" MajorVersion=\"1\" MinorVersion=\"1\" ResponseID=\"_r"
            + (++counter) + "\" IssueInstant=\"" + now + "\"><samlp:Status><samlp:StatusCode Value=\"samlp:"
            + (issued == null ? "RequestDenied" : "Success") + "\"/></samlp:Status>";
        if (issued != null) {
            String subject = "<saml:Subject><saml:NameIdentifier>" + escape(issued[0])
                + "</saml:NameIdentifier></saml:Subject>";
            xml += "<saml:Assertion MajorVersion=\"1\" MinorVersion=\"1\" AssertionID=\"_a" + counter
                + "\" Issuer=\"localhost\" IssueInstant=\"" + now + "\"><saml:Conditions NotBefore=\""
                + now.minusSeconds(60) + "\" NotOnOrAfter=\"" + now.plusSeconds(60) + "\"/>"
                + "<saml:AuthenticationStatement AuthenticationMethod=\"urn:oasis:names:tc:SAML:1.0:am:password\""
                + " AuthenticationInstant=\"" + now + "\">" + subject + "</saml:AuthenticationStatement>"
                + "<saml:AttributeStatement>" + subject + attributes(issued[0], SAML_ATTRIBUTE)
                + "</saml:AttributeStatement></saml:Assertion>";
        }
        return xml + "</samlp:Response></SOAP-ENV:Body></SOAP-ENV:Envelope>";
    }

    /** 单点登出：向每个验证过的票据的 service 发送 logoutRequest，然后忘掉它们 */
    private void logout() {
        // Every validated ticket gets a logout request, whichever user it belongs to. Real CAS
        // notifies only the services of the single sign-on session being ended.
        for (Map.Entry<String, String[]> entry : validated.entrySet()) {
            String request = "<samlp:LogoutRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml="
                + "\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"LR-" + (++counter) + "\" Version=\"2.0\" IssueInstant=\""
                + Instant.now() + "\"><saml:NameID>" + escape(entry.getValue()[0]) + "</saml:NameID><samlp:SessionIndex>"
                + entry.getKey() + "</samlp:SessionIndex></samlp:LogoutRequest>";
            try {
                HttpURLConnection conn = (HttpURLConnection)new URL(entry.getValue()[1]).openConnection();
                conn.setDoOutput(true);
                conn.setInstanceFollowRedirects(false);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.getOutputStream().write(
                    ("logoutRequest=" + URLEncoder.encode(request, "UTF-8")).getBytes(StandardCharsets.UTF_8));
                conn.getResponseCode();
                conn.disconnect();
            } catch (IOException e) {
                System.err.println("Sign-out to " + entry.getValue()[1] + " failed: " + e);
            }
        }
        validated.clear();
    }

    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                params.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"),
                    URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static String read(InputStream in) {
        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void respond(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + ";charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
