package iaik.pki.store.certstore.selector.ski;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.selector.DefaultCertSelector;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.util.Arrays;

/**
 * Default implementation of a SubjectKeyIdentifier certificate selector.
 */
public class DefaultSubjectKeyIdentifierCertSelector implements SubjectKeyIdentifierCertSelector,
        DefaultCertSelector {

    /** logging */
    protected static Log log_ = LogFactory.getLog("pki");

    /** The selection criteria. */
    protected SubjectKeyIdentifier subjectKeyIdentifier_;

    /**
     * Protected constructor.
     */
    protected DefaultSubjectKeyIdentifierCertSelector() {
    }

    /**
     * Extracts the SubjectKeyIdentifier extension of an X.509 certificate to build an SubjectKeyIdentifier certificate selector.
     * @param cert
     *            X.509 certificate to extract the SubjectKeyIdentifier extension.
     * @throws NullPointerException
     *             If the argument <code>cert</code> is null.
     * @throws CertStoreException
     *             If getting the SubjectKeyIdentifier extension fails.
     */
    protected DefaultSubjectKeyIdentifierCertSelector(X509Certificate cert) throws CertStoreException {
        // The null check runs first because the error messages below read the certificate's
        // subject DN and serial number.
        if (cert == null) {
            throw new NullPointerException("Argument \"cert\" must not be null.");
        }

        try {
            // Looking up the extension can throw X509ExtensionInitException. It is rethrown below
            // as a CertStoreException carrying the certificate's subject DN and serial number.
            SubjectKeyIdentifier subjectKeyIdentifier =
                    (SubjectKeyIdentifier) cert
                            .getExtension(SubjectKeyIdentifier.oid);

            // A certificate without the extension cannot produce a selector, so construction fails
            // here. This keeps a null identifier out of the field that matches() dereferences.
            if (subjectKeyIdentifier == null) {
                throw new CertStoreException("Could not create SubjectKeyIdentifier selector for certificate (subjectDN: \""
                        + cert.getSubjectDN() + "\", serial number: \"" +
                        cert.getSerialNumber() + "\"). No SubjectKeyIdentifier extension included.",
                        null,
                        this.getClass().getName() + ":1");
            }

            // The field is set only after the extension was found, so both argument constructors
            // leave it non-null. The no-argument constructor leaves it null.
            subjectKeyIdentifier_ = subjectKeyIdentifier;
        } catch (X509ExtensionInitException e) {
            // The suffixes ":1", ":2" and ":3" on the class name tell the three throw sites apart.
            throw new CertStoreException("Error getting SubjectKeyIdentifier of certificate (subjectDN: \""
                    + cert.getSubjectDN() + "\", serial number: \"" +
                    cert.getSerialNumber() + "\").",
                    e,
                    this.getClass().getName() + ":2");
        }
    }

    /**
     * @param subjectKeyIdentifier
     * @throws NullPointerException
     *             If the argument <code>subjectKeyIdentifier</code> is null.
     */
    protected DefaultSubjectKeyIdentifierCertSelector(SubjectKeyIdentifier subjectKeyIdentifier) {
        if (subjectKeyIdentifier == null) {
            throw new NullPointerException("Argument \"subjectKeyIdentifier\" must not be null.");
        }

        subjectKeyIdentifier_ = subjectKeyIdentifier;
    }

    /**
     * Returns the matching SubjectKeyIdentifier.
     * @return The SubjectKeyIdentifier extension to match.
     */
    public SubjectKeyIdentifier getSubjectKeyIdentifier() {
        return subjectKeyIdentifier_;
    }

    /**
     * Checks if the SubjectKeyIdentifier extension of the <code>cert</code> argument matches the selectors SubjectKeyIdentifier extension.
     * @param cert
     *            Certificate to be checked for acceptance.
     * @param tid
     *            Log transaction ID.
     * @return <code>true</code> if there is a match on SubjectKeyIdentifier extension <code>false</code> otherwise. If there is no
     *         SubjectKeyIdentifier extension included, <code>false</code> is returned.
     * @throws NullPointerException
     *             If the argument <code>cert</code> is null.
     * @throws CertStoreException
     *             If getting the SubjectKeyIdentifier extension fails.
     */
    public boolean matches(X509Certificate cert, TransactionId tid) throws CertStoreException {
        // The result stays false unless the certificate carries the extension and its bytes are
        // equal.
        boolean match = false;
        if (cert == null) {
            throw new NullPointerException("Argument \"cert\" must not be null.");
        }

        try {
            SubjectKeyIdentifier subjectKeyIdentifier =
                (SubjectKeyIdentifier) cert.getExtension(SubjectKeyIdentifier.oid);
            if (subjectKeyIdentifier != null) {
                // This compares key identifier bytes by content, which needs equal length and
                // equal elements: {0x0A,0x0B} matches {0x0A,0x0B} but not {0x0A,0x0B,0x0C}.
                match = Arrays.equals(subjectKeyIdentifier_.get(), subjectKeyIdentifier.get());
            } else {
                // A missing extension is not an error here. It is only logged at debug level, and
                // the method returns false.
                log_.debug(tid, "No SubjectKeyIdentifier extension included in certificate \"" + cert.getSubjectDN() +
                        "\", serial number: \"" + cert.getSerialNumber() + "\"", null);
            }
        } catch (X509ExtensionInitException e) {
            throw new CertStoreException("Error getting SubjectKeyIdentifier of certificate (subjectDN: \""
                    + cert.getSubjectDN() + "\", serial number: \"" +
                    cert.getSerialNumber() + "\").",
                    e,
                    this.getClass().getName() + ":3");
        }
        return match;
    }

}
