/*
 * Holds two fixed whitelists of object identifiers in dotted string form: one for critical
 * extensions of a whole CRL and one for critical extensions of a single CRL entry. Each is built
 * once into an unmodifiable hash set. Membership is therefore an exact string match on the dotted
 * form, and no caller can add to or remove from either list.
 */
package iaik.pki.revocation;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The critical CRL and CRL entry extensions the status checking understands. A CRL or CRL entry
 * carrying any other critical extension is not used for a definite status.
 */
public class SupportedCRLExtensions {

    /**
     * Object identifiers (as strings) of the CRL extensions that may be critical: issuing
     * distribution point, CRL number, authority key identifier and authority info access. Delta CRL
     * indicators are not among them, as delta CRLs are not supported. This set cannot be modified.
     */
    public static final Set EXTENSIONS = Collections.unmodifiableSet(new HashSet(Arrays.asList(new String[] {
            "2.5.29.28", // issuingDistributionPoint
            "2.5.29.20", // cRLNumber
            "2.5.29.35", // authorityKeyIdentifier
            "1.3.6.1.5.5.7.1.1" // authorityInfoAccess
    })));

    /**
     * Object identifiers (as strings) of the CRL entry extensions that may be critical: reason code,
     * invalidity date, certificate issuer and hold instruction code. This set cannot be modified.
     */
    public static final Set ENTRY_EXTENSIONS = Collections.unmodifiableSet(new HashSet(Arrays.asList(new String[] {
            "2.5.29.21", // reasonCode
            "2.5.29.24", // invalidityDate
            "2.5.29.29", // certificateIssuer
            "2.5.29.23" // holdInstructionCode
    })));

    /**
     * Private, so the class only serves as the holder of the two sets and is never instantiated.
     */
    private SupportedCRLExtensions() {
    }
}
