package iaik.pki.store.certstore.selector.kv;

import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.database.kv.DBKeyValueCertSelectorHandler;
import iaik.pki.store.certstore.directory.indexed.IndexedKeyValueCertSelectorHandler;
import iaik.pki.store.certstore.selector.CertSelectorFactory;
import iaik.x509.X509Certificate;

import java.security.PublicKey;

/**
 * This is a factory for handling <code>KeyValueCertSelector</code> instances.
 */
public class KeyValueCertSelectorFactory extends CertSelectorFactory {
  /**
   * The one and only instance of the factory.
   */
  private static KeyValueCertSelectorFactory instance_ = null;

  /**
   * Create a new instance of the factory.
   */
  protected KeyValueCertSelectorFactory() {
    // create handlers.
    DefaultKeyValueCertSelectorHandler defaultHandler =
                 new DefaultKeyValueCertSelectorHandler();

    // add handlers.
    addCertSelectorHandler(defaultHandler);
    // The directory, indexed-directory and database handlers are registered beside the default
    // one, so one factory serves every store kind that selects by public key.
    addCertSelectorHandler(new IndexedKeyValueCertSelectorHandler());
    addCertSelectorHandler(new iaik.pki.store.certstore.directory.kv.KeyValueCertSelectorHandler());
        addCertSelectorHandler(new DBKeyValueCertSelectorHandler());

    // Set the default handler.
    setDefaultCertSelectorHandler(defaultHandler);

  }

  /**
   * Creates a <code>KeyValueCertSelector</code> based on the given
   * certificate.
   *
   * @param cert
   *          The certificate to get the <code>KeyValueCertSelector</code>
   *          based on.
   * @param type
   *          The type of the certificate selector.
   *
   * @return The KeyValueCertSelector.
   *
   * @throws CertStoreException
   *           if the introspection is unsuccessful.
   */
  public static KeyValueCertSelector createCertSelector(
      final X509Certificate cert, final String type) throws CertStoreException {

    if (cert == null) {
      throw new NullPointerException("Argument \"" + "cert"
          + "\" must not be null.");
    }

    // getInstance only makes sure the singleton exists; the factory is then read from instance_,
    // not returned by the call.
    getInstance();
    return instance_.getCertSelector(cert, type);
  }

  /**
   * Creates a <code>KeyValueCertSelector</code> based on the given public
   * key.
   *
   * @param publicKey
   *          The public key to get the <code>KeyValueCertSelector</code>
   *          based on.
   * @param type
   *          The type of the certificate selector.
   *
   * @return The KeyValueCertSelector.
   *
   * @throws CertStoreException
   *           if the introspection is unsuccessful.
   */
  public static KeyValueCertSelector createCertSelector(
      final PublicKey publicKey, final String type) throws CertStoreException {

    // Rejecting null here means a null key fails before the factory is built or any handler is
    // looked up.
    if (publicKey == null) {
      throw new NullPointerException("Argument \"" + "issuer"
          + "\" must not be null.");
    }

    getInstance();
    return instance_.getCertSelector(publicKey, type);
  }

  /**
   * Creates a <code>KeyValueCertSelector</code> based on the given
   * certificate.
   *
   * @param cert
   *          The certificate to get the <code>KeyValueCertSelector</code>
   *          based on.
   * @param type
   *          The type of the certificate selector.
   *
   * @return The KeyValueCertSelector.
   *
   * @throws CertStoreException
   *           if the introspection is unsuccessful.
   */
  protected KeyValueCertSelector getCertSelector(final X509Certificate cert,
      final String type) throws CertStoreException {

    // The cast requires every handler registered in this factory to implement
    // KeyValueCertSelectorHandler; any other kind would throw ClassCastException here.
    return ((KeyValueCertSelectorHandler) getCertSelectorHandler(type))
        .getCertSelector(cert);
  }

  /**
   * Creates a <code>KeyValueCertSelector</code> based on the given public
   * key.
   *
   * @param publicKey
   *          The public key to get the <code>KeyValueCertSelector</code>
   *          based on.
   * @param type
   *          The type of the certificate selector.
   *
   * @return The KeyValueCertSelector.
   *
   * @throws CertStoreException
   *           if the introspection is unsuccessful.
   */
  protected KeyValueCertSelector getCertSelector(final PublicKey publicKey,
      final String type) throws CertStoreException {

    // Same cast requirement as the certificate variant; the handler alone decides how the selector
    // is built from the key.
    return ((KeyValueCertSelectorHandler) getCertSelectorHandler(type))
        .getCertSelector(publicKey);
  }

  /**
   * This methods gets the one and only instance of the factory and creates it,
   * if necessary.
   */
  private static void getInstance() {
    // The outer test skips locking once the factory exists. The inner test stops two threads that
    // both saw null from each building a factory.
    if (instance_ == null) {
      synchronized (KeyValueCertSelectorFactory.class) {
        if (instance_ == null) {
          instance_ = new KeyValueCertSelectorFactory();
        }
      }
    }
  }
}
