/*
 * Runs each demo's main class in its own JVM on the test's class path. The two console demos must
 * exit with the expected output, and every window demo must still be running after four seconds.
 */
package tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class DemosTest {

	/** Starts the demo's main in its own JVM; returns its output, or "running" if it still runs after a few seconds. */
	private static String start(String mainClass, String... args) throws Exception {
		File out = File.createTempFile("demo", ".txt");
		List<String> command = new java.util.ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), mainClass));
		command.addAll(List.of(args));
		// Error output goes into the same temp file, so a stack trace ends up in the compared
		// text.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out).start();
		boolean ended = process.waitFor(4, TimeUnit.SECONDS);
		// Always kills the process, including one that timed out, so no window demo outlives the
		// test.
		process.destroyForcibly();
		return ended ? Files.readString(out.toPath()).trim() : "running";
	}

	@Test
	void eachDemoStarts() throws Exception {
		assertEquals("ALEX&amp;SASF", start("tests.Scratch"));
		assertTrue(start("quavilia.rest.VersionReader", "stubs/application-root").endsWith("Capital Major Version (Example 1): 2408"));
		for (String window : List.of("tests.SVGPanelTester", "tests.FilterableTableTest", "tests.ComponentTest", "tests.DialogTest",
				"base.components.ui.fx.FilterableComboBox")) {
			// A window that exits early returns its output instead of "running", and the window
			// name labels the failure.
			assertEquals("running", start(window), window);
		}
	}
}
