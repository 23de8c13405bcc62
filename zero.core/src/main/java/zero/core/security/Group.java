package zero.core.security;

import java.io.Serializable;
import java.security.Principal;

/**
 * A group principal. Subjects carry one for each group their user belongs to; the security
 * handlers list them under /request/subject/groups.
 */
public class Group implements Principal, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    public Group(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        // Equality needs the exact class and name, so a Group and a CodePrincipal with the same
        // name are never equal. The name must not be null.
        return o != null && o.getClass() == getClass() && name.equals(((Group) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return "Group[" + name + "]";
    }
}
