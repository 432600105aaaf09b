package iaik.pki.pathvalidation;

import java.security.PublicKey;

/**
 * The result of a successful path validation.
 */
public interface ValidationResultValid extends ValidationResult {

    /**
     * Returns the public key of the end entity certificate, with the parameters inherited
     * along the chain.
     *
     * @return the public key
     */
    PublicKey getPublicKey();

    /**
     * Returns the valid policy tree.
     *
     * @return the root of the tree, or <code>null</code> if policies were not processed or no
     *         policy is valid
     */
    PolicyNode getPolicyTree();

    /**
     * Returns the chaining mode the chain was validated with.
     *
     * @return one of {@link ChainingModes#ALL}
     */
    String getUsedChainingMode();
}
