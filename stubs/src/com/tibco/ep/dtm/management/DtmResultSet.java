/*
 * Stand-in for the node runtime: the rows of an admin command's results.
 */
package com.tibco.ep.dtm.management;

import java.util.Iterator;
import java.util.List;

public class DtmResultSet implements Iterable<DtmRow>
{
	private final List<DtmRow> rows;

	DtmResultSet(List<DtmRow> rows)
	{
		this.rows = rows;
	}

	public DtmRow getRow(int index)
	{
		return rows.get(index);
	}

	@Override
	public Iterator<DtmRow> iterator()
	{
		return rows.iterator();
	}
}
