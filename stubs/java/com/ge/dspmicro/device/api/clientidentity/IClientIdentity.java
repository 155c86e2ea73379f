// Stand-in for the container's host API: the device's cloud identity, written from its callers in this bundle.
package com.ge.dspmicro.device.api.clientidentity;

import java.net.URL;

public interface IClientIdentity {
    String getDeviceId();

    URL getCloudUploadURL();

    boolean isEnrolled();

    /** Renews the device certificate with the cloud. */
    void renewCertificateBased() throws PredixCloudIdentityException;
}
