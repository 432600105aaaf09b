package iaik.pki;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.CertStoreParameters;
import iaik.pki.store.truststore.DefaultTrustStoreProfile;
import iaik.pki.store.truststore.TrustStore;
import iaik.pki.store.truststore.TrustStoreFactory;
import iaik.pki.store.truststore.TrustStoreProfile;
import iaik.x509.X509Certificate;

import java.util.Date;
import java.util.Iterator;

/**
 * This class is a simple default implementation of a PKI.
 */
public class SimplePKI {

  protected PKIProfile profile_ = null;
  /**
   * Static, so every constructor and setConfiguration replaces the one configuration shared by all
   * instances, and the static validateCertificate restores it in its finally block.
   */
  protected static PKIConfiguration configuration_ = null;
  protected TransactionId tid_ = null;

  /**
   * The constructor. Configures the IAIK PKI with a default configuration without any cert store parameters.
   */
  public SimplePKI (TransactionId tid) throws PKIException {
    tid_ = tid;
    // An empty array gives a default configuration without any cert store.
    configuration_ = new DefaultPKIConfiguration(new CertStoreParameters[0]);
    // Initializes the PKI with the default logger setup; a second instance initializes it again
    // with its own configuration.
    Configurator.init(configuration_, new DefaultLoggerConfig(), tid_);
  }

  /**
   * Configures a completely new PKI. Use this to completely configure an IAIK PKI with all its
   * components.
   * @param configuration The configuration to be used.
   */
  public SimplePKI (TransactionId tid, PKIConfiguration configuration) throws PKIException {
    tid_ = tid;
    // Checked before assignment so a null never replaces the shared configuration.
    if (configuration == null) {
      throw new NullPointerException("Configuration must not be null.");
    }
    configuration_ = configuration;
    Configurator.init(configuration_, new DefaultLoggerConfig(), tid_);
  }

  /**
   * Reconfigures an already existing PKI. Use this to change or extend the configuration of
   * an IAIK PKI with more than one CertStore.
   * @param configuration The configuration to be used.
   */
  public void setConfiguration (PKIConfiguration configuration)
      throws PKIException {
    if (configuration == null) {
      throw new NullPointerException("Configuration must not be null.");
    }
    configuration_ = configuration;
    // An existing PKI is reconfigured through the factory rather than initialized again.
    PKIFactory.getInstance().configure(configuration_, tid_);
  }

  /**
   * Sets the profile defining the rules of PKIX validation to be used.
   * @param profile A PKI profile.
   */
  public void setProfile (PKIProfile profile) {
    if (profile == null) {
      throw new NullPointerException("Profile must not be null.");
    }
    profile_ = profile;
  }

  /**
   * This method performs a PKIX certification path validation over the certificate passed to it.
   */
  public PKIResult validateCertificate (Date validationDate, X509Certificate[] intermediateCerts,
                                        X509Certificate cert, boolean[] eeCertUsage)
      throws PKIException {
    // A profile must have been given through setProfile first, since it names the trust store; the
    // exception carries code "PKI:4".
    if (profile_ == null) {
      throw new PKIException ("Profile must not be null. Cannot validate without a trust-store.", null, "PKI:4");
    }
    // The module is fetched for each call, so a later setProfile takes effect on the next
    // validation.
    PKIModule module = PKIFactory.getInstance().getPKIModule(profile_);
    // The module takes the end-entity cert before the intermediate certs, unlike this method's
    // parameter order.
    return module.validateCertificate(validationDate, cert, intermediateCerts, eeCertUsage, tid_);
  }

  /**
   * checks the validity of a certificate based on a PKI Path.
   *
   * @param   validationDate    the date for which the certificate is validated.
   * @param   intermediateCerts  list of intermediate certificates.
   * @param   cert      the certificate to check the validity on.
   * @param   eeCertUsage the usage of the end-entity certificate.
   * @return True if there is at least one valid PKIPath returned from the
   *                    PKIModule.
   */
  public boolean isCertificateValid (Date validationDate, X509Certificate[] intermediateCerts, X509Certificate cert,
                                     boolean[] eeCertUsage)
      throws PKIException {
    return validateCertificate(validationDate, intermediateCerts, cert, eeCertUsage).isCertificateValid();
  }

  /**
   * This method performs a PKIX certification path validation over the certificate passed to it.
   */
  public PKIResult validateCertificate (X509Certificate[] intermediateCerts, X509Certificate cert)
      throws PKIException {
    // Validates at the current time with no end-entity usage constraint (null).
    return validateCertificate(new Date(), intermediateCerts, cert, null);
  }

  /**
   * checks the validity of a certificate based on a PKI Path.
   *
   * @param   intermediateCerts  list of intermediate certificates.
   * @param   cert      the certificate to check the validity on.
   * @return True if there is at least one valid PKIPath returned from the
   *                    PKIModule.
   */
  public boolean isCertificateValid (X509Certificate[] intermediateCerts, X509Certificate cert)
      throws PKIException {
    return validateCertificate(new Date(), intermediateCerts, cert, null).isCertificateValid();
  }

  /**
   * This method performs a PKIX certification path validation on the certificate passed to it.
   */
  public static PKIResult validateCertificate (TransactionId tid, Date validationDate, X509Certificate[] trustedAnchors,
                                               X509Certificate[] intermediateCerts, X509Certificate cert, boolean[] eeCertUsage)
      throws PKIException {
    // Temporarily switches the PKI to a memory-only cert store ("cs-01") and trust store ("ts-01")
    // filled only with the given anchors; the finally block switches back.
    try {
      CertStoreParameters memoryParams = new GenericCertStoreParameters ("cs-01", false, "memory");
      PKIConfiguration config = new DefaultPKIConfiguration(new CertStoreParameters [] { memoryParams });
      // On first use the PKI must be initialized; after that it is only reconfigured.
      if (Configurator.isInitialized() == false) {
        Configurator.init(config, new DefaultLoggerConfig(), tid);
      }
      else {
        PKIFactory.getInstance().configure(config, tid);
      }
      TrustStoreProfile tsProfile = new DefaultTrustStoreProfile ("ts-01", "memory", null);
      TrustStore tStore = TrustStoreFactory.getInstance(tsProfile, tid);
      // The store is found again by its id, so the anchors of earlier calls are removed first.
      for (Iterator it = tStore.getTrustedCertificates(tid).iterator(); it.hasNext(); ) {
        tStore.removeCertificate((X509Certificate) it.next(), tid);
      }
      // A null anchor array adds nothing, so validation runs against an empty memory trust store.
      if (trustedAnchors != null) {
        for (int i = 0; i < trustedAnchors.length; i++) {
          // Each anchor goes into both the trust store and the writeable cert store.
          tStore.addCertificate(trustedAnchors[i],tid);
          PKIFactory.getInstance().getCertInfoStore().getWriteableCertStore(tid).storeCertificate(trustedAnchors[i], tid); // add ta to the certstore to be retrievable by the path finder
        }
      }
      PKIProfile profile = new DefaultPKIProfile(tsProfile);
      PKIModule module = PKIFactory.getInstance().getPKIModule(profile);
      return module.validateCertificate (validationDate, cert, intermediateCerts, eeCertUsage, tid);
    }
    finally {
      // Restores the configuration set by the last constructor or setConfiguration, even when
      // validation throws; if none was ever set, the memory configuration stays active.
      if (configuration_ != null) {
        PKIFactory.getInstance().configure(configuration_, tid); // reconfigure PKI back to the previously set configuration
      }
    }
  }

  /**
   * checks the validity of a certificate based on a PKI Path.
   */
  public static boolean isCertificateValid (TransactionId tid, Date validationDate, X509Certificate[] trustedAnchors,
                                            X509Certificate[] intermediateCerts, X509Certificate cert, boolean[] eeCertUsage)
      throws PKIException {
    // True only if the full validation result reports the certificate valid; exceptions propagate.
    return validateCertificate(tid, validationDate, trustedAnchors, intermediateCerts, cert, eeCertUsage
                              ).isCertificateValid();
  }

  /**
   * This method performs a PKIX certification path validation over the certificate passed to it.
   */
  public static PKIResult validateCertificate (TransactionId tid, X509Certificate[] trustedAnchors,
                                               X509Certificate[] intermediateCerts, X509Certificate cert)
      throws PKIException {
    return validateCertificate(tid, new Date(), trustedAnchors , intermediateCerts, cert, null);
  }

  /**
   * checks the validity of a certificate based on a PKI Path.
   */
  public static boolean isCertificateValid (TransactionId tid, X509Certificate[] trustedAnchors,
                                            X509Certificate[] intermediateCerts, X509Certificate cert)
      throws PKIException {
    return validateCertificate(tid, trustedAnchors , intermediateCerts, cert).isCertificateValid();
  }

  /**
   * The main method. Does nothing.
   */
  public static void main (String[] args) {}

}
