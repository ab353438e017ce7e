/*
 * Stand-in for the node runtime: a query for the objects whose key fields equal the values given.
 * An object of another node comes back as a copy of its fields in the caller's class.
 */
package com.kabira.platform;

import com.kabira.platform.annotation.Key;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import sun.reflect.ReflectionFactory;

public class KeyQuery<T>
{
	private final Class<T> type;
	private final Key key;
	private Object[] values;

	KeyQuery(Class<T> type, Key key)
	{
		this.type = type;
		this.key = key;
	}

	/**
	 * Sets the value of each field of the key.
	 */
	public void defineQuery(KeyFieldValueList fieldValues)
	{
		values = new Object[key.fields().length];
		for (int i = 0; i < values.length; i++)
		{
			if (!fieldValues.values.containsKey(key.fields()[i]))
			{
				throw new IllegalArgumentException("No value for key field " + key.fields()[i]);
			}
			values[i] = fieldValues.values.get(key.fields()[i]);
		}
	}

	/**
	 * The object of the current node with the key's values, created with the constructor that
	 * takes the key's fields when there is none.
	 */
	public T getOrCreateSingleResult(LockMode lockMode, KeyFieldValueList additionalFields)
	{
		synchronized (Node.ENGINE)
		{
			List<T> found = getResults(lockMode, QueryScope.QUERY_LOCAL);
			if (!found.isEmpty())
			{
				return found.get(0);
			}
			// additionalFields is not used in this stub, unlike the runtime, which sets those
			// fields on an object it creates.
			T object = construct(values);
			Node.current().add(object);
			Transaction.lock(object, lockMode);
			return object;
		}
	}

	/**
	 * The first object found with the key's values, or null.
	 */
	public T getSingleResult(LockMode lockMode, QueryScope scope)
	{
		List<T> found = getResults(lockMode, scope);
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * Every object found with the key's values, each locked until the transaction ends.
	 */
	public List<T> getResults(LockMode lockMode, QueryScope scope)
	{
		Transaction.State state = Transaction.state();
		List<T> found = new ArrayList<>();
		synchronized (Node.ENGINE)
		{
			for (Node node : scope == QueryScope.QUERY_CLUSTER ? Node.cluster() : List.of(state.node))
			{
				for (Object object : new ArrayList<>(node.store.keySet()))
				{
					if (object.getClass().getName().equals(type.getName()) && matches(object))
					{
						Transaction.lock(object, lockMode);
						if (node == state.node)
						{
							state.reach(object);
							found.add(type.cast(object));
						}
						else
						{
							found.add(copy(object));
						}
					}
				}
			}
		}
		return found;
	}

	private boolean matches(Object object)
	{
		for (int i = 0; i < values.length; i++)
		{
			if (!Objects.equals(read(object, key.fields()[i]), values[i]))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * A new object of the caller's class, made without a constructor, holding the remote one's
	 * fields.
	 */
	private T copy(Object remote)
	{
		try
		{
			T copy = type.cast(ReflectionFactory.getReflectionFactory()
					.newConstructorForSerialization(type, Object.class.getDeclaredConstructor())
					.newInstance());
			for (Field field : Transaction.fields(type))
			{
				field.set(copy, read(remote, field.getName()));
			}
			return copy;
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private T construct(Object[] keyValues)
	{
		try
		{
			for (Constructor<?> constructor : type.getDeclaredConstructors())
			{
				if (constructor.getParameterCount() == keyValues.length)
				{
					constructor.setAccessible(true);
					return type.cast(constructor.newInstance(keyValues));
				}
			}
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException("Cannot create " + type.getName(), e);
		}
		throw new IllegalStateException(type.getName() + " has no constructor for the fields of key " + key.name());
	}

	private static Object read(Object object, String fieldName)
	{
		try
		{
			for (Field field : Transaction.fields(object.getClass()))
			{
				if (field.getName().equals(fieldName))
				{
					return field.get(object);
				}
			}
		}
		catch (IllegalAccessException e)
		{
			throw new IllegalStateException(e);
		}
		throw new IllegalArgumentException(object.getClass().getName() + " has no field " + fieldName);
	}
}
