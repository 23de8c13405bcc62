package zero.core.context.zones;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.Context;
import zero.core.context.GlobalContext;
import zero.core.context.zones.support.Util;
import zero.core.logging.LogHelper;
import zero.core.utils.MPFileLock;

/**
 * A basic file based {@link GCPersistence} store. Each key is kept in its own file
 * below the zone directory, and store operations are serialized by a lock on a
 * store lock file.
 * 
 */
public class GCFileStore implements GCPersistence  {

  public final static String CLASS_NAME = GCFileStore.class
      .getCanonicalName();
  private static Logger logger = Logger.getLogger(CLASS_NAME,
      "zero.kernel.messages");

  protected GCSerializer        serializer;     // Serializer to convert Internal Java Objects into disk files.

  protected File                storeLockFile;  // Global sync.
  
  /**
   * "#.lck" does not end in a key suffix such as ".json", so list skips it.
   */
  public final static String    storeLockFileName = "#.lck";

  protected File                vFile;          // store.v
  
  public final static String    vFileName = "store.v";
  
  protected File                zoneStore;
  protected String              fileSuffix      = ".json"; 

  protected String              zonePrefix      = ""; // Zone name prefixed to listed keys

  protected final Object        storeLockObject = new Object();

  protected ThreadData<Object>  lockTable;
  protected long                waitMax;

  protected int versionMajor = 1;
  protected int versionMinor = 1;
  
  
  protected String oldVerSuffix = null;
  protected String oldLckSuffix = null;

  
  /**
   * Create an instance to write Value Objects into disk file as Key.
   * 
   * @param zoneHandler {@link zero.core.context.zones.PersistentZoneHandler}
   * @param serializer {@link GCSerializer}
   */
  public GCFileStore(PersistentZoneHandler zoneHandler, GCSerializer serializer) {
    this.serializer = serializer;
    zonePrefix = zoneHandler.getName();
    zoneStore = Util.getZoneDir(zonePrefix, this.getClass().getCanonicalName());
    
    // Directories are made first; the version and lock files below need them.
    zoneStore.mkdirs();
    fileSuffix = '.' + serializer.getType();
    // Files left by the older layout end in, for example, ".json.v" and ".json.lck"; migrate
    // deletes them.
    oldVerSuffix = fileSuffix + ".v";
    oldLckSuffix = fileSuffix + ".lck";
    lockTable = new ThreadData<Object>("locks" + zonePrefix);
    
    storeLockFile = new File(zoneStore, storeLockFileName);
    vFile = new File(zoneStore, vFileName);
   
    // A store lock file without a version file indicates an older store layout
    if(storeLockFile.exists() && !vFile.exists()) {
      if (logger.isLoggable(Level.FINE)) 
        LogHelper.log(logger, Level.FINE, CLASS_NAME, "<init>", storeLockFile + " exists but " + vFile + " does not. Migration?");
      
      // migrate from lock style
      migrate();
    }
    
    // The version file is rewritten on every construction; a write failure is only logged.
    Properties props = new Properties();
    props.setProperty("major", Integer.toString(versionMajor));
    props.setProperty("minor", Integer.toString(versionMinor));
    
    FileOutputStream fw = null;
    try {
      fw = new FileOutputStream(vFile);
      props.store(fw, zonePrefix + " " + this.getClass().getCanonicalName());
      
    } catch (IOException e) {
      if (logger.isLoggable(Level.FINE)) 
        LogHelper.log(logger, Level.FINE, CLASS_NAME, "<init>", vFile + " could not be Created.", e);
    } finally {
      closeOS(fw);
    } 
    
    // /config/maxLockWait must hold a Long number of seconds; 30 becomes a 30000 ms wait.
    waitMax = ((Long) GlobalContext.zget("/config/maxLockWait")) * 1000;
    
    try {
      // Does nothing if the lock file already exists; failure to create it aborts construction.
      storeLockFile.createNewFile(); 
    } catch (IOException e) {
      throw new RuntimeException("unable to create " + storeLockFile, e);
    }
  }

  protected void migrate() {
    if (logger.isLoggable(Level.FINE)) 
      LogHelper.log(logger, Level.FINE, CLASS_NAME, "migrate", "Cleanup " + zoneStore + " of " + oldVerSuffix + " and " + oldLckSuffix + " files" );
    
    delRecursive(zoneStore, new FileFilter() {
      public boolean accept(File f) {
        return f.getName().endsWith(oldLckSuffix) || f.getName().endsWith(oldVerSuffix);
      }
      
    });
  }

  /**
   * True when every plain file directly in dir matched the filter; a non-directory or unreadable
   * dir counts as empty. A subdirectory that keeps files does not clear the flag.
   */
  protected boolean delRecursive(File dir, final FileFilter filter) {
    boolean empty = true;
    File[] files = dir.listFiles();
    if(files == null)
      return true; // nothing to delete
    for(File f : files) {
      if(f.isDirectory()) {
        if(delRecursive(f, filter))
          f.delete();
        // else ignore
      }
      else {
        if(filter.accept(f))
          f.delete();
        else
          empty = false;
      }
    }
    return empty;
  }

  /**
   * Operation implementation to attempt to lock the given key.
   * 
   * @param key String key of data object
   * @param duration lock duration (not used by this store)
   * @return returns the {@link Boolean} for success or failure
   */
  public boolean lock(String key, long duration) {
    // The store lock stays held after this returns and is released only when unlock removes the
    // last key recorded in this lockTable.
    MPFileLock lock = getStoreLock(true);
    try {
      lock.lock();
      addKey(key);
    } catch (FileNotFoundException e) {
      if (logger.isLoggable(Level.FINE)) 
        LogHelper.log(logger, Level.FINE, CLASS_NAME, "load", "Could not lock " + key, e);
      
      // Drops the cached lock so the next call builds a new one.
      lockTable.remove(KEY_STORELOCK);
      throw new RuntimeException(e);
    }
    return true;
  }
  
  protected boolean addKey(String key) {
    Set<String> keys = (Set<String>)lockTable.get(KEY_KEYS);
    if(keys == null) {
      keys = new HashSet<String>(3);
      lockTable.put(KEY_KEYS, keys);
    }
    // Locking the same key twice records it once, so a single unlock removes it.
    return keys.add(key);
  }
  
  public boolean unlock(String key) throws IllegalStateException{
    
    // Null means the key was not recorded: report false and leave the store lock alone.
    Boolean empty = removeKey(key);
    if(empty != null) {
      if(empty)
        return getStoreLock(true).unlock(false);
      return true;
    }
    else
      return false;
  }

  protected Boolean removeKey(String key) {
    Set<String> keys = (Set<String>)lockTable.get(KEY_KEYS);
    if(keys.remove(key))
      return keys.isEmpty();
    return null;
  }
  
  public void clear(String root) {
    File delDir = zoneStore;
    // Null, "" or "/" clear the whole zone; any other root is taken relative to the zone
    // directory.
    if(root != null && !root.equals("") && !root.equals("/"))
      delDir = new File(zoneStore, root);
    MPFileLock lock = getStoreLock(true);
    clear(delDir, lock);
  }
  
  protected void clear(File delDir, MPFileLock lock) {
    boolean newLock = false;
    try {
      try {
        newLock = lock.lock();
      } catch (FileNotFoundException e) {
        if (logger.isLoggable(Level.FINE)) {
          LogHelper.log(logger, Level.FINE, CLASS_NAME, "clear", "Could not lock " + delDir, e);  
        }
        throw new RuntimeException("Error while locking session: " + delDir, e);
      }

      if (delRecursive(delDir, new FileFilter() {
        public boolean accept(File f) {
          // The version and store lock files survive a clear, so clearing the whole zone leaves
          // the zone directory in place.
          return !(f.equals(vFile) || f.equals(storeLockFile));
        }

      })) {
        delDir.delete();
      }
    } finally {
      // Unlock only if this call's lock() returned true, so a lock taken earlier, as by lock(key),
      // is not released here.
      if (newLock && lock.isValid())
        lock.unlock(false);
    }
  }

  public void clearThreadData() {
    // Passing false looks up the cached lock without creating one.
    MPFileLock lock = getStoreLock(false);
    if(lock != null && lock.isValid()) {
      if(logger.isLoggable(Level.FINE)) {
        LogHelper.log(logger, Level.FINE, CLASS_NAME, "clearThreadData", lock + " Lock was left over");
      }
      lock.unlock(false);
    }
    // Also forgets every key recorded by lock(key).
    lockTable.clear();
  }

  /**
   * delete operation request implementation.
   * 
   * @param key String key of data object that needs to be deleted.
   * @return returns the {@link Boolean} for success or failure
   */
  public boolean delete(String key) {
    // Key "a/b" with suffix ".json" maps to a/b.json below the zone directory; a missing file
    // returns false without locking.
    File f = new File(zoneStore, key + fileSuffix);
    if(!f.exists())
      return false;

    MPFileLock lock = getStoreLock(true);
    return delete(f, lock);
  }

  protected boolean delete(File f, MPFileLock lock) {
    boolean newLock = false;
    boolean deleted = false;
    try {
      try {
        newLock = lock.lock();
      } catch (FileNotFoundException e) {
        if (logger.isLoggable(Level.FINE)) 
          LogHelper.log(logger, Level.FINE, CLASS_NAME, "delete", "Could not lock " + f, e);

        throw new RuntimeException(e);
      }
      
      File d = f.getParentFile();

      deleted = f.delete();
      
      boolean isDone = false;
      // Removes parent directories emptied by the delete, innermost first, stopping at the zone
      // directory or the first delete that fails. Example: deleting a/b/c.json tries a/b, then a.
      for(; !isDone && !d.equals(zoneStore); d = d.getParentFile()) {
        isDone = !d.delete();
      }
    } finally {
      if(newLock && lock.isValid())
        lock.unlock(false);
    }
    return deleted;
  }

  /**
   * list operation implementation for the given <code>uri</code> of interest. 
   * 
   * @param path String uri of interest.
   * @return returns the {@link List} of all keys (uri's) under the given filter.
   */
  public List<String> list(String path) {
    File listRoot = new File(zoneStore, path);
    return list(listRoot, path);
  }

  protected List<String> list(File listRoot, String path) {
    
    List<String> keys = new ArrayList<String>();
    
    // The key file named by path itself: path "a" checks a.json beside directory a, then listd
    // adds the keys under a.
    File current = new File(listRoot.getParentFile(), listRoot.getName() + fileSuffix);
    if(current.exists()) 
      keys.add(zonePrefix + '/' + path);

    listd(listRoot, path, keys);
    return keys;
  }

  protected void listd(File d, String path, List<String> list) {
    File[] files = d.listFiles();
    if(files == null)
      return; // d is not a directory. Nothing to do.
    
    // Example: zonePrefix "app", path "x" and file y.json give "app/x/y"; at the root, path ""
    // gives "app/y".
    String prefix = "".equals(path) ? "" : path + '/';
    for(File f : files) {
      if(f.isDirectory())
        listd(f, prefix + f.getName(), list);  
      else if(f.getName().endsWith(fileSuffix)) {
        int end = f.getName().length() - fileSuffix.length();
        list.add(zonePrefix + '/' + prefix + f.getName().substring(0, end));
      }
    }
  }

  /**
   * Load operation implementation.
   * 
   * @param key String key of data object to be loaded. 
   * @return returns the {@link Object} of the de-serialized data.
   */
  public Object load(String key) {
    boolean newLock = false;
    MPFileLock lock = getStoreLock(true);
    try {
      try {
        newLock = lock.lock();
      } catch (FileNotFoundException e) {
        if (logger.isLoggable(Level.FINE)) {
          LogHelper.log(logger, Level.FINE, CLASS_NAME, "load",
              "Could not lock " + key, e);
        }
        throw new RuntimeException(e);
      }

      // Missing keys come back as Context.NO_VALUE, not null.
      return read(key);
    } finally {
      if (newLock && lock.isValid())
        lock.unlock(false);
    }
  }

  /**
   * store operation implementation.
   * 
   * @param key String key of data object to be stored.
   * @param value {@link Object} value to be stored in the store.
   * @param oldValue {@link Object} Old and original value store for the given key.
   * @return returns {@link Boolean} for success or failure of the operation. 
   * @throws RuntimeException If the store could not be locked or written.
   */
  public boolean store(String key, Object value, Object oldValue)
      throws IllegalStateException {
    boolean newLock = false;
    MPFileLock lock = getStoreLock(true);
    try {
      try {
        newLock = lock.lock();
      } catch (FileNotFoundException e) {
        if (logger.isLoggable(Level.FINE)) {
          LogHelper.log(logger, Level.FINE, CLASS_NAME, "store",
              "Could not lock " + key, e);
        }
        throw new RuntimeException(e);
      }
      
      write(key, value);
    } finally {
      if (newLock && lock.isValid())
        lock.unlock(false);
    }
    return true;
  }

  protected Object read(String key) {
    byte[] value = null;
    File f = getKeyFile(key);
    if(f.exists()) {
      FileInputStream fis = null;
      try {
        fis = new FileInputStream(f);
        value = new byte[(int)f.length()];
        fis.read(value);
        return serializer.deserialize(value);
      } catch (FileNotFoundException e) {
        // The file vanished after the exists check; this falls through to NO_VALUE.
        if (logger.isLoggable(Level.FINE))
          LogHelper.log(logger, Level.FINE,  CLASS_NAME, "read", "Could not find key = " + key, e); 
          
      } catch (IOException e) {
        if (logger.isLoggable(Level.FINE))
          LogHelper.log(logger, Level.FINE,  CLASS_NAME, "read", "Could not read value for " + key, e);
        throw new RuntimeException("Unable to read from "+ f, e);
      } finally {
        closeIS(fis);
      }
    }
    else if (logger.isLoggable(Level.FINE)) {
      LogHelper.log(logger, Level.FINE,  CLASS_NAME, "read", key + " not found");
    }
    return Context.NO_VALUE;
  }

  protected void write(String key, Object value) {
    File f = getKeyFile(key);
    FileOutputStream fos = null;
    try {
      
      // Nested keys such as "a/b" need their parent directories.
      if(!f.getParentFile().exists())
        f.getParentFile().mkdirs();
      
      // Serializing before opening the stream keeps the old file intact if serialization fails,
      // since FileOutputStream truncates on open.
      byte[] bValue = serializer.serialize(value);
      
      fos = new FileOutputStream(f);
      fos.write(bValue);
      
    } catch (IOException e) {
      if (logger.isLoggable(Level.FINE)) 
        LogHelper.log(logger, Level.FINE, CLASS_NAME, "write", "Could not write value for " + key, e);
      
      throw new RuntimeException("Unable to write to "+ f, e);
    } finally {
      closeOS(fos);
    }
  }

  final static String KEY_STORELOCK = "STORELOCK";
  final static String KEY_KEYS = "KEYS";
  
  protected MPFileLock getStoreLock(boolean create) {
    MPFileLock lock = (MPFileLock) lockTable.get(KEY_STORELOCK);
    
    if(lock == null && create) {
      // Every lock this store creates gets the same storeLockObject and waitMax; it is cached in
      // lockTable under KEY_STORELOCK.
      lock = new MPFileLock(storeLockFile, storeLockObject, waitMax);
      lockTable.put(KEY_STORELOCK, lock);
      if(logger.isLoggable(Level.FINEST)) 
        LogHelper.log(logger, Level.FINE, CLASS_NAME, "getStoreLock", KEY_STORELOCK + " created " + lock);
      
    } else if(logger.isLoggable(Level.FINEST)) {
       LogHelper.log(logger, Level.FINE, CLASS_NAME, "getStoreLock", KEY_STORELOCK + " fetched " + lock);
    }
    
    return lock;
  }

  protected File getKeyFile(String key) {
    return new File(zoneStore, key + fileSuffix);
  }

  private void closeOS(OutputStream os) {
    if(os != null) {
      try {
        os.close();
      } catch (IOException e) {
        if (logger.isLoggable(Level.FINE))
          LogHelper.log(logger, Level.FINE,  CLASS_NAME, "closeOS", "Could not close " + os, e);
      }
    }
  }
  
  private void closeIS(InputStream os) {
    if(os != null) {
      try {
        os.close();
      } catch (IOException e) {
        if (logger.isLoggable(Level.FINE))
          LogHelper.log(logger, Level.FINE,  CLASS_NAME, "closeIS", "Could not close " + os, e);
      }
    }
  }

}
