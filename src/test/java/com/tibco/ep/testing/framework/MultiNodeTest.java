/*
 * Launches a child JVM with the same class path, discovery port and install directory, running
 * TwoNodes on two nodes. The test passes only if the child exits with 0 and both nodes report
 * three tests run with none failed.
 */
package com.tibco.ep.testing.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

import org.junit.Test;

/**
 * Runs TwoNodes on the stand-in nodes A and B, in a JVM of their own.
 */
public class MultiNodeTest
{
	@Test
	public void twoNodesPassStatesTogether() throws Exception
	{
		Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"),
				"-Dcom.tibco.discoveryport=" + System.getProperty("com.tibco.discoveryport"),
				"-Dcom.tibco.ep.dtm.nodeInstallDirectory=" + System.getProperty("com.tibco.ep.dtm.nodeInstallDirectory"),
				"com.kabira.platform.ClusterRunner", TwoNodes.class.getName(), "A", "B")
				.redirectErrorStream(true)
				.start();
		// Reads all output before waitFor so that a full pipe cannot block the child; stderr is
		// merged into this stream.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		System.out.println(output);
		assertEquals(output, 0, process.waitFor());
		assertTrue(output, output.contains("Node A: 3 tests run, 0 failed") && output.contains("Node B: 3 tests run, 0 failed"));
	}
}
