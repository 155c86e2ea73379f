/*
 * Starts the container as a separate JVM that runs container.Launcher on the built bundle jar, and
 * talks to it over pipes. Commands go to its standard input as one JSON EdgeCommand per line. A
 * daemon thread parses each line of its standard output as a CommandStatus into a queue. send
 * assigns ids, status matches replies by id, and close ends the input and waits for the process to
 * exit. Static helpers copy the sample data dir, locate configuration files and poll for
 * conditions. The nested Http server records the requests made to it.
 */
package container;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import com.ge.predixmachine.datamodel.commandcomm.CommandStatus;
import com.ge.predixmachine.datamodel.commandcomm.EdgeCommand;
import com.google.protobuf.util.JsonFormat;
import com.sun.net.httpserver.HttpServer;

/** Test helper: the stand-in container with the built bundle, run in a process of its own as the README's start runs it. */
public class Container implements AutoCloseable {
    private final Process process;
    private final Writer in;
    /**
     * Filled by the reader thread and drained by status(), which drops statuses of other ids while
     * looking for one.
     */
    private final BlockingQueue<CommandStatus> statuses = new LinkedBlockingQueue<>();
    /**
     * Counter behind the ids c1, c2 and so on; ids are unique only within one Container.
     */
    private int ids;

    /** A fresh copy of the sample data dir. */
    public static Path sampleData() throws IOException {
        // Relative to the working directory, so the tests must run from the project root.
        Path sample = Paths.get("stubs/data");
        // Each call makes a new temp dir under target, so changes a test makes to its data do not
        // reach other copies.
        Path data = Files.createTempDirectory(Paths.get("target"), "data").toAbsolutePath();
        try (Stream<Path> files = Files.walk(sample)) {
            // Files.walk lists a directory before its content, so each folder exists before the
            // files in it are copied. The sample root itself relativizes to an empty path and maps
            // onto the temp dir; REPLACE_EXISTING lets that copy replace the empty dir.
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, data.resolve(sample.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return data;
    }

    public static Path config(Path data, String pid) {
        // For example, pid com.ge.dspmicro.cloud.gateway gives
        // configuration/machine/com.ge.dspmicro.cloud.gateway.config.
        return data.resolve("configuration/machine/" + pid + ".config");
    }

    /**
     * dockerEnabled becomes the child's PREDIX_MACHINE_DOCKER_ENABLED variable. options are JVM
     * options, such as system properties, placed before the class path.
     */
    public Container(Path data, String dockerEnabled, String... options) throws IOException {
        List<String> command = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-Dpredix.data.dir=" + data));
        command.addAll(Arrays.asList(options));
        command.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), "container.Launcher",
                "target/commandhandler-machinecomm-1.0.0.jar"));
        ProcessBuilder builder = new ProcessBuilder(command)
                .redirectError(ProcessBuilder.Redirect.appendTo(new File("target/container.log")));
        builder.environment().put("PREDIX_MACHINE_DOCKER_ENABLED", dockerEnabled);
        process = builder.start();
        in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        // Every stdout line must parse as a CommandStatus. A parse failure is an IOException, so
        // it ends this thread, and no later statuses arrive.
        Thread reader = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = out.readLine()) != null;) {
                    CommandStatus.Builder status = CommandStatus.newBuilder();
                    JsonFormat.parser().merge(line, status);
                    statuses.add(status.build());
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        // A daemon thread, so a child whose output stays open does not keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    /** Sends a command of the Machine handler, params as name, value pairs; returns its id. */
    public String send(String command, String url, String... params) throws IOException {
        // ids is incremented before use, so the first command gets c1.
        EdgeCommand.Builder edgeCommand = EdgeCommand.newBuilder().setId("c" + ++ids)
                .setCommandHandlerType("Machine").setCommand(command).setUrl(url);
        // params are read as name, value pairs; an odd count throws ArrayIndexOutOfBoundsException
        // on the last name.
        for (int i = 0; i < params.length; i += 2) {
            edgeCommand.putParams(params[i], params[i + 1]);
        }
        // Compact JSON keeps each command on one line. The flush hands it to the child at once.
        in.write(JsonFormat.printer().omittingInsignificantWhitespace().print(edgeCommand) + "\n");
        in.flush();
        return edgeCommand.getId();
    }

    public CommandStatus run(String command, String url, String... params) throws Exception {
        return status(send(command, url, params));
    }

    public CommandStatus status(String id) throws InterruptedException {
        // Each poll waits up to 60 s for the next status. Statuses with other ids are discarded,
        // so a reply that arrives before its status() call is lost.
        for (CommandStatus status; (status = statuses.poll(60, TimeUnit.SECONDS)) != null;) {
            if (status.getTaskId().equals(id)) {
                return status;
            }
        }
        // Reached when 60 s pass without any status arriving.
        throw new AssertionError("no status for " + id);
    }

    /** Waits for the container to exit; true when it exited 0. */
    public boolean exited() throws InterruptedException {
        // waitFor returns false on timeout, so a process that is still running counts as not
        // exited, and exitValue is read only after the process has ended.
        return process.waitFor(60, TimeUnit.SECONDS) && process.exitValue() == 0;
    }

    @Override
    public void close() throws Exception {
        // Closing standard input ends the child's input. If it does not exit with code 0 within 60
        // s, it is killed.
        in.close();
        if (!exited()) {
            process.destroyForcibly();
        }
    }

    public static String text(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    /** Waits up to 10 s for the condition, as the container goes on working after it reports. */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        // At most 100 checks 100 ms apart. The assert checks once more, so a condition that turns
        // true during the last sleep still passes.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue(what, condition.call());
    }

    /** Waits until the file holds the text, as FileInstall writes configurations back. */
    public static void awaitText(Path file, String text) throws Exception {
        await(file + " holds " + text, () -> text(file).contains(text));
    }

    /** A local HTTP server on port 0 that answers 200 and keeps each request as "METHOD path\nbody". */
    public static class Http implements AutoCloseable {
        /**
         * Port 0 lets the OS pick a free port, which url() reads back.
         */
        private final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        private final BlockingQueue<String> requests = new LinkedBlockingQueue<>();

        public Http() throws IOException {
            server.createContext("/", exchange -> {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream stream = exchange.getRequestBody()) {
                    byte[] buffer = new byte[8192];
                    // Reads the whole body before answering. ISO-8859-1 maps each byte to one
                    // char, so zip bytes survive in the string for contains() checks.
                    for (int n; (n = stream.read(buffer)) > 0;) {
                        body.write(buffer, 0, n);
                    }
                }
                requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + "\n"
                        + new String(body.toByteArray(), StandardCharsets.ISO_8859_1));
                // A length of -1 sends 200 with no response body.
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            });
            server.start();
        }

        public String url(String path) {
            return "http://127.0.0.1:" + server.getAddress().getPort() + path;
        }

        public String request() throws InterruptedException {
            // Gives null after 30 s with no request; callers then fail with a NullPointerException
            // on startsWith.
            return requests.poll(30, TimeUnit.SECONDS);
        }

        public boolean idle() {
            // Reflects only what is queued at this moment; a request still being handled is not
            // counted.
            return requests.isEmpty();
        }

        @Override
        public void close() {
            // A delay of 0 stops the server at once, without waiting for exchanges in progress.
            server.stop(0);
        }
    }
}
