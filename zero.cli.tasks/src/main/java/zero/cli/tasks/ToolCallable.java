package zero.cli.tasks;

/**
 * An extension run for each artifact retrieved by a resolve.
 */
public interface ToolCallable {

    /**
     * @param toolsContext the artifact, its module and the directories of the running resolve
     * @throws CliException
     */
    void invoke(ToolsContext toolsContext) throws CliException;
}
