package com.tibco.ep.testing.framework;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An abstract base class for unit tests of a service.
 * It provides basic automatic lifecycle management for transactional memory leak and deadlock detection.
 * Can also provide automatic lifecycle management for other test support classes.
 *
 */
public abstract class UnitTest
{
	private final static Logger logger = LoggerFactory.getLogger(UnitTest.class);
	
	/**
	 * Defaults: leak and deadlock detection on, abort mode off, timeout on. complete() restores
	 * these after each test.
	 */
	private LeakDetect leak = new LeakDetect();
	private boolean leakDetectionEnabled = true;
	private ArrayList<String> verboseClass = new ArrayList<String>();

	private DeadlockDetect deadlock = new DeadlockDetect();
	private boolean deadlockDetectionEnabled = true;
	
	private AbortMode abortMode = new AbortMode();
	private boolean abortModeEnabled = false;
	
	private Timeout timeout = new Timeout();
	private boolean timeoutEnabled = true;
	
	private boolean javaAgentPresent = false;
	
	public  final static long DEFAULT_TIMEOUT_SECONDS = 300;
	
	public UnitTest() 
	{	
		// An -agentlib argument marks a debugging agent, and initialize then skips the timeout.
		RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
		List<String> jvmArgs = runtimeMXBean.getInputArguments();	
		for (String arg : jvmArgs) 
		{
		  //java agent is running, such as in Eclipse debug mode
		  if (arg.startsWith("-agentlib")) 
		  {
		    javaAgentPresent = true;
		    break;
		  }
		}
	}
	
	/**
	 * Must be called prior to running any test logic.
	 * 
	 * Starts transactional lifecycle management per the required and optional behaviors against which the test class is configured.
	 */
	public void initialize()
	{
		if (leakDetectionEnabled)
		{
			// Ends any detection left running by an earlier test first. Its leftover report is
			// discarded so it is not charged to this test.
			try {
				leak.end();
			} catch (TransactionalMemoryLeakException e) {
				// Swallow any leak not previously reported
			}
			// Verbose classes are reapplied on every initialize. The list is never cleared, so it
			// grows across tests.
			for (String vc : verboseClass)
			{
				leak.setVerboseClass(vc);
			}
			leak.start();
		}
		
		if (deadlockDetectionEnabled)
		{
			try {
				deadlock.end();
			} catch (TransactionalDeadlockDetectedException e) {
				// Swallow any deadlocks not previously reported
			}
			deadlock.start();
		}
		
		if (abortModeEnabled)
		{
			abortMode.end();
			abortMode.start();
		}
		
		if (timeoutEnabled)
		{
			if (javaAgentPresent)
			{
				// do not enable timeout while running with java agent, such as in debug mode
				logger.info("Java Agent detected, disabling timeout");
			}
			else
			{
				// Always rearms with DEFAULT_TIMEOUT_SECONDS, so call setTimeoutSeconds after
				// initialize.
				timeout.end();
				timeout.start(DEFAULT_TIMEOUT_SECONDS);
			}
		}
	}
	
	/**
	 * Must be called at the end of any test logic to complete the test case.  A call to tearDown in the test class is a suggested.
	 * 
	 * Stops transactional lifecycle management per the required and optional behaviors against which the test class is configured.
	 * 
	 * Returns the state of the test services back to defaults ready for the next test to run.
	 * @throws TransactionalMemoryLeakException if a memory leak was detected
	 */
	public void complete() throws TransactionalMemoryLeakException, TransactionalDeadlockDetectedException
	{
		// A leak or deadlock is thrown once the abort mode, timeout and worker cleanup steps below
		// have run.
		TransactionalMemoryLeakException leaks = null;
		TransactionalDeadlockDetectedException deadlocks = null;
		if (this.leakDetectionEnabled)
		{	
			try
			{
				this.leak.end();
			}
			catch (TransactionalMemoryLeakException e)
			{
				leaks = e;
			}
		}
		// Each flag returns to its default whether or not its detector was running.
		this.leakDetectionEnabled = true;
		
		if (this.deadlockDetectionEnabled)
		{	
			try
			{
				this.deadlock.end();
			}
			catch (TransactionalDeadlockDetectedException e)
			{
				deadlocks = e;
			}
		}
		this.deadlockDetectionEnabled = true;
		
		if (this.abortModeEnabled)
		{
			this.abortMode.end();
		}
		this.abortModeEnabled = false;
		
		if (this.timeoutEnabled)
		{
			this.timeout.end();
		}
		this.timeoutEnabled = true;
		
		// Clears this node's coordinator states, so the next test can reuse state names without
		// hitting the identical-state check.
		MultiNodeCoordinator.cleanup();
		if (leaks != null)
		{
			throw leaks;
		}
		if (deadlocks != null)
		{
			throw deadlocks;
		}
	}
	
	/**
	 * Disables transactional memory leak detection - default is enabled.
	 * 
	 * This setting does not persist - it is set back to the default enabled behavior as part of tear down of any test case.
	 *
	 */
	public void disableTransactionalMemoryLeakDetection()
	{
		// Only clears the flag. Detection already started by initialize keeps running, and
		// complete() will not end it.
		this.leakDetectionEnabled = false;
		logger.warn("Leak detection is disabled");
	}
	
	/**
	 * Adds the specified class to the verbose memory leak detect classes etc
	 * 
	 * @param verboseClass
	 */
	public void addVerboseTransactionalMemoryLeakDetection(String verboseClass)
	{
		this.verboseClass.add(verboseClass);
	}
	
	/**
	 * Disables transactional deadlock detection - default is enabled.
	 * 
	 * This setting does not persist - it is set back to the default enabled behavior as part of tear down of any test case.
	 *
	 */
	public void disableTransactionalDeadlockDetection()
	{
		this.deadlockDetectionEnabled = false;
		logger.warn("Deadlock detection is disabled");
	}
	
	/**
	 * Disables transactional abort mode - default is disabled.
	 * 
	 * This setting does not persist - it is set back to the default disabled behavior as part of tear down of any test case.
	 *
	 */
	public void disableTransactionalAbortMode()
	{
		if (this.abortModeEnabled)
		{
			this.abortMode.end();
		}
		this.abortModeEnabled = false;
		logger.warn("Abort mode is disabled");
	}
	
	/**
	 * Enables transactional abort mode - default is disabled.
	 * 
	 * This setting does not persist - it is set back to the default disabled behavior as part of tear down of any test case.
	 *
	 */
	public void enableTransactionalAbortMode()
	{
		// Takes effect at the next initialize().
		this.abortModeEnabled = true;
		logger.warn("Abort mode is enabled");
	}
	
	/**
	 * Disables timeout default is enabled.
	 */
	public void disableTimeout()
	{
		if (this.timeoutEnabled)
		{
			this.timeout.end();
		}
		this.timeoutEnabled = false;
		logger.warn("Timeout is disabled");
	}
	
	/**
	 * Sets the timeout in seconds - default is 300
	 * 
	 * If timeout occurs an epadmin snapshot is created
	 * 
	 * Use with caution
	 * 
	 * Calling this has no effect if timeout has been disabled
	 * 
	 */
	public void setTimeoutSeconds(long timeoutSeconds)
	{
		// While the timeout is disabled the value is dropped, not kept for later.
		if (this.timeoutEnabled)
		{
			this.timeout.setTimoutSeconds(timeoutSeconds);
		}
	}
	
	/**
	 * Specifies an optional function to be executed if timeout
	 * 
	 * The default behavior is to create an epadmin snapshot and exit, but this 
	 * can be overridden.
	 * 
	 * Use with caution
	 * 
	 * Calling this has no effect if timeout has been disabled
	 * 
	 */
	public void setTimeoutBehavior(Runnable runnable)
	{
		if (this.timeoutEnabled)
		{
			this.timeout.setTimeoutBehavior(runnable);
		}
	}
	
	public boolean isTransactionalMemoryLeakDetectionEnabled()
	{
		return this.leakDetectionEnabled;
	}
	
	public boolean isTransactionDeadlockDetectionEnabled()
	{
		return this.deadlockDetectionEnabled;
	}
	
	public boolean isTransactionAbortModeEnabled()
	{
		return this.abortModeEnabled;
	}
	
	public boolean isTimeoutEnabled()
	{
		return this.timeoutEnabled;
	}
	
	/*
	 * Makes the package-private MultiNodeNotifier.getNodes() available to public tests.
	 */
	public static List<String> getNodes()
	{
		// Node names come back unsorted.
		return MultiNodeNotifier.getNodes();	
	}
}
