/*
 * Runs task scripts under app/tasks in a fresh temporary application for each test, checking the
 * exit code App.run returns and what the script wrote to out.txt or to the captured error output.
 * setUp writes the resolved module list before any run, and captureErrors there is paired with
 * restore in tearDown.
 */
package zero.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Task scripts app/tasks/<task>.groovy and app/tasks/<task>/<subtask>.groovy, run as a user runs
 * "zero <task> args" in an application that depends on zero.core.
 */
public class GroovyTaskScriptsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private App app;

	@Before
	public void setUp() throws IOException {
		App.captureErrors();
		app = new App(tmp.newFolder("app"), "");
		// The resolved list names app, zero.core and zero.cli.tasks as dependencies, maps _self to
		// the temporary root and maps each module to its directory under App.CHECKOUT, so the
		// scripts run against this checkout's modules.
		app.write(".zero/private/resolved.properties", "dependencies=app,zero.core,zero.cli.tasks\n_self="
				+ app.root + "\nzero.core=" + new File(App.CHECKOUT, "zero.core") + "\nzero.cli.tasks="
				+ new File(App.CHECKOUT, "zero.cli.tasks") + "\nzero.kernel=" + App.CHECKOUT + "\n");
	}

	@After
	public void tearDown() throws IOException {
		App.restore();
	}

	private String read(String path) throws IOException {
		return App.read(new File(app.root, path));
	}

	@Test
	public void taskScriptBodyRunsWithTheArguments() throws IOException {
		// The args list is joined with single spaces, so run("hello", "a", "b") writes "hello a
		// b".
		app.write("app/tasks/hello.groovy",
				"new File(zget('/config/root'), 'out.txt').text = 'hello ' + zget('/event/args').join(' ')\n");
		assertEquals(0, app.run("hello", "a", "b"));
		assertEquals("hello a b", read("out.txt"));
	}

	@Test
	public void subTaskScriptRunsItsOnCliSubTask() throws IOException {
		app.write("app/tasks/db/init.groovy", "def onCliSubTask() {\n"
				+ "  new File(zget('/config/root'), 'out.txt').text = zget('/event/subTask') + ' ' + zget('/event/args')\n}\n");
		// Here "db" is the task and "init" the subtask, so only "x" remains in /event/args,
		// printed as the list "[x]".
		assertEquals(0, app.run("db", "init", "x"));
		assertEquals("init [x]", read("out.txt"));
	}

	@Test
	public void throwingScriptExitsWithOneAndItsMessage() throws IOException {
		app.write("app/tasks/fail.groovy", "throw new Exception('no database here')\n");
		assertEquals(1, app.run("fail"));
		assertTrue(App.errors(), App.errors().contains("no database here"));
	}

	@Test
	public void scriptLogIsNamedAfterTheScript() throws IOException {
		// The format %3$s: %5$s prints the logger name, a colon and the message, so the expected
		// line shows the logger is named app.tasks.hello.groovy.
		app.write("config/logging.properties", "handlers = java.util.logging.ConsoleHandler\n"
				+ "java.util.logging.ConsoleHandler.formatter = java.util.logging.SimpleFormatter\n"
				+ "java.util.logging.SimpleFormatter.format = %3$s: %5$s%n\n");
		app.write("app/tasks/hello.groovy", "log.INFO { 'text from ' + zget('/event/task') }\n");
		assertEquals(0, app.run("hello"));
		assertTrue(App.errors(), App.errors().contains("app.tasks.hello.groovy: text from hello"));
	}
}
