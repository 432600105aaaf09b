package iaik.pki.store.certstore.directory.email;

import iaik.pki.store.certstore.directory.DirectoryCertSelector;
import iaik.pki.store.certstore.selector.email.DefaultEmailCertSelector;
import iaik.pki.store.certstore.utils.MailIndexer;

/**
 * An @see iaik.pki.store.certstore.directory.DirectoryCertSelector
 * that uses the index as computed by @see iaik.pki.store.certstore.utils.MailIndexer.
 */
class MailCertSelector extends DefaultEmailCertSelector implements DirectoryCertSelector {

  String index_;

  /*
   * Instances created with the default constructor have no index.
   */
  MailCertSelector() {
  }

  MailCertSelector(String email) {
    super(email);

    // The index is computed once, here, from the address. Instances made with the default
    // constructor keep a null index, so getIndex returns null for them.
    this.index_ = MailIndexer.getInstance().getEmailIndex(email);
  }

  public String getIndex() {
    return index_;
  }
  public String getSelectorName() {
    return "mail";
  }
}
