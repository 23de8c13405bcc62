package zero.core.security.userservice;

/**
 * Gives the user service of the application: the user store of the configuration,
 * {@link ConfigUserService}.
 */
public class UserServiceFactory {

    /**
     * One instance is shared by all callers. This works because the service keeps no state and
     * reads configuration on every call.
     */
    private static final UserService userService = new ConfigUserService();

    private UserServiceFactory() {
    }

    public static UserService getUserService() {
        return userService;
    }
}
