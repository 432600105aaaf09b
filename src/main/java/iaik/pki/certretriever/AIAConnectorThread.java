package iaik.pki.certretriever;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.utils.Utils;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * A Thread class connecting to a URL to retrieve a <code>InputStream</code>.
 * If the caller's wait for this thread times out, the download can be stopped.
 *
 */
class AIAConnectorThread extends Thread {

  protected static Log log_ = LogFactory.getLog("pki");

  /** A reference to a certificate. */
  X509Certificate certificate_;

  /** A reference to the connecting URL. */
  String urlString_;

  /** Reference to the URL of the certificate location. */
  URL certificateUrl_;

  /** Transaction ID. */
  TransactionId tid_;

  /** Reference to an error that occured during connect or read. */
  Throwable throwable_;

  /** The <code>InputStream</code> used to read the certificate. */
  InputStream certificateInputStream_;

  /** Flag indicating whether this thread should still download the certificate. */
  boolean download_;

  /** Flag indicating whether the connection was successful. */
  boolean success_;

  /**
   * Creates a new Object of <code>AIAConnectorThread</code>.
   *
   * @param urlString The URL of the certificate location.
   * @param certificateUrl The URL of the certificate location.
   * @param transactionId The transaction ID.
   */
  AIAConnectorThread(String urlString, URL certificateUrl, TransactionId transactionId) {
    super("AIAThread");
    urlString_ = urlString;
    certificateUrl_ = certificateUrl;
    tid_ = transactionId;
    // Downloading is enabled until disableDownload or stopDownload clears the flag.
    download_ = true;
  }

  /**
   * Connects to the <code>URL</code> and retrieves the <code>InputStream</code>.
   */
  public void run() {
    // Results are reset at the start of run, so state from an earlier use is not reported.
    certificateInputStream_ = null;
    success_ = false;
    try {
      // If the caller has already disabled the download before the thread runs, no connection is
      // opened.
      if (download_) {
        certificateInputStream_ = Utils.openURLStream(urlString_, certificateUrl_);
        // Set only once the stream is open; the caller reads false both on timeout and on error.
        success_ = true;
      } else {
        closeStream();
      }
    } catch (Throwable t) {
      log_.debug(tid_, "Cannot retrieve certificate.", null);
      closeStream();
      certificateInputStream_ = null;
      // A recorded error lets the caller tell a failed connection from one that is still running
      // after the timeout.
      throwable_ = t;
    }
  }

  /**
   * Stops the connecting from the <code>URL</code>.
   */
  void stopDownload() {
    // The flag is cleared before interrupting, so a run that has not yet started opens nothing.
    download_ = false;
    interrupt();
    closeStream();
  }

  /**
   * The thread will not be stopped but the <code>InputStream</code>
   * will not be reported
   */
  void disableDownload() {
    // Only the flag is cleared; a stream already opened stays open for the caller to use.
    download_ = false;
  }

  /**
   * Closes the stream if this already has been opened.
   */
  void closeStream() {
    // Close failures are ignored because this only releases the connection.
    try {
      if (certificateInputStream_ != null)
        certificateInputStream_.close();
    } catch (IOException ioe) {
      // ignore.
    }
  }

  /**
   * Returns the <code>Throwable</code> that occurred during download
   */
  Throwable getError() {
    return throwable_;
  }

  /**
   * Returns the flag indicating whether this thread was successful.
   */
  boolean connected() {
    return success_;
  }

  /**
   * Returns the <code>InputStream</code>.
   */
  InputStream getCertificateInputStream() {
    return certificateInputStream_;
  }

} // AIAConnectorThread
