// Stand-in for the container's host API: configuration helpers, written from their callers in this bundle.
package com.ge.dspmicro.security.admin.api;

import java.util.Dictionary;

import org.osgi.service.cm.ConfigurationException;

public interface ISecurityUtils {
    /** A copy of a configuration's properties that may be changed and handed to update(). */
    Dictionary<String, Object> cloneConfigurationsProperties(Dictionary<String, Object> properties);

    /** Binds the configuration of a pid to the bundle at the given location. */
    void bindConfigurationToBundle(String pid, String bundleLocation) throws ConfigurationException;
}
