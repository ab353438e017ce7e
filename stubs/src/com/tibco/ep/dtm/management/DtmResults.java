/*
 * Stand-in for the node runtime: the results of an admin command on one service.
 */
package com.tibco.ep.dtm.management;

public class DtmResults
{
	private final DtmResultSet resultSet;

	DtmResults(DtmResultSet resultSet)
	{
		this.resultSet = resultSet;
	}

	public DtmResultSet getResultSet()
	{
		return resultSet;
	}

	/**
	 * One line a row, its columns separated by tabs.
	 */
	public String prettyPrint()
	{
		StringBuilder text = new StringBuilder();
		for (DtmRow row : resultSet)
		{
			text.append(row).append('\n');
		}
		return text.toString();
	}
}
