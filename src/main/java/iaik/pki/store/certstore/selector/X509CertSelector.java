package iaik.pki.store.certstore.selector;

import iaik.asn1.structures.Name;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.selector.email.EmailCertSelector;
import iaik.pki.store.certstore.selector.is.IssuerSerialCertSelector;
import iaik.pki.store.certstore.selector.kv.KeyValueCertSelector;
import iaik.pki.store.certstore.selector.sdn.SubjectDNCertSelector;
import iaik.pki.store.certstore.selector.ski.SubjectKeyIdentifierCertSelector;
import iaik.pki.utils.NameUtils;
import iaik.pki.utils.UtilsException;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.math.BigInteger;
import java.security.PublicKey;
import java.util.Arrays;

/**
 * The X509CertSelectors are used to search a List with known certificates
 * for certificates fulfilling certain search criteria.
 */
public class X509CertSelector
  implements
    CertSelector,
    SubjectDNCertSelector,
    IssuerSerialCertSelector,
    KeyValueCertSelector,
    SubjectKeyIdentifierCertSelector,
    EmailCertSelector {

  /**
   * Reference to the logging subsystem.
   */
  protected static Log log_ = LogFactory.getLog("pki");

  /**
   * The issuer distinguished name.
   */
  protected Name issuerDN_ = null;

  /**
   * Internal variable to store the normalized issuer distinguished name.
   */
  protected String normalizedIssuer_ = null;

  /**
   * The subject distinguished name.
   */
  protected Name subjectDN_ = null;

  /**
   * Internal variable to store the normalized subject distinguished name.
   */
  protected String normalizedSubject_ = null;

  /**
   * The serial number of the certificate searched for.
   */
  protected BigInteger serialNumber_ = null;

  /**
   * The email address of the certificate searched for.
   */
  protected String emailAddress_ = null;

  /**
   * The subject key identifier of the certificate searched for.
   */
  protected SubjectKeyIdentifier subjectKeyIdentifier_ = null;

  /**
   * The public key of the certificate searched for.
   */
  protected PublicKey publicKey_ = null;

  /**
   * The key name searched for.
   */
  protected String keyName_ = null;



  /* (non-Javadoc)
   * @see iaik.pki.store.certstore.selector.CertSelector#matches(iaik.x509.X509Certificate, iaik.logging.TransactionId)
   */
  public boolean matches(X509Certificate certificate, TransactionId tid)
      throws CertStoreException {
    // Stays true only if none of the six criteria is set; in that case every certificate matches.
    boolean noKeySet = true;
    String subject = null;
    String issuer = null;

    // Criteria are combined with AND. Each set criterion is checked in turn and the first mismatch
    // returns false, so the later checks are skipped.
    if (normalizedSubject_ != null) {
      noKeySet = false;
      try {
        // Both sides are compared in normalized form, so names that differ only in what NameUtils
        // normalizes away still match. The cast requires getSubjectDN to return a Name.
        subject = NameUtils.getNormalizedName(
            (Name) certificate.getSubjectDN());
        if (!subject.equals(normalizedSubject_)) {
          log_.debug(tid, "SubjectDN of selected certificate (" + subject + ") does not " +
            "match the SubjectDN (" + normalizedSubject_ + ") searched for.", null);
          return false;
        } // end if (!subject.equals(normalizedSubject_))
      } // end try
      catch (UtilsException ue) {
        // A certificate whose name cannot be normalized aborts the whole search instead of
        // counting as a non-match.
        throw new CertStoreException("Error normalizing subjectDN: \"" +
            ((Name) certificate.getSubjectDN()).getName() + "\".",
            null, getClass().getName() + ":1");
      } // end catch (UtilsException)
    } // end if (normalizedSubject_ != null)

    if (normalizedIssuer_ != null) {
      noKeySet = false;
      try {
        // Compared in normalized form, the same way as the subject name above.
        issuer = NameUtils.getNormalizedName(
            (Name) certificate.getIssuerDN());
        if (!issuer.equals(normalizedIssuer_)) {
          log_.debug(tid, "IssuerDN of selected certificate (" + issuer + ") does not " +
            "match the IssuerDN (" + normalizedIssuer_ + ") searched for.", null);
          return false;
        } // end if (!issuer.equals(normalizedIssuer_))
      } // end try
      catch (UtilsException ue) {
        throw new CertStoreException("Error normalizing issuerDN: \"" +
            ((Name) certificate.getIssuerDN()).getName() + "\".",
            null, getClass().getName() + ":1");
      } // end catch (UtilsException)
    } // end if (normalizedIssuer_ != null)

    if (serialNumber_ != null) {
      noKeySet = false;
      // BigInteger equality compares numeric values, so the form the serial number came from does
      // not matter.
      if (!serialNumber_.equals(certificate.getSerialNumber())) {
        log_.debug(tid, "Serial number of selected certificate (" +
          certificate.getSerialNumber() + ") does not " +
          "match the serial number (" + serialNumber_  + ") searched for.", null);
        return false;
      } // end if (!serialNumber_.equals(certificate.getSerialNumber()))
    } // end if (serialNumber_ != null)

    if (publicKey_ != null) {
      noKeySet = false;
      // Keys are compared by their encoded bytes. A key of a different class with the same
      // encoding therefore matches.
      if (!Arrays.equals(publicKey_.getEncoded(),
          certificate.getPublicKey().getEncoded())) {
        log_.debug(tid, "Public key of selected certificate does not " +
          "match the public key searched for.", null);
        return false;
      } // end if (!Arrays.equals(publicKey_.getEncoded(), ...))
    } // end if (publicKey_ != null)

    if (subjectKeyIdentifier_ != null) {
      noKeySet = false;
      try {
        SubjectKeyIdentifier subjectKeyIdentifier =
          (SubjectKeyIdentifier) certificate.getExtension(SubjectKeyIdentifier.oid);

        // A certificate without the extension is only a non-match here.
        // setSubjectKeyIdentifier(X509Certificate) throws for the same case.
        if (subjectKeyIdentifier == null) {
          log_.debug(tid, "No SubjectKeyIdentifier extension included in certificate \"" +
              certificate.getSubjectDN() + "\", serial number: \"" +
              certificate.getSerialNumber() + "\"", null);
          return false;
        } // end if (subjectKeyIdentifier == null)

        // Only the raw identifier bytes are compared.
        if (!Arrays.equals(subjectKeyIdentifier_.get(),
            subjectKeyIdentifier.get())) {
          log_.debug(tid, "SubjectKeyIdentifier of selected certificate does " +
            "not match the SubjectKeyIdentifier searched for.", null);
          return false;
        } // end if (!Arrays.equals(subjectKeyIdentifier_.get(), ...))
      } // end try
      catch (X509ExtensionInitException xeie) {
        // An extension that is present but cannot be parsed aborts the search instead of counting
        // as a non-match.
        throw new CertStoreException("Error getting SubjectKeyIdentifier " +
          "of certificate (subjectDN: \"" + certificate.getSubjectDN() +
          "\", serial number: \"" + certificate.getSerialNumber() + "\").",
          xeie, getClass().getName() + ":3");
      } // end catch (X509ExtensionInitException)
    } // end if (subjectKeyIdentifier_ != null)

    if (emailAddress_ != null) {
      noKeySet = false;
      boolean match = false;

      String[] emailAddresses = certificate.getEmailAddresses();
      for (int i = 0; i < emailAddresses.length; i++) {
        if (emailAddresses[i].equalsIgnoreCase(emailAddress_)) {
          match = true;
          break;
        } // end if (emailAddresses[i].equalsIgnoreCase(emailAddress_))
      } // end for ( i )
      if (!match) {
        log_.debug(tid, "None of the email addresses included in the " +
          "selected matches the email address (" + emailAddress_ +
          ") searched for.", null);
        return false;
      } // end if (!match)
    } // end if (emailAddress_ != null)

    // Logged at info rather than debug because an empty selector accepts every certificate.
    if (noKeySet) {
      log_.info(tid, "Selected certificate matches because no " +
        "search criteria set.", null);
    }

    return true;
  } // end matches(X509Certificate, TransactionId)


  /* (non-Javadoc)
   * @see iaik.pki.store.certstore.selector.sdn.SubjectDNCertSelector#setSubjectDN(iaik.x509.X509Certificate)
   */
  public void setSubjectDN(X509Certificate certificate)
      throws CertStoreException {

    if (certificate == null) {
      throw new NullPointerException("Argument \"certificate\" must " +
        "not be null.");
    } // end if (certificate == null)

    // Only normalizedSubject_ is read by matches; subjectDN_ is kept for getSubjectDN.
    subjectDN_ = (Name) certificate.getSubjectDN();

    try {
      normalizedSubject_ = NameUtils.getNormalizedName(subjectDN_);
    } // end try
    catch (UtilsException ue) {
      throw new CertStoreException("Error normalizing subjectDN: \"" +
          ((Name) certificate.getSubjectDN()).getName() + "\".",
          null, getClass().getName() + ":1");
    } // end catch (UtilsException)
  } // end setSubjectDN(X509Certificate)


  /* (non-Javadoc)
   * @see iaik.pki.store.certstore.selector.sdn.SubjectDNCertSelector#setSubjectDN(iaik.asn1.structures.Name)
   */
  public void setSubjectDN(Name subjectDN) throws CertStoreException {
    if (subjectDN == null) {
      throw new NullPointerException("Argument \"subjectDN\" must " +
          "not be null.");
    } // end if (subjectDN == null)

    subjectDN_ = subjectDN;
    try {
      normalizedSubject_ = NameUtils.getNormalizedName(subjectDN);
    } // end try
    catch (UtilsException ue) {
      throw new CertStoreException("Error parsing subjectDN.", null,
        getClass().getName() + ":1");
    } // end catch (UtilsException)
  } // end setSubjectDN(Name subjectDN)


  /* (non-Javadoc)
   * @see iaik.pki.store.certstore.selector.sdn.SubjectDNCertSelector#setSubjectDN(java.lang.String)
   */
  public void setSubjectDN(String subjectDN) throws CertStoreException {
    if (subjectDN == null) {
      throw new NullPointerException("Argument \"subjectDN\" must not " +
        "be null.");
    } // end if (subjectDN == null)

    try {
      // The string is parsed first and then normalized. A parse failure and a normalization
      // failure both surface as the same CertStoreException.
      subjectDN_ = NameUtils.getName(subjectDN);
      normalizedSubject_ = NameUtils.getNormalizedName(subjectDN_);
    } // end try
    catch (UtilsException ue) {
      throw new CertStoreException("Error normalizing subject (" +
        subjectDN + ").", null, getClass().getName() + ":2");
    } // end catch (UtilsException)
  } // end setSubjectDN(String)


  /* (non-Javadoc)
   * @see iaik.pki.store.certstore.selector.is.IssuerSerialCertSelector#setIssuerDN(iaik.x509.X509Certificate)
   */
  public void setIssuerDN(X509Certificate certificate)
      throws CertStoreException {

    if (certificate == null) {
      throw new NullPointerException("Argument \"certificate\" must " +
        "not be null.");
    } // end if (certificate == null)

    issuerDN_ = (Name) certificate.getIssuerDN();
    try {
      normalizedIssuer_ = NameUtils.getNormalizedName(issuerDN_);
    } // end try
    catch (UtilsException ue) {
      // Reads issuerDN_, which was assigned just above, so the message shows the certificate's
      // issuer.
      throw new CertStoreException("Error normalizing IssuerDN: " +
        issuerDN_.getName() + ".", null, getClass().getName() + ":3");
    } // end catch (UtilsException)
  } // end setIssuerDN(X509Certificate)


  /* (non-Javadoc)
   * @see iaik.pki.store.certstore.selector.is.IssuerSerialCertSelector#setIssuerDN(iaik.asn1.structures.Name)
   */
  public void setIssuerDN(Name issuerDN) throws CertStoreException {
    if (issuerDN == null) {
      throw new NullPointerException("Argument \"issuerDN\" must not " +
        "be null.");
    } // end if (issuerDN == null)

    issuerDN_ = issuerDN;
    try {
      normalizedIssuer_ = NameUtils.getNormalizedName(issuerDN);
    } // end try
    catch (UtilsException ue) {
      throw new CertStoreException("Error normaliting IssuerDN: " +
        issuerDN.getName() + ".", null, getClass().getName() + ":4");
    } // end catch (UtilsException)
  } // end setIssuerDN(Name)



  /* (non-Javadoc)
   * @see iaik.pki.store.certstore.selector.is.IssuerSerialCertSelector#setIssuerDN(java.lang.String)
   */
  public void setIssuerDN(String issuerDN) throws CertStoreException {

    if (issuerDN == null) {
      throw new NullPointerException("Argument \"issuerDN\" must not " +
      "be null.");
    } // end if (issuerDN == null)

    try {
      // This overload sets only normalizedIssuer_, which is the field matches reads.
      normalizedIssuer_ = NameUtils.getNormalizedName(issuerDN);
    } // end try
    catch (UtilsException ue) {
      throw new CertStoreException("Error normalizing IssuerDN: " +
        issuerDN + ".", null, getClass().getName() + ":5");
    } // end catch (UtilsException)
  } // end setIssuerDN(String)


  /* (non-Javadoc)
   * @see iaik.pki.store.certstore.selector.is.IssuerSerialCertSelector#setSerialNumber(java.math.BigInteger)
   */
  public void setSerialNumber(BigInteger serialNumber) {
    // Accepts null, which clears the serial criterion. The setters that reject null cannot clear
    // theirs once set.
    serialNumber_ = serialNumber;
  } // end setSerialNumber(BigInteger)


  /* (non-Javadoc)
   * @see iaik.pki.store.certstore.selector.kv.KeyValueCertSelector#setPublicKey(iaik.x509.X509Certificate)
   */
  public void setPublicKey(X509Certificate certificate) {
    if (certificate == null) {
      throw new NullPointerException("Argument \"certificate\" must " +
        "not be null.");
    } // end if (certificate == null)

    // The key is taken from the certificate as it is; matches compares it only through its
    // encoding.
    publicKey_ = certificate.getPublicKey();
  } // end setPublicKey(X509Certificate)


  /* (non-Javadoc)
   * @see iaik.pki.store.certstore.selector.kv.KeyValueCertSelector#setPublicKey(java.security.PublicKey)
   */
  public void setPublicKey(PublicKey publicKey) {
    if (publicKey == null) {
      throw new NullPointerException("Argument \"publicKey\" must not "
        + "be null.");
    } // end if (publicKey == null)
    publicKey_ = publicKey;
  } // end setPublicKey(PublicKey)


  /**
   * Sets the SubjectKeyIdentifier searched for to the one contained in the
   * given certificate.
   */
  public void setSubjectKeyIdentifier(X509Certificate certificate)
    throws CertStoreException {

    if (certificate == null) {
      throw new NullPointerException("Argument \"cert\" must not " +
        "be null.");
    } // end if (certificate == null)

    try {
      SubjectKeyIdentifier subjectKeyIdentifier =
          (SubjectKeyIdentifier)
            certificate.getExtension(SubjectKeyIdentifier.oid);
      // Throws instead of leaving the criterion unset, so a certificate without the extension
      // cannot silently widen the search.
      if (subjectKeyIdentifier == null) {
        throw new CertStoreException("Could not get " +
          "SubjectKeyIdentifier from certificate " +
          "(subjectDN: \"" + certificate.getSubjectDN() +
          "\", serial number: \"" + certificate.getSerialNumber() +
          "\"). No SubjectKeyIdentifier extension included.", null,
          getClass().getName() + ":6");
      } // end if (subjectKeyIdentifier == null)

      // Assigned only after the extension was found and parsed, so any failure leaves the previous
      // criterion in place.
      subjectKeyIdentifier_ = subjectKeyIdentifier;
    } // end try
    catch (X509ExtensionInitException xeie) {
      throw new CertStoreException("Error getting " +
        "SubjectKeyIdentifier of certificate (subjectDN: \"" +
        certificate.getSubjectDN() + "\", serial number: \"" +
        certificate.getSerialNumber() + "\").", xeie,
        getClass().getName() + ":2");
    } // end catch (X509ExtensionInitException)
  } // end setSubjectKeyIdentifier(X509Certificate)

  /**
   * Sets the SubjectKeyIdentifier searched for.
   */
  public void setSubjectKeyIdentifier(
    SubjectKeyIdentifier subjectKeyIdentifier
  ) {
    if (subjectKeyIdentifier == null) {
      throw new NullPointerException("Argument " +
        "\"subjectKeyIdentifier\" must not be null.");
    } // end if (subjectKeyIdentifier == null)
    subjectKeyIdentifier_ = subjectKeyIdentifier;
  } // end setSubjectKeyIdentifier(SubjectKeyIdentifier)


  public void setEmailAddress(String emailAddress) {
    // Accepts null, which clears the email criterion; no format check is made here.
    emailAddress_ = emailAddress;
  } // end setEmailAddress(String)

  public Name getSubjectDN() {
    return subjectDN_;
  } // end getSubjectDN()

  public String getNormalizedSubjectDN() {
    return normalizedSubject_;
  } // end getNormalizedSubjectDN()

  public String getNormalizedIssuer() {
    return normalizedIssuer_;
  } // end getNormalizedIssuer()

  public BigInteger getSerialNumber() {
    return serialNumber_;
  } // end getSerialNumber()

  public PublicKey getPublicKey() {
    return publicKey_;
  } // end getPublicKey()

  public SubjectKeyIdentifier getSubjectKeyIdentifier() {
    return subjectKeyIdentifier_;
  } // end getSubjectKeyIdentifier()

  public String getEmailAddress() {
    return emailAddress_;
  } // end getEmailAddress()

} // class X509CertSelector
