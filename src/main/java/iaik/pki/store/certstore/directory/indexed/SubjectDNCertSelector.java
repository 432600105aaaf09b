package iaik.pki.store.certstore.directory.indexed;

import iaik.asn1.structures.Name;
import iaik.logging.TransactionId;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.directory.DirectoryCertSelector;
import iaik.pki.store.certstore.selector.sdn.DefaultSubjectDNCertSelector;
import iaik.pki.store.certstore.utils.SubjectDNIndexer;
import iaik.x509.X509Certificate;

/**
* A class implementing DirectoryCertSelector
*/
class SubjectDNCertSelector extends DefaultSubjectDNCertSelector 
	implements DirectoryCertSelector
{

    
    /**
     * The index to be used for the lookup in an indexed directory store
     */
    String index_;
    
    
    // CONSTRUCTORS
    //**************************************************************************
	    
	/**
	 * Constructor to create SubjectDNCertificateSelector instance.
	 */	
	SubjectDNCertSelector() 
	{
	    // index_ stays null, so index-level matching has no reference index.
	    super();
	}
    
	
	SubjectDNCertSelector(X509Certificate referenceCertificate) 
		throws CertStoreException
	{
		super(referenceCertificate);
        
        // subjectDN_ is the field left by the superclass constructor from the reference
        // certificate's subject.
        index_ = getIndex(subjectDN_);
	}

	
	SubjectDNCertSelector(Name subject) throws CertStoreException 
	{
	    super(subject);
        
        index_ = getIndex(subject);
	}
	

	SubjectDNCertSelector(String subject) throws CertStoreException
	{
	    super(subject);

        // The index is computed directly from the DN string, with no parsed Name in between.
        index_ = SubjectDNIndexer.getInstance().getSubjectIndex(subject);
	}
	

	// the directory crt select methods
    /**
     * Returns the index to be used for a directory lookup.
     */
    public String getIndex()
    {
        return index_;
    }
    
    
    public String getSelectorName()
    {
        // Must equal the table name "subjectdn", which is used by SubjectDNTable and
        // MasterIndexTable.
        return "subjectdn";
    }
	
    
	/**
	 * Tests whether a certificate fulfills the certificate selection criteria of this
	 * certificate selector. The given certificate is tested by constructing the
	 * subject DN index for it and compare it with the index of the reference certificate.
	 * 
	 * @param crtTest the certificate to test
	 * @return true, if the certificate matches
	 * @throws CertStoreException if the index cannot be computed
	 */
	@Override
	public boolean matches(X509Certificate crtTest, TransactionId tid)
		throws CertStoreException
	{
		if( crtTest == null ) {
			throw new NullPointerException("Argument \"cert\" must not be null.");
		}
		
		// With a reference DN, the superclass compares the full name. Without one, only indices
		// are compared, so any certificates whose subjects give the same index match.
		if (subjectDN_ != null) {
			return super.matches(crtTest, tid);
		} else {
		    // if no reference certificate is available, the test is done
			// on the index level.
		    String testIndex = getIndex((Name) crtTest.getSubjectDN());				
			return testIndex.equals(index_);
		}
	}

    
    // PRIVATE METHODS
    //**************************************************************************

	private String getIndex(Name subjectDN) 
	    throws CertStoreException 
	{
	    return SubjectDNIndexer.getInstance().getSubjectIndex(subjectDN);
	}
	
}
