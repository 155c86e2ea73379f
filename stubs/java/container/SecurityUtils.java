// Stand-in for the container's security helpers (ISecurityUtils): copies configuration dictionaries and
// binds a configuration to a bundle location through ConfigAdmin.
package container;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationException;

import com.ge.dspmicro.security.admin.api.ISecurityUtils;

public class SecurityUtils implements ISecurityUtils {
    private final BundleContext context;

    public SecurityUtils(BundleContext context) {
        this.context = context;
    }

    @Override
    public Dictionary<String, Object> cloneConfigurationsProperties(Dictionary<String, Object> properties) {
        if (properties == null) {
            return null;
        }
        Dictionary<String, Object> copy = new Hashtable<>();
        for (Enumeration<String> keys = properties.keys(); keys.hasMoreElements();) {
            String key = keys.nextElement();
            copy.put(key, properties.get(key));
        }
        return copy;
    }

    @Override
    public void bindConfigurationToBundle(String pid, String bundleLocation) throws ConfigurationException {
        ServiceReference<ConfigurationAdmin> ref = context.getServiceReference(ConfigurationAdmin.class);
        try {
            context.getService(ref).getConfiguration(pid, null).setBundleLocation(bundleLocation);
        } catch (IOException | RuntimeException e) {
            throw new ConfigurationException(pid, "cannot bind the configuration to " + bundleLocation, e);
        } finally {
            context.ungetService(ref);
        }
    }
}
