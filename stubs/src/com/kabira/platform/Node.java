/*
 * Stand-in for the node runtime: a node of the engine, with its store, its components, its
 * configurations and its statistics. Every node of this JVM is in one cluster.
 */
package com.kabira.platform;

import com.kabira.platform.component.Notifier;
import com.kabira.platform.highavailability.NodeNotifier;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

public final class Node
{
	/** One monitor guards the stores, locks and registry of every node. */
	static final Object ENGINE = new Object();
	static final String NODE_NAME = "com.kabira.platform.node.name";
	private static final Map<String, Node> RUNNING = new LinkedHashMap<>();
	private static final InheritableThreadLocal<Node> BOUND = new InheritableThreadLocal<>();

	public final String name;
	private final ClassLoader loader;
	final Map<Object, String> store = new IdentityHashMap<>();
	private long nextReference;
	private final List<Object> components = new ArrayList<>();
	volatile boolean abortTestMode;
	private boolean deadlockStatisticsEnabled;
	private int deadlockCount;
	/** Loaded configurations by [type, name, version], mapped to whether each is active. */
	public final Map<List<String>, Boolean> configurations = new LinkedHashMap<>();

	private Node(String name, ClassLoader loader)
	{
		this.name = name;
		this.loader = loader;
	}

	/**
	 * The node of the current thread: the one it is bound to, else the one named by the node name
	 * property, started at its first use.
	 */
	public static Node current()
	{
		Node node = BOUND.get();
		if (node != null)
		{
			return node;
		}
		String name = System.getProperty(NODE_NAME);
		if (name == null)
		{
			throw new IllegalStateException("System property " + NODE_NAME + " is not set");
		}
		node = running(name);
		return node != null ? node : start(name, Thread.currentThread().getContextClassLoader());
	}

	/**
	 * The running node of that name, or null.
	 */
	public static Node running(String name)
	{
		synchronized (ENGINE)
		{
			return RUNNING.get(name);
		}
	}

	static List<Node> cluster()
	{
		synchronized (ENGINE)
		{
			return new ArrayList<>(RUNNING.values());
		}
	}

	/**
	 * Starts a node: activates every component found on the class path, then tells the other
	 * nodes' notifiers that it is active.
	 */
	static Node start(String name, ClassLoader loader)
	{
		Node node;
		List<Node> others;
		synchronized (ENGINE)
		{
			if (RUNNING.containsKey(name))
			{
				return RUNNING.get(name);
			}
			others = new ArrayList<>(RUNNING.values());
			node = new Node(name, loader);
			if (RUNNING.isEmpty())
			{
				Runtime.getRuntime().addShutdownHook(new Thread(Node::stopAll));
			}
			RUNNING.put(name, node);
		}
		node.inTransaction(node::activateComponents);
		for (Node other : others)
		{
			other.inTransaction(() -> other.tellNotifiers("active", name));
		}
		return node;
	}

	private static void stopAll()
	{
		List<Node> nodes = cluster();
		Collections.reverse(nodes);
		for (Node node : nodes)
		{
			node.stop();
		}
	}

	/**
	 * Ends the components in reverse order, then tells the other nodes that this one is
	 * unavailable.
	 */
	private void stop()
	{
		inTransaction(() ->
		{
			for (int i = components.size() - 1; i >= 0; i--)
			{
				call(components.get(i), Notifier.class, "postConfigurationTerminate");
			}
		});
		synchronized (ENGINE)
		{
			RUNNING.remove(name);
		}
		for (Node other : cluster())
		{
			other.inTransaction(() -> other.tellNotifiers("unavailable", name));
		}
	}

	private void activateComponents()
	{
		try
		{
			Set<String> seen = new LinkedHashSet<>();
			for (URL url : Collections.list(loader.getResources("ast.properties")))
			{
				if (!seen.add(url.toString()))
				{
					continue;
				}
				Properties properties = new Properties();
				try (InputStream in = url.openStream())
				{
					properties.load(in);
				}
				String notifiers = properties.getProperty("Component-Notifiers", "");
				for (String className : notifiers.split(","))
				{
					if (className.isBlank())
					{
						continue;
					}
					var constructor = loader.loadClass(className.trim()).getDeclaredConstructor();
					constructor.setAccessible(true);
					Object notifier = constructor.newInstance();
					call(notifier, Notifier.class, "preConfigurationInitialize");
					components.add(notifier);
				}
			}
		}
		catch (IOException | ReflectiveOperationException e)
		{
			throw new IllegalStateException("Cannot activate the components of node " + name, e);
		}
	}

	private void tellNotifiers(String method, String remoteNode)
	{
		List<Object> notifiers = new ArrayList<>();
		synchronized (ENGINE)
		{
			for (Object object : store.keySet())
			{
				if (object instanceof NodeNotifier)
				{
					notifiers.add(object);
				}
			}
		}
		for (Object notifier : notifiers)
		{
			call(notifier, NodeNotifier.class, method, remoteNode);
		}
	}

	/**
	 * A NodeNotifier enters the store of the current node when it is created, and hears of every
	 * other running node.
	 */
	public static void register(NodeNotifier notifier)
	{
		Node node = current();
		node.add(notifier);
		for (Node other : cluster())
		{
			if (other != node)
			{
				call(notifier, NodeNotifier.class, "active", other.name);
			}
		}
	}

	private static void call(Object target, Class<?> declaring, String method, String... argument)
	{
		try
		{
			Method m = argument.length == 0 ? declaring.getDeclaredMethod(method)
					: declaring.getDeclaredMethod(method, String.class);
			m.setAccessible(true);
			m.invoke(target, (Object[]) argument);
		}
		catch (InvocationTargetException e)
		{
			if (e.getCause() instanceof RuntimeException)
			{
				throw (RuntimeException) e.getCause();
			}
			throw new IllegalStateException(e.getCause());
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Runs the work on the current thread bound to this node.
	 */
	void bound(Runnable work)
	{
		Node previous = BOUND.get();
		BOUND.set(this);
		try
		{
			work.run();
		}
		finally
		{
			BOUND.set(previous);
		}
	}

	private void inTransaction(Runnable work)
	{
		bound(() -> new Transaction(name + " engine")
		{
			@Override
			protected void run()
			{
				work.run();
			}
		}.execute());
	}

	/**
	 * Makes the node name property read as the bound node's name on each thread.
	 */
	static void bindNodeNameProperty()
	{
		Properties properties = new Properties()
		{
			private static final long serialVersionUID = 1L;

			@Override
			public String getProperty(String key)
			{
				Node node = BOUND.get();
				return node != null && NODE_NAME.equals(key) ? node.name : super.getProperty(key);
			}
		};
		properties.putAll(System.getProperties());
		System.setProperties(properties);
	}

	void add(Object object)
	{
		Transaction.state().created.add(object);
		synchronized (ENGINE)
		{
			store.put(object, name + ":" + object.getClass().getName() + ":" + ++nextReference);
		}
	}

	/**
	 * The object count of each managed class that has objects in this node.
	 */
	public Map<String, Integer> objectCounts()
	{
		Map<String, Integer> counts = new TreeMap<>();
		synchronized (ENGINE)
		{
			for (Object object : store.keySet())
			{
				counts.merge(object.getClass().getName(), 1, Integer::sum);
			}
		}
		return counts;
	}

	/**
	 * Sets the abort test mode flag.
	 */
	public void setAbortTestMode(boolean on)
	{
		abortTestMode = on;
	}

	/**
	 * Resets the deadlock count, and with enable starts counting.
	 */
	public void resetDeadlockStatistics(boolean enable)
	{
		synchronized (ENGINE)
		{
			deadlockCount = 0;
			deadlockStatisticsEnabled |= enable;
		}
	}

	public int deadlockCount()
	{
		synchronized (ENGINE)
		{
			return deadlockCount;
		}
	}

	void deadlocked(String transactionName)
	{
		synchronized (ENGINE)
		{
			if (deadlockStatisticsEnabled)
			{
				deadlockCount++;
			}
		}
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " node " + name
				+ ": deadlock, transaction " + transactionName + " rolled back and run again\n";
		try
		{
			Path log = installDirectory().resolve("logs");
			Files.createDirectories(log);
			Files.write(log.resolve("deadlock.log"), line.getBytes(StandardCharsets.UTF_8),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		}
		catch (IOException | RuntimeException e)
		{
			System.err.print(line);
		}
	}

	/**
	 * The folder of the node's logs and snapshots.
	 */
	public static Path installDirectory()
	{
		String directory = System.getProperty("com.tibco.ep.dtm.nodeInstallDirectory");
		if (directory == null)
		{
			throw new IllegalStateException("System property com.tibco.ep.dtm.nodeInstallDirectory is not set");
		}
		return Paths.get(directory);
	}
}
