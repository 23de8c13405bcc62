package zero.cli.tasks.peers;

import java.io.File;

/**
 * A module of a workspace, used as a peer in place of a copy from the repository.
 */
public interface ZeroProject {

    boolean isOpen();

    boolean hasZeroNature();

    String getOrg();

    String getModule();

    String getRevision();

    File getIvyFile();

    String getModulegroup();

    /**
     * In CLIProject, config/ivy.xml is looked up beneath this directory.
     */
    File getRootDir();
}
