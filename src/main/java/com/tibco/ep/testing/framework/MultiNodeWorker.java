/*
 * Stores, as a managed object, the state a node last reached for one coordinator source, so any
 * node can read another node's state. Every lookup builds a key query and locks what it finds: a
 * write lock for getOrCreate and getByNodeName, the caller's choice for getByNodeNameSource. The
 * callers run these lookups inside a transaction, as TwoNodes does. The cluster's agreed state is
 * a worker whose node name and source are both LAST_AGREED_STATE, so the same unique key finds it.
 */
package com.tibco.ep.testing.framework;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.QueryScope;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.Managed;

import java.util.List;

/**
 * The current state of one node for one coordinator source. The manager node also keeps, under a
 * reserved node name and source, the last state that every node has agreed, which the other nodes
 * read. No node's cleanup deletes it, so it outlives the test of the node that set it.
 */
@Managed
@Key(name = "ByNodeNameSource", fields = { "nodeName", "source" }, unique = true)
@Key(name = "ByNodeName", fields = { "nodeName" }, unique = false)
final class MultiNodeWorker
{
	// Used as both key fields of the agreed-state worker, so that worker shares the
	// ByNodeNameSource key space with the workers of real nodes.
	private final static String LAST_AGREED_STATE = "__lastAgreedState__";

	final String nodeName;
	final String source;
	// In neither key, so it can change freely; it stays null on a new worker until setState is
	// called.
	private String state;

	MultiNodeWorker(String nodeName, String source)
	{
		this.nodeName = nodeName;
		this.source = source;
	}

	/**
	 * Returns this node's worker for the source under a write lock, creating it when there is none.
	 */
	static MultiNodeWorker getOrCreate(String nodeName, String source)
	{
		return query("ByNodeNameSource", nodeName, source).getOrCreateSingleResult(LockMode.WRITELOCK, null);
	}

	/**
	 * Returns every worker of the node in the scope.
	 */
	static List<MultiNodeWorker> getByNodeName(String nodeName, QueryScope scope)
	{
		return query("ByNodeName", nodeName, null).getResults(LockMode.WRITELOCK, scope);
	}

	/**
	 * Returns the worker of the node for the source, or null.
	 */
	static MultiNodeWorker getByNodeNameSource(String nodeName, String source, QueryScope scope, LockMode lockMode)
	{
		return query("ByNodeNameSource", nodeName, source).getSingleResult(lockMode, scope);
	}

	/**
	 * Returns the last agreed state that this node, the manager, keeps for the cluster.
	 */
	static MultiNodeWorker getOrCreateLastAgreedState()
	{
		return getOrCreate(LAST_AGREED_STATE, LAST_AGREED_STATE);
	}

	/**
	 * Returns the last agreed state of the cluster, or null before the manager has set one.
	 */
	static MultiNodeWorker getCurrentLastAgreedState()
	{
		// Reads across the whole cluster under a read lock, so every node sees the value that the
		// manager keeps locally.
		return getByNodeNameSource(LAST_AGREED_STATE, LAST_AGREED_STATE, QueryScope.QUERY_CLUSTER, LockMode.READLOCK);
	}

	private static KeyQuery<MultiNodeWorker> query(String keyName, String nodeName, String source)
	{
		KeyQuery<MultiNodeWorker> kq = new KeyManager<MultiNodeWorker>().createKeyQuery(MultiNodeWorker.class, keyName);
		KeyFieldValueList vl = new KeyFieldValueList();
		vl.add("nodeName", nodeName);
		// ByNodeName has only the nodeName field, so getByNodeName passes a null source and
		// nothing is added for it.
		if (source != null)
		{
			vl.add("source", source);
		}
		kq.defineQuery(vl);
		return kq;
	}

	String getState()
	{
		return this.state;
	}

	void setState(String state)
	{
		this.state = state;
	}
}
