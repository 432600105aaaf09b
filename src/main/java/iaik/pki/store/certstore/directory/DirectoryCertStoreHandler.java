package iaik.pki.store.certstore.directory;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.AbstractCachedCertStoreHandler;
import iaik.pki.store.certstore.CertStore;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.CertStoreParameters;

/**
 * The DirectoryCertStoreHandler is responsible for the creation of
 * DirectoryCertStore objects.
 * 
 * @see DirectoryCertStore
 * @see CertStore
 */
public class DirectoryCertStoreHandler
  extends AbstractCachedCertStoreHandler
{
  /**
   * Creates a new DirectoryCertStore object.
   *
   * @param params A DirectoryCertStoreParameters object.
   * @param tid the transaction id
   * @return A DirectoryCertStore object based on params.
   * @throws CertStoreException if the store can't be created
   */
  @Override
  protected CertStore createNewCertStore(CertStoreParameters params, TransactionId tid) throws CertStoreException
  {
    // The cast requires DirectoryCertStoreParameters; the store constructor checks the type
    // separately.
    return new DirectoryCertStore((DirectoryCertStoreParameters) params, tid);
  }

  /**
   * @return the supported cert store type, <code>"directory"</code>
   */
  public String getSupportedCertStoreType() {
    // Must match the type the store constructor checks, "directory".
    return "directory";
  }
}
