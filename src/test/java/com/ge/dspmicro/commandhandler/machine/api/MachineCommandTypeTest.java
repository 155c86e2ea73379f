/*
 * Checks that getMachineCommand matches the strings the cloud sends rather than the constant
 * names. Spaces around a string are ignored, "get_ip" is not a command, and blank or null text
 * gives OTHER.
 */
package com.ge.dspmicro.commandhandler.machine.api;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MachineCommandTypeTest {
    @Test
    public void commandsParsedAsTheCloudSendsThem() {
        assertEquals(MachineCommandType.GETLOG, MachineCommandType.getMachineCommand("getlogs"));
        assertEquals(MachineCommandType.GET_IP, MachineCommandType.getMachineCommand(" IpAddress "));
        assertEquals(MachineCommandType.OTHER, MachineCommandType.getMachineCommand("get_ip"));
        assertEquals(MachineCommandType.OTHER, MachineCommandType.getMachineCommand(" "));
        assertEquals(MachineCommandType.OTHER, MachineCommandType.getMachineCommand(null));
    }
}
