/*
 * Shares one container across its tests. It starts on sample data with the HTTP tunnel
 * configuration deleted, the handler configuration emptied, no device id or upload URL, Docker off
 * and the watchdog off. Each test sends commands that must fail and checks FAILURE and the start
 * of the message. The polling test also checks that the gateway configuration keeps its value.
 */
package com.ge.dspmicro.commandhandler.machinecomm.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ge.predixmachine.datamodel.commandcomm.CommandStatus;
import com.ge.predixmachine.datamodel.gateway.TaskStatus;

import container.Container;

/** The error paths of the jobs, in the container of a device that is not enrolled, with no watchdog, no tunnel and no upload URL. */
public class UnenrolledIT {
    private static Path data;
    private static Container container;

    @BeforeClass
    public static void start() throws Exception {
        data = Container.sampleData();
        Files.delete(Container.config(data, "com.ge.dspmicro.httptunnel.client-tunnel1"));
        // Writing an empty file drops every sample setting of the handler, such as its folders and
        // additional URL.
        Files.write(Container.config(data, MachineCommandHandler.SERVICE_PID), "".getBytes());
        container = new Container(data, "false", "-Dmachine.watchdog=false");
    }

    @AfterClass
    public static void stop() throws Exception {
        container.close();
    }

    private static void assertFailure(String message, CommandStatus status) {
        assertEquals(status.toString(), TaskStatus.FAILURE, status.getStatus());
        assertTrue(status.toString(), status.getStatusMessage().startsWith(message));
    }

    @Test
    public void badPollingValuesRefused() throws Exception {
        assertFailure("Bad polling value: abc", container.run("setpolling", "", "PollingTime", "abc"));
        assertFailure("Bad polling value: -5", container.run("setpolling", "", "PollingTime", "-5"));
        // With no PollingTime param the message ends in "Not found". After all three refusals the
        // file still holds the sample value 60.
        assertFailure("Bad polling value: Not found", container.run("setpolling", ""));
        assertTrue(Container.text(Container.config(data, "com.ge.dspmicro.cloud.gateway")).contains("I\"60\""));
    }

    @Test
    public void tunnelCommandsNeedATunnelConfiguration() throws Exception {
        // No tunnel configuration exists because it was deleted in start.
        assertFailure("No HTTP tunnel configuration to set active to true", container.run("enablehttptunnel", ""));
    }

    @Test
    public void restartAndConsoleNeedTheWatchdog() throws Exception {
        String watchdog = "The watchdog is not running";
        assertFailure(watchdog, container.run("restart", ""));
        assertFailure(watchdog, container.run("enableweb", ""));
        // With the console already off, disableweb reports that instead of the watchdog failure;
        // only its message is checked, not its status.
        assertTrue(container.run("disableweb", "").getStatusMessage().startsWith("The technician console is already disabled"));
    }

    @Test
    public void cloudCommandsNeedEnrolment() throws Exception {
        String notEnrolled = "The device is not enrolled";
        // Commands that talk to the cloud fail with the enrolment message, while renewal and
        // configuration upload report failures of their own.
        assertFailure(notEnrolled, container.run("ipaddress", "http://localhost/ip"));
        assertFailure(notEnrolled, container.run("get_available_logs", "http://localhost/list"));
        assertFailure(notEnrolled, container.run("getlogs", "http://localhost/log", "name", "machine:///a.log"));
        assertFailure("Device certificate renewal failed", container.run("renew_certificate", ""));
        assertFailure("No upload URL", container.run("uploadconfig", ""));
    }
}
