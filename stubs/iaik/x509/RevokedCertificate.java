/* Stand-in for the outside toolkit class iaik.x509.RevokedCertificate: only the members this
   project calls (plus the abstract JCA ones), one CRL entry decoded with Bouncy Castle. */
package iaik.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.CRLException;
import java.security.cert.X509CRLEntry;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.TBSCertList;

/**
 * One entry of a CRL (serial number, revocation date, entry extensions).
 */
public class RevokedCertificate extends X509CRLEntry {

    private final TBSCertList.CRLEntry entry_;

    private final X509Extensions extensions_;

    /**
     * Decodes one CRL entry.
     *
     * @param obj the entry SEQUENCE
     * @throws CRLException if obj is no CRL entry
     */
    public RevokedCertificate(ASN1Object obj) throws CRLException {
        try {
            entry_ = TBSCertList.CRLEntry.getInstance(obj.toASN1Primitive());
            extensions_ = new X509Extensions(entry_.getExtensions());
        } catch (RuntimeException e) {
            throw new CRLException("Invalid CRL entry: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the entry extension with the given OID as its typed subclass.
     *
     * @param oid the extension OID
     * @return the extension (e.g. a ReasonCode), or null if absent
     * @throws X509ExtensionInitException if the extension cannot be decoded
     */
    public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
        return extensions_.getExtension(oid);
    }

    /**
     * Tells whether a critical entry extension is present that is neither a typed extension nor
     * the certificate issuer.
     *
     * @return true if an unsupported critical extension is present
     */
    public boolean hasUnsupportedCriticalExtension() {
        Set oids = extensions_.getExtensionOIDs(true);
        if (oids == null) {
            return false;
        }
        Iterator it = oids.iterator();
        while (it.hasNext()) {
            String oid = (String) it.next();
            if (!oid.equals(Extension.certificateIssuer.getId())
                && !X509Extensions.isSupported(oid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the issuer named in the certificateIssuer entry extension.
     *
     * @return the certificate issuer, or null if the extension is absent
     */
    public X500Principal getCertificateIssuer() {
        byte[] value = extensions_.getExtensionValue(Extension.certificateIssuer.getId());
        if (value == null) {
            return null;
        }
        GeneralName[] names = GeneralNames.getInstance(
            ASN1OctetString.getInstance(value).getOctets()).getNames();
        for (int i = 0; i < names.length; i++) {
            if (names[i].getTagNo() == GeneralName.directoryName) {
                try {
                    return new X500Principal(names[i].getName().toASN1Primitive()
                        .getEncoded(ASN1Encoding.DER));
                } catch (IOException e) {
                    throw new IllegalStateException("Cannot encode issuer: " + e.getMessage(), e);
                }
            }
        }
        return null;
    }

    /** {@inheritDoc} */
    public byte[] getEncoded() throws CRLException {
        try {
            return entry_.getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new CRLException("Cannot encode CRL entry: " + e.getMessage(), e);
        }
    }

    /** {@inheritDoc} */
    public BigInteger getSerialNumber() {
        return entry_.getUserCertificate().getValue();
    }

    /** {@inheritDoc} */
    public Date getRevocationDate() {
        return entry_.getRevocationDate().getDate();
    }

    /** {@inheritDoc} */
    public boolean hasExtensions() {
        return extensions_.getExtensionOIDs(true) != null;
    }

    /** {@inheritDoc} */
    public Set<String> getCriticalExtensionOIDs() {
        return extensions_.getExtensionOIDs(true);
    }

    /** {@inheritDoc} */
    public Set<String> getNonCriticalExtensionOIDs() {
        return extensions_.getExtensionOIDs(false);
    }

    /** {@inheritDoc} */
    public byte[] getExtensionValue(String oid) {
        return extensions_.getExtensionValue(oid);
    }

    /**
     * Returns serial number, revocation date and extension OIDs, for logs.
     *
     * @return the text form
     */
    public String toString() {
        return "serial number: " + getSerialNumber().toString(16) + ", revocation date: "
            + getRevocationDate() + ", critical extensions: " + getCriticalExtensionOIDs()
            + ", non-critical extensions: " + getNonCriticalExtensionOIDs();
    }
}
