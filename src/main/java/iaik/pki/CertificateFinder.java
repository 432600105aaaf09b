package iaik.pki;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.store.certinfo.CertInfoStore;
import iaik.pki.store.certstore.CertStore;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.selector.CertSelector;
import iaik.pki.store.certstore.selector.X509CertSelector;
import iaik.pki.store.certstore.selector.email.EmailCertSelectorFactory;
import iaik.pki.store.certstore.selector.is.IssuerSerialCertSelectorFactory;
import iaik.pki.store.certstore.selector.kv.KeyValueCertSelectorFactory;
import iaik.pki.store.certstore.selector.sdn.SubjectDNCertSelectorFactory;
import iaik.pki.store.certstore.selector.ski.SubjectKeyIdentifierCertSelectorFactory;
import iaik.x509.X509Certificate;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * This class is used for searching certificates
 * in certstores.
 * It searches all certificate stores for certificates. If one certstore
 * fails, the error is logged and the find-operation
 * is still carried out on the other certstores.
 * 
 */
public class CertificateFinder {
	
	/** 
	 * Logging object to log debug, warning and error messages in context of
	 * certificate finding. 
	 */
	protected static Log log_ = LogFactory.getLog("pki");

	/**
     * The <code>CertInfoStore</code> containing all information about the certificate 
     * stores available on the system which are allowed for searching. 
     */
    protected CertInfoStore certInfoStore_ = null;
    
    /**
     * Private, so every instance and subclass must supply a CertInfoStore through the protected
     * constructor.
     */
    private CertificateFinder() {}
    
    /**
     * Creates a new CertificateFinder based on the given CertInfoStore.
     */
    protected CertificateFinder(CertInfoStore certInfoStore) {
        certInfoStore_ = certInfoStore;
    }
    
	/**
	 * Invokes getCertificates() on all certstores returned by CertInfoStore.getCertStores() and returns
	 * an array containing all certificates found in all certstores.  
	 * For X509CertSelectors, a store specific selector is created for each certstore
	 * and the found certificates are additionally checked with the given selector.
	 * Other selectors are passed to the certstores unchanged.
	 * @param certSelector The CertSelector used for finding the certificates in the certstores
	 * @param tid The caller may specify a TransactionId for logging from a different component.
	 * @return An array containing all X509Certificates found in the specified
	 * certstores
	 */
	public X509Certificate[] getCertificates(CertSelector certSelector, TransactionId tid) throws CertStoreException {
		// Checked before any certstore is asked for, so a null selector queries nothing.
		if (certSelector == null) {
			throw new NullPointerException("Argument \"certSelector\" must not be null.");
		}

		// Certificates returned by the certstores, before they are checked with matches()
		Set tmpResult = new HashSet();
		// Sets drop certificates returned by more than one store, as decided by the certificate's
		// equals().
		Set result = new HashSet();
		Collection certStores = certInfoStore_.getCertStores(tid);
		
		// For X509CertSelectors all returned certificates from all certstores are collected and
		// additionally matched, because certstores may not be able to compare all
		// selector criteria themselves.
		if (certSelector instanceof X509CertSelector) {
			// search according to all components of X509CertSelector
			// supported by our certstores
			int selectorType;
			X509CertSelector x509CertSelector = (X509CertSelector)certSelector;
			// Only one criterion drives the store search, in this priority: subject DN, issuer
			// plus serial, email, subject key identifier, public key. Any further criteria are
			// left to matches() below.
			if (x509CertSelector.getSubjectDN() != null) {
				selectorType = 0;
			}
			else if ((x509CertSelector.getNormalizedIssuer() != null) &&
				(x509CertSelector.getSerialNumber() != null)) {
				selectorType = 1;
			}
			else if (x509CertSelector.getEmailAddress() != null) {
				selectorType = 2;
			}
			else if (x509CertSelector.getSubjectKeyIdentifier() != null) {
				selectorType = 3;
			}
			else if (x509CertSelector.getPublicKey() != null) {
				selectorType = 4;
			}
			else if (x509CertSelector.getNormalizedIssuer() != null) {
				// An issuer or a serial number alone is rejected instead of being searched. The
				// third argument tags where the error was raised.
				throw new CertStoreException(
					"Pure issuer search is not supported.",
					null,
					getClass().getName() + ":1"
				);
			}
			else if (x509CertSelector.getSerialNumber() != null) {
				throw new CertStoreException(
					"Pure serial number search is not supported.",
					null,
					getClass().getName() + ":2"
				);
			}
			else {
				// Returns an empty array without querying any store.
				log_.info(tid, "Cert selector does not specify any search criteria.", null);
				return new X509Certificate[] { };
			}
			Iterator it = certStores.iterator();
			while(it.hasNext()) {
				try {
					CertStore certStore = (CertStore)it.next();
					// The type is read per store, so each factory builds a selector that store
					// understands.
					String certStoreType = certStore.getParameters().getType();
					CertSelector actualCertSelector = null;
					// search for any of the cert selector parameters
					switch(selectorType) {
						case 0:
							actualCertSelector = SubjectDNCertSelectorFactory.createCertSelector(
								x509CertSelector.getSubjectDN(),
								certStoreType
							);
						break;
						case 1:
							actualCertSelector = IssuerSerialCertSelectorFactory.createCertSelector(
								x509CertSelector.getNormalizedIssuer(),
								true, // do comparisons with a normalized DN
								x509CertSelector.getSerialNumber(),
								certStoreType
							);
						break;
						case 2:
							actualCertSelector = EmailCertSelectorFactory.createCertSelector(
								x509CertSelector.getEmailAddress(),
								certStoreType
							);
						break;
						case 3:
							actualCertSelector = SubjectKeyIdentifierCertSelectorFactory.createCertSelector(
								x509CertSelector.getSubjectKeyIdentifier(),
								certStoreType
							);
						break;
						case 4:
							actualCertSelector = KeyValueCertSelectorFactory.createCertSelector(
								x509CertSelector.getPublicKey(),
								certStoreType
							);
						break;
					}
					// Results go into tmpResult, not result, so only certificates passing
					// matches() are returned.
					X509Certificate[] certs = certStore.getCertificates(actualCertSelector, tid);
					for (int j=0; j<certs.length; j++) {
						tmpResult.add(certs[j]);
					}
				}
				catch(CertStoreException cse) {
					if (log_ != null) {
						log_.debug(tid,
							"Error accessing certstore: " + cse.getMessage(),
							null
						);
					}
				}
			}
			// now that we collected all certs we can call matches()
			it = tmpResult.iterator();
			// A certificate whose match check throws is logged and left out of the result.
			while(it.hasNext()) {
				X509Certificate actualCert = (X509Certificate)it.next();
				try {
					if (x509CertSelector.matches(actualCert, tid)) {
						result.add(actualCert);
					}
				}
				catch(CertStoreException cse) {
					// The exception is logged only; the certificate is left out of the result.
					log_.debug(
						tid,
						"Could not check if certificate (subjectDN: " +
						actualCert.getSubjectDN() +", serial number: " +
						actualCert.getSerialNumber() +") matches " + 
						"certificate selector: " + cse.getMessage(),
						null
					);
				}
			}
		}
		else {
			// not an X509CertSelector: pass it to the certstores unchanged
			Iterator it = certStores.iterator();
			// Store results are added directly, without a matches() check.
			while(it.hasNext()) {
				try {
					CertStore certStore = (CertStore)it.next();
					X509Certificate[] certs = certStore.getCertificates(certSelector, tid);
					for (int j=0; j<certs.length; j++) {
						result.add(certs[j]);
					}
				}
				catch(CertStoreException cse) {
					if (log_ != null) {
						log_.debug(
							tid,
							"Error accessing certstore: " + cse.getMessage(),
							null
						);
					}
				}
			}
		}		
		// The array is sized exactly, so toArray fills and returns it. Element order follows the
		// HashSet, not the store order.
		X509Certificate[] certArray = new X509Certificate[result.size()];
		log_.debug(tid, "Found " + certArray.length + " certificates.", null);
		return (X509Certificate[])result.toArray(certArray);
	}
}
