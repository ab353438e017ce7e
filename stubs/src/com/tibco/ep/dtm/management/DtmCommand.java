/*
 * Stand-in for the node runtime: an admin command run against a running node of this JVM. It runs
 * at execute and reports start, then results, status or error, then complete.
 */
package com.tibco.ep.dtm.management;

import com.kabira.platform.Node;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DtmCommand
{
	private static final Pattern SUBSTITUTION = Pattern.compile("\\s*([^=,]+)=(?:\"([^\"]*)\"|([^,]*)),?");
	private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}");
	private static final Pattern TOP_LEVEL = Pattern.compile("\\s*(name|version|type)\\s*[=:]\\s*\"?([^\"]*?)\"?\\s*,?\\s*");

	private final String command;
	private final String target;
	private final DtmDestination destination;
	private int returnCode = -1;

	public DtmCommand(String command, String target, DtmDestination destination)
	{
		this.command = command;
		this.target = target;
		this.destination = destination;
	}

	/**
	 * Runs the command with its parameters, reporting to the progress.
	 */
	public void execute(Map<String, String> parameters, IDtmProgress progress)
	{
		String service = destination.serviceName;
		Map<String, String> values = parameters != null ? parameters : Map.of();
		progress.start();
		try
		{
			Node.current();
			Node node = Node.running(service);
			if (node == null)
			{
				throw new IllegalArgumentException("Service " + service + " is not a running node");
			}
			List<DtmRow> rows = new ArrayList<>();
			switch (command + " " + target)
			{
				case "display statistics":
					if (statistics(values).equals("object"))
					{
						node.objectCounts().forEach((c, n) -> rows.add(row(service, c, n.toString())));
					}
					else
					{
						rows.add(row(service, Integer.toString(node.deadlockCount())));
					}
					break;
				case "clear statistics":
				case "enable statistics":
					if (!statistics(values).equals("deadlock"))
					{
						throw new IllegalArgumentException("Statistics " + values.get("statistics") + " cannot be " + command + "d");
					}
					node.resetDeadlockStatistics(command.equals("enable"));
					break;
				case "load configuration":
					rows.add(row(service, load(node, values).toArray(new String[0])));
					break;
				case "activate configuration":
				case "deactivate configuration":
				case "remove configuration":
					change(node, values);
					break;
				case "create snapshot":
					progress.status(service, "Created snapshot " + snapshot(node));
					break;
				default:
					throw new IllegalArgumentException("Unknown command " + command + " " + target);
			}
			if (!rows.isEmpty())
			{
				progress.results(new DtmResults(new DtmResultSet(rows)));
			}
			returnCode = 0;
		}
		catch (IOException e)
		{
			progress.error(service, "Cannot read or write " + e.getMessage());
			returnCode = 1;
		}
		catch (IllegalArgumentException | IllegalStateException e)
		{
			progress.error(service, e.getMessage());
			returnCode = 1;
		}
		progress.complete();
	}

	/**
	 * 0 when the command succeeded, else non-zero.
	 */
	public int waitForCompletion()
	{
		// Returns at once the code that execute set, or -1 before execute has run, since execute
		// here does all its work before it returns; the public class runs the command
		// asynchronously and waits here for it to complete.
		return returnCode;
	}

	private static DtmRow row(String service, String... columns)
	{
		List<String> row = new ArrayList<>();
		row.add(service);
		row.addAll(Arrays.asList(columns));
		return new DtmRow(row);
	}

	private static String required(Map<String, String> parameters, String name)
	{
		String value = parameters.get(name);
		if (value == null)
		{
			throw new IllegalArgumentException("Missing parameter " + name);
		}
		return value;
	}

	private static String statistics(Map<String, String> parameters)
	{
		String kind = required(parameters, "statistics");
		if (!kind.equals("object") && !kind.equals("deadlock"))
		{
			throw new IllegalArgumentException("Unknown statistics " + kind);
		}
		return kind;
	}

	/**
	 * Loads the file at source with its ${NAME} values substituted, and gives its type, name and
	 * version.
	 */
	private static List<String> load(Node node, Map<String, String> parameters) throws IOException
	{
		String source = required(parameters, "source");
		Map<String, String> values = new HashMap<>();
		if (parameters.containsKey("substitutionfile"))
		{
			for (String line : Files.readAllLines(Paths.get(parameters.get("substitutionfile"))))
			{
				int equals = line.indexOf('=');
				if (equals > 0 && !line.trim().startsWith("#"))
				{
					values.put(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
				}
			}
		}
		if (parameters.containsKey("substitutions"))
		{
			Matcher m = SUBSTITUTION.matcher(parameters.get("substitutions"));
			while (m.find())
			{
				values.put(m.group(1).trim(), m.group(2) != null ? m.group(2) : m.group(3));
			}
		}
		Matcher variable = VARIABLE.matcher(Files.readString(Paths.get(source)));
		StringBuilder text = new StringBuilder();
		while (variable.find())
		{
			String value = values.get(variable.group(1));
			if (value == null)
			{
				throw new IllegalArgumentException("Substitution variable " + variable.group(1) + " in " + source + " is not defined");
			}
			variable.appendReplacement(text, Matcher.quoteReplacement(value));
		}
		variable.appendTail(text);

		Map<String, String> topLevel = new HashMap<>();
		int depth = 0;
		for (String line : text.toString().split("\n"))
		{
			Matcher m = TOP_LEVEL.matcher(line);
			if (depth == 0 && m.matches())
			{
				topLevel.put(m.group(1), m.group(2));
			}
			for (char c : line.toCharArray())
			{
				depth += c == '{' || c == '[' ? 1 : c == '}' || c == ']' ? -1 : 0;
			}
		}
		List<String> id = new ArrayList<>();
		for (String field : List.of("type", "name", "version"))
		{
			if (!topLevel.containsKey(field))
			{
				throw new IllegalArgumentException("Configuration " + source + " has no " + field);
			}
			id.add(topLevel.get(field));
		}
		synchronized (node.configurations)
		{
			node.configurations.putIfAbsent(id, false);
		}
		return id;
	}

	/**
	 * Activates, deactivates or removes the configuration of that type, name and version.
	 */
	private void change(Node node, Map<String, String> parameters)
	{
		List<String> id = List.of(required(parameters, "type"), required(parameters, "name"), required(parameters, "version"));
		String what = "Configuration type=" + id.get(0) + " name=" + id.get(1) + " version=" + id.get(2);
		synchronized (node.configurations)
		{
			Boolean active = node.configurations.get(id);
			if (active == null)
			{
				throw new IllegalArgumentException(what + " is not loaded");
			}
			if (command.equals("activate"))
			{
				node.configurations.replaceAll((other, on) -> other.subList(0, 2).equals(id.subList(0, 2)) ? other.equals(id) : on);
			}
			else if (!active.equals(command.equals("deactivate")))
			{
				throw new IllegalArgumentException(what + (active ? " is active" : " is not active"));
			}
			else if (active)
			{
				node.configurations.put(id, false);
			}
			else
			{
				node.configurations.remove(id);
			}
		}
	}

	/**
	 * Writes the node's statistics and configurations to a new file under its snapshots folder.
	 */
	private static Path snapshot(Node node) throws IOException
	{
		Path folder = Node.installDirectory().resolve("snapshots");
		Files.createDirectories(folder);
		Path file = folder.resolve("snapshot-" + node.name + "-"
				+ new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date()) + ".txt");
		StringBuilder text = new StringBuilder("Node " + node.name + "\nObject statistics:\n");
		node.objectCounts().forEach((c, n) -> text.append(c).append('\t').append(n).append('\n'));
		text.append("Deadlocks: ").append(node.deadlockCount()).append("\nConfigurations:\n");
		synchronized (node.configurations)
		{
			node.configurations.forEach((id, on) -> text.append(String.join("\t", id)).append(on ? "\tactive\n" : "\tinactive\n"));
		}
		Files.writeString(file, text);
		return file;
	}
}
