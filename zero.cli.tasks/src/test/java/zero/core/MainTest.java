/*
 * Runs Main.invoke the way the launcher does and checks the events a task fires, the exit codes,
 * and the logging options. The static Task handler records each event it receives in events, so
 * the tests can check their order and their arguments. Error text is read from the captured
 * System.err, and log output from the files that the logging configuration writes.
 */
package zero.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static zero.core.App.read;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zero.core.context.GlobalContext;

/**
 * Starting zero and dispatching a task, as a user runs "zero [options] task args".
 */
public class MainTest {

	/**
	 * Cleared before each test and filled by Task in the order the events arrive.
	 */
	static final List<String> events = new ArrayList<String>();

	public static class Task {
		public void onCliTaskBegin() {
			events.add("cliTaskBegin " + GlobalContext.zget("/event/args"));
		}

		public void onCliTask() {
			events.add("cliTask " + GlobalContext.zget("/event/args"));
			// The exit code set here becomes the value that App.invoke returns.
			GlobalContext.zput("/config/exitCode", 3);
		}

		public void onCliSubTask() {
			events.add("cliSubTask " + GlobalContext.zget("/event/subTask") + " " + GlobalContext.zget("/event/args"));
		}

		public void onCliTaskEnd() {
			events.add("cliTaskEnd " + GlobalContext.zget("/event/args"));
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() {
		events.clear();
		App.captureErrors();
	}

	@After
	public void tearDown() throws IOException {
		App.restore();
	}

	@Test
	public void bootstrapRunsOutsideAnApplication() throws IOException {
		App home = new App(tmp.newFolder("home"), "");
		File elsewhere = tmp.newFolder("elsewhere");
		// bootstrap succeeds in a plain directory when -clitaskshome names a home that can supply
		// the tasks.
		assertEquals(0, App.invoke("-clitaskshome=" + home.root, "-apphome=" + elsewhere, "bootstrap"));
	}

	@Test
	public void wrongCommandLinesAndUnknownTasksExitWithOne() throws IOException {
		App app = new App(tmp.newFolder("app"), "");
		// An unknown option exits with 1 before any application is needed.
		assertEquals(1, App.invoke("-bogus"));
		assertEquals(1, App.invoke("-apphome=" + new File(tmp.getRoot(), "absent"), "bootstrap"));
		assertEquals(1, app.run("nosuchtask"));
		String errors = App.errors();
		assertTrue(errors, errors.contains("Invalid command line argument: -bogus"));
		assertTrue(errors, errors.contains("absent is not a directory"));
		assertTrue(errors, errors.contains("No implementation found for the task nosuchtask."));
	}

	@Test
	public void taskHandlerGetsArgumentsAndSetsExitCode() throws IOException {
		App app = new App(tmp.newFolder("app"), App.cliTask("hello", Task.class)
				+ "/config/handlers += [{\"events\": [\"cliTaskBegin\", \"cliTaskEnd\"], \"handler\": \""
				+ Task.class.getName() + ".class\"}]\n");
		// An @file argument is replaced by its lines, with comment and blank lines skipped, so the
		// run gets [a, b, c].
		File argFile = app.write("args.txt", "b\n# comment\n\nc\n");
		assertEquals(3, app.run("hello", "a", "@" + argFile));
		// cliTaskBegin and cliTaskEnd come before and after cliTask, and all three see the same
		// arguments.
		assertEquals(Arrays.asList("cliTaskBegin [a, b, c]", "cliTask [a, b, c]", "cliTaskEnd [a, b, c]"), events);
	}

	@Test
	public void firstArgumentBecomesTheSubTask() throws IOException {
		App app = new App(tmp.newFolder("app"), "/config/handlers += [{\"events\": [\"cliSubTask\", \"cliTaskEnd\"], "
				+ "\"handler\": \"" + Task.class.getName() + ".class\", \"conditions\": \"/event/task == group\"}]\n");
		assertEquals(0, app.run("group", "one", "x"));
		// For task group, the first argument becomes the subtask with args [x], while cliTaskEnd
		// still sees the full list [one, x].
		assertEquals(Arrays.asList("cliSubTask one [x]", "cliTaskEnd [one, x]"), events);
	}

	@Test
	public void unusableHandlersExitWithOne() throws IOException {
		// MainTest has no onCliTask method, so its registration fails with exit code 1.
		App app = new App(tmp.newFolder("app"), App.cliTask("hello", MainTest.class));
		assertEquals(1, app.run("hello"));
		assertTrue(App.errors(), App.errors().contains("NoSuchMethodException: zero.core.MainTest.onCliTask()"));

		app.write("config/zero.config", "/config/handlers += [{\"events\": \"cliTask\", \"handler\": \"x.Absent.class\"}]\n");
		assertEquals(1, app.run("hello"));
		assertTrue(App.errors(), App.errors().contains("The handler x.Absent.class for the event cliTask cannot be used."));
	}

	@Test
	public void loggingPropertiesAndOptions() throws IOException {
		App app = new App(tmp.newFolder("app"), "");
		// The log file pattern uses ${zero.root}, which the test expects to be the application
		// root, since it reads logs/app.log from there.
		app.write("config/logging.properties", "handlers = java.util.logging.FileHandler\n"
				+ "java.util.logging.FileHandler.pattern = ${zero.root}/logs/app.log\n"
				+ "java.util.logging.FileHandler.formatter = java.util.logging.SimpleFormatter\n"
				+ "java.util.logging.SimpleFormatter.format = %4$s %5$s%n\n");
		// -loglevel=FINE lets FINE messages reach the file handler as well.
		app.run("-loglevel=FINE", "nosuchtask");
		String log = read(new File(app.root, "logs/app.log"));
		assertTrue(log, log.contains("SEVERE No implementation found for the task nosuchtask."));
		assertTrue(log, log.contains("FINE Application directory set to " + app.root));

		File logFile = new File(tmp.getRoot(), "other.log");
		// -logfile sends the log to another file at the default level, where FINE messages do not
		// appear.
		app.run("-logfile=" + logFile, "nosuchtask");
		log = read(logFile);
		assertTrue(log, log.contains("SEVERE No implementation found for the task nosuchtask."));
		assertTrue(log, !log.contains("FINE"));
	}
}
