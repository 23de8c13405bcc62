/*
 * Keeps reusable objects on a stack: poll removes the most recently offered one, or builds a new
 * one with newObject() when empty, and offer resets each non-null object with newObject(E) before
 * storing it.
 */
package zero.core.utils;

import java.util.ArrayList;

public abstract class ObjectPool<E> {

    protected ArrayList<E> list = new ArrayList<E>();

    protected abstract E newObject();
    protected abstract void newObject(E e);

    public ObjectPool() {
        super();
    }

    public boolean offer(E e) {
        if (e != null) {
            newObject(e);
            return list.add(e);
        }
        return false;
    }

    public E poll() {
        int idx = list.size();
        if (idx == 0)
            return newObject();
        else
            return list.remove(idx-1);
    }

    public int size() {
        return list.size();
    }
}
