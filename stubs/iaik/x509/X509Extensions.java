/* Stand-in for the outside toolkit class iaik.x509.X509Extensions: only the members this project
   calls, plus the bridge members shared by the stand-ins; backed by Bouncy Castle Extensions.
   Holds the table that maps an extension OID to its V3Extension class. */
package iaik.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.x509.extensions.AuthorityInfoAccess;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.CRLDistributionPoints;
import iaik.x509.extensions.CRLNumber;
import iaik.x509.extensions.CertificatePolicies;
import iaik.x509.extensions.ExtendedKeyUsage;
import iaik.x509.extensions.InhibitAnyPolicy;
import iaik.x509.extensions.IssuingDistributionPoint;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.NameConstraints;
import iaik.x509.extensions.PolicyConstraints;
import iaik.x509.extensions.PolicyMappings;
import iaik.x509.extensions.ReasonCode;
import iaik.x509.extensions.SubjectAltName;
import iaik.x509.extensions.SubjectKeyIdentifier;
import iaik.x509.extensions.ocsp.NoCheck;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;

/**
 * A set of X.509 extensions (e.g. the extensions of a CRL); hands out each one as its typed
 * {@link V3Extension} subclass.
 */
public class X509Extensions {

    /** Extension OID (dotted) to the V3Extension class, or to its class name. */
    private static final Map CLASSES_ = new HashMap();

    static {
        Class[] classes = {
            AuthorityInfoAccess.class, AuthorityKeyIdentifier.class, BasicConstraints.class,
            CRLDistributionPoints.class, CRLNumber.class, CertificatePolicies.class,
            ExtendedKeyUsage.class, InhibitAnyPolicy.class, IssuingDistributionPoint.class,
            KeyUsage.class, NameConstraints.class, PolicyConstraints.class, PolicyMappings.class,
            ReasonCode.class, SubjectAltName.class, SubjectKeyIdentifier.class, NoCheck.class
        };
        ObjectID[] oids = {
            AuthorityInfoAccess.oid, AuthorityKeyIdentifier.oid, BasicConstraints.oid,
            CRLDistributionPoints.oid, CRLNumber.oid, CertificatePolicies.oid,
            ExtendedKeyUsage.oid, InhibitAnyPolicy.oid, IssuingDistributionPoint.oid,
            KeyUsage.oid, NameConstraints.oid, PolicyConstraints.oid, PolicyMappings.oid,
            ReasonCode.oid, SubjectAltName.oid, SubjectKeyIdentifier.oid, NoCheck.oid
        };
        for (int i = 0; i < classes.length; i++) {
            CLASSES_.put(oids[i].getID(), classes[i]);
        }
        // OCSP extensions (id-pkix-ocsp-archive-cutoff, Common PKI certHash), loaded by name
        CLASSES_.put("1.3.6.1.5.5.7.48.1.6", "iaik.x509.ocsp.extensions.ArchiveCutoff");
        CLASSES_.put("1.3.36.8.3.13", "iaik.x509.ocsp.extensions.commonpki.CertHash");
    }

    private final Extensions extensions_;

    /**
     * Decodes a set of extensions.
     *
     * @param obj the Extensions SEQUENCE (also accepted inside an explicit context tag)
     * @throws CodingException if obj is no Extensions SEQUENCE
     */
    public X509Extensions(ASN1Object obj) throws CodingException {
        ASN1Primitive value = obj.toASN1Primitive();
        try {
            if (value instanceof ASN1TaggedObject) {
                value = ((ASN1TaggedObject) value).getExplicitBaseObject().toASN1Primitive();
            }
            extensions_ = Extensions.getInstance(value);
        } catch (RuntimeException e) {
            throw new CodingException("Invalid extensions: " + e.getMessage(), e);
        }
    }

    /**
     * Wraps Bouncy Castle extensions.
     *
     * @param extensions the extensions, or null for none
     */
    X509Extensions(Extensions extensions) {
        extensions_ = extensions;
    }

    /**
     * Returns the extension with the given OID as its typed subclass (e.g. CRLNumber).
     *
     * @param oid the extension OID
     * @return the extension, or null if absent or of a type without a class
     * @throws X509ExtensionInitException if the extension value cannot be decoded
     */
    public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
        if (extensions_ == null) {
            return null;
        }
        Extension ext = extensions_.getExtension(new ASN1ObjectIdentifier(oid.getID()));
        if (ext == null) {
            return null;
        }
        Class cls = classFor(oid.getID());
        if (cls == null) {
            return null;
        }
        V3Extension v3;
        try {
            v3 = (V3Extension) cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new X509ExtensionInitException("Cannot create extension " + oid.getName(), e);
        }
        v3.setCritical(ext.isCritical());
        try {
            v3.init(new ASN1Object(ext.getParsedValue()));
        } catch (X509ExtensionException e) {
            throw new X509ExtensionInitException("Cannot decode extension " + oid.getName() + ": "
                + e.getMessage(), e);
        } catch (RuntimeException e) {
            throw new X509ExtensionInitException("Cannot decode extension " + oid.getName() + ": "
                + e.getMessage(), e);
        }
        return v3;
    }

    private static Class classFor(String oid) {
        Object entry = CLASSES_.get(oid);
        if (entry instanceof String) {
            try {
                return Class.forName((String) entry);
            } catch (ClassNotFoundException e) {
                return null;
            }
        }
        return (Class) entry;
    }

    /**
     * Tells whether a critical extension is present for which there is no extension class.
     *
     * @return true if an unsupported critical extension is present
     */
    public boolean hasUnsupportedCriticalExtension() {
        Set oids = getExtensionOIDs(true);
        if (oids == null) {
            return false;
        }
        Iterator it = oids.iterator();
        while (it.hasNext()) {
            if (!isSupported((String) it.next())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tells whether there is an extension class for the OID.
     *
     * @param oid the dotted extension OID
     * @return true if {@link #getExtension(ObjectID)} gives a typed extension for it
     */
    static boolean isSupported(String oid) {
        return classFor(oid) != null;
    }

    /**
     * Returns the dotted OIDs of the critical or of the non-critical extensions.
     *
     * @param critical which of the two sets
     * @return the OIDs, or null if there are no extensions at all
     */
    Set getExtensionOIDs(boolean critical) {
        if (extensions_ == null) {
            return null;
        }
        ASN1ObjectIdentifier[] oids = critical ? extensions_.getCriticalExtensionOIDs()
            : extensions_.getNonCriticalExtensionOIDs();
        Set result = new HashSet();
        for (int i = 0; i < oids.length; i++) {
            result.add(oids[i].getId());
        }
        return result;
    }

    /**
     * Returns the DER encoding of the extnValue OCTET STRING, as the JCA getExtensionValue does.
     *
     * @param oid the dotted extension OID
     * @return the encoded OCTET STRING, or null if absent
     */
    byte[] getExtensionValue(String oid) {
        if (extensions_ == null) {
            return null;
        }
        Extension ext = extensions_.getExtension(new ASN1ObjectIdentifier(oid));
        if (ext == null) {
            return null;
        }
        try {
            return ext.getExtnValue().getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot encode extension value: " + e.getMessage(), e);
        }
    }
}
