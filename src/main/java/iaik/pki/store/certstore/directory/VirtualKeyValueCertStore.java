package iaik.pki.store.certstore.directory;

import iaik.pki.store.certstore.utils.KeyValueIndexer;
import iaik.x509.X509Certificate;

/**
 * This store indexes certificates under <root>/keyvalue.
 */
class VirtualKeyValueCertStore extends VirtualCertStore {

  /**
   * Retrieves the name of this store.
   *
   * @return the name of this store.
   */
  public String getName()
  {
    return "keyvalue";
  }


  /**
   * Only sub classes should be capable of creating instances.
   * @param certStoreDirectory String
   */
  protected VirtualKeyValueCertStore(final String certStoreDirectory) {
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
    // The certificate goes to the indexer without a null check. A null index leaves it out of this
    // store.
    String index = KeyValueIndexer.getInstance().getKeyValueIndex(certificate);

    return (index==null) ? null : new String[]{index};
  }
}
