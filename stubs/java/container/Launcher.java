// Stand-in for the edge container that loads this bundle: it runs Apache Felix with Felix SCR, ConfigAdmin
// and FileInstall, installs the built bundle, registers the stand-in host services, reads one EdgeCommand
// a line as JSON from standard input and hands it to the ICommandHandler whose key is its
// commandHandlerType. Every submitted CommandStatus is printed as one JSON line; logs go to standard error.
// After update() of the system bundle the framework comes back; after stop() the launcher starts it
// again as the watchdog, unless it runs without one (-Dmachine.watchdog=false), then it exits.
//
// java -Dpredix.data.dir=DATA [-Dmachine.device.id=ID] [-Dmachine.cloud.upload.url=URL] -cp ... container.Launcher BUNDLE.jar
package container;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.SynchronousBundleListener;
import org.osgi.framework.launch.Framework;
import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.ge.dspmicro.cloud.gateway.api.ICloudGateway;
import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.device.api.frameworkcomm.ICommandHandler;
import com.ge.dspmicro.device.api.techconsole.ITechconsole;
import com.ge.dspmicro.httpclient.api.IHttpClientFactory;
import com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.ge.predixmachine.datamodel.commandcomm.EdgeCommand;
import com.google.protobuf.util.JsonFormat;

public final class Launcher {
    static final boolean WATCHDOG = !"false".equals(System.getProperty("machine.watchdog"));
    private static final long WAIT_MILLIS = 120_000;
    /** The bundles the container runs besides this one, found on the class path by their jar names. */
    private static final String[] HOST_BUNDLES = { "org.osgi.util.function", "org.osgi.util.promise",
            "org.apache.felix.scr", "org.apache.felix.configadmin", "org.apache.felix.fileinstall" };
    private static final Logger _logger = LoggerFactory.getLogger(Launcher.class);

    private static Framework framework;
    private static Gateway gateway;
    private static volatile ServiceTracker<ICommandHandler, ICommandHandler> handlers;
    private static volatile boolean ending;

    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        PrintStream out = System.out;
        System.setOut(System.err); // standard output carries the statuses only
        gateway = new Gateway(out);
        String data = System.getProperty("predix.data.dir", System.getProperty("user.dir"));
        Map<String, String> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_STORAGE, new File(data, "felix-cache").getPath());
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, sharedPackages(args[0]));
        config.put("felix.fileinstall.dir", new File(data, "configuration/machine").getPath());
        framework = new FrameworkFactory().newFramework(config);
        framework.init();
        BundleContext context = framework.getBundleContext();
        List<Bundle> bundles = new ArrayList<>();
        for (String name : HOST_BUNDLES) {
            bundles.add(context.installBundle(new File(onClassPath(name)).toURI().toString()));
        }
        bundles.add(context.installBundle(new File(args[0]).toURI().toString()));
        for (Bundle bundle : bundles) {
            bundle.start();
        }
        framework.start();
        up();
        Thread watchdog = new Thread(Launcher::watch, "watchdog");
        watchdog.start();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null;) {
            if (!line.trim().isEmpty()) {
                dispatch(line);
            }
        }
        awaitHandlers();
        ending = true;
        framework.stop();
        watchdog.join();
        System.exit(0);
    }

    /** The packages the bundle imports that the launcher shares with it, from the class path. */
    private static String sharedPackages(String bundleJar) throws Exception {
        String imports;
        try (JarFile jar = new JarFile(bundleJar)) {
            imports = jar.getManifest().getMainAttributes().getValue(Constants.IMPORT_PACKAGE);
        }
        StringBuilder exports = new StringBuilder();
        Pattern floor = Pattern.compile("version=\"\\[?([0-9.]+)");
        for (String clause : imports.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)")) {
            String name = clause.split(";")[0].trim();
            // the framework and SCR export their own API
            if (!name.startsWith("org.osgi.framework") && !name.startsWith("org.osgi.service.component")) {
                Matcher version = floor.matcher(clause);
                exports.append(exports.length() == 0 ? "" : ",").append(name)
                        .append(version.find() ? ";version=" + version.group(1) : "");
            }
        }
        return exports.toString();
    }

    private static String onClassPath(String name) {
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (new File(entry).getName().startsWith(name + "-")) {
                return entry;
            }
        }
        throw new IllegalStateException(name + " is not on the class path");
    }

    /**
     * Registers the stand-in host services and gets the command handlers, which activates them. The
     * framework keeps what its own context registered across a restart, so all of it goes when it stops.
     */
    private static void up() throws InterruptedException {
        BundleContext context = framework.getBundleContext();
        Identity identity = new Identity();
        List<ServiceRegistration<?>> services = new ArrayList<>();
        services.add(context.registerService(ITechconsole.class, new Techconsole(), null));
        services.add(context.registerService(ISecurityUtils.class, new SecurityUtils(context), null));
        services.add(context.registerService(IClientIdentity.class, identity, null));
        services.add(context.registerService(new String[] { IHttpClientFactory.class.getName(),
                IPredixCloudHttpClientFactory.class.getName() }, new HttpClientFactory(identity), null));
        services.add(context.registerService(ICloudGateway.class, gateway, null));
        ServiceTracker<ICommandHandler, ICommandHandler> tracker = new ServiceTracker<>(context,
                ICommandHandler.class, null);
        context.addBundleListener(new SynchronousBundleListener() {
            @Override
            public void bundleChanged(BundleEvent event) {
                if (event.getBundle().getBundleId() == 0 && event.getType() == BundleEvent.STOPPING) {
                    handlers = null;
                    tracker.close();
                    services.forEach(ServiceRegistration::unregister);
                    context.removeBundleListener(this);
                }
            }
        });
        tracker.open();
        if (tracker.waitForService(WAIT_MILLIS) == null) {
            _logger.error("no command handler came up");
        }
        handlers = tracker;
    }

    /** Starts the framework again after it stopped, as the watchdog does, until the end. */
    private static void watch() {
        try {
            while (true) {
                FrameworkEvent event = framework.waitForStop(0);
                if (event.getType() == FrameworkEvent.STOPPED_UPDATE) {
                    // Felix starts itself again after an update
                    while (framework.getState() != Bundle.ACTIVE) {
                        Thread.sleep(100);
                    }
                } else if (WATCHDOG && !ending) {
                    framework.start();
                } else {
                    if (!ending) {
                        System.exit(0);
                    }
                    return;
                }
                up();
            }
        } catch (Exception e) {
            _logger.error("the container could not start again", e);
            System.exit(1);
        }
    }

    private static ServiceTracker<ICommandHandler, ICommandHandler> awaitHandlers() throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        while (handlers == null && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        return handlers;
    }

    /** Hands one command to its handler, and waits for its status while the framework restarts. */
    private static void dispatch(String line) throws InterruptedException {
        EdgeCommand.Builder command = EdgeCommand.newBuilder();
        try {
            JsonFormat.parser().merge(line, command);
        } catch (Exception e) {
            _logger.error("not an EdgeCommand: " + line, e);
            return;
        }
        ServiceTracker<ICommandHandler, ICommandHandler> tracker = awaitHandlers();
        for (ICommandHandler handler : tracker == null ? new ICommandHandler[0] : tracker.getServices(new ICommandHandler[0])) {
            if (handler.getKey().equals(command.getCommandHandlerType())) {
                handler.processCommand(command.build());
                if (!gateway.awaitStatus(command.getId(), WAIT_MILLIS)) {
                    _logger.warn("no status for command " + command.getId());
                }
                return;
            }
        }
        _logger.error("no command handler for " + command.getCommandHandlerType());
    }
}
