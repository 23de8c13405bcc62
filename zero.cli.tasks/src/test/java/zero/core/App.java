package zero.core;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.logging.LogManager;

import zero.core.context.GlobalContext;

/**
 * A temporary application that depends on the module zero.cli.tasks of this checkout (zero.cli.tasks/),
 * run with Main.invoke as the zero launcher runs it.
 */
class App {

	/**
	 * The tests must run with the checkout as the working directory, because module paths are
	 * built from it.
	 */
	static final File CHECKOUT = new File(System.getProperty("user.dir")).getAbsoluteFile();

	final File root;

	App(File root, String zeroConfig) throws IOException {
		this.root = root;
		Properties resolved = new Properties();
		resolved.setProperty("dependencies", "app,zero.cli.tasks");
		resolved.setProperty("_self", root.getPath());
		resolved.setProperty("zero.cli.tasks", new File(CHECKOUT, "zero.cli.tasks").getPath());
		resolved.setProperty("zero.kernel", CHECKOUT.getPath());
		File file = new File(root, ".zero/private/resolved.properties");
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		try {
			// Properties.store escapes backslashes and colons, so paths on any platform read back
			// unchanged.
			resolved.store(out, null);
		} finally {
			out.close();
		}
		write("config/zero.config", zeroConfig);
	}

	File write(String path, String text) throws IOException {
		return write(new File(root, path), text);
	}

	static File write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** Runs zero with -apphome set to this application; returns the exit code. */
	int run(String... args) {
		String[] all = new String[args.length + 1];
		all[0] = "-apphome=" + root.getPath();
		System.arraycopy(args, 0, all, 1, args.length);
		return invoke(all);
	}

	/**
	 * Runs zero on apphome (an application or any directory) with the configuration of the zero home
	 * given, as the launcher runs it outside an application; returns the exit code.
	 */
	static int invoke(File zeroHome, File apphome, String... args) {
		String[] all = new String[args.length + 2];
		all[0] = "-clitaskshome=" + zeroHome;
		all[1] = "-apphome=" + apphome;
		System.arraycopy(args, 0, all, 2, args.length);
		return invoke(all);
	}

	/** Runs zero with the arguments given; returns the exit code. */
	static int invoke(String... args) {
		// Main names LoggingConfigurator in this property; a value left by an earlier run would
		// make it keep that run's logging.properties.
		System.clearProperty("java.util.logging.config.class");
		Main.invoke(args);
		// -1 means the run never put an exit code.
		return GlobalContext.zget("/config/exitCode", -1);
	}

	private static PrintStream out, err;

	private static ByteArrayOutputStream errors;

	/** Collects what the runs write to System.err (and the console log) until {@link #restore()}. */
	static void captureErrors() {
		// System.out is saved as well as System.err, so restore can put back an out a test has
		// replaced.
		out = System.out;
		err = System.err;
		errors = new ByteArrayOutputStream();
		// Autoflush makes every write visible to errors() at once.
		System.setErr(new PrintStream(errors, true));
	}

	static String errors() {
		return new String(errors.toByteArray(), StandardCharsets.UTF_8);
	}

	/** Puts back System.out, System.err and the default logging configuration. */
	static void restore() throws IOException {
		System.setOut(out);
		System.setErr(err);
		System.clearProperty("java.util.logging.config.class");
		// Rereads the default configuration, dropping whatever the runs installed.
		LogManager.getLogManager().readConfiguration();
	}

	/** A cliTask handler registration for the task name given. */
	static String cliTask(String task, Class<?> handler) {
		// The task name goes unquoted into the condition, so it must be a plain word.
		return "/config/handlers += [{\"events\": \"cliTask\", \"handler\": \"" + handler.getName()
				+ ".class\", \"conditions\": \"/event/task == " + task + "\"}]\n";
	}
}
