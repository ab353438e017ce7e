/*
 * Checked exception from MultiNodeCoordinator.waitForState, thrown for a repeated state or when
 * nodes fail to reach it in time.
 */
package com.tibco.ep.testing.framework;

public class MultiNodeException extends Exception
{
	private static final long serialVersionUID = -1622384740069682069L;

	public MultiNodeException(String message)
	{
		super(message);
	}
	
	public MultiNodeException(Throwable cause)
	{
		super(cause);
	}
	
	public MultiNodeException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
