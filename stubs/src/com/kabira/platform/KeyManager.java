/*
 * Stand-in for the node runtime: makes queries on the keys of a managed class.
 */
package com.kabira.platform;

import com.kabira.platform.annotation.Key;

public class KeyManager<T>
{
	/**
	 * A query on the named key of the class.
	 */
	public KeyQuery<T> createKeyQuery(Class<T> type, String keyName)
	{
		ManagedObject.checkManaged(type);
		for (Key key : type.getAnnotationsByType(Key.class))
		{
			if (key.name().equals(keyName))
			{
				return new KeyQuery<>(type, key);
			}
		}
		throw new IllegalArgumentException("Class " + type.getName() + " has no key " + keyName);
	}
}
