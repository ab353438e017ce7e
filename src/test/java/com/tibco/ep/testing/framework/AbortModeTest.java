/*
 * Checks transactional abort mode: while it is on, each transaction body runs a second time, and
 * the mode lasts for only one initialize() to complete() window. runsToCreate counts body runs
 * through an AtomicInteger that the anonymous Transaction captures, and objects() counts the
 * extent.
 */
package com.tibco.ep.testing.framework;

import static org.junit.Assert.assertEquals;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.Transaction;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AbortModeTest extends UnitTest
{
	@Before
	public void setUp()
	{
		initialize();
	}

	@After
	public void tearDown() throws Exception
	{
		TestObject.deleteAll();
		complete();
	}

	/**
	 * Creates the object in a transaction and gives how often its run() ran.
	 */
	private static int runsToCreate(String name)
	{
		AtomicInteger runs = new AtomicInteger();
		new Transaction()
		{
			@Override
			protected void run()
			{
				runs.incrementAndGet();
				TestObject.lock(name);
			}
		}.execute();
		return runs.get();
	}

	private static int objects()
	{
		AtomicInteger count = new AtomicInteger();
		new Transaction()
		{
			@Override
			protected void run()
			{
				// Reset on every run, because under abort mode the body runs more than once and
				// each run must count from zero.
				count.set(0);
				ManagedObject.extent(TestObject.class).forEach(o -> count.incrementAndGet());
			}
		}.execute();
		return count.get();
	}

	@Test
	public void abortModeRunsEachTransactionAgainUntilTurnedOff() throws Exception
	{
		enableTransactionalAbortMode();
		initialize();
		// Two runs still leave one object, because lock finds an existing object by name before it
		// creates one.
		assertEquals(2, runsToCreate("a"));
		assertEquals(1, objects());
		TestObject.deleteAll();
		complete();

		initialize();
		// In a new window that is not enabled again, the body runs once, so enabling does not
		// carry over.
		assertEquals(1, runsToCreate("b"));

		enableTransactionalAbortMode();
		initialize();
		// Disabling after initialize() still takes effect in the current window.
		disableTransactionalAbortMode();
		assertEquals(1, runsToCreate("c"));
	}
}
