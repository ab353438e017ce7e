/*
 * Gives the tests named managed objects to create, lock and count. lock finds or creates an object
 * by the unique name key under a write lock, create does this for several names in one
 * transaction, and deleteAll empties the extent. Locking the same names from two transactions is
 * what lets DeadlockDetectTest cross their locks.
 */
package com.tibco.ep.testing.framework;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.Transaction;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.Managed;

/**
 * A managed class of the tests' own, made and locked by name.
 */
@Managed
@Key(name = "ByName", fields = { "name" }, unique = true)
final class TestObject
{
	final String name;

	TestObject(String name)
	{
		this.name = name;
	}

	/**
	 * Returns the object of that name under a write lock, creating it if needed. Needs a transaction.
	 */
	static TestObject lock(String name)
	{
		KeyQuery<TestObject> kq = new KeyManager<TestObject>().createKeyQuery(TestObject.class, "ByName");
		KeyFieldValueList vl = new KeyFieldValueList();
		vl.add("name", name);
		kq.defineQuery(vl);
		// No additional fields are needed, because name is the only field and the key sets it.
		return kq.getOrCreateSingleResult(LockMode.WRITELOCK, null);
	}

	static void create(String... names)
	{
		new Transaction()
		{
			@Override
			protected void run()
			{
				for (String name : names)
				{
					lock(name);
				}
			}
		}.execute();
	}

	static void deleteAll()
	{
		new Transaction()
		{
			@Override
			protected void run()
			{
				for (TestObject o : ManagedObject.extent(TestObject.class))
				{
					ManagedObject.delete(o);
				}
			}
		}.execute();
	}
}
