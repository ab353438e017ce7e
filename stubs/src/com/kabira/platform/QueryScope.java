/*
 * Stand-in for the node runtime: the nodes a query reads.
 */
package com.kabira.platform;

public final class QueryScope
{
	/** The caller's node. */
	public static final QueryScope QUERY_LOCAL = new QueryScope();
	/** Every node of the cluster. */
	public static final QueryScope QUERY_CLUSTER = new QueryScope();

	private QueryScope()
	{
	}
}
