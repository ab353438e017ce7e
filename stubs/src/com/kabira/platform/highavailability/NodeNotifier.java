/*
 * Stand-in for the node runtime: a managed object told when other nodes become active or
 * unavailable, while it exists.
 */
package com.kabira.platform.highavailability;

import com.kabira.platform.Node;
import com.kabira.platform.annotation.Managed;

@Managed
public abstract class NodeNotifier
{
	/**
	 * Enters the store of the current node; hears active for each node already running.
	 */
	protected NodeNotifier()
	{
		Node.register(this);
	}

	protected void active(String remoteNode)
	{
	}

	protected void unavailable(String remoteNode)
	{
	}
}
