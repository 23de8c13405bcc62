package zero.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Resolving a module against a module group whose remote repository is a directory of this machine
 * reached through a file: URL (the stand-in for a remote module repository): the Ivy settings of
 * zero.cli.tasks (001_zero/config/ivy), the modules copied into the group, the resolve history and
 * its backup, and the resolve report.
 */
public class ModuleRepositoryTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File zeroHome, repo, remote;

	private App app;

	@Before
	public void setUp() throws IOException {
		App.captureErrors();
		zeroHome = tmp.newFolder("zerohome");
		new App(zeroHome, "");
		repo = tmp.newFolder("repo");
		remote = tmp.newFolder("remote");
		write(new File(zeroHome, "config/local.properties"), "repo.root=" + repo.getPath().replace('\\', '/') + "\n");
		write(new File(zeroHome, "config/bootstrap.properties"), "modulegroup=mg\n");
		System.setProperty("zerohome", zeroHome.getPath());
		app = new App(tmp.newFolder("app"), "");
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
		assertEquals(0, run("modulegroup", "create", "mg", "zero=" + remote.toURI(),
				"maven=" + tmp.newFolder("maven").toURI()));

		assertEquals(App.errors(), 0, run("-apphome=" + app.root, "resolve"));
		assertTrue(new File(repo, "mg/modules/zero/demo.lib/zips/demo.lib-1.0.0.zip").exists());
		assertTrue(new File(app.root, "reports/zero-app-default.xml").exists());
		String history = read(new File(app.root, ".zero/shared/resolve.history"));
		assertTrue(history, history.contains("modulegroup=mg\n"));
		assertTrue(history, history.contains("dependencies=zero\\:demo.lib\\:1.0.0\n"));

		addRemoteModule("1.0.1");
		assertEquals(0, run("modulegroup", "update"));
		assertEquals(App.errors(), 0, run("-apphome=" + app.root, "update"));
		assertTrue(read(new File(app.root, ".zero/shared/resolve.history")).contains("zero\\:demo.lib\\:1.0.1\n"));
		assertTrue(read(new File(app.root, ".zero/shared/resolve.history.bak")).contains("zero\\:demo.lib\\:1.0.0\n"));
	}

	private int run(String... args) {
		String[] all = new String[args.length + 1];
		all[0] = "-clitaskshome=" + zeroHome.getPath();
		System.arraycopy(args, 0, all, 1, args.length);
		return App.invoke(all);
	}

	private static String ivy(String module, String revision, String dependencies) {
		return "<ivy-module version=\"1.3\"><info organisation=\"zero\" module=\"" + module + "\" revision=\""
				+ revision + "\" status=\"release\"/><configurations><conf name=\"default\"/></configurations>"
				+ "<publications><artifact type=\"zip\"/></publications><dependencies>" + dependencies
				+ "</dependencies></ivy-module>";
	}

	/** Puts zero:demo.lib:revision (ivy file and module zip) into the stand-in remote repository. */
	private void addRemoteModule(String revision) throws IOException {
		String ivy = ivy("demo.lib", revision, "");
		write(new File(remote, "zero/demo.lib/ivys/ivy-" + revision + ".xml"), ivy);
		File zip = new File(remote, "zero/demo.lib/zips/demo.lib-" + revision + ".zip");
		zip.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("demo.lib/config/ivy.xml"));
			out.write(ivy.getBytes(StandardCharsets.UTF_8));
			out.closeEntry();
		}
	}

	private static void write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
