/*
 * Collects the callbacks of one admin command run. Each result, status and error is logged at
 * debug and appended to its list, while start, cancel and complete are only logged. The getters
 * return the live lists, so a caller reads them once the command has finished, as Timeout does for
 * its snapshot command.
 */
package com.tibco.ep.testing.framework;

import com.tibco.ep.dtm.management.DtmResults;
import com.tibco.ep.dtm.management.IDtmProgress;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class Progress implements IDtmProgress
{
	private final static Logger logger = LoggerFactory.getLogger(Progress.class);
	
	private final String name;
	private List<DtmResults> resultList = new ArrayList<>();
	private List<Message> errors = new ArrayList<>();
	private List<Message> statuses = new ArrayList<>();
	
	public Progress(String name)
	{
		this.name = name;
	}
	
	@Override
	public void start()
	{
		logger.debug("Admin command " + this.name + " started");
	}

	@Override
	public void results(DtmResults result)
	{
		logger.debug("Admin command " + this.name + " results=" + result.prettyPrint());
		resultList.add(result);
	}

	@Override
	public void status(String source, String message)
	{
		logger.debug("Admin command " + this.name + " status=" + message);
		// Status and error entries keep their source alongside the text as a Message.
		statuses.add(new Message(source, message));
	}

	@Override
	public void cancel()
	{
		logger.debug("Admin command " + this.name + " cancel");
	}

	@Override
	public void complete()
	{
		logger.debug("Admin command " + this.name + " complete");
	}

	@Override
	public void error(String source, String message)
	{
		logger.debug("Admin command " + this.name + " error=" + message);
		errors.add(new Message(source, message));
	}
	
	List<DtmResults> getResultList()
	{
		return this.resultList;
	}
	
	List<Message> getStatuses()
	{
		return this.statuses;
	}
	
	List<Message> getErrors()
	{
		return this.errors;
	}
}
