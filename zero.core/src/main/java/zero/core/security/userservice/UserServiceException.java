package zero.core.security.userservice;

/**
 * A user store cannot answer.
 */
public class UserServiceException extends Exception {

    /**
     * Fixed serialization version; change it only when the serialized form changes.
     */
    private static final long serialVersionUID = 1L;
}
