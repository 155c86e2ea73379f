/*
 * Calls GetAvailableLogs.getLogsList directly with a logs folder under target that does not exist.
 * It expects a CommandException whose reason names the folder's absolute path, and fail() catches
 * the case where nothing is thrown.
 */
package com.ge.dspmicro.commandhandler.machinecomm.impl.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Test;

import com.ge.dspmicro.commandhandler.machine.api.CommandException;

public class GetAvailableLogsTest {
    @Test
    public void missingLogsFolderRefused() {
        GetAvailableLogs command = new GetAvailableLogs();
        File missing = new File("target/no-logs-here");
        command.setLogsFolder(missing.getPath());
        try {
            command.getLogsList();
            fail();
        } catch (CommandException e) {
            assertEquals("The logs folder " + missing.getAbsolutePath() + " does not exist", e.getReason());
        }
    }
}
