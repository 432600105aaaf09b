/* Stand-in for the outside toolkit class iaik.x509.V3Extension: only the members this project
   calls, plus the bridge members shared by the stand-ins; values decoded with Bouncy Castle. */
package iaik.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

/**
 * An X.509 v3 extension (of a certificate, CRL, CRL entry or OCSP structure). Subclasses decode
 * the extension value in {@link #init(ASN1Object)}.
 */
public abstract class V3Extension {

    private boolean critical_;

    /**
     * Decodes the extension value (the content of the extnValue OCTET STRING).
     *
     * @param value the extension value
     * @throws X509ExtensionException if the value is no valid value of this extension
     */
    public abstract void init(ASN1Object value) throws X509ExtensionException;

    /**
     * Returns the extension value (not the whole Extension SEQUENCE).
     *
     * @return the extension value
     * @throws X509ExtensionException if the value cannot be given
     */
    public abstract ASN1Object toASN1Object() throws X509ExtensionException;

    /**
     * Returns the object identifier of this extension.
     *
     * @return the extension OID
     */
    public abstract ObjectID getObjectID();

    /**
     * Tells whether the extension is marked critical.
     *
     * @return true if critical
     */
    public boolean isCritical() {
        return critical_;
    }

    /**
     * Sets the critical flag.
     *
     * @param critical true if the extension is critical
     */
    public void setCritical(boolean critical) {
        critical_ = critical;
    }

    /**
     * Returns the extension name, the critical flag and the value, for logs.
     *
     * @return the text form
     */
    public String toString() {
        String value;
        try {
            value = String.valueOf(toASN1Object().toASN1Primitive());
        } catch (Exception e) {
            value = "?";
        }
        return getObjectID().getName() + (critical_ ? " (critical): " : ": ") + value;
    }
}
