package iaik.pki.store.revocation;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.x509.ocsp.OCSPRequest;

import java.io.InputStream;
import java.util.Collection;
import java.util.Iterator;

/**
 * Class used to download revocation info from a ocsp responder. This
 * class can have "connect" and "read" timeouts set, thus preventing
 * lengthy update procedures from hanging.
 *
 * @see RevocationInfoRetriever
 */
class OCSPRetriever implements RevocationInfoRetriever {

  protected static Log log_ = LogFactory.getLog("pki");

  protected int connectTimeout_ = 60000;

  protected int readTimeout_ = 60000;

  /**
   * supplementalRequestData must hold an OCSPRequest. Only the first one found is used, and other
   * elements are ignored.
   */
  public synchronized void update(RevocationSource source, Collection supplementalRequestData, TransactionId tid) throws RevocationStoreException {

    if (source == null) {
      throw new NullPointerException("RevocationSource parameter must not be null.");
    }

    if (supplementalRequestData == null) {
      throw new NullPointerException("Supplemental request data must not be null.");
    }

    if (!source.getType().equals("ocsp")) {
      throw new RevocationStoreException("RevocationSource of type \""+source.getType()+"\"" +
                " is not supported by this OCSP retriever.",null,this.getClass().getName()+":1");
    }

    OCSPRequest request = null;
    Iterator i = supplementalRequestData.iterator();
    Object o;
    while (i.hasNext()) {
      o = i.next();
      if (o instanceof OCSPRequest) {
        request = (OCSPRequest) o;
        break;
      }
    }
    if (request == null) {
      throw new RevocationStoreException("SupplementalRequestData must contain an OCSP Request.",null,this.getClass().getName()+":2");
    }

    // A source of type "ocsp" must be an OCSPRevocationSource, otherwise the cast fails.
    OCSPRevocationSource ocspRevocationSource = (OCSPRevocationSource) source;

    // Only the first entry of the request list is recorded, so the list must not be empty.
    ocspRevocationSource.setReqCert(request.getRequestList()[0].getReqCert());

    OCSPConnectorThread connector = new OCSPConnectorThread(ocspRevocationSource,request,tid);
    connector.start();

    InputStream ocspInputStream = null;
    try {
      // Waits at most connectTimeout_, and 0 means no limit. An interrupt is swallowed.
      connector.join(connectTimeout_);
    } catch (InterruptedException ie) {}
    //get ocsp input stream in case the connection was established
    ocspInputStream = connector.getOCSPInputStream();
    connector.disableDownload();
    boolean http = connector.isProtocolHttp();

    if (!connector.connected()) {
      //Not connected. So either connection timeout OR error from connector thread (example: UnknownHost)
      String message = null;
      Throwable t = connector.getError();
      // No error and no success means the connector may still be running, so this is reported as a
      // timeout and the connector is stopped.
      if (t==null) {
        connector.stopDownload();
        connector=null;
        message = "Connection timeout when trying to download ocsp data from \""+
            ocspRevocationSource.getUri()+"\".";
        log_.info(tid,message,null);
        throw new RevocationStoreException(message,null,this.getClass().getName()+":4");
      } else {
        connector=null;
        message = "Error when trying to download ocsp data from \""+
            ocspRevocationSource.getUri()+"\": "+ t.getClass().getName()+": "+t.getMessage();
        log_.info(tid,message,null);
        throw new RevocationStoreException(message,t,this.getClass().getName()+":5");
      }
    }
    // A connection that succeeded but yielded no stream skips reading, and update returns without
    // an exception.
    if (ocspInputStream!=null) {
      OCSPReaderThread reader = new OCSPReaderThread(ocspRevocationSource,ocspInputStream,http,tid);
      reader.start();
      try {
        // readTimeout_ bounds the parsing of the response separately from the connect phase.
        reader.join(readTimeout_);
      } catch (InterruptedException ie) {}
      reader.disableDownload();
      if (!reader.updateFinished()) {
        //Not finished, so either error in reader thread OR timeout.
        String message = null;
        Throwable t = reader.getError();
        if (t==null) {
          message = "Read timeout while downloading ocsp data from " +
                    "ocsp data from \""+ocspRevocationSource.getUri()+"\".";
          // Stopping closes the stream so the reader thread does not stay blocked after the
          // timeout.
          reader.stopDownload();
          reader=null;
          log_.info(tid,message,null);
          throw new RevocationStoreException(message,null,this.getClass().getName()+":6");
        } else {
          message = "Error while downloading ocsp data from \""+
              ocspRevocationSource.getUri()+"\": "+ t.getMessage();
          reader=null;
          log_.info(tid,message,null);
          throw new RevocationStoreException(message,t,this.getClass().getName()+":7");
        }
      }
    }
  }

  /**
   * Sets the connect timeout for downloading revocation data from ocsp resource.
   *
   * @param timeout the connect timeout in milliseconds.
   *
   */
  public synchronized void setConnectTimeout(int timeout) {
    // Zero is accepted and turns into an unbounded wait in update.
    if (timeout < 0) {
      throw new IllegalArgumentException("Connect timeout for downloading revocation data must not be negative.");
    }
    connectTimeout_ = timeout;
  }

  /**
   * Sets the read timeout for downloading revocation data from ocsp resource.
   *
   * @param timeout the read timeout in milliseconds.
   *
   */
  public synchronized void setReadTimeout(int timeout) {
    if (timeout < 0) {
      throw new IllegalArgumentException("Connect timeout for downloading revocation data must not be negative.");
    }
    readTimeout_ = timeout;
  }

}
