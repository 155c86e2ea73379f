// Stand-in for the container's host API: makes HTTP clients for any URL, written from its callers in this bundle.
package com.ge.dspmicro.httpclient.api;

import org.osgi.service.cm.ConfigurationException;

public interface IHttpClientFactory {
    IHttpClient createHttpClient() throws ConfigurationException;

    void deleteHttpClient(IHttpClient client);
}
