package iaik.pki.pathconstruction;

import iaik.pki.store.certinfo.CertInfo;
import iaik.pki.store.truststore.TrustStore;

import java.util.Date;

/**
 * The parameters of a path construction.
 */
public interface ConstructionParameters {

	/**
	 * Returns the trust store whose certificates end a path.
	 *
	 * @return the trust store
	 */
	TrustStore getTrustStore();

	/**
	 * Returns the date at which the certificates of the path shall be valid.
	 *
	 * @return the date, or <code>null</code> to build paths regardless of validity
	 */
	Date getValidationDate();

	/**
	 * Tells whether all paths shall be built or only the first one found.
	 *
	 * @return <code>true</code> to build all paths
	 */
	boolean constructAllChains();

	/**
	 * Returns the end entity certificate the paths start with.
	 *
	 * @return the end entity certificate
	 */
	CertInfo getEECertificate();

	/**
	 * Tells whether issuer certificates may be fetched from the locations named in the
	 * AuthorityInfoAccess extension.
	 *
	 * @return <code>true</code> to use the AuthorityInfoAccess extension
	 */
	boolean useAuthorityInfoAccess();

	/**
	 * Tells how the cert stores are searched: 0 = supplemental certificates only, 1 = the cert
	 * stores, 2 = the cert stores and always the AuthorityInfoAccess locations.
	 *
	 * @return 0, 1 or 2
	 */
	int searchCertStores();
}
