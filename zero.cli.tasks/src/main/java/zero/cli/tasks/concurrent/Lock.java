/*
 * Holds an acquired file lock together with the channel it was taken on, so that a single unlock
 * call first releases the lock and then closes the channel.
 */
package zero.cli.tasks.concurrent;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.logging.LogHelper;

/**
 * Lock Handler
 *
 */
public class Lock {

    private static final String CLASS_NAME = Lock.class.getCanonicalName();
    private static final Logger log = Logger.getLogger(CLASS_NAME);

    private FileLock lock;
    private FileChannel channel;

    public Lock(final FileLock lock, final FileChannel channel) {
        this.lock = lock;
        this.channel = channel;
    }

    /**
     * Synchronized so that two threads unlocking the same object do not release and close at the
     * same time.
     */
    public synchronized void unlock() {
        String sourceMethod = "unlock";
        if (log.isLoggable(Level.FINE)) {
            LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, "unlock");
        }
        try {
            if (this.lock != null) {
                this.lock.release();
            }
        } catch (IOException ex) {
            //ignore
        } finally {
            // The channel is closed in finally, so it is closed even when release fails;
            // IOExceptions from either step are swallowed, so unlock reports neither.
            if (this.channel != null) {
                try {
                    this.channel.close();
                } catch (IOException ex) {
                    //ignore
                }
            }
        }
    }
}
