/*
 * Runs the connection step in its own thread, so a caller can wait for it with join and a timeout.
 * For an http URL it posts the encoded OCSP request, checks the status code and content type, and
 * exposes the response stream through getOCSPInputStream. For any other protocol it simply opens
 * the URL stream. Results go back through fields: success_ marks a usable stream, throwable_ holds
 * any failure, and http_ tells the reader thread which parsing path to take.
 */
package iaik.pki.store.revocation;

import iaik.asn1.CodingException;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.x509.ocsp.OCSPRequest;
import iaik.x509.ocsp.OCSPResponse;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Thread class used to connect to an ocsp responder. This thread blocks on the
 * {@link HttpURLConnection#connect() connect} method if the responder is not reachable.
 */
class OCSPConnectorThread extends Thread {

  static Log log_ = LogFactory.getLog("pki");

  OCSPRevocationSource source_;
  OCSPRequest request_;
  TransactionId tid_;
  /**
   * Set only by the catch-all in run; a null value with success_ false is what OCSPRetriever
   * reports as a connect timeout.
   */
  Throwable throwable_;
  InputStream ocspInputStream_;
  boolean http_ = true;
  OutputStream out_;
  HttpURLConnection con_;
  /**
   * Cleared by disableDownload or stopDownload; run checks it before sending and again after the
   * response code arrives.
   */
  boolean download_;
  boolean success_;

  OCSPConnectorThread(OCSPRevocationSource source, OCSPRequest request, TransactionId tid) {
    super("OCSPConnectorThread");
    source_ = source;
    request_ = request;
    tid_ = tid;
    download_ = true;
  }

  public void run () {
    // Reset first, so a run that throws or is disabled leaves no stale stream or success flag.
    ocspInputStream_ = null;
    success_ = false;
    try {
      if (download_) {
        String uri = source_.getUri();

        log_.info(tid_,"Sending ocsp request to: "+uri+".",null);

        // sending request to ocsp responder.
        URL responderURL = new URL(uri);

        if (responderURL.getProtocol().equalsIgnoreCase("http")) {
          String responseMessage = null;
          OCSPResponse ocspResponse = null;
          byte[] encodedRequest = (byte[]) null;
          try {
            encodedRequest = request_.getEncoded();
          }
          catch (CodingException ex) {
            // Wrapped as IOException so it lands in the catch-all below and reaches the caller
            // through getError.
            throw new IOException("Request encoding error: "+ex.getMessage() );
          }
          con_ = (HttpURLConnection) responderURL.openConnection();
          con_.setRequestProperty("Content-Type", "application/ocsp-request");
          con_.setRequestProperty("Accept", "application/ocsp-response");
          con_.setRequestProperty("Content-Length", String.valueOf(encodedRequest.length));
          con_.setDoOutput(true);
          out_ = con_.getOutputStream();
          BufferedOutputStream bufOut = new BufferedOutputStream(out_);
          bufOut.write(encodedRequest);
          bufOut.flush();

          int responseCode = con_.getResponseCode();
          responseMessage = con_.getResponseMessage();
          // Integer division: 204/200 = 1 passes, 404/200 = 2 fails, while only a 2xx code below
          // yields a stream.
          if (responseCode/200 != 1) {
            log_.error(tid_,"Error connecting to \""+responderURL+"\".",null);
            log_.error(tid_,"ResponseMessage: "+responseMessage+".",null);
            throw new RevocationStoreException("Cannot connect to OCSP responder.",null,this.getClass().getName()+":1");
          }

          // If download was disabled while the request was in flight, the response is not read and
          // both streams are closed.
          if (download_) {
            // reading responder response.
            if (responseCode/100 == 2) { // OK
              String contentType = con_.getContentType();
              // Exact match ignoring case, so a content type carrying parameters is rejected.
              if ("application/ocsp-response".equalsIgnoreCase(contentType)) {
                ocspInputStream_ = con_.getInputStream();
                success_ = true;
              } else {
                throw new IOException("Got response with invalid content type: "+contentType+".");
              }
            }
          } else {
            closeInOutStreams();
          }
        } else {//protocol is not http
          log_.info(tid_,"Unsupported ocsp protocol (trying anyway): "+responderURL.getProtocol()+".",null);
          ocspInputStream_ = responderURL.openStream();
          http_ = false;
          success_ = true;
        }
      } // end if (download)
    } catch (Throwable t) {
      // Any failure is recorded and both streams are closed; the stream is nulled so the caller
      // never receives one from a failed run.
      log_.debug(tid_,"Cannot retrieve ocsp data.",null);
      throwable_ = t;
      closeStreams();
      ocspInputStream_ = null;
    }
  }

  InputStream getOCSPInputStream() {
    return ocspInputStream_;
  }

  boolean isProtocolHttp() {
    return http_;
  }

  /**
   * Used after a connect timeout: clears the flag, interrupts the thread and closes both streams
   * so a blocked request can end.
   */
  void stopDownload() {
    download_ = false;
    interrupt();
    closeStreams();
  }

  void disableDownload() {
    download_ = false;
  }

  void closeOCSPInputStream() {
    try {
      if (ocspInputStream_!=null) ocspInputStream_.close();
    } catch (IOException e) {
    }
  }

  void closeInOutStreams() {
    try {
      closeOCSPInputStream();
      if (out_!=null) out_.close();
    } catch (IOException e) {
    }
  }

  void closeStreams() {
    closeOCSPInputStream();
    closeInOutStreams();
  }

  Throwable getError() {
    return throwable_;
  }

  boolean connected() {
    return success_;
  }

}
