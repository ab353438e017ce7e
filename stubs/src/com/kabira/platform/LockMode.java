/*
 * Stand-in for the node runtime: the lock a query takes on each object it returns.
 */
package com.kabira.platform;

public enum LockMode
{
	READLOCK, WRITELOCK
}
