/*
 * Carries database store failures as a CertStoreException, so callers of the generic cert store
 * can catch them without knowing about the database layer.
 */
package iaik.pki.store.certstore.database;

import iaik.pki.store.certstore.CertStoreException;

/**
 * Thrown by the database cert store, its handlers and its tables. The unique identifier is, by
 * convention, the throwing class name plus a suffix code.
 */
public class DBStoreException extends CertStoreException {

    /**
     * Creates a new database store exception.
     *
     * @param reason the description of the error
     * @param wrapped the wrapped throwable, may be <code>null</code>
     * @param uniqueIdentifier the unique id of the place the exception is thrown
     */
    public DBStoreException(String reason, Throwable wrapped, String uniqueIdentifier) {
        // Passes all three values unchanged to CertStoreException; the wrapped cause may be null.
        super(reason, wrapped, uniqueIdentifier);
    }

}
