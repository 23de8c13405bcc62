package zero.cli.tasks;

import java.util.Collection;

/**
 * A publish found artifacts of the module missing from the export directory and was told to halt
 * on missing artifacts.
 */
public class MissingArtifactException extends CliException {

    private static final long serialVersionUID = 1L;

    /**
     * @param missingArtifacts the Ivy artifacts that were not found
     */
    public MissingArtifactException(Collection<?> missingArtifacts) {
        // The collection fills {0} through its toString, for example "[a, b]".
        super(Messages.getString("Publisher.missingArtifacts", missingArtifacts));
    }
}
