/*
 * Reads the stream obtained by OCSPConnectorThread in its own thread, so OCSPRetriever can bound
 * the wait with join. For http it decodes an OCSPResponse and stores it, plus the download time,
 * on the source. Otherwise the source parses the raw stream through readFrom. success_ is set only
 * after the source is updated, and the finally block closes the stream on every path.
 */
package iaik.pki.store.revocation;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.utils.ASN1InputStream;
import iaik.x509.ocsp.OCSPResponse;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * Thread class used to read an ocsp response. This thread blocks while
 * reading if the data is not received.
 */
class OCSPReaderThread extends Thread {

  static Log log_ = LogFactory.getLog("pki");

  OCSPRevocationSource source_;
  TransactionId tid_;
  Throwable throwable_;
  InputStream ocspInputStream_;
  /**
   * Chosen by the connector: true for http responders, false when the URL used another protocol.
   */
  boolean http_;
  boolean download_;
  boolean success_;

  OCSPReaderThread(OCSPRevocationSource source, InputStream ocspInputStream, boolean http, TransactionId tid) {
    super("OCSPReader");
    source_ = source;
    ocspInputStream_ = ocspInputStream;
    http_ = http;
    tid_ = tid;
    download_ = true;
  }

  public void run() {
    success_ = false;
    try {
      if (download_) {

        if (http_) {
          //read the ocsp data
          String responseMessage = null;
          OCSPResponse ocspResponse = null;
          ocspResponse = new OCSPResponse(new ASN1InputStream(new BufferedInputStream(ocspInputStream_)));
          source_.setOCSPResponse(ocspResponse, tid_);
          source_.setDownloadTime(new Date(System.currentTimeMillis()));
          success_ = true;
        } else {//protocol is not http
          source_.readFrom(ocspInputStream_, tid_);
          source_.setDownloadTime(new Date());
          success_ = true;
        }
      } else {
        closeOCSPInputStream();
      }
    } catch (Throwable t) {
      // A null error with success_ false is what the caller reports as a read timeout.
      log_.debug(tid_, "Cannot retrieve ocsp data.", null);
      throwable_ = t;
    } finally {
      closeOCSPInputStream();
    }
  }

  /**
   * Used after a read timeout: closing the stream lets a blocked read end.
   */
  void stopDownload() {
    download_ = false;
    interrupt();
    closeOCSPInputStream();
  }

  void disableDownload() {
    download_ = false;
  }

  void closeOCSPInputStream() {
    try {
      if (ocspInputStream_ != null) {
        ocspInputStream_.close();
      }
    } catch (IOException e) {
    }
  }

  Throwable getError() {
    return throwable_;
  }

  boolean updateFinished() {
    return success_;
  }

}
