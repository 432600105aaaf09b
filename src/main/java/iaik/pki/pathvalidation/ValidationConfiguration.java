package iaik.pki.pathvalidation;

import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;

/**
 * The configuration of the path validation.
 */
public interface ValidationConfiguration {

    /**
     * Returns the chaining mode to be used for a chain.
     *
     * @param endEntityCertificate the certificate the mode is asked for
     * @return one of {@link ChainingModes#ALL}
     */
    String getChainingMode(X509Certificate endEntityCertificate);

    /**
     * Returns the public key parameters for a trust anchor whose key has none.
     *
     * @param forCertificate the trust anchor certificate
     * @return the parameters, or <code>null</code> if none are configured
     */
    AlgorithmParameterSpec getPublicKeyParamsAsSpec(X509Certificate forCertificate);

    /**
     * Returns a certificate whose public key carries the parameters for a trust anchor whose key
     * has none.
     *
     * @param forCertificate the trust anchor certificate
     * @return the certificate, or <code>null</code> if none is configured
     */
    X509Certificate getPublicKeyParamsAsCert(X509Certificate forCertificate);
}
