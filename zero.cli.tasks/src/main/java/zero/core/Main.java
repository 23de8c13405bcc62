/*
 * Command-line launcher that turns arguments into a configured global context and then fires task
 * events. main calls invoke, which parses options, picks the application root and its
 * resolved.properties, optionally extends the system class loader, and sets up logging with
 * stdout/stderr duplication. It then loads configuration files into GlobalContext in a fixed
 * order: overrides and -pre files, dependency configs, and -post files. After that it applies
 * logging levels and handlers, initializes the context, and fires the task through fireCliTask.
 * The result travels through "/config/exitCode"; main blocks on a lock only when invoke left that
 * key unset, and notifyMain releases it.
 */
package zero.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import zero.core.config.ConfigLoader;
import zero.core.context.Context;
import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;
import zero.core.events.dispatcher.EventDispatcher;
import zero.core.events.dispatcher.IgnoreExceptionsDispatcher;
import zero.core.events.dispatcher.OneDispatcher;
import zero.core.logging.DuplicatedPrintStream;
import zero.core.logging.LogHelper;
import zero.core.logging.LoggingConfigurator;
import zero.core.logging.LoggingOutputStream;
import zero.core.logging.StdOutErrLevels;
import zero.util.JavaVMPrepTool;
import zero.util.MapStack;
import zero.util.UTF8FileReader;
import zero.util.UTF8FileWriter;

public class Main {

	/**
	 * Passed as the source class to every LogHelper call in this class.
	 */
	private static final String CLASS_NAME = Main.class.getCanonicalName();
	/**
	 * Shared by the "main" logger and by printError, so the message keys used in both places
	 * resolve from this one bundle.
	 */
	private static final String RESOURCE_BUNDLE = "zero.kernel.messages";

	private static Logger _logger;
	/**
	 * Canonical directory set by invoke: -clitaskshome if given, otherwise -apphome, otherwise the
	 * current directory.
	 */
	private static File _applicationRootDirectory;
	/**
	 * Created by main only when it has to wait; notifyMain does nothing while this is null.
	 */
	private static Object _lock;

	/**
	 * Option names are matched against the part before '=', so "-apphome=/a/b" yields the value
	 * "/a/b".
	 */
	private static String APPHOME = "-apphome";
	private static String CLITASKSHOME = "-clitaskshome";

	/**
	 * Each -G=value line is written to contextoverrides.config, and that file is loaded before any
	 * -pre file.
	 */
	public static final String MANUALCONFIG_COMMAND = "-G";

	/**
	 * -pre files load before the dependency configs, -post files after them, so a -post setting is
	 * applied last.
	 */
	public static final String PRECONFIG_COMMAND = "-pre";

	public static final String POSTCONFIG_COMMAND = "-post";

	/**
	 * "-loglevel=LEVEL" becomes ".level=LEVEL"; the "-loglevel:name=LEVEL" form is handled
	 * separately in processMainArgs.
	 */
	private static final String LOGLEVEL_COMMAND = "-loglevel";
	public static final String LOGFILE_COMMAND = "-logfile";
	public static final String LOGPROP_COMMAND = "-logprop";
	public static final String VERBOSE_COMMAND = "-v";
	public static final String DEBUG_COMMAND = "-d";
	public static final String LOG_COMMAND = "-l";
	/**
	 * Key in resolved.properties holding the module's own path, compared with -apphome in
	 * isModulePathValid.
	 */
	public static final String SELF = "_self";
	/**
	 * Its value is a comma-separated list of names, and each name is itself a key whose value is
	 * that dependency's location.
	 */
	public static final String DEPENDENCIES_KEY = "dependencies";

	private static final int FAILURE = 1;

	/**
	 * Holds strong references to loggers whose level was set, so the configured levels are not
	 * lost when a logger would otherwise be collected.
	 */
	private static List<Logger> loggers = new ArrayList<Logger>();

	public static void main(String[] args) {

		JavaVMPrepTool.initializeJVM();

		int rc = 0;
		try {
			// invoke reports failure through "/config/exitCode" rather than by throwing, except
			// for Throwables that escape it.
			invoke(args);

			/*
			 * Now wait on the lock object
			 */
			if (!GlobalContext.zcontains("/config/exitCode")) {
				// The lock exists only on this path, so a notifyMain call is effective only once
				// this assignment has happened.
				_lock = new Object();
				synchronized (_lock) {
					_lock.wait();
				}
			}
		} catch (Throwable e) {
			// Any Throwable, including interruption of the wait, is logged and turned into rc 1.
			LogHelper.log(logger(), Level.SEVERE, CLASS_NAME, "main",
					"UNHANDLED_ERROR", e.getMessage(), e);
			rc = FAILURE;
		}

		// A stored exit code takes precedence over rc. For example, an argument error stores 1,
		// and main exits with 1 even though no exception reached it here.
		rc = GlobalContext.zget("/config/exitCode", rc);
		System.exit(rc);
	}

	/**
	 * Releases main from its wait so it can read the exit code and exit.
	 */
	public static void notifyMain() {
		if (_lock != null) {
			synchronized (_lock) {
				_lock.notify();
			}
		}
	}

	public static void invoke(String[] args) {

		String sourceMethod = "invoke";
		try {

			ParsedArgs parsedArgs = null;
			Properties resolvedProperties = null;
			try {
				// Cleared first so a failed parse does not leave a root from an earlier call.
				_applicationRootDirectory = null;
				try {
					/*
					 * Parse and validate command line args.
					 */
					parsedArgs = processArgs(args);

					/*
					 * Compute and validate the application root directory.
					 */
					if (parsedArgs.clitaskshome != null) {
						// -clitaskshome affects only the root used for properties and logging;
						// later steps still read parsedArgs.apphome directly.
						_applicationRootDirectory = getAppHome(parsedArgs.clitaskshome);
					} else {
						_applicationRootDirectory = getAppHome(parsedArgs.apphome);
					}

					/*
					 * Load the resolved.properties for the application.
					 */
					File resolvedPropertiesFile = getResolvedPropertiesFile(_applicationRootDirectory);
					if (!resolvedPropertiesFile.exists()) {

						// Falls back to the ZERO_HOME installation when the application has no
						// resolved.properties. If that is missing as well, the process exits with
						// 1 without logging anything.
						resolvedPropertiesFile = getResolvedPropertiesFile(new File(
								System.getenv("ZERO_HOME")));
						if (!resolvedPropertiesFile.exists()){
							System.exit(FAILURE);
						}
					}
					resolvedProperties = loadProperties(resolvedPropertiesFile);

					// The system class loader is extended only when classpath.cli.bootstrap is
					// present in the properties.
					if (hasClasspathCliBootstrap(resolvedProperties)) {
						/*
						 * Load the libraries needed for the initial load of
						 * resources and the properties files onto the system
						 * class loader.
						 */
						addUrlsToSystemClassLoader(resolvedProperties);

					}

					/*
					 * Now that we have an application root, we can load the
					 * logging configuration for the user.
					 */
					initializeLogger(_applicationRootDirectory, parsedArgs,
							resolvedProperties);

				} finally {

					/*
					 * Always install a fresh global context, even when
					 * argument processing failed.
					 */
					GlobalContext.setContext(new Context());
				}
			} catch (IllegalArgumentException x) {
				// Argument, app-home and logging setup errors arrive here already reported through
				// printError or the log. The finally block has just installed a fresh Context, so
				// this exit code is stored where main will read it.
				GlobalContext.zput("/config/exitCode", 1);
				return;
			}

			if (logger().isLoggable(Level.FINE)) {
				LogHelper.log(logger(), Level.FINE, CLASS_NAME, "processArgs",
						"Application directory set to {0}",
						new Object[] { _applicationRootDirectory.getAbsolutePath() });
			}

			// Runs after the new Context is installed and before any config file is loaded,
			// receiving the canonical root path.
			ConfigLoader
					.loadResolvedProperties(_applicationRootDirectory
							.getAbsolutePath());

			/*
			 * Step 3 - Load the global configuration

			 */
			MapStack<String, Object> variables = new MapStack<String, Object>(2);
			// Provide an initial map.
			variables.addLast(new HashMap<String, Object>());

			/*
			 * Process Command Line Overrides
			 */
			if (parsedArgs.manualconfig.size() > 0) {
				// The overrides file is written under the -apphome directory, not -clitaskshome.
				// It is inserted at index 0, so "-G=x -pre=a.config" loads the overrides and then
				// a.config.
				String contextOverrides = saveContextOverrides(
						getAppHome(parsedArgs.apphome), parsedArgs.manualconfig);
				if (contextOverrides != null) {
					parsedArgs.preconfig.add(0, contextOverrides);
				}
			}

			/*
			 * Process pre-configuration
			 */
			for (String configPath : parsedArgs.preconfig) {
				File configFile = new File(configPath);
				loadConfigFile(configFile, variables);
			}

			// Reads /config/root from the context, so it must run after the resolved properties
			// and pre-config files are loaded.
			processIDProperties();

			// For these tasks the module and dependency checks are skipped, and dependency configs
			// are loaded only from zero.cli.tasks onward.
			String[] baseTasks = new String[] { "resolve", "update",
					"rollback", "switch", "bootstrap" };

			boolean loadConfig = true;
			for (String baseTask : baseTasks) {
				if (baseTask.equals(parsedArgs.taskname)) {
					loadConfig = false;
				}
			}

			// The checks below apply only to tasks outside the base list.
			if (loadConfig) {

				/*
				 * If we're running a module - check the path.
				 */
				if (!isModulePathValid(resolvedProperties, parsedArgs.apphome)) {
					LogHelper
							.log(logger(), Level.WARNING, CLASS_NAME,
									sourceMethod, "MODULE_NEEDS_RESOLVING");
					GlobalContext.zput("/config/exitCode", 1);
					return;
				}

				/*
				 * Check dependencies and classpath.
				 */
				if (parsedArgs.apphome != null) {
					try {
						File appHome = new File(parsedArgs.apphome);
						// When -apphome is the chosen root, the already loaded properties are
						// reused. Otherwise the apphome's own resolved.properties is read, if it
						// exists.
						if (pathsMatch(_applicationRootDirectory, appHome)) {
							if (resolvedProperties != null
									&& !isDependenciesValid(resolvedProperties)) {
								LogHelper.log(logger(), Level.WARNING,
										CLASS_NAME, sourceMethod,
										"RE_RESOLVE_MODULE");
								GlobalContext.zput("/config/exitCode", 1);
								return;
							}
						} else {
							File _resolvedProperties = getResolvedPropertiesFile(appHome);
							if (_resolvedProperties.exists()) {
								Properties props = loadProperties(_resolvedProperties);
								if (props != null && !isDependenciesValid(props)) {
									LogHelper.log(logger(), Level.WARNING,
											CLASS_NAME, sourceMethod,
											"RE_RESOLVE_MODULE");
									GlobalContext.zput("/config/exitCode", 1);
									return;
								}
							}
						}
					} catch (IOException ex) {
						LogHelper.log(logger(), Level.WARNING, CLASS_NAME,
								sourceMethod, "ERROR_CHECKING_DEPENDENCIES",
								ex);
						// Rethrown so the outer catch logs it and sets the exit code to 1.
						throw new RuntimeException(ex);
					}
				}

			}

			// /config/dependencies must hold a list of names, each also reachable as
			// "/config/dependencies/<name>" giving its root. If it is absent, the loop throws and
			// the outer catch sets exit code 1.
			List<String> listOfDependencies = (List<String>) GlobalContext
					.zget("/config/dependencies");
			for (String dependency : listOfDependencies) {
				String dependencyRoot = (String) GlobalContext
						.zget("/config/dependencies/" + dependency);

				// The flag stays true once set. For task "resolve" with dependencies [a,
				// zero.cli.tasks, b], only the zero.cli.tasks and b configs are loaded.
				if ("zero.cli.tasks".equals(dependency)) {
					loadConfig = true;
				}

				if (loadConfig) {
					File configFile = new File(dependencyRoot
							+ "/config/zero.config");
					loadConfigFile(configFile, variables);
				}
			}

			/*
			 * Process post-configuration
			 */
			for (String configPath : parsedArgs.postconfig) {
				File configFile = new File(configPath);
				loadConfigFile(configFile, variables);
			}

			/*
			 * Logging configuration completed.
			 */
			processLoggingConfig();

			/*
			 * The event block is initialized and ready to receive requests.
			 */
			EventEngine.loadHandlers();

			/*
			 * Initialize context parts
			 */
			Context context = GlobalContext.getContext();
			// Runs after all configuration and event handlers are loaded.
			context.initialize();

			/*
			 * Is the /config/tmpDir set? If not default it.
			 */
			if (!GlobalContext.zcontains("/config/tmpDir")) {
				// Defaults to the JVM temp directory when no config supplied /config/tmpDir.
				GlobalContext.zput("/config/tmpDir",
						System.getProperty("java.io.tmpdir"));
			}

			/*
			 * Make sure the temp dir exists.
			 */
			String tmpDirPath = GlobalContext.zget("/config/tmpDir");
			File tmpDir = new File(tmpDirPath);
			if (!tmpDir.exists()) {
				// mkdir creates only the last path element, so the parent of a configured tmpDir
				// must already exist.
				if (!tmpDir.mkdir()) {
					throw new RuntimeException(
							"Failed to create temperary directory at "
									+ tmpDirPath);
				}
				LogHelper.log(logger(), Level.FINE, CLASS_NAME, "invoke",
						"Created temp directory at " + tmpDirPath);
			}

			// Set to 0 before firing so task handlers can store their own code. This also keeps
			// main from waiting on its lock.
			GlobalContext.zput("/config/exitCode", 0);
			fireCliTask(parsedArgs);

		} catch (RuntimeException x) {
			LogHelper.log(logger(), Level.SEVERE, CLASS_NAME, "invoke",
					"UNHANDLED_ERROR", x.getMessage(), x);
			// A non-zero code already stored, for example by a handler, is kept; only a stored 0
			// is raised to 1.
			int rc = GlobalContext.zget("/config/exitCode", 0);
			if (rc == 0) {
				GlobalContext.zput("/config/exitCode", 1);
			}
			return;
		}
	}

	/**
	 * Fires cliTaskBegin and cliTask, then falls back to cliSubTaskBegin and cliSubTask when no
	 * task handler exists. cliSubTaskEnd always follows a sub-task attempt, and cliTaskEnd is
	 * always fired last.
	 */
	private static void fireCliTask(ParsedArgs parsedArgs) {
		/*
		 * Step 6 execute task
		 */
		List<String> taskargs = parsedArgs.taskargs;
		// The same map is passed to every event and is changed in place for the sub-task events,
		// then restored before cliTaskEnd.
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("task", parsedArgs.taskname);
		data.put("args", taskargs);
		data.put("apphome", getAppHome(parsedArgs.apphome));
		data.put("parsedArgs", parsedArgs);
		try {
			try {
				// cliTaskBegin goes to EventDispatcher and cliTask to OneDispatcher. A
				// FileNotFoundException from either is treated as "no handler for this task".
				EventEngine.fire("cliTaskBegin", data, EventDispatcher.INSTANCE,
						false);
				EventEngine.fire("cliTask", data, OneDispatcher.INSTANCE, false);
			} catch (FileNotFoundException e) {

				// Falls back to a sub-task. For the args "mytask sub x", task stays "mytask",
				// subTask becomes "sub" and args becomes ["x"].
				if (0 < taskargs.size()) {
					/*
					 * No handler for the task; treat the first argument as a
					 * sub task.
					 */
					List<String> subtaskargs = new ArrayList<String>(taskargs);
					String subtask = subtaskargs.remove(0);
					data.put("task", parsedArgs.taskname);
					data.put("subTask", subtask);
					data.put("args", subtaskargs);
					data.put("apphome", getAppHome(parsedArgs.apphome));
					data.put("parsedArgs", parsedArgs);

					try {
						try {
							EventEngine.fire("cliSubTaskBegin", data,
									EventDispatcher.INSTANCE, false);
							EventEngine.fire("cliSubTask", data,
									OneDispatcher.INSTANCE, false);
						} catch (FileNotFoundException e1) {
							LogHelper.log(_logger, Level.SEVERE, CLASS_NAME,
									"onResolveHandlers",
									"TASK_IMPL_NOT_FOUND", parsedArgs.taskname);
							// Reports the task as unimplemented, raising the exit code to 1 only
							// when no non-zero code is already stored.
							int rc = GlobalContext.zget("/config/exitCode", 0);
							if (rc == 0) {
								GlobalContext.zput("/config/exitCode", 1);
							}
						} catch (NoSuchMethodException e1) {
							// Should never happen
							throw new RuntimeException(e1);
						}
					} finally {
						// Fired even when the sub-task failed; IgnoreExceptionsDispatcher is used
						// so this step does not replace the original failure.
						try {
							EventEngine.fire("cliSubTaskEnd", data,
									IgnoreExceptionsDispatcher.INSTANCE, false);
						} catch (FileNotFoundException e1) {
							
							LogHelper.log(logger(), Level.SEVERE,
									CLASS_NAME, "fireCliTask", "", e1);
						} catch (NoSuchMethodException e1) {
							// Should never happen
							LogHelper.log(logger(), Level.SEVERE,
									CLASS_NAME, "fireCliTask", "", e1);
						}
					}
				} else {
					// With no args there is no sub-task to try, so the task is reported missing
					// unless an exit code is already set.
					int rc = GlobalContext.zget("/config/exitCode", 0);
					if (rc == 0) {
						LogHelper.log(_logger, Level.SEVERE, CLASS_NAME,
								"onResolveHandlers", "TASK_IMPL_NOT_FOUND",
								parsedArgs.taskname);
						rc = GlobalContext.zget("/config/exitCode", 0);
						if (rc == 0) {
							GlobalContext.zput("/config/exitCode", 1);
						}
					}
				}
			} catch (NoSuchMethodException e) {
				// Should never happen
				throw new RuntimeException(e);
			}
		} finally {
			try {
				// Undoes the sub-task changes so cliTaskEnd sees the original task arguments and
				// no subTask entry.
				data.remove("subTask");
				data.put("args", taskargs);
				EventEngine.fire("cliTaskEnd", data,
						IgnoreExceptionsDispatcher.INSTANCE, false);
			} catch (FileNotFoundException e1) {
				LogHelper.log(logger(), Level.SEVERE,
						CLASS_NAME, "fireCliTask", "", e1);
			} catch (NoSuchMethodException e1) {
				// Should never happen
				LogHelper.log(logger(), Level.SEVERE,
						CLASS_NAME, "fireCliTask", "", e1);
			}
		}
	}

	private static ParsedArgs processArgs(String[] args) {
		ParsedArgs parsedArgs = new ParsedArgs();

		int argTaskIndex = processMainArgs(args, parsedArgs);

		argTaskIndex = processTaskName(args, argTaskIndex, parsedArgs);
		/*
		 * Step 6 add task args to list.
		 */
		for (int i = argTaskIndex; i < args.length; i++) {
			// "@path" is replaced by the file's lines, skipping empty lines and lines starting
			// with '#'. Lines are not trimmed, so the lines "a", "", "#c", "b" add the arguments a
			// and b.
			if (args[i].startsWith("@")) {
				// A bare "@" has no file name and is rejected like an unreadable file.
				if (args[i].length() <= 1) {
					LogHelper.log(logger(), Level.SEVERE, CLASS_NAME,
							"processArgs", "NO_AT_FILE");
					throw new IllegalArgumentException();
				}
				File f = new File(args[i].substring(1));
				try {
					if (!f.exists()) {
						LogHelper.log(logger(), Level.SEVERE, CLASS_NAME,
								"processArgs", "AT_FILE_ERROR");
						throw new IllegalArgumentException();
					}
					List<String> lines = getLines(f);
					for (String line : lines) {
						if (line.length() > 0 && !line.startsWith("#")) {
							parsedArgs.taskargs.add(line);
						}
					}

				} catch (FileNotFoundException ex) {
					LogHelper.log(logger(), Level.SEVERE, CLASS_NAME,
							"processArgs", "AT_FILE_ERROR", ex);
					throw new IllegalArgumentException(ex);
				} catch (IOException ex) {
					LogHelper.log(logger(), Level.SEVERE, CLASS_NAME,
							"processArgs", "AT_FILE_ERROR", ex);
					throw new IllegalArgumentException(ex);
				}

			} else {
				parsedArgs.taskargs.add(args[i]);
			}
		}
		return parsedArgs;
	}

	/**
	 * A key missing from the bundle is printed as "!key!" instead.
	 */
	public static void printError(String key) {
		ResourceBundle rb = ResourceBundle.getBundle(RESOURCE_BUNDLE);
		try {
			System.err.println(rb.getString(key));
		} catch (MissingResourceException e) {
			System.err.println('!' + key + '!');
		}
	}

	/**
	 * Formats the bundle message with MessageFormat; a missing key is printed as "!key!" and the
	 * args are dropped.
	 */
	public static void printError(String key, Object... args) {
		ResourceBundle rb = ResourceBundle.getBundle(RESOURCE_BUNDLE);
		try {
			String message = rb.getString(key);
			System.err.println(MessageFormat.format(message, args));
		} catch (MissingResourceException e) {
			System.err.println('!' + key + '!');
		}
	}

	/**
	 * Consumes arguments until the first one that does not start with '-', and returns its index.
	 * If every argument is an option, it returns args.length.
	 */
	private static int processMainArgs(String[] args, ParsedArgs parsedArgs) {
		/*
		 * Step 2 extract command line args
		 */
		int i;
		for (i = 0; i < args.length; i++) {
			String command = args[i];
			String value = null;
			int equalIdx = command.indexOf('=');
			// Only an '=' after the first character splits the argument. An option without '='
			// gets a null value, so "-pre" alone adds null.
			if (equalIdx > 0) {
				value = command.substring(equalIdx + 1);
				command = command.substring(0, equalIdx);
			}
			if (APPHOME.equals(command)) {
				if (parsedArgs.apphome != null) {
					printError("MORE_THAN_ONE_ARG", APPHOME);
					throw new IllegalArgumentException();
				}
				parsedArgs.apphome = value;
			} else if (CLITASKSHOME.equals(command)) {
				if (parsedArgs.clitaskshome != null) {
					printError("MORE_THAN_ONE_ARG", CLITASKSHOME);
					throw new IllegalArgumentException();
				}
				parsedArgs.clitaskshome = value;
			} else if (MANUALCONFIG_COMMAND.equals(command)) {
				parsedArgs.manualconfig.add(value);
			} else if (PRECONFIG_COMMAND.equals(command)) {
				parsedArgs.preconfig.add(value);
			} else if (POSTCONFIG_COMMAND.equals(command)) {
				parsedArgs.postconfig.add(value);
			} else if (VERBOSE_COMMAND.equals(command)) {
				parsedArgs.verbose = true;
			} else if (DEBUG_COMMAND.equals(command)) {
				parsedArgs.debug = true;
			} else if (LOGLEVEL_COMMAND.equals(command)) {
				parsedArgs.loglevels.add(".level=" + value);
			} else if (args[i].startsWith(LOGLEVEL_COMMAND + ":")
					&& args[i].indexOf('=') != -1) {
				String logArg = args[i].substring((LOGLEVEL_COMMAND + ":")
						.length());
				parsedArgs.loglevels.add(logArg);
			} else if (LOG_COMMAND.equals(command)
					|| LOGFILE_COMMAND.equals(command)) {
				if (parsedArgs.logfile != null) {
					printError("MORE_THAN_ONE_ARG", LOGFILE_COMMAND);
					throw new IllegalArgumentException();
				}
				parsedArgs.logfile = value;
			} else if (args[i].startsWith(LOGPROP_COMMAND + ":")
					&& args[i].indexOf('=') != -1) {
				String logprop = args[i].substring((LOGPROP_COMMAND + ":")
						.length());
				parsedArgs.logprops.add(logprop);
			} else if (command.startsWith("-")) {
				printError("INVALID_CLI_ARG", args[i]);
				throw new IllegalArgumentException();
			} else {
				// The first non-option marks where the task name starts.
				return i;
			}

		}
		return i;
	}

	/**
	 * With no task name left, the task defaults to "help".
	 */
	private static int processTaskName(String[] args, int argTaskIndex,
			ParsedArgs parsedArgs) {
		if (argTaskIndex < args.length) {
			parsedArgs.taskname = args[argTaskIndex];
			argTaskIndex++;

		} else {
			parsedArgs.taskname = "help";
		}
		return argTaskIndex;
	}

	/**
	 * Validates that the path is an existing directory and returns its canonical form. Otherwise
	 * it throws IllegalArgumentException, which invoke maps to exit code 1.
	 */
	private static File getAppHome(String appRootPath) {
		/*
		 * Step 3 set application directory to given path or current_directory
		 * if no arg is given
		 */
		if (appRootPath == null || appRootPath.length() == 0) {
			// User did not set apphome; default to the current directory.
			appRootPath = System.getProperty("user.dir");
		}

		// Backslashes are turned into forward slashes before the directory check.
		File appRootDir = new File(appRootPath.replace('\\', '/'));

		if (!appRootDir.isDirectory()) {
			printError("INVALID_APP_HOME", appRootPath);
			throw new IllegalArgumentException();
		}
		try {
			return appRootDir.getCanonicalFile();
		} catch (IOException x) {
			LogHelper.log(logger(), Level.SEVERE, CLASS_NAME, "getAppHome",
					"INVALID_APP_HOME", appRootPath, x);
			throw new IllegalArgumentException(x);
		}
	}

	/**
	 * Created on first use; the bundle attaches message keys such as UNHANDLED_ERROR to the
	 * logger.
	 */
	private static Logger logger() {
		if (_logger == null) {

			_logger = Logger.getLogger("main", RESOURCE_BUNDLE);
		}
		return _logger;
	}

	/**
	 * Chooses the logging setup in this order: an explicit config class, then an explicit config
	 * file, then the app's config/logging.properties, then the one under the zero.kernel location.
	 * In each case it then installs the stdout/stderr duplication.
	 */
	private static void initializeLogger(File appRoot,
			ParsedArgs parsedArgs, Properties resolvedProperties) {
		/*
		 * Step 4 load logging properties and apply verbose, debug, loglevel and
		 * logfile.
		 */
		try {
			// If the canonical path cannot be computed, zero.root is left unset and setup
			// continues.
			System.setProperty("zero.root", appRoot.getCanonicalPath());
		} catch (IOException e) {
		}

		// Set before any resetLogManager call, because readConfiguration instantiates whatever
		// class java.util.logging.config.class names.
		LoggingConfigurator._parsedArgs = parsedArgs;

		String config;
		if ((config = System.getProperty("java.util.logging.config.class")) != null) {
			// User set their own configuration class, we will use that
			resetLogManager();
			if (logger().isLoggable(Level.CONFIG)) {
				LogHelper.log(logger(), Level.CONFIG, CLASS_NAME,
						"initializeLogger",
						"Using logging configuration class " + config);
			}
		} else if ((config = System.getProperty("java.util.logging.config.file")) != null) {
			// User set their own configuration file, we will use that
			resetLogManager();
			if (logger().isLoggable(Level.CONFIG)) {
				LogHelper.log(logger(), Level.CONFIG, CLASS_NAME,
						"initializeLogger",
						"Using logging configuration file " + config);
			}
		} else {
			File logProps = new File(appRoot, "config" + File.separator
					+ "logging.properties");

			if (!logProps.exists()) {
				// Falls back to the kernel's logging.properties when the application has none.
				logProps = new File(resolvedProperties.getProperty("zero.kernel"),
						"config" + File.separator + "logging.properties");
			}

			// When neither file exists, the property is not set and LogManager keeps its default
			// configuration.
			if (logProps.exists()) {
				LoggingConfigurator._logProps = logProps;
				System.setProperty(
						"java.util.logging.config.class",
						LoggingConfigurator.class.getCanonicalName());
			}
			resetLogManager();
			if (logger().isLoggable(Level.CONFIG)) {
				LogHelper.log(logger(), Level.CONFIG, CLASS_NAME,
						"initializeLogger",
						"Configured logging from " + logProps);
			}
		}
		// Runs after the LogManager reset so that redirected output goes to the configured
		// handlers.
		redirectStdOutErr();
	}

	/**
	 * Resolves the path relative to the given root; the file may not exist.
	 */
	private static File getResolvedPropertiesFile(File appRoot) {
		File resolvedPropertiesFile = new File(appRoot,
				".zero/private/resolved.properties");
		return resolvedPropertiesFile;
	}

	/**
	 * Read or close failures are logged and rethrown as RuntimeException, which invoke's outer
	 * catch turns into exit code 1.
	 */
	private static Properties loadProperties(File propFile) {
		Properties resolvedProperties = new Properties();
		FileInputStream is = null;
		try {
			try {
				is = new FileInputStream(propFile);
				resolvedProperties.load(is);
			} catch (IOException x) {
				LogHelper.log(logger(), Level.SEVERE, CLASS_NAME,
						"initializeLogger", "ERROR_LOADING_PROPERTIES",
						propFile.getAbsolutePath(), x);
				throw new RuntimeException(x);
			}
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException x) {
					LogHelper.log(logger(), Level.SEVERE, CLASS_NAME,
							"initializeLogger", "ERROR_LOADING_PROPERTIES",
							propFile.getAbsolutePath(), x);
					throw new RuntimeException(x);
				}
			}
		}

		return resolvedProperties;
	}

	private static void resetLogManager() {
		try {
			// Re-reads configuration using the java.util.logging.config.* system properties as
			// they are now set.
			LogManager.getLogManager().readConfiguration();
		} catch (IOException x) {
			throw new RuntimeException(x);
		}
	}

	/**
	 * Applies /config/logging/levels (logger name to level, with "*" meaning the root logger) and
	 * adds one root handler per class name under /config/logging/handlers.
	 */
	private static void processLoggingConfig() {

		Map<String, String> levelCfgs = GlobalContext.zget(
				"/config/logging/levels", null);
		if (levelCfgs != null) {
			for (Map.Entry<String, String> levelCfg : levelCfgs.entrySet()) {
				String value = levelCfg.getValue();
				// A null value passes a null level, so that logger inherits from its parent. An
				// unknown level name makes Level.parse throw.
				Level level = value != null ? Level.parse(value) : null;

				String loggerName = levelCfg.getKey();
				if (loggerName.equals("*")) {
					loggerName = "";
				}

				Logger logger = Logger.getLogger(loggerName);
				logger.setLevel(level);
				/*
				 * Keep reference to logger so it won't be gc'ced
				 */
				loggers.add(logger);

			}
		}

		Map<String, Object> handlerCfgs = GlobalContext.zget(
				"/config/logging/handlers", null);
		if (handlerCfgs != null) {
			
			Logger rootLogger = Logger.getLogger("");
			// Only the map keys are used, as class names; each class needs an accessible
			// no-argument constructor.
			for (String handlerClazz : handlerCfgs.keySet()) {
				try {
					@SuppressWarnings("unchecked")
					Class<Handler> handlerClass = (Class<Handler>) Class.forName(handlerClazz);
					Handler handler = handlerClass.newInstance();
					rootLogger.addHandler(handler);
				} catch (ClassNotFoundException e) {
					//invalid handler specified
					throw new RuntimeException(e);
				} catch (InstantiationException e) {
					//invalid handler specified
					throw new RuntimeException(e);
				} catch (IllegalAccessException e) {
					//invalid handler specified
					throw new RuntimeException(e);
				}
				
				
			}
		}

	}

	private static void redirectStdOutErr() {

		PrintStream out = System.out;
		PrintStream err = System.err;

		// Guards against wrapping the streams twice if invoke runs more than once in the same JVM.
		if (out instanceof DuplicatedPrintStream
				|| err instanceof DuplicatedPrintStream) {
			/*
			 * We've already duplicated the streams
			 */
		} else {
			// Each new stream writes to the original stream and also to a logging stream tagged as
			// STDOUT or STDERR.
			PrintStream newStdOut = new DuplicatedPrintStream(out,
					LoggingOutputStream
							.createPrintStream(StdOutErrLevels.STDOUT));

			PrintStream newStdErr = new DuplicatedPrintStream(err,
					LoggingOutputStream
							.createPrintStream(StdOutErrLevels.STDERR));

			System.setOut(newStdOut);
			System.setErr(newStdErr);
		}
	}

	/**
	 * A missing file is skipped with only a FINE log message. A load failure is logged with the
	 * file path and rethrown, so invoke ends with exit code 1.
	 */
	private static void loadConfigFile(File configFile,
			MapStack<String, Object> variables) {

		String absPath = configFile.getAbsolutePath();

		Logger logger = logger();
		/*
		 * If config file does not exists, we log a msg
		 */
		if (!configFile.exists()) {
			if (logger.isLoggable(Level.FINE)) {
				LogHelper.log(logger, Level.FINE, CLASS_NAME, "loadConfigFile",
						"The configuration file does not exist {0}",
						new Object[] { absPath });
			}
			return;
		}

		if (logger.isLoggable(Level.FINER)) {
			LogHelper.log(logger(), Level.FINER, CLASS_NAME, "loadConfigFile",
					"loading configFile -> {0}", absPath);
		}

		try {
			ConfigLoader.loadFile(absPath, GlobalContext.getContext(), variables);
		} catch (FileNotFoundException e) {
			// should never happen
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "loadConfigFile",
					"INVALID_APP_CONFIG", new Object[] { absPath }, e);
			throw new RuntimeException(e);
		} catch (RuntimeException e) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "loadConfigFile",
					"INVALID_APP_CONFIG", new Object[] { absPath }, e);
			throw e;
		}

	}

	/**
	 * Adds each classpath.cli entry not listed in classpath.cli.bootstrap to the system class
	 * loader by calling URLClassLoader.addURL reflectively. If the system loader is not a
	 * URLClassLoader, nothing is added.
	 */
	private static void addUrlsToSystemClassLoader(Properties props) {

		ClassLoader cl = ClassLoader.getSystemClassLoader();
		String addUrl = "addURL";

		if (cl instanceof URLClassLoader) {

			try {
				// URLClassLoader has a protected method
				Class<URLClassLoader> clazz = URLClassLoader.class;
				Class<?>[] parameterTypes = new Class<?>[] { URL.class };
				Method addUrlMethod = clazz.getDeclaredMethod(addUrl,
						parameterTypes);
				// addURL is protected, so access must be enabled before it can be invoked.
				addUrlMethod.setAccessible(true);
				String classpath = props
						.getProperty("classpath.cli");

				String classpath_bootstrap = props
						.getProperty("classpath.cli.bootstrap");
				
				
				if (classpath != null) {
					List<String> bootstrapUrls = new ArrayList<String>();
					if (classpath_bootstrap != null){
						bootstrapUrls = split(classpath_bootstrap, File.pathSeparator);
					}
					List<String> parts = split(classpath, File.pathSeparator);
					List<File> files = new ArrayList<File>();
					
					for(String part : parts){
						// Entries match only on exact string equality. With classpath.cli
						// "a.jar:b.jar" and bootstrap "a.jar", only b.jar is added.
						if (!bootstrapUrls.contains(part)){
							files.add(new File(part));
						}
					}
					for (File f : files) {
						try {
							Object[] arguments = new Object[] { f.toURL() };
							addUrlMethod.invoke(cl, arguments);
						} catch (MalformedURLException e) {
							printError("INVOCATION_ERROR", addUrl);
							throw new RuntimeException(e);
						} catch (IllegalAccessException e) {
							printError("INVOCATION_ERROR", addUrl);
							throw new RuntimeException(e);
						} catch (InvocationTargetException e) {
							printError("INVOCATION_ERROR", addUrl);
							throw new RuntimeException(e);
						}
					}
				}

			} catch (NoSuchMethodException e) {
				printError("METHOD_NOT_FOUND", addUrl);
				throw new RuntimeException(e);
			}

		}

	}
	
	private static boolean hasClasspathCliBootstrap(Properties props) {

		boolean result = false;
		String classpath = props
				.getProperty("classpath.cli.bootstrap");
		if (classpath != null) {
			result = true;
		}
		return result;
	}

	/**
	 * Splits on the literal separator. A trailing separator adds no empty element, but inner and
	 * leading ones do: "a::b:" with ":" gives ["a", "", "b"].
	 */
	private static List<String> split(String str, String split) {

		List<String> result = new ArrayList<String>();
		String rest = str;
		while (rest != null) {
			int index = rest.indexOf(split);
			if (index == -1) {
				result.add(rest);
				rest = null;
			} else {
				result.add(rest.substring(0,index));
				if (rest.length() > index + split.length()) {
					rest = rest.substring(index + split.length());
				} else {
					rest = null;
				}
			}
		}
		return result;
	}

	/**
	 * Returns false only when -apphome equals the chosen root, the properties list dependencies,
	 * and _self names a different directory, as when a resolved module has moved.
	 */
	private static boolean isModulePathValid(Properties resolvedProperties,
			String appHome) {

		String sourceMethod = "checkModulePath";

		boolean result = true;

		if (resolvedProperties != null && appHome != null) {
			File appHomeFile = new File(appHome);
			try {
				if (pathsMatch(appHomeFile, _applicationRootDirectory)) {

					String value = resolvedProperties
							.getProperty(DEPENDENCIES_KEY);
					if (value != null) {
						String path = resolvedProperties.getProperty(SELF);
						if (path != null && !pathsMatch(new File(path),appHomeFile)) {
							result = false;
						}
					}
				}

			} catch (IOException ex) {
				LogHelper.log(logger(), Level.WARNING, CLASS_NAME, sourceMethod,
						"ERROR_CHECKING_MODULE_PATH", ex);
				throw new RuntimeException(ex);
			}
		}

		return result;
	}

	/**
	 * Checks that every listed dependency location exists. Only if all do, it also checks every
	 * classpath.cli entry, where a missing directory named "classes" is tolerated.
	 */
	private static boolean isDependenciesValid(Properties resolvedProperties) {

		String sourceMethod = "isDependenciesValid";

		boolean result = true;
		/*
		 * Check that every dependency location listed in the
		 * resolved.properties exists.
		 */
		if (resolvedProperties != null) {
			String _dep = resolvedProperties
					.getProperty(DEPENDENCIES_KEY);
			if (_dep != null) {

				// A dependency name with no location property is skipped rather than reported.
				String[] dependencies = _dep.split(",");
				for (String dependency : dependencies) {
					String location = resolvedProperties
							.getProperty(dependency);
					if (location != null) {
						File f = new File(location);
						if (!f.exists()) {
							LogHelper.log(logger(), Level.WARNING, CLASS_NAME,
									sourceMethod, "MISSING_DEPENDENCY",
									new Object[] { location, dependency });
							result = false;
						}
					}
				}
			}

			if (result) {

				/*
				 * We validate paths in the classpath.
				 */
				String classpath = resolvedProperties
						.getProperty("classpath.cli");

				if (classpath != null) {
					String[] paths = classpath.split(File.pathSeparator);
					for (String path : paths) {
						File f = new File(path);
						if (!f.exists()) {
							if (!f.getName().equals("classes")) {
								result = false;
								LogHelper.log(logger(), Level.WARNING,
										CLASS_NAME, sourceMethod,
										"MISSING_CLASSPATH", path);
							}
						}
					}
				}
			}

		}
		return result;
	}

	/**
	 * Compares canonical paths, so "/a/./b" and "/a/b" match; it throws IOException if either path
	 * cannot be canonicalized.
	 */
	private static boolean pathsMatch(File f1, File f2) throws IOException {

		boolean result = false;

		if (f1.getCanonicalPath().equals(f2.getCanonicalPath())) {

			result = true;
		}

		return result;
	}

	/**
	 * Reads the whole file as UTF-8 into a list of lines, closing the reader even when reading
	 * fails.
	 */
	private static List<String> getLines(File file) throws IOException,
			FileNotFoundException {
		List<String> contents = new ArrayList<String>();
		BufferedReader input = null;
		try {
			input = new BufferedReader(new UTF8FileReader(file));
			String line = null;
			while ((line = input.readLine()) != null) {
				contents.add(line);
			}
		} finally {
			if (input != null) {
				input.close();
			}
		}
		return contents;
	}

	/**
	 * Rewrites the overrides file on every run, each value followed by a blank line, and returns
	 * its canonical path for loading as the first pre-config file.
	 */
	private static String saveContextOverrides(File appRoot, List<String> values) {

		File contextOverrides = new File(appRoot,
				".zero/private/contextoverrides.config");

		contextOverrides.getParentFile().mkdirs();

		PrintWriter writer = null;
		try {
			writer = new PrintWriter(new UTF8FileWriter(contextOverrides));
			for (String value : values) {
				writer.println(value);
				writer.println();
			}

			return contextOverrides.getCanonicalPath();

		} catch (IOException ex) {

			LogHelper.log(logger(), Level.SEVERE, CLASS_NAME,
					"saveContextOverrides",
					"UNABLE_TO_APPLY_CONTEXT_OVERRIDES", ex, ex);
			throw new RuntimeException(ex);
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
	}

	/**
	 * Derives the log directories from /config/root. For root /app and zero.instance.id=3, it
	 * gives appLogDir /app/logs, instanceLogDir /app/logs/3 and instanceNumber 3.
	 */
	protected static void processIDProperties() {

		String appLogDir = GlobalContext.zget("/config/root") + File.separator
				+ "logs";
		GlobalContext.zput("/config/appLogDir", appLogDir);

		// get the container id, if available
		String instanceNum = System.getProperty("zero.instance.id");
		String instanceLogDir = null;

		if (instanceNum != null && instanceNum.length() > 0) {
			instanceLogDir = appLogDir + File.separatorChar + instanceNum;

			// The instance id must parse as an integer, or Integer.valueOf throws
			// NumberFormatException.
			GlobalContext.zput("/config/instanceNumber", Integer.valueOf(instanceNum));
		} else {

			instanceLogDir = appLogDir;
		}
		GlobalContext.zput("/config/instanceLogDir", instanceLogDir);

		// Creates the instance log directory with any missing parents; the mkdirs result is not
		// checked.
		new File(instanceLogDir).mkdirs();
	}
}
