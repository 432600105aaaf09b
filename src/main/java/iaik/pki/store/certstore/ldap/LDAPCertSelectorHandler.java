/*
 * Factory for subject DN selectors of stores of type "ldap"; each overload returns an
 * LDAPSubjectDNCertSelector. The string overload parses the DN itself with NameUtils and then
 * follows the Name path.
 */
package iaik.pki.store.certstore.ldap;

import iaik.asn1.structures.Name;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.selector.sdn.SubjectDNCertSelector;
import iaik.pki.store.certstore.selector.sdn.SubjectDNCertSelectorHandler;
import iaik.pki.utils.NameUtils;
import iaik.pki.utils.UtilsException;
import iaik.x509.X509Certificate;

/**
 * Supplies subject DN selectors for "ldap" cert stores. The selector constructors are protected,
 * so code outside this package obtains selectors here.
 */
public class LDAPCertSelectorHandler implements SubjectDNCertSelectorHandler {

	/**
	 * Returns a LDAPSubjectDNCertSelector for the subject of the given certificate.
	 * 
	 * @param cert the certificate
	 * @return the LDAPSubjectDNCertSelector
	 * @throws CertStoreException if the filter cannot be built
	 */
	public SubjectDNCertSelector getCertSelector(X509Certificate cert) throws CertStoreException {
		
		return new LDAPSubjectDNCertSelector(cert);
	}

	/**
	 * Returns a LDAPSubjectDNCertSelector for the given subject DN.
	 * 
	 * @param subjectDN the subject DN
	 * @return the LDAPSubjectDNCertSelector
	 * @throws CertStoreException if the filter cannot be built
	 */
	public SubjectDNCertSelector getCertSelector(Name subjectDN) throws CertStoreException {
		
		return new LDAPSubjectDNCertSelector(subjectDN);
	}

	/**
	 * Returns a LDAPSubjectDNCertSelector for the given subject DN string.
	 * 
	 * @param subjectDN the subject DN as string
	 * @return the LDAPSubjectDNCertSelector
	 * @throws CertStoreException if the DN cannot be parsed or the filter cannot be built
	 */
	public SubjectDNCertSelector getCertSelector(String subjectDN) throws CertStoreException {
		
		try {
			// Parsing first means string and Name input reach the same selector constructor.
			return new LDAPSubjectDNCertSelector(NameUtils.getName(subjectDN));
		} catch (UtilsException e) {
			// The parse failure is wrapped with the identifier "<class name>:1", and the
			// UtilsException is kept as the cause.
			throw new LDAPCertStoreException("Error parsing subjectDN.", e,
				getClass().getName() + ":1");
		}
	}

	/**
	 * Returns the String "ldap", the supported certstore type.
	 * 
	 * @return the certstore's type as <code>String</code>.
	 */
	public String getSupportedType() {
		
		return "ldap";
	}
}
