/*
 * Exercises the configuration lifecycle of load, activate, deactivate and remove on the local
 * node. Each step is checked through Configuration's own state and also by asking the node
 * directly with a deactivate admin command. The error text of that command tells the states apart:
 * it ends " is not active" for a configuration that is only loaded and " is not loaded" for one
 * that was removed. Every configuration comes from app.conf with HOSTS and VERSION substituted,
 * and tearDown removes whatever a test left behind.
 */
package com.tibco.ep.testing.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ConfigurationTest extends UnitTest
{
	private static final String APP = "configurations/app.conf";
	private static final String NODE = System.getProperty("com.kabira.platform.node.name");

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

	private static Configuration app(String version)
	{
		// The name comes out as "example-a,b", so HOSTS ends up in the name and VERSION becomes
		// the version.
		return Configuration.forFile(NODE, APP, Map.of("HOSTS", "a,b", "VERSION", version), "configurations/app.subs");
	}

	/**
	 * The node's answer to deactivating the configuration: its error, or "" when it succeeds.
	 */
	private static String nodeDeactivate(Configuration configuration)
	{
		Map<String, String> parameters = new HashMap<>();
		parameters.put("type", configuration.getType().get());
		parameters.put("name", configuration.getName().get());
		parameters.put("version", configuration.getVersion().get());
		// On an active configuration this really deactivates it, so the tests call it only where
		// the configuration is expected to be inactive or gone.
		Results results = new Administration().execute("deactivate", "configuration", parameters);
		return results.returnCode() == 0 ? "" : results.getErrorMessages().get(0).getMessage();
	}

	private static String error(Configuration configuration, String step)
	{
		try
		{
			// Any step other than load or activate is treated as remove.
			switch (step)
			{
				case "load":
					configuration.load();
					break;
				case "activate":
					configuration.activate();
					break;
				default:
					configuration.remove();
			}
		}
		catch (ConfigurationException e)
		{
			return e.getMessage();
		}
		// fail throws AssertionError, so the null return is never reached; Java still requires a
		// return statement.
		fail(step + " succeeded");
		return null;
	}

	@Test
	public void lifecycleWithSubstitutions() throws Exception
	{
		Configuration configuration = app("1").load();
		assertEquals(Optional.of("example-a,b"), configuration.getName());
		assertEquals(Optional.of("1"), configuration.getVersion());
		assertEquals(Optional.of("com.example.app"), configuration.getType());
		assertTrue(nodeDeactivate(configuration).endsWith(" is not active"));

		configuration.activate();
		assertTrue(configuration.isActive());
		// Remove is refused while the configuration is active, and the deactivate that follows
		// shows it was left active.
		assertTrue(error(configuration, "remove").contains("is still active"));

		configuration.deactivate();
		assertTrue(nodeDeactivate(configuration).endsWith(" is not active"));

		configuration.remove();
		assertFalse(configuration.isLoaded());
		assertTrue(nodeDeactivate(configuration).endsWith(" is not loaded"));
		// After remove, the same object can be loaded again and gives the same name.
		assertEquals(Optional.of("example-a,b"), configuration.load().getName());
	}

	@Test
	public void activatingAnotherVersionDeactivatesTheFirst() throws Exception
	{
		Configuration one = app("1").load().activate();
		// Activating version 2 under the same name deactivates version 1 without any call on it,
		// and one.isActive() reflects that.
		Configuration two = app("2").load().activate();
		assertFalse(one.isActive());
		assertTrue(two.isActive());
		assertTrue(nodeDeactivate(one).endsWith(" is not active"));
	}

	@Test
	public void errors() throws Exception
	{
		assertEquals("Configuration resource missing.conf was not found", error(Configuration.forFile("missing.conf"), "load"));
		// Activating before load fails, and the message names the resource path rather than the
		// configuration name.
		assertEquals("Configuration resource " + APP + " is not loaded", error(app("1"), "activate"));
		Configuration loaded = app("1").load();
		assertEquals("Configuration resource " + APP + " was already loaded", error(loaded, "load"));
		// With HOSTS left out of the map, load fails and the message names the missing variable.
		String undefined = error(Configuration.forFile(NODE, APP, Map.of("VERSION", "1"), "configurations/app.subs"), "load");
		assertTrue(undefined, undefined.startsWith("Substitution variable HOSTS in ") && undefined.contains("is not defined"));
	}

	@Test
	public void deactiveAndRemoveAllLeavesNothingLoaded() throws Exception
	{
		Configuration one = app("1").load().activate();
		Configuration two = app("2").load();
		Configuration.deactiveAndRemoveAll();
		assertTrue(Configuration.getLoadedConfigurations().isEmpty());
		// The one that was active and the one that was only loaded both end up not loaded on the
		// node.
		assertTrue(nodeDeactivate(one).endsWith(" is not loaded"));
		assertTrue(nodeDeactivate(two).endsWith(" is not loaded"));
	}
}
