package zero.cli.tasks;

/**
 * Failure of a command-line task. Thrown once the problem has been reported; the task then ends
 * with a failed exit code.
 */
public class CliException extends Exception {

	private static final long serialVersionUID = 4378021950112573361L;

	public CliException() {
		super();
	}

	public CliException(final String message) {
		super(message);
	}

	public CliException(final Throwable cause) {
		super(cause);
	}

	public CliException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
