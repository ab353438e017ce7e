/*
 * Checks the per-test timeout. The behaviour runs once the set number of seconds has passed, and
 * disableTimeout stops it. On a fresh instance, a behaviour set before initialize() only fires
 * once a window is open and seconds are set.
 */
package com.tibco.ep.testing.framework;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TimeoutTest extends UnitTest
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
	public void behaviourRunsAtTimeoutUnlessDisabled() throws Exception
	{
		CountDownLatch fired = new CountDownLatch(1);
		long start = System.nanoTime();
		setTimeoutSeconds(1);
		setTimeoutBehavior(fired::countDown);
		assertTrue(fired.await(5, TimeUnit.SECONDS));
		// A bound of 900 ms rather than 1000 leaves room for timer granularity.
		assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(900));

		CountDownLatch disabled = new CountDownLatch(1);
		setTimeoutBehavior(disabled::countDown);
		// The behaviour is replaced before disabling, so the disabled timer must not call even
		// this new one.
		disableTimeout();
		assertFalse(disabled.await(2, TimeUnit.SECONDS));

		CountDownLatch early = new CountDownLatch(1);
		UnitTest test = new TimeoutTest();
		test.setTimeoutBehavior(early::countDown);
		assertFalse(early.await(1, TimeUnit.SECONDS));
		test.initialize();
		test.setTimeoutSeconds(1);
		assertTrue(early.await(5, TimeUnit.SECONDS));
		test.complete();
	}
}
