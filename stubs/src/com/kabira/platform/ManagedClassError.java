/*
 * Stand-in for the node runtime: thrown when a class that is not managed is used as one.
 */
package com.kabira.platform;

public class ManagedClassError extends Error
{
	private static final long serialVersionUID = 1L;

	public ManagedClassError(String message)
	{
		super(message);
	}
}
