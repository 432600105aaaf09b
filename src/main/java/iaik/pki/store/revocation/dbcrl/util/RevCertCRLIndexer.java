/*
 * Singleton that turns a CRL's issuer, thisUpdate and URL into a digest string through the md_
 * inherited from Indexer; the same inputs always give the same string.
 */
package iaik.pki.store.revocation.dbcrl.util;

import iaik.asn1.structures.Name;
import iaik.pki.store.certstore.utils.Indexer;
import iaik.pki.utils.NameUtils;
import iaik.pki.utils.UtilsException;
import iaik.utils.Util;

import java.sql.Timestamp;

/**
 * Indexer for revocation CRL.
 */
public class RevCertCRLIndexer extends Indexer
{

  protected static RevCertCRLIndexer instance_ = new RevCertCRLIndexer();


  public static RevCertCRLIndexer getInstance()
  {
    return instance_;
  }
  
  
  /**
   * Synchronized because the one instance shares md_, so one caller's three updates and digest
   * must not interleave with another's; the input order of issuer, thisUpdate and URL must stay
   * fixed for indexes to match.
   */
  public synchronized String getCRLIndex(Name issuerDN, Timestamp thisUpdate, String crlUrl) throws UtilsException
  {
    String normalizedIssuer = NameUtils.getNormalizedName(issuerDN);
    md_.update(normalizedIssuer.getBytes());
    md_.update(thisUpdate.toString().getBytes());
    md_.update(crlUrl.getBytes());
    return Util.toString(md_.digest(), "");
  }
  
}
