package iaik.pki.store.certstore.database;

import iaik.pki.store.certstore.selector.CertSelector;

/**
 * Selector for the database cert store. It names the table to search and the index value to
 * search it for.
 */
public interface DBCertSelector extends CertSelector {

    /**
     * Returns the name of the table this selector searches, e.g. "pkim_mail".
     *
     * @return the table name
     */
    public String getSelectorName();

    /**
     * Returns the value the table is searched for.
     *
     * @return the index value
     * @throws DBStoreException if the index cannot be computed
     */
    public String getIndex() throws DBStoreException;

}
