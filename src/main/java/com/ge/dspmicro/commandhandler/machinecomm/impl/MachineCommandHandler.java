/*
 * Receives machine-level edge commands and reports each outcome to the cloud gateway as a
 * CommandStatus. processCommand first hands a command to a plug-in IMachineComm registered for its
 * type; otherwise it runs a built-in action. The built-in actions rewrite Configuration Admin
 * records (the polling interval and the HTTP tunnel active flag), toggle the tech console, stop or
 * update the framework, or zip configuration folders and push them to up to two upload clients.
 * Actions that take the framework down first write a SUCCESS status file under the status
 * directory, and activate later submits and deletes those files so the status survives the
 * restart. One StringBuffer of timestamped detail lines is created per command, passed through
 * every step and copied into the status's detailed message.
 */
package com.ge.dspmicro.commandhandler.machinecomm.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Configurable;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.cloud.gateway.api.ICloudGateway;
import com.ge.dspmicro.commandhandler.machine.api.MachineCommandType;
import com.ge.dspmicro.commandhandler.machine.api.internal.IMachineComm;
import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.device.api.config.ConfigsPushException;
import com.ge.dspmicro.device.api.config.ICloudClient;
import com.ge.dspmicro.device.api.config.IConfigurationsReadyCallback;
import com.ge.dspmicro.device.api.frameworkcomm.ICommandHandler;
import com.ge.dspmicro.device.api.techconsole.ITechconsole;
import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.dspmicro.httpclient.api.IHttpClientFactory;
import com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.ge.predixmachine.datamodel.commandcomm.CommandStatus;
import com.ge.predixmachine.datamodel.commandcomm.EdgeCommand;
import com.ge.predixmachine.datamodel.gateway.TaskStatus;
import com.google.protobuf.util.Timestamps;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Dictionary;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Machine Command Handler Implementation
 *
 * This class implements the ICommandHandler interface.
 * This class is designed to handle Machine commands.
 *
 *
 */
@Component(
        name = MachineCommandHandler.SERVICE_PID,
        designate = MachineCommandHandler.MachineHandlerConfiguration.class,
        provide = { ICommandHandler.class, ICloudClient.class },
        properties = { "handler="+MachineCommandHandler.SERVICE_PID },
        configurationPolicy = ConfigurationPolicy.require)
public class MachineCommandHandler implements ICommandHandler, ICloudClient {
    // Used as the component name, as the "handler" service property and as the prefix of both
    // configuration keys; activate also binds the configuration with this PID to this bundle's
    // location.
    public static final String SERVICE_PID = "com.ge.dspmicro.device.commandhandler.machinecomm";
    // Factory PID put into the LDAP filter that lists every HTTP tunnel configuration the enable
    // and disable commands touch.
    public static final String HTTP_TUNNEL_SERVICE_PID = "com.ge.dspmicro.httptunnel.client";
    // Property the tunnel commands overwrite with a Boolean; the comparison uses equals against a
    // Boolean, so an absent value or a value of another type counts as different and gets
    // rewritten.
    public static final String HTTP_TUNNEL_ACTIVE_STATE_PROPERTY = "com.ge.dspmicro.httptunnel.client.start.state.active";
    // Read only to name the tunnel in the per-configuration debug and detail messages.
    public static final String HTTP_TUNNEL_NAME_PROPERTY = "com.ge.dspmicro.httptunnel.client.tunnel.name";

    // Configuration key of the uploadFolders attribute in MachineHandlerConfiguration.
    public static final String KEY_FOLDERS = SERVICE_PID + ".folders";
    // Configuration key of the extraUploadUrl attribute; it is also the property named in the
    // ConfigurationException raised for a malformed URL.
    public static final String KEY_ADDITIONAL_UPLOAD_URL = SERVICE_PID + ".additional.upload.url";


    // Resolved once at class load: the predix.data.dir system property if set, else user.dir. Zip
    // paths, the temp folder and the status directory are all built from it.
    public static final String DATA_ROOT_FOLDER = System.getProperty("predix.data.dir") == null ? System.getProperty("user.dir") : System.getProperty("predix.data.dir");
    // Relative to DATA_ROOT_FOLDER; configs.zip is built here, and a configured folder equal to
    // this exact string is skipped when zipping, so the archive being written is not read into
    // itself.
    public static final String TEMP_FOLDER = "appdata" + File.separator + "temp";
    // Used both as the file name of the temporary archive and as the name passed to each upload
    // client.
    public static final String CONFIGS_ZIP_FILE_NAME = "configs.zip";

    // Logs folder under the data root, kept with a trailing separator so a file name can be
    // appended directly.
    public static final String MACHINE_LOG_FILE_PATH = DATA_ROOT_FOLDER + File.separator + "logs" + File.separator;
    // Each file here is named command_<id>_<millis> and holds one serialized CommandStatus,
    // written just before the framework is stopped or updated and replayed by searchForStatusFiles
    // on the next activation.
    public static final String COMMAND_STATUS_FILE_PATH = DATA_ROOT_FOLDER + File.separator + "appdata" + File.separator + "statusdir";

    /* Cloud Gateway Polling Interval */
    public static final String CLOUD_GATEWAY_SERVICE_PID = "com.ge.dspmicro.cloud.gateway";
    // Key inside the cloud gateway's configuration that SET_POLLING rewrites through
    // updatePollingInterval.
    public static final String KEY_CLOUD_GATEWAY_POLLING_TIME = CLOUD_GATEWAY_SERVICE_PID + ".pollingInterval";

    static Logger _logger = LoggerFactory.getLogger(MachineCommandHandler.class);
    // Every log line and status text is looked up here by key, with the listed values filled in as
    // arguments.
    protected static MachineCommandHandlerResources _resources =  MachineCommandHandlerResources.getInstance();

    // Mandatory reference used to read and update the cloud gateway configuration and the tunnel
    // factory configurations.
    private ConfigurationAdmin configAdmin;

    // Saved in activate; restartMachine and stopSystemBundle take the system bundle (id 0) from
    // its bundle context, so neither works before activation.
    private ComponentContext componentCtx;

    // Folder names relative to DATA_ROOT_FOLDER; loadDictionary always sets a list, empty when
    // none are configured, and getFolders hands out copies.
    private List<String> folders;
    // Null when the configured value is absent or blank; initCloudClient builds
    // extraUploadCloudClient only when it is set.
    private URL extraUploadUrl;
    // Built from predixCloudHttpClientFactory and the identity service's upload URL;
    // resetCloudClient may refresh its URL, drop it or rebuild it before use.
    private CloudConfigManagementClient predixCloudClient;
    // Built from httpClientFactory and extraUploadUrl; its HTTP client goes back to that factory
    // when it is rebuilt or when the factory unbinds.
    private CloudConfigManagementClient extraUploadCloudClient;
    private IPredixCloudHttpClientFactory predixCloudHttpClientFactory;
    private IHttpClientFactory httpClientFactory;
    private IClientIdentity cloudIdentityService;
    // Typed view of the component properties, created in loadDictionary.
    private MachineHandlerConfiguration config;

    // Fetched lazily from the identity service in pushConfigFolders and kept once it is non-null,
    // so later identity changes do not replace it.
    private String deviceId;
    // Optional; when bound, UPLOADCONFIG hands the folder list to it instead of pushing the
    // archive directly.
    private IConfigurationsReadyCallback configReadyCallback;
    private ISecurityUtils securityUtils;

    private ITechconsole techconsole;
    // Taken from the PREDIX_MACHINE_DOCKER_ENABLED environment variable (anything other than
    // "true", ignoring case, gives false); when true, the watchdog checks in the console and
    // restart commands are skipped.
    private boolean isDockerEnabled;

    private ICloudGateway cloudGateway;

    // Plug-in handlers keyed by command type, one per type with the latest registration winning; a
    // ConcurrentHashMap lets bind and unbind callbacks change it while processCommand reads it.
    private Map<MachineCommandType, IMachineComm> commands = new ConcurrentHashMap<MachineCommandType, IMachineComm>();


    @Activate
    public void activate(ComponentContext ctx) throws ConfigurationException {
        // Order matters: parse the configuration (a bad URL throws and fails activation), then
        // build clients that need extraUploadUrl, then replay saved statuses through the cloud
        // gateway, a mandatory reference already bound by now.
        securityUtils.bindConfigurationToBundle(SERVICE_PID, ctx.getBundleContext().getBundle().getLocation());
        componentCtx = ctx;

        // check whether Docker is enabled or not
        isDockerEnabled = Boolean.parseBoolean(System.getenv("PREDIX_MACHINE_DOCKER_ENABLED"));

        Dictionary<?, ?> props = ctx.getProperties();
        loadDictionary(props);
        // Must follow loadDictionary, because the additional upload client is built only when
        // extraUploadUrl has been parsed.
        initCloudClient();

        // Submits statuses left by a stop or framework update in the previous run before any new
        // command arrives.
        searchForStatusFiles();

        if (_logger.isDebugEnabled()) {
            _logger.debug(ctx.getBundleContext().getBundle().getSymbolicName() + " Service Started");
        }
    }

    /**
     * Submits the command statuses stored on disk before a framework stop or restart, then deletes their files.
     */
    private void searchForStatusFiles() {
        // On a first run the directory does not exist yet and nothing happens; it is created
        // lazily by the commands that write status files.
        File cmdStatusDir = new File(COMMAND_STATUS_FILE_PATH);

        if(cmdStatusDir != null && cmdStatusDir.exists()) {
            // listFiles returns null if the path is not a directory or cannot be read, which the
            // next check treats the same as an empty directory.
            File[] cmdStatusFiles = cmdStatusDir.listFiles();

            if(cmdStatusFiles != null && cmdStatusFiles.length > 0) {
                for(File cmdStatusFile: cmdStatusFiles) {
                    try {
                        // Each file is handled on its own: the file is deleted only after
                        // submitStatus returns, so a file that fails to read, parse or submit
                        // stays on disk and is tried again on the next activation.
                        byte[] fileContent = Files.readAllBytes(cmdStatusFile.toPath());
                        cloudGateway.submitStatus(CommandStatus.parseFrom(fileContent));
                        cmdStatusFile.delete();
                    } catch(Exception e) {
                        _logger.error(_resources.getString("MachineCommandHandler.error-reading-file",e.getMessage()));
                    }
                }
            }
        }
    }

    // Configurable wraps the raw dictionary in the annotated interface, so absent keys fall back
    // to the defaults declared in MachineHandlerConfiguration.
    private void loadDictionary(Dictionary<?, ?> props) throws ConfigurationException {
        config = Configurable.createConfigurable(MachineHandlerConfiguration.class, props);

        String[] folderNames = config.uploadFolders();
        // A null array becomes an empty list, so getFolders and pushConfigFolders never copy a
        // null.
        if( folderNames != null) {
            folders = Arrays.asList(folderNames);
        }
        else {
            folders = Arrays.asList(new String[0]);
        }

        try {
            String extraUploadUrlStr = config.extraUploadUrl();
            // Cleared first, so an absent or blank value (the default is "") leaves the field null
            // rather than a previous URL.
            this.extraUploadUrl = null;
            if (extraUploadUrlStr != null && !extraUploadUrlStr.trim().isEmpty()) {
                // The value is trimmed before parsing, so leading or trailing spaces around an
                // otherwise valid URL are accepted.
                this.extraUploadUrl = new URL(extraUploadUrlStr.trim());
            }
        }
        catch (Exception e) {
            // Any parse failure becomes a ConfigurationException naming the URL key, which
            // propagates out of activate and stops the component from activating.
            throw new ConfigurationException(KEY_ADDITIONAL_UPLOAD_URL,
                    _resources.getString("MachineCommandHandler.malformed_url"));
        }
    }

    @Deactivate
    public void deactivate(ComponentContext ctx) {
        // Only logs; the upload clients are released in the unset callbacks of their factories,
        // not here.
        if (_logger.isDebugEnabled()) {
            _logger.debug(ctx.getBundleContext().getBundle().getSymbolicName() + " Service Stopped");
        }
    }

    // Handles SET_POLLING: validates the polling parameter, then rewrites the cloud gateway's
    // polling key and submits SUCCESS or FAILURE, so exactly one status is submitted on every
    // path.
    private void setPolling(final EdgeCommand edgeCommand, final StringBuffer statusDetailedMessage) {
        final long startTime = System.currentTimeMillis();
        // When the parameter is missing, the localized "not.found" text is used instead, which
        // then fails to parse and yields FAILURE.
        String pollingValueStr = edgeCommand.getParamsOrDefault(MachineCommandType.KEY_POLLING_TIME, _resources.getString("not.found"));
        statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(),_resources.getString("MachineCommandHandler.setting-polling", pollingValueStr)));

        int pollingValue;
        try {
            // Examples: "30" gives 30 and continues; "0" is accepted; "-5" parses but is rejected
            // below; "abc" throws NumberFormatException; all rejects end in the same FAILURE
            // status.
            pollingValue = Integer.parseInt(pollingValueStr);
            if(pollingValue < 0) {
              // Thrown only to reach the shared catch block, so negatives are reported like
              // unparseable values.
              throw new IllegalArgumentException();
            }
        } catch(Exception ee) {
            String errMsg = _resources.getString("MachineCommandHandler.bad.polling.value", pollingValueStr);
            _logger.error(errMsg);
            statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(),errMsg));
            cloudGateway.submitStatus(createCommandStatus(edgeCommand.getId(), TaskStatus.FAILURE, errMsg, statusDetailedMessage, startTime, System.currentTimeMillis()));
            return;
        }

        final String commandId = edgeCommand.getId();
        final ICloudGateway cGateway = cloudGateway;

        // Runs the configuration update with this bundle's own permissions, independent of
        // whatever code is on the calling stack.
        AccessController.doPrivileged(new PrivilegedAction<Void>() {
            public Void run() {
                try {
                    statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), _resources.getString("MachineCommandHandler.update-polling-cloud-gateway",pollingValue)));
                    // Returns the previous value so the success message can show old and new
                    // values, e.g. changing 60 to 30.
                    String origPropValue = updatePollingInterval(CLOUD_GATEWAY_SERVICE_PID,KEY_CLOUD_GATEWAY_POLLING_TIME,pollingValue);

                    String msg = _resources.getString("MachineCommandHandler.polling.success", origPropValue, pollingValue);
                    if (_logger.isDebugEnabled()) {
                        _logger.debug(msg);
                    }
                    statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(),msg));
                    cGateway.submitStatus(createCommandStatus(commandId, TaskStatus.SUCCESS, msg, statusDetailedMessage, startTime, System.currentTimeMillis()));

                } catch(Throwable ex) {
                    String errMsg =_resources.getString("MachineCommandHandler.polling.error", ex.getMessage());
                    _logger.error(errMsg,ex);
                    statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(),errMsg));
                    cGateway.submitStatus(createCommandStatus(commandId, TaskStatus.FAILURE, errMsg, statusDetailedMessage, startTime, System.currentTimeMillis()));
                }
                return null;
            }
        });
    }

    // Reads the target configuration, clones its properties through securityUtils, and writes back
    // only when the string forms differ. Example: stored 60 and requested 60 returns "60" with no
    // update; stored 60 and requested 30 stores Integer 30, calls update and returns "60".
    protected String updatePollingInterval(String servicePid, String propKey, int pollingValue) throws IOException {
        Configuration configuration = configAdmin.getConfiguration(servicePid);
        Dictionary<String, Object> props = securityUtils.cloneConfigurationsProperties(configuration.getProperties());


        // Throws NullPointerException when the key is absent, because toString is called on the
        // looked-up value.
        String origPropValue = props.get(propKey).toString();
        if(!origPropValue.equals(String.valueOf(pollingValue))) {
            // The new value is stored as an Integer whatever type the old value had.
            props.put(propKey,pollingValue);
            configuration.update(props);
        }

        return origPropValue;
    }
    /**
     * Turns on HTTPTunnel configs that have 'active' property set to false.
     * @param edgeCommand
     * @param statusDetailedMessage
     */
    private void enableHttpTunnel(EdgeCommand edgeCommand, StringBuffer statusDetailedMessage) {
        // Delegates with true; the shared method both updates the configurations and submits the
        // status.
        setHttpTunnelActiveState(true,edgeCommand,statusDetailedMessage);
    }
    /**
     * Turns off HTTPTunnel configs that have 'active' property set to true.
     * @param edgeCommand
     * @param statusDetailedMessage
     */
    private void disableHttpTunnel(EdgeCommand edgeCommand, StringBuffer statusDetailedMessage) {
        // Delegates with false; tunnels already inactive are reported as unchanged, not as errors.
        setHttpTunnelActiveState(false,edgeCommand,statusDetailedMessage);
    }

    // Sets the active flag on every tunnel factory configuration, touching only those whose value
    // differs, then submits one status for the whole command.
    private void setHttpTunnelActiveState(boolean active, EdgeCommand edgeCommand, StringBuffer statusDetailedMessage) {
    	final long startTime = System.currentTimeMillis();

    	statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(),_resources.getString("MachineCommandHandler.setting-httptunnel",active)));


    	// Fields are copied into final locals so the anonymous PrivilegedAction can use them.
    	final ConfigurationAdmin configurationAdmin = configAdmin;
        final Boolean setActive = active;
        final ISecurityUtils fsecurityUtils = securityUtils;
        final String commandId = edgeCommand.getId();
        final ICloudGateway cGateway = cloudGateway;

        AccessController.doPrivileged(new PrivilegedAction<Void>() {
            public Void run() {
                try {
                    /* Enable/Disable HTTP Tunnel configs with the current state of the ENABLE/DISABLE HTTPTunnel command */
                    String filter = "(service.factoryPid="+HTTP_TUNNEL_SERVICE_PID+")";
                    // Matches every configuration created from the tunnel factory PID.
                    Configuration[] configurations = configurationAdmin.listConfigurations(filter);
                    // Configuration Admin returns null, not an empty array, when nothing matches,
                    // so having no tunnels at all is reported as FAILURE.
                    if (null == configurations) {
                        String errMsg = _resources.getString("MachineCommandHandler.no.tunnel.config",setActive);
                        if (_logger.isDebugEnabled()) {
                            _logger.debug(errMsg);
                        }
                        statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), errMsg));
                        cGateway.submitStatus(createCommandStatus(commandId, TaskStatus.FAILURE, errMsg, statusDetailedMessage, startTime, System.currentTimeMillis()));
                        return null;
                    }

                    for (Configuration cfg : configurations) {
                        // Properties are cloned before editing; a configuration whose clone is
                        // null is skipped silently and adds no detail line.
                        Dictionary<String, Object> props = fsecurityUtils.cloneConfigurationsProperties(cfg.getProperties());

                        if( props != null ) {
	                            Object activeState = props.get(HTTP_TUNNEL_ACTIVE_STATE_PROPERTY);
	                            // Boolean.equals is false for an absent property, so a tunnel
	                            // configuration lacking the flag receives it.
	                            if (!setActive.equals(activeState)) { // update only if different
	                                props.put(HTTP_TUNNEL_ACTIVE_STATE_PROPERTY, setActive);
	                                // Each configuration is updated separately; an IOException
	                                // here leaves earlier ones already updated and later ones
	                                // untouched, and jumps to the FAILURE handler.
	                                cfg.update(props);
	                                String dbgMsg = _resources.getString("MachineCommandHandler.updated.tunnel.config",props.get(HTTP_TUNNEL_NAME_PROPERTY),setActive);
	                                if (_logger.isDebugEnabled()) {
	                                    _logger.debug(dbgMsg);
	                                }
	                                statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), dbgMsg));
	                            }
	                            else {
	                                String dbgMsg = _resources.getString("MachineCommandHandler.no-update.tunnel.config",props.get(HTTP_TUNNEL_NAME_PROPERTY),setActive);
	                                if (_logger.isDebugEnabled()) {
	                                    _logger.debug(dbgMsg);
	                                }
	                                statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), dbgMsg));
	                            }
                        }
                    }

                    // Reported as SUCCESS even when every tunnel already had the requested state.
                    String dbgMsg = _resources.getString("MachineCommandHandler.httptunnel.active-state.update-success",setActive);
                    if (_logger.isDebugEnabled()) {
                        _logger.debug(dbgMsg);
                    }
                    statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), dbgMsg));
                    cGateway.submitStatus(createCommandStatus(commandId, TaskStatus.SUCCESS, dbgMsg, statusDetailedMessage, startTime, System.currentTimeMillis()));
                } catch (IOException e) {
                    String errMsg = _resources.getString("MachineCommandHandler.error.tunnel.config",setActive, e.getMessage());
                    _logger.error(errMsg);
                    statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), errMsg));
                    cGateway.submitStatus(createCommandStatus(commandId, TaskStatus.FAILURE, errMsg, statusDetailedMessage, startTime, System.currentTimeMillis()));
                } catch (InvalidSyntaxException e) {
                    String errMsg = _resources.getString("MachineCommandHandler.error.tunnel.config",setActive, e.getMessage());
                    _logger.error(errMsg);
                    statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), errMsg));
                    cGateway.submitStatus(createCommandStatus(commandId, TaskStatus.FAILURE, errMsg, statusDetailedMessage, startTime, System.currentTimeMillis()));
                }
                return null;
            }
        });
    }

    /**
     * Enable the console.
     *
     * @param edgeCommand
     */
    private void enableConsole(final EdgeCommand edgeCommand, final StringBuffer statusDetailedMessage) {
        // Handles ENABLE_WEB: no-op SUCCESS if the console is already enabled; otherwise the
        // change takes effect by stopping the framework, after a SUCCESS status has been saved to
        // disk for replay.
        final long startTime = System.currentTimeMillis();
        statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(),_resources.getString("MachineCommandHandler.enabling-web")));

        // Already enabled: reports SUCCESS at once and does not stop the framework.
        if(techconsole.isConsoleEnabled()) {
            String dbgMsg = _resources.getString("MachineCommandHandler.console.already.enabled");
            if (_logger.isDebugEnabled()) {
                _logger.debug(dbgMsg);
            }
            statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), dbgMsg));
            cloudGateway.submitStatus(createCommandStatus(edgeCommand.getId(), TaskStatus.SUCCESS, dbgMsg, statusDetailedMessage, startTime, System.currentTimeMillis()));
            return;
        }

        // Enabling ends with a framework stop, so without an active watchdog, outside Docker, the
        // command fails before anything changes.
        if(!techconsole.isWatchdogActive()) {
            // If watchdog is not running, we return an error to user
            if (!isDockerEnabled) {
                // in Docker use case we can ignore this rule
                String errMsg = _resources.getString("MachineCommandHandler.watchdog.not_running");
                _logger.error(errMsg);
                statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), errMsg));
                cloudGateway.submitStatus(createCommandStatus(edgeCommand.getId(), TaskStatus.FAILURE, errMsg, statusDetailedMessage, startTime, System.currentTimeMillis()));
                return;
            }
        }

        final ITechconsole tech = techconsole;
        final String commandId = edgeCommand.getId();
        final ICloudGateway cGateway = cloudGateway;

        AccessController.doPrivileged(new PrivilegedAction<Void>() {
            public Void run() {
                // The console state is changed before the status file is written, so a later write
                // failure reports FAILURE with this change already made.
                tech.enableConsole(false);
                // File name example: command id 42 at 1000 ms gives command_42_1000; the timestamp
                // keeps repeated commands with the same id from overwriting each other.
                File statusFile = new File(COMMAND_STATUS_FILE_PATH + File.separator + "command_" +
                        commandId + "_" + System.currentTimeMillis());
                // Creates the status directory on first use.
                statusFile.getParentFile().mkdirs();

                // A copy is used so the success line goes only into the saved status, while
                // failure paths keep appending to the original buffer.
                StringBuffer successStatusMessage = new StringBuffer(statusDetailedMessage.toString());
                String msg = _resources.getString("MachineCommandHandler.enable-web-console.success");
                successStatusMessage.append(statusDetailsMsg(this.getClass().toString(), msg));
                // The status is recorded as SUCCESS with its end time taken now, before the
                // framework stops, because nothing runs here afterwards to record it.
                byte[] data = createCommandStatus(commandId, TaskStatus.SUCCESS,
                        msg, successStatusMessage, startTime, System.currentTimeMillis()).toByteArray();

                try {
                    // If the write fails, the framework is not stopped and FAILURE is submitted at
                    // once.
                    Files.write(statusFile.toPath(), data);
                } catch (IOException e) {
                    String errMsg = _resources.getString("MachineCommandHandler.enable-webconsole.file_write_error", e.getMessage());
                    statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), errMsg));
                    _logger.error(errMsg);
                    cGateway.submitStatus(createCommandStatus(commandId,
                            TaskStatus.FAILURE, errMsg, statusDetailedMessage, startTime, System.currentTimeMillis()));
                    return null;
                }

                /**
                 * Now stop the framework
                 */
                stopSystemBundle(statusDetailedMessage, startTime, commandId, statusFile);

                return null;
            }
        });
    }

    /**
     * Disable the console.
     *
     * @param edgeCommand
     */
    private void disableConsole(final EdgeCommand edgeCommand, final StringBuffer statusDetailedMessage) {
        // Handles DISABLE_WEB, mirroring enableConsole: no-op SUCCESS if already disabled,
        // watchdog check outside Docker, then save SUCCESS and stop the framework.
        final long startTime = System.currentTimeMillis();
        statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(),_resources.getString("MachineCommandHandler.disabling-web")));

        // Already disabled: reports SUCCESS without stopping the framework.
        if(!techconsole.isConsoleEnabled()) {
            String dbgMsg = _resources.getString("MachineCommandHandler.console.already.disabled");
            if (_logger.isDebugEnabled()) {
                _logger.debug(dbgMsg);
            }
            statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), dbgMsg));
            cloudGateway.submitStatus(createCommandStatus(edgeCommand.getId(), TaskStatus.SUCCESS, dbgMsg, statusDetailedMessage, startTime, System.currentTimeMillis()));
            return;
        }

        // Same guard as enabling: no framework stop without a watchdog unless Docker is enabled.
        if(!techconsole.isWatchdogActive()) {
            // If watchdog is not running, we return an error to user
            if (!isDockerEnabled) {
                // in Docker use case we can ignore this rule
                String errMsg = _resources.getString("MachineCommandHandler.watchdog.not_running");
                _logger.error(errMsg);
                statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), errMsg));
                cloudGateway.submitStatus(createCommandStatus(edgeCommand.getId(), TaskStatus.FAILURE, errMsg, statusDetailedMessage, startTime, System.currentTimeMillis()));
                return;
            }
        }

        final ITechconsole tech = techconsole;
        final String commandId = edgeCommand.getId();
        final ICloudGateway cGateway = cloudGateway;

        AccessController.doPrivileged(new PrivilegedAction<Void>() {
            public Void run() {
                // The console is disabled before the status file is written, so a write failure
                // leaves it disabled but reports FAILURE.
                tech.disableConsole(false);
                File statusFile = new File(COMMAND_STATUS_FILE_PATH + File.separator + "command_" +
                        commandId + "_" + System.currentTimeMillis());
                statusFile.getParentFile().mkdirs();

                // Copy of the buffer so only the saved status carries the success line.
                StringBuffer successStatusMessage = new StringBuffer(statusDetailedMessage.toString());
                String msg = _resources.getString("MachineCommandHandler.disable-web-console.success");
                successStatusMessage.append(statusDetailsMsg(this.getClass().toString(), msg));
                byte[] data = createCommandStatus(commandId, TaskStatus.SUCCESS,
                        msg, successStatusMessage, startTime, System.currentTimeMillis()).toByteArray();

                try {
                    // Writing the status file must succeed before the framework is stopped;
                    // otherwise FAILURE is submitted and the method returns.
                    Files.write(statusFile.toPath(), data);
                } catch (IOException e) {
                    String errMsg = _resources.getString("MachineCommandHandler.disable-webconsole.file_write_error", e.getMessage());
                    statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), errMsg));
                    _logger.error(errMsg);
                    cGateway.submitStatus(createCommandStatus(commandId,
                            TaskStatus.FAILURE, errMsg, statusDetailedMessage, startTime, System.currentTimeMillis()));
                    return null;
                }

                /**
                 * Now stop the framework
                 */
                stopSystemBundle(statusDetailedMessage, startTime, commandId, statusFile);

                return null;
            }
        });
    }


    /**
     * Restart the machine.
     *
     * @param edgeCommand
     */
    protected void restartMachine(final EdgeCommand edgeCommand, final  StringBuffer statusDetailedMessage) {
        // Handles REFRESH by updating the system bundle, which makes the OSGi framework stop and
        // start again; unlike RESTART there is no watchdog check.
        final long startTime = System.currentTimeMillis();
        statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(),_resources.getString("MachineCommandHandler.refresh-start")));

        BundleContext bundleContext = componentCtx.getBundleContext();
        // Bundle id 0 is always the OSGi system bundle, that is, the framework itself.
        final Bundle systemBundle = bundleContext.getBundle(0);

        final String commandId = edgeCommand.getId();
        final ICloudGateway cGateway = cloudGateway;



        _logger.info(_resources.getString("MachineCommandHandler.update"));
        statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(),_resources.getString("MachineCommandHandler.update")));

        AccessController.doPrivileged(new PrivilegedAction<Void>() {
            public Void run() {
		        // Saved before the update for the same reason as in the stop paths: the SUCCESS
		        // status is submitted by the next activation.
		        File statusFile = new File(COMMAND_STATUS_FILE_PATH + File.separator + "command_" +
		                commandId + "_" + System.currentTimeMillis());
		        statusFile.getParentFile().mkdirs();

		        // Copy of the buffer so the success line lives only in the saved status.
		        StringBuffer successStatusMessage = new StringBuffer(statusDetailedMessage.toString());
		        String msg = _resources.getString("MachineCommandHandler.refreshing.success");
		        successStatusMessage.append(statusDetailsMsg(this.getClass().toString(), msg));
		        byte[] data = createCommandStatus(commandId, TaskStatus.SUCCESS,
		                msg, successStatusMessage, startTime, System.currentTimeMillis()).toByteArray();

		        try {
		            // A write failure aborts before the framework is touched and reports FAILURE
		            // right away.
		            Files.write(statusFile.toPath(), data);
		        } catch (IOException e) {
		            String errMsg = _resources.getString("MachineCommandHandler.refreshing.file_write_error", e.getMessage());
		            statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), errMsg));
		            _logger.error(errMsg);
		            cGateway.submitStatus(createCommandStatus(commandId,
		                    TaskStatus.FAILURE, errMsg, statusDetailedMessage, startTime, System.currentTimeMillis()));
		            return null;
		        }

		        /**
		         * Now restart the framework
		         */
		        _logger.info(_resources.getString("MachineCommandHandler.shutting_down"));

		        try {
		            // Framework.update returns to the caller and performs the stop and restart on
		            // another thread.
		            systemBundle.update();
		        }
		        catch (BundleException be) {
		            // On failure the pre-written SUCCESS file is deleted after FAILURE is
		            // submitted, so the next activation does not report success as well.
		            String errMsg = _resources.getString("MachineCommandHandler.error_refreshing", be.getMessage());
		            statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), errMsg));
		            _logger.error(errMsg);
		            cGateway.submitStatus(createCommandStatus(commandId, TaskStatus.FAILURE, errMsg,
		                    statusDetailedMessage, startTime, System.currentTimeMillis()));
		            if (statusFile != null && statusFile.exists()) {
		            	statusFile.delete();
		            }
		        }
        return null;}});
    }

    /**
     * Push configurations over to the configured additional upload url or predix cloud client.
     * Pushes to both if set.
     *
     * @param edgeCommand
     */
    private void uploadConfigurations(final EdgeCommand edgeCommand, final StringBuffer statusDetailedMessage) {
        // Handles UPLOADCONFIG: checks that folders and at least one upload client exist, then
        // either pushes synchronously or hands off to the ready callback.
        final long startTime = System.currentTimeMillis();
        statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(),_resources.getString("MachineCommandHandler.config.upload.start")));

        // Only the configured folders are checked here; pushConfigFolders later always adds
        // configuration/install as well.
        if (null == getFolders() || getFolders().isEmpty()) {
            String errMsg = _resources.getString("MachineCommandHandler.config.push.no.config.folders.error");
            _logger.error(errMsg);
            statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), errMsg));
            cloudGateway.submitStatus(createCommandStatus(edgeCommand.getId(), TaskStatus.FAILURE, errMsg, statusDetailedMessage, startTime, System.currentTimeMillis()));
            return;
        }

        // getPredixCloudServiceUrl runs resetCloudClient, so this check may also build, refresh or
        // drop the Predix client as a side effect.
        if( getPredixCloudServiceUrl() == null && getExtraUploadServiceUrl() == null) {
            String errMsg = _resources.getString("MachineCommandHandler.config.upload.client.missing.error");
            _logger.error(errMsg);
            statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), errMsg));
            cloudGateway.submitStatus(createCommandStatus(edgeCommand.getId(), TaskStatus.FAILURE, errMsg, statusDetailedMessage, startTime, System.currentTimeMillis()));
            return;
        }

        final String commandId = edgeCommand.getId();
        final ICloudGateway cGateway = cloudGateway;

        AccessController.doPrivileged(new PrivilegedAction<Void>() {
            public Void run() {
                try {
                    // Without a callback the push happens here and SUCCESS means both available
                    // uploads finished.
                    if( getConfigReadyCallback() == null) {
                        pushConfigFolders();
                        String dbgMsg = _resources.getString("MachineCommandHandler.config-upload.success");
                        if (_logger.isDebugEnabled()) {
                            _logger.debug(dbgMsg);
                        }
                        statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), dbgMsg));
                        cGateway.submitStatus(createCommandStatus(commandId, TaskStatus.SUCCESS, dbgMsg, statusDetailedMessage, startTime, System.currentTimeMillis()));
                    }
                    else {
                        IConfigurationsReadyCallback callback = getConfigReadyCallback();
                        // The callback receives a copy of the folder names as an array.
                        callback.configurationsReady(getFolders().toArray(new String[0]) );
                        String msg = _resources.getString("MachineCommandHandler.config.push.inprogress");
                        _logger.info(msg);
                        statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), msg));
                        // DELIVERED rather than SUCCESS, as the push has only been handed to the
                        // callback.
                        cGateway.submitStatus(createCommandStatus(commandId, TaskStatus.DELIVERED, msg, statusDetailedMessage, startTime, System.currentTimeMillis()));
                    }
                } catch (Exception ex) {
                    String errMsg = _resources.getString("MachineCommandHandler.config.push.unexpected.error",ex.getMessage());
                    _logger.error(errMsg);
                    statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), errMsg));
                    cGateway.submitStatus(createCommandStatus(commandId, TaskStatus.FAILURE, errMsg, statusDetailedMessage, startTime, System.currentTimeMillis()));
                }
                return null;
            }
        });
    }

    /**
     * Restart the machine by stopping the framework.
     *
     * @param edgeCommand
     */
    protected void stopMachine(final EdgeCommand edgeCommand, final StringBuffer statusDetailedMessage) {
        // Handles RESTART by stopping the framework rather than updating it; outside Docker it
        // refuses when the watchdog is not active.
        final long startTime = System.currentTimeMillis();
        statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(),_resources.getString("MachineCommandHandler.restart-start")));

        // Checked before anything is written or stopped, so a refusal has no side effects beyond
        // the FAILURE status.
        if (!techconsole.isWatchdogActive()) {
            // If watchdog is not running, we return an error to user unless it is Docker use case
            if (!isDockerEnabled) {
                String errMsg = _resources.getString("MachineCommandHandler.watchdog.not_running");
                _logger.error(errMsg);
                statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), errMsg));
                cloudGateway.submitStatus(createCommandStatus(edgeCommand.getId(), TaskStatus.FAILURE, errMsg, statusDetailedMessage, startTime, System.currentTimeMillis()));
                return;
            }
        }

        final String commandId = edgeCommand.getId();
        final ICloudGateway cGateway = cloudGateway;

        String infoMsg = _resources.getString("MachineCommandHandler.stop");
        _logger.info(infoMsg);
        statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), infoMsg));
        // We have to do some security permission shenanigans here.
        AccessController.doPrivileged(new PrivilegedAction<Void>() {
            public Void run() {
                // We're going to write a status file to disk.  The calling thread will be placing a restart command for a new command.
                // If anything goes wrong during the restart process, we won't lose the original command and then send the status from the original
                // command.  The new file should be deleted by the thread that restarts after it's done.
                File statusFile = new File(COMMAND_STATUS_FILE_PATH + File.separator + "command_" +
                        commandId + "_" + System.currentTimeMillis());
                // Creates the status directory if this is the first saved status.
                statusFile.getParentFile().mkdirs();

                // Only this copy receives the success line and goes to disk; error paths append to
                // the caller's buffer.
                StringBuffer successStatusMessage = new StringBuffer(statusDetailedMessage.toString());
                String msg = _resources.getString("MachineCommandHandler.restarting.success");
                successStatusMessage.append(statusDetailsMsg(this.getClass().toString(), msg));
                byte[] data = createCommandStatus(commandId, TaskStatus.SUCCESS,
                        msg, successStatusMessage, startTime, System.currentTimeMillis()).toByteArray();

                try {
                    // The SUCCESS status must be on disk before the stop, since it is submitted by
                    // the next activation.
                    Files.write(statusFile.toPath(), data);
                } catch (IOException e) {
                    String errMsg = _resources.getString("MachineCommandHandler.restarting.file_write_error", e.getMessage());
                    statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), errMsg));
                    _logger.error(errMsg);
                    cGateway.submitStatus(createCommandStatus(commandId,
                            TaskStatus.FAILURE, errMsg, statusDetailedMessage, startTime, System.currentTimeMillis()));
                    return null;
                }

                /**
                 * Now stop the framework
                 */
                stopSystemBundle(statusDetailedMessage, startTime, commandId, statusFile);

                return null;
            }
        });
    }

    // Stops the framework through the system bundle; on BundleException it submits FAILURE and
    // deletes the pre-written status file so that no SUCCESS is replayed later.
    protected void stopSystemBundle(StringBuffer statusDetailedMessage, long startTime, String commandId, File statusFile) {
        BundleContext bundleContext = componentCtx.getBundleContext();
        Bundle systemBundle = bundleContext.getBundle(0);
        _logger.info(_resources.getString("MachineCommandHandler.shutting_down"));
        try {
            // Framework.stop returns to the caller and shuts the framework down on another thread.
            systemBundle.stop();
        }
        catch (BundleException be) {
            String errMsg = _resources.getString("MachineCommandHandler.error_stopping", be.getMessage());
            _logger.error(errMsg);
            statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(), errMsg));
            cloudGateway.submitStatus(createCommandStatus(commandId, TaskStatus.FAILURE, errMsg, statusDetailedMessage, startTime, System.currentTimeMillis()));
            // Guarded so a missing or null file does not matter.
            if(statusFile != null && statusFile.exists()) {
            	statusFile.delete();
            }
        }
    }

    @Override
    public String getKey() {
        // Identifies this handler by the machine handler type, the same value processCommand
        // requires of incoming commands.
        return MachineCommandType.MACHINE_HANDLER_TYPE;
    }

    /*
     * (Re)creates the Predix cloud upload client and the additional upload client
     * when their HTTP client factories and upload URLs are available.
     */
    private void initCloudClient() {
        // Each client is rebuilt only when its prerequisites are present, and any existing
        // client's HTTP client is first returned to its factory; a ConfigurationException in the
        // Predix part skips building the additional client too, since both share this try.
        try {
            // Needs the Predix factory, the identity service and an upload URL; otherwise the
            // current Predix client is left as it is.
            if (predixCloudHttpClientFactory != null && cloudIdentityService != null && cloudIdentityService.getCloudUploadURL() != null) {
                if( predixCloudClient != null) {
                    // close the client before we rebuild it
                    predixCloudHttpClientFactory.deleteHttpClient(predixCloudClient.getHttpClient());
                    predixCloudClient = null;
                }
                predixCloudClient = new CloudConfigManagementClient(predixCloudHttpClientFactory.createPredixCloudHttpClient(), cloudIdentityService.getCloudUploadURL(), true);
                if (_logger.isDebugEnabled() ) {
                    _logger.debug(_resources.getString("MachineCommandHandler.predix-upload-url.set"));
                }
            }
            // The additional client needs only its factory and a configured URL; enrollment is not
            // checked.
            if (httpClientFactory != null && extraUploadUrl != null) {
                if( extraUploadCloudClient != null) {
                    // close the client before we rebuild it
                    httpClientFactory.deleteHttpClient(extraUploadCloudClient.getHttpClient());
                    extraUploadCloudClient = null;
                }
                // A fresh HTTP client is created for every rebuild and owned by the new client
                // until it is deleted through this factory.
                IHttpClient httpClient = httpClientFactory.createHttpClient();
                extraUploadCloudClient = new CloudConfigManagementClient(httpClient, extraUploadUrl, false );
                if (_logger.isDebugEnabled() ) {
                    _logger.debug(_resources.getString("MachineCommandHandler.additional-upload-url.set"));
                }

            }
        }
        catch(ConfigurationException e) {
            _logger.error(_resources.getString("MachineCommandHandler.config.predix.cloud.http.client.create.error", e.getMessage()),e);
        }
    }

    public List<String> getFolders() {
        // Returns a copy, so callers can change the list without changing the configured folders.
        return new ArrayList<>(folders);
    }

    @Override
    public void pushConfigFolders() throws ConfigsPushException {
        Path zipConfigs = null;
        try {
            // The device id is looked up only until it is found once.
            if( deviceId == null && cloudIdentityService != null ) {
                deviceId = cloudIdentityService.getDeviceId();
            }
            // Without a device id nothing is zipped or pushed, and the error reaches the caller as
            // ConfigsPushException.
            if( deviceId == null ) {
                String errMsg = _resources.getString("MachineCommandHandler.config.push.no.deviceid.error");
                _logger.error(errMsg);
                throw new ConfigsPushException(errMsg);
            }
            // Brings the Predix client in line with the current identity and enrollment before
            // deciding whether to push to it.
            resetCloudClient();

            // The copy keeps configuration/install out of the configured list; e.g. configured
            // machine and pfa folders give an archive of three folders.
            List<String> realFolders = new ArrayList<>(folders);
            realFolders.add("configuration/install");
            zipConfigs = zipConfigs(DATA_ROOT_FOLDER, realFolders, CONFIGS_ZIP_FILE_NAME);
            // The Predix push needs an enrolled identity; the additional push below runs whenever
            // its client exists.
            if( predixCloudClient != null && cloudIdentityService != null && cloudIdentityService.isEnrolled() ) {
                predixCloudClient.pushZipConfig(deviceId, zipConfigs, CONFIGS_ZIP_FILE_NAME);
                _logger.info(_resources.getString("MachineCommandHandler.config.pushed",CONFIGS_ZIP_FILE_NAME,predixCloudClient.getRestServerUrl()));
            }
            if( extraUploadCloudClient != null ) {
                extraUploadCloudClient.pushZipConfig(deviceId, zipConfigs, CONFIGS_ZIP_FILE_NAME);
                _logger.info(_resources.getString("MachineCommandHandler.config.pushed",CONFIGS_ZIP_FILE_NAME,extraUploadCloudClient.getRestServerUrl()));
            }
        }
        catch (IOException | InterruptedException | URISyntaxException e) {
            if(e instanceof FileNotFoundException ||
                    e instanceof NoSuchFileException) {
                String errMsg = _resources.getString("MachineCommandHandler.config.push.missing.file.error", e.getMessage());
                _logger.error(errMsg);
                throw new ConfigsPushException(errMsg, e);
            }
            String errMsg = _resources.getString("MachineCommandHandler.config.push.missing.file.error", e.getMessage());
            _logger.error(errMsg);
            throw new ConfigsPushException(errMsg, e);
        }
        finally {
            // The temporary archive is deleted on every outcome, successful push or not; a failed
            // delete is only logged.
            if( zipConfigs != null && Files.exists(zipConfigs) ) {
                try {
                    Files.delete(zipConfigs);
                }
                catch(IOException ioex) {
                    _logger.error(_resources.getString("MachineCommandHandler.delete.failed", zipConfigs), ioex);
                }
            }
        }
    }

    // Builds <root>/appdata/temp/<zipFileName>, replacing any earlier archive, with one entry per
    // regular file of each listed folder named by its path relative to the root, and returns the
    // archive's path.
    public Path zipConfigs(String osgiRoot, List<String> configFolders, String zipFileName) throws IOException {
        byte[] writeBuffer = new byte[1024];
        Path osgiRootPath = Paths.get(osgiRoot);
        Path parentPath = osgiRootPath.resolve(TEMP_FOLDER);
        // Creates the temp folder tree when missing.
        if( ! Files.exists(parentPath)) {
            parentPath.toFile().mkdirs();
        }
        Path zipFile = parentPath.resolve(zipFileName);
        // A leftover archive is removed first so the new one is not mixed with old entries.
        if( Files.exists(zipFile) ) {
            Files.delete(zipFile);
        }
        ZipOutputStream zipStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile.toFile())));
        try {
            for (final String folder : configFolders) {
                // The exact TEMP_FOLDER string is skipped; any other spelling of that path is
                // zipped normally.
                if( ! TEMP_FOLDER.equals(folder) ) {
                    Path folderPath = osgiRootPath.resolve(folder);
                    zipFolder(osgiRootPath, folderPath, zipStream, writeBuffer);
                }
            }
        }
        finally {
            // Closing in finally flushes and ends the archive even when a folder fails part way,
            // before the exception propagates.
            zipStream.close();
        }
        return zipFile;
    }

    // Adds only the direct, non-hidden regular files of one folder; subdirectories are not
    // descended into, and a missing folder adds nothing without an error.
    private void zipFolder(Path osgiRootPath, Path folderPath, ZipOutputStream zipStream, byte[] writeBuffer)
                                                                                            throws IOException {
        DirectoryStream<Path> stream = null;
        try {
            if( folderPath != null &&  Files.exists(folderPath) ) {
                // The "*" glob matches every directory entry; the loop filters out directories and
                // hidden files.
                stream = Files.newDirectoryStream(folderPath,"*");

                for(Path entry: stream)  {
                    if( ! Files.isHidden(entry) && entry.toFile().isFile() ) {
                        zipFile(osgiRootPath, entry, zipStream, writeBuffer);
                    }
                }
            }
        }
        finally {
            // The directory stream is always closed; a failure while closing it is ignored.
            if( stream != null ) {
                try {
                    stream.close();
                } catch (IOException xx) {
                    // ignored
                }
            }
        }
    }

    private void zipFile(Path osgiRootPath, Path filePath, ZipOutputStream zipStream, byte[] writeBuffer)
                                                                                               throws IOException {
        // Drops the root's name elements: root /data (1 name) and file
        // /data/configuration/machine/a.cfg (4 names) give subpath(1, 4) =
        // configuration/machine/a.cfg as the entry name.
        Path relativePath = filePath.subpath(osgiRootPath.getNameCount(), filePath.getNameCount());
        ZipEntry zipEntry = new ZipEntry(relativePath.toString());
        zipStream.putNextEntry(zipEntry);
        BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(filePath.toFile()));
        try {
            int length = 0;
            // read returns -1 at end of file, which ends the loop; the 1024-byte buffer is shared
            // by every file in one archive.
            while((length = inputStream.read(writeBuffer)) > 0) {
                zipStream.write(writeBuffer, 0, length);
            }
        }
        finally {
            // The input file and the zip entry are closed even when copying fails.
            inputStream.close();
            zipStream.closeEntry();
        }
    }

    // Cases: client present with URL and enrolled gets the current URL; present with URL but not
    // enrolled is left unchanged; present without identity or URL is set to null; absent while
    // enrolled with a URL is rebuilt through initCloudClient, which also rebuilds the additional
    // client.
    private void resetCloudClient() {
        if (predixCloudClient != null) {
            if( cloudIdentityService != null && cloudIdentityService.getCloudUploadURL() != null ) {
                if (cloudIdentityService.isEnrolled()) {
                    predixCloudClient.setRestServerUrl(cloudIdentityService.getCloudUploadURL());
                }
            }
            else {
                predixCloudClient = null;
            }
        }
        else if( cloudIdentityService != null && cloudIdentityService.isEnrolled() && cloudIdentityService.getCloudUploadURL() != null) {
            initCloudClient();
        }
    }

    @Override
    public URL getPredixCloudServiceUrl() {
        resetCloudClient();
        // Null is returned whenever the identity is missing or not enrolled, even if a client
        // object exists.
        if( predixCloudClient != null && cloudIdentityService != null && cloudIdentityService.isEnrolled() ) {
            return predixCloudClient.getRestServerUrl();
        }
        else {
            return null;
        }
    }

    /**
     * IMachineComm instances are registered
     * @param command
     */
    @Reference(type = '*')
    public void addMachineComm(IMachineComm command) {
        // A second handler for the same type is accepted: a warning is logged and it replaces the
        // first.
        if (commands.containsKey(command.getMachineCommandType())) {
            _logger.warn(_resources.getString("MachineCommandHandler.duplicate_machine_commands",command.getMachineCommandType().toString()));
        }
        commands.put(command.getMachineCommandType(), command);
    }

    /**
     * Removes Machine Component
     * @param command
     */
    public void removeMachineComm(IMachineComm command) {
        // Removes whatever handler is currently mapped to this command type.
        commands.remove(command.getMachineCommandType());
    }

    @Override
    public URL getExtraUploadServiceUrl() {
        // Unlike the Predix URL, nothing is refreshed first; the value comes from the client built
        // at activation or on the last rebuild.
        if(extraUploadCloudClient != null) {
            return extraUploadCloudClient.getRestServerUrl();
        }
        else {
            return null;
        }
    }


    @Reference(type = '?')
    public void setIdentityService( IClientIdentity service) {
        // Optional reference; it is read at use time and may be null whenever it is unbound.
        cloudIdentityService = service;
    }

    public void unsetIdentityService( IClientIdentity service) {
        // Clears the field regardless of which service instance is passed.
        cloudIdentityService = null;
    }

    @Reference(type = '?')
    public void setHttpClientFactory(IHttpClientFactory httpClientFactory) {
        this.httpClientFactory = httpClientFactory;

    }

    public void unsetHttpClientFactory(IHttpClientFactory factory) {
        // Acts only when the departing factory is the one in use: the additional client's HTTP
        // client goes back to that factory before both references are cleared.
        if (factory == httpClientFactory) {
            if( extraUploadCloudClient != null ) {
                httpClientFactory.deleteHttpClient(extraUploadCloudClient.getHttpClient());
                extraUploadCloudClient = null;
            }
            httpClientFactory = null;
        }
    }

    @Reference(type = '?')
    public void setPredixCloudHttpClientFactory(IPredixCloudHttpClientFactory httpClientFactory) {
        this.predixCloudHttpClientFactory = httpClientFactory;
    }

    public void unsetPredixCloudHttpClientFactory(IPredixCloudHttpClientFactory clientFactory) {
        // Same pattern for the Predix factory: its HTTP client is deleted through the departing
        // factory, then the client and factory are cleared.
        if( clientFactory == predixCloudHttpClientFactory) {
            if( predixCloudClient != null) {
                predixCloudHttpClientFactory.deleteHttpClient(predixCloudClient.getHttpClient());
                predixCloudClient = null;
            }
            predixCloudHttpClientFactory = null;
        }
    }

    @Reference(type = '?')
    public void setConfigReadyCallback(IConfigurationsReadyCallback callback) {
        // Optional; its presence switches UPLOADCONFIG from a direct push to a hand-off.
        this.configReadyCallback = callback;
    }

    public void unsetConfigReadyCallback(IConfigurationsReadyCallback callback) {
        // Clearing it makes later UPLOADCONFIG commands push directly again.
        this.configReadyCallback = null;
    }

    @Override
    public IConfigurationsReadyCallback getConfigReadyCallback() {
        return configReadyCallback;
    }


    @Reference
    public void setConfigAdmin(ConfigurationAdmin configAdmin) {
        // Mandatory reference used by the polling and tunnel commands.
        this.configAdmin = configAdmin;
    }

    public void unsetConfigAdmin( ConfigurationAdmin configAdmin) {
        this.configAdmin = null;
    }

    @Reference
    public void setSecurityUtils(ISecurityUtils securityUtils) {
        // Mandatory; used in activate and whenever configuration properties are cloned before
        // editing.
        this.securityUtils = securityUtils;
    }

    @Reference
    public void setTechconsole(ITechconsole techconsole) {
        // Supplies the console state and watchdog status checked by the console and restart
        // commands.
        this.techconsole = techconsole;
    }

    public void unsetTechconsole(ITechconsole techconsole) {
        this.techconsole = null;
    }

    @Reference
    public void setCloudGateway(ICloudGateway cloudGateway) {
        // Mandatory; every command outcome and every replayed status file goes through it.
        this.cloudGateway = cloudGateway;
    }

    public void unsetCloudGateway(ICloudGateway cloudGateway) {
        this.cloudGateway = null;
    }

    /**
     * Initiate the command that made its way here.
     *
     * @param command
     */
    @Override
    public void processCommand(EdgeCommand command) {
        // A new buffer per command, so detail lines from different commands never mix.
        StringBuffer statusDetailedMessage = new StringBuffer();

        // Commands for any other handler type get NOTSUPPORTED rather than being ignored.
        if(MachineCommandType.MACHINE_HANDLER_TYPE.equals(command.getCommandHandlerType())) {
            MachineCommandType commandType = MachineCommandType.getMachineCommand(command.getCommand());
            statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(),_resources.getString("MachineCommandHandler.processing-command", MachineCommandType.MACHINE_HANDLER_TYPE, commandType)));
            // A plug-in registered for the type takes precedence over the built-in action and
            // receives the gateway and buffer to submit its own status.
            if(commands.containsKey(commandType)) {
                IMachineComm machineCommand = commands.get(commandType);

                statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(),_resources.getString("MachineCommandHandler.handing-command",machineCommand.getMachineCommandType())));
                machineCommand.doCommand(command,cloudGateway,statusDetailedMessage);

            }
            else {
                // Each built-in action submits its own status or statuses; this switch only
                // selects it.
                switch (commandType) {
                    case REFRESH:
                        restartMachine(command,statusDetailedMessage);
                        break;
                    case RESTART:
                        stopMachine(command,statusDetailedMessage);
                        break;
                    case UPLOADCONFIG:
                        uploadConfigurations(command,statusDetailedMessage);
                        break;
                    case ENABLE_WEB:
                        enableConsole(command,statusDetailedMessage);
                        break;
                    case DISABLE_WEB:
                        disableConsole(command,statusDetailedMessage);
                        break;
                    case ENABLEHTTPTUNNEL:
                        enableHttpTunnel(command,statusDetailedMessage);
                        break;
                    case DISABLEHTTPTUNNEL:
                        disableHttpTunnel(command,statusDetailedMessage);
                        break;
                    case SET_POLLING:
                        setPolling(command,statusDetailedMessage);
                        break;
                    default:
                        String statusMessage = _resources.getString("MachineCommandHandler.command-not-supported");
                        if (_logger.isDebugEnabled()) {
                            _logger.debug(statusMessage);
                        }
                        statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(),statusMessage));
                        // NOTSUPPORTED is sent with zero start and end times, which become the
                        // epoch in the status timestamps.
                        cloudGateway.submitStatus(createCommandStatus(command.getId(), TaskStatus.NOTSUPPORTED, statusMessage, statusDetailedMessage, 0, 0));
                }
            }
        }
        else {
            String statusMessage = _resources.getString("MachineCommandHandler.commandhandler.not-machine");
            if (_logger.isDebugEnabled()) {
                _logger.debug(statusMessage);
            }
            statusDetailedMessage.append(statusDetailsMsg(this.getClass().toString(),statusMessage));
            // Also sent with zero times, since no work was started.
            cloudGateway.submitStatus(createCommandStatus(command.getId(), TaskStatus.NOTSUPPORTED, statusMessage, statusDetailedMessage, 0, 0));
        }
    }


    /**
     * Creates a command status for a command.
     * @param commandId
     * @param taskStatus
     * @param statusMessage
     * @param statusDetailedMessage
     * @param startTime
     * @param endTime
     * @return
     */
    public static CommandStatus createCommandStatus(String commandId, TaskStatus taskStatus, String statusMessage, StringBuffer statusDetailedMessage, long startTime, long endTime) {
        // Builds an immutable status; the detailed buffer is turned into a string now, so later
        // appends do not change this status.
        CommandStatus.Builder commandStatusBuilder = CommandStatus.newBuilder();
        commandStatusBuilder.setTaskId(commandId);
        commandStatusBuilder.setStatus(taskStatus);
        commandStatusBuilder.setStatusMessage(statusMessage);
        commandStatusBuilder.setStatusDetailedMessage(statusDetailedMessage.toString());
        // Timestamps.fromMillis converts epoch milliseconds to protobuf Timestamps; callers pass
        // System.currentTimeMillis values, or 0 when no work was done.
        commandStatusBuilder.setStartTime(Timestamps.fromMillis(startTime));
        commandStatusBuilder.setEndTime(Timestamps.fromMillis(endTime));


        return commandStatusBuilder.build();
    }

    /**
     * returns formated message for status details
     * @param className
     * @param detailedMsg
     * @return
     */
    public static String statusDetailsMsg(String className, String detailedMsg) {
        // Format is "<Date.toString()> | <className> | <message>" plus a newline. Callers pass
        // getClass().toString(), which gives "class ...MachineCommandHandler" here and the
        // anonymous class name, such as "...MachineCommandHandler$1", inside the privileged
        // blocks.
        return new Date().toString() + " | " + className + " | " + detailedMsg + "\n";
    }

    // Metatype definition read by Configurable; the "%" names are looked up in the bundle's
    // OSGI-INF/l10n/bundle resources.
    @Meta.OCD(name = "%component.name", localization = "OSGI-INF/l10n/bundle")
    interface MachineHandlerConfiguration {

        /**
         * Optional; by default the machine and pfa configuration folders are uploaded, relative to
         * the data root.
         */
        @Meta.AD(required = false , deflt = "configuration/machine , configuration/pfa", name = "%uploadfolders.name",
                description = "%uploadfolders.description",
                id = MachineCommandHandler.KEY_FOLDERS)
        public String[] uploadFolders();


        /**
         * Optional with an empty default, which loadDictionary turns into a null URL and no
         * additional upload client.
         */
        @Meta.AD(required = false , deflt = "", name = "%extrauploadurl.name",
                description = "%extrauploadurl.description",
                id = MachineCommandHandler.KEY_ADDITIONAL_UPLOAD_URL)
        public String extraUploadUrl();
    }
}
