/*
 * Registers one handler class eight times for cliTaskBegin, each time with its own instanceData id
 * and condition, runs the task deploy, and checks which ids fired. The handler reads its id from
 * /event/id and a template-bound name from /event/name, and records both in the static list fired.
 */
package zero.core;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zero.core.context.GlobalContext;

/**
 * Conditions of handler registrations choose the handlers an event runs.
 */
public class HandlerConditionsTest {

	/**
	 * Filled by the handlers and cleared before each test.
	 */
	static final List<String> fired = new CopyOnWriteArrayList<String>();

	public static class Handler {
		public void onCliTaskBegin() {
			// /event/name is set only by the template condition {name:word}, so it stays empty for
			// the others.
			fired.add(GlobalContext.zget("/event/id") + " " + GlobalContext.zget("/event/name", ""));
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() {
		fired.clear();
		App.captureErrors();
	}

	@After
	public void tearDown() throws IOException {
		App.restore();
	}

	/**
	 * Builds one registration whose instanceData id shows up as /event/id when the handler runs.
	 */
	private static String handler(String id, String condition) {
		return "{\"events\": \"cliTaskBegin\", \"handler\": \"" + Handler.class.getName()
				+ ".class\", \"conditions\": \"" + condition + "\", \"instanceData\": {\"id\": \"" + id + "\"}}";
	}

	@Test
	public void conditionsSelectHandlers() throws IOException {
		App app = new App(tmp.newFolder("app"), "/config/handlers += [" + String.join(",\n",
				handler("equal", "/event/task == deploy"),
				handler("template", "/event/task == {name:word}"),
				handler("notEqual", "/event/task != deploy"),
				handler("regex", "/event/task =~ dep.*"),
				handler("notRegex", "/event/task !~ dep.*"),
				handler("and", "(/event/task == deploy) && (/event/args)"),
				handler("or", "(/event/task == undeploy) || (/event/task == deploy)"),
				handler("not", "!(/event/task == deploy)")) + "]\n");
		app.run("deploy");
		// For task deploy, equal, template, regex, and and or match; notEqual, notRegex and not do
		// not. The and condition passes even though the run gives no arguments.
		assertEquals(Arrays.asList("equal ", "template deploy", "regex ", "and ", "or "), fired);
	}
}
