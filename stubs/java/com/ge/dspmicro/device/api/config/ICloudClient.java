// Stand-in for the container's host API: a service that uploads the device configuration, written from its implementer in this bundle.
package com.ge.dspmicro.device.api.config;

import java.net.URL;

public interface ICloudClient {
    void pushConfigFolders() throws ConfigsPushException;

    URL getPredixCloudServiceUrl();

    URL getExtraUploadServiceUrl();

    IConfigurationsReadyCallback getConfigReadyCallback();
}
