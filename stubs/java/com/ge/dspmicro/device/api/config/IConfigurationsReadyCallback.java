// Stand-in for the container's host API: handed in by other bundles of the container; nothing here implements it.
package com.ge.dspmicro.device.api.config;

public interface IConfigurationsReadyCallback {
    /** Told which configuration folders are ready to be uploaded. */
    void configurationsReady(String[] folders) throws ConfigsPushException;
}
