/*
 * Stand-in for the node runtime: runs one JUnit test class on several named nodes in one JVM, as
 * a real cluster runs it on each of its nodes at once. Each node loads the classes of the class
 * path in its own class loader, so it has its own statics; the runtime and the test tools are
 * shared.
 *
 * Usage: java -cp <class path> com.kabira.platform.ClusterRunner <test class> <node name>...
 */
package com.kabira.platform;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public final class ClusterRunner
{
	private static final String[] SHARED = { "com.kabira.", "com.tibco.ep.dtm.", "org.junit.", "junit.", "org.hamcrest.", "org.slf4j." };

	private ClusterRunner()
	{
	}

	public static void main(String[] args) throws Exception
	{
		List<URL> urls = new ArrayList<>();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
		{
			urls.add(new File(entry).toURI().toURL());
		}
		Node.bindNodeNameProperty();

		List<Node> nodes = new ArrayList<>();
		List<ClassLoader> loaders = new ArrayList<>();
		for (int i = 1; i < args.length; i++)
		{
			ClassLoader loader = new NodeLoader(urls.toArray(new URL[0]));
			loaders.add(loader);
			nodes.add(Node.start(args[i], loader));
		}

		Result[] results = new Result[nodes.size()];
		List<Thread> threads = new ArrayList<>();
		for (int i = 0; i < nodes.size(); i++)
		{
			int n = i;
			Thread thread = new Thread(() -> nodes.get(n).bound(() ->
			{
				Thread.currentThread().setContextClassLoader(loaders.get(n));
				try
				{
					results[n] = JUnitCore.runClasses(loaders.get(n).loadClass(args[0]));
				}
				catch (ClassNotFoundException e)
				{
					throw new IllegalArgumentException("No test class " + args[0], e);
				}
			}), "node " + nodes.get(n).name);
			thread.start();
			threads.add(thread);
		}
		boolean failed = false;
		for (int i = 0; i < nodes.size(); i++)
		{
			threads.get(i).join();
			Result result = results[i];
			failed |= result == null || !result.wasSuccessful();
			System.out.println("Node " + nodes.get(i).name + ": "
					+ (result == null ? "did not run" : result.getRunCount() + " tests run, " + result.getFailureCount() + " failed"));
			for (Failure failure : result == null ? List.<Failure>of() : result.getFailures())
			{
				System.out.println("  " + failure.getTestHeader() + ": " + failure.getTrace());
			}
		}
		System.exit(failed ? 1 : 0);
	}

	/**
	 * Loads a node's own classes before asking its parent, but for the shared packages.
	 */
	private static final class NodeLoader extends URLClassLoader
	{
		NodeLoader(URL[] urls)
		{
			super(urls, ClusterRunner.class.getClassLoader());
		}

		@Override
		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
		{
			for (String prefix : SHARED)
			{
				if (name.startsWith(prefix))
				{
					return super.loadClass(name, resolve);
				}
			}
			synchronized (getClassLoadingLock(name))
			{
				Class<?> loaded = findLoadedClass(name);
				if (loaded != null)
				{
					return loaded;
				}
				try
				{
					return findClass(name);
				}
				catch (ClassNotFoundException e)
				{
					return super.loadClass(name, resolve);
				}
			}
		}
	}
}
