/*
 * Builds database-backed e-mail selectors: each call creates a new DBEmailCertSelector, which
 * computes its index when it is built, and the handler reports its type as "database".
 */
package iaik.pki.store.certstore.database.email;

import iaik.pki.store.certstore.selector.email.EmailCertSelector;
import iaik.pki.store.certstore.selector.email.EmailCertSelectorHandler;

public class DBEmailCertSelectorHandler implements EmailCertSelectorHandler {

  public EmailCertSelector getCertSelector(String emailAddressKey) {
    return new DBEmailCertSelector(emailAddressKey);
  }

  public String getSupportedType() {
    return "database";
  }

}
