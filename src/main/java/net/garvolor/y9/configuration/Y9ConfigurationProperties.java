/*
 * Binds every y9.* property. feature is created up front, so y9.feature.* values bind into it and
 * getFeature never returns null.
 */
package net.garvolor.y9.configuration;

import net.garvolor.y9.configuration.feature.Y9FeatureProperties;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "y9")
public class Y9ConfigurationProperties {

    private Y9FeatureProperties feature = new Y9FeatureProperties();

    public Y9FeatureProperties getFeature() {
        return feature;
    }
}
