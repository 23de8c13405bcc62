/*
 * Each test writes an application with the zero.config given, runs a check task handled by
 * Bootstrap, and then reads the merged values from GlobalContext, which still holds the
 * configuration of the last run.
 */
package zero.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zero.cli.tasks.commands.Bootstrap;
import zero.core.context.GlobalContext;

/**
 * The configuration a run loads: -G, -pre files, the application's and its modules'
 * config/zero.config, -post files, in that order; the first "=" wins, "+=" appends and merges.
 */
public class ConfigurationTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() {
		App.captureErrors();
	}

	@After
	public void tearDown() throws IOException {
		App.restore();
	}

	@Test
	public void configurationIsLoadedInOrder() throws IOException {
		// check is registered to Bootstrap's handler, so the run has a task that exits with 0.
		App app = new App(tmp.newFolder("app"), App.cliTask("check", Bootstrap.class)
				+ "/config/demo/list += [\"app\"]\n"
				+ "/config/demo/map = {\"a\": \"app\"}\n"
				+ "/config/tasks/defaultExtensions = [\".app\"]\n");
		File pre = app.write("pre.config", "/config/demo/first = \"pre\"\n/config/demo/list = [\"pre\"]\n");
		File post = app.write("post.config", "/config/demo/list += [\"post\"]\n"
				+ "/config/demo/map += {\"a\": \"post\", \"b\": \"post\"}\n");

		// -G sets first to "G" before the -pre file is read, so the later "=" from pre.config has
		// no effect.
		assertEquals(0, app.run("-G=/config/demo/first = \"G\"", "-pre=" + pre, "-post=" + post, "check"));
		assertEquals("G", GlobalContext.zget("/config/demo/first"));
		// The pre file's "=" starts the list, and the application and post files each append one
		// entry with "+=".
		assertEquals(Arrays.asList("pre", "app", "post"), GlobalContext.zget("/config/demo/list"));
		Map<String, String> map = new HashMap<String, String>();
		map.put("a", "app");
		map.put("b", "post");
		// Merging with "+=" adds the new key b but keeps a as "app", because the application set
		// it first.
		assertEquals(map, GlobalContext.zget("/config/demo/map"));
		// the application's "=" comes before the module zero.cli.tasks sets its own
		assertEquals(Arrays.asList(".app"), GlobalContext.zget("/config/tasks/defaultExtensions"));
	}

	@Test
	public void syntaxErrorNamesFileLineAndColumn() throws IOException {
		App app = new App(tmp.newFolder("app"), "/config/a = 1\n/config/b = = 2\n");
		assertEquals(1, app.run("check"));
		String errors = App.errors();
		assertTrue(errors, errors.contains(new File(app.root, "config/zero.config") + ":2:"));
	}
}
