package zero.core.security;

import java.io.Serializable;
import java.security.Principal;

/**
 * A user principal as the user service returns it: a display name and an optional unique name.
 */
public class PrincipalImpl implements Principal, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    private final String uniqueName;

    public PrincipalImpl(String name) {
        this(name, null);
    }

    public PrincipalImpl(String name, String uniqueName) {
        this.name = name;
        this.uniqueName = uniqueName;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the unique name of the user, or null if the user service has none.
     */
    public String getUniqueName() {
        return uniqueName;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        PrincipalImpl other = (PrincipalImpl) o;
        // Principals with the same name but different unique names are not equal. A null unique
        // name equals only another null.
        return name.equals(other.name) && (uniqueName == null ? other.uniqueName == null : uniqueName.equals(other.uniqueName));
    }

    @Override
    public int hashCode() {
        // Built from the name alone, which equal principals always share, so it stays consistent
        // with equals. The name must not be null.
        return name.hashCode();
    }

    @Override
    public String toString() {
        return "PrincipalImpl[" + name + (uniqueName != null ? ", " + uniqueName : "") + "]";
    }
}
