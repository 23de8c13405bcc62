package zero.cli.tasks.process;

/**
 * Thrown when an external process cannot be started or ends with an error.
 */
public class ExternalProcessException extends Exception {

	private static final long serialVersionUID = 6923617530118762914L;

	/**
	 * For failures that have no underlying exception to attach as the cause.
	 */
	public ExternalProcessException(final String message) {
		super(message);
	}

	public ExternalProcessException(final Throwable cause) {
		super(cause);
	}
}
