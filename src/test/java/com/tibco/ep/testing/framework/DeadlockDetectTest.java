/*
 * Causes one transactional deadlock on purpose. It then checks that complete() reports the
 * deadlock, naming the deadlock log and the time window to read in it, and that nothing is
 * reported when detection is off. Two threads each lock one TestObject and then wait on a latch
 * until the other thread holds its lock too. Only then does each lock its second object, so the
 * two lock orders cross.
 */
package com.tibco.ep.testing.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.kabira.platform.Transaction;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DeadlockDetectTest extends UnitTest
{
	/**
	 * Counts transaction bodies across both threads; a body that runs again after the deadlock
	 * counts twice.
	 */
	private final AtomicInteger runs = new AtomicInteger();

	@Before
	public void setUp()
	{
		initialize();
		TestObject.create("x", "y");
	}

	@After
	public void tearDown() throws Exception
	{
		TestObject.deleteAll();
		complete();
	}

	/**
	 * Two transactions lock x and y in opposite orders; both finish, one of them after its retry.
	 */
	private void deadlock() throws InterruptedException
	{
		CountDownLatch first = new CountDownLatch(1);
		CountDownLatch second = new CountDownLatch(1);
		Thread one = lockInOrder("x", "y", first, second);
		Thread two = lockInOrder("y", "x", second, first);
		// Each join is bounded at ten seconds, so a hang shows up as a wrong run count instead of
		// a stuck test.
		one.join(10000);
		two.join(10000);
		// Three runs: one per thread, plus the retry of the transaction that lost the deadlock.
		assertEquals(3, runs.get());
		// Deleted before complete() so that x and y are not reported as a leak in place of the
		// deadlock.
		TestObject.deleteAll();
	}

	private Thread lockInOrder(String a, String b, CountDownLatch locked, CountDownLatch otherLocked)
	{
		Thread thread = new Thread(() -> new Transaction()
		{
			@Override
			protected void run()
			{
				runs.incrementAndGet();
				TestObject.lock(a);
				locked.countDown();
				try
				{
					// On the retry the other latch is already at zero, so the retried body goes
					// straight on to its second lock.
					otherLocked.await();
				}
				catch (InterruptedException e)
				{
					throw new IllegalStateException(e);
				}
				TestObject.lock(b);
			}
		}.execute());
		thread.start();
		return thread;
	}

	@Test
	public void deadlockIsReportedWithCountAndLog() throws Exception
	{
		// Starts the window early in a second, where milliseconds below 100 show their digits.
		while (System.currentTimeMillis() % 1000 > 50)
		{
			Thread.sleep(1);
		}
		initialize();
		CountDownLatch timedOut = new CountDownLatch(1);
		setTimeoutSeconds(1);
		// The assert after complete() checks that this never fires, so complete() must stop the
		// timeout even when it throws.
		setTimeoutBehavior(timedOut::countDown);
		deadlock();
		try
		{
			complete();
			fail("No deadlock reported");
		}
		catch (TransactionalDeadlockDetectedException e)
		{
			String log = Paths.get(System.getProperty("com.tibco.ep.dtm.nodeInstallDirectory"), "logs", "deadlock.log").toString();
			assertTrue(e.getMessage(), e.getMessage().startsWith("Unit test detected 1 deadlocks - review " + log + " file between "));
			assertTrue(e.getMessage(), e.getMessage().matches(".* between \\d\\d:\\d\\d:\\d\\d\\.\\d{3} and \\d\\d:\\d\\d:\\d\\d\\.\\d{3}"));
			assertTrue(Files.exists(Paths.get(log)));
		}
		assertFalse(timedOut.await(2, TimeUnit.SECONDS));
		// Opens a new window for the deleteAll and complete() in tearDown.
		initialize();
	}

	@Test
	public void disabledDetectionReportsNothing() throws Exception
	{
		disableTransactionalDeadlockDetection();
		deadlock();
		// With detection off, complete() returns normally even though a deadlock happened.
		complete();
		initialize();
	}
}
