/*
 * Checks the single sign-on wiring end to end; each test starts its own ExampleApplication with
 * the properties under test. The tests cover bean registration, filter order and init parameters,
 * switching SSO off, rejecting an unknown validation type, login redirects, ignored URLs, ticket
 * validation for each type, and back-channel logout. try-with-resources closes every context, so
 * ports and beans do not carry over into the next test.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

import net.garvolor.matcher.RiseContainMatcher;
import net.garvolor.y9.configuration.Y9ConfigurationProperties;

import org.jasig.cas.client.validation.Y9Cas30ProxyReceivingTicketValidationFilter;
import org.junit.jupiter.api.Test;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.NestedExceptionUtils;

/**
 * 单点登录：启动、登录跳转、忽略规则、票据验证、单点登出
 */
public class SsoTest extends ExampleTestBase {

    /**
     * Filter bean names in chain order. The first test expects order = base + index, so a base of
     * 10 gives singleSignOutFilter 10 and y9CommonFilter 15.
     */
    private static final List<String> FILTERS = Arrays.asList("singleSignOutFilter", "casAuthenticationFilter",
        "casValidationFilter", "casHttpServletRequestWrapperFilter", "casAssertionThreadLocalFilter", "y9CommonFilter");

    @Test
    public void startRegistersListenerAndFiltersInOrder() throws Exception {
        try (ConfigurableApplicationContext app = example("y9.feature.sso.singleSignOutFilterOrder=10")) {
            // validationType is not passed here, so CAS3 is what the application uses when none is
            // given.
            assertEquals("CAS3", app.getBean(Y9ConfigurationProperties.class).getFeature().getSso().getValidationType());
            assertTrue(app.containsBean("singleSignOutHttpSessionListener"));
            for (int i = 0; i < FILTERS.size(); i++) {
                assertEquals(10 + i, app.getBean(FILTERS.get(i), FilterRegistrationBean.class).getOrder());
            }
            FilterRegistrationBean<?> authentication = app.getBean("casAuthenticationFilter", FilterRegistrationBean.class);
            // example() passes no systemName, yet the login URL carries systemName=demo.
            // protectedUrlRedirectsToLogin shows that an empty systemName drops the parameter.
            assertEquals(cas + "/login?systemName=demo", authentication.getInitParameters().get("casServerLoginUrl"));
            assertEquals("/public", authentication.getInitParameters().get("ignorePattern"));
            assertEquals(RiseContainMatcher.class.getName(),
                authentication.getInitParameters().get("ignoreUrlPatternType"));
            FilterRegistrationBean<?> validation = app.getBean("casValidationFilter", FilterRegistrationBean.class);
            // CAS3 selects the 3.0 validation filter, which receives the CAS base URL unchanged.
            assertTrue(validation.getFilter() instanceof Y9Cas30ProxyReceivingTicketValidationFilter);
            assertEquals(cas, validation.getInitParameters().get("casServerUrlPrefix"));
        }
    }

    @Test
    public void withoutEnabledNothingIsRegistered() throws Exception {
        try (ConfigurableApplicationContext app = example("y9.feature.sso.enabled=false")) {
            for (String filter : FILTERS) {
                assertFalse(app.containsBean(filter));
            }
            assertFalse(app.containsBean("singleSignOutHttpSessionListener"));
            // Without the filters, / answers at once instead of redirecting, and every value
            // prints as null.
            assertEquals("user: null, name: null, tenant: null", new Browser().get(url(app, "/")).body);
        }
    }

    @Test
    public void unknownValidationTypeStopsStart() {
        Exception e = assertThrows(Exception.class, () -> example("y9.feature.sso.validationType=CAS4"));
        // Startup wraps the failure in several exceptions. getRootCause unwraps them so the
        // original message can be compared.
        assertEquals("Unknown CAS validation type", NestedExceptionUtils.getRootCause(e).getMessage());
    }

    @Test
    public void protectedUrlRedirectsToLogin() throws Exception {
        // Runs twice. demo keeps systemName=demo in the login URL, while an empty name removes it,
        // leaving cas/login?service= followed by the encoded page URL.
        for (String systemName : new String[] {"demo", ""}) {
            try (ConfigurableApplicationContext app = example("systemName=" + systemName)) {
                Browser browser = new Browser().get(url(app, "/"));
                assertEquals(302, browser.status);
                String service = URLEncoder.encode(url(app, "/"), "UTF-8");
                String login = systemName.isEmpty() ? "/login?service=" : "/login?systemName=demo&service=";
                // startsWith checks the CAS base, login path and service together. The second
                // argument puts the actual Location in the failure message.
                assertTrue(browser.location.startsWith(cas + login + service), browser.location);
            }
        }
    }

    @Test
    public void ignoredUrlPassesWithoutLogin() throws Exception {
        try (ConfigurableApplicationContext app = example()) {
            // The query string does not stop /public from matching the ignore rule, and no user or
            // tenant reaches the handler.
            Browser browser = new Browser().get(url(app, "/public?x=1"));
            assertEquals(200, browser.status);
            assertEquals("user: null, name: null, tenant: null", browser.body);
        }
    }

    @Test
    public void ticketIsValidatedForEachValidationType() throws Exception {
        for (String type : new String[] {"CAS", "CAS3", "SAML"}) {
            try (ConfigurableApplicationContext app = example("y9.feature.sso.validationType=" + type)) {
                // Each type must produce the same user, Person name and tenant. The third argument
                // names the failing type in the message.
                assertEquals("user: lisi, name: 李四, tenant: 示例租户", new Browser().login(url(app, "/"), "lisi").body, type);
            }
        }
    }

    @Test
    public void backChannelLogoutEndsSession() throws Exception {
        try (ConfigurableApplicationContext app = example()) {
            Browser browser = new Browser().login(url(app, "/"), "zhangsan");
            assertEquals("user: zhangsan, name: 张三, tenant: 示例租户", browser.body);
            // A fresh, cookieless browser logs out at CAS. The logged-in browser, still sending
            // its cookie, is then redirected to login, which shows the application ended that
            // session at CAS's request.
            new Browser().get(cas + "/logout");
            assertEquals(302, browser.get(url(app, "/")).status);
            assertTrue(browser.location.startsWith(cas + "/login?"));
        }
    }
}
