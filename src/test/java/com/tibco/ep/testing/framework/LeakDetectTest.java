package com.tibco.ep.testing.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LeakDetectTest extends UnitTest
{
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
	public void leakNamesClassAndCount()
	{
		TestObject.create("a", "b");
		assertTrue(leaks(), leaks().contains(LEAKED));
	}

	@Test
	public void verboseClassListsEachLeakedObject()
	{
		addVerboseTransactionalMemoryLeakDetection(TestObject.class.getName());
		initialize();
		TestObject.create("a", "b");
		String leaks = leaks();
		assertTrue(leaks, leaks.contains(LEAKED));
		assertEquals(leaks, 3, leaks.split(TestObject.class.getName() + ": leaked ").length);
	}

	@Test
	public void disabledDetectionReportsNothing() throws Exception
	{
		disableTransactionalMemoryLeakDetection();
		TestObject.create("a");
		complete();
	}
}
