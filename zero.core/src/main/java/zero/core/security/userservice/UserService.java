package zero.core.security.userservice;

import java.security.Principal;
import java.util.Set;

/**
 * zero's user store API. The principals of a user are one {@code zero.core.security.PrincipalImpl}
 * for the user and one {@code zero.core.security.Group} for each group the user belongs to.
 */
public interface UserService {

    /**
     * Validates the password of a user.
     *
     * @return the principals of the user; an empty set if the user is unknown or the password is
     *         wrong
     */
    Set<Principal> login(String username, String password) throws UserServiceException;

    /**
     * @return the principals of the user; an empty set if the user is unknown
     */
    Set<Principal> getUser(String username) throws UserServiceException;
}
