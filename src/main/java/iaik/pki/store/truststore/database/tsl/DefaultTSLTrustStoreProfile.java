package iaik.pki.store.truststore.database.tsl;

import iaik.pki.store.truststore.DefaultTrustStoreProfile;

/**
 * Default implementation of a TSL truststore profile.
 */
public class DefaultTSLTrustStoreProfile extends DefaultTrustStoreProfile {

  /** Array of supported service status. */
  String[] serviceStatus_;
  
  /**
   * Creates a TSL truststore profile using the specified truststore profile ID, the
   * URI pointing to the TSL and array of supported service status.
   * For an extensive list of supported service status, please refer
   * to <code>{@link iaik.pki.store.truststore.database.tsl.TSLTrustStoreProfile}</code>.
   */
  public DefaultTSLTrustStoreProfile(String id, String uri, String[] serviceStatus) {
    // Type "TSL" is the type the TSL handler and TSLDBTrustStore report.
    super(id, "TSL", uri);
    if (serviceStatus == null) {
      throw new NullPointerException("Parameter \"serviceStatus\" must not be null.");
    }
    int l = serviceStatus.length;
    if (l == 0) {
      throw new IllegalArgumentException("Parameter \"serviceStatus\" must not be empty.");
    }
    // A fresh array is filled, so later changes to the caller's array do not reach the profile.
    serviceStatus_ = new String[l];
    for (int i = 0; i < l; i++) {
      String status = serviceStatus[i];
      //check status
      if (TSLTrustStoreProfile.SUPPORTED_SERVICE_STATUS.contains(status)) {
        serviceStatus_[i] = status;
      } else {
        throw new IllegalArgumentException("Unknown service status: " + status);
      }
    }
  }
  
  /* (non-Javadoc)
   * @see iaik.pki.store.truststore.database.tsl.TSLTrustStoreProfile#
   *        getServiceStatus()
   */
  public String[] getServiceStatus() {
    return this.serviceStatus_;
  }
}
