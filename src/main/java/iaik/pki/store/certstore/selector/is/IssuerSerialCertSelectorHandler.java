package iaik.pki.store.certstore.selector.is;

import iaik.asn1.structures.Name;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.selector.CertSelectorHandler;

import java.math.BigInteger;

/**
 * Creates {@link IssuerSerialCertSelector}s for one store type.
 */
public interface IssuerSerialCertSelectorHandler extends CertSelectorHandler {

	/**
	 * Creates a selector for the given issuer name and serial number.
	 *
	 * @param issuerDN the issuer name
	 * @param serialNumber the serial number
	 * @return the selector
	 * @throws CertStoreException if the selector can't be created
	 */
	IssuerSerialCertSelector getCertSelector(Name issuerDN, BigInteger serialNumber)
	throws CertStoreException;

	/**
	 * Creates a selector for the given issuer name and serial number.
	 *
	 * @param issuer the issuer name, in RFC 2253 form or normalized
	 * @param isNormalized <code>true</code> if <code>issuer</code> is already normalized
	 * @param serialNumber the serial number
	 * @return the selector
	 * @throws CertStoreException if the selector can't be created
	 */
	IssuerSerialCertSelector getCertSelector(String issuer, boolean isNormalized,
		BigInteger serialNumber)
	throws CertStoreException;
}
