package iaik.pki.store.certstore.utils;

import iaik.utils.Util;

/**
 * MailIndexer is used to retrieve the required indices from mail addresses to
 * be able to retrieve data by their mail addresses.
 */
public class MailIndexer extends Indexer {

  protected static MailIndexer instance_ = new MailIndexer();

  static public MailIndexer getInstance() {
    return instance_;
  }

  public synchronized String getEmailIndex(String mailAddress) {
    // Case and surrounding whitespace do not change the index. A null address throws
    // NullPointerException.
    mailAddress = mailAddress.toLowerCase().trim();
    return Util.toString(md_.digest(mailAddress.getBytes()), "");
  }
  
}
