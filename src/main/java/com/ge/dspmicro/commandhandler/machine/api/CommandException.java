/*
 * Checked exception that carries a failure reason string and can wrap the underlying cause.
 */
package com.ge.dspmicro.commandhandler.machine.api;

public class CommandException extends Exception {
	private static final long serialVersionUID = 1L;
	/**
	 * Stored apart from the superclass message, so getMessage yields null or the cause's text,
	 * never this reason.
	 */
	private String reason;
	
	public CommandException(String failureReason) {
		reason = failureReason;
	}
	
	public CommandException(String failureReason, Throwable cause) {
		super(cause);
		reason = failureReason;
	}
	
	public String getReason() {
		return reason;
	}
	
}
