// Stand-in for the container's host API: an HTTP client, written from its callers in this bundle.
package com.ge.dspmicro.httpclient.api;

import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpUriRequest;

public interface IHttpClient {
    HttpResponseWrapper post(URI uri, HttpEntity entity) throws InterruptedException;

    HttpResponseWrapper sendRequest(HttpUriRequest request) throws InterruptedException;
}
