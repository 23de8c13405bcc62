/*
 * Stand-in for the application server's transport layer (zero.network): a log file written by a
 * background thread. The file is appended to; when it would grow past the maximum size it is
 * renamed to <file>.1 (older ones move up to .2 ... up to the number of backup files) and a new
 * file is begun.
 */
package zero.network.internal.http.logging.impl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.network.vendor.buffermgmt.ZeroByteBuffer;

public class LoggerOffThread {

    private static final Logger logger = Logger.getLogger(LoggerOffThread.class.getName());

    public static final byte[] CRLF = { '\r', '\n' };

    private final File file;
    private FileOutputStream out;
    private long size;
    private long maximumSize = 0;
    private int maximumBackupFiles = 0;
    private ExecutorService writer;

    public LoggerOffThread(String fileName) throws FileNotFoundException {
        this.file = new File(fileName);
        this.out = new FileOutputStream(file, true);
        this.size = file.length();
    }

    /** 0 or less: no limit. */
    public void setMaximumSize(int bytes) {
        this.maximumSize = bytes;
    }

    public void setMaximumBackupFiles(int count) {
        this.maximumBackupFiles = count;
    }

    public synchronized boolean isStarted() {
        return writer != null;
    }

    public synchronized void start() {
        if (writer == null) {
            writer = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "zero.network log writer " + file.getName());
                t.setDaemon(true);
                return t;
            });
        }
    }

    /** Writes what is queued, then closes the file. */
    public void stop() {
        ExecutorService w;
        synchronized (this) {
            w = writer;
            writer = null;
        }
        if (w == null) {
            return;
        }
        w.shutdown();
        try {
            w.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        try {
            out.close();
        } catch (IOException e) {
            logger.log(Level.WARNING, file.getPath(), e);
        }
    }

    public void log(ZeroByteBuffer buffer) {
        ExecutorService w;
        synchronized (this) {
            w = writer;
        }
        if (w != null) {
            w.execute(() -> write(buffer));
        }
    }

    private void write(ZeroByteBuffer buffer) {
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes, 0, bytes.length);
        buffer.release();
        try {
            if (maximumSize > 0 && size > 0 && size + bytes.length > maximumSize) {
                roll();
            }
            out.write(bytes);
            size += bytes.length;
        } catch (IOException e) {
            logger.log(Level.WARNING, file.getPath(), e);
        }
    }

    private void roll() throws IOException {
        out.close();
        if (maximumBackupFiles > 0) {
            new File(file.getPath() + "." + maximumBackupFiles).delete();
            for (int i = maximumBackupFiles - 1; i >= 1; i--) {
                new File(file.getPath() + "." + i).renameTo(new File(file.getPath() + "." + (i + 1)));
            }
            file.renameTo(new File(file.getPath() + ".1"));
        } else {
            file.delete();
        }
        out = new FileOutputStream(file, true);
        size = 0;
    }
}
