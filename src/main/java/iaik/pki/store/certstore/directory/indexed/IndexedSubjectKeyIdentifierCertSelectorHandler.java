package iaik.pki.store.certstore.directory.indexed;

import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.selector.ski.SubjectKeyIdentifierCertSelector;
import iaik.pki.store.certstore.selector.ski.SubjectKeyIdentifierCertSelectorHandler;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.SubjectKeyIdentifier;

/**
 * Creates the subject key identifier selectors of the indexed directory cert store (type
 * "indexeddirectory").
 */
public class IndexedSubjectKeyIdentifierCertSelectorHandler
	implements SubjectKeyIdentifierCertSelectorHandler {

	/**
	 * Gets the store type of this handler.
	 *
	 * @return "indexeddirectory"
	 */
	public String getSupportedType() {
		return "indexeddirectory";
	}

	/**
	 * Creates a selector for the subject key identifier of the given certificate.
	 *
	 * @param cert the certificate
	 * @return the selector
	 * @throws CertStoreException if the certificate has no subject key identifier
	 */
	public SubjectKeyIdentifierCertSelector getCertSelector(X509Certificate cert)
		throws CertStoreException {
		return new IndexedSubjectKeyIdentifierCertSelector(cert);
	}

	/**
	 * Creates a selector for the given subject key identifier.
	 *
	 * @param subjectKeyIdentifier the subject key identifier
	 * @return the selector
	 */
	public SubjectKeyIdentifierCertSelector getCertSelector(
		SubjectKeyIdentifier subjectKeyIdentifier) {
		return new IndexedSubjectKeyIdentifierCertSelector(subjectKeyIdentifier);
	}
}
