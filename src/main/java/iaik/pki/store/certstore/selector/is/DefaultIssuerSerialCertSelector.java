package iaik.pki.store.certstore.selector.is;

import iaik.asn1.structures.Name;
import iaik.logging.TransactionId;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.selector.DefaultCertSelector;
import iaik.pki.utils.NameUtils;
import iaik.pki.utils.UtilsException;
import iaik.x509.X509Certificate;

import java.math.BigInteger;

/**
 * This is a default implementation of {@link IssuerSerialCertSelector} interface
 * which DOES NOT have any store specific capabilities. It will be used 
 * if user does not use explicitly some supplemental {@link IssuerSerialCertSelectorHandler}.
 */
public class DefaultIssuerSerialCertSelector
implements IssuerSerialCertSelector,
		   DefaultCertSelector
{
	/**
	 * The issuer is kept in normalized form, or exactly as given when the caller declares it
	 * normalized. This lets matches compare it with String.equals.
	 */
	protected String     issuer_;
	/**
	 * The serial is compared with BigInteger.equals, which compares numeric values.
	 */
	protected BigInteger serialNumber_;

	/**
	 * Both fields stay null here, so a subclass using this constructor must set the issuer and
	 * serial itself.
	 */
	protected DefaultIssuerSerialCertSelector() {
	}

	/**
	 * Initializes the certselector with an issuer name and a serial number.
	 * @param issuerDN Issuer name, as is specified in the AKI extension field
	 * @param serialNumber Serial number of the issuer certificate
	 * @throws CertStoreException If the issuer name can't be normalized
	 */
	protected DefaultIssuerSerialCertSelector(Name issuerDN, BigInteger serialNumber)
	throws CertStoreException
	{
		if (null == issuerDN) {
			throw new NullPointerException(
				"Argument \"issuerDN\" must not be null");
		}

		if (null == serialNumber) {
			throw new NullPointerException(
			"Argument \"serialNumber\" must not be null");
		}

		serialNumber_ = serialNumber;

		try {
			// The certificate's issuer is passed through the same NameUtils.getNormalizedName in
			// matches. Both sides of the comparison are therefore normalized strings.
			issuer_ = NameUtils.getNormalizedName(issuerDN);
		}
		catch (UtilsException ex) {
			// The class name plus the suffix ":1" tells this throw site apart from ":2" and ":3"
			// in the rest of the class.
			throw new CertStoreException("Error parsing " +
			"IssuerDN: " + issuerDN.getName() + ".", null,
			getClass().getName() + ":" + 1);
		}
	}

	/**
	 * Initializes the certselector with an issuer name and a serial number.
	 * @param issuer Issuer name, in format specified by RFC2253
	 * @param isNormalized If true, then the issuer parameter is taken as a normalized name
	 * and matched accordingly. If false, then this CertSelector will compare normalized
	 * names.
	 * @param serialNumber Serial number of the issuer certificate
	 * @throws CertStoreException If the issuer string can't be normalized.
	 */
	protected DefaultIssuerSerialCertSelector(
		String issuer, 
		boolean isNormalized,
		BigInteger serialNumber)
	throws CertStoreException
	{
		if (null == issuer) {
			throw new NullPointerException(
				"Argument \"issuerDN\" must not be null");
		}

		if (null == serialNumber) {
			throw new NullPointerException(
				"Argument \"serialNumber\" must not be null");
		}

		serialNumber_ = serialNumber;

		// The string is stored unchanged. If it differs from what NameUtils would produce for the
		// certificate's issuer, matches never returns true.
		if (isNormalized) {
      issuer_ = issuer;
      // We could test if the normalized name is really a normalized name.
		}
		else {
			try {
				issuer_ = NameUtils.getNormalizedName(issuer);
			}
			catch (UtilsException ex) {
				throw new CertStoreException("Error normalizing issuer:" + issuer,
				null, getClass().getName() + ":" + 2);
			}
		}
	}

	/**
	 * This method returns issuer name passed from the IssuerSerialCertSelectorHandler
	 * that created this selector in the normalized form.
	 * @return issuer name for which selector wants to test every certificate (normalized).
	 */
	public String getNormalizedIssuer() {
		return issuer_;
	}

	/**
	 * This method returns serial number passed from the IssuerSerialCertSelectorHandler
	 * that created this selector.
	 * @return serial number
	 */
	public BigInteger getSerialNumber() {
		return serialNumber_;
	}

	/**
	 * This method determines whether the passed certificate has the 
	 * issuer name and serial number of this selector.
	 * @param cert The certificate matching which is going to be tested
	 * @return <code>true</code> if the certificate matches, otherwise
	 * <code>false</code>
	 */
	public boolean matches(X509Certificate cert, TransactionId tid)
	throws CertStoreException 
	{

		if (null == cert) {
			throw new NullPointerException("Argument \"cert\" must not be null.");
		}

		try {
			// The cast requires getIssuerDN to return a Name. A failure to normalize the
			// certificate's issuer surfaces as a CertStoreException, not as a false result.
			String certIssuerName = NameUtils.getNormalizedName((Name)cert.getIssuerDN());
			BigInteger certSerialNumber = cert.getSerialNumber();

			// Both parts must be equal. A certificate with the right issuer but another serial
			// returns false.
			if (certIssuerName.equals(issuer_) && certSerialNumber.equals(serialNumber_)) {
				return true;
			}
		}
		catch (UtilsException ex) {
			throw new CertStoreException("Error normalizing certificate issuer(" 
			+ cert.getIssuerDN().getName() + ").", null, getClass().getName() + ":" +3 );
		}

		return false;	
	}

}
