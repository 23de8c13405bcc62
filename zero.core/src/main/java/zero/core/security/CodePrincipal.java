package zero.core.security;

import java.io.Serializable;
import java.security.Principal;

/**
 * A principal that stands for code rather than a user, such as the CSRF principal. The security
 * handlers list them under /request/subject/remoteCodePrincipals.
 */
public class CodePrincipal implements Principal, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    public CodePrincipal(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        // Only the exact class compares equal, so a subclass instance with the same name does not.
        // The name must not be null, because equals and hashCode use it directly.
        return o != null && o.getClass() == getClass() && name.equals(((CodePrincipal) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return "CodePrincipal[" + name + "]";
    }
}
