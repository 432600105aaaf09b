package iaik.pki.store.certstore.directory;

import iaik.pki.store.certstore.utils.MailIndexer;
import iaik.pki.utils.CertUtil;
import iaik.x509.X509Certificate;

import java.util.Collection;
import java.util.Iterator;

/**
 * This store indexes certificates under <root>/mail, with one entry for each address.
 */
class VirtualMailCertStore extends VirtualCertStore {

  /**
   * Retrieves the name of this store.
   *
   * @return the name of this store.
   */
  public String getName()
  {
    return "mail";
  }


  /**
   * Only sub classes should be capable of creating instances.
   * @param certStoreDirectory String
   */
  protected VirtualMailCertStore(final String certStoreDirectory) {
    super(certStoreDirectory);
  }


  /**
   * Computes the indices for the given certificate. Within the
   * index-entry will be a link to the certificate.
   *
   * @param certificate The certificate to be indexed.
   * @return The computed indices for the given certificate.
   * @throws DirectoryStoreException If computing of the index value fails.
   */
  public String[] computeIndices(final X509Certificate certificate)
  throws DirectoryStoreException
  {
    if (certificate == null) {
      return null;
    }

    Collection emailAddresses = CertUtil.getEmailAddresses(certificate);
    // No addresses means no entry in this store, the same as returning null.
    if ((emailAddresses == null) || (emailAddresses.size() == 0)) {
      return null;
    }

    // return the index of each found email address
    String retEmails[] = new String[emailAddresses.size()];

    Iterator collIter = emailAddresses.iterator();
    // The iterator is advanced exactly size() times, and every element must be a String. Two
    // addresses that give the same index produce one entry, since creating the second file does
    // nothing.
    for (int i=0; i< retEmails.length; i++) {
      String email = (String) collIter.next();
      retEmails[i] = MailIndexer.getInstance().getEmailIndex(email);
    }

    return retEmails;
  }
}
