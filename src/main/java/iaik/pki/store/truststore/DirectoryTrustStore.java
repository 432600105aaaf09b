/*
 * Directory-backed trust store. The constructor resolves the profile URI to a directory and parses
 * every regular file in it into trusted_, which maps each certificate to its file. Later checks
 * use only that map and never read the directory again. addCertificate writes a file and then
 * records it; removeCertificate deletes the file and then forgets it. This keeps the map and the
 * directory in step for changes made through this object.
 */
package iaik.pki.store.truststore;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.utils.CertUtil;
import iaik.x509.X509Certificate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

/**
 * A trust store that keeps its trusted certificates as files in one directory, the URI of the
 * profile (a path or a "file:" URI). Every file of the directory that holds a certificate is
 * read when the store is created. Added certificates are written as
 * "&lt;SHA-1 fingerprint&gt;.der"; removed certificates have their file deleted.
 */
class DirectoryTrustStore implements TrustStore {

  /**
   * Reference to the logging subsystem.
   */
  protected static Log log_ = LogFactory.getLog("pki");

  /**
   * The directory of the store.
   */
  protected File directory_;

  /**
   * The trusted certificates, mapped to their files.
   */
  protected Hashtable trusted_ = new Hashtable();

  /**
   * Opens the directory trust store of the given profile.
   *
   * @param profile the trust store profile; its URI names the directory
   * @param tid the transaction id for logging
   * @throws TrustStoreException if the URI names no directory
   */
  DirectoryTrustStore(TrustStoreProfile profile, TransactionId tid) throws TrustStoreException {
    // Without a URI there is no directory to read, so construction fails with identifier ":1".
    String uri = profile.getURI();
    if (uri == null) {
      throw new TrustStoreException("Trust store profile \"" + profile.getId()
        + "\" names no directory.", null, getClass().getName() + ":1");
    }
    try {
      // A "file:" string is parsed as a URI, so escapes such as %20 are decoded. Any other string
      // is used as a plain path. Any parse or conversion error becomes identifier ":2".
      directory_ = uri.startsWith("file:") ? new File(new URI(uri)) : new File(uri);
    } catch (Exception e) {
      throw new TrustStoreException("Invalid trust store URI \"" + uri + "\".", e,
        getClass().getName() + ":2");
    }
    // A missing path and a path naming a regular file both fail here.
    if (!directory_.isDirectory()) {
      throw new TrustStoreException("Trust store directory \"" + directory_
        + "\" doesn't exist.", null, getClass().getName() + ":3");
    }

    // listFiles returns null on an I/O error; the null check then skips the loop and leaves the
    // store empty.
    File[] files = directory_.listFiles();
    for (int i = 0; (files != null) && (i < files.length); i++) {
      // Subdirectories are skipped; only files directly in the directory are read.
      if (files[i].isFile()) {
        FileInputStream fis = null;
        try {
          fis = new FileInputStream(files[i]);
          // The certificate is the key, so lookups rely on X509Certificate equality. If two files
          // hold the same certificate, whichever is read last stays mapped.
          trusted_.put(new X509Certificate(fis), files[i]);
        } catch (Exception e) {
          // An unreadable or non-certificate file is logged and skipped, so one bad file does not
          // stop the store from opening.
          log_.warn(tid, "Ignoring file \"" + files[i] + "\" of directory trust store: "
            + e.getMessage(), null);
        } finally {
          if (fis != null) {
            try {
              fis.close();
            } catch (IOException e) {
            }
          }
        }
      }
    }
    log_.debug(tid, "Read " + trusted_.size() + " certificates from directory trust store \""
      + directory_ + "\".", null);
  }

  /**
   * Tells whether the given certificate is in this store.
   *
   * @param cert the certificate
   * @param tid the transaction id for logging
   * @return the result
   */
  public TrustStoreResult isCertificateTrusted(X509Certificate cert, TransactionId tid) {
    // The map is a Hashtable with its own locking, so this method needs no lock of its own.
    return new TrustStoreResultImpl(trusted_.containsKey(cert));
  }

  /**
   * Tells whether the given certificate is in this store. The date is ignored.
   *
   * @param cert the certificate
   * @param date the date, ignored
   * @param tid the transaction id for logging
   * @return the result
   */
  public TrustStoreResult isCertificateTrusted(X509Certificate cert, Date date,
    TransactionId tid) {
    return isCertificateTrusted(cert, tid);
  }

  /**
   * Gets a copy of the trusted certificates.
   *
   * @param tid the transaction id for logging
   * @return a set of X509Certificates
   */
  public synchronized Set getTrustedCertificates(TransactionId tid) {
    // A copy is returned, so callers can iterate while certificates are added or removed.
    return new HashSet(trusted_.keySet());
  }

  /**
   * Adds a trusted certificate by writing it to the directory.
   *
   * @param cert the certificate
   * @param tid the transaction id for logging
   * @return <code>true</code> if the certificate is in the store now, <code>false</code> if it
   *         couldn't be written
   */
  public synchronized boolean addCertificate(X509Certificate cert, TransactionId tid) {
    if (cert == null) {
      throw new NullPointerException("Argument \"cert\" must not be null.");
    }
    // A certificate already present is not written again.
    if (trusted_.containsKey(cert)) {
      return true;
    }
    // The file name comes from the SHA-1 fingerprint, so one certificate always maps to one name.
    // An existing file with that name is overwritten.
    File file = new File(directory_, CertUtil.getFingerPrintSHA(cert) + ".der");
    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream(file);
      cert.writeTo(fos);
    } catch (IOException e) {
      log_.error(tid, "Could not write certificate to \"" + file + "\".", e);
      // On a write error, the map is left unchanged, so the store does not trust the certificate.
      return false;
    } finally {
      if (fos != null) {
        try {
          fos.close();
        } catch (IOException e) {
        }
      }
    }
    // The certificate is recorded only after the write, so the map never names a file that was not
    // written.
    trusted_.put(cert, file);
    return true;
  }

  /**
   * Removes a trusted certificate by deleting its file.
   *
   * @param cert the certificate
   * @param tid the transaction id for logging
   * @return <code>true</code> if the certificate was in the store and its file was deleted
   */
  public synchronized boolean removeCertificate(X509Certificate cert, TransactionId tid) {
    File file = (File) trusted_.get(cert);
    if (file == null) {
      return false;
    }
    // If the file can't be deleted, the certificate stays in the map, matching the directory,
    // which still holds it.
    if (!file.delete()) {
      log_.warn(tid, "Could not delete \"" + file + "\".", null);
      return false;
    }
    trusted_.remove(cert);
    return true;
  }

  /**
   * Gets the type of this store.
   *
   * @return "directory"
   */
  public String getType() {
    return "directory";
  }
}
