package zero.cli.tasks;

/**
 * Constants shared by the command-line tasks.
 */
public interface CliConstants {
}
