package iaik.pki;

import iaik.logging.TransactionId;
import iaik.pki.pathconstruction.CertPathConstructor;
import iaik.pki.pathvalidation.ValidationFactory;
import iaik.pki.store.certinfo.CertInfoStore;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.OCSPResponse;

import java.util.Date;

/**
 * Validates certificates: builds the certification paths to the trust anchors of its profile
 * and validates them. Instances are obtained from {@link PKIFactory#getPKIModule(PKIProfile)}.
 */
public interface PKIModule {

    /**
     * Sets the cert info store searched for certificates.
     *
     * @param certInfoStore the cert info store
     * @throws NullPointerException if <code>certInfoStore</code> is <code>null</code>
     */
    void setDefaultCertInfoStore(CertInfoStore certInfoStore);

    /**
     * Sets the path constructor used to build the certification paths.
     *
     * @param pathConstructor the path constructor
     * @throws NullPointerException if <code>pathConstructor</code> is <code>null</code>
     */
    void setPathConstructor(CertPathConstructor pathConstructor);

    /**
     * Sets the factory of the validators used to validate the certification paths.
     *
     * @param factory the validation factory
     * @throws NullPointerException if <code>factory</code> is <code>null</code>
     */
    void setValidationFactory(ValidationFactory factory);

    /**
     * Validates a certificate: builds the certification paths to a trust anchor and validates
     * them.
     *
     * @param concernedDate the validation date
     * @param endEntity the certificate to validate
     * @param supplementalCertificates further certificates for building the path, may be
     *        <code>null</code>
     * @param eeCertUsage 9 key usage bits the end entity certificate must have, or
     *        <code>null</code> to skip the key usage check
     * @param tid the transaction id for logging
     * @return the result
     * @throws PKIException if the validation cannot be performed
     */
    PKIResult validateCertificate(Date concernedDate, X509Certificate endEntity,
        X509Certificate[] supplementalCertificates, boolean[] eeCertUsage, TransactionId tid)
        throws PKIException;

    /**
     * Validates a certificate with supplemental revocation information: builds the
     * certification paths to a trust anchor and validates them.
     *
     * @param concernedDate the validation date
     * @param endEntity the certificate to validate
     * @param supplementalCertificates further certificates for building the path, may be
     *        <code>null</code>
     * @param supplementalCrls CRLs to use for revocation checking, may be <code>null</code>
     * @param supplementalOCSPResponses OCSP responses to use for revocation checking, may be
     *        <code>null</code>
     * @param useSupplementalDataOnly <code>true</code> to use only the given certificates, CRLs
     *        and OCSP responses
     * @param eeCertUsage 9 key usage bits the end entity certificate must have, or
     *        <code>null</code> to skip the key usage check
     * @param tid the transaction id for logging
     * @return the result
     * @throws PKIException if the validation cannot be performed
     */
    PKIResult validateCertificate(Date concernedDate, X509Certificate endEntity,
        X509Certificate[] supplementalCertificates, X509CRL[] supplementalCrls,
        OCSPResponse[] supplementalOCSPResponses, boolean useSupplementalDataOnly,
        boolean[] eeCertUsage, TransactionId tid) throws PKIException;

    /**
     * Validates a given certificate chain without building a path.
     *
     * @param concernedDate the validation date
     * @param checkTrust <code>true</code> to require the last certificate to be in the trust
     *        store
     * @param certificateChain the chain, the end entity certificate first and the trust anchor
     *        last
     * @param eeCertUsage 9 key usage bits the end entity certificate must have, or
     *        <code>null</code> to skip the key usage check
     * @param tid the transaction id for logging
     * @return the result
     * @throws PKIException if the validation cannot be performed
     */
    PKIResult validateCertificateChain(Date concernedDate, boolean checkTrust,
        X509Certificate[] certificateChain, boolean[] eeCertUsage, TransactionId tid)
        throws PKIException;

    /**
     * Validates a given certificate chain with supplemental revocation information, without
     * building a path.
     *
     * @param concernedDate the validation date
     * @param checkTrust <code>true</code> to require the last certificate to be in the trust
     *        store
     * @param certificateChain the chain, the end entity certificate first and the trust anchor
     *        last
     * @param supplementalCertificates further certificates, may be <code>null</code>
     * @param supplementalCrls CRLs to use for revocation checking, may be <code>null</code>
     * @param supplementalOCSPResponses OCSP responses to use for revocation checking, may be
     *        <code>null</code>
     * @param useSupplementalDataOnly <code>true</code> to use only the given CRLs and OCSP
     *        responses
     * @param eeCertUsage 9 key usage bits the end entity certificate must have, or
     *        <code>null</code> to skip the key usage check
     * @param tid the transaction id for logging
     * @return the result
     * @throws PKIException if the validation cannot be performed
     */
    PKIResult validateCertificateChain(Date concernedDate, boolean checkTrust,
        X509Certificate[] certificateChain, X509Certificate[] supplementalCertificates,
        X509CRL[] supplementalCrls, OCSPResponse[] supplementalOCSPResponses,
        boolean useSupplementalDataOnly, boolean[] eeCertUsage, TransactionId tid)
        throws PKIException;
}
