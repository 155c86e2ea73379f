// Stand-in for the container's host API, written from its callers in this bundle.
package com.ge.dspmicro.device.api.clientidentity;

public class PredixCloudIdentityException extends Exception {
    private static final long serialVersionUID = 1L;

    public PredixCloudIdentityException(String message) {
        super(message);
    }
}
