/*
 * Registers the CAS client pieces as servlet filters and a listener, only when
 * y9.feature.sso.enabled is "true". init copies the SSO property group once the configuration
 * properties are injected, and the bean methods read it from configProps. The filters form one
 * ordered chain: single sign-out, authentication, ticket validation, request wrapping, assertion
 * thread-local, then the Y9 common filter. Each bean is skipped when a bean of that name already
 * exists, except the session mapping storage, and all six filters share the same optional URL
 * pattern list.
 */
package y9.autoConfiguration.cas.client;

import javax.annotation.PostConstruct;
import javax.servlet.Filter;

import net.garvolor.filter.Y9CommonFilter;
import net.garvolor.y9.Y9Context;
import net.garvolor.y9.configuration.Y9ConfigurationProperties;
import net.garvolor.y9.configuration.feature.sso.Y9SsoClientProperties;
import net.garvolor.y9session.Y9SessionMappingStorage;

import org.jasig.cas.client.authentication.Saml11AuthenticationFilter;
import org.jasig.cas.client.authentication.Y9AuthenticationFilter;
import org.jasig.cas.client.session.SingleSignOutFilter;
import org.jasig.cas.client.session.SingleSignOutHttpSessionListener;
import org.jasig.cas.client.util.AssertionThreadLocalFilter;
import org.jasig.cas.client.util.HttpServletRequestWrapperFilter;
import org.jasig.cas.client.validation.Saml11TicketValidationFilter;
import org.jasig.cas.client.validation.Y9Cas20ProxyReceivingTicketValidationFilter;
import org.jasig.cas.client.validation.Y9Cas30ProxyReceivingTicketValidationFilter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.boot.web.servlet.ServletListenerRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.PriorityOrdered;
import org.springframework.core.env.Environment;
import org.springframework.util.StringUtils;

@Configuration
@ConditionalOnProperty(name = "y9.feature.sso.enabled", havingValue = "true")
@EnableConfigurationProperties(Y9ConfigurationProperties.class)
public class CasClientConfiguration {

    @Autowired
    Y9ConfigurationProperties y9config;

    @Autowired
    private Environment environment;

    /**
     * Set once by init from y9config; every filter bean method below reads it, so none of them may
     * run before init.
     */
    Y9SsoClientProperties configProps;

    @PostConstruct
    public void init() {
        this.configProps = y9config.getFeature().getSso();
    }

    /**
     * <pre>
     * Y9Context
     * </pre>
     * @return Y9Context, Y9Context的对象
     */
    @Bean
    @ConditionalOnMissingBean(name = "y9Context")
    public Y9Context y9Context() {
        return new Y9Context();
    }

    /**
     * <pre>
     * y9SessionMappingStorage
     * SessionStorage的Y9实现
     * </pre>
     * @return Y9SessionMappingStorage, Y9SessionMappingStorage的对象
     */
    @Bean
    public Y9SessionMappingStorage y9SessionMappingStorage() {
        // Created unconditionally and injected into singleSignOutFilter, which records
        // ticket-to-session mappings in it so a logout request from the CAS server can find the
        // session to end.
        return new Y9SessionMappingStorage();
    }

    @Bean
    @ConditionalOnMissingBean(name = "singleSignOutHttpSessionListener")
    public ServletListenerRegistrationBean<SingleSignOutHttpSessionListener> singleSignOutHttpSessionListener() {
        // The CAS listener is registered so the single sign-out support is told when HTTP sessions
        // are destroyed.
        ServletListenerRegistrationBean<SingleSignOutHttpSessionListener> listenerBean =
            new ServletListenerRegistrationBean<SingleSignOutHttpSessionListener>();
        listenerBean.setListener(new SingleSignOutHttpSessionListener());
        return listenerBean;
    }

    @Bean
    @ConditionalOnMissingBean(name = "singleSignOutFilter")
    public FilterRegistrationBean<SingleSignOutFilter> singleSignOutFilter(
        Y9SessionMappingStorage sessionMappingStorage) {
        FilterRegistrationBean<SingleSignOutFilter> filterBean = new FilterRegistrationBean<SingleSignOutFilter>();
        SingleSignOutFilter filter = new SingleSignOutFilter();
        filter.setSessionMappingStorage(sessionMappingStorage);
        filterBean.setFilter(filter);
        // Async dispatch is turned off for this and every other filter registered here.
        filterBean.setAsyncSupported(false);
        // URL patterns are set only when the list is non-empty, the same rule as in every filter
        // below; with none, the registration keeps Spring Boot's default mapping of all requests.
        if (this.configProps.getCasFilterUrlPatterns().size() > 0) {
            filterBean.setUrlPatterns(this.configProps.getCasFilterUrlPatterns());
        }
        // singleSignOutFilterOrder is the base of the chain: this filter takes it and the next
        // five take base+1 to base+5, so base 10 gives orders 10 to 15. Without it the chain
        // starts at HIGHEST_PRECEDENCE+1, so single sign-out still runs before authentication and
        // validation.
        if (this.configProps.getSingleSignOutFilterOrder() != null) {
            filterBean.setOrder(this.configProps.getSingleSignOutFilterOrder());
        } else {
            filterBean.setOrder(PriorityOrdered.HIGHEST_PRECEDENCE + 1);
        }
        filterBean.addInitParameter("casServerUrlPrefix", this.configProps.getCasServerUrlPrefix());
        return filterBean;
    }

    @Bean
    @ConditionalOnMissingBean(name = "casAuthenticationFilter")
    public FilterRegistrationBean casAuthenticationFilter() {
        FilterRegistrationBean filterBean = new FilterRegistrationBean();
        // SAML authentication is the default; the CAS and CAS3 validation types swap in
        // Y9AuthenticationFilter, and any other value, including null, keeps the SAML filter.
        Filter filter = new Saml11AuthenticationFilter();
        if ("CAS".equals(this.configProps.getValidationType()) || "CAS3".equals(this.configProps.getValidationType())) {
            filter = new Y9AuthenticationFilter();
        }
        filterBean.setFilter(filter);
        filterBean.setAsyncSupported(false);
        if (this.configProps.getSingleSignOutFilterOrder() != null) {
            // Authentication sits one step after single sign-out: base+1, or HIGHEST_PRECEDENCE+2
            // by default.
            filterBean.setOrder(this.configProps.getSingleSignOutFilterOrder() + 1);
        } else {
            filterBean.setOrder(PriorityOrdered.HIGHEST_PRECEDENCE + 2);
        }
        filterBean.addInitParameter("casServerUrlPrefix", this.configProps.getCasServerUrlPrefix());
        // serverName lets the filter build the service URL it sends to the CAS login page.
        filterBean.addInitParameter("serverName", this.configProps.getServerName());

        // systemName comes from the Spring environment, not the SSO properties; when it has text
        // the login URL carries it as a query parameter, so prefix P and systemName oa give
        // P/login?systemName=oa, otherwise P/login.
        String systemName = environment.getProperty("systemName");
        if (StringUtils.hasText(systemName)) {
            filterBean.addInitParameter("casServerLoginUrl",
                this.configProps.getCasServerUrlPrefix() + "/login?systemName=" + systemName);
        } else {
            filterBean.addInitParameter("casServerLoginUrl", this.configProps.getCasServerUrlPrefix() + "/login");
        }

        if (this.configProps.getIgnorePattern() != null) {
            filterBean.addInitParameter("ignorePattern", this.configProps.getIgnorePattern());
        }
        // Only whether a type is configured matters here: any non-null value passes the
        // RiseContainMatcher class name, so ignorePattern entries are then tested as substrings of
        // the query-free path.
        if (this.configProps.getIgnoreUrlPatternType() != null) {
            filterBean.addInitParameter("ignoreUrlPatternType", "net.garvolor.matcher.RiseContainMatcher");
        }
        if (this.configProps.getCasFilterUrlPatterns().size() > 0) {
            filterBean.setUrlPatterns(this.configProps.getCasFilterUrlPatterns());
        }
        // gateway is passed as the text of the configured value, such as "true", and left out when
        // unset.
        if (this.configProps.getGateway() != null) {
            filterBean.addInitParameter("gateway", String.valueOf(this.configProps.getGateway()));
        }
        return filterBean;
    }

    @Bean
    @ConditionalOnMissingBean(name = "casValidationFilter")
    public FilterRegistrationBean casValidationFilter() {
        // A raw registration type is used because the filter class depends on the validation type
        // chosen below.
        FilterRegistrationBean filterBean = new FilterRegistrationBean();
        final String vtype = this.configProps.getValidationType();
        Filter filter;
        // CAS maps to the 2.0 validation filter, CAS3 to the 3.0 one and SAML to SAML 1.1; any
        // other value, null included, throws and stops the application context from starting.
        if ("CAS".equals(vtype)) {
            filter = new Y9Cas20ProxyReceivingTicketValidationFilter();
        } else if ("CAS3".equals(vtype)) {
            filter = new Y9Cas30ProxyReceivingTicketValidationFilter();
        } else if ("SAML".equals(vtype)) {
            filter = new Saml11TicketValidationFilter();
        } else {
            throw new IllegalStateException("Unknown CAS validation type");
        }
        filterBean.setFilter(filter);
        filterBean.setAsyncSupported(false);
        if (this.configProps.getSingleSignOutFilterOrder() != null) {
            filterBean.setOrder(this.configProps.getSingleSignOutFilterOrder() + 2);
        } else {
            filterBean.setOrder(PriorityOrdered.HIGHEST_PRECEDENCE + 3);
        }
        // A separate validation prefix, used when it has text, lets ticket validation reach the
        // server at a different address from the browser login; otherwise the general prefix
        // serves both.
        if (StringUtils.hasText(this.configProps.getCasServerUrlPrefixForValidation())) {
            filterBean.addInitParameter("casServerUrlPrefix", this.configProps.getCasServerUrlPrefixForValidation());
        } else {
            filterBean.addInitParameter("casServerUrlPrefix", this.configProps.getCasServerUrlPrefix());
        }
        filterBean.addInitParameter("serverName", this.configProps.getServerName());
        filterBean.addInitParameter("encoding", "UTF-8");

        if (this.configProps.getCasFilterUrlPatterns().size() > 0) {
            filterBean.setUrlPatterns(this.configProps.getCasFilterUrlPatterns());
        }
        if (this.configProps.getGateway() != null) {
            filterBean.addInitParameter("gateway", String.valueOf(this.configProps.getGateway()));
        }

        // Each optional setting from here on is added only when non-null, and booleans are passed
        // as their text, such as "false".
        if (this.configProps.getUseSession() != null) {
            filterBean.addInitParameter("useSession", String.valueOf(this.configProps.getUseSession()));
        }

        if (this.configProps.getRedirectAfterValidation() != null) {
            filterBean.addInitParameter("redirectAfterValidation",
                String.valueOf(this.configProps.getRedirectAfterValidation()));
        }

        if (this.configProps.getAcceptAnyProxy() != null) {
            filterBean.addInitParameter("acceptAnyProxy", String.valueOf(this.configProps.getAcceptAnyProxy()));
        }

        // Proxy chains are joined with single spaces, so the list [a, b] becomes "a b"; an empty
        // list adds nothing.
        if (this.configProps.getAllowedProxyChains().size() > 0) {
            filterBean.addInitParameter("allowedProxyChains",
                StringUtils.collectionToDelimitedString(this.configProps.getAllowedProxyChains(), " "));
        }

        if (this.configProps.getProxyCallbackUrl() != null) {
            filterBean.addInitParameter("proxyCallbackUrl", this.configProps.getProxyCallbackUrl());
        }
        if (this.configProps.getProxyReceptorUrl() != null) {
            filterBean.addInitParameter("proxyReceptorUrl", this.configProps.getProxyReceptorUrl());
        }
        return filterBean;
    }

    @Bean
    @ConditionalOnMissingBean(name = "casHttpServletRequestWrapperFilter")
    public FilterRegistrationBean<HttpServletRequestWrapperFilter> casHttpServletRequestWrapperFilter() {
        // Wraps requests so getRemoteUser and getUserPrincipal report the CAS user; it sits after
        // validation at base+3.
        FilterRegistrationBean<HttpServletRequestWrapperFilter> filterBean =
            new FilterRegistrationBean<HttpServletRequestWrapperFilter>();
        filterBean.setFilter(new HttpServletRequestWrapperFilter());
        filterBean.setAsyncSupported(false);
        if (this.configProps.getCasFilterUrlPatterns().size() > 0) {
            filterBean.setUrlPatterns(this.configProps.getCasFilterUrlPatterns());
        }
        if (this.configProps.getSingleSignOutFilterOrder() != null) {
            filterBean.setOrder(this.configProps.getSingleSignOutFilterOrder() + 3);
        } else {
            filterBean.setOrder(PriorityOrdered.HIGHEST_PRECEDENCE + 4);
        }
        return filterBean;
    }

    @Bean
    @ConditionalOnMissingBean(name = "casAssertionThreadLocalFilter")
    public FilterRegistrationBean<AssertionThreadLocalFilter> casAssertionThreadLocalFilter() {
        // Puts the validated assertion in a thread-local for the rest of the request; at base+4 it
        // runs after validation has produced it.
        FilterRegistrationBean<AssertionThreadLocalFilter> filterBean =
            new FilterRegistrationBean<AssertionThreadLocalFilter>();
        filterBean.setFilter(new AssertionThreadLocalFilter());
        filterBean.setAsyncSupported(false);
        if (this.configProps.getSingleSignOutFilterOrder() != null) {
            filterBean.setOrder(this.configProps.getSingleSignOutFilterOrder() + 4);
        } else {
            filterBean.setOrder(PriorityOrdered.HIGHEST_PRECEDENCE + 5);
        }
        if (this.configProps.getCasFilterUrlPatterns().size() > 0) {
            filterBean.setUrlPatterns(this.configProps.getCasFilterUrlPatterns());
        }
        return filterBean;
    }

    @Bean
    @ConditionalOnMissingBean(name = "y9CommonFilter")
    public FilterRegistrationBean<Y9CommonFilter> y9CommonFilter() {
        // Last in the chain at base+5, after all the CAS filters have run.
        FilterRegistrationBean<Y9CommonFilter> filterBean = new FilterRegistrationBean<Y9CommonFilter>();
        filterBean.setFilter(new Y9CommonFilter());
        filterBean.setAsyncSupported(false);
        if (this.configProps.getSingleSignOutFilterOrder() != null) {
            filterBean.setOrder(this.configProps.getSingleSignOutFilterOrder() + 5);
        } else {
            filterBean.setOrder(PriorityOrdered.HIGHEST_PRECEDENCE + 6);
        }
        if (this.configProps.getCasFilterUrlPatterns().size() > 0) {
            filterBean.setUrlPatterns(this.configProps.getCasFilterUrlPatterns());
        }
        return filterBean;
    }

}
