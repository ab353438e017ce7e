package com.tibco.ep.testing.framework;

import com.tibco.ep.dtm.management.DtmCommand;
import com.tibco.ep.dtm.management.DtmContext;
import com.tibco.ep.dtm.management.DtmDestination;

import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Test framework sets a timeout on each test case and creates an epadmin node snapshot if test doesn't complete within default 
 * or specified timeout period
 *
 */
class Timeout
{
	private final static Logger logger = LoggerFactory.getLogger(Timeout.class);
	
	/**
	 * Every (re)schedule makes a new single-thread scheduler, because shutdownNow leaves the old
	 * one unusable.
	 */
	private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
	private ScheduledFuture<?> timeout;
	private long timeoutSeconds;
	private Runnable runnable;
	
	private static final String TIMEOUT = "Test case timeout - creating node snapshot";
	
	void start(long timeoutSeconds)
	{
		logger.debug("Starting timeout");
		this.timeoutSeconds = timeoutSeconds;
		
		// The default action dumps a node snapshot, then ends the whole JVM with status 1. An
		// action set by setTimeoutBehavior before start is kept.
		if (this.runnable == null)
		{
			this.runnable = new Runnable() {
			      @Override
			      public void run() 
			      {
			    	 logger.error(TIMEOUT);
			    	 runSnapshot();
			    	 System.exit(1);
			      }
			 };
		}
		
		scheduler = Executors.newScheduledThreadPool(1);
		this.timeout = scheduler.schedule(this.runnable, this.timeoutSeconds, TimeUnit.SECONDS);
	}

	void end()
	{
		logger.debug("Ending timeout");
		if (this.timeout != null)
		{
			// cancel(false) does not interrupt an action that is already running.
			this.timeout.cancel(false);
			scheduler.shutdownNow();
		}
	}
	
	void setTimeoutBehavior(Runnable runnable)
	{
		this.runnable = runnable;
		// Before start there is no countdown, so only the action is stored for start.
		if (timeout != null)
		{
			this.timeout.cancel(false);
			scheduler.shutdownNow();
			scheduler = Executors.newScheduledThreadPool(1);
			// Restarts the countdown from the full timeoutSeconds, not from the time remaining.
			this.timeout = scheduler.schedule(this.runnable, this.timeoutSeconds, TimeUnit.SECONDS);
		}
	}
	
	void setTimoutSeconds(long timeoutSeconds)
	{
		// Values of zero or less are refused, and any running countdown stays as it was.
		if (timeoutSeconds <= 0)
		{
			logger.error("Timeout must be greater than 0");
			return;
		}
		
		if (timeout != null)
		{
			this.timeout.cancel(false);
			scheduler.shutdownNow();
		}
		this.timeoutSeconds = timeoutSeconds;
		scheduler = Executors.newScheduledThreadPool(1);
		// Before start there is no countdown, so only the new value is stored.
		if (this.timeout != null)
		{
			this.timeout = scheduler.schedule(this.runnable, this.timeoutSeconds, TimeUnit.SECONDS);
		}
	}
	
	private void runSnapshot()
	{
		logger.debug("Executing epadmin create snapshot");
		// Needs the TIBCO_EP_HOME environment variable and the com.tibco.discoveryport property.
		// parseInt throws if the port is absent.
		DtmContext context = new DtmContext(Paths.get(System.getenv("TIBCO_EP_HOME")));
		
		DtmDestination destination = new DtmDestination(System.getProperty("com.kabira.platform.node.name"), context);
		destination.setDiscoveryPort(Integer.parseInt(System.getProperty("com.tibco.discoveryport")));
	
		DtmCommand cmd = new DtmCommand("create", "snapshot", destination);
		Progress progress = new Progress("create snapshot");

		Map<String,String> parameters = new HashMap<>();
		cmd.execute(parameters, progress);
		try 
		{
			// Waits five seconds before returning, ahead of the default action's exit.
			Thread.sleep(5000);
		} 
		catch (InterruptedException e1) 
		{
			
		}
	}
}
