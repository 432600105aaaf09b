package iaik.pki.store.certstore.directory;

import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.utils.IssuerSerialIndexer;
import iaik.x509.X509Certificate;

/**
 * This store indexes certificates under <root>/issuerserial.
 */
class VirtualIssuerSerialCertStore extends VirtualCertStore {

  /**
   * Retrieves the name of this store.
   *
   * @return the name of this store.
   */
  public String getName()
  {
    return "issuerserial";
  }


  /**
   * Only sub classes should be capable of creating instances.
   * @param certStoreDirectory String
   */
  protected VirtualIssuerSerialCertStore(final String certStoreDirectory) {
    super(certStoreDirectory);
  }


  /**
   * Computes the indices for the given certificate. Within the
   * index-entry will be a link to the certificate.
   *
   * @param certificate The certificate to be indexed.
   * @return The computed index for the given certificate.
   * @throws DirectoryStoreException If computing of the index value fails.
   */
  public String[] computeIndices(final X509Certificate certificate)
  throws DirectoryStoreException
  {
    // A null certificate gets no index here instead of an exception.
    if (certificate == null) {
      return null;
    }

    String index;
    try {
      index = IssuerSerialIndexer.getInstance().getIssuerSerialIndex(certificate);
    } catch (CertStoreException e) {
      throw new DirectoryStoreException("Could not compute index.", e, getClass().getName()+":1");
    }

    // A null index leaves the certificate out of this store; otherwise the certificate gets
    // exactly one entry.
    return (index==null) ? null : new String[]{index};
  }
}
