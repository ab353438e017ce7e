package com.tibco.ep.testing.framework;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.Transaction;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.Managed;
import com.kabira.platform.highavailability.NodeNotifier;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Node notifier that keeps a registry of the nodes in the cluster.
 * 
 * It makes the local node know when other nodes in the cluster become available/unavailable.
 * 
 * This is NOT a general class, simply the standard implementation for use in the multi node testing framework
 *
 */
final class MultiNodeNotifier extends NodeNotifier 
{
	private static final Logger logger = LoggerFactory.getLogger(MultiNodeNotifier.class);

	/**
	 * One managed Node per node name. The unique ByName key lets getOrCreate find an existing row
	 * instead of adding a duplicate.
	 */
	@Managed
	@Key(
			name="ByName",
			fields={ "nodeName" },
			unique=true
			)
	static class Node 
	{
		final String nodeName;
		
		Node(String nodeName)
		{
			this.nodeName = nodeName;
		}
		
		// Returns the existing Node for the name under a write lock, or creates one. It needs an
		// active transaction.
		static Node getOrCreate(String nodeName)
		{
			KeyManager<Node> km = new KeyManager<Node>();
			KeyQuery<Node> kq = km.createKeyQuery(Node.class, "ByName");
			KeyFieldValueList vl = new KeyFieldValueList();
			vl.add("nodeName", nodeName);
			kq.defineQuery(vl);
			
			return kq.getOrCreateSingleResult(LockMode.WRITELOCK, null);
		}
	}
	
	/**
	 * Registers the local node as soon as the notifier is built, so getNodes includes it alongside
	 * remote nodes.
	 */
	MultiNodeNotifier()
	{
		// Add the current node to the nodes registry
		// Normally nodes are notified automatically when they disconnect (crash or shutdown)
		// but we need the list within our app in order to control the test sequence
		
		Node.getOrCreate(System.getProperty("com.kabira.platform.node.name"));
	}

	@Override
	protected void active(String remoteNode) 
	{
		logger.debug("Node {} is active", remoteNode);
		
		// Maintain the nodes registry
		
		Node.getOrCreate(remoteNode);
	}

	@Override
	protected void unavailable(String remoteNode) 
	{
		// getOrCreate then delete also works for a node that was never registered: the row is
		// created and removed in the same step.
		logger.debug("Node {} is unavailable", remoteNode);
		
		// Maintain the nodes registry
	
		ManagedObject.delete(Node.getOrCreate(remoteNode));
	}
	
	/**
	 * Joins the caller's transaction if one is active, otherwise opens its own. Order follows the
	 * extent and is not sorted.
	 */
	static List<String> getNodes()
	{
		final List<String> nodes = new ArrayList<>();
		if (Transaction.isActive())
		{
			for (Node n : ManagedObject.extent(Node.class))
			{
				nodes.add(n.nodeName);
			}
		}
		else
		{
			new Transaction("Set State")
			{
				@SuppressWarnings("synthetic-access")
				@Override
				protected void run() throws Rollback 
				{
					for (Node n : ManagedObject.extent(Node.class))
					{
						nodes.add(n.nodeName);
					}
				}
			}.execute();
		}
		return nodes;	
	}
}
