/* Stand-in for the outside toolkit class iaik.x509.ocsp.UnknownInfo: only the members this
   project calls, backed by Bouncy Castle (org.bouncycastle.cert.ocsp.UnknownStatus). */
package iaik.x509.ocsp;

/**
 * The (empty) information of the certificate status unknown.
 */
public class UnknownInfo {

    /**
     * Creates the unknown info.
     */
    UnknownInfo() {
    }

    /**
     * Returns the text "unknown".
     *
     * @return the text
     */
    public String toString() {
        return "unknown";
    }
}
