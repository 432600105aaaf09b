/*
 * Hands out subject-DN certificate selectors for the indexed directory store: each getCertSelector
 * overload wraps its argument in this package's SubjectDNCertSelector, and getSupportedType names
 * the store type these selectors serve.
 */
package iaik.pki.store.certstore.directory.indexed;

import iaik.asn1.structures.Name;
import iaik.pki.store.certstore.CertStoreException;
import iaik.x509.X509Certificate;

/**
 * Factory class for creating SubjectDNCertSelectors.
 */
public class SubjectDNCertSelectorHandler 
	implements iaik.pki.store.certstore.selector.sdn.SubjectDNCertSelectorHandler
{
    
	public iaik.pki.store.certstore.selector.sdn.SubjectDNCertSelector getCertSelector(X509Certificate cert)
	    throws CertStoreException
    {
        // The constructor computes the subject DN index at once, so a failure to build it surfaces
        // here as a CertStoreException.
        return new SubjectDNCertSelector(cert);
    }
	
	
	public iaik.pki.store.certstore.selector.sdn.SubjectDNCertSelector getCertSelector(Name name)
	    throws CertStoreException
	{
	    return new SubjectDNCertSelector(name);
	}
	
	
	public iaik.pki.store.certstore.selector.sdn.SubjectDNCertSelector getCertSelector(String subjectDN)
	    throws CertStoreException 
	{
	    return new SubjectDNCertSelector(subjectDN);
	}
	
	
	public String getSupportedType() 
	{
	    return "indexeddirectory";
	}
}
