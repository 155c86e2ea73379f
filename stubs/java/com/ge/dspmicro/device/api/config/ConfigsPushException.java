// Stand-in for the container's host API, written from its callers in this bundle.
package com.ge.dspmicro.device.api.config;

public class ConfigsPushException extends Exception {
    private static final long serialVersionUID = 1L;

    public ConfigsPushException(String message) {
        super(message);
    }

    public ConfigsPushException(String message, Throwable cause) {
        super(message, cause);
    }
}
