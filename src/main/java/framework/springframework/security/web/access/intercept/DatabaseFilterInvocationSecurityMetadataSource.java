/*
 * Builds Spring Security's URL-to-roles table once at bean start-up and serves it as a
 * DefaultFilterInvocationSecurityMetadataSource with Ant path matching. afterPropertiesSet calls
 * loadRequestMap, which first adds resource/role pairs read through
 * DatabaseSecurityMetadataMapping, normalised to Ant patterns, and then the configured map entries
 * as given. Both paths go through addSecurityConfig, which merges the comma-separated roles for
 * each URL and drops repeats. getObject wraps whatever map the field holds at that moment, so a
 * later loadRequestMap builds a new map that earlier results do not see.
 */
package framework.springframework.security.web.access.intercept;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.access.SecurityConfig;
import org.springframework.security.web.access.intercept.DefaultFilterInvocationSecurityMetadataSource;
import org.springframework.security.web.access.intercept.FilterInvocationSecurityMetadataSource;
import org.springframework.security.web.access.intercept.RequestKey;
import org.springframework.security.web.util.AntUrlPathMatcher;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * 安全配置数据源
 */
public class DatabaseFilterInvocationSecurityMetadataSource implements FactoryBean<FilterInvocationSecurityMetadataSource>, InitializingBean {

    /**
     * 安全配置DAO
     */
    private DatabaseSecurityMetadataMapping databaseSecurityMetadataMapping;
    /**
     * A LinkedHashMap keeps insertion order, so database patterns come before configured ones when
     * the source iterates them.
     */
    private LinkedHashMap<RequestKey, Collection<ConfigAttribute>> requestMap;

    /**
     * Starts empty, so the bean may be configured without static mappings.
     */
    private Map<String, String> securityMetadataMappings = new HashMap<String, String>();

    public void loadRequestMap() {
        // A fresh map is created on each load, so reloading replaces the old entries rather than
        // merging with them.
        requestMap = new LinkedHashMap<RequestKey, Collection<ConfigAttribute>>();
        loadDatabaseSecurityMetadataMappings();
        loadSecurityMetadataMappings();
    }

    private void loadDatabaseSecurityMetadataMappings() {
        // The mapping must return a non-null map; an empty one adds nothing.
        Map<String, String> dsmm = databaseSecurityMetadataMapping.loadDatabaseSecurityMetadataMapping();
        if (dsmm.size() == 0) {
            return;
        }
        for (String resource : dsmm.keySet()) {
            String role = dsmm.get(resource);
            if (!resource.startsWith("/")) {
                resource = "/" + resource;
            }
            if (!resource.endsWith("*")) {
                resource = resource + "*";
            }
            addSecurityConfig(resource, null, role);
        }
    }

    private void loadSecurityMetadataMappings() {
        for (Map.Entry<String, String> entry : securityMetadataMappings.entrySet()) {
            // Configured keys are used verbatim, with no slash or wildcard added.
            addSecurityConfig(entry.getKey(), null, entry.getValue());
        }
    }

    private void addSecurityConfig(String url, String method, String attributes) {
        if (!StringUtils.hasText(url)) {
            return;
        }
        // Both callers pass null, so every key is created without a method and applies to every
        // HTTP method.
        if (!StringUtils.hasText(method)) {
            method = null;
        }
        // When a URL appears again, from either source, the lookup below finds the existing list
        // for it.
        RequestKey requestKey = new RequestKey(url, method);
        // The split does not trim: "ROLE_A, ROLE_B" gives "ROLE_A" and " ROLE_B". A null attribute
        // string yields no values, so no entry is made.
        for (String value : StringUtils.commaDelimitedListToStringArray(attributes)) {
            SecurityConfig securityConfig = new SecurityConfig(value);
            Collection<ConfigAttribute> configAttributes = requestMap.get(requestKey);
            if (CollectionUtils.isEmpty(configAttributes)) {
                configAttributes = new ArrayList<ConfigAttribute>();
            }
            // SecurityConfig compares by attribute text, so a role repeated for the same URL is
            // kept once.
            if (!configAttributes.contains(securityConfig)) {
                configAttributes.add(securityConfig);
            }
            requestMap.put(requestKey, configAttributes);
        }
    }

    public void setDatabaseSecurityMetadataMapping(DatabaseSecurityMetadataMapping databaseSecurityMetadataMapping) {
        this.databaseSecurityMetadataMapping = databaseSecurityMetadataMapping;
    }

    public void setSecurityMetadataMappings(Map<String, String> securityMetadataMappings) {
        this.securityMetadataMappings = securityMetadataMappings;
    }

    @Override
    public FilterInvocationSecurityMetadataSource getObject() throws Exception {
        // Passing false means request URLs are matched as given, without lower-casing.
        return new DefaultFilterInvocationSecurityMetadataSource(new AntUrlPathMatcher(false), requestMap);
    }

     @Override
    public Class<? extends FilterInvocationSecurityMetadataSource> getObjectType() {
        return DefaultFilterInvocationSecurityMetadataSource.class;
    }

     @Override
    public boolean isSingleton() {
        return true;
    }

     @Override
    public void afterPropertiesSet() throws Exception {
        // Runs after Spring injects both setters, so the database mapping must be set by then.
        this.loadRequestMap();
    }
}
