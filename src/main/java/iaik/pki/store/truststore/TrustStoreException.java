/*
 * Checked exception used by the trust stores, handlers, cache and factory. It carries a reason, an
 * optional cause and an identifier that the code here builds from the class name plus ":n".
 */
package iaik.pki.store.truststore;

import iaik.pki.PKIException;

/**
 * Indicates an error of a trust store.
 */
public class TrustStoreException extends PKIException {

  /**
   * Creates a new exception with a specified message and a wrapped cause.
   *
   * @param reason the reason for this exception
   * @param wrapped the exception to be wrapped, may be <code>null</code>
   * @param uniqueIdentifier a string that identifies the error condition
   */
  public TrustStoreException(String reason, Throwable wrapped, String uniqueIdentifier) {
    super(reason, wrapped, uniqueIdentifier);
  }
}
