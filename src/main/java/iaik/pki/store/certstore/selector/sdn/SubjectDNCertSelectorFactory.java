package iaik.pki.store.certstore.selector.sdn;

import iaik.asn1.structures.Name;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.database.sdn.DBSubjectDNCertSelectorHandler;
import iaik.pki.store.certstore.directory.sdn.DirectoryCertSelectorHandler;
import iaik.pki.store.certstore.ldap.LDAPCertSelectorHandler;
import iaik.pki.store.certstore.selector.CertSelectorFactory;
import iaik.x509.X509Certificate;

/**
 * This is a factory for handling <code>SubjectDNCertSelector</code>
 * instances.
 */
public class SubjectDNCertSelectorFactory extends CertSelectorFactory {
  /**
   * The one and only instance of the factory.
   */
  private static volatile SubjectDNCertSelectorFactory instance_ = null;

  /**
   * Create a new instance of the factory.
   */
  protected SubjectDNCertSelectorFactory() {
    // create handlers.
    DefaultSubjectDNCertSelectorHandler defaultHandler =
                  new DefaultSubjectDNCertSelectorHandler();

    // add handlers.
    addCertSelectorHandler(defaultHandler);
    // LDAP, directory, indexed-directory and database handlers sit beside the default one, so one
    // factory serves every store kind that selects by subject DN.
    addCertSelectorHandler(new LDAPCertSelectorHandler());
    addCertSelectorHandler(new DirectoryCertSelectorHandler());
    addCertSelectorHandler(new iaik.pki.store.certstore.directory.indexed.SubjectDNCertSelectorHandler());
        addCertSelectorHandler(new DBSubjectDNCertSelectorHandler());

    // set the default handler.
    setDefaultCertSelectorHandler(defaultHandler);
  }

  /**
   * Creates a <code>SubjectDNCertSelector</code> based on the given subject
   * DN.
   *
   * @param name
   *          The subject's DN to get the <code>SubjectDNCertSelector</code>
   *          based on.
   * @param type
   *          The type of the certificate selector.
   *
   * @return The <code>SubjectDNCertSelector</code> based on the given subject
   *         DN.
   *
   * @throws CertStoreException
   *           if the introspection is unsuccessful.
   */
  public static SubjectDNCertSelector createCertSelector(final Name name,
      final String type) throws CertStoreException {
    // Rejecting null here means a null name fails before the factory is built or any handler is
    // looked up.
    if (name == null) {
      throw new NullPointerException("Argument \"" + "name"
          + "\" must not be null.");
    }

    // getInstance only makes sure the singleton exists; the factory is then read from instance_,
    // not returned by the call.
    getInstance();
    return instance_.getCertSelector(name, type);
  }

  /**
   * Creates a <code>SubjectDNCertSelector</code> based on the given
   * certificate.
   *
   * @param cert
   *          The certificate to get the <code>SubjectDNCertSelector</code>
   *          based on.
   * @param type
   *          The type of the certificate selector.
   *
   * @return The <code>SubjectDNCertSelector</code> based on the given
   *         certificate.
   *
   * @throws CertStoreException
   *           if the introspection is unsuccessful.
   */
  public static SubjectDNCertSelector createCertSelector(
      final X509Certificate cert, final String type) throws CertStoreException {
    if (cert == null) {
      throw new NullPointerException("Argument \"" + "cert"
          + "\" must not be null.");
    }

    getInstance();
    return instance_.getCertSelector(cert, type);
  }

  /**
   * Creates a <code>SubjectDNCertSelector</code> based on the given subject
   * DN.
   *
   * @param subjectDN
   *          The subject's DN to get the <code>SubjectDNCertSelector</code>
   *          based on.
   * @param type
   *          The type of the certificate selector.
   *
   * @return The <code>SubjectDNCertSelector</code> based on the given subject
   *         DN.
   *
   * @throws CertStoreException
   *           if the introspection is unsuccessful.
   */
  public static SubjectDNCertSelector createCertSelector(
      final String subjectDN, final String type) throws CertStoreException {
    // The handler does the string parsing, so a malformed DN is reported by whichever handler the
    // type selects.
    if (subjectDN == null) {
      throw new NullPointerException("Argument \"" + "subjectDN"
          + "\" must not be null.");
    }

    getInstance();
    return instance_.getCertSelector(subjectDN, type);
  }

  /**
   * Creates a <code>SubjectDNCertSelector</code> based on the given subject
   * DN.
   *
   * @param name
   *          The subject's DN to get the <code>SubjectDNCertSelector</code>
   *          based on.
   * @param type
   *          The type of the certificate selector.
   *
   * @return The <code>SubjectDNCertSelector</code> based on the given subject
   *         DN.
   *
   * @throws CertStoreException
   *           if the introspection is unsuccessful.
   */
  protected SubjectDNCertSelector getCertSelector(final Name name,
      final String type) throws CertStoreException {
    // The cast requires every handler registered in this factory to implement
    // SubjectDNCertSelectorHandler; any other kind would throw ClassCastException here.
    return ((SubjectDNCertSelectorHandler) getCertSelectorHandler(type))
        .getCertSelector(name);
  }

  /**
   * Creates a <code>SubjectDNCertSelector</code> based on the given
   * certificate.
   *
   * @param cert
   *          The certificate to get the <code>SubjectDNCertSelector</code>
   *          based on.
   * @param type
   *          The type of the certificate selector.
   *
   * @return The <code>SubjectDNCertSelector</code> based on the given
   *         certificate.
   *
   * @throws CertStoreException
   *           if the introspection is unsuccessful.
   */
  protected SubjectDNCertSelector getCertSelector(final X509Certificate cert,
      final String type) throws CertStoreException {
    return ((SubjectDNCertSelectorHandler) getCertSelectorHandler(type))
        .getCertSelector(cert);
  }

  /**
   * Creates a <code>SubjectDNCertSelector</code> based on the given subject
   * DN.
   *
   * @param subjectDN
   *          The subject's DN to get the <code>SubjectDNCertSelector</code>
   *          based on.
   * @param type
   *          The type of the certificate selector.
   *
   * @return The <code>SubjectDNCertSelector</code> based on the given subject
   *         DN.
   *
   * @throws CertStoreException
   *           if the introspection is unsuccessful.
   */
  protected SubjectDNCertSelector getCertSelector(final String subjectDN,
      final String type) throws CertStoreException {
    // Same cast requirement; the handler alone decides how the string is parsed and which errors
    // it reports.
    return ((SubjectDNCertSelectorHandler) getCertSelectorHandler(type))
        .getCertSelector(subjectDN);
  }

  /**
   * This methods gets the one and only instance of the factory and creates it,
   * if necessary.
   */
  private static void getInstance() {
    // The outer test skips locking once the factory exists. The inner test stops two threads that
    // both saw null from each building a factory and registering its handlers twice.
    if (instance_ == null) {
      synchronized (SubjectDNCertSelectorFactory.class) {
        if (instance_ == null) {
          instance_ = new SubjectDNCertSelectorFactory();
        }
      }
    }
  }
}
