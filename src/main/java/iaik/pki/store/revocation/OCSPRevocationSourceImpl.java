/*
 * Holds one OCSP response as a revocation source of type "ocsp" and derives from it the chosen
 * single response, next update, archive cutoff and life cycle time. readFrom parses a response
 * from a stream and setOCSPResponse takes one already parsed; both then call init, which rejects a
 * non-successful status or a non-basic response type and fills the derived fields. setReqCert has
 * to be called before either of them for the single response to be picked by certificate;
 * otherwise the first entry is used. Equality and hash code work on the encoded response, so they
 * need a response to have been set.
 */
package iaik.pki.store.revocation;

import iaik.logging.TransactionId;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.OCSPException;
import iaik.x509.ocsp.OCSPResponse;
import iaik.x509.ocsp.ReqCert;
import iaik.x509.ocsp.Response;
import iaik.x509.ocsp.SingleResponse;
import iaik.x509.ocsp.extensions.ArchiveCutoff;

import java.io.InputStream;
import java.util.Date;

class OCSPRevocationSourceImpl
 extends AbstractRevocationSource
 implements OCSPRevocationSource
{
  /**
   * The raw response; null until readFrom or setOCSPResponse succeeds, which toByteArray checks
   * for.
   */
  protected OCSPResponse ocsp_;

  protected BasicOCSPResponse basicResponse_;

  protected SingleResponse singleResponse_;

  /**
   * Selects the single response in init; when null, the first single response of the basic
   * response is taken instead.
   */
  protected ReqCert reqCert_;

  /**
   * Stays null when the single response carries no nextUpdate, in which case init sets the life
   * cycle time to -1.
   */
  protected Date nextUpdate_ = null;

  /**
   * Taken from the single response's extension, else from the response-level extension, else null.
   */
  protected Date archiveCutoff_;

  public OCSPRevocationSourceImpl(String uri)
  {
    super("ocsp", uri);
  }

  public OCSPResponse getOCSPResponse()
  {
    return ocsp_;
  }

  public byte[] toByteArray()
    throws RevocationStoreException
  {
    // Signals a missing response with a store exception tagged ":1" instead of failing on the null
    // field.
    if (ocsp_ == null)
      throw new RevocationStoreException("OCSP not yet read",
                                         null,
                                         getClass().getName() + ":1");
    return ocsp_.getEncoded();
  }

  protected void init(TransactionId tid)
    throws RevocationStoreException
  {
    // status 0: successful
    if (ocsp_.getResponseStatus() == 0)
    {
      Response response = ocsp_.getResponse();
      log_.info(tid, "OCSP response successfully received", null);
      
      // Only the basic response type is handled; any other type is logged and rejected with code
      // ":4", so the cast below cannot fail.
      if (!response.getResponseType().equals(BasicOCSPResponse.responseType))
      {
        log_.error(tid, "Cannot handle this ocsp response type " + response.getResponseType(), null);
        throw new RevocationStoreException("Unknown ocsp response type: " + response.getResponseType(),
                                           null, 
                                           getClass().getName() + ":4");
      }
      
      basicResponse_ = (BasicOCSPResponse) response;
      SingleResponse singleResp = null;
      
      // get the single response for the requested certificate, or the first one
      if (reqCert_ != null)
      {
        try
        {
          // An OCSPException here is logged and rethrown as a store exception without its cause.
          singleResp = basicResponse_.getSingleResponse(reqCert_);
          singleResponse_ = singleResp;
        }
        catch (OCSPException e)
        {
          log_.error(tid, "Could not extract single response from ocsp response.", e);
          throw new RevocationStoreException("Could not extract single response from ocsp response",
                                             null, 
                                             getClass().getName() + ":1");
        }
      }
      else
      {
        // Without a ReqCert, a response covering several certificates is read for its first entry
        // only.
        SingleResponse[] responses = basicResponse_.getSingleResponses();
        singleResp = responses[0];
        singleResponse_ = singleResp;
      }
      
      // get the archive cutoff time, if available
      try
      {
        // try to get archiveCutoff from the single response
        archiveCutoff_ = singleResp.getArchiveCutoff();
      }
      catch (X509ExtensionInitException e)
      {
        // An extension that cannot be parsed counts as absent, so the response-level extension
        // below is still tried.
        archiveCutoff_ = null;
      }
      if (archiveCutoff_ == null)
      {
        // try to get archiveCutoff from the response extension
        try
        {
          // getExtension gives null when the response has no ArchiveCutoff extension, leaving the
          // field null.
          ArchiveCutoff archiveCutoffExt = (ArchiveCutoff)basicResponse_.getExtension(ArchiveCutoff.oid);
          if (archiveCutoffExt != null)
            archiveCutoff_ = archiveCutoffExt.getCutoffTime();
        }
        catch (X509ExtensionInitException e1)
        {
          // ignore
          archiveCutoff_ = null;
        }
      }
      
      nextUpdate_ = singleResp.getNextUpdate();
      // The time base is the single response's thisUpdate, the time its status is known to be
      // correct, so an answer past its nextUpdate is not taken as fresh for a recent producedAt.
      thisUpdate_ = singleResp.getThisUpdate();

      // -1 marks an unknown life cycle, which RevocationSourceStoreCache checks for. Example:
      // thisUpdate 10:00 and nextUpdate 16:00 give 21,600,000 ms.
      if (nextUpdate_ == null)
        lifeCycleTime_ = -1;
      else
        lifeCycleTime_ = nextUpdate_.getTime() - thisUpdate_.getTime();
    }
    else
    {
      // Any status other than 0 (successful) is logged with its number and name and then rejected
      // with code ":3".
      log_.error(tid, "Got the following ocsp response status: " + ocsp_.getResponseStatus() + " ("
                      + ocsp_.getResponseStatusName() + ")", null);
    
      throw new RevocationStoreException("Could not get a successfull ocsp response", null, getClass()
        .getName() + ":3");
    }
  }

  public void readFrom(InputStream is, TransactionId tid)
    throws RevocationStoreException
  {
    try
    {
      // Any parsing failure is wrapped with its cause; init is not reached and the derived fields
      // keep their old values.
      ocsp_ = new OCSPResponse(is);
    }
    catch (Exception e)
    {
      throw new RevocationStoreException("Error creating ocsp response", e, getClass().getName() + ":2");
    }

    // Runs after parsing so that the derived fields always describe the response just read.
    init(tid);
  }

  public BasicOCSPResponse getBasicResponse()
  {
    return basicResponse_;
  }

  public SingleResponse getSingleResponse()
  {
    return singleResponse_;
  }

  public void setReqCert(ReqCert reqCert)
  {
    this.reqCert_ = reqCert;
  }

  public void setOCSPResponse(OCSPResponse response, TransactionId tid)
    throws RevocationStoreException
  {
    // Null is refused up front, before init would dereference it.
    if (response == null)
      throw new NullPointerException("OCSP response must not be set to null");
    this.ocsp_ = response;
    init(tid);
  }

  public Date getNextUpdate()
  { 
    return nextUpdate_;
  }

  public Date getArchiveCutoff()
  {
    return archiveCutoff_;
  }

  public int hashCode()
  {
    // Hashes the encoded bytes, matching equals, which compares the encoded form.
    return Util.calculateHashCode(ocsp_.getEncoded());
  }

  public boolean equals(Object other)
  {
    // Base-class equality must hold first; only then are the two encoded responses compared.
    if (!super.equals(other))
      return false;

    if (!(other instanceof OCSPRevocationSourceImpl))
      return false;
    OCSPRevocationSourceImpl ocspRevocationSource = (OCSPRevocationSourceImpl)other;
    if (!CryptoUtils.equalsBlock(this.ocsp_.getEncoded(),
                                 ocspRevocationSource.getOCSPResponse().getEncoded()))
      return false;

    return true;
  }

}
