package zero.core.security;

import java.security.Principal;
import java.util.HashSet;
import java.util.Set;

import zero.core.context.GlobalContext;

/**
 * An application's trust association handler: it vouches for the user named in the header
 * X-Trusted-User.
 */
public class TrustedUserHeaderTAI {

    /**
     * Puts a one-principal set under /event/taiValidatedSetOfPrincipals only when the
     * X-Trusted-User header is present. Without the header, no user is vouched for.
     */
    public void onTAIValidateRequest() {
        String user = (String) GlobalContext.zget("/request/headers/in/X-Trusted-User", null);
        if (user != null) {
            Set<Principal> principals = new HashSet<Principal>();
            principals.add(new PrincipalImpl(user));
            GlobalContext.zput("/event/taiValidatedSetOfPrincipals", principals);
        }
    }
}
