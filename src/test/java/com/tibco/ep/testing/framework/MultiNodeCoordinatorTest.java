/*
 * Checks on one node that a coordinator passes a new state at once but rejects the same state
 * twice in a row, and that complete() resets it so the state can be passed again.
 */
package com.tibco.ep.testing.framework;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MultiNodeCoordinatorTest extends UnitTest
{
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

	@Test
	public void oneNodePassesEachNewStateOnce() throws Exception
	{
		MultiNodeCoordinator coordinator = new MultiNodeCoordinator();
		coordinator.waitForState("a");
		try
		{
			coordinator.waitForState("a");
			fail("The same state was passed twice");
		}
		catch (MultiNodeException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("identical to previous state"));
		}
		// The workers are named in IgnoreLeaks, so complete() reports no leak, and it clears them.
		complete();
		initialize();
		// The same coordinator instance passes "a" again, so what it compares against is the
		// stored worker that complete() cleared.
		coordinator.waitForState("a");
	}
}
