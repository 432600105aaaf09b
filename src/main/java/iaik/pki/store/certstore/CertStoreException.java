/*
 * A checked exception for the cert store layer. It forwards its message, its cause and an error
 * identifier to PKIException, for example CertStoreFactory's class name plus ":1" for an
 * unsupported store type.
 */
package iaik.pki.store.certstore;

import iaik.pki.PKIException;

/**
 * Indicates an error while creating, reading or writing a cert store.
 */
public class CertStoreException extends PKIException {

  /**
   * Creates a new exception with a specified message and a wrapped cause.
   *
   * @param reason the reason for this exception
   * @param wrapped the exception to be wrapped, may be <code>null</code>
   * @param uniqueIdentifier a string that identifies the error condition, by convention the
   *        throwing class name plus ":" and a number
   */
  public CertStoreException(String reason, Throwable wrapped, String uniqueIdentifier) {
    super(reason, wrapped, uniqueIdentifier);
  }
}
