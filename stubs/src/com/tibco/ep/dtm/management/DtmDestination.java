/*
 * Stand-in for the node runtime: the service, a node, that an admin command runs against.
 */
package com.tibco.ep.dtm.management;

public class DtmDestination
{
	final String serviceName;
	final DtmContext context;
	int discoveryPort;

	public DtmDestination(String serviceName, DtmContext context)
	{
		this.serviceName = serviceName;
		this.context = context;
	}

	public void setDiscoveryPort(int discoveryPort)
	{
		// The port is only stored here: the node is found by name among the running nodes of this
		// JVM, not through discovery.
		this.discoveryPort = discoveryPort;
	}
}
