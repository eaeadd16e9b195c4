/*
 * Runs cas-client's AuthenticationFilter with each of two ignore-pattern matcher types and checks
 * which requests it lets through and which it sends to the CAS login page. The helper gives a
 * short outcome string so each case fits one assertion. The third case in each group puts the
 * ignored segment only in the query string and expects a redirect, so matching must not take the
 * query into account.
 */
package net.garvolor.matcher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.jasig.cas.client.authentication.AuthenticationFilter;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * 两种忽略规则在 cas-client 的 AuthenticationFilter 中的效果
 */
public class MatcherTest {

    /**
     * Returns "passed" when the filter handed the request on down the chain. Otherwise it returns
     * the redirect URL itself, so a failed assertion shows where the request was sent.
     */
    private static String filter(Class<?> matcher, String pattern, String uri, String query) throws Exception {
        MockFilterConfig config = new MockFilterConfig();
        config.addInitParameter("casServerLoginUrl", "http://cas/login");
        config.addInitParameter("serverName", "http://app");
        config.addInitParameter("ignorePattern", pattern);
        config.addInitParameter("ignoreUrlPatternType", matcher.getName());
        AuthenticationFilter filter = new AuthenticationFilter();
        filter.init(config);
        MockHttpServletRequest request = new MockHttpServletRequest("GET", uri);
        request.setQueryString(query);
        MockHttpServletResponse response = new MockHttpServletResponse();
        MockFilterChain chain = new MockFilterChain();
        filter.doFilter(request, response, chain);
        if (chain.getRequest() != null) {
            return "passed";
        }
        return response.getRedirectedUrl().startsWith("http://cas/login?service=http%3A%2F%2Fapp%2Fprivate%3Fp%3D")
            ? "redirected" : response.getRedirectedUrl();
    }

    @Test
    public void ignoredUrlsPassAndOthersRedirect() throws Exception {
        // The surrounding spaces and the empty entry between commas are there to check that such a
        // list still ignores both /static/ and /public.
        String contain = " /static/ , ,/public ";
        assertEquals("passed", filter(RiseContainMatcher.class, contain, "/app/public/a", "x=1"));
        assertEquals("passed", filter(RiseContainMatcher.class, contain, "/static/a.js", null));
        assertEquals("redirected", filter(RiseContainMatcher.class, contain, "/private", "p=/public"));

        String ant = "**/public/** , **/*.css";
        assertEquals("passed", filter(RiseAntPathMatcher.class, ant, "/app/public/a/b", "x=1"));
        assertEquals("passed", filter(RiseAntPathMatcher.class, ant, "/site.css", null));
        assertEquals("redirected", filter(RiseAntPathMatcher.class, ant, "/private", "p=/public/a"));
    }
}
