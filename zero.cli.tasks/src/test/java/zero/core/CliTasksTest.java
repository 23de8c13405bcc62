/*
 * Runs the built-in tasks on a fresh App whose resolved.properties points at this checkout's
 * zero.cli.tasks, with System.err captured so that help, version and error text can be checked.
 * Most tests run in the same JVM through Main.invoke, while generate runs in a child JVM because
 * it writes relative to its working directory. tearDown clears zerohome because the version test
 * sets it.
 */
package zero.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static zero.core.App.read;
import static zero.core.App.write;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zero.json.Json;

/**
 * The command-line tasks of zero.cli.tasks (help, version, generate and the registration of every
 * task), run on a temporary application as a user runs them.
 */
public class CliTasksTest {

	/**
	 * Every top-level task that help must list, each on a line of its own starting with the name
	 * followed by a tab.
	 */
	private static final String[] TASKS = { "help", "version", "generate", "create", "resolve", "update",
			"rollback", "switch", "compile", "package", "publish", "search", "bootstrap", "modulegroup", "repository" };

	/**
	 * Each entry is a task group and one of its subtasks, separated by a space.
	 */
	private static final String[] SUBTASKS = { "modulegroup create", "modulegroup addurl", "modulegroup delete",
			"modulegroup destroy", "modulegroup get", "modulegroup info", "modulegroup list", "modulegroup prune",
			"modulegroup update", "repository info", "repository list", "repository publish" };

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private App app;

	@Before
	public void setUp() throws IOException {
		App.captureErrors();
		app = new App(tmp.newFolder("app"), "");
	}

	@After
	public void tearDown() throws IOException {
		System.clearProperty("zerohome");
		App.restore();
	}

	@Test
	public void helpListsTheTasksAndShowsTheirText() {
		assertEquals(0, app.run("help"));
		String out = App.errors();
		for (String task : TASKS) {
			// The leading newline and the trailing tab make the name match a whole first column,
			// not part of another task's text.
			assertTrue(task, out.contains("\n" + task + "\t"));
		}
		assertEquals(0, app.run("help", "create"));
		assertEquals(0, app.run("help", "modulegroup", "get"));
		out = App.errors();
		assertTrue(out, out.contains("Usage: zero create <name>"));
		assertTrue(out, out.contains("Usage: zero modulegroup get <org>:<module>"));

		// An unknown name makes help exit with 1.
		assertEquals(1, app.run("help", "nosuch"));
		assertTrue(App.errors(), App.errors().contains("Unknown command: nosuch"));
	}

	@Test
	public void taskGroupWithoutSubtaskShowsItsHelp() {
		// A group run without a subtask exits with 0 and prints the group's usage and its
		// subtasks.
		assertEquals(0, app.run("modulegroup"));
		String out = App.errors();
		assertTrue(out, out.contains("Usage: zero modulegroup <subtask>"));
		assertTrue(out, out.contains("\nget\t"));
	}

	@Test
	public void everyTaskAndSubtaskReachesItsHandler() {
		for (String command : SUBTASKS) {
			String[] words = command.split(" ");
			// The -bogus option only makes each handler stop early; exit codes are ignored, since
			// the test checks only that every command was dispatched.
			app.run(words[0], words[1], "-bogus");
		}
		for (String task : TASKS) {
			app.run(task, "-bogus");
		}
		String out = App.errors();
		assertFalse(out, out.contains("No implementation found"));
		for (String command : SUBTASKS) {
			// The trailing newline requires the subtask name to end the message.
			assertFalse(command, out.contains("Unknown command: " + command.split(" ")[1] + "\n"));
		}
	}

	@Test
	public void versionPrintsTheVersionAndJava() throws IOException {
		File home = tmp.newFolder("home");
		// A zero home that holds only a manifest, from which version takes the version number it
		// prints.
		write(new File(home, "META-INF/MANIFEST.MF"), "Manifest-Version: 1.0\nImplementation-Version: 9.8.7\n");
		System.setProperty("zerohome", home.getPath());

		assertEquals(0, app.run("version"));
		String out = App.errors();
		assertTrue(out, out.contains("Version: 9.8.7"));
		assertTrue(out, out.contains("Java: "));
		assertTrue(out, out.contains(" version \"" + System.getProperty("java.version")));
		// The platform line appears only with -full.
		assertFalse(out, out.contains("Platform: "));

		assertEquals(0, app.run("version", "-full"));
		assertTrue(App.errors(), App.errors().contains("Platform: "));

		ByteArrayOutputStream json = new ByteArrayOutputStream();
		// -json writes to System.out instead of System.err.
		System.setOut(new PrintStream(json, true));
		assertEquals(0, app.run("version", "-json"));
		Map<?, ?> result = (Map<?, ?>) Json.decode(new String(json.toByteArray(), StandardCharsets.UTF_8));
		assertEquals("9.8.7", ((String) result.get("cli.version")).trim());
		assertTrue(result.toString(), ((String) result.get("java.version")).contains(System.getProperty("java.version")));
	}

	/**
	 * generate writes under the current directory, so it runs in a JVM of its own started in the
	 * application.
	 */
	@Test
	public void generateWritesHelpFilesFromAnXhtmlPage() throws Exception {
		// generate reads the stylesheet from app/scripts of the application, so it is copied from
		// the checkout.
		app.write("app/scripts/docToHelp.xsl", read(new File(App.CHECKOUT, "zero.cli.tasks/app/scripts/docToHelp.xsl")));
		// The page has two h1 sections; the second, "hello world", becomes hello/world.properties
		// under the help folder.
		app.write("page.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body>"
				+ "<h1>hello</h1><p class=\"shortdesc\">Says hello</p><ul><li>zero hello [-loud]</li></ul>"
				+ "<p>Prints a greeting.</p><h1>hello world</h1><p class=\"shortdesc\">Says hello to the world</p>"
				+ "</body></html>");

		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), Main.class.getName(), "-apphome=" + app.root, "generate",
				"page.xhtml").directory(app.root).redirectErrorStream(true).start();
		// The output is read to the end before waitFor, so the child cannot block on a full pipe.
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(out, 0, process.waitFor());

		String hello = read(new File(app.root, "app/tasks/help/hello.properties"));
		// The text after the short description becomes numbered full.N lines, with empty lines
		// around the usage line.
		assertTrue(hello, hello.contains("short=Says hello\nfull.1=Usage:\nfull.2=\nfull.3=zero hello [-loud]\n"
				+ "full.4=\nfull.5=Prints a greeting.\n"));
		assertTrue(read(new File(app.root, "app/tasks/help/hello/world.properties")).contains("short=Says hello to the world"));

		// The generated help files are used by the help task of the same application.
		assertEquals(0, app.run("help", "hello"));
		assertTrue(App.errors(), App.errors().contains("zero hello [-loud]"));
	}
}
