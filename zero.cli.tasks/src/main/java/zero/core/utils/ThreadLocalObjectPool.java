/*
 * Gives each thread its own ObjectPool through a ThreadLocal, so offer, poll and size act only on
 * the calling thread's pool. Two shared pools are provided, one of HashMaps and one of ArrayLists,
 * and each clears an object when it is offered back.
 */
package zero.core.utils;

import java.util.ArrayList;
import java.util.HashMap;

public class ThreadLocalObjectPool<E> {

    private ThreadLocal<ObjectPool<E>> pool;

    public ThreadLocalObjectPool(ThreadLocal<ObjectPool<E>> pool) {
        this.pool = pool;
    }

    public boolean offer(E e) {
        return pool.get().offer(e);
    }

    public E poll() {
        return pool.get().poll();
    }

    public int size() {
        return pool.get().size();
    }

    /**
     * initialValue builds a fresh pool the first time a thread uses mapPool; an empty pool hands
     * out a new HashMap.
     */
    public static final ThreadLocalObjectPool<HashMap<?,?>> mapPool = new ThreadLocalObjectPool<HashMap<?,?>>(new ThreadLocal<ObjectPool<HashMap<?,?>>>() {
        @SuppressWarnings("unchecked")
        protected ObjectPool<HashMap<?,?>> initialValue() {
            return new ObjectPool<HashMap<?,?>>() {
                // Clearing on offer means a polled map is empty whether it is new or reused.
                @SuppressWarnings("unchecked")
                protected void newObject(HashMap<?,?> e) {
                    ((HashMap)e).clear();
                }
                protected HashMap<?,?> newObject() {
                    return new HashMap<Object,Object>();
                }
            };
        }
    });

    public static final ThreadLocalObjectPool<ArrayList<?>> listPool = new ThreadLocalObjectPool<ArrayList<?>>(new ThreadLocal<ObjectPool<ArrayList<?>>>() {
        @SuppressWarnings("unchecked")
        protected ObjectPool<ArrayList<?>> initialValue() {
            return new ObjectPool<ArrayList<?>>() {
                // As with maps, a polled list is always empty.
                @SuppressWarnings("unchecked")
                protected void newObject(ArrayList<?> e) {
                    ((ArrayList)e).clear();
                }
                protected ArrayList<?> newObject() {
                    return new ArrayList<Object>();
                }
            };
        }
    });

}
