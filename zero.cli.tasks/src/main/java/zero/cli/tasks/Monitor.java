package zero.cli.tasks;

import org.apache.ivy.plugins.repository.TransferListener;

/**
 * Watches the work of Ivy for the CLI: the transfers of files from and to repositories, and the
 * progress marks Ivy gives while a long step runs.
 */
public interface Monitor extends TransferListener {

    /**
     * Ivy made progress in a long step.
     */
    void progress();

    /**
     * Ivy ended a long step.
     *
     * @param message Ivy's closing message for the step, may be empty
     */
    void endProgress(String message);
}
