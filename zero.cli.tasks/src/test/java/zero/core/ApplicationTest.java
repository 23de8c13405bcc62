/*
 * Builds one zero home for the whole class and publishes this checkout's zero.cli.tasks,
 * zero.core, the management stub and the application template into two module groups, mg and mg2.
 * Each module is published by a package run with -export into a fresh folder, then a publish run
 * on that folder. Every test then creates or drives the application myapp under its own work
 * folder through Main.invoke, in the same JVM. System.err is captured during the setup and around
 * each test, so failing assertions can show what zero wrote. The repository and the zerohome
 * property are shared by all tests, so a test that adds files to the repository deletes them
 * again.
 */
package zero.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static zero.core.App.read;
import static zero.core.App.write;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Applications (create, resolve, update, rollback, switch, compile, package, publish), run as a user
 * runs them on a temporary zero home whose module group "mg" holds the modules zero.cli.tasks,
 * zero.core and zero.application.template of this checkout, put there by zero's own package and
 * publish tasks as publish-modules does.
 */
public class ApplicationTest {

	/**
	 * One folder for the whole class, holding the zero home, the repository and the export
	 * folders; JUnit deletes it after clearZeroHome has run.
	 */
	@ClassRule
	public static TemporaryFolder home = new TemporaryFolder();

	/**
	 * Set once in publishTheModules and read by every test; anything a test adds under repo stays
	 * visible to the tests after it unless it is removed.
	 */
	private static File zeroHome, repo;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * myapp is only a path until createMyapp runs, because create refuses a directory that already
	 * exists.
	 */
	private File work, myapp;

	@BeforeClass
	public static void publishTheModules() throws IOException {
		// Captured so that the assertions in publish can print the errors of a failing package or
		// publish run.
		App.captureErrors();
		zeroHome = home.newFolder("zerohome");
		// Makes the zero home itself an App whose resolved.properties points at this checkout's
		// zero.cli.tasks and kernel, with an empty zero.config, so runs with -clitaskshome use
		// this checkout's tasks.
		new App(zeroHome, "");
		repo = home.newFolder("repo");
		// Backslashes are escape characters in the properties format, so a Windows path is written
		// with forward slashes to keep it intact.
		write(new File(zeroHome, "config/local.properties"), "repo.root=" + repo.getPath().replace('\\', '/') + "\n");
		// mg becomes the default module group of the zero home; mg2 is used only after an explicit
		// switch.
		write(new File(zeroHome, "config/bootstrap.properties"), "modulegroup=mg\n");
		// The launcher copied here is the one the standalone package test later expects to find in
		// its zip with its time kept.
		Files.copy(new File(App.CHECKOUT, "zero").toPath(), new File(zeroHome, "zero").toPath());
		System.setProperty("zerohome", zeroHome.getPath());
		// Both groups get the same modules, so switching myapp to mg2 can resolve everything that
		// mg offers.
		for (String group : new String[] { "mg", "mg2" }) {
			write(new File(repo, group + "/site.xml"), "<ivysettings><resolvers><chain name=\"remote\"/></resolvers></ivysettings>");
			// The exclude patterns leave sources and templates out of the zero.cli.tasks zip; the
			// template is published as its own module below.
			publish(group, "zero.cli.tasks", "-excludes=.*/zero.cli.tasks/(src|templates)(/.*)?");
			publish(group, "zero.core", "-excludes=.*/zero.core/src(/.*)?");
			publish(group, "stubs/zero.management.zso");
			publish(group, "zero.cli.tasks/templates/zero.application.template");
		}
		App.restore();
	}

	/**
	 * Packages a module directory of this checkout into a fresh export folder, then publishes the
	 * zip from that folder into the group given, running zero there as outside an application.
	 */
	private static void publish(String group, String module, String... options) throws IOException {
		File export = home.newFolder();
		List<String> args = new ArrayList<String>();
		args.add("-clitaskshome=" + zeroHome);
		args.add("-apphome=" + new File(App.CHECKOUT, module));
		args.add("package");
		args.add("-export=" + export);
		for (String option : options) {
			args.add(option);
		}
		assertEquals(App.errors(), 0, App.invoke(args.toArray(new String[args.size()])));
		// Set again after the package run, so the publish run that follows starts from the shared
		// zero home.
		System.setProperty("zerohome", zeroHome.getPath());
		// The zip is taken before resolve.history is written into the export folder, so that file
		// cannot be picked instead.
		File zip = export.listFiles()[0];
		// The resolve history names the module group, which makes the publish run put the zip into
		// that group rather than the default mg.
		write(new File(export, ".zero/shared/resolve.history"), "modulegroup=" + group + "\n");
		assertEquals(App.errors(), 0, zero(export, "publish", "-f=" + zip, "-overwrite"));
	}

	@AfterClass
	public static void clearZeroHome() {
		// Cleared so that test classes run later in the same JVM do not use this class's zero
		// home.
		System.clearProperty("zerohome");
	}

	@Before
	public void setUp() throws IOException {
		App.captureErrors();
		// Set before every test because other test classes in the JVM clear it in their tearDown.
		System.setProperty("zerohome", zeroHome.getPath());
		work = tmp.newFolder("work");
		myapp = new File(work, "myapp");
	}

	@After
	public void tearDown() throws IOException {
		App.restore();
	}

	/** Runs zero in a directory that is not an application, as the launcher does. */
	private static int zero(File dir, String... args) {
		// Passes -clitaskshome and -apphome, so the zero home's resolved.properties picks the task
		// modules, as the launcher does outside an application.
		return App.invoke(zeroHome, dir, args);
	}

	/** Runs zero in the application myapp. */
	private int inApp(String... args) {
		// Only -apphome is given, so the modules come from myapp's own resolved.properties.
		String[] all = new String[args.length + 1];
		all[0] = "-apphome=" + myapp;
		System.arraycopy(args, 0, all, 1, args.length);
		return App.invoke(all);
	}

	private void createMyapp() {
		assertEquals(App.errors(), 0, zero(work, "create", myapp.getPath()));
	}

	@Test
	public void createMakesTheApplicationFromTheTemplateAndRefusesAnExistingOne() throws IOException {
		createMyapp();
		assertTrue(read(new File(myapp, "config/ivy.xml")).contains("module=\"myapp\""));
		assertTrue(read(new File(myapp, "config/zero.config")).contains("/config/http/port"));
		assertTrue(new File(myapp, "public/index.html").isFile());
		// The template's .tmpl and linkto.exclude files are consumed by create and must not reach
		// the new application.
		assertFalse(new File(myapp, "config/ivy.xml.tmpl").exists());
		assertFalse(new File(myapp, "config/zero.config.linkto.exclude").exists());
		String resolved = read(new File(myapp, ".zero/private/resolved.properties"));
		// The dependency list starts with the application itself, followed by zero.core.
		assertTrue(resolved, resolved.contains("dependencies=myapp,zero.core,"));
		assertTrue(resolved, resolved.contains("zero.core=") && resolved.contains("zero.cli.tasks="));

		// A second create on the same directory exits with 2.
		assertEquals(2, zero(work, "create", myapp.getPath()));
		assertTrue(App.errors().contains("already exists"));
		File taken = new File(work, "taken");
		write(taken, "mine");
		// A plain file at the target path also gives exit code 2, and the file is left as it was.
		assertEquals(2, zero(work, "create", taken.getPath()));
		assertTrue(taken.isFile());
	}

	@Test
	public void createLinksToCopiesFromAndTakesPeers() throws IOException {
		File b = new File(work, "b");
		// linkto adds zero.core as a dependency with revision "+" instead of copying the template,
		// so the port setting of the template is absent.
		assertEquals(App.errors(), 0, zero(work, "create", b.getPath(), "linkto", "zero:zero.core:1.0.0"));
		assertTrue(read(new File(b, "config/ivy.xml")).contains("name=\"zero.core\" org=\"zero\" rev=\"+\""));
		assertFalse(read(new File(b, "config/zero.config")).contains("/config/http/port"));

		File c = new File(work, "c");
		assertEquals(App.errors(), 0, zero(work, "create", c.getPath(), "from", "zero:zero.application.template:1.0.0"));
		assertTrue(read(new File(c, "config/ivy.xml")).contains("module=\"c\""));

		// The peer is a plain directory holding an application; -module names that directory,
		// while -dir names the folder whose subfolders are peers, which f's resolved.properties
		// then points at.
		File peer = tmp.newFolder("peers", "peer");
		write(new File(peer, "config/ivy.xml"), read(new File(c, "config/ivy.xml")).replace("module=\"c\"", "module=\"peer\""));
		write(new File(peer, "public/peer.html"), "peer");
		File d = new File(work, "d");
		assertEquals(App.errors(), 0, zero(work, "create", d.getPath(), "from", "zero:peer:1.0.0", "-module=" + peer));
		assertTrue(new File(d, "public/peer.html").isFile());
		File f = new File(work, "f");
		assertEquals(App.errors(), 0, zero(work, "create", f.getPath(), "linkto", "zero:peer:1.0.0", "-dir=" + peer.getParent()));
		assertTrue(read(new File(f, ".zero/private/resolved.properties")).contains("peer=" + peer));

		// The misspelled keyword "rom" is rejected with exit code 1.
		assertEquals(1, zero(work, "create", new File(work, "e").getPath(), "rom", "zero:zero.application.template:1.0.0"));
		assertTrue(App.errors().contains("The argument rom is not valid"));
	}

	@Test
	public void resolveUpdateRollbackAndSwitch() throws IOException {
		createMyapp();
		File history = new File(myapp, ".zero/shared/resolve.history");
		assertEquals(App.errors(), 0, inApp("resolve"));
		// -report writes the resolved module revisions to System.err.
		assertEquals(0, inApp("resolve", "-report"));
		assertTrue(App.errors(), App.errors().contains("zero:zero.core:1.0.0"));
		assertEquals(App.errors(), 0, inApp("update"));
		assertEquals(App.errors(), 0, inApp("switch", "-ignorepeers", "mg2"));
		assertTrue(read(history).contains("modulegroup=mg2"));
		// After the switch the resolved paths point into mg2's expanded modules.
		assertTrue(read(new File(myapp, ".zero/private/resolved.properties")).contains("/mg2/expanded/"));
		// rollback returns the resolve history to the group it named before the switch.
		assertEquals(App.errors(), 0, inApp("rollback"));
		assertTrue(read(history).contains("modulegroup=mg\n"));

		// with a zero.core 1.0.1 in the group, update takes it; rollback and resolve keep the history's 1.0.0
		File core = new File(repo, "mg/modules/zero/zero.core");
		// The 1.0.1 descriptor is the 1.0.0 one with its revision strings replaced, and the zip is
		// a plain copy, so only the revision differs.
		File ivy = write(new File(core, "ivys/ivy-1.0.1.xml"), read(new File(core, "ivys/ivy-1.0.0.xml")).replace("\"1.0.0\"", "\"1.0.1\""));
		File zip = Files.copy(new File(core, "zips/zero.core-1.0.0.zip").toPath(), new File(core, "zips/zero.core-1.0.1.zip").toPath()).toFile();
		assertEquals(App.errors(), 0, inApp("update"));
		// The backslash matches the escaped colon of the properties format in the history.
		assertTrue(read(history).contains("zero.core\\:1.0.1"));
		assertEquals(App.errors(), 0, inApp("rollback"));
		assertEquals(App.errors(), 0, inApp("resolve"));
		assertTrue(read(history).contains("zero.core\\:1.0.0"));
		assertTrue(read(new File(myapp, ".zero/private/resolved.properties")).contains("zero.core-1.0.0"));
		// After rollback to 1.0.0, resolve keeps that revision and only warns that update would
		// take 1.0.1.
		assertTrue(App.errors().contains("zero:zero.core stays at revision 1.0.0 of the resolve history; \"zero update\" takes revision 1.0.1"));
		// Removed because the repository is shared with the other tests, which expect only 1.0.0.
		assertTrue(ivy.delete() && zip.delete());

		// An unknown module group makes switch exit with 1.
		assertEquals(1, inApp("switch", "nogroup"));
		assertTrue(App.errors().contains("The module group nogroup was not found"));
	}

	@Test
	public void compileTurnsTheJavaSourcesIntoClasses() throws IOException {
		createMyapp();
		write(new File(myapp, "java/demo/Hello.java"), "package demo; public class Hello {}");
		// Files in the source tree that are not Java, such as this properties file, are copied
		// next to the classes.
		write(new File(myapp, "java/demo/hello.properties"), "a=1");
		assertEquals(App.errors(), 0, inApp("compile"));
		assertTrue(new File(myapp, "classes/demo/Hello.class").isFile());
		assertTrue(new File(myapp, "classes/demo/hello.properties").isFile());
		// an option with a value goes to the compiler as two words
		assertEquals(App.errors(), 0, inApp("compile", "-source=17"));

		write(new File(myapp, "java/demo/Bad.java"), "package demo; public class Bad { int x = \"s\"; }");
		// A type error makes compile fail, and the compiler's message reaches System.err.
		assertNotEquals(0, inApp("compile"));
		assertTrue(App.errors(), App.errors().contains("incompatible types"));
	}

	/** The launcher runs a task handler of the application's own classes, on its classpath.cli. */
	@Test
	public void launcherRunsAJavaHandlerCompiledIntoTheApplication() throws Exception {
		createMyapp();
		// the modules' jars of a real application, here the classes and libraries of this checkout
		File resolved = new File(myapp, ".zero/private/resolved.properties");
		// $0 is the whole matched classpath.cli line, so the original value is kept and the test
		// classpath is appended after a colon; the surefire property is preferred and
		// java.class.path is the fallback.
		write(resolved, read(resolved).replaceFirst("classpath\\.cli=.*",
				"$0:" + System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"))));
		write(new File(myapp, "java/demo/Greet.java"), "package demo; public class Greet { public void onCliTask() {"
				+ " System.out.println(\"greet \" + zero.core.context.GlobalContext.zget(\"/event/args\"));"
				+ " zero.core.context.GlobalContext.zput(\"/config/exitCode\", 3); } }");
		assertEquals(App.errors(), 0, inApp("compile"));
		write(new File(myapp, "config/zero.config"), "/config/handlers += [{\"events\": \"cliTask\", \"handler\":"
				+ " \"demo.Greet.class\", \"conditions\": \"/event/task == greet\"}]\n");

		// a zero home on the classes of this checkout
		File home = tmp.newFolder("home");
		// This second home has the launcher, the bootstrap group and a symbolic link to the
		// checkout's target directory, so the launcher runs on this checkout's compiled classes.
		File launcher = Files.copy(new File(App.CHECKOUT, "zero").toPath(), new File(home, "zero").toPath()).toFile();
		write(new File(home, "config/bootstrap.properties"), "modulegroup=mg\n");
		Files.createSymbolicLink(new File(home, "target").toPath(), new File(App.CHECKOUT, "target").toPath());
		File out = new File(tmp.getRoot(), "greet.out");
		// The launcher runs under bash in myapp as its working directory, with stdout and stderr
		// merged into greet.out for the assertion messages.
		Process greet = new ProcessBuilder("bash", launcher.getPath(), "greet", "a", "b").directory(myapp)
				.redirectErrorStream(true).redirectOutput(out).start();
		int exitCode = greet.waitFor();
		assertEquals(read(out), 3, exitCode);
		// The arguments after the task name arrive as the list [a, b].
		assertTrue(read(out), read(out).contains("[a, b]"));
	}

	@Test
	public void packageWritesTheSharedAndTheStandaloneZip() throws IOException {
		createMyapp();
		// The shared zip is named after the module and its revision in ivy.xml, myapp and 1.0.0.
		File shared = new File(myapp, "export/myapp-1.0.0.zip");
		assertEquals(App.errors(), 0, inApp("package"));
		assertTrue(entries(shared).contains("myapp/config/ivy.xml"));
		// A second package without -overwrite exits with 1 instead of replacing the zip.
		assertEquals(1, inApp("package"));
		assertTrue(App.errors().contains("already exists; use -overwrite"));
		assertEquals(App.errors(), 0, inApp("package", "-overwrite"));

		// the launcher copied into the package keeps its time
		new File(zeroHome, "zero").setLastModified(1000000000000L);
		// a zero.core 1.0.1 in the group: the package keeps the 1.0.0 of the resolve history
		File core = new File(repo, "mg/modules/zero/zero.core");
		File newIvy = write(new File(core, "ivys/ivy-1.0.1.xml"), read(new File(core, "ivys/ivy-1.0.0.xml")).replace("\"1.0.0\"", "\"1.0.1\""));
		File newZip = Files.copy(new File(core, "zips/zero.core-1.0.0.zip").toPath(), new File(core, "zips/zero.core-1.0.1.zip").toPath()).toFile();
		// The finally block removes the 1.0.1 files even when the package run fails, so the shared
		// repository is not left changed.
		try {
			assertEquals(App.errors(), 0, inApp("package", "standalone"));
		} finally {
			assertTrue(newIvy.delete() && newZip.delete());
		}
		// The standalone zip is whichever file in export is not the shared zip.
		File standalone = null;
		for (File zip : new File(myapp, "export").listFiles()) {
			if (!zip.equals(shared)) {
				standalone = zip;
			}
		}
		List<String> entries = entries(standalone);
		assertTrue(entries.toString(), entries.contains("myapp/zero"));
		try (ZipFile file = new ZipFile(standalone)) {
			// The delta of 2000 ms allows for the two-second resolution of zip entry times.
			assertEquals(1000000000000L, file.getEntry("myapp/zero").getTime(), 2000);
		}
		assertTrue(entries.contains("myapp/config/zero.config"));
		// The standalone zip bundles the module zips under private/modules, with zero.core at
		// 1.0.0 from the resolve history.
		assertTrue(entries.contains("myapp/private/modules/zero/zero.core/zips/zero.core-1.0.0.zip"));
		assertTrue(entries.contains("myapp/private/modules/zero/zero.cli.tasks/zips/zero.cli.tasks-1.0.0.zip"));
	}

	@Test
	public void publishedApplicationIsFoundBySearch() throws IOException {
		createMyapp();
		assertEquals(App.errors(), 0, inApp("package"));
		assertEquals(App.errors(), 0, inApp("publish", "-appname=myapp"));
		// publish puts the application's zip into the repository of the default group mg.
		assertTrue(new File(repo, "mg/modules/zero/myapp/zips/myapp-1.0.0.zip").isFile());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// search writes its results to System.out, which captureErrors leaves alone, so it is
		// captured here.
		System.setOut(new PrintStream(out, true));
		assertEquals(App.errors(), 0, zero(work, "search", "myapp"));
		assertTrue(out.toString(), out.toString().contains("zero:myapp:1.0.0"));
	}

	@Test
	public void tasksOnAnApplicationFailOutsideOne() throws IOException {
		File empty = tmp.newFolder("empty");
		// Outside an application, compile exits with 1 because nothing has been resolved.
		assertEquals(1, zero(empty, "compile"));
		assertTrue(App.errors().contains("The module must be resolved first"));
		assertEquals(1, zero(empty, "resolve"));
		assertTrue(App.errors().contains("config/ivy.xml does not exist"));
	}

	@Test
	public void packageRefusesAZipArtifactNamedOtherThanTheModule() throws IOException {
		createMyapp();
		File ivy = new File(myapp, "config/ivy.xml");
		// Giving the zip artifact a name other than the module makes package refuse with exit code
		// 1.
		write(ivy, read(ivy).replace("<artifact type=\"zip\"/>", "<artifact name=\"other\" type=\"zip\"/>"));
		assertEquals(1, inApp("package"));
		assertTrue(App.errors().contains("The zip artifact other must be named after the module myapp"));
	}

	/**
	 * Lists the entry names of a zip; the try-with-resources block closes the file before the list
	 * is returned.
	 */
	private static List<String> entries(File zip) throws IOException {
		List<String> names = new ArrayList<String>();
		try (ZipFile file = new ZipFile(zip)) {
			file.stream().forEach(entry -> names.add(entry.getName()));
		}
		return names;
	}
}
