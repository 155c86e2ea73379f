/*
 * Collects every network interface on the host with its IPv4 and IPv6 addresses and prefix
 * lengths, serializes that list to JSON, and uploads it as a multipart PUT to the URL carried by
 * the incoming edge command. An HTTP client is created when the cloud client factory is bound, and
 * it is released on unbind or deactivation. doCommand fails at once if no client exists. Each
 * handled outcome, success or failure, is appended to the caller's status buffer and submitted
 * through the cloud gateway with the command's start and end times.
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
import com.ge.dspmicro.httpclient.api.HttpResponseWrapper;
import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory;
import com.ge.predixmachine.datamodel.commandcomm.EdgeCommand;
import com.ge.predixmachine.datamodel.gateway.TaskStatus;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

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

@Component(immediate = true)
public class GetIPAddressCommand implements IMachineComm {
	/**
	 * One static mapper serves all invocations and is used only to turn the interface list into a
	 * JSON string.
	 */
	private static final ObjectMapper _mapper = new ObjectMapper();
        private static Logger _logger = LoggerFactory.getLogger(GetIPAddressCommand.class);
	private static final MachineCommandHandlerResources _resources = MachineCommandHandlerResources.getInstance();
	/**
	 * Null until a factory is bound and creates a client, or again after closeHttpClient;
	 * doCommand treats null as not enrolled and fails fast.
	 */
	private IHttpClient httpClient;
	/**
	 * Kept so that the factory which created the client is the one asked to delete it.
	 */
	private IPredixCloudHttpClientFactory httpClientFactory;		
	
	/**
	 * Bean serialized by Jackson through its getters, so each interface becomes a JSON object with
	 * name, displayName, inet4 and inet6 keys.
	 */
	static class NetworkIfc {
		private String name; 
		private String displayName;
		private List<String> inet4;
		private List<String> inet6;
		
		/**
		 * Both lists start empty, so an interface with no addresses serializes as empty arrays,
		 * and the add methods never see a null list.
		 */
		public NetworkIfc() {
			super();
			this.inet4 = new ArrayList<>();
			this.inet6 = new ArrayList<>();
		}
		
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		
		public String getDisplayName() {
			return displayName;
		}
		
		public void setDisplayName(String displayName) {
			this.displayName = displayName;
		}
		public List<String> getInet4() {
			return inet4;
		}
		public void addInet4(String inet4address) {
			this.inet4.add(inet4address);
		}
		public List<String> getInet6() {
			return inet6;
		}
		public void addInet6(String inet6address) {
			this.inet6.add(inet6address);
		}
	}
	
	@Activate
	public void activate(){
	        if (_logger.isDebugEnabled()) {
		            _logger.debug(_resources.getString("service-starting"));
		        }
	}
	@Deactivate
	public void deactivate(){
	        if (_logger.isDebugEnabled()) {
		            _logger.debug(_resources.getString("service-stopping"));
		        }
		// Returns the client to the factory; this is harmless if unbinding has already closed it.
		closeHttpClient();
	}
	
	@Override
	public  void doCommand(final EdgeCommand edgeCommand, 
			final ICloudGateway cloudGateway,
			final StringBuffer statusDetailedMessage) {
			
		// Captured before any work, so every submitted status covers the whole run, including the
		// not-enrolled case.
		long startTime = System.currentTimeMillis();
		statusDetailedMessage.append(MachineCommandHandler.statusDetailsMsg(this.getClass().toString(),
				_resources.getString("GetIPAddressCommand.starting")));
		if (httpClient == null) {
			String errMsg = _resources.getString("not.enrolled");
			_logger.error(errMsg);
			statusDetailedMessage.append(MachineCommandHandler.statusDetailsMsg(this.getClass().toString(),
					errMsg));
			cloudGateway.submitStatus(MachineCommandHandler.createCommandStatus(edgeCommand.getId(), 
					TaskStatus.FAILURE, errMsg,
					statusDetailedMessage, startTime, System.currentTimeMillis()));
			return;
		}
		// Final copies let the anonymous privileged action read the command's id and URL.
		final String commandId = edgeCommand.getId();
		final String urlString = edgeCommand.getUrl();
		try {
			// The interface scan and the upload run with this component's own permissions. A
			// checked exception thrown from run comes back wrapped in PrivilegedActionException
			// and is handled in the catch at the end.
			AccessController.doPrivileged(new PrivilegedExceptionAction<Void>() {
				@Override
				public Void run() throws CommandException {
					List<NetworkIfc> ifcList = buildInterfaceList();
		            String ifcListJson = null;
		            try {
		                // Jackson IOException on serialization ends the command with a failure
		                // status and skips the upload.
		                ifcListJson = _mapper.writeValueAsString(ifcList);
		            } catch (IOException e) {
		                String errMsg = _resources.getString("GetIPAddressCommand.error_serializing");
		                _logger.error(errMsg);
					statusDetailedMessage.append(MachineCommandHandler.statusDetailsMsg(this.getClass().toString(),
							errMsg));                
		                cloudGateway.submitStatus(MachineCommandHandler.createCommandStatus(commandId, TaskStatus.FAILURE,
		                        errMsg, statusDetailedMessage, startTime, System.currentTimeMillis()));
		                return null;
		            }
		            HttpResponseWrapper response;
		            try {
		                // The JSON bytes form a single multipart part named ifcListJson, using
		                // ifcListJson also as its file name; getBytes uses the platform default
		                // charset.
		                final HttpEntity entity = MultipartEntityBuilder.create()
		                        .addPart("ifcListJson", new InputStreamBody(
		                                new ByteArrayInputStream(ifcListJson.getBytes()), "ifcListJson"))
		                        .setContentType(ContentType.MULTIPART_FORM_DATA).build();
		                // A malformed command URL throws URISyntaxException here and is reported
		                // with the same failure path as an interrupted send.
		                HttpPut request = new HttpPut(new URI(urlString));
		                request.setEntity(entity);
		                statusDetailedMessage.append(MachineCommandHandler.statusDetailsMsg(this.getClass().toString(),
		                		_resources.getString("GetIPAddressCommand.sending-request")));                    
		                // Goes through the overridable getter rather than the field, so a subclass
		                // can supply another client.
		                response = getHttpClient().sendRequest(request);
		            } catch (InterruptedException | URISyntaxException e) {
		                String errMsg = _resources.getString("error_sending_payload");
		                _logger.error(errMsg, e);
					statusDetailedMessage.append(MachineCommandHandler.statusDetailsMsg(this.getClass().toString(),
							errMsg));
		                cloudGateway.submitStatus(MachineCommandHandler.createCommandStatus(commandId, TaskStatus.FAILURE,
		                        errMsg, statusDetailedMessage, startTime, System.currentTimeMillis()));
		                return null;
		            }                
		            // A null response is reported separately, before any status code is read.
		            if (response == null) {
		                String errMsg = _resources.getString("null.response");
		                _logger.error(errMsg);
					statusDetailedMessage.append(MachineCommandHandler.statusDetailsMsg(this.getClass().toString(),
							errMsg));
		                cloudGateway.submitStatus(MachineCommandHandler.createCommandStatus(commandId, TaskStatus.FAILURE,
		                        errMsg, statusDetailedMessage, startTime, System.currentTimeMillis()));
		                return null;
		            } else if (response.getStatusCode() != HttpStatus.SC_OK
		                    && response.getStatusCode() != HttpStatus.SC_CREATED
		                    && response.getStatusCode() != HttpStatus.SC_ACCEPTED
		                    && response.getStatusCode() != HttpStatus.SC_NO_CONTENT) {
		                String errMsg = _resources.getString("error_sending_payload_with_status",
		                        response.getStatusCode());
		                _logger.error(errMsg);
					statusDetailedMessage.append(MachineCommandHandler.statusDetailsMsg(this.getClass().toString(),
							errMsg));                    
		                cloudGateway.submitStatus(MachineCommandHandler.createCommandStatus(commandId, TaskStatus.FAILURE,
		                        errMsg, statusDetailedMessage, startTime, System.currentTimeMillis()));
		                return null;
		            }
		            String dbgMsg = _resources.getString("GetIpAddressCommand.ip-address.upload");
		            if (_logger.isDebugEnabled()) {
		                _logger.debug(dbgMsg);
		            }
				statusDetailedMessage.append(MachineCommandHandler.statusDetailsMsg(this.getClass().toString(), dbgMsg));
		            cloudGateway.submitStatus(MachineCommandHandler.createCommandStatus(commandId, TaskStatus.SUCCESS, dbgMsg,
		                    statusDetailedMessage, startTime, System.currentTimeMillis()));
		            return null;
				}
			});
		} catch (PrivilegedActionException pae) {
			// The cause is the checked exception raised inside run; a CommandException supplies
			// its own reason text.
			Throwable th = pae.getCause();
			if (th instanceof CommandException) {
				String errMsg = ((CommandException)th).getReason();
				_logger.error(errMsg);
				statusDetailedMessage.append(MachineCommandHandler.statusDetailsMsg(this.getClass().toString(), errMsg));
				cloudGateway.submitStatus(MachineCommandHandler.createCommandStatus(commandId, TaskStatus.FAILURE,
						errMsg, statusDetailedMessage, startTime, System.currentTimeMillis()));
			} else {
				// Any other cause uses its message, falling back to a generic resource string when
				// that message is null.
				String errMsg = th.getMessage();
				if (errMsg == null)
					errMsg = _resources.getString("GetIPAddressCommand.error_generic");
				_logger.error(errMsg);
				statusDetailedMessage.append(MachineCommandHandler.statusDetailsMsg(this.getClass().toString(), errMsg));
				cloudGateway.submitStatus(MachineCommandHandler.createCommandStatus(commandId, TaskStatus.FAILURE,
						errMsg, statusDetailedMessage, startTime, System.currentTimeMillis()));
			}
		} 
	}
    
	/**
	 * Optional single reference paired with unsetHttpClientFactory, so the component can start
	 * before any factory is available.
	 */
	@Reference(type = '?')
	public void setHttpClientFactory(IPredixCloudHttpClientFactory service) {
		this.httpClientFactory = service;
		try {
			// On ConfigurationException the client stays as it was (null on a first bind), and
			// later commands report not enrolled.
			httpClient = httpClientFactory.createPredixCloudHttpClient();
		} catch (ConfigurationException e) {
		    _logger.error(_resources.getString("create-httpclient.error"), e);
		}
	}

	public void unsetHttpClientFactory(IPredixCloudHttpClientFactory service) {
		closeHttpClient();
	}
	/**
	 * The factory field is cleared only when a client existed; a second call, for example unbind
	 * followed by deactivate, sees null and does nothing.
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
     * Returns one entry per interface reported by the JDK, in enumeration order and with no
     * filtering, so loopback and inactive interfaces appear too. Each address is sorted into inet4
     * or inet6 by its class.
     */
    protected List<NetworkIfc> buildInterfaceList() throws CommandException {
        Enumeration<NetworkInterface> ifcs;
        try {
            ifcs = NetworkInterface.getNetworkInterfaces();
        
            List<NetworkIfc> ifcList = new ArrayList<>();
            while(ifcs.hasMoreElements()) {
                NetworkInterface currentIfc = ifcs.nextElement();
                NetworkIfc ifc = new NetworkIfc();
                ifc.setName(currentIfc.getName());
                ifc.setDisplayName(currentIfc.getDisplayName());
                List<InterfaceAddress> addrs = currentIfc.getInterfaceAddresses();
                for (InterfaceAddress ifcAddr :addrs) {
                    InetAddress addr = ifcAddr.getAddress();
                    // The prefix length is appended in CIDR form, e.g. 24 gives /24 for an IPv4
                    // address and 64 gives /64 for a typical IPv6 one.
                    String subnet = "/" + ifcAddr.getNetworkPrefixLength();
                    if (addr instanceof Inet4Address) {
                        ifc.addInet4(addr.getHostAddress() + subnet);
                    } else if (addr instanceof Inet6Address) {
                    	// remove the '%xx' zone part of the IPv6 address
						String hostAddress = addr.getHostAddress().split("%")[0];
						// For example, fe80::1%eth0 becomes fe80::1, which is stored as
						// fe80::1/64.
						ifc.addInet6(hostAddress + subnet);
                    }
                }
                ifcList.add(ifc);
            }
        
            return ifcList;
        } catch (SocketException e) {
            String errMsg = _resources.getString("GetIPAddressCommand.get-network-interface.error");
            _logger.error(errMsg, e);
            // Wrapped as CommandException so that doCommand's PrivilegedActionException handler
            // can report its reason as a failure.
            throw new CommandException(errMsg, e);
        }
        
    }

	@Override
	public MachineCommandType getMachineCommandType() {
		// Identifies this implementation as the one serving GET_IP commands.
		return MachineCommandType.GET_IP;
	}
}
