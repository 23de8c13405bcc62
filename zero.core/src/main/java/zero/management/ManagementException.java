package zero.management;

/**
 * Thrown by {@link OpsManager} when the application named is unknown or the operation cannot be
 * carried out on it; the ops-manager API answers it with 404.
 */
public class ManagementException extends Exception {

    /**
     * Kept fixed so serialized instances stay readable while the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;

    public ManagementException(String message) {
        super(message);
    }
}
