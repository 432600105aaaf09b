package iaik.pki.store.revocation;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;

/**
 * CRLReaderThread caters for updating a CRLRevocationSource's object
 * if it holds CRL revocation information.
 */
class CRLReaderThread extends Thread {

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
   * Flag indicating whether this update was successful or not.
   */
  boolean success_;
  
  /**
   * Constructor for a CRLReaderThread.
   * 
   * @param source The CRL source to be updated.
   * @param crlInputStream The stream the CRL is read from.
   * @param tid The TransactionId for logging purposes.
   */
  CRLReaderThread(RevocationSource source, InputStream crlInputStream, TransactionId tid) {
    super("CRLReaderThread");
    // The source must be a CRLRevocationSource, or construction throws ClassCastException.
    source_ = (CRLRevocationSource) source;
    crlInputStream_ = crlInputStream;
    tid_ = tid;
    download_ = true;
  }

  /**
   * Updates this CRL source based on the CRLInputStream.
   */
  public void run() {
    success_ = false;
    try {
      if (download_) {
        // The download time is set only after readFrom succeeds. success_ requires both steps to
        // complete.
        source_.readFrom(crlInputStream_, tid_);
        source_.setDownloadTime(new Date(System.currentTimeMillis()));
        success_ = true;
      } else {
        // Download disabled: just close the stream.
        closeStream();
      }
    } catch (Throwable x) {
      log_.debug(tid_, "Cannot retrieve crl.", null);
      throwable_ = x;
    } finally{
      // The stream is closed in every case, so once started this thread owns the stream passed in.
      closeStream();
    }   
  }

  /**
   * Stops this stream download operation.
   */
  void stopDownload() {
    download_ = false;
    // interrupt() does not end an ordinary blocking stream read, so the stream is closed as well.
    interrupt();
    closeStream();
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
   * Prevents this thread from reading the CRL stream. 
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
   * Returns, whether the CRL source was updated successfully.
   */
  boolean updateFinished() {
    // Stays false until a read completes. It is also false after an error or when download was
    // disabled.
    return success_;
  }
  
}
