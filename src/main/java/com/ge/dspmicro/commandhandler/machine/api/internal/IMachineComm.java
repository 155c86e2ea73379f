package com.ge.dspmicro.commandhandler.machine.api.internal;

import com.ge.dspmicro.cloud.gateway.api.ICloudGateway;
import com.ge.dspmicro.commandhandler.machine.api.MachineCommandType;
import com.ge.predixmachine.datamodel.commandcomm.EdgeCommand;

/**
 * Interface defining methods to implement this service. This interface implementation is used in the Machine CommandHandler Agent.
 */
public interface IMachineComm {
	
	/**
	 * Return the Machine Command Type that this service handles
	 * @return Machine Command Type
	 */
	public MachineCommandType getMachineCommandType();
	
	/**
	 * Implementation of the command handler, which is called by the Machine Manager to invoke the service.
	 * @param edgeCommand the command to be executed
	 * @param cloudGateway the cloud gateway service to use to submit the command status
	 * @param statusDetailedMessage buffer to place error status message when (e.g. exceptions) errors occur
	 */
	public void doCommand(EdgeCommand edgeCommand, ICloudGateway cloudGateway, StringBuffer statusDetailedMessage);
}
