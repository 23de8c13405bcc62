package zero.core.context;

/**
 * Thrown when a value in the global context refuses an update (put, post or delete). The type
 * walker catches it and reports the update as not done.
 */
public class UpdateDeniedException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * Only a message is carried; no cause is attached.
   */
  public UpdateDeniedException(String message) {
    super(message);
  }
}
