package iaik.pki.store.cache;

import iaik.pki.utils.Constants;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * The Class LRUExpunger is used to determine which Objects should be deleted
 * from a cache container, using the LRU (Least Recently Used) algorithm. The
 * object which was least recently accessed is to be removed.
 */
class LRUExpunger implements ExpungeStrategy {
    /**
     * The time a given key was last accessed.
     */
    protected SortedSet timeSet_;

    /**
     * Takes the key and returns a TimeObject which contains the information
     * about its access time.
     */
    protected Hashtable keyTime_;

    /**
     * A monotonic counter used to identify recently used elements.
     */
    protected long tic_ = 0;

    /**
     * The Cache this expunger is used by.
     */
    protected Cache cache_;

    /**
     * Default constructor for this expunger.
     */
    public LRUExpunger() {
        // Entries are ordered by access tic, so first() is the least recently used key. keyTime_
        // maps each key to its TimeObject so an entry can be found and moved.
        timeSet_ = new TreeSet(TimeObject.getComparator());
        keyTime_ = new Hashtable();
    }

    /**
     * Returns the next tic-value. As the counter is always incremented no two
     * identical values may be returned.
     * 
     * @return the next tic as a Long.
     */
    public synchronized Long getTic() {
        // Synchronized so concurrent callers never receive the same tic. Values start at 0 and
        // only grow.
        return new Long(tic_++);
    }

    /*
     * @see iaik.pki.store.cache.ExpungeStrategy#addCalled(java.lang.Object)
     */
    public void addCalled(Object key) {
        Long time = getTic();
        // A TimeObject must leave the sorted set before its time changes and be re-added
        // afterwards. The set finds entries only by time and key, so a changed time left in place
        // could not be removed later.
        TimeObject to = (TimeObject) keyTime_.get(key);
        if (to != null) {
            timeSet_.remove(to);
            to.setTime(time);
            timeSet_.add(to);
        } else {
            // New key: timeSet_ and keyTime_ always gain and lose an entry together.
            to = new TimeObject(key, time);
            timeSet_.add(to);
            keyTime_.put(key, to);
        }
    }

    /*
     * @see iaik.pki.store.cache.ExpungeStrategy#removeCalled(java.lang.Object)
     */
    public void removeCalled(Object key) {
        // Keys that were never added are ignored.
        TimeObject to = (TimeObject) keyTime_.get(key);
        if (to != null) {
            timeSet_.remove(to);
            keyTime_.remove(key);
        }

    }

    /*
     * @see iaik.pki.store.cache.ExpungeStrategy#getCalled(java.lang.Object)
     */
    public void getCalled(Object key) {
        TimeObject to = (TimeObject) keyTime_.get(key);
        if (to != null) {
            timeSet_.remove(to);
            to.setTime(getTic());
            timeSet_.add(to);
        }
    }

    /*
     * @see iaik.pki.store.cache.ExpungeStrategy#getExpungeKeys()
     */
    public Object[] getExpungeKeys() {
        // The lowest tic is the least recently accessed key. TreeSet.first() throws
        // NoSuchElementException when the set is empty. Exactly one key is returned.
        TimeObject to = (TimeObject) timeSet_.first();

        return new Object[] { to.key_ };
    }

    /*
     * @see java.lang.Object#toString()
     */
    public String toString() {
        StringBuffer sb = new StringBuffer("LRU contents: ");
        sb.append(Constants.LINE_SEPARATOR);
        Iterator i = timeSet_.iterator();
        while (i.hasNext()) {
            sb.append(i.next().toString());
            sb.append(Constants.LINE_SEPARATOR);
        }
        return sb.toString();
    }

    /*
     * @see iaik.pki.store.cache.ExpungeStrategy#newInstance()
     */
    public ExpungeStrategy newInstance() {
        // A fresh, empty expunger, so a nested cache keeps access times separate from its parent.
        return new LRUExpunger();
    }

    /*
     * @see iaik.pki.store.cache.ExpungeStrategy#setCache(iaik.pki.store.cache.Cache)
     */
    public void setCache(Cache cache) {
        cache_ = cache;
    }
}
