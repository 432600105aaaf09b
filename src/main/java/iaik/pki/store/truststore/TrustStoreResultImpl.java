/*
 * Keeps the trusted flag fixed at construction and a list of extra information that grows through
 * addAdditionalInformation. getAdditionalInfoList returns that same list object, so callers see
 * entries added after they fetched it.
 */
package iaik.pki.store.truststore;

import java.util.ArrayList;
import java.util.List;

/**
 * Default implementation of a trust store result.
 */
public class TrustStoreResultImpl implements TrustStoreResult {

  /**
   * Whether the certificate is trusted.
   */
  protected boolean trusted_;

  /**
   * The additional information, created with the first entry.
   */
  protected List additionalInfoList_ = null;

  /**
   * Creates a result.
   *
   * @param trusted whether the certificate is trusted
   */
  public TrustStoreResultImpl(boolean trusted) {
    trusted_ = trusted;
  }

  /**
   * Tells whether the certificate is trusted.
   *
   * @return <code>true</code> if the certificate is trusted
   */
  public boolean isCertificateTrusted() {
    return trusted_;
  }

  /**
   * Adds additional information. <code>null</code> is ignored.
   *
   * @param info the information
   */
  public void addAdditionalInformation(Object info) {
    if (info != null) {
      // The list is created only with the first non-null entry, so the getter returns null rather
      // than an empty list until then.
      if (additionalInfoList_ == null) {
        additionalInfoList_ = new ArrayList();
      }
      additionalInfoList_.add(info);
    }
  }

  /**
   * Gets the additional information.
   *
   * @return the additional information, or <code>null</code> if there is none
   */
  public List getAdditionalInfoList() {
    return additionalInfoList_;
  }
}
