/*
 * Loads config text through ConfigLoader.initialize on a temporary application root and checks the
 * Context it fills: literal values, variables, path references, computed keys, includes with
 * arguments, and errors that report file, line and column. Each test gets its own temporary folder
 * from the rule, so files written by one test are not seen by another.
 */
package zero.core.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zero.core.context.Context;

/**
 * The config language as ConfigLoader.initialize loads an application's config/zero.config.
 */
public class ConfigLanguageTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Rewrites both files on every call, so a second load in the same test replaces the earlier
	 * config; the context is new each time.
	 */
	private Context load(String config) throws IOException {
		File root = tmp.getRoot();
		write("resolved.properties", "dependencies=app\n", ".zero/private");
		write("zero.config", config, "config");
		Context context = new Context();
		ConfigLoader.initialize(root.getPath(), context);
		return context;
	}

	private File write(String name, String text, String dir) throws IOException {
		// The directory is created first because the temporary root starts empty and Files.write
		// does not create parents.
		File d = new File(tmp.getRoot(), dir);
		d.mkdirs();
		File f = new File(d, name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	@Test
	public void values() throws IOException {
		Context c = load("# settings\n"
				+ "/config/map = {\"k\": 1, \"n\": null}  // comment\n"
				+ "/config/values = [true, false, -7, 2.5, 1e3, \"q\\\"\\u0041\"]\n");
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("k", 1L);
		map.put("n", null);
		assertEquals(map, c.zget("/config/map"));
		assertEquals(Arrays.asList(true, false, -7L, 2.5, 1000.0, "q\"A"), c.zget("/config/values"));
	}

	@Test
	public void variablesReferencesAndIncludes() throws IOException {
		// part.config uses ${zone} in a key and sets who itself; include arguments override it, so
		// zone one with who "arg" gives "arg", and zone two without who keeps "default".
		write("part.config", "who = \"default\"\n/config/${zone}/by = \"${who}\"\n", "config");
		Context c = load("name = \"world\"\n"
				+ "/config/hello = \"hello ${name}\"\n"
				+ "/config/copy = ${/config/hello}\n"
				+ "key = \"/config/indirect\"\n"
				+ "${key} = ${name}\n"
				+ "@include \"part.config\" {\"zone\": \"one\", \"who\": \"arg\"}\n"
				+ "@include \"part.config\" {\"zone\": \"two\"}\n"
				+ "@include? \"absent.config\"\n");
		assertEquals("hello world", c.zget("/config/hello"));
		assertEquals("hello world", c.zget("/config/copy"));
		assertEquals("world", c.zget("/config/indirect"));
		assertEquals("arg", c.zget("/config/one/by"));
		assertEquals("default", c.zget("/config/two/by"));
		assertFalse(c.zcontains("/config/absent"));
	}

	@Test
	public void errorsNameFileLineAndColumn() throws IOException {
		// Messages must begin with the canonical path of config/zero.config, then :line:column:.
		String file = new File(tmp.getRoot().getCanonicalFile(), "config/zero.config").getPath();
		String[][] cases = {
				{ "/config/a = 1\n  /config/b = \"open\n", ":2:20:" },          // lexer
				{ "/config/a = 1\n@include \"absent.config\"\n", ":2:10:" } };   // required include
		for (String[] c : cases) {
			try {
				load(c[0]);
				// fail throws an AssertionError, which is not a RuntimeException, so the catch
				// below cannot swallow it.
				fail(c[0]);
			} catch (RuntimeException x) {
				assertTrue(x.getMessage(), x.getMessage().startsWith(file + c[1]));
			}
		}
	}
}
