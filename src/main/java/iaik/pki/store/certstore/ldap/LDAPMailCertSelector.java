/*
 * Selects certificates by email address for an LDAP store. The constructor passes the address to
 * the superclass, lowercases it and turns it into an LDAP filter that ORs three mail attributes,
 * with the value escaped by escapeFilterValue. getFilterString returns that filter for the
 * directory search, and matches leaves the check of each returned certificate to the superclass.
 */
package iaik.pki.store.certstore.ldap;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.selector.email.DefaultEmailCertSelector;
import iaik.x509.X509Certificate;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * With LDAPMailCertSelector you can select certificates from an LDAPCertStore 
 * by using an email address.
 */
class LDAPMailCertSelector extends DefaultEmailCertSelector implements LDAPCertSelector {


//	=========================================================================
//	Class Variables
//	=========================================================================
	
	protected static Log log_ = LogFactory.getLog("pki");

	
	
//	=========================================================================
//	Member Variables
//	=========================================================================
	
	protected String filterEmail_;



//	=========================================================================
//	Constructors
//	=========================================================================

	protected LDAPMailCertSelector(String email) {
		
		super(email);
		
		// Only the filter uses the lowercased address; the superclass is given the address as
		// passed in. A null email throws NullPointerException here from toLowerCase.
		String emailLowerCase = email.toLowerCase();
		
		if (emailLowerCase != null) {
		
			filterEmail_ = getDefaultLDAPFilterString(emailLowerCase);

		} else {
			
			throw new NullPointerException("Argument \"email\" must not be null.");
		}
	}



//	=========================================================================
//	Methods
//	=========================================================================

	protected static String getDefaultLDAPFilterString(String email) {
		
		if (email == null) {
			return null;
		}
		
    	Set filterKeySet = new HashSet();
    	filterKeySet.add("email");
    	filterKeySet.add("mail");
    	filterKeySet.add("emailaddress");
    	
		StringBuffer sb = new StringBuffer("(|");
	    
		Iterator filterIter = filterKeySet.iterator();
	    	String filterString = null;
	    	while (filterIter.hasNext()) {
	    		
	    		filterString = (String) filterIter.next();
	    		sb.append("(");
	    		sb.append(filterString);
	    		sb.append("=");
	    		// Escaping keeps a * in the address from acting as a wildcard, and keeps a ( or )
	    		// from changing the filter's nesting.
	    		sb.append(escapeFilterValue(email));
	    		sb.append(")");
	    	}
	    sb.append(")");

	    return sb.toString();
	}
	
	
	// Escapes the characters that have a special meaning in LDAP search filters.
	private static String escapeFilterValue(String value) {
		
		// Each input character is read once, so the backslashes written by earlier escapes are
		// never escaped again. Each escape is a backslash and two hex digits; for example a*(b
		// becomes a\2a\28b.
		StringBuffer escaped = new StringBuffer();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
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
		
		return filterEmail_;
	}

	
	public String getSelectorName() {

		return "mail";
	}


	// The LDAP filter finds entries by address; the certificates of an entry are checked as the
	// superclass does.
	public boolean matches(X509Certificate cert, TransactionId tid) throws CertStoreException {
		return super.matches(cert, tid);
	}

	
	public boolean equals(Object obj) {
		
		boolean equal = false;
		
		if (obj instanceof LDAPMailCertSelector) {
			
			LDAPMailCertSelector selector = (LDAPMailCertSelector) obj;			
			// Both the address held by the superclass and the lowercased filter must be equal.
			equal = ((this == selector) ||
					((emailAddress_.equals(selector.emailAddress_)) &&
					 (filterEmail_.equals(selector.filterEmail_))));
		}
		
		return equal;
	}
}
