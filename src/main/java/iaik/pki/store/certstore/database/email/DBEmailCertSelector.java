/*
 * Adapts the default e-mail selector for database lookup: the constructor turns the address into
 * an index once through MailIndexer, and getIndex hands back that stored value for the table
 * query, with "pkim_mail" as the selector name.
 */
package iaik.pki.store.certstore.database.email;

import iaik.pki.store.certstore.database.DBCertSelector;
import iaik.pki.store.certstore.database.DBStoreException;
import iaik.pki.store.certstore.selector.email.DefaultEmailCertSelector;
import iaik.pki.store.certstore.utils.MailIndexer;

class DBEmailCertSelector extends
    DefaultEmailCertSelector implements DBCertSelector {

  protected String index_;

  DBEmailCertSelector (String emailAddress) {
    super(emailAddress);
    index_ =
        MailIndexer.getInstance().getEmailIndex(emailAddress);
  }

  public String getSelectorName() {
    return "pkim_mail";
  }

  public String getIndex() throws DBStoreException {
    return index_;
  }

}
