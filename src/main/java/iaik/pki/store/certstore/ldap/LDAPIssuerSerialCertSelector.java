/*
 * Selects certificates by issuer and serial number for an LDAP store. Each constructor lets the
 * superclass take the issuer and serial, then builds an LDAP filter from the stored serial, and
 * getFilterString returns that filter. The filter searches by serial only; the issuer sits in a
 * superclass field and is compared in equals.
 */
package iaik.pki.store.certstore.ldap;

import iaik.asn1.structures.Name;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.selector.is.DefaultIssuerSerialCertSelector;

import java.math.BigInteger;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

class LDAPIssuerSerialCertSelector extends DefaultIssuerSerialCertSelector
	implements LDAPCertSelector {
	
	protected static Log log_ = LogFactory.getLog("pki");
	
	protected String filterIssuerSerial_;

	
    protected LDAPIssuerSerialCertSelector(Name issuerDN, BigInteger serialNumber) throws CertStoreException {
    	super(issuerDN, serialNumber);
    	
    	// Reads serialNumber_ rather than the argument, so it relies on super having set that
    	// field first; the same holds in the other constructor.
    	filterIssuerSerial_ = getDefaultLDAPFilterString(serialNumber_);
    }

    
    protected LDAPIssuerSerialCertSelector(String issuer, boolean normalized, BigInteger serialNumber) 
    	throws CertStoreException {
    	super(issuer, normalized, serialNumber);
    	
    	filterIssuerSerial_ = getDefaultLDAPFilterString(serialNumber_);   	
	}


	protected static String getDefaultLDAPFilterString(BigInteger serial) {

		if (serial == null) {
			return null;
		}
    	
		// A serial of 255 gives (|(serial=255)(serialNumber=255)(eidCertificateSerialNumber=255)),
		// with the terms in the HashSet's iteration order; a null serial gives null.
		Set filterKeySet = new HashSet();
		filterKeySet.add("serial");
		filterKeySet.add("serialNumber");
		filterKeySet.add("eidCertificateSerialNumber");
	    
		StringBuffer sb = new StringBuffer("(|");
	    
		Iterator filterIter = filterKeySet.iterator();
	    	String filterString = null;
	    	while (filterIter.hasNext()) {
	    		
	    		filterString = (String) filterIter.next();
	    		sb.append("(");
	    		sb.append(filterString);
	    		sb.append("=");
	    		// The BigInteger is appended as its decimal string, which has only digits and an
	    		// optional minus sign, so no filter character needs escaping.
	    		sb.append(serial);
	    		sb.append(")");
	    	}
	    sb.append(")");

	    return sb.toString();
	}


	public String getFilterString() {
		
		return filterIssuerSerial_;
	}


	public String getSelectorName() {

		return "issuerserial";
	}
	
	
	public boolean equals(Object obj) {
		
		boolean equal = false;
		
		if (obj instanceof LDAPIssuerSerialCertSelector) {
			
			LDAPIssuerSerialCertSelector selector = (LDAPIssuerSerialCertSelector) obj;			
			// Equal selectors need the same issuer, serial and filter; the filter is derived from
			// the serial.
			equal = ((this == selector) ||
					((issuer_.equals(selector.issuer_)) &&
					 (serialNumber_.equals(selector.serialNumber_)) &&
					 (filterIssuerSerial_.equals(selector.filterIssuerSerial_))));
		}
		
		return equal;
	}
	
}
