/*
 * Stand-in for the node runtime: a component's notifier, named in its ast.properties, created and
 * called by the node as it starts and stops.
 */
package com.kabira.platform.component;

public abstract class Notifier
{
	/**
	 * Called in a transaction as the node activates the component.
	 */
	protected void preConfigurationInitialize()
	{
	}

	/**
	 * Called in a transaction as the node stops.
	 */
	protected void postConfigurationTerminate()
	{
	}
}
