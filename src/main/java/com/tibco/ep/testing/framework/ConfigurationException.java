/*
 * A checked exception that carries only a message; ConfigurationTest compares those messages word
 * for word, so rewording them breaks it.
 */
package com.tibco.ep.testing.framework;

/**
 * Raised by Configuration when a configuration cannot be loaded, activated, deactivated or removed.
 */
public class ConfigurationException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ConfigurationException(String message)
	{
		super(message);
	}
}
