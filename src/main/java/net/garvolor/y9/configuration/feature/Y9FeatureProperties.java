/*
 * Groups the y9.feature settings. sso exists from construction, so y9.feature.sso.* binds through
 * the getter without needing a setter.
 */
package net.garvolor.y9.configuration.feature;

import net.garvolor.y9.configuration.feature.sso.Y9SsoClientProperties;

/**
 * y9.feature.*
 */
public class Y9FeatureProperties {

    private Y9SsoClientProperties sso = new Y9SsoClientProperties();

    public Y9SsoClientProperties getSso() {
        return sso;
    }
}
