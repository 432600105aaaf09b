package iaik.pki;

import iaik.pki.pathconstruction.ConstructionParameters;
import iaik.pki.store.certinfo.CertInfo;
import iaik.pki.store.truststore.TrustStore;

import java.util.Date;

/**
 * Basic implementation of the construction parameters to be used with
 * CertificatePathConstructor.construct() method.
 *
 */
public class ConstructionParametersImpl implements ConstructionParameters {
  protected TrustStore trustStore_;
  protected Date validationDate_;
  protected boolean constructAllChains_;
  protected CertInfo eeCert_;
  protected boolean useAIA_;
  /**
   * The public constructor keeps this value between 0 and 2. The protected no-arg constructor
   * leaves it 0 and both references null.
   */
  protected int searchCertStores_;

  /**
   * Constructor. Builds an instance of the class from fields values.
   * @param trustStore the TrustStore object to be used for chain constuction
   * @param eeCert the CertInfo object representing the target cetificate
   * @param validationDate the date at which certificate chain should be verified using CRLs
   * @param all boolean value, defines whether all the chains should be constructed
   * @param searchCertStores int value (0-2), defines how certificate stores should be searched
   * @param useAuthorityInfoAccess boolean value, defines whether AIA extension will be also used
   * to find certificates for the chain
   */
  public ConstructionParametersImpl(TrustStore trustStore, CertInfo eeCert, Date validationDate,
      boolean all, int searchCertStores, boolean useAuthorityInfoAccess) {
    // Trust store and end entity certificate are required, but the validation date may be null and
    // is stored as given.
    if (trustStore == null) throw new NullPointerException("TrustStore mustn't be null");
    if (eeCert == null) throw new NullPointerException("End entity certificate mustn't be null");
    // Any value outside 0 to 2 is rejected before a field is assigned, so a failed construction
    // leaves no partial object.
    if (searchCertStores < 0 || searchCertStores > 2)
      throw new IllegalArgumentException("Wrong value for \"searchCertStores\" parameter. " +
          "Must be 0, 1 or 2.");

    this.trustStore_ = trustStore;
    this.eeCert_ = eeCert;
    // The Date is kept by reference, so later changes by the caller are visible through
    // getValidationDate.
    this.validationDate_ = validationDate;
    this.constructAllChains_ = all;
    this.searchCertStores_ = searchCertStores;
    this.useAIA_ = useAuthorityInfoAccess;
  }

  /**
   * Gets the TrustStore object to be used for chain construction.
   * @return the TrustStore object
   */
  public TrustStore getTrustStore() {
    return this.trustStore_;
  }

  /**
   * Returns validation date at which CRLs should be checked during the chain
   * construction.
   *
   * @return Returns the Date object at which CRLs should be checked during
   * the chain construction
   */
  public Date getValidationDate() {
    return this.validationDate_;
  }

  /**
   * Indicates whether all possible chains should be constructed or only one.
   * @return true, if all possible combinations of chains are built.
   */
  public boolean constructAllChains() {
    return this.constructAllChains_;
  }

  /**
   * Returns CertInfo object representing EE certificate.
   * @return CertInfo object representing EE certificate.
   */
  public CertInfo getEECertificate() {
    return eeCert_;
  }

  /**
   * Indicates whether AuthorityInfoAccess extension should be used as a search method.
   * @return true, if AuthorityInfoAccess extension should be used as a search method
   */
  public boolean useAuthorityInfoAccess() {
    return useAIA_;
  }

  /**
   * Indicates how the stores of certificates must be used (0, 1 or 2).
   * @return the value, representing the way of using the Store of certificates
   */
  public int searchCertStores() {
    return this.searchCertStores_;
  }

  /**
   * Protected empty constructor for persistence of this class.
   *
   */
  protected ConstructionParametersImpl() {

  }
}
