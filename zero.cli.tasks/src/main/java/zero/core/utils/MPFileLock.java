package zero.core.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.logging.LogHelper;

/**
 * This class implements convenient methods to acquire/ release a
 * java.nio.channels.FileLock. All operations are associated with a concurrency primitive.
 * This reduces thread-safety issues using a single primitive. Java 1.5 does not support
 * the same file being locked twice in one JVM- this is addressed by keeping track of the
 * files locked within the JVM.
 * <p>
 * In addition to creating and destroying the locks, the following responsibilities are
 * handled by this class
 * </p>
 * <ul>
 * <li>Checking for lock validity</li>
 * <li>gracefully handling waits on lock (blocking on FileLock)</li>
 * <li>lock timeout semantics</li>
 * <li>thread-safety for lock operations</li>
 * </ul>
 * <p>
 * <b>All lock operations acquire the threadLock before acquiring the FileLock on the lock
 * file. The threadLock provides thread safety within a program, while the FileLock
 * guards against other processes.</b>
 * </p>
 * 
 */
public class MPFileLock {

	/**
	 * Logger name for this class
	 */
	private static final String CLASS_NAME = MPFileLock.class.getCanonicalName();
	private static Logger logger = Logger.getLogger(CLASS_NAME, "zero.kernel.messages");

	/**
	 * Flag to check if the running environment JDK is Java 1.5. True if java 1.5 is
	 * reported in "java.specification.version" property, false otherwise.
	 */
	private static boolean runningIn15 = false;

	/**
	 * collection of files which has been locked. This collection is used emulate the
	 * behavior of this lock in 1.5 when run in a Multi-threaded environment. The
	 * emulation is to prevent a second lock from being successful on a file which had been
	 * locked.
	 */
	private static HashSet<File> lockedFiles15 = null;
	static {
		// Only on 1.5 is the set created. Elsewhere it stays null and is never touched, since
		// every use is behind runningIn15.
		if (System.getProperty("java.specification.version").equals("1.5")) {
			runningIn15 = true;
			lockedFiles15 = new HashSet<File>();
		}
	}

	private File _lockFile = null;

	/**
	 * All times are in milliseconds. The constructor always overwrites waitMax.
	 */
	static final long minWaitTime = 100;
	static final long maxWaitTime = 5000;
	long waitMax = 60000;
	private RandomAccessFile rwFile;
	protected FileLock lock;
	/**
	 * Gives mutual exclusion between threads and is also the monitor that lock() waits on and
	 * unlock() notifies.
	 */
	final Object threadLock;

	/**
	 * Create a LockManager for the file provided.
	 * 
	 * @param file
	 *            - File object pointing to lock file. The file must exist when the lock
	 *            is acquired.
	 * @param threadLock
	 *            - any java object that can be used as the lock. <br>
	 *            Note- it is assumed that the threadLock is always acquired before file
	 *            locks. So use of this threadLock in separate code + file lock(not from
	 *            this class) code will always produce correct results.
	 * @param waitMax
	 *            - the maximum time to wait for the acquisition of the lock before
	 *            returning (milliseconds).
	 */
	public MPFileLock(File file, Object threadLock, long waitMax) {
		// The file is not touched here. It only has to exist when lock() runs.
		this.threadLock = threadLock;
		_lockFile = file;
		this.waitMax = waitMax;
		if (logger.isLoggable(Level.FINE)) {
			LogHelper.log(logger,
							Level.FINE,
							CLASS_NAME,
							"initLock", "Created " + this + " for " + file);
		}
	}

	/**
	 * Called before every attempt. Opening by path each time ties the lock to whatever file is at
	 * the path now, for example one recreated after another holder's unlock(true). It throws
	 * FileNotFoundException if the file is absent.
	 */
	protected void initLock() throws FileNotFoundException, IOException {
		if (!_lockFile.isFile()) {
			throw new FileNotFoundException("Lockfile " + _lockFile);
		}
		if (rwFile != null) {
			try {
				rwFile.close();
			} catch (IOException ioex) {
				if (logger.isLoggable(Level.FINE)) {
					LogHelper.log(logger,
									Level.FINE,
									CLASS_NAME,
									"initLock", "Exception while closing channel: " + _lockFile, ioex);
				}
			}
		}
		rwFile = new RandomAccessFile(_lockFile, "rw");
	}

	/**
	 * Acquire ownership of the lock, if not already held. If the lock is held, then return
	 * false.
	 * 
	 * @return true if the lock was acquired, false if it was already held
	 * @throws RuntimeException
	 *             - on timeout (see waitMax) or I/O failure. The sleep takes place on the
	 *             provided threadLock. The sleep time doubles from minWaitTime, limited by
	 *             the remaining time, and goes back to minWaitTime once it exceeds
	 *             maxWaitTime.
	 * @throws FileNotFoundException
	 */
	public boolean lock() throws FileNotFoundException {
		synchronized (threadLock) {
			// Held by this instance: return at once without waiting. A lock that was released or
			// whose channel was closed elsewhere is dropped and acquired again.
			if (lock != null && lock.isValid()) {
				return false;
			} else {
				lock = null;
			}

			try {
				long time = minWaitTime;
				long startTime = System.currentTimeMillis();

				int attempt = 0;
				while (true) {
					initLock();

					if (logger.isLoggable(Level.FINE)) {
						LogHelper.log(logger,
										Level.FINE,
										CLASS_NAME,
										"lock", "Acquiring File Lock for file: " + _lockFile + ", wait:" + time);
					}

					// Null when another process holds the lock or this JVM already holds an
					// overlapping one.
					lock = tryLock();

					if (lock != null) {
						if (logger.isLoggable(Level.FINE)) {
							LogHelper.log(logger,
											Level.FINE,
											CLASS_NAME,
											"lock", "Successfully Acquired File Lock for file: " + _lockFile + " " + this);
						}
						return true;
					}

					try {
						// wait releases the threadLock monitor, so unlock() can run, and its
						// notifyAll ends the wait early. An interrupt is only logged and the loop
						// continues.
						threadLock.wait(time);
					} catch (InterruptedException ex) {
						if (logger.isLoggable(Level.FINE)) {
							LogHelper.log(logger,
											Level.FINE,
											CLASS_NAME,
											"lock", "Received InterruptedException error", ex);
						}
					}

					// Calculate the wait time and again attempt to fetch lock
					long timeRemaining = waitMax - (System.currentTimeMillis() - startTime);

					// Check if the max wait time has expired
					if (timeRemaining <= 0) {
						throw new RuntimeException("Lock aquisition failed: " + _lockFile + " in " + waitMax + " ms. attempts: " + attempt);
					}

					// Example with waitMax 60000: waits of 100, 200, 400, 800, 1600, 3200, then
					// 6400 exceeds maxWaitTime and the cycle restarts at 100. Near the deadline
					// the wait shrinks to the remaining time.
					time = Math.min(time * 2, timeRemaining);

					if (time > maxWaitTime) {
						time = minWaitTime;
					}

					// Counts completed waits, reported in the timeout message.
					attempt += 1;

				}
			} catch (FileNotFoundException e) {
				// Passed through unchanged, so callers can tell a missing lock file from a timeout
				// or I/O failure.
				throw e;
			} catch (IOException ioex) {
				throw new RuntimeException("Lock aquisition failed: " + _lockFile, ioex);
			}
		}// sync on threadLock
	}

	/**
	 * Try acquiring FileLock
	 * 
	 */
	private FileLock tryLock() throws IOException {
		FileLock fl = null;
		try {
			
			if (!runningIn15) {
				// Never blocks. FileChannel.tryLock throws OverlappingFileLockException when this
				// JVM already holds an overlapping lock.
				fl = rwFile.getChannel().tryLock();
			} else {
				fl = emulate16Lock(rwFile.getChannel(), _lockFile);
			}
			
		} catch (OverlappingFileLockException e) {
			if (logger.isLoggable(Level.FINE)) {
				LogHelper.log(logger,
								Level.FINE,
								CLASS_NAME,
								"lock",
								"Lock already held: " + _lockFile, e);
			}
		}

		return fl;
	}

	/**
	 * Check if this lock is valid-is established and not yet released.
	 * 
	 * @return true if the lock is held and valid
	 */
	public boolean isValid() {
		return lock != null && lock.isValid();
	}

	/**
	 * Release the lock.
	 * 
	 * @param deletelock
	 *            true :the lock file will be deleted if this is possible. false : the lock
	 *            file will not be deleted
	 * @return true iff a lock existed and was successfully released, false if no lock was
	 *         held
	 */
	public boolean unlock(boolean deletelock) {
		// Returns true only when this instance held a lock. With no lock held, the file is not
		// deleted even if deletelock is true.
		boolean done = false;
		synchronized (threadLock) {
			if (lock != null) {

				// First attempt to delete the file while still holding the lock
				if (deletelock) {
					done = _lockFile.delete();
					if (logger.isLoggable(Level.FINE)) {
						LogHelper.log(logger,
										Level.FINE,
										CLASS_NAME,
										"unlock",
										"Deleted " + _lockFile + ", success=" + done);
					}
				}

				try {
					if (logger.isLoggable(Level.FINE)) {
						LogHelper.log(logger,
										Level.FINE,
										CLASS_NAME,
										"unlock", "Releasing File Lock for file: " + _lockFile);
					}

					if (!runningIn15) {
						lock.release();

						// Only this branch retries the delete after release. The 1.5 branch does
						// not retry.
						if (deletelock && done == false) {
							// the delete while holding the lock failed, retry after release
							_lockFile.delete();
						}
					} else {
						emulate16Release(lock, _lockFile);
					}

					if (logger.isLoggable(Level.FINE)) {
						LogHelper.log(logger,
										Level.FINE,
										CLASS_NAME,
										"unlock",
										"Released File Lock for file: " + _lockFile + " " + this);
					}
					return true;
				} catch (IOException ioex) {
					throw new RuntimeException("Unlock failed", ioex);
				} finally {
					// Runs even when release throws, so the next lock() starts fresh. notifyAll
					// wakes threads waiting in lock() on the same monitor. Closing the file also
					// closes its channel.
					RandomAccessFile f = this.rwFile;
					this.lock = null;
					this.rwFile = null;
					this.threadLock.notifyAll();
					try {
						f.close();
					} catch (Exception e) {
						if (logger.isLoggable(Level.FINE)) {
							LogHelper.log(logger,
											Level.FINE,
											CLASS_NAME,
											"unlock", "Error closing channel", e);
						}
					}
				}
			}
			if (logger.isLoggable(Level.FINE)) {
				LogHelper.log(logger,
								Level.FINE,
								CLASS_NAME,
								"unlock",
								this + " Not holding lock for file: " + _lockFile);
			}
			return false;
		}
	}

	/**
	 * Prevents a second lock on the same file within this JVM.
	 * 
	 * @param channel
	 * @param lockFile
	 * @return the acquired lock, or null if the file is already locked
	 */
	private FileLock emulate16Lock(FileChannel channel, File lockFile) throws IOException {
		FileLock result = null;
		// Entries are matched by File equality, which compares path names. Entries are added only
		// when tryLock succeeds, and removed in emulate16Release.
		if (!lockedFiles15.contains(lockFile)) {
			result = channel.tryLock();
			if (result != null) {
				lockedFiles15.add(lockFile);
			}
		}
		return result;
	}

	/**
	 * Releases a lock acquired through emulate16Lock.
	 * 
	 * @param lock
	 * @param lockFile
	 */
	private void emulate16Release(FileLock lock, File lockFile) throws IOException {
		lock.release();
		lockedFiles15.remove(lockFile);
	}

}
