/*
 * Stand-in for the node runtime: the engine's abort test mode flag.
 */
package com.kabira.platform.swbuiltin;

import com.kabira.platform.Node;

public final class EngineServices
{
	private EngineServices()
	{
	}

	/**
	 * While on, every transaction of the node is rolled back once at its end and run again.
	 */
	public static void enableAbortTestMode()
	{
		Node.current().setAbortTestMode(true);
	}

	public static void disableAbortTestMode()
	{
		Node.current().setAbortTestMode(false);
	}
}
