package iaik.pki.store.revocation;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * CRLConnectorThread caters for opening an URL stream to retrieve CRL data from.
 */
class CRLConnectorThread extends Thread {

  /**
   * The log...
   */
  static Log log_ = LogFactory.getLog("pki");  

  /**
   * The CRL source to be updated.
   */
  CRLRevocationSource source_;
  
  /**
   * The URL of the CRL source.
   */
  URL crlUrl_;
  
  /**
   * TransactionId for logging puposes.
   */
  TransactionId tid_;
  
  /**
   * Eventual throwable caught.
   */
  Throwable throwable_;

  /**
   * Eventual CRL stream fetched. 
   */
  InputStream crlInputStream_;

  /**
   * Flag: update this revocation source (if true) or not (if false).  
   */
  boolean download_;

  /**
   * Flag indicating whether connect was successful.
   */
  boolean success_;
  
  /**
   * Constructor for a CRLConnectorThread.
   * 
   * @param source The CRL source to be updated.
   * @param crlUrl The CRL uri.
   * @param tid The TransactionId for logging purposes.
   */
  CRLConnectorThread(RevocationSource source, URL crlUrl, TransactionId tid) {
    super("CRLConnectorTrhead");
    // The source must be a CRLRevocationSource, or construction throws ClassCastException.
    source_ = (CRLRevocationSource) source;
    crlUrl_ = crlUrl;
    tid_ = tid;
    // Download is enabled by default. If disableDownload() is called before start, run opens
    // nothing: connected() stays false and getError() stays null.
    download_ = true;
  }

  /**
   * Opens an InputStream to the CRL URL.
   */
  public void run() {
    crlInputStream_ = null;
    success_ = false;
    try {
      if (download_) {
        crlInputStream_ = Utils.openURLStream(source_.getUri(), crlUrl_);
        success_ = true;
        // stopped or given up while connecting: nobody reads this stream
        if (!download_) {
          closeStream();
        }
      }
    } catch (Throwable x) {
      log_.debug(tid_, "Cannot retrieve crl.", null);
      closeStream();
      crlInputStream_ = null;
      throwable_ = x;
    }
  }

  /**
   * Getter for the InputStream opened.
   * @return Eventual InputStream opened to the CRL source.
   */
  public InputStream getCrlStream() {
    return crlInputStream_;
  }
  
  /**
   * Stops this stream download operation.
   */
  void stopDownload() {
    // The flag is set before interrupting, so a run that has not yet reached its check opens
    // nothing.
    download_ = false;
    interrupt();
    closeStream();
    // success_ is not reset here, so connected() can stay true while getCrlStream() returns null.
    crlInputStream_ = null;
  }
  
  /**
   * Closes this source's eventual InputStream.
   */
  void closeStream() {
    try {
      if (crlInputStream_ != null) {
        crlInputStream_.close();
      }
    } catch (IOException e) {
      // don't bother
    }
  }
  
  /**
   * Prevents this thread from opening the CRL stream. 
   */
  void disableDownload() {
    download_ = false;
  }
  
  /**
   * Returns eventual error caught.
   */
  Throwable getError() {
    return throwable_;
  }
  
  /**
   * Returns, whether the CRL URL was connected successfully.
   */
  boolean connected() {
    return success_;
  }
  
}
