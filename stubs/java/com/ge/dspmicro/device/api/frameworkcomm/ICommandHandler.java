// Stand-in for the container's host API: the gateway hands each command to the handler whose key is its commandHandlerType.
package com.ge.dspmicro.device.api.frameworkcomm;

import com.ge.predixmachine.datamodel.commandcomm.EdgeCommand;

public interface ICommandHandler {
    String getKey();

    void processCommand(EdgeCommand command);
}
