/*
 * Runs admin commands through Administration and checks the Results they return. The object
 * statistics must count the managed objects this test made. A command aimed at an unknown service
 * must fail, with that name in its first error. The node registry must hold the local node.
 */
package com.tibco.ep.testing.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.tibco.ep.dtm.management.DtmResults;
import com.tibco.ep.dtm.management.DtmRow;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AdministrationTest extends UnitTest
{
	private final Map<String, String> objectStatistics = new HashMap<>(Map.of("statistics", "object"));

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

	@Test
	public void objectStatisticsCountTheTestsObjects()
	{
		TestObject.create("a", "b", "c");
		Results results = new Administration().execute("display", "statistics", objectStatistics);
		assertEquals(results.prettyPrint(), 0, results.returnCode());
		String count = null;
		for (DtmResults result : results.getCommandResults())
		{
			for (DtmRow row : result.getResultSet())
			{
				// Column 1 holds the class name and column 2 its instance count as text, so the
				// count is compared with the string "3".
				if (row.getColumn(1).equals(TestObject.class.getName()))
				{
					count = row.getColumn(2);
				}
			}
		}
		assertEquals("3", count);
	}

	@Test
	public void commandForMissingServiceFails()
	{
		// The four-argument form names the target first; with "nosuchnode" nothing matches, so the
		// return code is non-zero.
		Results results = new Administration().execute("nosuchnode", "display", "statistics", objectStatistics);
		assertNotEquals(0, results.returnCode());
		assertTrue(results.prettyPrint(), results.getErrorMessages().get(0).getMessage().contains("nosuchnode"));
	}

	@Test
	public void registryHoldsLocalNode()
	{
		assertTrue(UnitTest.getNodes().contains(System.getProperty("com.kabira.platform.node.name")));
	}
}
