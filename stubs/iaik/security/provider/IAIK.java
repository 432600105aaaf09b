/* Stand-in for the outside toolkit class iaik.security.provider.IAIK: only the members this
   project calls, backed by Bouncy Castle's provider. */
package iaik.security.provider;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Registers the cryptographic provider the project relies on (Bouncy Castle here).
 */
public class IAIK {

    private IAIK() {
    }

    /**
     * Adds the Bouncy Castle provider to the JDK's providers, unless it is already registered.
     */
    public static synchronized void addAsJDK14Provider() {
        // Registers Bouncy Castle, unlike the toolkit method, which adds the toolkit's own IAIK
        // provider.
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }
}
