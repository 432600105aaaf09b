package iaik.pki.store.cache;

import iaik.pki.utils.Constants;

import java.util.Comparator;

/**
 * This class is used by the LRU algorithm and represents a key and a time. A
 * set is used to keep the objects sorted by access time. The object which
 * was accessed longest ago may be deleted from the cache.
 * 
 */
class TimeObject {
    /**
     * The Time of access
     */
    protected Long time_;

    /**
     * The key which was accessed
     */
    protected Object key_;

    /**
     * Constructor
     * 
     * @param key
     *            the key which was accessed
     * @param time
     *            the time at which it happened
     */
    TimeObject(Object key, Long time) {
        time_ = time;
        key_ = key;
    }

    /**
     * Returns the time of access
     * 
     * @return the time as a Long
     */
    public Long getTime() {
        return time_;
    }

    /**
     * Sets the time of access
     * 
     * @param time
     *            the new time as a Long
     */
    public void setTime(Long time) {
        time_ = time;
    }

    /**
     * Returns the key which was accessed.
     * 
     * @return the Key
     */
    public Object getKey() {
        return key_;
    }

    /**
     * Sets the referenced key
     * 
     * @param key
     *            the new key
     */
    public void setKey(Object key) {
        key_ = key;
    }

    /**
     * Returns a comparator which uses the equals method of this class.
     * 
     * @return a Comparator used to sort objects of this class.
     */
    static public Comparator getComparator() {
        // Instances of this class do not override hashCode, so only this comparator and equals
        // define their identity in sorted sets.
        return new Comparator() {
            public int compare(Object o1, Object o2) {
                if (o1 instanceof TimeObject && o2 instanceof TimeObject) {
                    // 0 is returned only for equal objects (same time and same key).
                    // TreeSet.remove therefore finds an entry only while its time and key are what
                    // they were when it was added.
                    if (o1.equals(o2))
                        return 0;
                    // Note:
                    // keys aren't part of ordering, to prevent problems when 2
                    // equal keys are added to a SortedSet
                    TimeObject t1 = (TimeObject) o1;
                    TimeObject t2 = (TimeObject) o2;
                    int c = t1.time_.compareTo(t2.time_);
                    // Equal times never yield 0, so two distinct objects with the same time both
                    // stay in a TreeSet. Tics from one LRUExpunger are unique, so ties do not
                    // arise there.
                    if (c == 0)
                        c = -1;
                    return c;
                }
                // Anything that is not a TimeObject is ordered before the other operand.
                return -1;
            }

        };
    }

    /*
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object o) {
        if (!(o instanceof TimeObject))
            return false;
        TimeObject t = (TimeObject) o;
        // Both the time and the key must match.
        if (getTime().equals(t.getTime()) && getKey().equals(t.getKey()))
            return true;
        return false;
    }

    /*
     * @see java.lang.Object#toString()
     */
    public String toString() {
        StringBuffer sb = new StringBuffer(" ");
        sb.append(time_.toString());
        sb.append("    ");
        sb.append(key_.toString());
        sb.append(Constants.LINE_SEPARATOR);
        return sb.toString();
    }
}
