package zero.core.security.authorization;

import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.kernel.context.GlobalContextURIs;
import zero.core.logging.LogHelper;
import zero.core.security.CSRFProtectorInternals;

/**
 * This class determines whether a user is authorized to access a resource
 */
public class AuthorizationHandler  {

    /**
     * Group name that authorizes a resource for any user that has authenticated.
     */
    public static final String ALL_AUTHN_USERS = "ALL_AUTHENTICATED_USERS";

    /**
     * Used as the source class name for every entering, exiting and log call below.
     */
    private static final String CLASS_NAME = AuthorizationHandler.class.getCanonicalName();

    private static final Logger logger =
            Logger.getLogger(AuthorizationHandler.CLASS_NAME, "zero.core.security.resource.messages");

    /**
     * Sets the event's isAuthorized flag when the subject is authorized by user name, group
     * or role and, for CSRF protected resources, also carries the CSRF code principal.
     */
    public void onAuthorize() {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "onAuthorize" );
        }

        boolean authorized;
        // No subject at all means an explicit false, written before any rule is consulted; this
        // path returns without the exiting log.
        if(GlobalContext.zlist("/request/subject").isEmpty()) {
            GlobalContext.zput(GlobalContextURIs.Event.IS_AUTHORIZED,Boolean.FALSE);
            return;
        }

        // Short-circuits, so the first rule that grants access decides and the later rules are not
        // evaluated.
        authorized = (authorizeBasedUponUserName() || authorizeBasedUponGroups() || authorizedBasedUponRoles());
        //now lets see if we have this protected
        if(authorized && CSRFProtectorInternals.currentResourceIsCSRFProtected()) {
             // The CSRF check can only narrow the result: it may turn a granted request into a
             // denied one, never the reverse.
             authorized = authorizeBasedUponCSRFToken();
        }
        // IS_AUTHORIZED is written only when access is granted; on denial, whatever value the
        // event already held is left in place.
        if(authorized) {
          GlobalContext.zput(GlobalContextURIs.Event.IS_AUTHORIZED,Boolean.valueOf(authorized));
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "onAuthorize", "setting event context isAuthorized " + authorized);
        }
    }

    /**
     * Determine whether to authorize based upon the userName.
     * @return true if we authorize
     */
    @SuppressWarnings({"unchecked", "RedundantIfStatement"})
    protected boolean authorizeBasedUponUserName() {
        boolean authorized = false;
        String remoteUserInURI = (String) GlobalContext.zget("/event/remoteUser", null);
        String actualRemoteUser = (String) GlobalContext.zget("/request/subject/remoteUser", null);
        // The user name in the URL token must equal the subject's remote user exactly, case
        // included.
        if(remoteUserInURI != null && actualRemoteUser != null && remoteUserInURI.equals(actualRemoteUser)) {
            if (logger.isLoggable(Level.FINE)) {
                LogHelper.log(logger,Level.FINE, CLASS_NAME, "authorizeBasedUponUserName",
                    "Authorizing based upon remoteUser matching url token for remoteUser");
            }
            authorized = true;
        }
        if(!authorized) {
            // Checked only when the URL token did not match; an absent list means nobody is
            // permitted by name.
            List<String> permittedUsers = GlobalContext.zget("/event/users", Collections.<String>emptyList());
            if (permittedUsers.contains(actualRemoteUser)) {
                if (logger.isLoggable(Level.FINE)) {
                    LogHelper.log(logger, Level.FINE, CLASS_NAME, "authorizeBasedUponUserName",
                        "Authorizing because principal is the permitted user " + actualRemoteUser);
                }
                authorized = true;
            }
        }
        return authorized;
    }

    /**
     * Determine whether to authorize based upon whether the user is in a group
     * that we are authorized to serve.
     *
     * @return true if we authorize
     */
    protected boolean authorizeBasedUponGroups() {
        boolean authorized = false;
        @SuppressWarnings({"unchecked"})
        final  List<String> permittedGroups = GlobalContext.zget("/event/groups", Collections.<String>emptyList());
        // With no permitted groups, this returns false at once, so a matching remoteGroup URL
        // token is not honoured either.
        if(permittedGroups.isEmpty()) {
            return authorized;
        }
        // ALL_AUTHN_USERS grants access without looking at the user's groups; onAuthorize has
        // already required a non-empty subject.
        if (permittedGroups.contains(ALL_AUTHN_USERS)) {
            if (logger.isLoggable(Level.FINE)) {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "authorizeBasedUponGroups",
                              "Authorizing due to all_authenticated_users case");
            }
            authorized = true;
        }
        if(!authorized) {
            @SuppressWarnings({"unchecked"})
            List<String> usersGroups = GlobalContext.zget("/request/subject/groups", Collections.<String>emptyList());
            final String remoteGroupInURI = (String) GlobalContext.zget("/event/remoteGroup", null);
            // For each of the user's groups, the permitted list is tried first, then the URL
            // token; the first hit ends the loop.
            for (String currentGroup : usersGroups) {
                if (permittedGroups.contains(currentGroup)) {
                    if (logger.isLoggable(Level.FINE)) {
                        LogHelper.log(logger, Level.FINE, CLASS_NAME, "authorizeBasedUponGroups",
                            "Authorizing because principal is a member of authorized group " + currentGroup);
                    }
                    authorized = true;
                    break;
                }
                if(remoteGroupInURI != null && remoteGroupInURI.equals(currentGroup)) {
                    if (logger.isLoggable(Level.FINE)) {
                        LogHelper.log(logger,Level.FINE, CLASS_NAME, "authorizeBasedUponGroups",
                            "Authorizing based upon group name matching value of URL token 'remoteGroup'."+ currentGroup);
                    }
                    authorized = true;
                    break;
                }
            }
        }
        return authorized;
    }
    /**
     * Determine whether to authorize based upon whether the user is has a role
     * that we are authorized to serve.
     * @return true if we authorize
     */
    protected boolean authorizedBasedUponRoles() {
        boolean authorized = false;
        @SuppressWarnings({"unchecked"})
        final  List<String> permittedRoles = GlobalContext.zget("/event/roles", Collections.<String>emptyList());
        // With no permitted roles, access is never granted on roles, whatever roles the user has.
        if(permittedRoles.isEmpty()) {
            return authorized;
        }
        @SuppressWarnings({"unchecked"})
        List<String> usersRoles = GlobalContext.zget("/request/subject/roles", Collections.<String>emptyList());
        for (String currentRole : usersRoles) {
            if (!permittedRoles.contains(currentRole)) {
                continue;
            }
            if (logger.isLoggable(Level.FINE)) {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "authorizedBasedUponRoles",
                    "Authorizing because principal is a member of authorized role " + currentRole);
            }
            authorized = true;
            break;
        }
        return authorized;
    }

    /**
     * csrf protected resources require that the subject carries the CSRF code principal.
     * @return true if the CSRF code principal is among the subject's code principals
     */
    protected boolean authorizeBasedUponCSRFToken() {
        boolean authorized = false;
        @SuppressWarnings({"unchecked"})
        List<String> codePrincipals = GlobalContext.zget("/request/subject/remoteCodePrincipals", Collections.<String>emptyList());
        // Compared by principal name, so any code principal whose name matches the CSRF
        // principal's name is accepted.
        if (codePrincipals.contains(CSRFProtectorInternals.getCSRFPrincipal().getName())) {
            if (logger.isLoggable(Level.FINE)) {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "authorizeBasedUponCSRFToken",
                    "Authorizing because csrf code principal exists ");
            }
            authorized = true;
        } else {
            if(logger.isLoggable(Level.FINE)) {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "authorizeBasedUponCSRFToken",
                    "Authorization for authorized user " +
                    GlobalContext.zget("/request/subject/remoteUser") +
                    " denied because csrf code principal is missing yet resource is csrf protected ");
            }
            authorized = false;
        }
        return authorized;
    }

}
