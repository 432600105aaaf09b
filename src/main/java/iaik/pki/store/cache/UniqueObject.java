/*
 * Makes a cache key compare by identity. equals matches only wrappers around the very same object,
 * and hashCode uses the identity hash, so the two agree. Keys that are equal by their own equals
 * but are distinct objects stay separate entries.
 */
package iaik.pki.store.cache;

/**
 * Wraps a cache key so that keys are compared by reference instead of by
 * <code>equals()</code>.
 */
class UniqueObject {

    /**
     * The wrapped key.
     */
    Object obj;

    /**
     * Wraps the given key.
     * 
     * @param obj
     *            the key
     */
    UniqueObject(Object obj) {
        this.obj = obj;
    }

    /**
     * Two wrappers are equal if they wrap the same object.
     * 
     * @param other
     *            the object to compare with
     * @return <code>true</code> if <code>other</code> wraps the same object
     */
    public boolean equals(Object other) {
        if (!(other instanceof UniqueObject))
            return false;
        return obj == ((UniqueObject) other).obj;
    }

    /**
     * Returns the identity hash code of the wrapped object.
     * 
     * @return the hash code
     */
    public int hashCode() {
        // Consistent with equals; a wrapped null hashes to 0.
        return System.identityHashCode(obj);
    }
}
