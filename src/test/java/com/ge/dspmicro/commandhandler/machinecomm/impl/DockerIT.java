/*
 * Runs the container with PREDIX_MACHINE_DOCKER_ENABLED set to true and -Dmachine.watchdog=false.
 * The restart test needs two runs over the same data dir. The first run must exit with code 0
 * after the restart command. The status of that command then comes from the second run, matched by
 * the id that send returned. The second test replaces the handler configuration before start, so
 * uploadconfig finds no folders and fails.
 */
package com.ge.dspmicro.commandhandler.machinecomm.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

import com.ge.predixmachine.datamodel.commandcomm.CommandStatus;
import com.ge.predixmachine.datamodel.gateway.TaskStatus;

import container.Container;

/** The container in Docker (PREDIX_MACHINE_DOCKER_ENABLED=true), which runs with no watchdog. */
public class DockerIT {
    @Test
    public void restartStopsTheContainerAndTheNextStartReportsIt() throws Exception {
        Path data = Container.sampleData();
        String id;
        try (Container container = new Container(data, "true", "-Dmachine.watchdog=false")) {
            id = container.send("restart", "");
            assertTrue(container.exited());
        }
        try (Container container = new Container(data, "true", "-Dmachine.watchdog=false")) {
            CommandStatus status = container.status(id);
            assertEquals(TaskStatus.SUCCESS, status.getStatus());
            assertEquals("Container restarted", status.getStatusMessage());
        }
    }

    @Test
    public void uploadConfigNeedsFolders() throws Exception {
        Path data = Container.sampleData();
        Files.write(Container.config(data, MachineCommandHandler.SERVICE_PID),
                (MachineCommandHandler.KEY_FOLDERS + "=[]\n").getBytes());
        try (Container container = new Container(data, "true", "-Dmachine.watchdog=false")) {
            CommandStatus status = container.run("uploadconfig", "");
            assertEquals(TaskStatus.FAILURE, status.getStatus());
            assertEquals("No configuration folders to upload", status.getStatusMessage());
        }
    }
}
