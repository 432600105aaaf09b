package iaik.pki.store.truststore.database.tsl;

import iaik.pki.store.truststore.TrustStoreProfile;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Profile of a TSL trust store: besides id, type and URI it names the service status the
 * trusted services must have.
 */
public interface TSLTrustStoreProfile extends TrustStoreProfile {

  /**
   * The service status values the TSL view knows: "accredited", "undersupervision" and
   * "accreditedORundersupervision".
   */
  public static final Collection SUPPORTED_SERVICE_STATUS = Collections.unmodifiableList(
      Arrays.asList(new String[] {"accredited", "undersupervision",
        "accreditedORundersupervision"}));

  /**
   * Returns the service status the trusted services must have.
   *
   * @return the service status values
   */
  public String[] getServiceStatus();

}
