package iaik.pki.store.certstore.selector.kv;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.selector.DefaultCertSelector;
import iaik.x509.X509Certificate;

import java.security.PublicKey;
import java.util.Arrays;

/**
 * This class defines a selector for retrieving certificates based on the
 * certificate's public key.
 */
public class DefaultKeyValueCertSelector implements KeyValueCertSelector,
    DefaultCertSelector {
  /** The subject's public key. */
  protected PublicKey publicKey_;

  /**
   * Creates an instance of <code>DefaultKeyValueCertSelector</code>.
   */
  protected DefaultKeyValueCertSelector() {
    // Do nothing.
  }

  /**
   * Creates an instance of <code>DefaultKeyValueCertSelector</code> based on
   * the specified certificate.
   *
   * @param cert
   *          The certificate to create the selector.
   */
  protected DefaultKeyValueCertSelector(final X509Certificate cert) {
    // A null certificate fails here with NullPointerException, so publicKey_ is always set when
    // this constructor returns.
    if (cert == null) {
      throw new NullPointerException("Argument \"" + "cert"
          + "\" must not be null.");
    }
    // Only the key is kept; the certificate itself is not referenced after construction.
    publicKey_ = cert.getPublicKey();
  }

  /**
   * Creates an instance of <code>DefaultKeyValueCertSelector</code> based on
   * the specified public key.
   *
   * @param publicKey
   *          The public key to create the selector.
   */
  protected DefaultKeyValueCertSelector(final PublicKey publicKey) {
    if (publicKey == null) {
      throw new NullPointerException("Argument \"" + "publicKey"
          + "\" must not be null.");
    }
    publicKey_ = publicKey;
  }

  /**
   * Can be null only for instances built with the no-argument constructor whose subclass never
   * sets the key.
   */
  @Override
  public PublicKey getPublicKey() {
    return publicKey_;
  }

  @Override
  public boolean matches(final X509Certificate cert, final TransactionId tid)
      throws CertStoreException {
    if (cert == null) {
      throw new NullPointerException("Argument \"" + "cert"
          + "\" must not be null.");
    }
    // Keys are compared by their encoded bytes, so key objects of different classes match when
    // their encodings are equal; subject, issuer and all other certificate fields are ignored.
    return Arrays.equals(publicKey_.getEncoded(), cert.getPublicKey()
        .getEncoded());
  }
}
