// Stand-in for the container's host API: an HTTP response, written from its callers in this bundle.
package com.ge.dspmicro.httpclient.api;

public class HttpResponseWrapper {
    private final int statusCode;
    private final String reasonPhrase;
    private final String content;

    public HttpResponseWrapper(int statusCode, String reasonPhrase, String content) {
        this.statusCode = statusCode;
        this.reasonPhrase = reasonPhrase;
        this.content = content;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getReasonPhrase() {
        return reasonPhrase;
    }

    public String getContent() {
        return content;
    }
}
