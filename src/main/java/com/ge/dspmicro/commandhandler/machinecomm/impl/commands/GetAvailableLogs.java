/*
 * OSGi component that answers the get_available_logs command by building a JSON list of log file
 * URIs and sending it with a PUT to the command's URL as a multipart form part. Inside a
 * privileged action it walks the logs folder for .log and .log.gz files and turns each into a
 * "machine" scheme URI relative to that folder. It then adds one entry for each file name that a
 * bound ILogsHandler reports, using that handler's name as the URI scheme. The HTTP client is
 * created when the optional client factory is bound and deleted on unbind or deactivation; while
 * no client exists the command fails at once.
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

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.codehaus.jackson.map.ObjectMapper;
import org.osgi.service.cm.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command handler for "get_available_logs". This command gets the list of available logs
 * that may be retrieved by "getlogs" command and returns the information to Predix Cloud.
 * 
 *
 */
@Component(
			provide = IMachineComm.class,
			immediate = true,
			name = GetAvailableLogs.SERVICE_PID
		)
public class GetAvailableLogs implements IMachineComm {
	public static final String SERVICE_PID = "com.ge.dspmicro.commandhandler.machinecomm.impl.commands.getavailablelogs";
	private static final String LOG_EXTENSION = ".log";
	private static final String LOG_COMPRESS_EXTENSION = ".log.gz";
	private static final String MACHINE_PATH_SCHEME = "machine";

	// JSON Key
	public static final String FILEPATH_KEY = "filepath";

	private IHttpClient httpClient;
	private IPredixCloudHttpClientFactory httpClientFactory;
	
	/**
	 * Copy-on-write, so handlers bound or unbound during a command do not disturb the loop in
	 * getLogsListFromLogsHandlers.
	 */
	private List<ILogsHandler> logsHandlers = new CopyOnWriteArrayList<>();

	// logger
	private static Logger _logger = LoggerFactory.getLogger(GetAvailableLogs.class);
	private static final MachineCommandHandlerResources _resources = MachineCommandHandlerResources.getInstance();
	private static final String DEFAULT_LOGS_FOLDER = MachineCommandHandler.DATA_ROOT_FOLDER + File.separatorChar + "logs";
	private static final ObjectMapper _mapper = new ObjectMapper();
	/**
	 * Kept in canonical form because getLogsList compares canonical file paths against it by
	 * prefix, and buildMachineLogEntry strips it off by length.
	 */
	private String logsFolder;
	
	public GetAvailableLogs() {
		setLogsFolder(DEFAULT_LOGS_FOLDER);
	}

	/**
	 * Canonicalizing resolves symbolic links and ".." segments; if it fails, the string is kept
	 * exactly as given.
	 */
	public void setLogsFolder(String folder) {
		try {
			logsFolder = new File(folder).getCanonicalPath();
		} catch (IOException e) {
			_logger.error(_resources.getString("GetAvailableLogs.set-folder-path.fail", folder));
			logsFolder = folder;
		}
	}
	
	@Activate
	public void activate() {
		if (_logger.isDebugEnabled())
			_logger.debug(_resources.getString("service-starting"));
	}

	@Deactivate
	public void deactivate() {
		if (_logger.isDebugEnabled())
			_logger.debug(_resources.getString("service-stopping"));
		closeHttpClient();
	}
	
	@Override
	public MachineCommandType getMachineCommandType() {
		return MachineCommandType.GET_AVAILABLE_LOGS;
	}

	@Override
	public void doCommand(EdgeCommand edgeCommand, ICloudGateway cloudGateway,
			StringBuffer statusDetailedMessage) {

		// Start time for the status report; each outcome passes it to createCommandStatus together
		// with the end time.
		long startTime = System.currentTimeMillis();
		statusDetailedMessage.append(MachineCommandHandler.statusDetailsMsg(getClass().toString(), _resources.getString("GetAvailableLogs.starting")));
			
		// A null client means the factory is not bound or client creation failed; the command
		// fails before any file is read.
		if (httpClient == null) {
			String errMsg = _resources.getString("not.enrolled");
			submitCloudStatus(edgeCommand, cloudGateway,
					statusDetailedMessage, startTime, errMsg);
			return;
		}
		
		// Get command specific data
		// command = get_available_logs
		String commandId = edgeCommand.getId();
		// url to PUT the list of logs
		String urlString = edgeCommand.getUrl();

		// Step 1: Collect the list of available log files to be sent to the
		// cloud
		try {
			// making sure that access to file system be done in a doPrivileged block
			// preventing malicious bundles from gaining unintended access to the file system
			List<Map<String, String>> logs = AccessController.doPrivileged(
					new PrivilegedExceptionAction<List<Map<String, String>>>() {
						@Override
						public List<Map<String, String>> run() throws CommandException {
							// A CommandException thrown here arrives wrapped in
							// PrivilegedActionException and is unwrapped in the outer catch.
							return getLogsList();
						}
					});

			HttpResponseWrapper response = null;
			try {
				//Add logs from ILogsHandlers if any
				List<Map<String, String>> handlerLogs = getLogsListFromLogsHandlers();
				// logs is the ArrayList built by getLogsList, so appending works; handler entries
				// come after all folder entries in the JSON array.
				logs.addAll(handlerLogs);
				// For example, files app.log and sub/old.log.gz give
				// [{"filepath":"machine:/app.log"},{"filepath":"machine:/sub/old.log.gz"}], though
				// in walk order, not sorted.
				String payload = _mapper.writeValueAsString(logs);

				// Step 2: Prepare the API payload transfer
				HttpEntity entity = MultipartEntityBuilder.create()
						.addPart("logs", new InputStreamBody(new ByteArrayInputStream(payload.getBytes()), "logs"))
						.setContentType(ContentType.MULTIPART_FORM_DATA).build();

				// A malformed command URL raises URISyntaxException, which is reported below as a
				// send error.
				HttpPut request = new HttpPut(new URI(urlString));
				request.setEntity(entity);

				statusDetailedMessage.append(MachineCommandHandler.statusDetailsMsg(getClass().toString(), _resources.getString("GetAvailableLogs.sending-request")));
				// getHttpClient is protected, so a subclass that overrides it changes which client
				// sends the request.
				response = getHttpClient().sendRequest(request);
			} catch (IOException e) {
				// Any IOException in this block, including one from writing the JSON, is reported
				// with the serializing message.
				String errMsg = _resources.getString("GetAvailableLogs.error_serializing");
				submitCloudStatus(edgeCommand, cloudGateway,
						statusDetailedMessage, startTime, errMsg);
				return;
			} catch (InterruptedException | URISyntaxException e) {
				String errMsg = _resources.getString("error_sending_payload");
				submitCloudStatus(edgeCommand, cloudGateway,
						statusDetailedMessage, startTime, errMsg);
				return;
			} catch (CommandException e) {
				// Getting logs has failed
				String errMsg = e.getReason();
				submitCloudStatus(edgeCommand, cloudGateway,
						statusDetailedMessage, startTime, errMsg);
				return;
			}
			
			if (response == null) {
				// This should never happen, but put insurance anyway
				String errMsg = _resources.getString("null.response");
				submitCloudStatus(edgeCommand, cloudGateway,
						statusDetailedMessage, startTime, errMsg);
				return;
			}
			
			
			// 200, 201, 202 and 204 count as success; any other status is reported as a failure
			// that includes the code.
			if (response.getStatusCode() == HttpStatus.SC_OK || 
					response.getStatusCode() == HttpStatus.SC_CREATED || 
					response.getStatusCode() == HttpStatus.SC_ACCEPTED || 
					response.getStatusCode() == HttpStatus.SC_NO_CONTENT) {
				String dbgMsg = _resources.getString("GetAvailableLogs.upload-logs.success");
				if (_logger.isDebugEnabled())
					_logger.debug(dbgMsg);
				statusDetailedMessage.append(MachineCommandHandler.statusDetailsMsg(getClass().toString(), dbgMsg));
				// The success status uses the same text as its summary that was just appended to
				// the detail buffer.
				cloudGateway.submitStatus(
						MachineCommandHandler.createCommandStatus(commandId, TaskStatus.SUCCESS, dbgMsg, statusDetailedMessage, startTime, System.currentTimeMillis()));
			} else {
				String errMsg = _resources.getString("error_sending_payload_with_status", response.getStatusCode());
				submitCloudStatus(edgeCommand, cloudGateway,
						statusDetailedMessage, startTime, errMsg);
			}
		} catch (PrivilegedActionException pae) {
			// Failures from the privileged folder walk land here; a CommandException gives its
			// reason, and any other cause gives its own message or, if it has none, the generic
			// text.
			Throwable th = pae.getCause();
			if (th instanceof CommandException) {
				String errMsg = ((CommandException) th).getReason();
				submitCloudStatus(edgeCommand, cloudGateway,
						statusDetailedMessage, startTime, errMsg);
			} else {
				String errMsg = th.getMessage();
				if (errMsg == null)
					errMsg = _resources.getString("GetAvailableLogs.error_generic");
				submitCloudStatus(edgeCommand, cloudGateway,
						statusDetailedMessage, startTime, errMsg);
			}
		}
	}
	
	/**
	 * Common failure path: logs the text, appends it to the detail buffer and submits a FAILURE
	 * status stamped from startTime to now.
	 */
	void submitCloudStatus(EdgeCommand edgeCommand, ICloudGateway cloudGateway,
			StringBuffer statusDetailedMessage, long startTime, String errMsg) {
		_logger.error(errMsg);
		statusDetailedMessage.append(MachineCommandHandler.statusDetailsMsg(getClass().toString(), errMsg));
		cloudGateway.submitStatus(
				MachineCommandHandler.createCommandStatus(edgeCommand.getId(), TaskStatus.FAILURE, errMsg, statusDetailedMessage, startTime, System.currentTimeMillis()));
	}
	
	List<Map<String, String>> getLogsList() throws CommandException {
		List<Map<String, String>> logFilesList = new ArrayList<Map<String, String>>();

		try {
			File logsFolderFile = new File(logsFolder);
			// A missing or non-directory folder fails the whole command instead of yielding an
			// empty list.
			if (!logsFolderFile.exists() || !logsFolderFile.isDirectory()) {
				throw new CommandException(_resources.getString(
						"GetAvailableLogs.logs_folder_not_exist", logsFolder));
			}

			// traverse the logs folder and add all the *.log and *.log.gz files
			Deque<File> trav = new LinkedList<>();
			// An explicit LIFO stack gives a depth-first walk without recursion; entries come out
			// in stack order.
			trav.push(logsFolderFile);
			while (!trav.isEmpty()) {
				File nextFile = trav.pop();
				if (nextFile.isFile()) {
					// end node. we only want .log and .log.gz
					if (!(nextFile.getName().endsWith(LOG_EXTENSION) || nextFile
							.getName().endsWith(LOG_COMPRESS_EXTENSION)))
						continue;
					// make sure the file is actually under the logs FOLDER and
					// not a symbolic link

					String canonicalPath = nextFile.getCanonicalPath();
					// Canonical paths resolve symbolic links, so a link inside /data/logs that
					// points to /etc/x.log resolves outside the folder and is skipped.
					if (!canonicalPath.startsWith(logsFolder))
						continue;

					logFilesList.add(buildMachineLogEntry(canonicalPath));
				} else if (nextFile.isDirectory()) {
					// a folder that cannot be read lists as null: none of its logs can be fetched
					File[] files = nextFile.listFiles();
					if (files == null)
						continue;
					for (File file : files) {
						trav.push(file);
					}
				}
			}
		} catch (URISyntaxException e) {
			// Raised when a relative path cannot form a valid URI.
			throw new CommandException(_resources.getString(
					"GetAvailableLogs.uri_syntax_error", e.getMessage()));
		} catch (IOException e) {
			// Raised when canonicalizing a file path fails.
			throw new CommandException(_resources.getString("GetAvailableLogs.canonicalization_error"), e);
		}

		if (_logger.isDebugEnabled())
			_logger.debug(_resources.getString("GetAvailableLogs.files-found", logFilesList));
		return logFilesList;
	}

	List<Map<String, String>> getLogsListFromLogsHandlers()
			throws CommandException {
		List<Map<String, String>> logFilesList = new ArrayList<Map<String, String>>();
		try {
			for (ILogsHandler logsHandler : logsHandlers) {
				// Each name is prefixed with the separator because a URI with a scheme and no
				// authority needs a path that starts with a slash; for example, handler "syslog"
				// and name "messages" give "syslog:/messages".
				String[] logFileNames = logsHandler.getLogFileNames();
				for (String logFileName : logFileNames) {
					logFilesList.add(buildMachineLogEntry(File.separator
							+ logFileName, logsHandler.getHandlerName()));
				}
			}
		} catch (URISyntaxException e) {
			throw new CommandException(_resources.getString(
					"GetAvailableLogs.uri_syntax_error", e.getMessage()));
		}
		if (_logger.isDebugEnabled())
			_logger.debug(_resources.getString(
					"GetAvailableLogs.files-found", logFilesList));
		return logFilesList;
	}

	/**
	 * Builds the JSON Map Entry that is used in the Machine Payload as specifed in the Cloud Service API.
	 * Example:
	 *
	 * {
	 *    "filepath": "machine:///etc/someexample.log"
	 * }
	 *
	 */
	private Map<String, String> buildMachineLogEntry(String canonicalPath)
			throws URISyntaxException {
		// Cuts off the folder prefix and keeps the leading separator, e.g. /data/logs/sub/app.log
		// under /data/logs becomes /sub/app.log.
		String subPath = canonicalPath.substring(logsFolder.length());
		return buildMachineLogEntry(subPath, MACHINE_PATH_SCHEME);
	}

	private Map<String, String> buildMachineLogEntry(String subPath,
			String pathScheme) throws URISyntaxException {
		// platform is always assumed to be Linux (POSIX style)
		// URI always need to use forward slash
		String universalPath = subPath.replace('\\', '/');
		// The multi-argument URI constructor quotes illegal characters, so "/my app.log" gives
		// "machine:/my%20app.log"; with a null host, no "//" authority part is written.
		URI uri = new URI(pathScheme, null, universalPath, null);
		return Collections.singletonMap(FILEPATH_KEY, uri.toString());
	}

	/**
	 * Optional reference: if client creation fails, httpClient stays null and doCommand reports
	 * the device as not enrolled.
	 */
	@Reference(type = '?') // Optional
	public void setHttpClientFactory(IPredixCloudHttpClientFactory service) {
		this.httpClientFactory = service;
		try {
			this.httpClient = this.httpClientFactory
					.createPredixCloudHttpClient();
		} catch (ConfigurationException e) {
			_logger.error(_resources.getString("create-httpclient.error"), e);
		}
	}

	public void unsetHttpClientFactory(IPredixCloudHttpClientFactory service) {
		closeHttpClient();
	}

	/**
	 * Deletes the client through the factory that made it and then clears both fields; if no
	 * client exists, the factory reference is left as it is.
	 */
	private void closeHttpClient() {
		if (httpClient != null) {
			httpClientFactory.deleteHttpClient(httpClient);
			httpClient = null;
			httpClientFactory = null;
		}
	}

	protected IHttpClient getHttpClient() {
		return httpClient;
	}
	
	/**
	 * Any number of handlers may bind; each one adds entries under its own scheme.
	 */
	@Reference(type = '*')
	public void addLogsHandler(ILogsHandler logsHandler) {
		this.logsHandlers.add(logsHandler);
		if (_logger.isDebugEnabled())
			_logger.debug(_resources.getString("GetAvailableLogs.logshandler.added", logsHandler.getHandlerName()));		
	}
	
	public void removeLogsHandler(ILogsHandler logsHandler) {
		this.logsHandlers.remove(logsHandler);
		if (_logger.isDebugEnabled())
			_logger.debug(_resources.getString("GetAvailableLogs.logshandler.removed", logsHandler.getHandlerName()));
	}
}
