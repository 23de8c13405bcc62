/*
 * Takes an exclusive lock on a marker file inside a repository directory, trying once per second
 * until it gets the lock or a timeout passes. writeLock creates the directory and the file when
 * needed, opens a read-write channel on the file and returns the FileLock and channel wrapped in a
 * Lock. The caller must unlock that Lock to release both. While it waits, it prints one dot per
 * attempt to standard output and ends the line once it has the lock.
 */
package zero.cli.tasks.concurrent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.cli.tasks.CliException;
import zero.cli.tasks.utils.ToolsUtils;
import zero.core.logging.LogHelper;

/**
 * Lock Handler
 *
 */
public class ReadWriteLock {

    private static final String CLASS_NAME = ReadWriteLock.class.getCanonicalName();
    private static final Logger log = Logger.getLogger(CLASS_NAME);

    /**
     * timeout is in milliseconds, measured from entry, so directory and file setup count against
     * it. The static synchronized modifier makes threads in this JVM take turns here.
     */
    public static synchronized Lock writeLock(final File repo,
            final long timeout) throws TimeOutException, InvalidLockException {
        String sourceMethod = "writeLock";
        long current = System.currentTimeMillis();
        try {
            ToolsUtils.mkdirs(repo);
        } catch (CliException ex) {
            throw new InvalidLockException();
        }
        File lockFile = new File(repo, ".repo.access");
        try {
            if (lockFile.createNewFile()) {
                if (log.isLoggable(Level.FINE)) {
                    LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, "lock file created {0}",
                            new Object[]{lockFile.getAbsolutePath()});
                }
            }
        } catch (IOException ex) {
        }
        // createNewFile returns false when the file already exists, and its IOException is
        // ignored, so existence is checked here instead.
        if (!lockFile.exists()) {
            throw new InvalidLockException();
        }

        FileLock lock = null;
        FileChannel channel = null;

        boolean printLine = false;
        // leaving this block by break means the lock was acquired
        acquire: try {
            channel = new RandomAccessFile(lockFile, "rw").getChannel();
            // Example with timeout 3000: tries happen at roughly 0, 1, 2 and 3 seconds, and after
            // the fourth sleep the elapsed time exceeds 3000, so TimeOutException is thrown. With
            // timeout 0 there is one try only.
            do {
                try {
                    // tryLock returns null when another process holds the lock, and it throws
                    // OverlappingFileLockException when this JVM already holds it; both lead to
                    // another wait.
                    lock = channel.tryLock();
                    if (lock != null) {
                        if (log.isLoggable(Level.FINE)) {
                            LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, "lock file created {0}, current is {1}",
                                    new Object[]{lockFile.getAbsolutePath(), Long.valueOf(current)});
                        }
                        // Leaves the labelled try block entirely, which skips the timeout throw
                        // and goes on to return the Lock.
                        break acquire;
                    }
                } catch (OverlappingFileLockException ex) {
                }
                try {
                    if (log.isLoggable(Level.FINE)) {
                        LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, "file locked, wait");
                    }
                    printLine = true;
                    System.out.print('.');
                    // An interrupt during the wait is swallowed, and the loop simply tries again.
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                }
            } while ((System.currentTimeMillis() - current) <= timeout);
            LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, "time expired");
            throw new TimeOutException();
        } catch (FileNotFoundException ex) {
            throw new InvalidLockException();
        } catch (IOException ex) {
            throw new InvalidLockException();
        }
        // Ends the row of dots printed while waiting, so later output starts on a new line.
        if (printLine) {
            System.out.println();
        }
        return new Lock(lock, channel);
    }
}
