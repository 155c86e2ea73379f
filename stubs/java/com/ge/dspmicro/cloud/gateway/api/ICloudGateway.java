// Stand-in for the container's host API: the cloud gateway, written from its callers in this bundle.
package com.ge.dspmicro.cloud.gateway.api;

import com.ge.predixmachine.datamodel.commandcomm.CommandStatus;

public interface ICloudGateway {
    /** Sends the status of a command back to the cloud. */
    void submitStatus(CommandStatus status);
}
