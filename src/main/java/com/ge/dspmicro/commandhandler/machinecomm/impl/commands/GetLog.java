/*
 * Handles the get-log machine command by uploading one log, named by a URI parameter, to the
 * command's URL with an HTTP PUT and reporting the outcome to the cloud gateway. The URI's scheme
 * picks the source: "machine" reads a file under the machine log directory inside a privileged
 * block and rejects paths that resolve outside it, while any other scheme is looked up among
 * registered log handlers that return the content as a stream. Either source becomes a multipart
 * body with one part named "file" and a Content-Disposition header carrying the file name. The
 * HTTP client is created when the client factory service is bound and released on unbind or
 * deactivation, and log handlers are added and removed by name as services come and go. Failures
 * go through submitCloudStatus as a FAILURE status carrying the elapsed time and the accumulated
 * detail text.
 */
package com.ge.dspmicro.commandhandler.machinecomm.impl.commands;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.cloud.gateway.api.ICloudGateway;
import com.ge.dspmicro.commandhandler.machine.api.CommandException;
import com.ge.dspmicro.commandhandler.machine.api.MachineCommandType;
import com.ge.dspmicro.commandhandler.machine.api.internal.IMachineComm;
import com.ge.dspmicro.commandhandler.machinecomm.impl.MachineCommandHandler;
import com.ge.dspmicro.commandhandler.machinecomm.impl.MachineCommandHandlerResources;
import com.ge.dspmicro.device.api.getlogs.ILogsHandler;
import com.ge.dspmicro.httpclient.api.HttpResponseWrapper;
import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory;
import com.ge.predixmachine.datamodel.commandcomm.EdgeCommand;
import com.ge.predixmachine.datamodel.gateway.TaskStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.osgi.service.cm.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(immediate = true, name = GetLog.SERVICE_PID, provide = IMachineComm.class)
public class GetLog implements IMachineComm {
    public static final String SERVICE_PID = "com.ge.dspmicro.commandhandler.machinecomm.impl.commands.getlog";

    // Used to split the machine log URI string into scheme and path
    private static final String MACHINE_LOG_REGEX = "(.*?):\\/*(.*)";

    /**
     * Kept after the client is created so closeHttpClient can hand that client back to the same
     * factory.
     */
    private IPredixCloudHttpClientFactory httpClientFactory;
    /**
     * Null until a factory is bound and produces a client; doCommand treats null as not enrolled
     * and fails the command.
     */
    private IHttpClient httpClient;

    /**
     * Keyed by each handler's getHandlerName, and looked up with the scheme parsed from the log
     * URI, so a handler named "x" serves URIs such as "x:/some.log".
     */
    private Map<String, ILogsHandler> logsHandlers;

    /**
     * Default machine scheme
     */
    private static final String MACHINE_PATH_SCHEME = "machine";

    private static Logger _logger = LoggerFactory.getLogger(GetLog.class);
    private static final MachineCommandHandlerResources _resources = MachineCommandHandlerResources.getInstance();

    public GetLog() {
        // A concurrent map because handlers are added and removed by service binding callbacks
        // while doCommand may be reading it on another thread.
        logsHandlers = new ConcurrentHashMap<>();
    }

    @Activate
    public void activate() throws ConfigurationException {
        if (_logger.isDebugEnabled()) {
            _logger.debug(_resources.getString("service-starting"));
        }
    }

    @Deactivate
    public void deactivate() {
        if (_logger.isDebugEnabled()) {
            _logger.debug(_resources.getString("service-stopping"));
        }
        closeHttpClient();
    }

    @Override
    public void doCommand(EdgeCommand edgeCommand, ICloudGateway cloudGateway, StringBuffer statusDetailedMessage) {
        long startTime = System.currentTimeMillis();

        String statusMsg = _resources.getString("GetLog.getlog.start");
        statusDetailedMessage
                .append(MachineCommandHandler.statusDetailsMsg(this.getClass().toString(), statusMsg));
        String uploadUrlStr = edgeCommand.getUrl();
        
        // An empty upload URL ends the command before any client or URI work, with a failure
        // status.
        if(uploadUrlStr.isEmpty()) {
            String errMsg = _resources.getString("no_url");
            submitCloudStatus(edgeCommand, cloudGateway, statusDetailedMessage, startTime, errMsg);
            return;
        }
        
        if (httpClient == null) {
            String errMsg = _resources.getString("not.enrolled");
            submitCloudStatus(edgeCommand, cloudGateway, statusDetailedMessage, startTime, errMsg);
            return;
        }

        // The field is read once into a local, so the rest of the method keeps using the same
        // client even if closeHttpClient clears the field meanwhile.
        IHttpClient hClient = httpClient;

        // get log URI from the command
        String logURI = edgeCommand.getParamsOrDefault(MachineCommandType.KEY_MACHINE_LOG_URI_NAME,
                _resources.getString("not.found", MachineCommandType.KEY_MACHINE_LOG_URI_NAME));

        // parsing log URI
        final URI machineLogFileURI;
        String scheme;
        try {
            // A missing parameter yields the "not.found" resource text instead, which either fails
            // to parse or yields an unknown scheme, so it ends in a failure status rather than an
            // exception.
            machineLogFileURI = parseURI(logURI);
            scheme = machineLogFileURI.getScheme();
            if (scheme == null) {
                throw new CommandException("Empty scheme");
            }
        } catch (URISyntaxException | CommandException e) {
            String errMsg = _resources.getString("GetLog.uri_invalid", logURI);
            _logger.error(errMsg, e);
            submitCloudStatus(edgeCommand, cloudGateway, statusDetailedMessage, startTime, errMsg);
            return;
        }

        final URI uploadUri;
        try {
            // The upload URL is parsed only after the log URI, so a bad log URI is reported first
            // when both are invalid.
            uploadUri = new URI(uploadUrlStr);
        } catch (URISyntaxException e1) {
            String errMsg = _resources.getString("bad_url", uploadUrlStr);
            _logger.error(errMsg);
            submitCloudStatus(edgeCommand, cloudGateway, statusDetailedMessage, startTime, errMsg);
            return;
        }

        // The path always starts with "/" because parseURI prepends it; it is used as the
        // handler's log name and as the file path suffix.
        String logFileName = machineLogFileURI.getPath();

        // upload Machine Log
        statusDetailedMessage
                .append(MachineCommandHandler.statusDetailsMsg(this.getClass().toString(), _resources.getString("GetLog.uploading-logs")));

        HttpPut request = null;
        try {
            // scheme is parsed from the edgeCommand's name parameter                
            if (!scheme.equals(MACHINE_PATH_SCHEME)) {
                // Any scheme other than "machine" must match a registered handler name exactly,
                // case included; an unmatched scheme fails with a no-handler message.
                ILogsHandler logsHandler = getLogsHandlerFromScheme(scheme);
                if (logsHandler != null) {
                    request = buildRequest(logsHandler.getLogContent(logFileName), logFileName, uploadUri); 
                } else {
                    // No LogsHandler exists for this scheme
                    String errMsg = _resources.getString("MachineCommandHandler.no.handler.found.for.scheme", scheme);
                    _logger.error(errMsg);
                    submitCloudStatus(edgeCommand, cloudGateway, statusDetailedMessage, startTime, errMsg);
                    return;
                }
            } else {
                try {
                    // The machine-file branch runs privileged because it checks, opens and
                    // canonicalizes files on the local disk.
                    request = AccessController.doPrivileged(new PrivilegedExceptionAction<HttpPut>() {

                        @Override
                        public HttpPut run() throws CommandException {
                            File machineLogFile = getMachineFile(machineLogFileURI);
                            if (!machineLogFile.exists() || machineLogFile.isHidden()) {
                                String errMsg = _resources.getString("not.found", logURI);
                                _logger.error(errMsg);
                                submitCloudStatus(edgeCommand, cloudGateway, statusDetailedMessage, startTime, errMsg);
                                // Returning null after submitting the not-found failure makes the
                                // later null check return without sending a second status.
                                return null;
                            }
                            // Runs after the existence check, so only existing files reach
                            // canonicalization, and before the file is opened for the request
                            // body.
                            checkPathTraversal(machineLogFile, new File(getMachineLogsDirectory(MachineCommandHandler.MACHINE_LOG_FILE_PATH)));
                            return buildRequest(machineLogFile, uploadUri);

                        }
                    });

                } catch (PrivilegedActionException pae) {
                    // catch exception from try block
                    if (pae.getException() instanceof CommandException) {
                        // run() declares only CommandException, so a wrapped exception is always
                        // one; it is rethrown so the outer catch reports its reason.
                        throw (CommandException) pae.getException();
                    }
                }
            }
            
            // No file found, so there is no file to upload
            if (null == request) {
                return;
            }
            HttpResponseWrapper response = hClient.sendRequest(request);
            if (response == null) {
                String errMsg = _resources.getString("null.response");
                _logger.error(errMsg);
                submitCloudStatus(edgeCommand, cloudGateway, statusDetailedMessage, startTime, errMsg);
                return;
            }

            // Only 200, 201, 202 and 204 count as a successful upload; any other code, including
            // other 2xx codes and redirects, fails with the code and reason phrase.
            if ((response.getStatusCode() != HttpStatus.SC_OK) && (response.getStatusCode() != HttpStatus.SC_CREATED)
                    && (response.getStatusCode() != HttpStatus.SC_ACCEPTED) && (response.getStatusCode() != HttpStatus.SC_NO_CONTENT)) {
                // http upload failed...
                String errMsg = _resources.getString("MachineCommandHandler.logfile.http.error",
                        response.getStatusCode(), response.getReasonPhrase());
                submitCloudStatus(edgeCommand, cloudGateway, statusDetailedMessage, startTime, errMsg);
                return;
            }

        } catch (InterruptedException e) {
            String errMsg = _resources.getString("MachineCommandHandler.logfile.upload.error", uploadUri.toString(),
                    e.getMessage());
            submitCloudStatus(edgeCommand, cloudGateway, statusDetailedMessage, startTime, errMsg);
            return;
        } catch (CommandException e) {
            String errMsg = e.getReason();
            submitCloudStatus(edgeCommand, cloudGateway, statusDetailedMessage, startTime, errMsg);
            return;
        } catch (FileNotFoundException fnfe) {
            String errMsg = _resources.getString("MachineCommandHandler.no.logfile", logFileName, scheme);
            submitCloudStatus(edgeCommand, cloudGateway, statusDetailedMessage, startTime, errMsg);
            return;
        }

        String strMsg = _resources.getString("GetLog.getlog.success");
        if (_logger.isDebugEnabled()) {
            _logger.debug(strMsg);
        }
        // Reached only after an accepted response, so this SUCCESS status is the single status
        // submitted on that path.
        cloudGateway.submitStatus(MachineCommandHandler.createCommandStatus(edgeCommand.getId(), TaskStatus.SUCCESS,
                strMsg, statusDetailedMessage, startTime, System.currentTimeMillis()));
        return;
    }

    /**
     * Shared failure exit for doCommand: logs the message, appends it to the detail buffer, then
     * submits a FAILURE status timed from startTime to now; callers return right after it.
     */
    void submitCloudStatus(EdgeCommand edgeCommand, ICloudGateway cloudGateway, StringBuffer statusDetailedMessage,
            long startTime, String errMsg) {
        _logger.error(errMsg);
        statusDetailedMessage.append(MachineCommandHandler.statusDetailsMsg(this.getClass().toString(), errMsg));
        cloudGateway.submitStatus(MachineCommandHandler.createCommandStatus(edgeCommand.getId(), TaskStatus.FAILURE,
                errMsg, statusDetailedMessage, startTime, System.currentTimeMillis()));
    }

    // Getting the logs handler from scheme passed in edge command
    protected ILogsHandler getLogsHandlerFromScheme(String scheme) {
        return logsHandlers.get(scheme);
    }

    // Parse the URI string into URI object
    private URI parseURI(String machineLogUriStr) throws URISyntaxException, CommandException {
        // A null string is rejected before matching, since the matcher cannot take null.
        if (machineLogUriStr == null) {
            throw new CommandException(_resources.getString("GetLog.uri_invalid", machineLogUriStr));
        }
        Pattern pattern = Pattern.compile(MACHINE_LOG_REGEX);
        Matcher matcher = pattern.matcher(machineLogUriStr);
        if (matcher.find()) {
            String scheme = matcher.group(1);
            String path = ("/" + matcher.group(2));
            // Building the URI from parts quotes illegal characters in the path instead of failing
            // on them.
            URI uri = new URI(scheme, null, path, null);
            return uri;
        } else {
            throw new CommandException(_resources.getString("GetLog.uri_invalid", machineLogUriStr));
        }
    }

    File getMachineFile(URI logFileURI) {
        // Plain string concatenation of the directory and the URI path, which begins with "/", so
        // directory "D" and path "/app.log" give "D/app.log"; ".." segments are kept here and
        // caught later by checkPathTraversal.
        File logFile = new File(getMachineLogsDirectory(MachineCommandHandler.MACHINE_LOG_FILE_PATH) + logFileURI.getPath());
        return logFile;
    }

    /**
     * Returns its argument unchanged; both getMachineFile and the traversal check go through it,
     * so they always agree on the base directory.
     */
    String getMachineLogsDirectory(String logsPath) {
        return logsPath;
    }

    HttpPut buildRequest(final File machineLogFile, URI uploadUrl) throws CommandException {
        HttpEntity entity = buildLogFileEntity(machineLogFile);
        // A null entity means the file could not be opened, and the command fails with the file's
        // name in the message.
        if (entity == null) {
            throw new CommandException(
                    _resources.getString("MachineCommandHandler.no.machine-log-file", machineLogFile));
        }
        HttpPut request = new HttpPut(uploadUrl);
        request.setEntity(entity);
        // Only the last path element is sent as the file name, not the directory part.
        request.addHeader("Content-Disposition", "attachment; filename=" + machineLogFile.getName());
        return request;
    }

    // Create with Http entity to represent the log content of a file
    private HttpEntity buildLogFileEntity(final File machineLogFile) {
        // The file is opened inside a privileged block; an IOException while opening is logged and
        // turned into a null result instead of propagating.
        HttpEntity entity = AccessController.doPrivileged(new PrivilegedAction<HttpEntity>() {

            @Override
            public HttpEntity run() {
                // before opening the file, need doPrivileged for security
                MultipartEntityBuilder entityBuilder;
                try {
                    final String name = machineLogFile.getName();
                    // create entity
                    entityBuilder = MultipartEntityBuilder.create()
                            .setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
                            .addPart("file", new InputStreamBody(new FileInputStream(machineLogFile), name))
                            .setContentType(ContentType.MULTIPART_FORM_DATA);

                } catch (IOException ee) {
                    _logger.error(_resources.getString("MachineCommandHandler.LogFileNotFound.exception",
                            machineLogFile), ee);
                    return null;
                }
                return entityBuilder.build();
            }

        });
        return entity;
    }

    // Create an HttpPut carrying the log content as its entity
    HttpPut buildRequest(InputStream logContent, String logFileName, URI uploadUrl) throws CommandException {

        HttpEntity entity = buildLogFileEntity(logContent, logFileName);
        if (entity == null) {
            // The failure message names the upload URL's scheme, not the log URI's.
            throw new CommandException(_resources.getString("MachineCommandHandler.no.logfile", logFileName,
                    uploadUrl.getScheme()));
        }
        HttpPut request = new HttpPut(uploadUrl);
        request.setEntity(entity);
        request.addHeader("Content-Disposition", "attachment; filename=" + logFileName);
        return request;
    }

    // Build the log content as a request entity
    private HttpEntity buildLogFileEntity(final InputStream logContent, final String logFileName) {
        // The caller's stream is wrapped as given; it is read only when the request body is
        // written out by the HTTP client.
        HttpEntity entity = AccessController.doPrivileged(new PrivilegedAction<HttpEntity>() {

            @Override
            public HttpEntity run() {

                MultipartEntityBuilder entityBuilder;

                entityBuilder = MultipartEntityBuilder.create().setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
                        .addPart("file", new InputStreamBody(logContent, logFileName))
                        .setContentType(ContentType.MULTIPART_FORM_DATA);

                return entityBuilder.build();
            }

        });
        return entity;

    }

    /**
     * Throws CommandException when requestedFile resolves outside allowedDirectory or cannot be
     * canonicalized; returns normally otherwise.
     */
    void checkPathTraversal(File requestedFile, File allowedDirectory) throws CommandException {
        try {
            String parent = allowedDirectory.getAbsolutePath();
            // The child is canonicalized so ".." and symbolic links are resolved: with parent
            // "/var/log", "/var/log/../etc/x" becomes "/etc/x" and is rejected, while
            // "/var/log/a/b.log" passes.
            String child = requestedFile.getCanonicalPath();
            // the child must be the directory itself or lie below it, not in a sibling sharing its prefix
            if (!child.equals(parent) && !child.startsWith(parent + File.separator)) {
                throw new CommandException(
                        _resources.getString("GetLog.log_path_not_allowed", requestedFile.getAbsolutePath()));
            }
        } catch (IOException e) {
            String errMsg = _resources.getString("GetLog.canonocalization_error", requestedFile.getPath());
            _logger.error(errMsg);
            // A canonicalization failure also fails the command, with the original IOException
            // kept as the cause.
            throw new CommandException(errMsg, e);
        }
    }

    @Override
    public MachineCommandType getMachineCommandType() {
        // Identifies this component as the handler for the GETLOG command type.
        return MachineCommandType.GETLOG;
    }

    /**
     * Optional reference ('?' means zero or one), so the component runs without a factory and only
     * reports not enrolled until one is bound.
     */
    @Reference(type = '?')
    public void setHttpClientFactory(IPredixCloudHttpClientFactory service) {
        this.httpClientFactory = service;
        try {
            this.httpClient = httpClientFactory.createPredixCloudHttpClient();
        } catch (ConfigurationException e) {
            // On failure the client field keeps its previous value, so with no earlier client
            // doCommand still reports not enrolled.
            _logger.error(_resources.getString("create-httpclient.error"), e);
        }
    }

    public void unsetHttpClientFactory(IPredixCloudHttpClientFactory service) {
        closeHttpClient();
    }

    private void closeHttpClient() {
        if (httpClient != null) {
            // Both fields are cleared only when a client existed; with no client the factory
            // reference is left as it is.
            this.httpClientFactory.deleteHttpClient(httpClient);
            this.httpClient = null;
            this.httpClientFactory = null;
        }
    }
    
    /**
     * Any number of handlers may be bound ('*'); each must carry a unique name because the name is
     * the scheme it serves.
     */
    @Reference(type = '*')
    public void addLogsHandler(final ILogsHandler logsHandler) throws CommandException {
        // A duplicate name is logged and rejected with an exception, leaving the handler
        // registered first in place.
        if (logsHandlers.containsKey(logsHandler.getHandlerName())) {
            _logger.error(_resources.getString("MachineCommandHandler.duplicate.logshandler.name",
                    logsHandler.getHandlerName()));
            throw new CommandException(_resources.getString("MachineCommandHandler.duplicate.logshandler.name",
                    logsHandler.getHandlerName()));
        }
        logsHandlers.put(logsHandler.getHandlerName(), logsHandler);
    }
    
    public void removeLogsHandler(final ILogsHandler logsHandler) {
        // Removes whatever handler is stored under this name, which may not be the same instance
        // that is being unbound.
        logsHandlers.remove(logsHandler.getHandlerName());
    }
}
