package iaik.pki.store.certstore.directory.email;

import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.selector.email.EmailCertSelector;
import iaik.pki.store.certstore.selector.email.EmailCertSelectorHandler;

/**
 * An @see iaik.pki.store.certstore.selector.email.EmailCertSelectorHandler for
 * @see iaik.pki.store.certstore.directory.email.MailCertSelector's.
 * This is the implementation for stores of specifiertype "directory".
 */
public class MailCertSelectorHandler implements EmailCertSelectorHandler {

  /**
   * @see iaik.pki.store.certstore.CertStoreHandler#getSupportedType()
   */
  public String getSupportedType() {
    // This binds the handler to stores whose specifier type is "directory". Other store types are
    // served by other handlers.
    return "directory";
  }

  /**
   * @see iaik.pki.store.certstore.selector.email.EmailCertSelectorHandler#getCertSelector(String)
   */
  public EmailCertSelector getCertSelector(String emailAddress)
      throws CertStoreException {
    // Each call builds a new selector, and its mail index is computed at once in that selector's
    // constructor.
    return new MailCertSelector(emailAddress);
  }

}
