/*
 * Checks how complete() reports leaks. Managed objects made inside the window and not deleted are
 * reported by class and count. Classes named in the IgnoreLeaks property when the test is
 * constructed are skipped, and verbose classes list each leaked object. Disabling detection
 * reports nothing. leaks() turns the expected exception into its message and fails on any other
 * outcome.
 */
package com.tibco.ep.testing.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LeakDetectTest extends UnitTest
{
	/**
	 * Two instances, because each leaking test creates "a" and "b".
	 */
	private static final String LEAKED = "Managed object \"" + TestObject.class.getName() + "\" leaked 2 instances";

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

	private String leaks()
	{
		try
		{
			complete();
		}
		catch (TransactionalMemoryLeakException e)
		{
			return e.getMessage();
		}
		catch (TransactionalDeadlockDetectedException e)
		{
			throw new AssertionError(e);
		}
		fail("No leak reported");
		return null;
	}

	@Test
	public void leakNamesClassAndCountAfterEveryEndingStep() throws Exception
	{
		CountDownLatch timedOut = new CountDownLatch(1);
		setTimeoutSeconds(1);
		setTimeoutBehavior(timedOut::countDown);
		MultiNodeCoordinator coordinator = new MultiNodeCoordinator();
		coordinator.waitForState("a");
		TestObject.create("a", "b");
		String leaks = leaks();
		assertTrue(leaks, leaks.contains(LEAKED));
		// Passing "a" again works only because complete() cleared the worker even though it threw.
		coordinator.waitForState("a");
		// The timeout never fires, so complete() stopped it despite throwing.
		assertFalse(timedOut.await(2, TimeUnit.SECONDS));
	}

	@Test
	public void ignoredClassesAreNotReported() throws Exception
	{
		System.setProperty("IgnoreLeaks", "some.Other, " + TestObject.class.getName());
		// The property is read when the test object is constructed, so clearing it on the next
		// line still leaves the ignore list in force for test; the entries are comma-separated
		// with a space after the comma.
		UnitTest test = new LeakDetectTest();
		System.clearProperty("IgnoreLeaks");
		test.initialize();
		TestObject.create("a");
		// No exception here means the leaked object of an ignored class was not reported.
		test.complete();
	}

	@Test
	public void verboseClassListsEachLeakedObject()
	{
		addVerboseTransactionalMemoryLeakDetection(TestObject.class.getName());
		initialize();
		TestObject.create("a", "b");
		String leaks = leaks();
		assertTrue(leaks, leaks.contains(LEAKED));
		// Splitting on "<class>: leaked " gives three parts, which means two objects were listed.
		assertEquals(leaks, 3, leaks.split(TestObject.class.getName() + ": leaked ").length);
	}

	@Test
	public void disabledDetectionReportsNothing() throws Exception
	{
		disableTransactionalMemoryLeakDetection();
		TestObject.create("a");
		// Object "a" still exists, yet complete() returns normally.
		complete();
	}
}
