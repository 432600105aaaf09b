/*
 * Exception type for directory cert store failures, carrying a message, an optional cause and an
 * identifier of the failing spot, all passed unchanged to CertStoreException.
 */
package iaik.pki.store.certstore.directory;

import iaik.pki.store.certstore.CertStoreException;

/**
 * Indicates an error of the directory cert store.
 */
public class DirectoryStoreException extends CertStoreException {

  /**
   * Creates a new exception with a specified message and a wrapped cause.
   *
   * @param reason the reason for this exception
   * @param wrapped the exception to be wrapped, may be <code>null</code>
   * @param uniqueIdentifier a string that identifies the error condition
   */
  public DirectoryStoreException(String reason, Throwable wrapped, String uniqueIdentifier) {
    super(reason, wrapped, uniqueIdentifier);
  }
}
