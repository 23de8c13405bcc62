package zero.cli.tasks.repo.management;

/**
 *
 * The available filters for version selection that are known / supported.
 */
public enum VersionFilterType {
    major,
    minor,
    fix,
    build
}
