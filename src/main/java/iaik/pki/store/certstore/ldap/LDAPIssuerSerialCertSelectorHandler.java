package iaik.pki.store.certstore.ldap;

import iaik.asn1.structures.Name;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.selector.is.IssuerSerialCertSelector;
import iaik.pki.store.certstore.selector.is.IssuerSerialCertSelectorHandler;

import java.math.BigInteger;

/**
 * Supplies issuer-serial selectors for "ldap" cert stores. The selector constructors are not
 * public, so code outside this package obtains selectors here.
 */
public class LDAPIssuerSerialCertSelectorHandler implements IssuerSerialCertSelectorHandler {

/**
 * Returns a LDAPIssuerSerialCertSelector for the given issuer name and serial number.
 * 
 * @param issuerDN the issuer's DN as <code>Name</code>.
 * @param serialNumber the certificate's serial number.
 * @return the LDAPIssuerSerialCertSelector
 * @throws CertStoreException if the selector cannot be created.
 */	
	public IssuerSerialCertSelector getCertSelector(Name issuerDN, BigInteger serialNumber)
		throws CertStoreException {
		
		// Any CertStoreException from the selector constructor propagates unchanged.
		return new LDAPIssuerSerialCertSelector(issuerDN, serialNumber);
	}

	
/**
 * Returns a LDAPIssuerSerialCertSelector for the given issuer name and serial number.
 * 
 * @param issuer the issuer's DN as <code>String</code>.
 * @param normalized whether the given issuer DN is already normalized.
 * @param serialNumber the certificate's serial number.
 * @return the LDAPIssuerSerialCertSelector
 * @throws CertStoreException if the selector cannot be created.
 */
	public IssuerSerialCertSelector getCertSelector(String issuer, boolean normalized, BigInteger serialNumber)
		throws CertStoreException {
		
		return new LDAPIssuerSerialCertSelector(issuer, normalized, serialNumber);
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
