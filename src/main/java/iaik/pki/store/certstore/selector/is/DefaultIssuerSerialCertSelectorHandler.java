package iaik.pki.store.certstore.selector.is;

import iaik.asn1.structures.Name;
import iaik.pki.store.certstore.CertStoreException;

import java.math.BigInteger;

/**
 * This is a default implementation of IssuerSerialCertSelectorHandler
 * which is used by default when userdid not specify (did not
 * pass his own implementation to the IssuerSerialCertSelectorFactory.
 */
class DefaultIssuerSerialCertSelectorHandler
implements IssuerSerialCertSelectorHandler
{

	/**
	 * Creates an instance.
	 */
	public DefaultIssuerSerialCertSelectorHandler() {
	}

	/**
	 * Creates an issuer-serialnumber based selector, which will match certificates
	 * based on issuer name and serial number of the certificate
	 * @param issuerDN Issuer name, as is specified in the AKI extension field
	 * @param serialNumber Serial number of the issuer certificate
	 */
	public IssuerSerialCertSelector getCertSelector(Name issuerDN, BigInteger serialNumber)
	throws CertStoreException 
	{
		// The selector constructor rejects a null name or serial. It also normalizes the name and
		// turns a normalization failure into a CertStoreException.
		return new DefaultIssuerSerialCertSelector(issuerDN, serialNumber);
	}

	/**
	 * Returns an IssuerSerialCertSelector based on issuer name and issuer serial number.
	 * @param issuerName Issuer name, in format specified by RFC2253, or as a normalized name
	 * (see isNormalized for details).
	 * @param isNormalized If true, then the issuer parameter is taken as a normalized name
	 * and matched accordingly. If false, then this CertSelector will compare normalized
	 * names.
	 * @param serial Issuer certificate serial number
	 */
	public IssuerSerialCertSelector getCertSelector(
		String issuerName, 
		boolean isNormalized,
		BigInteger serial)
	throws CertStoreException 
	{
		// With isNormalized true, the name is stored as given. It must then already be in the
		// normalized form, or no certificate will match.
		return new DefaultIssuerSerialCertSelector(issuerName, isNormalized,serial);
	}

	/**
	 * Returns "DEFAULT" which is associdated with default IssuerSerialCertSelectorHandler
	 * @return "DEFAULT" as a String.
	 */
	public String getSupportedType() {
		// This is the type name callers pass to get this handler. The factory also makes this
		// handler its default.
		return "DEFAULT";
	}

}
