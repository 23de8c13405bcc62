package zero.core.security;

import java.security.Principal;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;

import zero.core.security.userservice.UserService;
import zero.core.security.userservice.UserServiceException;
import zero.core.security.userservice.UserServiceFactory;

/**
 * Validates the userName and password against a User Service. This {@code LoginModule}
 * is effectively an adaptor between the {@code JAAS} {@code LoginModule} and Zero's own
 * api interface, {@code UserService}.
 *
 * @see javax.security.auth.spi.LoginModule
 * @see UserService
 * @see UserServiceFactory
 *
 */
public class UserNamePasswordBasedLoginModule extends AbstractLoginModule {

    /**
     * Used as the source class name for every entering, exiting and logp call below.
     */
    private static final String CLASS_NAME = UserNamePasswordBasedLoginModule.class.getCanonicalName();

    private static final Logger logger =
            Logger.getLogger(UserNamePasswordBasedLoginModule.CLASS_NAME,
                                    "zero.core.security.resource.messages");

    private Set<Principal> principals;

    /**
     * We've passed the authentication tests. We add all returned Principals to the subject and
     * the user principal to its public credentials. We do this in commit rather than in login
     * because we do not want Principals added to the subject unless the subject can be
     * authenticated to all login modules.
     *
     * @return true if the commit succeeds
     * @throws LoginException if the commit fails.
     */
    @Override
    public boolean commit() throws LoginException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "commit", "authenticated->"+ authenticated);
        }
        if (authenticated) {
            // A read-only subject cannot take principals, so commit fails with an exception rather
            // than reporting success with nothing added.
            if(subject.isReadOnly()) {
      		    throw new LoginException ("Subject is read-only");
            }

            // Assumes principals holds the set from a login call that returned at least one
            // principal; every principal in it goes onto the subject, not just the user principal.
            subject.getPrincipals().addAll(principals);
            Principal user = null;
            for(Principal p: principals) {
                // Exact class comparison, not instanceof, so subclasses of PrincipalImpl are never
                // picked; only the first exact match becomes the public credential.
                if(p.getClass() == PrincipalImpl.class) {
                    user = p;
                    break;
                }
            }
            if(user != null) {
                subject.getPublicCredentials().add(user);
            }
            if (logger.isLoggable(Level.FINE)) {
                logger.logp(Level.FINE, CLASS_NAME, "commit", "adding principals and credentials for remote user ["
                + (user != null ? user.getName() : null)+"]");
            }
            if (logger.isLoggable(Level.FINER)) {
              logger.exiting(CLASS_NAME, "commit", Boolean.TRUE);
            }
            return true;
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "commit", Boolean.FALSE);
        }
        return false;
    }

    /**
     * We are here because another login module in the pipeline failed. We cleanup
     * all datastructures related to our login attempt.
     *
     * @return true if the abort succeeded
     * @throws LoginException if the abort fails.
     */
    @Override
    public boolean abort() throws LoginException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "abort", "authenticated->"+ authenticated);
        }
        // Drops the principals from this attempt before the superclass runs its own abort
        // handling.
        principals = null;
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "abort");
        }
        return super.abort();
    }

    /**
     * Logs out. Principals and credentials added during commit are removed
     * from the <code>Subject</code>.
     *<p>
     * @exception LoginException if the logout fails.
     *
     * @return true in all cases since this <code>LoginModule</code>
     *      should not be ignored.
     */
    @Override
    public boolean logout() throws LoginException {
        // Principals and the credential added in commit are removed from the subject here.
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "logout", "authenticated->"+ authenticated);
        }
        if (principals != null) {
            subject.getPrincipals().removeAll(principals);
            subject.getPublicCredentials().removeAll(principals);
            principals = null;
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "logout", Boolean.TRUE);
        }
        return true;
    }



    /**
     * Delegate authentication to the userservice.
     *
     * @param user the user name
     * @param pwd the password
     *
     * @return true if the user service returned at least one principal, false otherwise
     */
    @Override
    protected boolean login(String user, char[] pwd) {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "protected login", "validate user:"+ user + " and password");
        }
        UserService us = UserServiceFactory.getUserService();
        String username = user;
        // The password becomes a String for the user service; the caller's char array is not
        // cleared here.
        String password = String.valueOf(pwd);
        boolean valid = false;
        try {
            principals  = us.login(username, password);
            // An empty principal set counts as a failed login even though the service raised no
            // exception.
            valid = (principals.size() > 0);
            if (logger.isLoggable(Level.FINE)) {
                logger.logp(Level.FINE, CLASS_NAME, "protected login", "returned from User Service:"+ principals  +
                        " number of principals: " + principals.size());
            }
        }catch(UserServiceException e) {
            // On a service exception, valid stays false and principals keeps the value it had
            // before this call.
            if (logger.isLoggable(Level.SEVERE)) {
                logger.logp(Level.SEVERE, CLASS_NAME, "protected login", "unexpected.user.service.exception.error", e);
            }
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "protected login", "valid : " +valid);
        }
        return valid;
    }

}
