package iaik.pki.store.certstore.memory;

import iaik.asn1.structures.Name;
import iaik.logging.TransactionId;
import iaik.pki.store.certstore.AbstractCertStore;
import iaik.pki.store.certstore.CertStore;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.CertStoreParameters;
import iaik.pki.store.certstore.selector.CertSelector;
import iaik.pki.store.certstore.selector.sdn.SubjectDNCertSelector;
import iaik.pki.utils.NameUtils;
import iaik.pki.utils.UtilsException;
import iaik.x509.X509Certificate;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * A memory-based certstore for storing and accessing certificates.
 */
class MemoryCertStore extends AbstractCertStore implements CertStore {

	
//	=========================================================================
//	MEMBER VARIABLES 
//	=========================================================================

	/**
	 * The certificate storage is realized by using a hash table. The 
	 * subjectDN in its normalized form serves as key. That leads 
	 * directly to a set of certificates with that subjectDN.
	 */
	protected Map certs_ = new Hashtable();
    
	protected CertStoreParameters params_;
	
	
	
	// =========================================================================
	// CONSTRUCTOR
	// =========================================================================
		
	/**
	 * Constructs a new MemoryCertStore object.
	 * @param params the parameters for this certificate store
	 * @param tid the transaction id
	 */
	MemoryCertStore(CertStoreParameters params, TransactionId tid)
		throws MemoryCertStoreException {
		
		
		// A memory store starts empty and is filled only through storeCertificate, so read-only
		// parameters are rejected. The type must be exactly "memory".
		if (params == null) {
			throw new NullPointerException("Parameter mustn't be null");
		}
		
		params_ = params;
		if (params_.isReadOnly()) {
			throw new MemoryCertStoreException ("ReadOnly Memory store doesn't make sense", null, 
				getClass().getName() + ":1");	
		}
		
		if (!params_.getType().equals("memory")) {
			throw new MemoryCertStoreException ("Parameters not suitable for this type of certstore", null,
				getClass().getName()+ ":2");
		}
	}
	
	
	
	// =========================================================================
	// CertStore Interface implementation
	// =========================================================================	 

	/**
	 * Returns all certificates matching the selector, which has to be a
	 * SubjectDNCertSelector.
	 * @param selector the certselector as restriction.
	 * @param transactionId the transaction id
	 * @return all matching certificates
	 */
	public X509Certificate[] getCertificates (CertSelector selector, TransactionId transactionId) throws CertStoreException {
		
		if (selector == null) {
			log_.error(transactionId, "Certselector mustn't be null",null);
			throw new NullPointerException("Certificate mustn't be null");
		}
		
		String normalizedSubject = null;
		try {
			// Lookup is by normalized subject DN, so certificates are found only if the selector
			// normalizes the same way storeCertificate does. Hashtable rejects null keys, so a
			// null normalized subject ends in NullPointerException at the get.
			normalizedSubject = ((SubjectDNCertSelector)selector).getNormalizedSubjectDN();
		} catch (ClassCastException cce) {
			throw new MemoryCertStoreException ("Cert selector is not a SubjectDNCertSelector.", cce, 
				getClass().getName()+":3");	
		}	
		Set certSet = (Set) certs_.get(normalizedSubject);
		

		if (certSet == null) {

            return new X509Certificate[0];                
		} else {

			Vector matchingCerts = new Vector();
			
			Iterator iterator = certSet.iterator();
			while (iterator.hasNext()) {
				X509Certificate cert = (X509Certificate) iterator.next();
				
				// The map narrows by subject only. The selector's own matches check applies any
				// further criteria.
				if (selector.matches(cert, transactionId)) {
					matchingCerts.add(cert);
				}			
			}
			X509Certificate[] result = new X509Certificate[matchingCerts.size()];
			result = (X509Certificate[]) matchingCerts.toArray(result);
			
			return result;
		}
	}

	public CertStoreParameters getParameters() {
		return params_;
	}

	public boolean isReadOnly() {
		return params_.isReadOnly();
	}

	public String getUniqueID() {
		return params_.getId();
	}

	
	
	// =========================================================================
	// CertStore Interface implementation
	// =========================================================================
	
	/**
	 * Adds a new certificate to the MemoryCertStore. Certificates with the
	 * same subject DN are stored side by side.
	 *
	 * @param cert the certificate to be added.
	 * @param transactionId the transaction id
	 */
	public void storeCertificate(X509Certificate cert, TransactionId transactionId) throws CertStoreException {
		
		if (cert == null) {
			log_.warn(transactionId, "Can't add certificate to memory cert store because it is null",null);
			throw new NullPointerException("Certificate mustn't be null");
		}
		
        // The subject must be a Name. Any other Principal type throws ClassCastException here,
        // before anything is logged.
        Name dn = (Name) cert.getSubjectDN();
           
        log_.debug(transactionId,
			"Adding certificate \"" + dn.getName() +
				"\" to memory cert store",
			null);

        try {
        
	        String normalizedName = NameUtils.getNormalizedName(dn);
	
	        Set certSet = null;         
	        // Certificates with the same normalized subject share one HashSet. A certificate equal
	        // to one already stored is kept only once.
	        if (certs_.containsKey(normalizedName)) {
	        	certSet = (Set) certs_.get(normalizedName);
	        } else {
	        	certSet = new HashSet();
	        	certs_.put(normalizedName, certSet);
	        }
         
	        certSet.add(cert);
        } catch (UtilsException e) {
        	log_.error(transactionId, "Error normalizing subject.", e);
        	throw new MemoryCertStoreException ("Error normalizing subject.", e, 
        		getClass().getName() + ":5");
        }
	}
	
	/**
	 * Removes a certificate from the MemoryCertStore.
	 *
	 * @param cert the certificate to be removed.
	 * @param transactionId the transaction id
	 * @return true if the certificate was removed or wasn't in the store.
	 */
	public boolean removeCertificate(X509Certificate cert, TransactionId transactionId) throws CertStoreException {
		if (cert == null) {
			throw new NullPointerException("Can't remove null from certstore");
		}
		String normalizedName = null; 
		try {
			normalizedName = NameUtils.getNormalizedName((Name) cert.getSubjectDN());
		} catch (UtilsException e) {
			throw new MemoryCertStoreException("Error normalizing subjectDN of certificate.", e, 
				getClass().getName() + ":6");
		}
		Set certSet = (Set) certs_.get(normalizedName);
		// Returns true and leaves the store unchanged when no set exists for the subject or the
		// certificate is not in it: a certificate that isn't in the store counts as removed.
		if (certSet == null || !certSet.remove(cert)) {
			return true;
		}
		// Empty sets are dropped, so certs_ holds only subjects with stored certificates. A lookup
		// for a removed subject then takes the empty-array path.
		if (certSet.isEmpty()) {
			certs_.remove(normalizedName);
		}
		return true;
	}
	
}
