package iaik.pki.store.certstore;

/**
 * The cert store part of the PKI configuration.
 */
public interface CertStoreConfiguration {

  /**
   * Gets the parameters of all configured cert stores, in the order they are searched.
   *
   * @return the parameters of the configured cert stores
   */
  CertStoreParameters[] getParameters();
}
