/*
 * Tests request URLs against Ant-style patterns for the CAS client: setPattern fills the list from
 * a comma-separated string, and matches strips the query and returns true on the first pattern
 * that matches.
 */
package net.garvolor.matcher;

import java.util.ArrayList;
import java.util.List;

import org.jasig.cas.client.authentication.UrlPatternMatcherStrategy;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.StringUtils;

public class RiseAntPathMatcher implements UrlPatternMatcherStrategy {

    private List<String> patternList = new ArrayList<String>();

    private AntPathMatcher matcher = new AntPathMatcher();

    @Override
    public boolean matches(final String url) {
        boolean contain = false;
        final String path = withoutQuery(url);
        for (String pattern : this.patternList) {
            if (matcher.match(pattern, path)) {
                contain = true;
                break;
            }
        }
        return contain;
    }

    private static String withoutQuery(final String url) {
        final int index = url.indexOf('?');
        return index >= 0 ? url.substring(0, index) : url;
    }

    @Override
    public void setPattern(final String pattern) {
        // Blank entries are skipped and the rest trimmed, so "a, ,b" adds "a" and "b"; each call
        // appends to the list rather than replacing it.
        for (String s : pattern.split(",")) {
            if (StringUtils.hasText(s)) {
                this.patternList.add(s.trim());
            }
        }
    }
}
