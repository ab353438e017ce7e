/*
 * Stand-in for the node runtime: a transaction of the current thread, with the locks it holds and
 * what it must undo when it is rolled back.
 */
package com.kabira.platform;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class Transaction
{
	private static final ThreadLocal<State> CURRENT = new ThreadLocal<>();
	private static final Set<State> ACTIVE = new HashSet<>();

	private final String name;

	/**
	 * Thrown by run() to roll the transaction back.
	 */
	public static class Rollback extends Exception
	{
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Ends a transaction caught in a deadlock, so that it is rolled back and run again once the
	 * transactions it waited for have ended.
	 */
	private static final class Deadlock extends Error
	{
		private static final long serialVersionUID = 1L;
		private final transient List<State> blockers;

		Deadlock(List<State> blockers)
		{
			this.blockers = blockers;
		}
	}

	public Transaction()
	{
		this(null);
	}

	public Transaction(String name)
	{
		this.name = name != null ? name : getClass().getName();
	}

	protected abstract void run() throws Rollback;

	public static boolean isActive()
	{
		return CURRENT.get() != null;
	}

	/**
	 * Runs run() in a transaction of the current thread, or in the thread's transaction when one
	 * is active. A deadlock, and the end of a transaction in abort test mode, roll it back and run
	 * it again.
	 */
	public final void execute()
	{
		if (isActive())
		{
			try
			{
				run();
			}
			catch (Rollback e)
			{
				throw new IllegalStateException("Rollback of a nested transaction", e);
			}
			return;
		}
		Node node = Node.current();
		boolean aborted = false;
		while (true)
		{
			State state = new State(node);
			CURRENT.set(state);
			synchronized (Node.ENGINE)
			{
				ACTIVE.add(state);
			}
			try
			{
				run();
				if (node.abortTestMode && !aborted)
				{
					aborted = true;
					state.end(true);
					continue;
				}
				state.end(false);
				return;
			}
			catch (Rollback e)
			{
				state.end(true);
				return;
			}
			catch (Deadlock e)
			{
				state.end(true);
				node.deadlocked(name);
				awaitEnd(e.blockers);
			}
			catch (RuntimeException | Error e)
			{
				state.end(true);
				throw e;
			}
		}
	}

	static State state()
	{
		State state = CURRENT.get();
		if (state == null)
		{
			throw new IllegalStateException("No active transaction");
		}
		return state;
	}

	/**
	 * Locks the object for the current transaction until it ends, waiting while another holds a
	 * conflicting lock. A wait that closes a cycle of waits is a deadlock.
	 */
	static void lock(Object object, LockMode mode)
	{
		State state = state();
		synchronized (Node.ENGINE)
		{
			List<State> blockers;
			while (!(blockers = blockers(state, object, mode)).isEmpty())
			{
				state.waitingOn = object;
				state.waitingMode = mode;
				if (waitsFor(blockers, state, new HashSet<>()))
				{
					state.waitingOn = null;
					throw new Deadlock(blockers);
				}
				try
				{
					Node.ENGINE.wait();
				}
				catch (InterruptedException e)
				{
					state.waitingOn = null;
					Thread.currentThread().interrupt();
					throw new IllegalStateException("Interrupted waiting for a lock", e);
				}
			}
			state.waitingOn = null;
			if (mode == LockMode.WRITELOCK || !state.locks.containsKey(object))
			{
				state.locks.put(object, mode);
			}
		}
	}

	private static void awaitEnd(List<State> transactions)
	{
		synchronized (Node.ENGINE)
		{
			while (transactions.stream().anyMatch(ACTIVE::contains))
			{
				try
				{
					Node.ENGINE.wait();
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
					throw new IllegalStateException("Interrupted waiting to run again after a deadlock", e);
				}
			}
		}
	}

	private static List<State> blockers(State state, Object object, LockMode mode)
	{
		List<State> blockers = new ArrayList<>();
		for (State other : ACTIVE)
		{
			LockMode held = other.locks.get(object);
			if (other != state && held != null && (mode == LockMode.WRITELOCK || held == LockMode.WRITELOCK))
			{
				blockers.add(other);
			}
		}
		return blockers;
	}

	private static boolean waitsFor(List<State> blockers, State target, Set<State> seen)
	{
		for (State blocker : blockers)
		{
			if (blocker == target)
			{
				return true;
			}
			if (blocker.waitingOn != null && seen.add(blocker)
					&& waitsFor(blockers(blocker, blocker.waitingOn, blocker.waitingMode), target, seen))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * What one run of a transaction has done in its node.
	 */
	static final class State
	{
		final Node node;
		final Set<Object> created = Collections.newSetFromMap(new IdentityHashMap<>());
		final Map<Object, String> deleted = new IdentityHashMap<>();
		private final Map<Object, Map<Field, Object>> saved = new IdentityHashMap<>();
		private final Map<Object, LockMode> locks = new IdentityHashMap<>();
		private Object waitingOn;
		private LockMode waitingMode;

		State(Node node)
		{
			this.node = node;
		}

		/**
		 * Keeps the fields of an object reached through the store, to restore them on rollback.
		 */
		void reach(Object object)
		{
			if (saved.containsKey(object) || created.contains(object))
			{
				return;
			}
			Map<Field, Object> fields = new IdentityHashMap<>();
			try
			{
				for (Field field : fields(object.getClass()))
				{
					fields.put(field, field.get(object));
				}
			}
			catch (IllegalAccessException e)
			{
				throw new IllegalStateException(e);
			}
			saved.put(object, fields);
		}

		private void end(boolean rollback)
		{
			synchronized (Node.ENGINE)
			{
				if (rollback)
				{
					node.store.putAll(deleted);
					for (Object object : created)
					{
						node.store.remove(object);
					}
					try
					{
						for (Map.Entry<Object, Map<Field, Object>> entry : saved.entrySet())
						{
							for (Map.Entry<Field, Object> field : entry.getValue().entrySet())
							{
								field.getKey().set(entry.getKey(), field.getValue());
							}
						}
					}
					catch (IllegalAccessException e)
					{
						throw new IllegalStateException(e);
					}
				}
				ACTIVE.remove(this);
				Node.ENGINE.notifyAll();
			}
			CURRENT.remove();
		}
	}

	/**
	 * The instance fields of a class and its superclasses, made accessible.
	 */
	static List<Field> fields(Class<?> type)
	{
		List<Field> fields = new ArrayList<>();
		for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass())
		{
			for (Field field : c.getDeclaredFields())
			{
				if (!Modifier.isStatic(field.getModifiers()))
				{
					field.setAccessible(true);
					fields.add(field);
				}
			}
		}
		return fields;
	}
}
