package iaik.pki.certretriever;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.utils.CertStreamParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

/**
 * A Thread class to parse an InputStream to a Set of certificates. If the
 * caller's wait for this thread times out, the download can be stopped.
 * 
 * 
 */
class AIAReaderThread extends Thread {

    /** Reference to the logger. */
    static Log log_ = LogFactory.getLog("pki");

    /** (almost) empty constructor. */
    AIAReaderThread(InputStream certificateInputStream,
                    TransactionId transactionId) {
        // Named so the thread is recognizable in thread dumps.
        super("AIAReaderThread");
        certificateInputStream_ = certificateInputStream;
        tid_ = transactionId;
        download_ = true;
    } // AIAReaderThread(InputStream, TransactionId)

    /** contains parsed certificates. */
    Set certificates_;

    /** Transaction ID. */
    TransactionId tid_;

    /** Reference to an error that occurred during connect or read. */
    Throwable throwable_;

    /** the <code>InputStream</code> used to read the certificate. */
    InputStream certificateInputStream_;

    /** Flag indicating whether this thread shall still download. */
    boolean download_;

    /** Flag indicating whether the read operation was successful. */
    boolean success_;

    /**
     * The "main" method. Will be executed in this thread. Parses the
     * input stream.
     */
    public void run() {

        // Reset at start so a timed-out or failed run is reported as unfinished.
        success_ = false;
        try {
            // Skips parsing when the download was disabled before the thread ran.
            if (download_) {
                // Parses the whole stream; certificates_ stays null unless this returns.
                certificates_ = CertStreamParser.parseCertStream(certificateInputStream_, tid_);
                success_ = true;
            } else {
                closeStream();
            }
        } catch (Throwable t) {
            log_.debug(tid_, "Cannot retrieve certificate.", null);
            // Kept for getError, so the caller can tell a parse failure from a read timeout.
            throwable_ = t;
        } finally {
            // The stream is closed in every case, parsed, failed or skipped, so this thread owns
            // it once started.
            closeStream();
        }
    } // run()

    /** Stops this thread by interrupting the InputStream. */
    void stopDownload() {
        // Clears the flag, interrupts and closes the stream, so a blocked read ends with an
        // exception.
        download_ = false;
        interrupt();
        closeStream();
    } // stopDownload()

    /** Disables the download. */
    void disableDownload() {
        // The thread keeps running; only a later skip of the parse is affected.
        download_ = false;
    }

    /**
     * Closes the stream.
     */
    void closeStream() {
        try {
            if (certificateInputStream_ != null) {
                certificateInputStream_.close();
            }
        } catch (IOException ioe) {
            // ignore.
        }
    } // closeStream()

    /**
     * Returns the <code>Throwable</code> that occurred.
     * 
     * @return the throwable thrown from the parsing
     */
    Throwable getError() {
        return throwable_;
    } // getError()

    /**
     * Has the <code>InputStream</code> completely been read?
     * 
     * @return true if downloading is finished
     */
    boolean downloadFinished() {
        // False both while still reading and after an error; getError tells them apart.
        return success_;
    } // downloadFinished()

    /**
     * Returns the Set of certificates that have been read.
     * 
     * @return returns the set of downloaded certificates
     */
    Set getCertificates() {
        // Null unless parsing succeeded.
        return certificates_;
    } // getCertificates()

}
