package iaik.pki.store.certstore.selector.ski;

import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.database.ski.DBSubjectKeyIdentifierCertSelectorHandler;
import iaik.pki.store.certstore.directory.indexed.IndexedSubjectKeyIdentifierCertSelectorHandler;
import iaik.pki.store.certstore.selector.CertSelectorFactory;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.SubjectKeyIdentifier;

/**
 * Certificate selector factory for accessing SubjectKeyIdentifier attribute extensions.
 */
public class SubjectKeyIdentifierCertSelectorFactory extends CertSelectorFactory {

    /** The unique instance of this class */
    private static SubjectKeyIdentifierCertSelectorFactory instance_ = null;

    /**
     * Protected constructor.
     */
    protected SubjectKeyIdentifierCertSelectorFactory() {
        // The handler is kept in a variable so that the same object is both registered and set as
        // the default below.
        DefaultSubjectKeyIdentifierCertSelectorHandler defaultHandler = new DefaultSubjectKeyIdentifierCertSelectorHandler();
        addCertSelectorHandler(defaultHandler);
        // Every handler is registered with the base factory, and the type argument chooses among
        // them. Each one must implement SubjectKeyIdentifierCertSelectorHandler, or the casts in
        // getCertSelector fail with ClassCastException.
        addCertSelectorHandler(new IndexedSubjectKeyIdentifierCertSelectorHandler());
        addCertSelectorHandler(new iaik.pki.store.certstore.directory.ski.SubjectKeyIdentifierCertSelectorHandler());
        addCertSelectorHandler(new DBSubjectKeyIdentifierCertSelectorHandler());
        // The default is set after registration and reuses the instance already added, not a
        // second one.
        setDefaultCertSelectorHandler(defaultHandler);
    }

    /**
     * Creates a SubjectKeyIdentifier certificate selector of the given <code>type</code>.
     * @param cert
     *            X.509 certificate to extract SubjectKeyIdentifier extension.
     * @param type
     *            Type of the certificate selector.
     * @throws NullPointerException
     *             If the argument <code>cert</code> is null.
     * @throws CertStoreException
     *             If creating a certificate selector fails.
     * @return The SubjectKeyIdentifier certificate selector.
     */
    public static SubjectKeyIdentifierCertSelector createCertSelector(X509Certificate cert, String type)
            throws CertStoreException {
        // Checking for null before getInstance() means a null argument fails without creating the
        // factory.
        if (cert == null) {
            throw new NullPointerException("Argument \"cert\" must not be null.");
        }

        // getInstance() returns nothing; it only ensures instance_ is set. instance_ must
        // therefore be read only after this call.
        getInstance();
        return instance_.getCertSelector(cert, type);
    }

    /**
     * Creates a SubjectKeyIdentifier certificate selector.
     * @param subjectKeyIdentifier
     *            SubjectKeyIdentifier to build certificate selector.
     * @param type
     *            Type of the certificate selector.
     * @throws NullPointerException
     *             If the argument <code>subjectKeyIdentifier</code> is null.
     * @throws CertStoreException
     *             If creating a certificate selector fails.
     * @return The SubjectKeyIdentifier certificate selector.
     */
    public static SubjectKeyIdentifierCertSelector createCertSelector(SubjectKeyIdentifier subjectKeyIdentifier,
            String type) throws CertStoreException {
        if (subjectKeyIdentifier == null) {
            throw new NullPointerException("Argument \"subjectKeyIdentifier\" must not be null.");
        }

        getInstance();
        return instance_.getCertSelector(subjectKeyIdentifier, type);
    }

    /**
     * Creates a SubjectKeyIdentifier certificate selector.
     * @param cert
     *            X.509 certificate to extract SubjectKeyIdentifier extension.
     * @param type
     *            Type of the certificate selector.
     * @throws CertStoreException
     *             If creating a certificate selector fails.
     * @return The SubjectKeyIdentifier certificate selector.
     */
    protected SubjectKeyIdentifierCertSelector getCertSelector(X509Certificate cert, String type)
            throws CertStoreException {
        // The cast relies on every registered handler being a
        // SubjectKeyIdentifierCertSelectorHandler.
        return ((SubjectKeyIdentifierCertSelectorHandler) getCertSelectorHandler(type)).getCertSelector(cert);
    }

    /**
     * Creates a SubjectKeyIdentifier certificate selector.
     * @param subjectKeyIdentifier
     *            SubjectKeyIdentifier to build certificate selector.
     * @param type
     *            Type of the certificate selector.
     * @throws CertStoreException
     *             If creating a certificate selector fails.
     * @return The SubjectKeyIdentifier certificate selector.
     */
    protected SubjectKeyIdentifierCertSelector getCertSelector(SubjectKeyIdentifier subjectKeyIdentifier,
            String type)
            throws CertStoreException {
        return ((SubjectKeyIdentifierCertSelectorHandler) getCertSelectorHandler(type))
                .getCertSelector(subjectKeyIdentifier);
    }

    /**
     * Initializes the instance of this class.
     */
    private static void getInstance() {
        // The outer check skips locking once the instance exists. The check inside the lock keeps
        // two racing threads from each constructing a factory.
        if (instance_ == null) {
            synchronized (SubjectKeyIdentifierCertSelectorFactory.class) {
                if (instance_ == null) {
                    instance_ = new SubjectKeyIdentifierCertSelectorFactory();
                }
            }
        }
    }

}
