package zero.core.security.util;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import zero.core.context.GlobalContext;

/**
 * The roles of the current request's subject, as stored at /request/subject/roles. A role is
 * granted to the users and groups the configuration names for it:
 * <pre>
 * /config/security/roles = {"manager": {"users": ["bob"], "groups": ["admins"]}}
 * </pre>
 * The list is computed when read, from /request/subject/users and /request/subject/groups, so it
 * can be stored before those are.
 */
public class RoleMapper extends AbstractList<String> {

    private static final String ROLES = "/config/security/roles";

    @Override
    public String get(int index) {
        // Each call recomputes the roles. Iteration calls size and get per element, so n roles
        // cost about 2n recomputations, and a context change mid-iteration can shift indexes.
        return roles().get(index);
    }

    @Override
    public int size() {
        return roles().size();
    }

    @SuppressWarnings("unchecked")
    private List<String> roles() {
        Map<String, Map<String, List<String>>> definitions = GlobalContext
                .zget(ROLES, Collections.<String, Map<String, List<String>>>emptyMap());
        List<String> users = GlobalContext.zget("/request/subject/users", Collections.<String>emptyList());
        List<String> groups = GlobalContext.zget("/request/subject/groups", Collections.<String>emptyList());
        // Order follows the configuration map's entry order. Indexes are stable only if that order
        // is.
        List<String> roles = new ArrayList<String>();
        for (Map.Entry<String, Map<String, List<String>>> role : definitions.entrySet()) {
            Map<String, List<String>> members = role.getValue();
            if (members != null && (containsAny(members.get("users"), users) || containsAny(members.get("groups"), groups))) {
                roles.add(role.getKey());
            }
        }
        return roles;
    }

    private static boolean containsAny(List<String> members, List<String> names) {
        // A null member list matches nothing. disjoint is false when at least one name is shared.
        return members != null && !Collections.disjoint(members, names);
    }
}
