/*
 * Stand-in for the node runtime: access to the managed objects in the store of the current node.
 */
package com.kabira.platform;

import com.kabira.platform.annotation.Managed;

import java.util.ArrayList;
import java.util.List;

public final class ManagedObject
{
	private ManagedObject()
	{
	}

	/**
	 * Removes the object from the store of the current node.
	 */
	public static void delete(Object object)
	{
		Transaction.State state = Transaction.state();
		synchronized (Node.ENGINE)
		{
			String reference = state.node.store.remove(object);
			if (reference != null && !state.created.contains(object))
			{
				state.deleted.put(object, reference);
			}
		}
	}

	/**
	 * The objects of the class in the store of the current node.
	 */
	public static <T> Iterable<T> extent(Class<T> type)
	{
		checkManaged(type);
		Transaction.State state = Transaction.state();
		List<T> objects = new ArrayList<>();
		synchronized (Node.ENGINE)
		{
			for (Object object : state.node.store.keySet())
			{
				if (type.isInstance(object))
				{
					state.reach(object);
					objects.add(type.cast(object));
				}
			}
		}
		return objects;
	}

	/**
	 * The stable reference of an object in the store of the current node.
	 */
	public static String objectToReference(Object object)
	{
		synchronized (Node.ENGINE)
		{
			return Node.current().store.get(object);
		}
	}

	static void checkManaged(Class<?> type)
	{
		if (!type.isAnnotationPresent(Managed.class))
		{
			throw new ManagedClassError(type.getName() + " is not a managed class");
		}
	}
}
