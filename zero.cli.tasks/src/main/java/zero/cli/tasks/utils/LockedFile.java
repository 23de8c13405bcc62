/*
 * Wraps one file in a non-blocking exclusive lock, taken through a read-write channel. The lock
 * and the channel are kept in fields so that a later unlock or delete can release them. lock
 * returns true at once while a lock is already held, and it treats a directory as locked. It
 * reports failure as false rather than throwing. delete unlocks first and deletes the file only if
 * that succeeds.
 */
package zero.cli.tasks.utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.cli.tasks.Messages;
import zero.core.logging.LogHelper;

public class LockedFile
{
	private static final String CLASS_NAME = LockedFile.class.getCanonicalName();
	private static final Logger log = Logger.getLogger(CLASS_NAME);
	
	/**
	 * Non-null while this object holds the lock; lock returns true straight away and unlock
	 * releases only when it is set.
	 */
	private FileLock _lock;
	private FileChannel _channel;
	private File file;

	public LockedFile(File file) {
		super();
		this.file = file;
		this._lock = null;
	}

	/**
	 * Tries to obtain an exclusive lock on this file without waiting.
	 * Directories are treated as locked.
	 * @return true if lock obtained, false otherwise
	 */
	public boolean lock()
	{
		boolean locked = false;
		if (_lock != null) {
			locked = true;
		} else {
			try {
				if (file.isFile()) {
					_channel = (new RandomAccessFile(file, "rw")).getChannel();

					try {
						// tryLock returns null if another process holds the lock and throws
						// OverlappingFileLockException if this JVM already does; both leave _lock
						// null, so the finally block closes and drops the channel.
						_lock = _channel.tryLock();
					} catch (OverlappingFileLockException e) {
						// File is already locked in this thread or virtual machine
					} finally {
						if (_lock == null) {
							try {
								_channel.close();
							} catch (IOException ex1) {
							}
							_channel = null;
						}
					}

					if (!file.delete()) {
						if (log.isLoggable(Level.FINE)) {
							LogHelper.log(log, Level.FINE, CLASS_NAME, "lock",
									Messages.getString("Zero.deleteFailed", ToolsUtils.getPath(file)));
						}
					}
				} else if (file.isDirectory()) {
					if (log.isLoggable(Level.FINE)) {
						LogHelper.log(log, Level.FINE, CLASS_NAME, "lock", 
									  "file {0} is a directory, do not lock", ToolsUtils.getPath(file));
					}
					// A directory counts as locked although no lock is taken, so a later unlock
					// sees a null _lock and returns true.
					locked = true;
				}
				
				if (_lock != null) {
					if (log.isLoggable(Level.FINE)) {
						LogHelper.log(log, Level.FINE, CLASS_NAME, "lock", 
									  "Lock obtained on file {0}", ToolsUtils.getPath(file));
					}
					locked = true;
				}
			} catch (IOException ex) {
			}
		}

		if (!locked) {
			if (log.isLoggable(Level.FINE)) {
				LogHelper.log(log, Level.FINE, CLASS_NAME, "lock", 
							  "Could not obtain lock on file {0}", ToolsUtils.getPath(file));
			}
		}
		return locked;
	}

	public boolean unlock()
	{
		boolean result = false;
		if (_lock != null) {
			try {
				// If release throws, _lock stays set and false is returned, but the finally block
				// still closes the channel.
				_lock.release();
				_lock = null;
				result = true;
			} catch (IOException ex) {
				ex.printStackTrace();
			} finally {
				if (_channel != null) {
					try {
						_channel.close();
					} catch (IOException ex1) {
					}
				}
			}
		} else {
			result = true;
		}
		return result;
	}
	
	public boolean delete()
	{
		boolean result = false;
		// A file that was never locked counts as unlocked, so it is deleted directly.
		if(unlock()) {
			result |= file.delete();
		}
		return result;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

}
