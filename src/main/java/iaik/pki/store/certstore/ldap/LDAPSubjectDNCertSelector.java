package iaik.pki.store.certstore.ldap;

import iaik.asn1.structures.Name;
import iaik.asn1.structures.RDN;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.selector.sdn.DefaultSubjectDNCertSelector;
import iaik.pki.utils.NameUtils;
import iaik.pki.utils.UtilsException;
import iaik.x509.X509Certificate;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * With LDAPSubjectDNCertSelector you can select certificates from an LDAPCertStore by using
 * a subject DN given as <code>Name</code>, taken from a certificate, or as a ready LDAP filter.<br>
 * A common name in the DN is searched in the attributes
 * <ul>
 * <li>subjectdn</li>
 * <li>subject</li>
 * <li>dn</li>
 * <li>cn</li>
 * </ul>
 */
public class LDAPSubjectDNCertSelector extends DefaultSubjectDNCertSelector
	implements LDAPCertSelector {
	
	protected static Log log_ = LogFactory.getLog("pki");
	
	protected String filterDN_;	
	
	/**
	 * Builds the filter from the given name. A UtilsException while normalizing is rethrown as
	 * LDAPCertStoreException.
	 */
	protected LDAPSubjectDNCertSelector(Name name) throws CertStoreException {
		
		super(name);

		if (name != null) {

			try {
				filterDN_ = getLDAPFilterString(name);
				
			} catch (UtilsException e) {
				throw new LDAPCertStoreException(e.getMessage(), e,
					getClass().getName());
			}
			
		} else {
			
			throw new NullPointerException("Argument \"name\" must not be null.");
		}

	}

	protected LDAPSubjectDNCertSelector(X509Certificate cert) throws CertStoreException {
		
		super(cert);
		
		// The filter is built only when the certificate's subject is a Name. Any other Principal
		// type is rejected with an exception.
		if (cert.getSubjectDN() instanceof Name) {

			
			try {
				filterDN_ = getLDAPFilterString(subjectDN_);
				
			} catch (UtilsException e) {
				
  			    throw new LDAPCertStoreException(
   			    	"Error creating LDAP filter.", e, 
   			    	getClass().getName() + ":0");     
			}			
		} else {
			
   			throw new LDAPCertStoreException("SubjectDN is not instance of Name", null,
				getClass().getName() + ":1");
		}
	}

	/**
	 * The caller's filter is used exactly as given, with no escaping or checking.
	 */
	protected LDAPSubjectDNCertSelector(String filter) throws LDAPCertStoreException {
		
		if (filter != null) {

			filterDN_ = filter;
			
		} else {
			
			throw new NullPointerException("Argument \"filter\" must not be null.");
		}	
	}

	
	/**
	 * Rules, in RDN enumeration order. A name with one RDN yields a bare, unparenthesized
	 * "attr=value". The first RDN starting with "cn=" yields only an OR over four attributes, and
	 * all other RDNs are dropped. Without a CN, all RDNs are ANDed, e.g. "(&(c=at)(o=x))".
	 */
	protected static String getLDAPFilterString(Name name) throws UtilsException {
		
		if (name == null) {
			return null;
		}
		
		String commonNamePrefix = "cn=";

    	Enumeration rdns = name.elements();

    	StringBuffer sb = new StringBuffer("(&");
    	boolean first = true;
    	
    	while (rdns.hasMoreElements()) {
    		
    		RDN element = (RDN) rdns.nextElement();
    		
    		if (first) {
    			first = false;
    			if (!rdns.hasMoreElements()) {
    				
    				// This returns before the CN check, so a name consisting only of a CN gives
    				// "cn=value" and not the OR filter.
    				return escapeRDNValue(NameUtils.getNormalizedRDN(element));
    			}
    		}
    		String toAdd = NameUtils.getNormalizedRDN(element);
    		
    		// The prefix test is case-sensitive, so it relies on the normalized RDN starting with
    		// lower-case "cn=".
    		if (toAdd.startsWith(commonNamePrefix)) {
    			
    			Set filterKeySet = new HashSet();
    			filterKeySet.add("subjectdn");
    			filterKeySet.add("subject");
    			filterKeySet.add("dn");
    			filterKeySet.add("cn");
    			
    			String commonName = null;
    			StringBuffer cnString = null;
				try {
					
					commonName = toAdd.substring(toAdd.indexOf("=") + 1, toAdd.length());
					cnString = new StringBuffer("(|");
				    
					Iterator filterIter = filterKeySet.iterator();
				    	String filterString = null;
				    	while (filterIter.hasNext()) {
				    		
				    		filterString = (String) filterIter.next();
				    		cnString.append("(");
				    		cnString.append(filterString);
				    		cnString.append("=");
				    		cnString.append(escapeFilterValue(commonName));
				    		cnString.append(")");
				    	}
				    cnString.append(")");

				} catch (IndexOutOfBoundsException exc) {
					// nothing to be done, ignore
					continue;
				}
				
			    // Returning here discards the AND terms collected from earlier RDNs.
			    return cnString.toString();
    		}
    		sb.append("(");
    		sb.append(escapeRDNValue(toAdd));
    		sb.append(")");
    	}
	    sb.append(")");

	    return sb.toString();
	}


	// Escapes the value part of an "attribute=value" pair for use in an LDAP search filter.
	private static String escapeRDNValue(String rdn) {
		
		// The attribute type up to the first '=' is kept as is and only the value is escaped.
		// Input without '=' is escaped whole.
		int index = rdn.indexOf('=');
		if (index < 0) {
			return escapeFilterValue(rdn);
		}
		return rdn.substring(0, index + 1) + escapeFilterValue(rdn.substring(index + 1));
	}


	// Escapes the characters that have a special meaning in LDAP search filters. The value comes
	// from a normalized RDN, so an RFC 2253 escape is dropped and the character it escapes is taken.
	private static String escapeFilterValue(String value) {
		
		StringBuffer escaped = new StringBuffer();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\' && i + 1 < value.length()) {
				c = value.charAt(++i);
			}
			switch (c) {
				case '\\':
					escaped.append("\\5c");
					break;
				case '*':
					escaped.append("\\2a");
					break;
				case '(':
					escaped.append("\\28");
					break;
				case ')':
					escaped.append("\\29");
					break;
				case '\0':
					escaped.append("\\00");
					break;
				default:
					escaped.append(c);
			}
		}
		return escaped.toString();
	}


	public String getFilterString() {
		
		return filterDN_;
	}


	public String getSelectorName() {

		return "subjectdn";
	}

	// The LDAP filter may search the common name only, so the subject DN is compared as the
	// superclass does; a selector built from a ready filter has no DN and takes every result.
	public boolean matches(X509Certificate cert, TransactionId tid) throws CertStoreException {
		
			return normalizedSubjectDN_ == null || super.matches(cert, tid);
	}

	
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((filterDN_ == null) ? 0 : filterDN_.hashCode());
		return result;
	}

	
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj)) {
			return false;
		}
		if (!(obj instanceof LDAPSubjectDNCertSelector)) {
			return false;
		}
		LDAPSubjectDNCertSelector other = (LDAPSubjectDNCertSelector) obj;
		if (filterDN_ == null) {
			if (other.filterDN_ != null) {
				return false;
			}
		} else if (!filterDN_.equals(other.filterDN_)) {
			return false;
		}
		return true;
	}

}
