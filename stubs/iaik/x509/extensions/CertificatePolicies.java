/* Stand-in for the outside toolkit class iaik.x509.extensions.CertificatePolicies: only the
   members this project calls, backed by Bouncy Castle. */
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.PolicyInformation;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

/**
 * The certificatePolicies extension (2.5.29.32).
 */
public class CertificatePolicies extends V3Extension {

    /** The extension OID 2.5.29.32. */
    public static final ObjectID oid = new ObjectID("2.5.29.32");

    private org.bouncycastle.asn1.x509.CertificatePolicies value_;

    private PolicyInformation[] policyInformation_ = new PolicyInformation[0];

    /**
     * Creates an empty extension, to be filled by {@link #init(ASN1Object)}.
     */
    public CertificatePolicies() {
    }

    /** {@inheritDoc} */
    public void init(ASN1Object value) throws X509ExtensionException {
        try {
            org.bouncycastle.asn1.x509.CertificatePolicies policies =
                org.bouncycastle.asn1.x509.CertificatePolicies.getInstance(value.toASN1Primitive());
            org.bouncycastle.asn1.x509.PolicyInformation[] infos = policies.getPolicyInformation();
            PolicyInformation[] result = new PolicyInformation[infos.length];
            for (int i = 0; i < infos.length; i++) {
                result[i] = new PolicyInformation(new ASN1Object(infos[i]));
            }
            value_ = policies;
            policyInformation_ = result;
        } catch (Exception e) {
            throw new X509ExtensionException("Invalid CertificatePolicies: " + e.getMessage(), e);
        }
    }

    /** {@inheritDoc} */
    public ASN1Object toASN1Object() throws X509ExtensionException {
        return new ASN1Object(value_);
    }

    /** {@inheritDoc} */
    public ObjectID getObjectID() {
        return oid;
    }

    /**
     * Returns the policies.
     *
     * @return the policy information terms in encoded order
     */
    public PolicyInformation[] getPolicyInformation() {
        return policyInformation_;
    }
}
