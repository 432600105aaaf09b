/* Stand-in for the outside toolkit class iaik.x509.X509Certificate: only the members this project
   calls (plus the abstract JCA ones), delegating to a JDK-parsed certificate; extensions and
   names decoded with Bouncy Castle. */
package iaik.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.Certificate;

/**
 * An X.509 certificate. The JCA methods are answered by a certificate parsed with the JDK;
 * {@link #getSubjectDN()} and {@link #getIssuerDN()} return {@link Name} objects and
 * {@link #getExtension(ObjectID)} returns typed extensions.
 */
public class X509Certificate extends java.security.cert.X509Certificate {

    private static final long serialVersionUID = 1L;

    private final java.security.cert.X509Certificate cert_;

    private transient X509Extensions extensions_;

    /**
     * Parses a DER encoded certificate.
     *
     * @param encoded the DER encoding
     * @throws CertificateException if the bytes are no certificate
     */
    public X509Certificate(byte[] encoded) throws CertificateException {
        cert_ = parse(new ByteArrayInputStream(encoded));
    }

    /**
     * Reads one DER encoded certificate from a stream.
     *
     * @param is the stream
     * @throws CertificateException if the stream holds no certificate
     * @throws IOException if reading fails
     */
    public X509Certificate(InputStream is) throws CertificateException, IOException {
        cert_ = parse(is);
    }

    private static java.security.cert.X509Certificate parse(InputStream is)
        throws CertificateException {
        return (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(is);
    }

    /**
     * Turns an X.500 principal into a Name.
     *
     * @param principal the principal
     * @return the name
     */
    static Name toName(X500Principal principal) {
        try {
            return new Name(new ASN1Object(X500Name.getInstance(principal.getEncoded())));
        } catch (Exception e) {
            throw new IllegalStateException("Cannot decode name: " + e.getMessage(), e);
        }
    }

    private X509Extensions extensions() throws X509ExtensionInitException {
        if (extensions_ == null) {
            try {
                extensions_ = new X509Extensions(Certificate.getInstance(cert_.getEncoded())
                    .getTBSCertificate().getExtensions());
            } catch (CertificateEncodingException | RuntimeException e) {
                throw new X509ExtensionInitException("Cannot read extensions: " + e.getMessage(),
                    e);
            }
        }
        return extensions_;
    }

    /**
     * Returns the extension with the given OID as its typed subclass.
     *
     * @param oid the extension OID
     * @return the extension (e.g. a BasicConstraints), or null if absent
     * @throws X509ExtensionInitException if the extension cannot be decoded
     */
    public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
        return extensions().getExtension(oid);
    }

    /**
     * Returns the SHA-1 fingerprint of the encoding.
     *
     * @return the SHA-1 hash of the DER encoding
     */
    public byte[] getFingerprintSHA() {
        try {
            return MessageDigest.getInstance("SHA-1").digest(cert_.getEncoded());
        } catch (NoSuchAlgorithmException | CertificateEncodingException e) {
            throw new IllegalStateException("Cannot compute fingerprint: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the email addresses: emailAddress attributes of the subject and rfc822Name
     * subject alternative names.
     *
     * @return the addresses, an empty array if there are none
     */
    public String[] getEmailAddresses() {
        Vector addresses = new Vector();
        X500Name subject = X500Name.getInstance(cert_.getSubjectX500Principal().getEncoded());
        RDN[] rdns = subject.getRDNs(BCStyle.EmailAddress);
        for (int i = 0; i < rdns.length; i++) {
            AttributeTypeAndValue[] values = rdns[i].getTypesAndValues();
            for (int j = 0; j < values.length; j++) {
                if (BCStyle.EmailAddress.equals(values[j].getType())
                    && values[j].getValue() instanceof ASN1String) {
                    addresses.addElement(((ASN1String) values[j].getValue()).getString());
                }
            }
        }
        Collection altNames;
        try {
            altNames = cert_.getSubjectAlternativeNames();
        } catch (java.security.cert.CertificateParsingException e) {
            altNames = null;
        }
        if (altNames != null) {
            Iterator it = altNames.iterator();
            while (it.hasNext()) {
                List altName = (List) it.next();
                if (((Integer) altName.get(0)).intValue() == 1) {
                    addresses.addElement(altName.get(1));
                }
            }
        }
        return (String[]) addresses.toArray(new String[0]);
    }

    /**
     * Writes the DER encoding to a stream.
     *
     * @param os the stream
     * @throws IOException if writing fails
     */
    public void writeTo(OutputStream os) throws IOException {
        try {
            os.write(cert_.getEncoded());
        } catch (CertificateEncodingException e) {
            throw new IOException("Cannot encode certificate: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the subject.
     *
     * @return the subject as Name
     */
    public Name getSubjectDN() {
        return toName(cert_.getSubjectX500Principal());
    }

    /**
     * Returns the issuer.
     *
     * @return the issuer as Name
     */
    public Name getIssuerDN() {
        return toName(cert_.getIssuerX500Principal());
    }

    /**
     * Returns the key usage bits, at least nine of them.
     *
     * @return the key usage bits, or null if the extension is absent
     */
    public boolean[] getKeyUsage() {
        boolean[] keyUsage = cert_.getKeyUsage();
        if (keyUsage == null || keyUsage.length >= 9) {
            return keyUsage;
        }
        boolean[] padded = new boolean[9];
        System.arraycopy(keyUsage, 0, padded, 0, keyUsage.length);
        return padded;
    }

    /** {@inheritDoc} */
    public void checkValidity() throws CertificateExpiredException,
        CertificateNotYetValidException {
        cert_.checkValidity();
    }

    /** {@inheritDoc} */
    public void checkValidity(Date date) throws CertificateExpiredException,
        CertificateNotYetValidException {
        cert_.checkValidity(date);
    }

    /** {@inheritDoc} */
    public int getVersion() {
        return cert_.getVersion();
    }

    /** {@inheritDoc} */
    public BigInteger getSerialNumber() {
        return cert_.getSerialNumber();
    }

    /** {@inheritDoc} */
    public Date getNotBefore() {
        return cert_.getNotBefore();
    }

    /** {@inheritDoc} */
    public Date getNotAfter() {
        return cert_.getNotAfter();
    }

    /** {@inheritDoc} */
    public byte[] getTBSCertificate() throws CertificateEncodingException {
        return cert_.getTBSCertificate();
    }

    /** {@inheritDoc} */
    public byte[] getSignature() {
        return cert_.getSignature();
    }

    /** {@inheritDoc} */
    public String getSigAlgName() {
        return cert_.getSigAlgName();
    }

    /** {@inheritDoc} */
    public String getSigAlgOID() {
        return cert_.getSigAlgOID();
    }

    /** {@inheritDoc} */
    public byte[] getSigAlgParams() {
        return cert_.getSigAlgParams();
    }

    /** {@inheritDoc} */
    public boolean[] getIssuerUniqueID() {
        return cert_.getIssuerUniqueID();
    }

    /** {@inheritDoc} */
    public boolean[] getSubjectUniqueID() {
        return cert_.getSubjectUniqueID();
    }

    /** {@inheritDoc} */
    public int getBasicConstraints() {
        return cert_.getBasicConstraints();
    }

    /** {@inheritDoc} */
    public byte[] getEncoded() throws CertificateEncodingException {
        return cert_.getEncoded();
    }

    /** {@inheritDoc} */
    public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException,
        InvalidKeyException, NoSuchProviderException, SignatureException {
        cert_.verify(key);
    }

    /** {@inheritDoc} */
    public void verify(PublicKey key, String sigProvider) throws CertificateException,
        NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException,
        SignatureException {
        cert_.verify(key, sigProvider);
    }

    /** {@inheritDoc} */
    public PublicKey getPublicKey() {
        return cert_.getPublicKey();
    }

    /** {@inheritDoc} */
    public boolean hasUnsupportedCriticalExtension() {
        return cert_.hasUnsupportedCriticalExtension();
    }

    /** {@inheritDoc} */
    public Set<String> getCriticalExtensionOIDs() {
        return cert_.getCriticalExtensionOIDs();
    }

    /** {@inheritDoc} */
    public Set<String> getNonCriticalExtensionOIDs() {
        return cert_.getNonCriticalExtensionOIDs();
    }

    /** {@inheritDoc} */
    public byte[] getExtensionValue(String oid) {
        return cert_.getExtensionValue(oid);
    }

    /** {@inheritDoc} */
    public String toString() {
        // This returns the JDK certificate's own text dump, so its layout follows the JDK rather
        // than the toolkit's own toString format.
        return cert_.toString();
    }
}
