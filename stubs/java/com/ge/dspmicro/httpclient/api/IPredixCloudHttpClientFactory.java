// Stand-in for the container's host API: makes HTTP clients for the cloud the device is enrolled in, written from its callers in this bundle.
package com.ge.dspmicro.httpclient.api;

import org.osgi.service.cm.ConfigurationException;

public interface IPredixCloudHttpClientFactory {
    /** Refuses while the device is not enrolled. */
    IHttpClient createPredixCloudHttpClient() throws ConfigurationException;

    void deleteHttpClient(IHttpClient client);
}
