/*
 * Loads pa.properties from the classpath once, at construction, then lets the environment
 * variables pa.server.url, portal.url and portal.api.url replace the file's values for the same
 * keys. Lombok @Data exposes the resulting Properties through generated accessors.
 */
package com.velmerix.api;

import java.io.InputStream;
import java.util.Properties;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class PropertyLoader {
    private Properties properties = new Properties();
    
    public PropertyLoader() {
        try (InputStream input = getClass().getClassLoader().getResourceAsStream("pa.properties")) {
            properties.load(input);
            
            // Override with environment variables if they exist
            String serverUrl = System.getenv("pa.server.url");
            // An unset or blank variable leaves the value from the file in place.
            if (StringUtils.isNotBlank(serverUrl)) {
                properties.setProperty("pa.server.url", serverUrl);
            }
            
            String portalUrl = System.getenv("portal.url");
            if (StringUtils.isNotBlank(portalUrl)) {
                properties.setProperty("portal.url", portalUrl);
            }
            
            String portalApiUrl = System.getenv("portal.api.url");
            if (StringUtils.isNotBlank(portalApiUrl)) {
                properties.setProperty("portal.api.url", portalApiUrl);
            }
            
        } catch (Exception e) {
            // Any failure ends construction with this exception, including a missing resource,
            // since a null stream makes Properties.load throw.
            throw new RuntimeException("failed to load properties");
        }
    }
}
