package zero.cli.tasks;

/**
 * The kinds of package the package task builds.
 */
public enum PackagingType {
    shared, standalone, unknown;

    /**
     * @param type the type word given on the command line
     * @return the matching type, or unknown when the word names none
     */
    public static PackagingType getPackagingType(String type) {
        for (PackagingType t : values()) {
            // Exact and case-sensitive, so "Shared", null, and even "unknown" all return unknown.
            if (t != unknown && t.name().equals(type)) {
                return t;
            }
        }
        return unknown;
    }
}
