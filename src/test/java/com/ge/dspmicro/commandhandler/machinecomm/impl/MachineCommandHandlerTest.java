/*
 * Drives MachineCommandHandler directly, with no container. The cloud gateway is a method
 * reference that collects each submitted status into a list. A command whose handler type is not
 * Machine must get exactly one NOTSUPPORTED status with a fixed message.
 */
package com.ge.dspmicro.commandhandler.machinecomm.impl;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.ge.predixmachine.datamodel.commandcomm.CommandStatus;
import com.ge.predixmachine.datamodel.commandcomm.EdgeCommand;
import com.ge.predixmachine.datamodel.gateway.TaskStatus;

public class MachineCommandHandlerTest {
    @Test
    public void commandOfAnotherHandlerNotSupported() {
        List<CommandStatus> statuses = new ArrayList<>();
        MachineCommandHandler handler = new MachineCommandHandler();
        handler.setCloudGateway(statuses::add);
        handler.processCommand(EdgeCommand.newBuilder().setId("1").setCommandHandlerType("Other").setCommand("restart").build());
        assertEquals(1, statuses.size());
        assertEquals(TaskStatus.NOTSUPPORTED, statuses.get(0).getStatus());
        assertEquals("The command is not for the Machine command handler", statuses.get(0).getStatusMessage());
    }
}
