/*
 * Stand-in for the node runtime: receives what an admin command reports as it runs.
 */
package com.tibco.ep.dtm.management;

public interface IDtmProgress
{
	void start();

	void results(DtmResults results);

	void status(String source, String message);

	void cancel();

	void complete();

	void error(String source, String message);
}
