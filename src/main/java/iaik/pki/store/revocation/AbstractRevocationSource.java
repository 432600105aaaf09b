package iaik.pki.store.revocation;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.revocation.RevocationSourceTypes;
import iaik.x509.X509Certificate;

import java.io.InputStream;
import java.util.Date;

/**
 * AbstractRevocationSource serves as basis for a RevocationSource holding
 * OCSP revocation data or CRL revocation data.
 */
abstract class AbstractRevocationSource implements RevocationSource {

  /**
   * The log...
   */
  static protected Log log_ = LogFactory.getLog("pki");

  
  /**
   * Type of this revocation data
   */
  protected String type_;
  
  /**
   * Certificate holding the certificate the revocation data refers to
   */
  protected X509Certificate issuer_;
  
  /**
   * URI where the revocation data was/is hosted
   */
  protected String uri_;

  /**
   * Date of revocation data.
   */
  protected Date thisUpdate_;
  
  /**
   * Time when revocation data was downloaded.
   */
  protected Date downloadTime_ = null;
 
  /**
   * Life cycle time of revocation data.
   */
  protected long lifeCycleTime_;

  
  /**
   * Whether this revocation source is a supplemental one.
   */
  protected boolean isSupplemental_ = false;
  
  
  /**
   * Constructor for this abstract class.
   * 
   * @param type The type of revocation data. Must be one of RevocationSourceTypes.ALL or "crldb".  
   * @param uri The uri the data can be retrieved from, if arbitrary. Must not be null. May be empty.
   */
  public AbstractRevocationSource(String type, String uri) {   
    // A null type throws NullPointerException here unless ALL contains null. The type is checked
    // before the URI, so a bad type is reported first.
    if (!RevocationSourceTypes.ALL.contains(type) && !type.equals("crldb")) {
      throw new IllegalArgumentException("Wrong \"type\" parameter. Must be one of \"crl\" or \"ocsp\" or \"crldb\".");
    }
    type_ = type;
    
    // An empty URI is accepted. setUri and setURI do no null check, so uri_ can become null later,
    // and equals would then throw.
    if (uri == null) {
      throw new NullPointerException("URI mustn't be null");
    }
    uri_ = uri;
  }

  
  /** 
   * {@inheritDoc}
   */
  public String getType() {
    return type_;
  }

  
  /** 
   * {@inheritDoc}
   */
  public String getUri() {
    return uri_;
  }
  
  /**
   * {@inheritDoc}
   */
  public void setUri(String uri) {
    uri_ = uri;
  }
  
  /** 
   * {@inheritDoc}
   */
  public Date getTime() {
    return thisUpdate_;
  }
  
  
  /** 
   * {@inheritDoc}
   */
  public abstract byte[] toByteArray() throws RevocationStoreException;
  
  /** 
   * {@inheritDoc}
   */
  public abstract void readFrom(InputStream revocationInput, TransactionId tid) throws RevocationStoreException;

  
  /** 
   * {@inheritDoc}
   */
  public X509Certificate getIssuer() {
    return issuer_;
  }

  /** 
   * {@inheritDoc}
   */
  public void setIssuer(X509Certificate issuer_) {
    // The parameter shadows the field, so the "this." qualifier is required.
    if (issuer_==null) {
      throw new NullPointerException("Issuer certificate must not be null");
    }
    this.issuer_ = issuer_;
  }
  
  /** 
   * {@inheritDoc}
   */
  public Date getDownloadTime() {
    return downloadTime_;
  }
  
  /** 
   * {@inheritDoc}
   */
  public long getLifeCycleTime() {
    return lifeCycleTime_;
  }
  
  /** 
   * {@inheritDoc}
   */
  public void setDownloadTime(Date downloadTime_) {
    this.downloadTime_ = downloadTime_;
  }
  
  /** 
   * {@inheritDoc}
   */
  public void setURI(String uri) {
    uri_ = uri;
  }
  
  /** 
   * {@inheritDoc}
   */
  public boolean isSupplemental() {
    return isSupplemental_;
  }
  
  /** 
   * {@inheritDoc}
   */
  public void setIsSupplemental() {
    // A one-way flag: nothing shown here clears it again.
    isSupplemental_ = true;
  }
  
  /** 
   * {@inheritDoc}
   */
  public boolean equals(Object other) {
    // Compares type, issuer, issue time, URI and lifecycle time only. Download time and the
    // supplemental flag are ignored. issuer_ and thisUpdate_ must be set first, or this throws
    // NullPointerException.
    if (!(other instanceof RevocationSource)) {
      return false;
    }
    
    RevocationSource revocationSource = (RevocationSource) other;
    
    if (!type_.equals(revocationSource.getType())) {
      return false;
    }
    
    if (!issuer_.equals(revocationSource.getIssuer())) {
      return false;
    }
    
    if (!thisUpdate_.equals(revocationSource.getTime())) {
      return false;
    }
    
    if (!uri_.equals(revocationSource.getUri())) {
      return false;
    }
    
    if (lifeCycleTime_ != revocationSource.getLifeCycleTime()) {
      return false;      
    }
    
    return true;
  }
}
