/*
 * A test class that runs at the same time on nodes A and B; each copy reads its own node name and
 * checks itself against the other node. It checks three things. A coordinator passes a state only
 * once the other node has reached it, which is seen by reading the other node's worker across the
 * cluster. The node registry lists both nodes. A state that only one node waits for times out.
 */
package com.tibco.ep.testing.framework;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.kabira.platform.LockMode;
import com.kabira.platform.QueryScope;
import com.kabira.platform.Transaction;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs on nodes A and B at once, through the stand-in's ClusterRunner (see MultiNodeTest).
 */
public class TwoNodes extends UnitTest
{
	private static final String NODE = System.getProperty("com.kabira.platform.node.name");
	/**
	 * Any node other than A takes A as the other node, so only the names A and B are expected.
	 */
	private static final String OTHER = NODE.equals("A") ? "B" : "A";

	@Before
	public void setUp()
	{
		initialize();
	}

	@After
	public void tearDown() throws Exception
	{
		complete();
	}

	private static String otherNodesState(String source)
	{
		// A one-element array so that the anonymous transaction can hand its result out.
		String[] state = new String[1];
		new Transaction()
		{
			@Override
			protected void run()
			{
				MultiNodeWorker worker = MultiNodeWorker.getByNodeNameSource(OTHER, source, QueryScope.QUERY_CLUSTER, LockMode.READLOCK);
				state[0] = worker == null ? null : worker.getState();
			}
		}.execute();
		return state[0];
	}

	@Test
	public void eachStateIsPassedAfterTheOtherNodeReachedIt() throws Exception
	{
		MultiNodeCoordinator coordinator = new MultiNodeCoordinator("states");
		coordinator.waitForState("one", 30);
		String other = otherNodesState("states");
		// After passing "one", the other node may already have moved on to "two".
		assertTrue(other, List.of("one", "two").contains(other));
		coordinator.waitForState("two", 30);
		other = otherNodesState("states");
		// The other node may have completed its test and cleared its worker since.
		assertTrue(other, other == null || other.equals("two"));
	}

	@Test
	public void registryHoldsBothNodes()
	{
		assertTrue(getNodes().toString(), getNodes().containsAll(List.of("A", "B")));
	}

	@Test
	public void stateOnlyOneNodeAsksForTimesOut()
	{
		// Only B waits, so A never reaches "alone", and B gives up after one second.
		if (NODE.equals("B"))
		{
			try
			{
				new MultiNodeCoordinator().waitForState("alone", 1);
				fail("B passed a state that A never reached");
			}
			catch (MultiNodeException e)
			{
				assertTrue(e.getMessage(), e.getMessage().contains("gave up waiting for node A at state alone"));
			}
		}
	}
}
