package zero.cli.tasks.commands;

/**
 * Option names include the leading dash, because CommandLine keeps the dash when it splits off
 * "=value". DEFAULT is the value stored for an option given without "=", and hasOption reads it as
 * true.
 */
public interface CliOptions {

    /**
     * Default prefix for all commands by dash.
     */
    String DASH = "-";

    /**
     * Sets up the default resolver to use
     */
    String OPTION_RESOLVER = "-resolver";

    /**
     * Used to indicate where the files are getting exported to.
     */
    String OPTION_EXPORT = "-export";

    /**
     * All the appname option for the CLI.
     */
    String OPTION_APPNAME = "-appname";

    /**
     * All the n option for the CLI
     */
    String OPTION_NUMBER = "-n";

    /**
     * All the ignorepeers option for the CLI.
     */
    String OPTION_IGNOREPEERS = "-ignorepeers";

    /**
     * All the report option for the CLI
     */
    String OPTION_REPORT = "-report";

    /**
     * All the f option for the CLI.
     */
    String OPTION_FILE = "-f";

    /**
     * All the remote option for the CLI.
     */
    String OPTION_REMOTE = "-remote";

    /**
     * All the ivy option for the CLI.
     */
    String OPTION_IVY = "-ivy";

    /**
     * All the json option for the CLI.
     */
    String OPTION_JSON = "-json";

    /**
     * All the template option for the CLI.
     */
    String OPTION_TEMPLATE = "-template";

    /**
     * All the full option for the CLI.
     */
    String OPTION_FULL = "-full";

    /**
     * All the arg option for the CLI.
     */
    String OPTION_ARG = "-arg";

    /**
     * All the dir option for the CLI.
     */
    String OPTION_DIR = "-dir";

    /**
     * All the validate option for the CLI.
     */
    String OPTION_VALIDATE = "-validate";

    /**
     * All the module option for the CLI.
     */
    String OPTION_MODULE = "-module";

    /**
     * All the natives option for the CLI.
     */
    String OPTION_NATIVES = "-natives";

    /**
     * All the overwrite option for the CLI.
     */
    String OPTION_OVERWRITE = "-overwrite";

    /**
     * Default value for an option.
     */
    String DEFAULT = "_DEFAULT_";
}
