package com.ge.dspmicro.commandhandler.machine.api;

public enum MachineCommandType {
	REFRESH("refresh"),
	RESTART("restart"),
	GET_AVAILABLE_LOGS("get_available_logs"),
	GETLOG("getlogs"),
	UPLOADCONFIG("uploadconfig"),
	ENABLEHTTPTUNNEL("enablehttptunnel"),
	DISABLEHTTPTUNNEL("disablehttptunnel"),
	ENABLE_WEB("enableweb"),
	DISABLE_WEB("disableweb"),
	SET_POLLING("setpolling"),
	GET_IP("ipaddress"),
	GET_DEVICE_INFO("deviceinfo"),
	PROSYST_KEY("prosystkey"),
	RENEW_CERTIFICATE("renew_certificate"),
	START_OPENVPN("start_openvpn"),
	STOP_OPENVPN("stop_openvpn"),
	SET_OPENVPN_LOG_VERBOSITY("set_openvpn_log_verbosity"),
	OTHER("other");
	
	public static final String MACHINE_HANDLER_TYPE = "Machine"; // Constant value for the Handler Type
	
	// Special keys contained in the payload
	public static final String KEY_POLLING_TIME = "PollingTime"; // Key used for both command payload and refresh status payload
	public static final String KEY_MACHINE_LOG_URI_NAME = "name"; 
	
	/**
	 * Returns enum Command based on the requested command string.
	 * Returns OTHER if command not found in the enum.
	 * @param command
	 * @return MachineCommandType
	 */
	public static MachineCommandType getMachineCommand(String command) {
		if (command == null || command.trim().isEmpty()) {
			return OTHER;	
		}
		
		String commandParam = command.trim();
		for (MachineCommandType enumCommandValue : MachineCommandType.values()) {
			if (commandParam.equalsIgnoreCase(enumCommandValue.toString())) {
				return enumCommandValue;
			}
		}
		
		return OTHER;
	}

	/**
	 * Command string as sent by the cloud
	 */
	private String machineCommand;

	private MachineCommandType(String machineCommand) {
		this.machineCommand = machineCommand;
	}
	
	@Override
	public String toString() {
		return machineCommand;
	}
}
