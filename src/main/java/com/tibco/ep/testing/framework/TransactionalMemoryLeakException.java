/*
 * Checked exception that UnitTest.complete rethrows when leak detection reports a leak;
 * constructors hand message and cause to Exception.
 */
package com.tibco.ep.testing.framework;

public class TransactionalMemoryLeakException extends Exception
{
	private static final long serialVersionUID = 4066541070855695284L;

	public TransactionalMemoryLeakException(String message)
	{
		super(message);
	}
	
	public TransactionalMemoryLeakException(Throwable cause)
	{
		super(cause);
	}
	
	public TransactionalMemoryLeakException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
