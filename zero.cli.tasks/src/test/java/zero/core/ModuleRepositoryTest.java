package zero.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static zero.core.App.read;
import static zero.core.App.write;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Module groups and repositories, run as a user runs zero on a temporary zero home (its
 * local.properties and bootstrap.properties) and module repository: the remote repository of a group
 * is a directory of this machine reached through a file: URL (the stand-in for a remote module
 * repository). Covers resolving against a group (the Ivy settings of zero.cli.tasks, the modules copied
 * into the group, the resolve history and its backup, the resolve report), the modulegroup and
 * repository subtasks, publish and search.
 */
public class ModuleRepositoryTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File zeroHome, repo, remote, maven, cwd;

	private App app;

	@Before
	public void setUp() throws IOException {
		App.captureErrors();
		zeroHome = tmp.newFolder("zerohome");
		new App(zeroHome, "");
		repo = tmp.newFolder("repo");
		remote = tmp.newFolder("remote");
		maven = tmp.newFolder("maven");
		// the directory the tasks run in when no application is involved
		cwd = tmp.newFolder("cwd");
		// Properties files treat a backslash as an escape, so the path is written with forward
		// slashes.
		write(new File(zeroHome, "config/local.properties"), "repo.root=" + repo.getPath().replace('\\', '/') + "\n");
		// mg is the group that the commands below use when they name none (addurl, update, prune,
		// info).
		write(new File(zeroHome, "config/bootstrap.properties"), "modulegroup=mg\n");
		System.setProperty("zerohome", zeroHome.getPath());
		app = new App(tmp.newFolder("app"), "");
		// 1.0.+ resolves to the newest 1.0.x in the group: 1.0.0 at first, and 1.0.1 after update.
		app.write("config/ivy.xml", ivy("app", "1.0.0", "<dependency org=\"zero\" name=\"demo.lib\" rev=\"1.0.+\"/>"));
	}

	@After
	public void tearDown() throws IOException {
		System.clearProperty("zerohome");
		App.restore();
	}

	@Test
	public void resolveGetsTheModulesAndKeepsTheHistoryAndItsBackup() throws IOException {
		addRemoteModule("1.0.0");
		createGroup("mg");

		// resolve records the group and the resolved modules in resolve.history, where the colons
		// of a property value are written escaped as "\:".
		assertEquals(App.errors(), 0, run(app.root, "resolve"));
		assertTrue(new File(repo, "mg/modules/zero/demo.lib/zips/demo.lib-1.0.0.zip").exists());
		assertTrue(new File(app.root, "reports/zero-app-default.xml").exists());
		String history = read(new File(app.root, ".zero/shared/resolve.history"));
		assertTrue(history, history.contains("modulegroup=mg\n"));
		assertTrue(history, history.contains("dependencies=zero\\:demo.lib\\:1.0.0\n"));

		addRemoteModule("1.0.1");
		// The new remote revision must be in the group before the application update can pick it.
		// update moves the previous history to the .bak file.
		assertEquals(0, run(cwd, "modulegroup", "update"));
		assertEquals(App.errors(), 0, run(app.root, "update"));
		assertTrue(read(new File(app.root, ".zero/shared/resolve.history")).contains("zero\\:demo.lib\\:1.0.1\n"));
		assertTrue(read(new File(app.root, ".zero/shared/resolve.history.bak")).contains("zero\\:demo.lib\\:1.0.0\n"));
	}

	@Test
	public void createAddurlAndInfoWriteAndShowTheSiteOfTheGroup() throws IOException {
		createGroup("mg");
		// Creating a group that already exists exits 2.
		assertEquals(2, run(cwd, "modulegroup", "create", "mg", "zero=" + remote.toURI()));
		// without a maven host the group gets the default one (only written here, never contacted)
		assertEquals(0, run(cwd, "modulegroup", "create", "other", "zero=" + remote.toURI()));
		assertTrue(read(new File(repo, "other/site.xml")).contains("maven2"));

		String more = tmp.newFolder("more").toURI().toString();
		assertEquals(0, run(cwd, "modulegroup", "addurl", more));
		// Adding a URL the group already has exits 2.
		assertEquals(2, run(cwd, "modulegroup", "addurl", more));
		String info = out(cwd, "modulegroup", "info", "-json");
		assertTrue(info, info.contains("\"host\": \"" + remote.toURI() + "\""));
		assertTrue(info, info.contains("\"host\": \"" + more + "\""));
		assertTrue(info, info.contains("\"modulegroup\": \"mg\""));
	}

	/** The bootstrap group is made from the hosts of bootstrap.properties; again only for RESOLVE_CLI. */
	@Test
	public void createTakesTheBootstrapHostsAndRedoesTheBootstrapGroupForResolveCli() throws Exception {
		write(new File(zeroHome, "config/bootstrap.properties"),
				"modulegroup=mg\nmg.hosts=zero=" + remote.toURI() + ",maven=" + maven.toURI() + "\n");
		assertEquals(0, run(cwd, "modulegroup", "create", "mg"));
		assertTrue(read(new File(repo, "mg/site.xml")).contains(remote.toURI() + "${ivy.local.default.ivy.pattern}"));
		// Without RESOLVE_CLI, creating the existing bootstrap group exits 2.
		assertEquals(2, run(cwd, "modulegroup", "create", "mg"));

		// An environment variable can only be given to a new process, so the create with
		// RESOLVE_CLI runs in a child JVM. There the same create succeeds.
		ProcessBuilder zero = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "-Dzerohome=" + zeroHome, Main.class.getName(),
				"-clitaskshome=" + zeroHome, "-apphome=" + cwd, "modulegroup", "create", "mg");
		zero.environment().put("RESOLVE_CLI", "true");
		File log = new File(tmp.getRoot(), "create.log");
		int exitCode = zero.redirectErrorStream(true).redirectOutput(log).start().waitFor();
		assertEquals(read(log), 0, exitCode);
	}

	@Test
	public void getUpdateAndListFetchModulesFromTheRemoteRepository() throws IOException {
		createGroup("mg");
		addRemoteModule("1.0.0");
		addRemoteModule("1.0.1");
		File modules = new File(repo, "mg/modules/zero/demo.lib/zips");
		// -n without a value is one revision
		assertEquals(App.errors(), 0, run(cwd, "modulegroup", "get", "zero:demo.lib", "-n"));
		assertTrue(new File(modules, "demo.lib-1.0.1.zip").exists());
		assertFalse(new File(modules, "demo.lib-1.0.0.zip").exists());
		// -n=2 keeps the two newest revisions, which brings in 1.0.0 as well.
		assertEquals(0, run(cwd, "modulegroup", "get", "all", "-n=2"));
		assertTrue(new File(modules, "demo.lib-1.0.0.zip").exists());

		addRemoteModule("1.0.2");
		// -n alone takes only the newest revision, now 1.0.2.
		assertEquals(App.errors(), 0, run(cwd, "modulegroup", "update", "-n"));
		assertTrue(new File(modules, "demo.lib-1.0.2.zip").exists());
		assertEquals(0, run(cwd, "modulegroup", "list", "-validate"));
		assertTrue(out(cwd, "modulegroup", "list", "-json").contains("\"zero:demo.lib:1.0.2\""));
	}

	@Test
	public void deleteAndPruneRemoveRevisionsWithTheirExpandedModules() throws IOException {
		createGroup("mg");
		addRemoteModule("1.0.0");
		addRemoteModule("1.0.1");
		addRemoteModule("1.0.2");
		// All three revisions are fetched. resolve then expands 1.0.2, the newest one matching
		// 1.0.+.
		assertEquals(0, run(cwd, "modulegroup", "get", "all", "-n=3"));
		assertEquals(App.errors(), 0, run(app.root, "resolve"));
		File expanded = new File(repo, "mg/expanded/zero/demo.lib-1.0.2");
		assertTrue(expanded.isDirectory());

		// the application uses it
		assertEquals(1, run(app.root, "modulegroup", "delete", "zero:demo.lib:1.0.2"));
		// From a directory outside the application, the delete removes both the zip and the
		// expanded directory.
		assertEquals(App.errors(), 0, run(cwd, "modulegroup", "delete", "zero:demo.lib:1.0.2"));
		assertFalse(expanded.exists());
		File zips = new File(repo, "mg/modules/zero/demo.lib/zips");
		assertFalse(new File(zips, "demo.lib-1.0.2.zip").exists());

		// -n without a value keeps one revision
		assertEquals(0, run(cwd, "modulegroup", "prune", "-n"));
		assertTrue(new File(zips, "demo.lib-1.0.1.zip").exists());
		assertFalse(new File(zips, "demo.lib-1.0.0.zip").exists());
	}

	/** A file= host is a directory in the repository layout: get and resolve copy its modules into the group. */
	@Test
	public void getAndResolveFetchFromAFileHostThatInfoShows() throws IOException {
		File dir = tmp.newFolder("dir");
		// The file= host is given as a plain path, not as a URL.
		assertEquals(App.errors(), 0, run(cwd, "modulegroup", "create", "mg", "file=" + dir, "maven=" + maven.toURI()));
		File export = tmp.newFolder("export");
		File zip = zip(new File(export, "demo.lib-1.0.0.zip"), ivy("demo.lib", "1.0.0", ""));
		assertEquals(App.errors(), 0, run(cwd, "repository", "publish", dir.getPath(), "-f=" + zip));
		assertEquals(App.errors(), 0, run(app.root, "resolve"));
		File modules = new File(repo, "mg/modules/zero/demo.lib/zips");
		assertTrue(new File(modules, "demo.lib-1.0.0.zip").exists());

		zip = zip(new File(export, "demo.lib-1.0.1.zip"), ivy("demo.lib", "1.0.1", ""));
		assertEquals(App.errors(), 0, run(cwd, "repository", "publish", dir.getPath(), "-f=" + zip));
		assertEquals(App.errors(), 0, run(cwd, "modulegroup", "get", "zero:demo.lib"));
		assertTrue(new File(modules, "demo.lib-1.0.1.zip").exists());
		String info = out(cwd, "modulegroup", "info", "-json");
		// info shows the file host as its path with a trailing slash.
		assertTrue(info, info.contains("\"host\": \"" + dir.getPath() + "/\""));
	}

	/** A group is not destroyed while the command line (zero home) or the application uses it. */
	@Test
	public void destroyRemovesAGroupThatIsNotInUse() throws IOException {
		createGroup("mg");
		createGroup("cli");
		createGroup("other");
		// These histories mark mg as used by the application and cli as used by zero home.
		write(new File(app.root, ".zero/shared/resolve.history"), "modulegroup=mg\n");
		write(new File(zeroHome, ".zero/shared/resolve.history"), "modulegroup=cli\n");
		assertEquals(1, run(app.root, "modulegroup", "destroy", "mg"));
		assertEquals(1, run(cwd, "modulegroup", "destroy", "cli"));
		assertTrue(new File(repo, "mg/site.xml").exists() && new File(repo, "cli/site.xml").exists());
		// other is used by neither, so it can be destroyed even from the application root.
		assertEquals(0, run(app.root, "modulegroup", "destroy", "other"));
		assertFalse(new File(repo, "other").exists());
	}

	@Test
	public void repositoryPublishListAndInfo() throws IOException {
		createGroup("mg");
		File zip = zip(new File(tmp.newFolder("export"), "demo.pub-1.0.0.zip"), ivy("demo.pub", "1.0.0", ""));
		assertEquals(App.errors(), 0, run(cwd, "repository", "publish", "mg", "-f=" + zip));
		// already there
		assertEquals(1, run(cwd, "repository", "publish", "mg", "-f=" + zip));
		File dir = new File(tmp.getRoot(), "dir");
		// Publishing to a path lays out zero/<module>/zips there.
		assertEquals(0, run(cwd, "repository", "publish", dir.getPath(), "-f=" + zip));
		assertTrue(new File(dir, "zero/demo.pub/zips/demo.pub-1.0.0.zip").exists());

		assertTrue(out(cwd, "repository", "list", "mg", "-json").contains("\"zero:demo.pub:1.0.0\""));
		assertTrue(out(cwd, "repository", "list", dir.getPath(), "-json").contains("\"zero:demo.pub:1.0.0\""));
		String info = out(cwd, "repository", "info", "-json");
		assertTrue(info, info.contains("\"modulegroup\": \"mg\""));
	}

	@Test
	public void publishPutsThePackagedModuleInTheGroupWhereSearchFindsIt() throws IOException {
		createGroup("mg");
		addRemoteModule("1.0.0");
		App pub = new App(tmp.newFolder("pub"), "");
		String ivy = ivy("demo.pub", "1.0.0", "");
		pub.write("config/ivy.xml", ivy);
		zip(new File(pub.root, "export/demo.pub-1.0.0.zip"), ivy);
		// publish takes the zip named <module>-<revision>.zip from the export folder of the
		// application.
		assertEquals(App.errors(), 0, run(pub.root, "publish"));
		assertTrue(new File(repo, "mg/modules/zero/demo.pub/zips/demo.pub-1.0.0.zip").exists());

		// Without a pattern, search lists only what the group holds: demo.pub, not demo.lib, which
		// is only remote. With -remote and a pattern it searches the remote side, where only
		// demo.lib is.
		String found = out(cwd, "search", "-json");
		assertTrue(found, found.contains("\"zero:demo.pub:1.0.0\"") && !found.contains("demo.lib"));
		found = out(cwd, "search", "zero:demo.*", "-remote", "-json");
		assertTrue(found, found.contains("\"zero:demo.lib:1.0.0\"") && !found.contains("demo.pub"));
	}

	/** Creates the module group with the stand-in remote repository and a local maven host. */
	private void createGroup(String moduleGroup) {
		assertEquals(App.errors(), 0,
				run(cwd, "modulegroup", "create", moduleGroup, "zero=" + remote.toURI(), "maven=" + maven.toURI()));
	}

	/** Runs zero on the temporary zero home for the application (or directory) given; returns the exit code. */
	private int run(File apphome, String... args) {
		return App.invoke(zeroHome, apphome, args);
	}

	/** Runs zero as {@link #run} does, expects success and returns what it printed. */
	private String out(File apphome, String... args) {
		// System.out is restored in finally, so a failing assertion does not leave it redirected
		// for later tests.
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			assertEquals(App.errors(), 0, run(apphome, args));
		} finally {
			System.setOut(out);
		}
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}

	private static String ivy(String module, String revision, String dependencies) {
		// Every module gets organisation zero, one default configuration and one zip artifact.
		return "<ivy-module version=\"1.3\"><info organisation=\"zero\" module=\"" + module + "\" revision=\""
				+ revision + "\" status=\"release\"/><configurations><conf name=\"default\"/></configurations>"
				+ "<publications><artifact type=\"zip\"/></publications><dependencies>" + dependencies
				+ "</dependencies></ivy-module>";
	}

	/** Puts zero:demo.lib:revision (ivy file and module zip) into the stand-in remote repository. */
	private void addRemoteModule(String revision) throws IOException {
		String ivy = ivy("demo.lib", revision, "");
		// This is the layout the group fetches from: ivys/ivy-<rev>.xml and
		// zips/<module>-<rev>.zip under zero/<module>.
		write(new File(remote, "zero/demo.lib/ivys/ivy-" + revision + ".xml"), ivy);
		zip(new File(remote, "zero/demo.lib/zips/demo.lib-" + revision + ".zip"), ivy);
	}

	/** Writes a module zip: the module folder with its config/ivy.xml. */
	private static File zip(File zip, String ivy) throws IOException {
		// Callers pass paths in folders that do not exist yet.
		zip.getParentFile().mkdirs();
		// The module name is the file name up to the last '-': "demo.lib-1.0.0.zip" gives
		// "demo.lib". So the revision must not contain '-'.
		String module = zip.getName().substring(0, zip.getName().lastIndexOf('-'));
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry(module + "/config/ivy.xml"));
			out.write(ivy.getBytes(StandardCharsets.UTF_8));
			out.closeEntry();
		}
		return zip;
	}
}
