package iaik.pki.store.revocation;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.ldap.Handler;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;

/**
 * Class used to download revocation info from a crl responder. This
 * class can have "connect" and "read" timeouts set, thus preventing
 * lengthy update procedures from hanging.
 *
 * @see RevocationInfoRetriever
 */
class CRLRetriever implements RevocationInfoRetriever {

  protected static Log log_ = LogFactory.getLog("pki");


  /**
   * Default of 60000 ms (60 s) caps how long update waits for the connector thread. A value of 0
   * makes Thread.join wait with no limit.
   */
  protected int connectTimeout_ = 60000;

  protected int readTimeout_ = 60000;

  public CRLRetriever() {
  }

  /**
   * Synchronized together with both setters, so the timeouts cannot change while a download is
   * being waited on, and only one update runs per retriever at a time.
   */
  public synchronized void update(RevocationSource source, Collection supplementalRequestData, TransactionId tid) throws RevocationStoreException {
    if (source == null) {
      throw new NullPointerException("RevocationSource parameter mustn't be null.");
    }

    if (!source.getType().equals("crl")) {
      throw new RevocationStoreException(source.getType()+" not supported.",null,this.getClass().getName()+":2");
    }

    URL crlUrl = null;
    String uri = source.getUri();

    log_.info(tid,"Downloading crl from \""+uri+"\".",null);
    //If url protocol is not handled, fall back to iaik l.d.a.p. protocol handler
    try {
      crlUrl = new URL(uri);
    } catch (MalformedURLException mfe) {
      log_.info(tid,"No ldap handler registered, trying IAIK version explicitely.",null);
      if (uri.toLowerCase().startsWith("ldap://")) {
        try {
          crlUrl = new URL(null, uri, new Handler());
        } catch (MalformedURLException e) {
        log_.warn(tid,"Cannot retrieve crl from \""+source.getUri()+"\".",null);
        throw new RevocationStoreException("Cannot retrieve crl from \""+source.getUri()+"\".",e, this.getClass().getName()+":3");
        }
      }
    }

    CRLConnectorThread connector = new CRLConnectorThread(source,crlUrl,tid);
    connector.start();

    InputStream crlInputStream = null;
    try {
      // An interrupt here is swallowed. The outcome is judged only from the connector's state
      // after the wait.
      connector.join(connectTimeout_);
    } catch (InterruptedException ie) {}
    //get crl input stream in case the connection was established
    connector.disableDownload();
    crlInputStream = connector.getCrlStream();

    if (!connector.connected()) {
      //Not connected. So either connection timeout OR error from connector thread (example: UnknownHost)
      Throwable t = connector.getError();
      String message;
      if (t!=null) {
        connector=null;
        message = "Error when trying to download crl from \""+uri+"\": "+t.getMessage();
        log_.info(tid,message,null);
        throw new RevocationStoreException(message,t,this.getClass().getName()+":4");
      } else {
        message = "Connection timeout when trying to download crl from \""+uri+"\".";
        // Only the timeout path stops the connector, because there it may still be blocked in
        // connecting.
        connector.stopDownload();
        connector=null;
        log_.info(tid,message,null);
        throw new RevocationStoreException(message,null,this.getClass().getName()+":5");
      }
    }
    // A connection that succeeded but yielded no stream skips reading, and update returns without
    // an exception.
    if (crlInputStream!=null) {
      CRLReaderThread reader = new CRLReaderThread(source,crlInputStream,tid);
      reader.start();
      try {
        // readTimeout_ bounds the reading of the CRL separately from the connect phase. Here too,
        // 0 means no limit.
        reader.join(readTimeout_);
      } catch (InterruptedException ie) {}
      reader.disableDownload();
      if (!reader.updateFinished()) {
        //Not finished, so either error in reader thread OR timeout.
        Throwable t = reader.getError();
        String message;
        if (t!=null) {
          message = "Error while downloading crl from \""+uri+"\".";
          reader=null;
          log_.info(tid,message+": "+t.getMessage(),null);
          throw new RevocationStoreException(message,t,this.getClass().getName()+":6");
        } else {
          message = "Read timeout while downloading crl from \""+uri+"\".";
          reader.stopDownload();
          reader=null;
          log_.info(tid,message,null);
          throw new RevocationStoreException(message,null,this.getClass().getName()+":7");
        }
      }
    }
  }

  /**
   * Sets the connect timeout for downloading revocation data from crl resource.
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
   * Sets the read timeout for downloading revocation data from crl resource.
   *
   * @param timeout the read timeout in milliseconds.
   *
   */
  public synchronized void setReadTimeout(int timeout) {
    if (timeout < 0) {
      throw new IllegalArgumentException("Read timeout for downloading revocation data must not be negative.");
    }
    readTimeout_ = timeout;
  }

}
