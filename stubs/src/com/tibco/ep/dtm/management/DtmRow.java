/*
 * Stand-in for the node runtime: one row of an admin command's results.
 */
package com.tibco.ep.dtm.management;

import java.util.List;

public class DtmRow
{
	private final List<String> columns;

	DtmRow(List<String> columns)
	{
		this.columns = columns;
	}

	public String getColumn(int index)
	{
		return columns.get(index);
	}

	@Override
	public String toString()
	{
		return String.join("\t", columns);
	}
}
