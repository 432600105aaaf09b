/* Stand-in for the outside toolkit class iaik.x509.X509CRL: only the members this project calls
   (plus the abstract JCA ones), delegating to a JDK-parsed CRL; extensions decoded with Bouncy
   Castle. */
package iaik.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRLEntry;
import java.util.Date;
import java.util.Set;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.CertificateList;

/**
 * An X.509 CRL. The JCA methods are answered by a CRL parsed with the JDK;
 * {@link #getIssuerDN()} returns a {@link Name} and {@link #getExtension(ObjectID)} returns
 * typed extensions.
 */
public class X509CRL extends java.security.cert.X509CRL {

    private final java.security.cert.X509CRL crl_;

    private X509Extensions extensions_;

    /**
     * Reads one DER encoded CRL from a stream.
     *
     * @param is the stream
     * @throws CRLException if the stream holds no CRL
     * @throws IOException if reading fails
     */
    public X509CRL(InputStream is) throws CRLException, IOException {
        crl_ = parse(is);
    }

    private static java.security.cert.X509CRL parse(InputStream is) throws CRLException {
        try {
            return (java.security.cert.X509CRL) CertificateFactory.getInstance("X.509")
                .generateCRL(is);
        } catch (CertificateException e) {
            throw new CRLException("No X.509 certificate factory: " + e.getMessage(), e);
        }
    }

    private X509Extensions extensions() throws X509ExtensionInitException {
        if (extensions_ == null) {
            try {
                extensions_ = new X509Extensions(CertificateList.getInstance(crl_.getEncoded())
                    .getTBSCertList().getExtensions());
            } catch (CRLException | RuntimeException e) {
                throw new X509ExtensionInitException("Cannot read extensions: " + e.getMessage(),
                    e);
            }
        }
        return extensions_;
    }

    /**
     * Returns the CRL extension with the given OID as its typed subclass.
     *
     * @param oid the extension OID
     * @return the extension (e.g. an IssuingDistributionPoint), or null if absent
     * @throws X509ExtensionInitException if the extension cannot be decoded
     */
    public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
        return extensions().getExtension(oid);
    }

    /**
     * Returns the entry of the CRL that revokes the given certificate (matched by serial number
     * and, for indirect CRLs, certificate issuer).
     *
     * @param cert the certificate
     * @return the entry, or null if the certificate is not on the CRL
     */
    public RevokedCertificate containsCertificate(X509Certificate cert) {
        X509CRLEntry entry = crl_.getRevokedCertificate(cert);
        if (entry == null) {
            return null;
        }
        try {
            return new RevokedCertificate(new ASN1Object(ASN1Primitive.fromByteArray(
                entry.getEncoded())));
        } catch (IOException | CRLException e) {
            throw new IllegalStateException("Cannot decode CRL entry: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the issuer.
     *
     * @return the issuer as Name
     */
    public Name getIssuerDN() {
        return X509Certificate.toName(crl_.getIssuerX500Principal());
    }

    /** {@inheritDoc} */
    public byte[] getEncoded() throws CRLException {
        return crl_.getEncoded();
    }

    /** {@inheritDoc} */
    public void verify(PublicKey key) throws CRLException, NoSuchAlgorithmException,
        InvalidKeyException, NoSuchProviderException, SignatureException {
        crl_.verify(key);
    }

    /** {@inheritDoc} */
    public void verify(PublicKey key, String sigProvider) throws CRLException,
        NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException,
        SignatureException {
        crl_.verify(key, sigProvider);
    }

    /** {@inheritDoc} */
    public int getVersion() {
        return crl_.getVersion();
    }

    /** {@inheritDoc} */
    public Date getThisUpdate() {
        return crl_.getThisUpdate();
    }

    /** {@inheritDoc} */
    public Date getNextUpdate() {
        return crl_.getNextUpdate();
    }

    /** {@inheritDoc} */
    public X509CRLEntry getRevokedCertificate(BigInteger serialNumber) {
        return crl_.getRevokedCertificate(serialNumber);
    }

    /** {@inheritDoc} */
    public Set<? extends X509CRLEntry> getRevokedCertificates() {
        return crl_.getRevokedCertificates();
    }

    /** {@inheritDoc} */
    public byte[] getTBSCertList() throws CRLException {
        return crl_.getTBSCertList();
    }

    /** {@inheritDoc} */
    public byte[] getSignature() {
        return crl_.getSignature();
    }

    /** {@inheritDoc} */
    public String getSigAlgName() {
        return crl_.getSigAlgName();
    }

    /** {@inheritDoc} */
    public String getSigAlgOID() {
        return crl_.getSigAlgOID();
    }

    /** {@inheritDoc} */
    public byte[] getSigAlgParams() {
        return crl_.getSigAlgParams();
    }

    /** {@inheritDoc} */
    public boolean isRevoked(Certificate cert) {
        return crl_.isRevoked(cert);
    }

    /** {@inheritDoc} */
    public boolean hasUnsupportedCriticalExtension() {
        return crl_.hasUnsupportedCriticalExtension();
    }

    /** {@inheritDoc} */
    public Set<String> getCriticalExtensionOIDs() {
        return crl_.getCriticalExtensionOIDs();
    }

    /** {@inheritDoc} */
    public Set<String> getNonCriticalExtensionOIDs() {
        return crl_.getNonCriticalExtensionOIDs();
    }

    /** {@inheritDoc} */
    public byte[] getExtensionValue(String oid) {
        return crl_.getExtensionValue(oid);
    }

    /** {@inheritDoc} */
    public String toString() {
        return crl_.toString();
    }
}
