/*
 * Lazily created shared wrapper around the "commandhandler" resource bundle that does not throw
 * for missing text. If the bundle fails to load, or a key is absent, it logs the problem and
 * returns the key itself. The varargs getString runs that text through MessageFormat, so
 * placeholders such as {0} are filled from the arguments.
 */
package com.ge.dspmicro.commandhandler.machinecomm.impl;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MachineCommandHandlerResources {
	private static final String BUNDLE = "commandhandler";
	private static Logger _logger = LoggerFactory.getLogger(MachineCommandHandlerResources.class);

	private static MachineCommandHandlerResources _resource;
	private ResourceBundle resources;

	protected MachineCommandHandlerResources() {
		try {
			resources = ResourceBundle.getBundle(BUNDLE);
		}catch(MissingResourceException ee){
			_logger.error("Missing Resource Bundle " + BUNDLE, ee);
		}
	}

	public static MachineCommandHandlerResources getInstance() {
		if (_resource == null) {
			_resource = new MachineCommandHandlerResources();
		}
		return _resource;
	}

	public ResourceBundle getResourceBundle() {
		return resources;
	}

	public String getString(String key) {
		if(resources == null){
			_logger.error("Missing Resource Bundle " + BUNDLE);
			return key;
		}else{
			try{
				return resources.getString(key);
			}catch(MissingResourceException ee){
				_logger.warn("Missing resource key=" + key);
				return key;
			}
		}
	}

	/**
	 * Fallback keys are formatted too, e.g. a missing key "x.{0}" with argument 5 yields "x.5";
	 * MessageFormat treats single quotes in the text as quoting.
	 */
	public String getString(String key, Object...args) {
		MessageFormat formatter = new MessageFormat(getString(key));
		return formatter.format(args);
	}
}
