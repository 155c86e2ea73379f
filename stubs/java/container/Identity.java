// Stand-in for the container's cloud identity service (IClientIdentity), a sign-in service that is not
// rebuilt: the device id and the cloud upload URL come from the system properties machine.device.id and
// machine.cloud.upload.url; the device counts as enrolled when the upload URL is set.
package container;

import java.net.MalformedURLException;
import java.net.URL;

import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.device.api.clientidentity.PredixCloudIdentityException;

public class Identity implements IClientIdentity {
    @Override
    public String getDeviceId() {
        return System.getProperty("machine.device.id");
    }

    @Override
    public URL getCloudUploadURL() {
        String url = System.getProperty("machine.cloud.upload.url");
        try {
            return url == null || url.isEmpty() ? null : new URL(url);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("machine.cloud.upload.url: " + url, e);
        }
    }

    @Override
    public boolean isEnrolled() {
        return getCloudUploadURL() != null;
    }

    @Override
    public void renewCertificateBased() throws PredixCloudIdentityException {
        if (!isEnrolled()) {
            throw new PredixCloudIdentityException("the device is not enrolled");
        }
    }
}
