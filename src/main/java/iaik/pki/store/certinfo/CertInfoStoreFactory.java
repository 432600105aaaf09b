/*
 * Single public way to create cert info stores, since the implementation class is package-private.
 */
package iaik.pki.store.certinfo;

import iaik.pki.store.certstore.CertStore;

/**
 * Creates cert info stores.
 */
public class CertInfoStoreFactory {

    /**
     * Only static methods.
     */
    protected CertInfoStoreFactory() {
    }

    /**
     * Creates a new cert info store over the given cert stores.
     * 
     * @param certStores
     *            the cert stores, in the order they are searched
     * @return the new cert info store
     */
    public static CertInfoStore getInstance(CertStore[] certStores) {
        // Each call builds a separate store with its own cache; a null array or a null element
        // throws NullPointerException.
        return new CertInfoStoreImpl(certStores);
    }
}
