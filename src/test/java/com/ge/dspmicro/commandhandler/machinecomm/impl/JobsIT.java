/*
 * Runs the handler's jobs in one container process that is started once for the class. Docker is
 * off, there is no -Dmachine.watchdog=false, a device id and a cloud upload URL are set, and the
 * data dir holds three seeded log files. A local Http server takes every upload: the cloud URL,
 * the handler's additional URL and each command's own URL all point at it. Tests read what was
 * sent through http.request(). The container, the data dir and the request queue are shared by all
 * tests, so each test must take exactly the requests it caused.
 */
package com.ge.dspmicro.commandhandler.machinecomm.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ge.predixmachine.datamodel.commandcomm.CommandStatus;
import com.ge.predixmachine.datamodel.gateway.TaskStatus;

import container.Container;

/** Each job, run in the stand-in container of an enrolled device with the watchdog. */
public class JobsIT {
    /**
     * One queue of recorded requests serves every test; a request left unread would be read by the
     * next test that polls it.
     */
    private static Container.Http http;
    private static Path data;
    /**
     * Made once in start and shared, so state such as the console flag or key files carries over
     * between tests in whatever order JUnit runs them.
     */
    private static Container container;

    @BeforeClass
    public static void start() throws Exception {
        http = new Container.Http();
        data = Container.sampleData();
        // Two of the files end in .log or .log.gz, one of them inside sub, and c.txt does not.
        // This lets availableLogsListed check both the file filter and the search of subfolders.
        Files.createDirectories(data.resolve("logs/sub"));
        Files.write(data.resolve("logs/a.log"), "first log".getBytes());
        Files.write(data.resolve("logs/sub/b.log.gz"), "second log".getBytes());
        Files.write(data.resolve("logs/c.txt"), "not a log".getBytes());
        // The handler configuration in the sample data sets its additional upload URL to
        // localhost:8080/configs. This rewrite points it at /extra on the local server, so
        // uploadconfig posts there too.
        Path handlerConfig = Container.config(data, MachineCommandHandler.SERVICE_PID);
        Files.write(handlerConfig, Container.text(handlerConfig)
                .replace("http://localhost:8080/configs", http.url("/extra")).getBytes(StandardCharsets.UTF_8));
        // The device id and cloud upload URL come in as system properties; uploads to the cloud
        // land on /cloud of the local server.
        container = new Container(data, "false", "-Dmachine.device.id=dev-1",
                "-Dmachine.cloud.upload.url=" + http.url("/cloud"));
    }

    @AfterClass
    public static void stop() throws Exception {
        container.close();
        http.close();
    }

    /**
     * Only the start of the message is compared, so detail added after it does not matter. The
     * whole status is the assertion text, so a failed run shows what came back.
     */
    private static void assertStatus(TaskStatus expected, String message, CommandStatus status) {
        assertEquals(status.toString(), expected, status.getStatus());
        assertTrue(status.toString(), status.getStatusMessage().startsWith(message));
    }

    @Test
    public void setPollingChangesTheGatewayConfiguration() throws Exception {
        // The sample gateway configuration holds 60, and the PollingTime param gives the new
        // value.
        assertStatus(TaskStatus.SUCCESS, "Polling interval changed from 60 to 30", container.run("setpolling", "", "PollingTime", "30"));
        // The handler reports before the configuration file is written back, so the file is polled
        // for up to 10 s for the typed value.
        Container.awaitText(Container.config(data, "com.ge.dspmicro.cloud.gateway"), "pollingInterval = I\"30\"");
    }

    @Test
    public void httpTunnelFlagFlips() throws Exception {
        Path tunnel = Container.config(data, "com.ge.dspmicro.httptunnel.client-tunnel1");
        assertStatus(TaskStatus.SUCCESS, "HTTP tunnels set active to true", container.run("enablehttptunnel", ""));
        Container.awaitText(tunnel, "active = B\"true\"");
        assertStatus(TaskStatus.SUCCESS, "HTTP tunnels set active to false", container.run("disablehttptunnel", ""));
        Container.awaitText(tunnel, "active = B\"false\"");
    }

    @Test
    public void consoleSwitchReportedAfterTheRestart() throws Exception {
        assertStatus(TaskStatus.SUCCESS, "Technician console enabled", container.run("enableweb", ""));
        // A second enableweb finds the console already on and still reports SUCCESS.
        assertStatus(TaskStatus.SUCCESS, "The technician console is already enabled", container.run("enableweb", ""));
        assertStatus(TaskStatus.SUCCESS, "Technician console disabled", container.run("disableweb", ""));
    }

    @Test
    public void refreshReportedAfterTheRestart() throws Exception {
        assertStatus(TaskStatus.SUCCESS, "Container refreshed", container.run("refresh", ""));
        // Waits until appdata/statusdir is empty: the status of a command that restarts the
        // container is stored there and deleted once it has been reported.
        Container.await("stored status deleted", () -> data.resolve("appdata/statusdir").toFile().list().length == 0);
    }

    @Test
    public void restartReportedAfterTheWatchdogStart() throws Exception {
        assertStatus(TaskStatus.SUCCESS, "Container restarted", container.run("restart", ""));
        Container.await("stored status deleted", () -> data.resolve("appdata/statusdir").toFile().list().length == 0);
    }

    @Test
    public void uploadConfigPostsTheZipToTheCloudAndTheAdditionalUrl() throws Exception {
        assertStatus(TaskStatus.SUCCESS, "Configuration uploaded", container.run("uploadconfig", ""));
        // The test reads the cloud upload before the upload to the additional URL and asserts that
        // order.
        String cloud = http.request();
        String extra = http.request();
        assertTrue(cloud, cloud.startsWith("POST /cloud\n"));
        assertTrue(extra, extra.startsWith("POST /extra\n"));
        for (String upload : new String[] { cloud, extra }) {
            assertTrue(upload.contains("filename=\"configs.zip\""));
            assertTrue(upload.contains("configuration/machine/com.ge.dspmicro.cloud.gateway.config"));
        }
        // Only the upload to the additional URL carries a deviceid form field, with dev-1 from the
        // system property.
        assertTrue(extra.contains("name=\"deviceid\"") && extra.contains("dev-1"));
        assertFalse(cloud.contains("name=\"deviceid\""));
    }

    @Test
    public void availableLogsListed() throws Exception {
        // The list goes to the command's URL with PUT. It names only .log and .log.gz files, as
        // machine:/ paths relative to the logs folder.
        assertStatus(TaskStatus.SUCCESS, "List of logs uploaded", container.run("get_available_logs", http.url("/list")));
        String list = http.request();
        assertTrue(list, list.startsWith("PUT /list\n"));
        assertTrue(list, list.contains("{\"filepath\":\"machine:/a.log\"}"));
        assertTrue(list, list.contains("{\"filepath\":\"machine:/sub/b.log.gz\"}"));
        assertFalse(list, list.contains("c.txt"));
    }

    @Test
    public void getLogUploadsTheFile() throws Exception {
        assertStatus(TaskStatus.SUCCESS, "Log uploaded", container.run("getlogs", http.url("/log"), "name", "machine:///a.log"));
        String upload = http.request();
        assertTrue(upload, upload.startsWith("PUT /log\n") && upload.contains("filename=\"a.log\""));
        assertTrue(upload, upload.contains("first log"));
    }

    @Test
    public void getLogRefusesBadRequests() throws Exception {
        String url = http.url("/log");
        // Each refusal comes with no request sent. The cases are: a path that climbs out of the
        // logs folder, a missing file, a name without a scheme, no name, an unknown scheme, an
        // unparsable URL and an empty URL. idle() then checks that nothing reached the server.
        assertStatus(TaskStatus.FAILURE, "Log path not allowed", container.run("getlogs", url,
                "name", "machine:///../configuration/machine/com.ge.dspmicro.cloud.gateway.config"));
        assertStatus(TaskStatus.FAILURE, "Not found: machine:///none.log", container.run("getlogs", url, "name", "machine:///none.log"));
        assertStatus(TaskStatus.FAILURE, "Invalid log URI", container.run("getlogs", url, "name", "a.log"));
        assertStatus(TaskStatus.FAILURE, "Invalid log URI", container.run("getlogs", url));
        assertStatus(TaskStatus.FAILURE, "No logs handler for the scheme other", container.run("getlogs", url, "name", "other:///a.log"));
        assertStatus(TaskStatus.FAILURE, "Bad URL", container.run("getlogs", "http://bad host/", "name", "machine:///a.log"));
        assertStatus(TaskStatus.FAILURE, "The command has no URL", container.run("getlogs", "", "name", "machine:///a.log"));
        assertTrue(http.idle());
    }

    @Test
    public void ipAddressesUploaded() throws Exception {
        assertStatus(TaskStatus.SUCCESS, "IP addresses uploaded", container.run("ipaddress", http.url("/ip")));
        String upload = http.request();
        // Each interface is listed by name with its IPv4 addresses in prefix form; only the
        // loopback entry is checked.
        assertTrue(upload, upload.startsWith("PUT /ip\n") && upload.contains("\"name\":\"lo\""));
        assertTrue(upload, upload.contains("\"inet4\":[\"127.0.0.1/8\"]"));
    }

    @Test
    public void prosystKeyWrittenAndThePreviousKept() throws Exception {
        // The key file sits under security/prosyst/<version>/domain.crp in the data dir.
        Path key = data.resolve("security/prosyst/7.1/domain.crp");
        assertStatus(TaskStatus.SUCCESS, "Licence key updated", container.run("prosystkey", "", "version", "7.1", "prosyst_key", "aGVsbG8="));
        assertEquals("hello", Container.text(key));
        // A second key for the same version moves the first one to domain.crp.old before writing
        // the new one.
        assertStatus(TaskStatus.SUCCESS, "Licence key updated", container.run("prosystkey", "", "version", "7.1", "prosyst_key", "d29ybGQ="));
        assertEquals("world", Container.text(key));
        assertEquals("hello", Container.text(data.resolve("security/prosyst/7.1/domain.crp.old")));
    }

    @Test
    public void prosystKeyRefusesBadParameters() throws Exception {
        assertStatus(TaskStatus.FAILURE, "The command has no version", container.run("prosystkey", "", "prosyst_key", "aGVsbG8="));
        assertStatus(TaskStatus.FAILURE, "The command has no prosyst_key", container.run("prosystkey", "", "version", "7.2"));
        // A version that climbs out of the prosyst folder is refused, and nothing is created at
        // the path it points to.
        assertStatus(TaskStatus.FAILURE, "Could not save the licence key", container.run("prosystkey", "", "version", "../../escape", "prosyst_key", "aGVsbG8="));
        assertFalse(Files.exists(data.resolve("escape")));
    }

    @Test
    public void renewCertificateSucceedsWhenEnrolled() throws Exception {
        assertStatus(TaskStatus.SUCCESS, "Device certificate renewed", container.run("renew_certificate", ""));
    }

    @Test
    public void otherCommandsNotSupported() throws Exception {
        // deviceinfo is reported as NOTSUPPORTED, the same as a name that matches no command.
        assertStatus(TaskStatus.NOTSUPPORTED, "Command not supported", container.run("deviceinfo", ""));
        assertStatus(TaskStatus.NOTSUPPORTED, "Command not supported", container.run("no-such-command", ""));
    }
}
