package iaik.pki.store.revocation;

import iaik.logging.TransactionId;
import iaik.x509.X509Certificate;

import java.io.InputStream;
import java.util.Date;

/**
 * Revocation information from one source: a CRL or an OCSP response.
 */
public interface RevocationSource {

  /**
   * Returns the type of this revocation information.
   *
   * @return "crl", "ocsp" or "crldb"
   */
  public String getType();

  /**
   * Returns the URI the revocation information was obtained from.
   *
   * @return the URI
   */
  public String getUri();

  /**
   * Sets the URI the revocation information was obtained from.
   *
   * @param uri the URI
   */
  public void setUri(String uri);

  /**
   * Returns the time the revocation information was issued (thisUpdate of a CRL, producedAt of an
   * OCSP response).
   *
   * @return the issuing time, or <code>null</code> if the information has not been read yet
   */
  public Date getTime();

  /**
   * Returns the time by which newer revocation information will be issued.
   *
   * @return the next update time, or <code>null</code> if not given
   */
  public Date getNextUpdate();

  /**
   * Returns the encoded revocation information.
   *
   * @return the encoding
   * @throws RevocationStoreException if the information has not been read yet or cannot be
   *         encoded
   */
  public byte[] toByteArray() throws RevocationStoreException;

  /**
   * Reads the revocation information from the given stream.
   *
   * @param revocationInput the stream to read from
   * @param tid the transaction id, for logging
   * @throws RevocationStoreException if the information cannot be read
   */
  public void readFrom(InputStream revocationInput, TransactionId tid) throws RevocationStoreException;

  /**
   * Returns the certificate of the signer of the revocation information, once it is known.
   *
   * @return the signer's certificate, or <code>null</code> if not yet known
   */
  public X509Certificate getIssuer();

  /**
   * Sets the certificate of the signer of the revocation information.
   *
   * @param issuer the signer's certificate
   */
  public void setIssuer(X509Certificate issuer);

  /**
   * Returns the time the revocation information was downloaded.
   *
   * @return the download time, or <code>null</code> if it was not downloaded
   */
  public Date getDownloadTime();

  /**
   * Sets the time the revocation information was downloaded.
   *
   * @param downloadTime the download time
   */
  public void setDownloadTime(Date downloadTime);

  /**
   * Returns the time between the issuing time and the next update time.
   *
   * @return the life cycle time in milliseconds, or -1 if unknown
   */
  public long getLifeCycleTime();

  /**
   * Tells whether this revocation information was given by the caller.
   *
   * @return <code>true</code> if the information is supplemental
   */
  public boolean isSupplemental();

  /**
   * Marks this revocation information as given by the caller.
   */
  public void setIsSupplemental();
}
