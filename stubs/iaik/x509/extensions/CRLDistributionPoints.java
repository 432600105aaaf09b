/* Stand-in for the outside toolkit class iaik.x509.extensions.CRLDistributionPoints: only the
   members this project calls, backed by Bouncy Castle (CRLDistPoint). */
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.DistributionPoint;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import java.util.Enumeration;
import java.util.Vector;

import org.bouncycastle.asn1.x509.CRLDistPoint;

/**
 * The cRLDistributionPoints extension (2.5.29.31).
 */
public class CRLDistributionPoints extends V3Extension {

    /** The extension OID 2.5.29.31. */
    public static final ObjectID oid = new ObjectID("2.5.29.31");

    private CRLDistPoint value_;

    private Vector distributionPoints_ = new Vector();

    /**
     * Creates an empty extension, to be filled by {@link #init(ASN1Object)}.
     */
    public CRLDistributionPoints() {
    }

    /** {@inheritDoc} */
    public void init(ASN1Object value) throws X509ExtensionException {
        try {
            CRLDistPoint dps = CRLDistPoint.getInstance(value.toASN1Primitive());
            org.bouncycastle.asn1.x509.DistributionPoint[] points = dps.getDistributionPoints();
            Vector list = new Vector();
            for (int i = 0; i < points.length; i++) {
                list.addElement(new DistributionPoint(new ASN1Object(points[i])));
            }
            value_ = dps;
            distributionPoints_ = list;
        } catch (Exception e) {
            throw new X509ExtensionException("Invalid CRLDistributionPoints: " + e.getMessage(),
                e);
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
     * Returns the distribution points.
     *
     * @return an Enumeration of DistributionPoint
     */
    public Enumeration getDistributionPoints() {
        return distributionPoints_.elements();
    }
}
