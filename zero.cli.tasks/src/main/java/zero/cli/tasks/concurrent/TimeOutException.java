package zero.cli.tasks.concurrent;

/**
 * Thrown when a lock could not be obtained before its timeout ran out.
 */
public class TimeOutException extends Exception {

	/**
	 * The value is fixed so that serialized instances stay readable after the class changes.
	 */
	private static final long serialVersionUID = -3190563317406587421L;

	/**
	 * The callers log getMessage(), so it says what timed out.
	 */
	public TimeOutException() {
		super("Timed out waiting for the lock of the repository");
	}
}
