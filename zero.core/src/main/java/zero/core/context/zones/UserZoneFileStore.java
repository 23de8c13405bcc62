/*
 * Stores session values as files, one directory per session id under the zone store, plus one lock
 * file per session in the zsessionid subdirectory. The lock file's modification time acts as the
 * session's creation time and the directory's as its last access, and validateSession compares
 * both with the timeouts. Each load, store, list, clear and delete checks the session, caching the
 * outcome in accessed so the disk check runs once until clearThreadData. lock and unlock hold the
 * MPFileLock across a span of keys. invalidateSession renames and backdates a session, and
 * removeExpiredSessions sweeps lock files to delete invalidated and idle sessions.
 */
package zero.core.context.zones;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.cli.tasks.utils.ToolsUtils;
import zero.core.logging.LogHelper;
import zero.core.utils.FileUtils;
import zero.core.utils.MPFileLock;

public class UserZoneFileStore extends GCFileStore implements SessionGCpersistence
{
    public static final String CLASS_NAME = UserZoneFileStore.class.getCanonicalName();

    private static Logger logger = Logger.getLogger(CLASS_NAME, "zero.kernel.messages");

    /**
     * Backdated modification time given to invalidated or removed sessions; removeExpiredSessions
     * treats a session as explicitly invalidated when either reported time equals it exactly.
     */
    protected static final int INVALID_TIME = 86400000;

    protected static final String INVALID_MARKER = "INV_";

    /**
     * Markers kept in accessed per session id; validateSessionInReq compares them by reference,
     * which works because it only ever stores these constants.
     */
    protected static final String INVALID_SESSION = "INVALID_SESSION";

    protected static final String VALID_SESSION = "VALID_SESSION";

    public static final String KEY_SESSIONLOCK = "SESSIONLOCK";

    /**
     * Key in accessed holding the id whose data directory time was last touched, so repeated
     * accesses to one session write the timestamp once.
     */
    public static final String KEY_ACCESSED = "ACCESSED";

    protected File metaDir;

    /**
     * Sixteen monitors shared by all sessions; getLockObject picks one by hash, so unrelated
     * sessions may share a monitor.
     */
    protected Object[] sessionLockObject = new Object[16];

    protected ThreadData<String> accessed;

    /**
     * Timeouts are in milliseconds of elapsed time; with the zero defaults, any session older than
     * 1 ms counts as both idled and timed out, so setTimeOuts has to run before validation.
     */
    protected long idleTimeout = 0L;

    protected long invalidationTimeout = 0L;

    public UserZoneFileStore(PersistentZoneHandler userZoneHandler, GCSerializer serializer)
    {
        super(userZoneHandler, serializer);

        accessed = new ThreadData<String>("accessed" + zonePrefix);

        metaDir = new File(zoneStore, "zsessionid");

        // The mkdir result is ignored because the directory may already exist; the check below is
        // what decides.
        metaDir.mkdir();

        if ( !metaDir.isDirectory() || !metaDir.exists())
            throw new RuntimeException(metaDir + " not a directory or could not be created");

        for (int i=0; i<sessionLockObject.length; i++) sessionLockObject[i] = new Object();
    }

    public void setTimeOuts(long idleTimeout, long invalidationTimeout)
    {
        this.idleTimeout = idleTimeout;

        this.invalidationTimeout = invalidationTimeout;
    }

    private Object getLockObject(String sessionId)
    {
        // Masking with 0x0F keeps the index in 0..15 even for negative hash codes; a hash of 37
        // gives 37 & 15 = 5.
        return sessionLockObject[sessionId.hashCode() & 0x0F];
    }

    @Override
    public boolean lock(String sessionId, final String key) throws InvalidSessionException
    {
        // The file lock is taken before validating; if the lock file is missing, the cached lock
        // is dropped and the session is reported as not found.
        final MPFileLock lock = getSessionLock(sessionId, true);

        try
        {
            lock.lock();
        }
        catch (FileNotFoundException e)
        {
            if (logger.isLoggable(Level.FINE))
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "load", "Could not lock " + sessionId, e);

            lockTable.remove(KEY_SESSIONLOCK);

            throw new InvalidSessionException(e, sessionId);
        }

        try
        {
            validateSessionInReq(sessionId);
        }
        catch (InvalidSessionException ise)
        {
            // Validation failed after the lock was taken, so the lock is released and uncached
            // before rethrowing, leaving no lock held for an invalid session.
            lockTable.remove(KEY_SESSIONLOCK);

            lock.unlock(false);

            throw ise;
        }

        // Records the key so that unlock can tell when the last key of this span goes.
        addKey(key);

        return true;
    }

    @Override
    public boolean unlock(String sessionId, String key) throws IllegalStateException
    {
        // A null result from removeKey makes this return false; true releases the file lock and
        // returns its outcome; false keeps the lock held and returns true.
        Boolean empty = removeKey(key);

        if (empty != null)
        {
            if (empty)
            {
                MPFileLock lock = getSessionLock(sessionId, true);

                return lock.unlock(false);
            }

            return true;
        }

        return false;
    }

    @Override
    public Object load(String sessionId, String key) throws InvalidSessionException
    {
        boolean newLock = false;

        final MPFileLock lock = getSessionLock(sessionId, true);

        try
        {
            try
            {
                // The finally block releases the lock only when lock() returned true here, so a
                // lock for which it returns false stays held.
                newLock = lock.lock();
            }
            catch (FileNotFoundException e)
            {
                if (logger.isLoggable(Level.FINE))
                    LogHelper.log(logger, Level.FINE, CLASS_NAME, "load", "SESSIONLOCK does not exist " + sessionId);

                lockTable.remove(KEY_SESSIONLOCK);

                throw new InvalidSessionException(e, sessionId);
            }

            validateSessionInReq(sessionId);

            // Values live at sessionId/key relative to the store and are read only after the
            // session validated.
            return read(sessionId + '/' + key);
        }
        finally
        {
            if (newLock && lock.isValid())
                lock.unlock(false);
        }
    }

    @Override
    public boolean store(String sessionId, String key, Object value, Object oldValue) throws IllegalStateException, InvalidSessionException
    {
        boolean newLock = false;

        final MPFileLock lock = getSessionLock(sessionId, true);

        try
        {
            try
            {
                newLock = lock.lock();
            }
            catch (FileNotFoundException e)
            {
                if (logger.isLoggable(Level.FINE))
                    LogHelper.log(logger, Level.FINE, CLASS_NAME, "store", "SESSIONLOCK does not exist. " + sessionId);

                lockTable.remove(KEY_SESSIONLOCK);

                throw new InvalidSessionException(e, sessionId);
            }

            validateSessionInReq(sessionId);

            write(sessionId + '/' + key, value);
        }
        finally
        {
            if (newLock && lock.isValid())
                lock.unlock(false);
        }

        return true;
    }

    @Override
    public List<String> list(String sessionId, String path)
    {
        File listRoot = getSessionDataDir(sessionId);

        // A null, empty or "/" path lists the session directory itself; any other path lists the
        // directory beneath it.
        if ((path != null) && !path.equals("") && !path.equals("/"))
            listRoot = new File(listRoot, path);

        validateSessionInReq(sessionId);

        return list(listRoot, path);
    }

    @Override
    public void clear(String sessionId, String root)
    {
        File delDir = new File(getSessionDataDir(sessionId), root);

        MPFileLock lock = getSessionLock(sessionId, true);

        // Clearing runs before validation, and an invalid session is only logged, so clear and
        // delete act on the files either way.
        clear(delDir, lock);

        try
        {
            validateSessionInReq(sessionId);
        }
        catch (InvalidSessionException e)
        {
            if (logger.isLoggable(Level.FINE))
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "clear", "SESSIONLOCK does not exist. " + sessionId);
        }
    }

    @Override
    public boolean delete(String sessionId, String key)
    {
        File f = new File(getSessionDataDir(sessionId), key + fileSuffix);

        MPFileLock lock = getSessionLock(sessionId, true);

        boolean retVal = delete(f, lock);

        try
        {
            validateSessionInReq(sessionId);
        }
        catch (InvalidSessionException e)
        {
            if (logger.isLoggable(Level.FINE))
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "delete", "SESSIONLOCK does not exist. " + sessionId);
        }

        return retVal;
    }

    public void validateSession(String sessionId) throws InvalidSessionException
    {
        // ctime is the lock file's time, set by newSession, and atime is the data directory's, set
        // by updateAccessTime.
        long ctime = getSessionLockFile(sessionId).lastModified();
        long atime = getSessionDataDir(sessionId).lastModified();
        long now = System.currentTimeMillis();

        // With idleTimeout 1800000 and atime 2000000 ms ago, 1800000 < 2000000 makes idled true.
        boolean idled = (idleTimeout < now - atime);
        boolean timedout = (invalidationTimeout < now - ctime);

        if (logger.isLoggable(Level.FINEST))
            LogHelper.log(logger, Level.FINE, CLASS_NAME, "validateSession", sessionId
                    + " invalid=" + (idled || timedout) + " idled=" + idled + ", timedout=" + timedout
                    + ", now=" + new Date(now) + ", ctime=" + new Date(ctime) + ", atime=" + new Date(atime));

        if (idled || timedout)
        {
            // Drops the cached lock so that the next getSessionLock builds a fresh one.
            lockTable.remove(KEY_SESSIONLOCK);

            throw new InvalidSessionException(sessionId, ctime, atime, idled, timedout);
        }
    }

    public void validateSessionInReq(String sessionId) throws InvalidSessionException
    {
        String ac = accessed.get(sessionId);

        // INVALID_SESSION is stored before validating, so if validateSession throws, the entry
        // stays invalid and the next call checks the files again; after success, VALID_SESSION
        // skips the disk check until accessed is cleared.
        if ((ac == null) || (ac == INVALID_SESSION))
        {
            accessed.put(sessionId, INVALID_SESSION);

            validateSession(sessionId);

            accessed.put(sessionId, VALID_SESSION);

            updateAccessTime(sessionId);
        }
        else
        {
            if (logger.isLoggable(Level.FINEST))
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "validateSessionInReq", sessionId + " is validated (cached)");
        }
    }

    @Override
    public void invalidateSession(String sessionId)
    {
        File lockFile = getSessionLockFile(sessionId);

        if (lockFile.exists())
        {
            File invLockFile = new File(lockFile.getParentFile(), INVALID_MARKER + lockFile.getName());

            // After the rename, the original id no longer resolves, and later checks report it as
            // not found. The INV_ file still matches the sweep filter, and its INVALID_TIME mtime
            // gets it deleted there.
            lockFile.renameTo(invLockFile);

            if (logger.isLoggable(Level.FINE))
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "invalidateSession", lockFile + " --> " + invLockFile);

            invLockFile.setLastModified(INVALID_TIME);
        }

        // The data directory is renamed the same way, so the sweep's removeSession on the INV_ id
        // deletes it too.
        File sessionDirFile = getSessionDataDir(sessionId);

        if (sessionDirFile.exists())
        {
            File invSessionDirFile = new File(sessionDirFile.getParentFile(), INVALID_MARKER + sessionDirFile.getName());

            sessionDirFile.renameTo(invSessionDirFile);

            if (logger.isLoggable(Level.FINE))
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "invalidateSession", sessionDirFile + " --> " + invSessionDirFile);

            invSessionDirFile.setLastModified(INVALID_TIME);
        }
    }

    /**
     * With validate true, the session is kept only if it passes validation under the lock; an
     * invalid session, or validate false, loses its data directory and has its lock file backdated
     * and deleted, and the cached lock is dropped in every case.
     */
    protected void removeSession(String sessionId, boolean validate)
    {
        try
        {
            MPFileLock sessionlock = getSessionLock(sessionId, true);

            boolean keep = false;

            try
            {
                sessionlock.lock();

                if (validate)
                {
                    validateSession(sessionId);

                    keep = true;
                }
                else
                    FileUtils.deleteDir(getSessionDataDir(sessionId));
            }
            catch (InvalidSessionException e1)
            {
                FileUtils.deleteDir(getSessionDataDir(sessionId));
            }
            finally
            {
                if (sessionlock.isValid())
                    sessionlock.unlock(true);

                // This also runs when lock() threw FileNotFoundException, because that exception
                // reaches the outer catch only after this finally.
                if (!keep)
                {
                    File lockFile = getSessionLockFile(sessionId);

                    lockFile.setLastModified(INVALID_TIME);

                    lockFile.delete();
                }

                lockTable.remove(KEY_SESSIONLOCK);
            }
        }
        catch (FileNotFoundException e)
        {
            if (logger.isLoggable(Level.FINE))
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "invalidateSession", "SESSIONLOCK does not exist " + sessionId);
        }
    }

    @Override
    public void newSession(String sessionId)
    {
        if ((sessionId == null) || sessionId.equals(""))
            throw new IllegalStateException("Cannot set sessionId = '" + sessionId + "'");

        try
        {
            long now = System.currentTimeMillis();

            boolean newFile = false;

            File lockFile = getSessionLockFile(sessionId);

            // An existing lock file is touched instead, so reusing an id restarts its invalidation
            // clock.
            newFile = lockFile.createNewFile();

            if (!newFile)
                lockFile.setLastModified(now);

            File sessionDataDir = getSessionDataDir(sessionId);

            boolean newDir = sessionDataDir.mkdir();

            newFile = newDir && newFile;

            if (logger.isLoggable(Level.FINE))
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "newSession", "SESSIONLOCK created: " + sessionId + " new=" + newFile);

            // Drops any lock cached for a previous session, so later calls lock this session's
            // file.
            lockTable.remove(KEY_SESSIONLOCK);

            if ( !sessionDataDir.exists())
                throw new RuntimeException("Unable to create " + sessionDataDir);
        }
        catch (IOException e)
        {
            if (logger.isLoggable(Level.FINE))
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "newSession", "SESSIONLOCK not created: " + sessionId, e);

            throw new RuntimeException("Unable to create session: " + sessionId, e);
        }
    }

    public void updateAccessTime(String sessionId)
    {
        // Only the last id touched is remembered, so alternating between two ids touches the
        // directory each time, while repeated calls for one id touch it once.
        String ac = accessed.get(KEY_ACCESSED);

        if ((ac == null) || !ac.equals(sessionId))
        {
            File sessionDataDir = new File(zoneStore, sessionId);

            long now = System.currentTimeMillis();

            sessionDataDir.setLastModified(now);

            accessed.put(KEY_ACCESSED, sessionId);
        }
    }

    private File getSessionLockFile(String sessionId)
    {
        // Lock files are named id plus fileSuffix plus ".lck" inside metaDir;
        // removeExpiredSessions relies on this shape to recover the id.
        return new File(metaDir, sessionId + fileSuffix + ".lck");
    }

    private File getSessionDataDir(String sessionId)
    {
        return new File(zoneStore, sessionId);
    }

    protected MPFileLock getSessionLock(String sessionId, boolean create)
    {
        // lockTable holds one lock under KEY_SESSIONLOCK whatever the id, so a lock cached for one
        // session is returned for any id until some path removes the entry.
        MPFileLock lock = (MPFileLock) lockTable.get(KEY_SESSIONLOCK);

        if ((lock == null) && create)
        {
            lock = new MPFileLock(getSessionLockFile(sessionId), getLockObject(sessionId), waitMax);

            // keep the new lock for reuse by later calls
            lockTable.put(KEY_SESSIONLOCK, lock);

            if (logger.isLoggable(Level.FINE))
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "getSessionLock", "SESSIONLOCK created " + lock + " for " + sessionId);
        }
        else
        {
            if (logger.isLoggable(Level.FINE))
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "getSessionLock", "SESSIONLOCK fetched " + lock + " for " + sessionId);
        }

        return lock;
    }

    @Override
    public void clearThreadData()
    {
        MPFileLock lock = (MPFileLock) lockTable.get(KEY_SESSIONLOCK);

        // A lock still valid here was not released by its holder, so it is unlocked before
        // accessed is cleared and the superclass resets its thread data.
        if ((lock != null) && lock.isValid())
        {
            if (logger.isLoggable(Level.FINE))
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "clearThreadData", lock + " " + KEY_SESSIONLOCK + " Lock was left over");

            lock.unlock(false);
        }

        accessed.clear();

        super.clearThreadData();
    }

    @Override
    public int removeExpiredSessions(int howMuch)
    {
        // The data and meta subdirectories of the store are deleted on every sweep, before any
        // listing.
        cleanupOldStores();

        int actual = 0;

        // Matches every lock file, including INV_-prefixed ones left by invalidateSession.
        String[] sessions = metaDir.list(new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String name)
            {
                return name.endsWith(fileSuffix + ".lck");
            }
        });

        if (sessions != null)
        {
            for (String session : sessions)
            {
                if (logger.isLoggable(Level.FINE))
                    LogHelper.log(logger, Level.FINE, CLASS_NAME, "removeExpiredSessions", "Inspecting " + session);

                // Strips the suffix and ".lck", so "abc.json.lck" becomes "abc".
                session = session.substring(0, session.length() - fileSuffix.length() - 4);

                try
                {
                    validateSession(session);
                }
                catch (InvalidSessionException e)
                {
                    // Explicitly invalidated entries are removed without rechecking, while idled
                    // ones go through removeSession with validation, which keeps them if they
                    // became valid under the lock.
                    if ((e.atime == INVALID_TIME) || (e.ctime == INVALID_TIME))
                    {
                        if (logger.isLoggable(Level.FINE))
                            LogHelper.log(logger, Level.FINE, CLASS_NAME, "removeExpiredSessions", session + " was explicitly invalidated");

                        removeSession(session, false);

                        // actual counts removal attempts, so an idled session that the locked
                        // recheck keeps still counts toward howMuch.
                        actual++;
                    }
                    else if (e.idled)
                    {
                        removeSession(session, true);

                        actual++;
                    }
                    // otherwise the session is left in place
                }

                // The loop stops once howMuch sessions have been handled, and the rest wait for a
                // later sweep.
                if (actual == howMuch)
                    break;
            }
        }

        if (logger.isLoggable(Level.FINE))
            LogHelper.log(logger, Level.FINE, CLASS_NAME, "removeExpiredSessions", "Attempted to remove " + howMuch + ", actual=" + actual);

        return actual;
    }

    private void cleanupOldStores()
    {
        ToolsUtils.deleteDir(new File(zoneStore, "data"));
        ToolsUtils.deleteDir(new File(zoneStore, "meta"));
    }
}
