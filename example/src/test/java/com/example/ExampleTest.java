/*
 * Shows the usual shape of a test on this framework. setUp opens the watched window with
 * initialize(). The test loads and activates a configuration with one substitution, prints object
 * statistics from an admin command and passes two coordinator states. tearDown removes every
 * configuration before complete() closes the window.
 */
package com.example;

import com.tibco.ep.testing.framework.Administration;
import com.tibco.ep.testing.framework.Configuration;
import com.tibco.ep.testing.framework.MultiNodeCoordinator;
import com.tibco.ep.testing.framework.UnitTest;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A test class as a user writes it: the framework watches each test between initialize() and
 * complete().
 */
public class ExampleTest extends UnitTest
{
	@Before
	public void setUp()
	{
		initialize();
	}

	@After
	public void tearDown() throws Exception
	{
		Configuration.deactiveAndRemoveAll();
		complete();
	}

	@Test
	public void configureAndCoordinate() throws Exception
	{
		Configuration configuration = Configuration.forFile("greeting.conf", Map.of("GREETING", "hello")).load().activate();
		System.out.println("Activated " + configuration);

		System.out.println(new Administration().execute("display", "statistics", Map.of("statistics", "object")).prettyPrint());

		MultiNodeCoordinator coordinator = new MultiNodeCoordinator();
		// Each state has to differ from the one passed just before; waiting twice in a row for
		// "configured" would fail, as MultiNodeCoordinatorTest shows.
		coordinator.waitForState("configured");
		coordinator.waitForState("done");
	}
}
