/*
 * Holds the two revocation type strings and a fixed set of both. Profiles list services in their
 * preferred order using these values, and ALL lets callers test a type string by set membership.
 */
package iaik.pki.revocation;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The types of revocation information a certificate's status can be checked with.
 */
public class RevocationSourceTypes {

    /**
     * Revocation information from a certificate revocation list.
     */
    public static final String CRL = "crl";

    /**
     * Revocation information from an OCSP responder.
     */
    public static final String OCSP = "ocsp";

    /**
     * All supported types: {@link #CRL} and {@link #OCSP}. This set cannot be modified.
     */
    public static final Set ALL = Collections.unmodifiableSet(new HashSet(Arrays.asList(new String[] {
            CRL, OCSP })));

    /**
     * Private, so the class only carries constants.
     */
    private RevocationSourceTypes() {
    }
}
