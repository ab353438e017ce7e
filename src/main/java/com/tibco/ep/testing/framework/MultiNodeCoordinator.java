/*
 * Makes the nodes of a cluster meet at a named state before any of them moves on. Each caller
 * writes its state into a MultiNodeWorker keyed by node name and caller source. The node whose
 * name sorts first polls every other node's worker, and once all match it writes the state into a
 * shared last-agreed record. The other nodes poll that record instead. Every read and write runs
 * in its own transaction, on a separate thread when the caller is already inside one, and cleanup
 * removes the local node's workers at the end of a test.
 */
package com.tibco.ep.testing.framework;

import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.QueryScope;
import com.kabira.platform.Transaction;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MultiNodeCoordinator
{
	static final String TIMEOUT = "WaitForState FAILED - gave up waiting for node {0} at state {1} in {2}";
	static final String FINISHED = "All nodes [{0}] at state {1} in {2}";
	private final static Logger LOGGER = LoggerFactory.getLogger(MultiNodeCoordinator.class);
	private final static String NODE_NAME = System.getProperty("com.kabira.platform.node.name");
	
	private final String source;
	
	public MultiNodeCoordinator(String source)
	{
		this.source = source;
	}
	
	public MultiNodeCoordinator()
	{
		// Stack index 0 is getStackTrace and index 1 is this constructor, so index 2 is the
		// caller; source becomes something like "MyTest.testA".
		StackTraceElement c = Thread.currentThread().getStackTrace()[2];
		source = c.getClassName() + "." + c.getMethodName();
	}
	
	/**
	 * Deletes every worker of this node, found by a local-only query, in one transaction;
	 * UnitTest.complete calls it after each test.
	 */
	static void cleanup()
	{
		new Transaction("Cleanup")
		{
			@Override
			protected void run() 
			{
				for (MultiNodeWorker w : MultiNodeWorker.getByNodeName(NODE_NAME, QueryScope.QUERY_LOCAL))
				{
					ManagedObject.delete(w);
				}
			}
		}.execute();
	}

	/**
	 * Synchronising on state - all nodes move through all new state prior to any node moving on
	 * 
	 * Always includes a sensible timeout
	 * 
	 * @param state
	 * @param waitSeconds
	 * @throws MultiNodeException
	 */
	public void waitForState(Enum<?> state, int waitSeconds) throws MultiNodeException
	{
		waitForState(state.toString(), waitSeconds);
	}
	
	
	/**
	 * Synchronising on state - all nodes move through all new state prior to any node moving on
	 * 
	 * Always includes a sensible timeout
	 * 
	 * @param state
	 * @param waitSeconds
	 * @throws MultiNodeException
	 */
	public void waitForState(String state, int waitSeconds) throws MultiNodeException
	{
		// Setting the same state as last time is refused, since the state comparisons below could
		// not tell the new call apart from the earlier one.
		boolean setSuccess = runInDetachedTransaction("Node " + NODE_NAME + " set state: " + state,
				() ->
				{
					MultiNodeWorker currentState = MultiNodeWorker.getOrCreate(NODE_NAME, source);
					if (state.equals(currentState.getState()))
					{
						return false;
					}
					currentState.setState(state);
					
					return true;
				}
		);
		if (!setSuccess)
		{
			throw new MultiNodeException("Attempt to wait for new state " + state + " identical to previous state");
		}
		List<String> nodes = MultiNodeNotifier.getNodes();
		
		// Sorting makes every node pick the same manager, the smallest name; for nodes
		// ["B","A","C"] that is "A".
		Collections.sort(nodes);
		
		String managerNode = nodes.get(0);

		// For example, waitSeconds 300 gives 1500 polls of 200 ms; with zero or less the do-while
		// still makes exactly one pass.
		int maxTries = waitSeconds * 5; // 200 ms lumps - 5 at a time
		boolean allFound;
		do
		{
			if (managerNode.equals(NODE_NAME))
			{
				// left most node is the manager
				allFound = true;
				
				for (final String node : nodes)
				{
					if (node.equals(NODE_NAME)) continue;
					// Reads each other node's worker cluster-wide under a read lock; the first
					// node not yet at the state ends the scan with allFound false.
					allFound = runInDetachedTransaction("Wait For State " + state + " on node " + node,
						() ->
						{
							MultiNodeWorker worker = MultiNodeWorker.getByNodeNameSource(node, source, 
									QueryScope.QUERY_CLUSTER, LockMode.READLOCK);
							boolean ret = false;
							try
							{
								if (worker != null && worker.getState().equals(state))
								{
									ret = true;
								}
							}
							catch (NullPointerException e)
							{
								
							}
							
							return ret;
						}
				);
					if (!allFound)
					{
						break;
					}
				}

				
				// The manager set its own state above, so publishing here means every node has
				// reached it.
				if (allFound)
				{
					// All nodes have this new state - so set the last-agreed-by -all-nodes state
					runInDetachedTransaction("Update shared state to: " + state,
							() -> {	MultiNodeWorker.getOrCreateLastAgreedState().setState(state);
							return true;
				});
				}
			}
			else
			{
				// Not manager node so just wait for the manager to decide if its time to move on...
				
				assert !managerNode.equals(NODE_NAME);
				
				// A null record means the manager has not published anything yet, which counts as
				// not found.
				allFound = runInDetachedTransaction("Wait for shared state to be: " + state,
					() -> {
				MultiNodeWorker last = MultiNodeWorker.getCurrentLastAgreedState();
				return last != null && state.equals(last.getState());
					});
			}
			// An interrupt is only logged, so the poll still counts down and goes on.
			if (!allFound)
			{
				try 
				{
					Thread.sleep(200);
				} 
				catch (InterruptedException e) 
				{
					LOGGER.warn("Interrupted", e);
				}
				maxTries--;
			}
		}
		while (!allFound && maxTries > 0);
		
		// Re-reads every node, the local one included, and reports the first one lacking the
		// state. If all now match, for example because they arrived after the deadline, the node
		// stays "__unknown__".
		if (!allFound)
		{
			String failedNode = "__unknown__";
			for (final String node : nodes)
			{
				boolean found = runInDetachedTransaction("Wait For State " + state + " on node " + node,
					() ->
					{
						MultiNodeWorker worker = MultiNodeWorker.getByNodeNameSource(node, source, 
								QueryScope.QUERY_CLUSTER, LockMode.READLOCK);
						return (worker != null && worker.getState().equals(state));
					}
				);
				if (!found)
				{
					failedNode = node;
					break;
				}
			}
			
			throw new MultiNodeException(MessageFormat.format(TIMEOUT,
											failedNode, state, source));
		}
		
		LOGGER.info(MessageFormat.format(
				FINISHED, String.join(", ", nodes), state, source));
	}
	
	/**
	 * Uses the default limit of 300 seconds.
	 */
	public void waitForState(Enum<?> state) throws MultiNodeException
	{
		waitForState(state, 300);
	}
	
	public void waitForState(String state) throws MultiNodeException
	{
		waitForState(state.toString(), 300);
	}
	
	/**
	 * A new thread has no transaction, so the work runs outside the caller's one. The join makes
	 * the thread's write to result visible before it is read.
	 */
	private boolean runInDetachedTransaction(String transactionName, BooleanMethod code)
	{
		if (Transaction.isActive())
		{
			// Runs the transaction on a new thread, detached from the currently active transaction
			
			return new Thread()
			{
				private boolean result;

				@Override
				public void run()
				{
					result = runInNewTransaction(transactionName, code);
				}

				boolean go()
				{
					start();
					try {
						join();
					} catch (InterruptedException e) {
						LOGGER.warn("Interrupted", e);
					}
					return this.result;
				}
			}.go();
		}
		else
		{
			return runInNewTransaction(transactionName, code);
		}
	}

	
	
	/**
	 * The assertion holds because runInDetachedTransaction only calls this when no transaction is
	 * active, or from a fresh thread.
	 */
	private boolean runInNewTransaction(String transactionName, BooleanMethod code)
	{
		
		assert !Transaction.isActive();
		return new Transaction(transactionName)
		{
			private boolean result;

			protected void run() 
			{
				result = code.run();
			}
			
			boolean go()
			{
				execute();
				return this.result;
			}
		}.go();
	}
	
	/**
	 * Lets the lambdas above return a boolean from inside a transaction.
	 */
	private static interface BooleanMethod
	{
		boolean run();
	}
}
