package iaik.pki.store.certstore.selector.is;

import iaik.pki.store.certstore.selector.CertSelector;

import java.math.BigInteger;

/**
 * Selects certificates by issuer name and serial number.
 */
public interface IssuerSerialCertSelector extends CertSelector {

	/**
	 * Gets the normalized issuer name.
	 *
	 * @return the normalized issuer name
	 */
	String getNormalizedIssuer();

	/**
	 * Gets the serial number.
	 *
	 * @return the serial number
	 */
	BigInteger getSerialNumber();
}
