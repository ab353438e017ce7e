/*
 * Holds the outcome of one admin command: service, command, target, parameters, return code and
 * its result, status and error lists. It renders all of this as text. The getters hand back the
 * stored lists as given, while the deprecated accessors narrow them to the last result, the last
 * error text or the status texts alone.
 */
package com.tibco.ep.testing.framework;

import com.tibco.ep.dtm.management.DtmResults;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class Results
{
	private final String serviceName;
	private final String command;
	private final String target;
	private final Map<String, String> parameters;
	private final List<DtmResults> results;
	private final List<Message> statuses;
	private final int returnCode;
	private final List<Message> errors;
	
	Results(String serviceName, String command, String target, Map<String, String> parameters, List<DtmResults> results, List<Message> statuses, int returnCode, List<Message> errors)
	{
		this.serviceName = serviceName;
		this.command = command;
		this.target = target;
		this.parameters = parameters;
		this.results = results;
		this.returnCode = returnCode;
		this.errors = errors;
		this.statuses = statuses;
	}
	
	public List<DtmResults> getCommandResults()
	{
		return this.results;
	}
	
	public int returnCode()
	{
		return this.returnCode;
	}
	
	public List<Message> getErrorMessages()
	{
		return this.errors;
	}
	
	public List<Message> getCommandStatusMessages()
	{
		return this.statuses;
	}
	
	@Override
	public String toString()
	{
		// Concatenates prettyPrint of every result in order, giving an empty string when there are
		// none.
		if (results.size() == 0) return "";
		
		String res = "";
		for(DtmResults result : results)
		{
			res += result.prettyPrint();
		}
		return res;
	}
	
	public String prettyPrint()
	{
		StringBuilder output = new StringBuilder();
		output.append("Service name: ").append(this.serviceName).append('\n');
		output.append("Command: ").append(this.command).append(' ').append(this.target).append('\n');
		output.append("Parameters:\n");
		// With null parameters only the heading is printed. Otherwise entries come out in the
		// map's own iteration order.
		if (this.parameters != null)
		{
			for (String paramName : this.parameters.keySet())
			{
				output.append(paramName);
				output.append('=');
				output.append(this.parameters.get(paramName));
				output.append('\n');
			}
		}
		output.append("Return code: ").append(this.returnCode).append('\n');
		
		output.append("Status messages:\n");
		for (Message message : this.statuses)
		{
			output.append(message.getSource());
			output.append(": ");
			output.append(message.getMessage());
			// A newline is added only when missing, so "ok" and "ok\n" both print as "source:
			// ok\n".
			if (!message.getMessage().endsWith("\n"))
			{
				output.append('\n');
			}
		}
		
		output.append("Error messages:\n");
		for (Message message : this.errors)
		{
			output.append(message.getSource());
			output.append(": ");
			output.append(message.getMessage());
			if (!message.getMessage().endsWith("\n"))
			{
				output.append('\n');
			}
		}
		
		output.append("Results:\n");
		output.append(this.toString());
		
		return output.toString();
	}
	
	@Deprecated
	public Optional<DtmResults> toDtmResults()
	{
		if (results.size() > 0)
		{
			// Takes the last result; of three results that is index 2.
			return Optional.of(results.get(results.size() - 1));
		}
		return Optional.empty();
	}
	
	@Deprecated
	public String error()
	{
		if (errors.size() > 0)
		{
			return errors.get(errors.size() - 1).getMessage();
		}
		// With no errors the result is an empty string rather than null.
		return "";
	}
	
	@Deprecated
	public Optional<List<String>> getStatusMessages()
	{
		// No statuses gives an empty Optional, not an empty list.
		if (statuses.size() == 0)
		{
			return Optional.empty();
		}
		List<String> messages = new ArrayList<>();
		for (Message message : statuses)
		{
			messages.add(message.getMessage());
		}
		return Optional.of(messages);
	}
}
