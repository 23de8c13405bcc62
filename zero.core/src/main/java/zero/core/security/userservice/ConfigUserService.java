/*
 * Reads two configuration maps on each call and keeps no state, so a changed configuration applies
 * to the next login. login compares the given password with the stored one and getUser only checks
 * that the user exists. Both then build the same principal set through principals, which scans the
 * groups map for the user's name. An unknown user, a missing password and a wrong password all
 * give an empty set rather than an exception.
 */
package zero.core.security.userservice;

import java.security.Principal;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import zero.core.context.GlobalContext;
import zero.core.security.Group;
import zero.core.security.PrincipalImpl;
import zero.core.security.util.XOREncoder;

/**
 * The user store of the configuration:
 * <pre>
 * /config/security/userservice/users = {"alice": "secret", "bob": "&lt;xor&gt;..."}
 * /config/security/userservice/groups = {"admins": ["alice"], "staff": ["alice", "bob"]}
 * </pre>
 * Passwords may carry the {@code <xor>} prefix. The configuration is read on every call.
 */
public class ConfigUserService implements UserService {

    private static final String USERS = "/config/security/userservice/users";

    private static final String GROUPS = "/config/security/userservice/groups";

    public Set<Principal> login(String username, String password) throws UserServiceException {
        String stored = getUsers().get(username);
        if (stored == null || password == null) {
            return Collections.emptySet();
        }
        // XOREncoder.decode returns a value without the <xor> prefix unchanged, so plain and
        // prefixed stored passwords compare the same way.
        if (!XOREncoder.decode(stored).equals(password)) {
            return Collections.emptySet();
        }
        return principals(username);
    }

    public Set<Principal> getUser(String username) throws UserServiceException {
        if (!getUsers().containsKey(username)) {
            return Collections.emptySet();
        }
        return principals(username);
    }

    private Set<Principal> principals(String username) {
        Set<Principal> principals = new HashSet<Principal>();
        principals.add(new PrincipalImpl(username));
        // Example: with groups {"admins": ["alice"], "staff": ["alice", "bob"]}, "bob" gets
        // PrincipalImpl(bob) and Group(staff) only.
        for (Map.Entry<String, List<String>> group : getGroups().entrySet()) {
            // A group whose member list is null is skipped instead of throwing.
            if (group.getValue() != null && group.getValue().contains(username)) {
                principals.add(new Group(group.getKey()));
            }
        }
        return principals;
    }

    @SuppressWarnings("unchecked")
    private Map<String, String> getUsers() {
        return GlobalContext.zget(USERS, Collections.<String, String>emptyMap());
    }

    @SuppressWarnings("unchecked")
    private Map<String, List<String>> getGroups() {
        return GlobalContext.zget(GROUPS, Collections.<String, List<String>>emptyMap());
    }
}
