/* Stand-in for the outside toolkit class iaik.asn1.structures.AlgorithmID: only the members this
   project calls, backed by Bouncy Castle (org.bouncycastle.asn1.x509.AlgorithmIdentifier). */
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;

import java.security.NoSuchAlgorithmException;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.jcajce.util.MessageDigestUtils;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;

/**
 * An algorithm identifier (OID and optional parameters).
 */
public class AlgorithmID {

    /** The SHA-1 digest algorithm. */
    public static final AlgorithmID sha1 = getAlgorithmID("SHA-1");

    private final AlgorithmIdentifier algorithm_;

    /**
     * Decodes an algorithm identifier.
     *
     * @param obj the AlgorithmIdentifier as ASN.1 SEQUENCE
     * @throws CodingException if obj is no AlgorithmIdentifier
     */
    public AlgorithmID(ASN1Object obj) throws CodingException {
        try {
            algorithm_ = AlgorithmIdentifier.getInstance(obj.toASN1Primitive());
        } catch (IllegalArgumentException e) {
            throw new CodingException("Invalid AlgorithmIdentifier: " + e.getMessage(), e);
        }
    }

    private AlgorithmID(AlgorithmIdentifier algorithm) {
        algorithm_ = algorithm;
    }

    /**
     * Returns the digest algorithm of the given name ("SHA", "SHA-1", "SHA-256", ...).
     *
     * @param name the digest name
     * @return the algorithm identifier, or null if the name is unknown
     */
    public static AlgorithmID getAlgorithmID(String name) {
        if (name == null) {
            return null;
        }
        String digestName = name.trim().equalsIgnoreCase("SHA") ? "SHA-1" : name.trim();
        DefaultDigestAlgorithmIdentifierFinder finder = new DefaultDigestAlgorithmIdentifierFinder();
        if (!finder.hasAlgorithm(digestName)) {
            return null;
        }
        return new AlgorithmID(finder.find(digestName));
    }

    /**
     * Returns the algorithm identifier as ASN.1 SEQUENCE.
     *
     * @return the ASN.1 value
     */
    public ASN1Object toASN1Object() {
        return new ASN1Object(algorithm_);
    }

    /**
     * Returns the JCA name of the algorithm, e.g. "SHA-1" (usable with MessageDigest.getInstance
     * for digests).
     *
     * @return the JCA name
     * @throws NoSuchAlgorithmException if no name is known for the algorithm
     */
    public String getImplementationName() throws NoSuchAlgorithmException {
        String oid = algorithm_.getAlgorithm().getId();
        String name = MessageDigestUtils.getDigestName(algorithm_.getAlgorithm());
        if (name == null || name.equals(oid)) {
            name = new DefaultAlgorithmNameFinder().getAlgorithmName(algorithm_.getAlgorithm());
        }
        if (name == null || name.equals(oid)) {
            throw new NoSuchAlgorithmException("No implementation name for algorithm " + oid);
        }
        return name;
    }

    /**
     * Returns the algorithm name, e.g. "SHA256WITHRSA", or the dotted OID if no name is known.
     *
     * @return the name
     */
    public String toString() {
        return new DefaultAlgorithmNameFinder().getAlgorithmName(algorithm_);
    }
}
