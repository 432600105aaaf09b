package iaik.pki.store.certstore.directory.indexed;

import iaik.asn1.structures.Name;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.selector.is.IssuerSerialCertSelector;
import iaik.pki.store.certstore.selector.is.IssuerSerialCertSelectorHandler;

import java.math.BigInteger;

/**
 * Creates the issuer and serial number selectors of the indexed directory cert store (type
 * "indexeddirectory").
 */
public class IndexedIssuerSerialCertSelectorHandler implements IssuerSerialCertSelectorHandler {

	/**
	 * Gets the store type of this handler.
	 *
	 * @return "indexeddirectory"
	 */
	public String getSupportedType() {
		return "indexeddirectory";
	}

	/**
	 * Creates a selector for the given issuer name and serial number.
	 *
	 * @param issuerDN the issuer name
	 * @param serialNumber the serial number
	 * @return the selector
	 * @throws CertStoreException if the issuer name can't be normalized
	 */
	public IssuerSerialCertSelector getCertSelector(Name issuerDN, BigInteger serialNumber)
		throws CertStoreException {
		return new IndexedIssuerSerialCertSelector(issuerDN, serialNumber);
	}

	/**
	 * Creates a selector for the given issuer name and serial number.
	 *
	 * @param issuer the issuer name, in RFC 2253 form or normalized
	 * @param isNormalized <code>true</code> if <code>issuer</code> is already normalized
	 * @param serialNumber the serial number
	 * @return the selector
	 * @throws CertStoreException if the issuer name can't be normalized
	 */
	public IssuerSerialCertSelector getCertSelector(String issuer, boolean isNormalized,
		BigInteger serialNumber) throws CertStoreException {
		return new IndexedIssuerSerialCertSelector(issuer, isNormalized, serialNumber);
	}
}
