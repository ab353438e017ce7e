/*
 * An immutable pair of the reporting source and the text; the constructor is package-private, and
 * tests read getMessage() of the first error to see why a command failed.
 */
package com.tibco.ep.testing.framework;

/**
 * One status or error message of an admin command, with the source that reported it.
 */
public final class Message
{
	private final String source;
	private final String message;

	Message(String source, String message)
	{
		this.source = source;
		this.message = message;
	}

	/**
	 * @return the source that reported the message
	 */
	public String getSource()
	{
		return this.source;
	}

	/**
	 * @return the message text
	 */
	public String getMessage()
	{
		return this.message;
	}
}
