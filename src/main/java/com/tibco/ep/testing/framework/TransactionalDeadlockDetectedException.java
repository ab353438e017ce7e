/*
 * Checked exception that UnitTest.complete rethrows when deadlock detection reports a deadlock;
 * constructors hand message and cause to Exception.
 */
package com.tibco.ep.testing.framework;

public class TransactionalDeadlockDetectedException extends Exception
{
	private static final long serialVersionUID = -2727103559551079966L;

	public TransactionalDeadlockDetectedException(String message)
	{
		super(message);
	}
	
	public TransactionalDeadlockDetectedException(Throwable cause)
	{
		super(cause);
	}
	
	public TransactionalDeadlockDetectedException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
