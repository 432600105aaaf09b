/*
 * Reads certificates from an LDAP server through JNDI, opening a new connection for each search.
 * getCertificates turns the caller's selector into an LDAPCertSelector via convertCertSelector and
 * wraps its filter in parentheses when needed. It then searches the whole subtree below the base
 * DN, decodes every byte-array value of the certificate attributes, and keeps those the original
 * selector matches. Storing and removing always throw, and the parameters are the only state
 * shared between calls.
 */
package iaik.pki.store.certstore.ldap;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.AbstractCertStore;
import iaik.pki.store.certstore.CertStore;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.CertStoreParameters;
import iaik.pki.store.certstore.selector.CertSelector;
import iaik.x509.X509Certificate;

import java.security.cert.CertificateException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;

/**
 * A read-only cert store reading certificates from an LDAP directory. The entries below the
 * base DN that match the selector's LDAP filter are searched through JNDI, and their
 * certificate attributes (userCertificate, cACertificate) are returned.
 */
public class LDAPCertStore extends AbstractCertStore implements CertStore {

	/**
	 * The attributes read from the entries found. Both the ";binary" transfer form and the
	 * plain name are requested, since servers return stored values under either.
	 */
	private static final String[] CERT_ATTRIBUTES = { "userCertificate;binary",
		"cACertificate;binary", "userCertificate", "cACertificate" };

	/**
	 * The parameters of this store.
	 */
	protected LDAPCertStoreParameters params_;

	/**
	 * Creates an LDAP cert store.
	 * 
	 * @param params the parameters of the store
	 * @param tid the transaction id
	 */
	public LDAPCertStore(LDAPCertStoreParameters params, TransactionId tid) {
		// Checked first because the log line below reads host, port and base DN from params.
		if (params == null) {
			throw new NullPointerException("Argument \"params\" must not be null.");
		}
		params_ = params;
		// Only logs; no connection is made until a search runs.
		log_.debug(tid, "Created LDAP cert store for ldap://" + params_.getHost() + ":"
			+ params_.getPort() + ", base DN \"" + params_.getBaseDN() + "\".", null);
	}

	/**
	 * Searches the directory with the selector's LDAP filter and returns the certificates of
	 * the entries found that the selector matches. Default subject DN, email and issuer/serial
	 * selectors are converted to LDAP selectors first.
	 * 
	 * @param selector the selector
	 * @param tid the transaction id
	 * @return the certificates found, an empty array if none
	 * @throws CertStoreException if the selector is not supported or the search fails
	 */
	public X509Certificate[] getCertificates(CertSelector selector, TransactionId tid)
		throws CertStoreException {
		// A null selector gives a NullPointerException rather than a CertStoreException.
		if (selector == null) {
			throw new NullPointerException("Argument \"selector\" must not be null.");
		}
		LDAPCertSelector ldapSelector = convertCertSelector(selector, tid);
		// Selectors that can be neither used directly nor converted fail with identifier ":1"
		// before any connection is opened.
		if (ldapSelector == null) {
			throw new LDAPCertStoreException("Cert selector not supported by LDAP cert store.", null,
				getClass().getName() + ":1");
		}
		String filter = ldapSelector.getFilterString();
		// A filter of a single "attr=value" comes without parentheses.
		if (!filter.startsWith("(")) {
			// For example "cn=A" becomes "(cn=A)"; a filter that already starts with "(" is kept
			// as is.
			filter = "(" + filter + ")";
		}
		log_.debug(tid, "Searching LDAP cert store with filter " + filter, null);

		Hashtable env = new Hashtable();
		// Names the JDK's built-in LDAP provider by its class name, so that provider must be
		// available at run time.
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, "ldap://" + params_.getHost() + ":" + params_.getPort());

		// A HashSet returns a certificate only once when it appears in several entries or under
		// both attribute forms, since equal encodings compare equal.
		Set results = new HashSet();
		DirContext ctx = null;
		try {
			// The connection is opened inside the try so the finally block can close it; if
			// opening fails, ctx stays null and the close is skipped.
			ctx = new InitialDirContext(env);
			SearchControls controls = new SearchControls();
			// Subtree scope covers the base entry and everything below it.
			controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			// Limits the returned attributes to the four certificate forms, so other attributes of
			// the entries are not transferred.
			controls.setReturningAttributes(CERT_ATTRIBUTES);
			// The base DN is parsed as an LdapName; an invalid DN throws a NamingException and
			// fails the call like any search error.
			NamingEnumeration entries = ctx.search(new LdapName(params_.getBaseDN()), filter, controls);
			while (entries.hasMore()) {
				SearchResult entry = (SearchResult) entries.next();
				NamingEnumeration attributes = entry.getAttributes().getAll();
				while (attributes.hasMore()) {
					Attribute attribute = (Attribute) attributes.next();
					// The attribute type without options such as ";binary".
					String type = attribute.getID();
					// For example "userCertificate;binary" becomes "userCertificate"; the
					// comparison below ignores case because LDAP attribute type names are
					// case-insensitive.
					if (type.indexOf(';') >= 0) {
						type = type.substring(0, type.indexOf(';'));
					}
					// Any other attribute the server returns is ignored.
					if (!type.equalsIgnoreCase("userCertificate") && !type.equalsIgnoreCase("cACertificate")) {
						continue;
					}
					NamingEnumeration values = attribute.getAll();
					while (values.hasMore()) {
						Object value = values.next();
						// Values that JNDI delivers as anything other than byte arrays, such as
						// strings, are skipped.
						if (!(value instanceof byte[])) {
							continue;
						}
						try {
							// A value that cannot be decoded as a certificate throws
							// CertificateException; it is logged and skipped without ending the
							// search.
							X509Certificate cert = new X509Certificate((byte[]) value);
							// Matching uses the caller's original selector, not the converted one,
							// so the server filter only narrows the results and this check
							// confirms each certificate.
							if (selector.matches(cert, tid)) {
								results.add(cert);
							}
						} catch (CertificateException e) {
							log_.warn(tid, "Skipping undecodable certificate of entry \""
								+ entry.getName() + "\".", e);
						}
					}
				}
			}
		} catch (NamingException e) {
			// Any naming failure, whether connecting, parsing the base DN, searching or
			// enumerating, aborts the call with identifier ":2", and certificates already
			// collected are discarded.
			throw new LDAPCertStoreException("LDAP search failed.", e, getClass().getName() + ":2");
		} finally {
			// Runs after both success and failure; a close error is only logged, so it cannot hide
			// the result or the original exception.
			if (ctx != null) {
				try {
					ctx.close();
				} catch (NamingException e) {
					log_.debug(tid, "Cannot close LDAP connection.", e);
				}
			}
		}
		// The array is sized to the set so toArray fills it in place; when nothing is found, the
		// result is a zero-length array, never null.
		X509Certificate[] certs = new X509Certificate[results.size()];
		return (X509Certificate[]) results.toArray(certs);
	}

	/**
	 * Always fails: the LDAP cert store is read-only.
	 * 
	 * @param cert the certificate
	 * @param tid the transaction id
	 * @throws CertStoreException always
	 */
	public void storeCertificate(X509Certificate cert, TransactionId tid) throws CertStoreException {
		// Thrown with identifier ":3" no matter what the parameters say about read-only.
		throw new LDAPCertStoreException("LDAP cert store is read-only.", null,
			getClass().getName() + ":3");
	}

	/**
	 * Always fails: the LDAP cert store is read-only.
	 * 
	 * @param cert the certificate
	 * @param tid the transaction id
	 * @return never
	 * @throws CertStoreException always
	 */
	protected boolean removeCertificate(X509Certificate cert, TransactionId tid)
		throws CertStoreException {
		// Identifier ":4" distinguishes this failure from the store case.
		throw new LDAPCertStoreException("LDAP cert store is read-only.", null,
			getClass().getName() + ":4");
	}

	/**
	 * @return the parameters of this store
	 */
	public CertStoreParameters getParameters() {
		return params_;
	}

	/**
	 * @return whether the store is read-only, as its parameters say
	 */
	public boolean isReadOnly() {
		// With DefaultLDAPCertStoreParameters this is always true.
		return params_.isReadOnly();
	}

	/**
	 * @return the id of the store's parameters
	 */
	public String getUniqueID() {
		return params_.getId();
	}

	/**
	 * Converts a default selector to an LDAP selector; returns <code>null</code> for selectors
	 * that cannot be converted.
	 */
	private LDAPCertSelector convertCertSelector(CertSelector selector, TransactionId tid)
		throws CertStoreException {
		// An LDAP selector is used unchanged, without conversion.
		if (selector instanceof LDAPCertSelector) {
			return (LDAPCertSelector) selector;
		}
		// The conversion is inherited from AbstractCertStore with target type "ldap".
		CertSelector converted = convertDefaultCertSelector(selector, "ldap", tid);
		// If the result is not an LDAP selector, null is returned, and getCertificates turns that
		// into the ":1" failure.
		return (converted instanceof LDAPCertSelector) ? (LDAPCertSelector) converted : null;
	}

}
