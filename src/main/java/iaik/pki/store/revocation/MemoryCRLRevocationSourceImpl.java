package iaik.pki.store.revocation;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.logging.TransactionId;
import iaik.pki.revocation.SupportedCRLExtensions;
import iaik.x509.V3Extension;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;

import java.io.InputStream;
import java.security.PublicKey;
import java.security.cert.CRLException;
import java.util.Iterator;
import java.util.Set;

/**
 * Keeps the parsed CRL in memory and derives nextUpdate, thisUpdate, issuer, version and life
 * cycle time from it in init.
 */
class MemoryCRLRevocationSourceImpl extends CRLRevocationSourceImpl implements MemoryCRLRevocationSource {

  protected X509CRL crl_;

  /**
   * Creates a new instance of this <code>CRLRevocationSource</code>.
   *
   * @param uri String The uri of the crl.
   */
  public MemoryCRLRevocationSourceImpl(String uri) {
    super(uri);
  }

  ///////////////////////////////////////////////////////////////////////////
  //                          getter/setter methods                        //
  ///////////////////////////////////////////////////////////////////////////
  public X509CRL getCRL() {
    return crl_;
  }

  ///////////////////////////////////////////////////////////////////////////
  //                                    custom methods                     //
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Extracts some meta info from this revocation source's crl.
   * Sets the <tt>lifeCycleTime</tt> attribute to the difference between
   * <tt>nextUpdate</tt> and <tt>thisUpdate</tt>.
   * If <tt>nextUpdate</tt> is not present, the life cycle time is set to -1.
   *
   * @param tid <code>TransactionId</code> The transaction's id - just for log info.
   */
  protected void init(TransactionId tid) throws RevocationStoreException {
    // Requires crl_ to be set. When nextUpdate is present, thisUpdate is used without a null
    // check.
    nextUpdate_ = crl_.getNextUpdate();
    thisUpdate_ = crl_.getThisUpdate();
    // The issuer DN must be an iaik Name, otherwise the cast throws ClassCastException. readFrom
    // wraps that exception, while setCRL lets it propagate.
    issuerName_ = (Name) crl_.getIssuerDN();
    version_ = crl_.getVersion();
    if (nextUpdate_==null) {
      lifeCycleTime_ = -1;
    } else {
      // Example: thisUpdate 1,000,000 and nextUpdate 87,400,000 give a life cycle time of
      // 86,400,000 ms, one day.
      lifeCycleTime_ = nextUpdate_.getTime() - thisUpdate_.getTime();
    }
    log_.debug(tid,"Read new crl, nextUpdate "+nextUpdate_,null);
  }

  /**
   * Read the crl from the given stream.
   *
   * @param tid <code>TransactionId</code> The transaction's id - only for logging purposes.
   */
  public void readFrom(InputStream is, TransactionId tid) throws RevocationStoreException {
    try {
      // crl_ is replaced before init runs, so if init fails the new CRL stays stored. Every
      // exception, including runtime ones, is wrapped.
      crl_ = new X509CRL(is);
      init(tid);
    } catch (Exception e) {
      throw new RevocationStoreException("Can't load crl from stream",e,this.getClass().getName()+":3");
    }
  }

  /**
   * Sets the crl for this revocation source.
   *
   * @param crl The crl.
   */
  public void setCRL(X509CRL crl, TransactionId tid) throws RevocationStoreException {
    // A null is rejected before crl_ is touched, so the previous CRL is kept.
    if (crl == null) throw new NullPointerException("crl must not be null");
    crl_ = crl;
    init(tid);
  }

  /**
   * Returns the binary representation of this <code>CRLRevocationSource</code>.
   *
   * @return The binary representation.
   */
  public byte[] toByteArray() throws RevocationStoreException {
    if (crl_==null) {
      throw new RevocationStoreException("Crl not yet read",null,this.getClass().getName()+":1");
    }
    try {
      return crl_.getEncoded();
    } catch (CRLException e) {
      throw new RevocationStoreException("Can't encode crl",e,this.getClass().getName()+":2");
    }
  }

  /**
   * Returns the extension identified by the given oid in this revocation source's crl.
   *
   * @param oid The extension's object identifier.
   *
   * @return The extension.
   */
  public V3Extension getExtension(ObjectID oid)  throws RevocationStoreException {
    if (crl_==null) {
      throw new RevocationStoreException("Revocation source has not yet been initialized.",null,this.getClass().getName()+":3");
    }
    try {
      return crl_.getExtension(oid);
    } catch (X509ExtensionInitException e) {
      throw new RevocationStoreException("Error initializing extension.",e,this.getClass().getName()+":4");
    }
  }

  /**
   * Verifies the signature of this crl with the given public key.
   *
   * @param publicKey The public key to verify with.
   * @param issuerCert The cert from which the given publicKey comes.
   */
  public void verify(PublicKey publicKey, X509Certificate issuerCert) throws RevocationStoreException {
    // Every exception is wrapped, including one raised when no CRL has been loaded yet.
    try {
      crl_.verify(publicKey);
    } catch (Exception e) {
      throw new RevocationStoreException("CRL could not be verified.",e,this.getClass().getName()+":5");
    }
  }

  /**
   * Indicates whether this revocation source has unsupported critical extensions.
   *
   * @return <code>true</code> iff this revocation source has unsupported critical extensions.
   */
  public boolean hasUnsupportedCriticalExtensions() {

    // Needs a loaded CRL. A null set means the CRL has no critical extensions.
    Set criticalExtensions = crl_.getCriticalExtensionOIDs();
    if (criticalExtensions==null) {
      return false;
    }
    Iterator i = criticalExtensions.iterator();
    String objectID;
    while (i.hasNext()) {
      objectID = (String) i.next();
      // OIDs are compared as strings against SupportedCRLExtensions.EXTENSIONS. The first
      // unsupported one ends the check.
      if (!SupportedCRLExtensions.EXTENSIONS.contains(objectID)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Delegates to the CRL, matching equals, which also compares CRLs. Needs a loaded CRL.
   */
  public int hashCode() {
    return crl_.hashCode();
  }

  /**
   * Checks for equality of the instances.
   *
   * @param other Object The object to compare to.
   *
   * @return true iff both instances are identical.
   */
  public boolean equals(final Object other) {
    // Both sides need a loaded CRL. Equality additionally requires the superclass checks to pass.
    if (!super.equals(other)) return false;
    if (!(other instanceof MemoryCRLRevocationSourceImpl)) return false;
    MemoryCRLRevocationSourceImpl crlRevocationSource = (MemoryCRLRevocationSourceImpl) other;
    if (!crl_.equals(crlRevocationSource.getCRL())) return false;
    return true;
  }

}
