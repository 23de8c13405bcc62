package zero.cli.tasks.commands;

/**
 * Kinds of resolver a module group's site.xml can name: a zero repository, a maven repository or
 * a directory.
 */
public enum ResolverType {
    /**
     * The names are lowercase, so valueOf accepts only lowercase text such as "maven".
     */
    zero, maven, file
}
