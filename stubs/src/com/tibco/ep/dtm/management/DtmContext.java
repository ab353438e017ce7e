/*
 * Stand-in for the node runtime: the installation that admin commands run from.
 */
package com.tibco.ep.dtm.management;

import java.nio.file.Path;

public class DtmContext
{
	final Path home;

	public DtmContext(Path home)
	{
		this.home = home;
	}
}
