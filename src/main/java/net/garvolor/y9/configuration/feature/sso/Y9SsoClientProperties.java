/*
 * Holds the CAS client settings bound from y9.feature.sso.*: server URLs, ticket validation type,
 * URLs that skip login, proxy options and filter order. The class only stores values. SsoTest
 * shows how they are used; for example, casServerUrlPrefix plus /login becomes the login URL that
 * the authentication filter redirects to.
 */
package net.garvolor.y9.configuration.feature.sso;

import java.util.ArrayList;
import java.util.List;

public class Y9SsoClientProperties {

    /**
     * SsoTest expects this CAS base URL, ending in /cas, to reach the validation filter unchanged.
     */
    private String casServerUrlPrefix;

    private String casServerUrlPrefixForValidation;

    private String serverName;

    /**
     * SsoTest accepts CAS, CAS3 and SAML and expects CAS3 when nothing is set. It expects CAS4 to
     * stop startup with the message Unknown CAS validation type.
     */
    private String validationType;

    /**
     * SsoTest expects /public here. With ignoreUrlPatternType naming RiseContainMatcher,
     * /public?x=1 is served without login.
     */
    private String ignorePattern;

    private String ignoreUrlPatternType;

    private String proxyCallbackUrl;

    private String proxyReceptorUrl;

    /**
     * With a value of 10, SsoTest expects the six filters to get orders 10 through 15, with the
     * single sign-out filter first and y9CommonFilter last.
     */
    private Integer singleSignOutFilterOrder;

    /**
     * The Boolean wrappers stay null when unset, so an absent value can be told apart from an
     * explicit false.
     */
    private Boolean gateway;

    private Boolean useSession;

    private Boolean redirectAfterValidation;

    private Boolean acceptAnyProxy;

    /**
     * Both lists start empty, so their getters return a list rather than null unless a setter is
     * given null.
     */
    private List<String> casFilterUrlPatterns = new ArrayList<String>();

    private List<String> allowedProxyChains = new ArrayList<String>();

    public String getCasServerUrlPrefix() {
        return casServerUrlPrefix;
    }

    public void setCasServerUrlPrefix(String casServerUrlPrefix) {
        this.casServerUrlPrefix = casServerUrlPrefix;
    }

    public String getCasServerUrlPrefixForValidation() {
        return casServerUrlPrefixForValidation;
    }

    public void setCasServerUrlPrefixForValidation(String casServerUrlPrefixForValidation) {
        this.casServerUrlPrefixForValidation = casServerUrlPrefixForValidation;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getValidationType() {
        return validationType;
    }

    public void setValidationType(String validationType) {
        this.validationType = validationType;
    }

    public String getIgnorePattern() {
        return ignorePattern;
    }

    public void setIgnorePattern(String ignorePattern) {
        this.ignorePattern = ignorePattern;
    }

    public String getIgnoreUrlPatternType() {
        return ignoreUrlPatternType;
    }

    public void setIgnoreUrlPatternType(String ignoreUrlPatternType) {
        this.ignoreUrlPatternType = ignoreUrlPatternType;
    }

    public String getProxyCallbackUrl() {
        return proxyCallbackUrl;
    }

    public void setProxyCallbackUrl(String proxyCallbackUrl) {
        this.proxyCallbackUrl = proxyCallbackUrl;
    }

    public String getProxyReceptorUrl() {
        return proxyReceptorUrl;
    }

    public void setProxyReceptorUrl(String proxyReceptorUrl) {
        this.proxyReceptorUrl = proxyReceptorUrl;
    }

    public Integer getSingleSignOutFilterOrder() {
        return singleSignOutFilterOrder;
    }

    public void setSingleSignOutFilterOrder(Integer singleSignOutFilterOrder) {
        this.singleSignOutFilterOrder = singleSignOutFilterOrder;
    }

    public Boolean getGateway() {
        return gateway;
    }

    public void setGateway(Boolean gateway) {
        this.gateway = gateway;
    }

    public Boolean getUseSession() {
        return useSession;
    }

    public void setUseSession(Boolean useSession) {
        this.useSession = useSession;
    }

    public Boolean getRedirectAfterValidation() {
        return redirectAfterValidation;
    }

    public void setRedirectAfterValidation(Boolean redirectAfterValidation) {
        this.redirectAfterValidation = redirectAfterValidation;
    }

    public Boolean getAcceptAnyProxy() {
        return acceptAnyProxy;
    }

    public void setAcceptAnyProxy(Boolean acceptAnyProxy) {
        this.acceptAnyProxy = acceptAnyProxy;
    }

    public List<String> getCasFilterUrlPatterns() {
        return casFilterUrlPatterns;
    }

    public void setCasFilterUrlPatterns(List<String> casFilterUrlPatterns) {
        this.casFilterUrlPatterns = casFilterUrlPatterns;
    }

    public List<String> getAllowedProxyChains() {
        return allowedProxyChains;
    }

    public void setAllowedProxyChains(List<String> allowedProxyChains) {
        this.allowedProxyChains = allowedProxyChains;
    }
}
