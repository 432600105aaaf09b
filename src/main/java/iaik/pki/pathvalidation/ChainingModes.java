package iaik.pki.pathvalidation;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * The chaining modes of the path validation.
 */
public class ChainingModes {

    /**
     * The PKIX (shell) model: every certificate must be valid at the validation date.
     */
    public static final String PKIX = "pkix";

    /**
     * The chain model: every certificate must be valid at the date its successor was issued.
     */
    public static final String CHAIN = "chain";

    /**
     * All supported chaining modes.
     */
    public static final Collection ALL =
        Collections.unmodifiableList(Arrays.asList(new String[] { PKIX, CHAIN }));

    /**
     * Holds only constants, so no instance is needed.
     */
    private ChainingModes() {
    }
}
