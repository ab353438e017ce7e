/*
 * Stand-in for the node runtime: named caches, which keep what they are given and do nothing
 * with it.
 */
package com.kabira.platform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CacheManager
{
	private static final Map<String, Cache> CACHES = new HashMap<>();

	private CacheManager()
	{
	}

	public static synchronized Cache getOrCreateCache(String name)
	{
		return CACHES.computeIfAbsent(name, n -> new Cache());
	}

	/**
	 * A named cache.
	 */
	public static final class Cache
	{
		private final List<Class<?>> classes = new ArrayList<>();
		private int sizePercent;
		private boolean enabled;

		public synchronized void setSizePercent(int sizePercent)
		{
			this.sizePercent = sizePercent;
		}

		public synchronized void addClass(Class<?> type)
		{
			classes.add(type);
		}

		public synchronized void enable()
		{
			enabled = true;
		}
	}
}
